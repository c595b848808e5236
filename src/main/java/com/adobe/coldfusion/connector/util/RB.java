package com.adobe.coldfusion.connector.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Looks up localized messages. Each package keeps its messages in a bundle named "messages" in
 * that package; the caller, or a class of the package wanted, selects it.
 */
public class RB {
    private static final String BUNDLE_NAME = "messages";

    /**
     * Returns the message for key from the bundle of the package of the given class or object,
     * with {0}-style arguments filled in. A missing key throws MissingResourceException.
     */
    public static String getString(Object caller, String key, Object... args) {
        Class c = (caller instanceof Class) ? (Class) caller : caller.getClass();
        // For a class in com.adobe.coldfusion.connector.util the bundle is
        // com.adobe.coldfusion.connector.util.messages. A null caller throws.
        ResourceBundle bundle = ResourceBundle.getBundle(c.getPackage().getName() + "." + BUNDLE_NAME);
        // MessageFormat treats single quotes as escapes, so a literal apostrophe in a message must
        // be doubled.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
