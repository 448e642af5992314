package io.toro.martini.endpoint;

import io.lettuce.core.pubsub.StatefulRedisPubSubConnection;

/**
 * Represents a strategy for creating a redis pub/sub connection for a listener endpoint.
 */
@FunctionalInterface
interface RedisTemplateFactory {
    /**
     * The returned connection belongs to the trigger, which closes it when stopped.
     */
    StatefulRedisPubSubConnection create(RedisListenerEndpoint endpoint);
}
