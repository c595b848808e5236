/*
 * Checks that OrderedProperties keeps insertion order through load, setProperty, remove,
 * enumeration and store.
 */
package com.adobe.coldfusion.connector.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class OrderedPropertiesTest {
    @Test
    void keepsInsertionOrderWhenLoadedEnumeratedAndStored() throws Exception {
        OrderedProperties p = new OrderedProperties();
        p.load(new ByteArrayInputStream("z=1\na=2\nm=3\n".getBytes()));
        p.setProperty("b", "4");
        p.remove("a");
        // A non-String value still shows up in propertyNames. It is removed before store, which
        // accepts only String keys and values.
        p.put("servers", new ArrayList<String>());
        List<?> names = Collections.list(p.propertyNames());
        assertEquals(List.of("z", "m", "b", "servers"), names);

        p.remove("servers");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, null);
        // store writes a timestamp comment line, and the line separator may be \r\n, so both are
        // stripped before comparing.
        String stored = out.toString().replaceAll("(?m)^#.*\n", "");
        assertEquals("z=1\nm=3\nb=4\n", stored.replace("\r", ""));
    }
}
