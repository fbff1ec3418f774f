/*
 * add appends to a key's list, setSingle replaces the list with one value, and getString reads the
 * first value. newList is the one place where a subclass can change the list type.
 */
package app.bridge.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Several values per key, keys kept in insertion order.
 */
public class MultiValueMap extends LinkedHashMap<String, List<String>> {

    protected List<String> newList() {
        return new ArrayList<String>();
    }

    public void add(String key, String value) {
        List<String> values = get(key);
        // The list is created on a key's first add, so add("a","1") then add("a","2") gives a=[1,
        // 2], and getString("a") gives "1".
        if (values == null) {
            values = newList();
            put(key, values);
        }
        values.add(value);
    }

    public void setSingle(String key, String value) {
        List<String> values = newList();
        values.add(value);
        put(key, values);
    }

    public String getString(String key) {
        List<String> values = get(key);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }
}
