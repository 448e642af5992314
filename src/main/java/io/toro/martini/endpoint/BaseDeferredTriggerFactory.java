/*
 * Base for factories that wrap a trigger into a deferred trigger for one endpoint kind, declaring
 * the context keys with their types and the trigger type.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * Creates the deferred triggers of one kind of endpoint.
 */
abstract class BaseDeferredTriggerFactory<E extends Endpoint, T> {
    private final Class<E> endpointClass;

    BaseDeferredTriggerFactory(Class<E> endpointClass) {
        this.endpointClass = endpointClass;
    }

    public abstract DeferredTrigger<T> create(E endpoint, Trigger<T> trigger);

    public abstract Map<String, Class> getContextTypeMap();

    public abstract Endpoint.Type getTriggerType();
}
