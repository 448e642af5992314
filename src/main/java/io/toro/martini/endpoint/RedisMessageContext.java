/*
 * Builds the variables handed to triggers when a redis message arrives. The constructor stores the
 * database name, channel, pattern and message under fixed keys in a fresh map-backed context.
 * getTypeMap exposes the declared type of each of those keys.
 */
package io.toro.martini.endpoint;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The context for triggers fired by a redis message listener.
 */
final class RedisMessageContext extends DelegatingContext {
    private static final String KEY_DATABASE_NAME = "databaseName";
    private static final String KEY_CHANNEL = "channel";
    private static final String KEY_PATTERN = "pattern";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_CONTENT = "content";

    /**
     * The declared type of each context key, copied into an immutable map when the class loads so
     * that callers of getTypeMap cannot change it.
     */
    private static final Map<String, Class> TYPE_MAP;

    static {
        Map<String, Class> map = new HashMap<>();
        map.put(KEY_DATABASE_NAME, String.class);
        map.put(KEY_CHANNEL, String.class);
        map.put(KEY_PATTERN, String.class);
        map.put(KEY_MESSAGE, Object.class);
        map.put(KEY_CONTENT, Object.class);
        TYPE_MAP = ImmutableMap.copyOf(map);
    }

    RedisMessageContext(String databaseName, String channel, String pattern, String message) {
        super(new MapContext(new HashMap<>()));
        put(KEY_DATABASE_NAME, databaseName);
        put(KEY_CHANNEL, channel);
        put(KEY_PATTERN, pattern);
        put(KEY_MESSAGE, message);
        // The message text is stored under both message and content, so either key yields the same
        // string.
        put(KEY_CONTENT, message);
    }

    static Map<String, Class> getTypeMap() {
        return TYPE_MAP;
    }
}
