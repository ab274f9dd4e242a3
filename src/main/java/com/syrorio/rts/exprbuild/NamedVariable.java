package com.syrorio.rts.exprbuild;

/**
 * A column that expressions may name: its name as written in expressions, its qualified database
 * name for SQL (e.g. "Orders.Amount"), its database column name, its java.sql.Types type, its
 * column id, flags and the caller's object.
 */
public class NamedVariable
{
    private final String m_name;
    private final String m_qualName;
    private final String m_dbName;
    private final int m_type;
    private final int m_colid;
    private final int m_flags;
    private final Object m_object;

    public NamedVariable(String name, String qualName, String dbName, int type, int colid,
                         int flags, Object object)
    {
        m_name = name;
        m_qualName = qualName;
        m_dbName = dbName;
        m_type = type;
        m_colid = colid;
        m_flags = flags;
        m_object = object;
    }

    public String getName()     { return m_name; }
    public String getQualName() { return m_qualName; }
    public String getDBName()   { return m_dbName; }
    public int getType()        { return m_type; }
    public int getColid()       { return m_colid; }
    public int getFlags()       { return m_flags; }
    public Object getObject()   { return m_object; }
}
