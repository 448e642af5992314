/*
 * Key-value store that a trigger reads its input from.
 */
package io.toro.martini.endpoint;

/**
 * The values a trigger is fired with, by key.
 */
interface Context {
    Object get(String key);

    void put(String key, Object value);
}
