package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * A universally unique identifier of 128 bits. Its string form is 32 hex digits, the width of the
 * database's UUID columns (see DBSQLTypes); the dashed form of 36 chars is read too.
 */
public class UUID implements Serializable
{
    private final java.util.UUID m_uuid;

    public UUID(long mostSigBits, long leastSigBits)
    {
        m_uuid = new java.util.UUID(mostSigBits, leastSigBits);
    }

    /** A new random identifier. */
    public static UUID generate()
    {
        java.util.UUID u = java.util.UUID.randomUUID();
        return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    /**
     * The identifier whose string form is s (as toString makes it).
     * @throws IllegalArgumentException when s is not such a form
     */
    public static UUID generateUUIDFromString(String s)
    {
        String t = s.trim();
        if (t.length() == 32 && t.indexOf('-') < 0) {
            try {
                return new UUID(Long.parseUnsignedLong(t.substring(0, 16), 16), Long.parseUnsignedLong(t.substring(16), 16));
            } catch (NumberFormatException x) {
                throw new IllegalArgumentException("Invalid UUID string: " + s);
            }
        }
        java.util.UUID u = java.util.UUID.fromString(t);
        return new UUID(u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    public boolean equals(Object o)
    {
        return (o instanceof UUID) && ((UUID)o).m_uuid.equals(m_uuid);
    }

    public int hashCode()
    {
        return m_uuid.hashCode();
    }

    public String toString()
    {
        return m_uuid.toString().replace("-", "");
    }
}
