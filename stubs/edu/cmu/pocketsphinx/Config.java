// Stand-in for the pocketsphinx decoder configuration: the settings given at setup.
package edu.cmu.pocketsphinx;

import java.util.HashMap;
import java.util.Map;

public class Config {
    private final Map<String, Object> values = new HashMap<>();

    void set(String key, Object value) {
        values.put(key, value);
    }

    String getString(String key) {
        Object value = values.get(key);
        return value == null ? null : value.toString();
    }

    public double getFloat(String key) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
