package com.syrorio.rt.toolkit;

import java.io.IOException;

/**
 * An open key of the registry (see AgToolkit): named values, text or binary.
 */
public interface AgiRegKey
{
    /** The text value name (null for the key's unnamed value), or null when there is none. */
    String getStringValue(String name) throws IOException;

    /** The binary value name, or null when there is none. */
    byte[] getBinaryValue(String name) throws IOException;

    void setValue(String name, String value) throws IOException;

    void setValue(String name, byte[] value) throws IOException;

    /** Writes what was set and closes the key. */
    void close() throws IOException;
}
