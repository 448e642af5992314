/*
 * Work an endpoint runs on each event, returning a result.
 */
package io.toro.martini.endpoint;

/**
 * What an endpoint runs each time it fires.
 */
interface Trigger<T> {
    T fire(Context context);
}
