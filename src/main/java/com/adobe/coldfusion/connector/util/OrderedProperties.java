package com.adobe.coldfusion.connector.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Map;
import java.util.Set;

/**
 * Properties that keep their keys in insertion order, for enumeration and when stored. A value
 * may also be any object, such as a list.
 */
public class OrderedProperties extends Properties {
    /**
     * Holds the table's keys in first-insertion order, so every method that adds or drops keys
     * must update it too.
     */
    private final LinkedHashSet<Object> keyOrder = new LinkedHashSet<Object>();

    public synchronized Object put(Object key, Object value) {
        // Putting an existing key again keeps its original position.
        keyOrder.add(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        keyOrder.remove(key);
        return super.remove(key);
    }

    public synchronized void clear() {
        keyOrder.clear();
        super.clear();
    }

    public synchronized Enumeration<Object> keys() {
        // A copy, so later changes do not disturb an enumeration in progress.
        return Collections.enumeration(new ArrayList<Object>(keyOrder));
    }

    public Enumeration<?> propertyNames() {
        // Only this table's own keys; keys of the defaults are not listed.
        return keys();
    }

    public Set<Map.Entry<Object, Object>> entrySet() {
        LinkedHashSet<Map.Entry<Object, Object>> entries = new LinkedHashSet<Map.Entry<Object, Object>>();
        for (Object key : keyOrder) {
            // Entries are fresh copies, so setValue on them does not change the table.
            entries.add(new AbstractMap.SimpleEntry<Object, Object>(key, get(key)));
        }
        return entries;
    }

    /**
     * Drops the comments of the file that was loaded; store writes only its own header comment.
     */
    public void clearComments() {
    }
}
