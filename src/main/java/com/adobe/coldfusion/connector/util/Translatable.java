package com.adobe.coldfusion.connector.util;

/**
 * A Marker interface.
 */

public interface Translatable
{
}
