package com.syrorio.srv.sqlgen;

/**
 * This Class is the java object referenced by the
 * NamedVariable list inside Expression Builder.
 */
public final class SqlVar
{
    /** Indicates if this column is to be included in the column list */
    private boolean m_includeInColList;

    /** SqlVar factory: flagColInColList */
    public static SqlVar init(boolean flagColInColList)
    {
        SqlVar sv = new SqlVar(flagColInColList);
        return sv;
    }

    private SqlVar(boolean flagColInColList)
    {
        m_includeInColList = flagColInColList;
    }

    /**
     * When this is false for any column, Entity marks its whole table as intermediate.
     */
    protected boolean isColInColList()
    {
        return m_includeInColList;
    }
}
