/*
 * Subscribes a lettuce pub/sub connection to an endpoint's channel or patterns, and passes each
 * received message to the wrapped trigger as a RedisMessageContext. The constructor registers this
 * object as the listener and then subscribes, choosing a non-empty channel over patterns. stop
 * removes the listener, unsubscribes the same way and closes the connection. This object owns the
 * connection: it closes it if subscribing throws, and again on stop.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import io.lettuce.core.pubsub.RedisPubSubListener;
import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

/**
 * The trigger to be called whenever a redis message is received.
 */
class RedisMessageDeferredTrigger<T> implements DeferredTrigger<T>, RedisPubSubListener<String, String> {
    private final RedisListenerEndpoint endpoint;
    private final Trigger<T> trigger;

    private final StatefulRedisPubSubConnection connection;

    RedisMessageDeferredTrigger(RedisListenerEndpoint endpoint, Trigger<T> trigger, StatefulRedisPubSubConnection connection) {
        this.endpoint = Preconditions.checkNotNull(endpoint, "null endpoint");
        this.trigger = Preconditions.checkNotNull(trigger, "null delegate");

        this.connection = connection;

        // The listener is added before subscribing, so messages delivered once the subscription is
        // active reach message().
        this.connection.addListener(this);
        try {
            if (endpoint.channel() != null && !endpoint.channel().isEmpty()) {
                this.connection.sync().subscribe(endpoint.channel());
            } else if (endpoint.patterns() != null && !endpoint.patterns().isEmpty()) {
                this.connection.sync().psubscribe(endpoint.patterns().toArray());
            } else {
                throw new IllegalArgumentException(
                        String.format("The redis listener endpoint '%s' cannot be started because it doesn't have a " +
                                "channel or a list of patterns configured", endpoint.name()));
            }
        } catch (RuntimeException e) {
            // Any runtime failure, including the missing channel and pattern case, closes the
            // connection before rethrowing, so a failed construction does not leave it open.
            this.connection.close();
            throw e;
        }
    }

    @Override
    public void message(String channel, String message) {
        // A message from a plain channel subscription has no pattern, so the context's pattern is
        // null. The database name comes from the endpoint's connection name.
        fire(new RedisMessageContext(endpoint.connectionName(), channel, null, message));
    }

    @Override
    public void message(String pattern, String channel, String message) {
        fire(new RedisMessageContext(endpoint.connectionName(), channel, pattern, message));
    }

    /**
     * Subscription acknowledgements and counts need no action here.
     */
    @Override
    public void subscribed(String channel, long count) {

    }

    @Override
    public void psubscribed(String pattern, long count) {

    }

    @Override
    public void unsubscribed(String channel, long count) {

    }

    @Override
    public void punsubscribed(String pattern, long count) {

    }

    @Override
    public T fire(Context context) {
        trigger.fire(context);

        // The delegate's result is discarded, so this always returns null.
        return null;
    }

    @Override
    public void stop(Runnable callback) {
        // The listener is removed first, so messages arriving during unsubscribe no longer fire
        // the trigger.
        connection.removeListener(this);

        // Unsubscribing and closing happen only while the connection is open; the callback runs in
        // both cases.
        if (connection.isOpen()) {
            if (endpoint.channel() != null && !endpoint.channel().isEmpty()) {
                connection.sync().unsubscribe(endpoint.channel());
            } else if (endpoint.patterns() != null && !endpoint.patterns().isEmpty()) {
                connection.sync().punsubscribe(endpoint.patterns().toArray());
            }

            connection.close();
        }

        callback.run();
    }
}
