/*
 * Connects redis listener endpoints to the deferred trigger mechanism. create asks the injected
 * factory for a pub/sub connection and wraps it, together with the trigger, in a
 * RedisMessageDeferredTrigger. The context type map and the REDIS_LISTENER type describe the
 * triggers it produces.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Handles creating a deferred trigger for a redis message listener endpoint.
 */
class RedisMessageDeferredTriggerFactory<T> extends BaseDeferredTriggerFactory<RedisListenerEndpoint, T> {
    private RedisTemplateFactory redisTemplateFactory;

    public RedisMessageDeferredTriggerFactory(RedisTemplateFactory redisTemplateFactory) {
        super(RedisListenerEndpoint.class);
        this.redisTemplateFactory = redisTemplateFactory;
    }

    @Override
    public DeferredTrigger<T> create(RedisListenerEndpoint endpoint, Trigger<T> trigger) {
        // Each endpoint gets its own new connection, which the returned trigger closes on stop or
        // when subscribing fails.
        return new RedisMessageDeferredTrigger<>(endpoint, trigger,
                redisTemplateFactory.create(endpoint));
    }

    @Override
    public Map<String, Class> getContextTypeMap() {
        return RedisMessageContext.getTypeMap();
    }

    @Override
    public Endpoint.Type getTriggerType() {
        return Endpoint.Type.REDIS_LISTENER;
    }
}
