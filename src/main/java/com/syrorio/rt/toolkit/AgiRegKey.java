package com.syrorio.rt.toolkit;

/**
 * An open key of the registry: named values, text or binary.
 */
public interface AgiRegKey
{
    /**
     * The text value of the name; the key's default value for a null name; null when unset.
     */
    public String getStringValue(String name);

    /**
     * The binary value of the name; null when unset.
     */
    public byte[] getBinaryValue(String name);

    public void setValue(String name, String value);

    public void setValue(String name, byte[] value);

    /**
     * Writes what was set and releases the key.
     */
    public void close();
}
