package io.toro.martini.endpoint;

import java.util.List;

/**
 * An endpoint that listens to a redis channel, or else to a list of patterns.
 */
record RedisListenerEndpoint(String name, String connectionName, String channel, List<String> patterns)
        implements Endpoint {
}
