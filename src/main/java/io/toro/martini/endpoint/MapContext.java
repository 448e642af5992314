/*
 * Context backed directly by the caller's map, so every put shows up in that map, and null keys or
 * values follow that map's rules.
 */
package io.toro.martini.endpoint;

import java.util.Map;

/**
 * A context that keeps its values in the map handed to it.
 */
class MapContext implements Context {
    private final Map<String, Object> map;

    MapContext(Map<String, Object> map) {
        this.map = map;
    }

    @Override
    public Object get(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, Object value) {
        map.put(key, value);
    }
}
