package com.syrorio.rts.adminclient;

/**
 * One property of an administered element: its name, whether it may be read and written, and the
 * type of its value. The constants are Integers so that they can stand in Object tables of
 * properties (name, access mode, value type).
 */
public class PvAdmProperty
{
    public static final Integer READ_ONLY = Integer.valueOf(1);
    public static final Integer WRITE_ONLY = Integer.valueOf(2);
    public static final Integer READ_WRITE = Integer.valueOf(3);

    public static final Integer PROPVAL_TYPE_STRING = Integer.valueOf(1);
    public static final Integer PROPVAL_TYPE_INTEGER = Integer.valueOf(2);
    public static final Integer PROPVAL_TYPE_BOOLEAN = Integer.valueOf(3);
    /** Any object; the value is not checked. */
    public static final Integer PROPVAL_TYPE_OBJECT = Integer.valueOf(4);

    private String m_name;
    private int m_access;
    private int m_type;

    public PvAdmProperty(String name, int access, int type)
    {
        m_name = name;
        m_access = access;
        m_type = type;
    }

    String getName()
    {
        return m_name;
    }

    boolean isReadOnly()
    {
        return m_access == READ_ONLY.intValue();
    }

    boolean isWriteOnly()
    {
        return m_access == WRITE_ONLY.intValue();
    }

    int getValueType()
    {
        return m_type;
    }

    /** The name of the type the value must have, or null when the value fits. */
    static String checkValueType(int type, Object value)
    {
        if (type == PROPVAL_TYPE_STRING.intValue())
            return (value instanceof String) ? null : "String";
        if (type == PROPVAL_TYPE_INTEGER.intValue())
            return (value instanceof Integer) ? null : "Integer";
        if (type == PROPVAL_TYPE_BOOLEAN.intValue())
            return (value instanceof Boolean) ? null : "Boolean";
        return null;
    }
}
