/*
 * Command-line runner that reads a redis URI, a channel and comma-separated patterns from system
 * properties, builds a listener endpoint, and starts a deferred trigger that prints one line per
 * message. The factory opens each pub/sub connection from the one shared client. Enter, or the end
 * of standard input, stops the trigger, and the client is shut down from the stop callback.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Splitter;

import io.lettuce.core.RedisClient;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Runs a redis listener endpoint from system properties and prints each message until Enter.
 */
public class RedisListener {
    public static void main(String[] args) throws IOException {
        String uri = System.getProperty("redis.uri", "redis://localhost:6379");
        // Pieces are trimmed and blank ones dropped, so " a.*, ,b.*" gives [a.*, b.*], and an
        // unset property gives an empty list.
        List<String> patterns = Splitter.on(',').trimResults().omitEmptyStrings()
                .splitToList(System.getProperty("redis.patterns", ""));
        RedisClient client = RedisClient.create(uri);
        RedisMessageDeferredTriggerFactory<Void> factory =
                new RedisMessageDeferredTriggerFactory<>(endpoint -> client.connectPubSub());
        RedisListenerEndpoint endpoint = new RedisListenerEndpoint("redis-listener", uri,
                System.getProperty("redis.channel"), patterns);

        DeferredTrigger<Void> trigger = factory.create(endpoint, context -> {
            // Prints every declared context key as key=value, separated by spaces, with null for
            // keys the context lacks.
            System.out.println(factory.getContextTypeMap().keySet().stream()
                    .map(key -> key + "=" + context.get(key))
                    .collect(Collectors.joining(" ")));
            return null;
        });
        System.out.println("Started " + factory.getTriggerType() + " endpoint " + endpoint.name()
                + "; press Enter to stop");

        // Returns on Enter or at the end of standard input.
        System.in.read();
        trigger.stop(() -> {
            client.shutdown();
            System.out.println("stopped");
        });
    }
}
