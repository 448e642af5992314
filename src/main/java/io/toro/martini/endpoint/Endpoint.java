/*
 * Named event source whose Type enum lists the trigger kinds it fires.
 */
package io.toro.martini.endpoint;

/**
 * A named source of events that fires triggers.
 */
interface Endpoint {
    String name();

    /**
     * The kinds of trigger an endpoint fires.
     */
    enum Type {
        REDIS_LISTENER
    }
}
