/*
 * Records a column that needs special handling as its name, flag bits and sequence name, and grows
 * arrays of such records one slot at a time.
 */
package com.syrorio.srv.sql;

public final class AgSqlSpecialColumn
{
    /**
     * Each flag is a distinct bit, so a column's flags are tested with &, as generateAutoIncrStmt
     * does.
     */
    public static final int AUTO_INCREMENT   = 0x01;
    public static final int BLOB             = 0x02;
    public static final int CLOB             = 0x04;

    protected String m_name;
    protected int    m_flags;
    protected String m_autoName;

    public AgSqlSpecialColumn(String name,
			      int      flags,
			      String   autoName)
    {
	m_name     = name;
	m_flags    = flags;
	m_autoName = autoName;
    }

    public String getName()
    {
	return(m_name);
    }

    public int getFlags()
    {
	return(m_flags);
    }

    public String getAutoName()
    {
	return(m_autoName);
    }

    public static AgSqlSpecialColumn[] growArray(
				AgSqlSpecialColumn[] oldArray,
				int             count)
    {
	AgSqlSpecialColumn[] newArray;

	// New slots are null and the caller fills them; a null oldArray yields count empty slots,
	// otherwise existing entries are copied to the front.
	if (oldArray == null)
	    newArray = new AgSqlSpecialColumn[count];
	else
	{
	    newArray =
	    new AgSqlSpecialColumn[oldArray.length + count];

	    System.arraycopy(
		    oldArray, 0, newArray, 0, oldArray.length);
	}

	return(newArray);
    }
}
