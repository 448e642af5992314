/*
 * Context that forwards each get and put unchanged to the wrapped context, so both see the same
 * values; subclasses can override either method.
 */
package io.toro.martini.endpoint;

/**
 * A context that hands every get and put to another context.
 */
class DelegatingContext implements Context {
    private final Context delegate;

    DelegatingContext(Context delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object get(String key) {
        return delegate.get(key);
    }

    @Override
    public void put(String key, Object value) {
        delegate.put(key, value);
    }
}
