package com.syrorio.rt.toolkit;

import java.io.IOException;

/**
 * An open key of the registry (see AgToolkit): named values, text or binary.
 */
public interface AgiRegKey
{
    /** The text value name (null for the key's unnamed value), or null when there is none. */
    String getStringValue(String name);

    /** The binary value name, or null when there is none. */
    byte[] getBinaryValue(String name);

    void setValue(String name, String value);

    void setValue(String name, byte[] value);

    /** Writes what was set (values are set in memory until then) and closes the key. */
    void close() throws IOException;
}
