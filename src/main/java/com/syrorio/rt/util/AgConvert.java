package com.syrorio.rt.util;

/**
 * Converts values of properties (numbers, strings, booleans) to the type asked for.
 */
public class AgConvert
{
    /**
     * o as an Integer: a number's int value, a string's parsed value, a boolean's 1 or 0; null
     * for null and for a string that is no integer.
     */
    public static Integer toInteger(Object o)
    {
        if (o == null || o instanceof Integer)
            return (Integer)o;
        if (o instanceof Number)
            return Integer.valueOf(((Number)o).intValue());
        if (o instanceof Boolean)
            return Integer.valueOf(((Boolean)o).booleanValue() ? 1 : 0);
        try {
            return Integer.valueOf(o.toString().trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /** As toInteger, 0 where that gives null. */
    public static int toPrimitiveInteger(Object o)
    {
        Integer i = toInteger(o);
        return (i == null) ? 0 : i.intValue();
    }

    /** o as a long (numbers and strings); 0 for null and for a string that is no integer. */
    public static long toPrimitiveLong(Object o)
    {
        if (o instanceof Number)
            return ((Number)o).longValue();
        try {
            return (o == null) ? 0 : Long.parseLong(o.toString().trim());
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /** o as a string: the text of a byte or char array, else its toString; null for null. */
    public static String toString(Object o)
    {
        if (o instanceof byte[])
            return new String((byte[])o);
        if (o instanceof char[])
            return new String((char[])o);
        return (o == null) ? null : o.toString();
    }

    /** "true" or "false" in any case; null for anything else. */
    public static Boolean toBoolean(String s)
    {
        if (s == null)
            return null;
        s = s.trim();
        if (s.equalsIgnoreCase("true"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("false"))
            return Boolean.FALSE;
        return null;
    }
}
