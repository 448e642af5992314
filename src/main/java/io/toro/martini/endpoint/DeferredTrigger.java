/*
 * Trigger that keeps firing until stop is called with a callback.
 */
package io.toro.martini.endpoint;

/**
 * A trigger that an endpoint keeps firing until it is stopped.
 */
interface DeferredTrigger<T> extends Trigger<T> {
    void stop(Runnable callback);
}
