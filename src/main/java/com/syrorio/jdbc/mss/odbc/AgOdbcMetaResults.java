/*
 * Holds the label, SQL type and length of a metadata result column, and works out a display size
 * from them once, in the constructor. The getters return these stored values unchanged.
 */
package com.syrorio.jdbc.mss.odbc;

public class AgOdbcMetaResults extends AgOdbcObject
{
    protected String m_Label;
    protected int    m_coltype;
    protected int    m_collen;
    protected int    m_displaysize;

    /**
     *  Results class for dbmeta data
     */
    public AgOdbcMetaResults(String label, int type, int len)
    {
        m_Label      = label;
        m_coltype    = type;
        m_collen     = len;
        // The display size starts as the column length, and any type the switch does not list
        // keeps that value.
        m_displaysize= m_collen;

        switch (m_coltype)
        {
           // The fixed sizes below ignore the passed length entirely, so a BIGINT always reports
           // 20.
           case java.sql.Types.BIT :
              m_displaysize= 1;
              break;
           case java.sql.Types.TINYINT :
              m_displaysize= 4;
              break;
           case java.sql.Types.BIGINT :
              m_displaysize= 20;
              break;
           case java.sql.Types.LONGVARBINARY:
           case java.sql.Types.VARBINARY:
           case java.sql.Types.BINARY:
              // Binary types double the length, so a length of 16 gives a display size of 32.
              m_displaysize *= 2;
              break;
           case java.sql.Types.NUMERIC :
           case java.sql.Types.DECIMAL :
              // NUMERIC and DECIMAL add two to the length, so a length of 10 gives 12.
              m_displaysize += 2;
              break;
           case java.sql.Types.INTEGER :
              m_displaysize= 11;
              break;
           case java.sql.Types.SMALLINT :
              m_displaysize= 6;
              break;
           case java.sql.Types.FLOAT :
           case java.sql.Types.DOUBLE :
              m_displaysize = 22;
              break;
           case java.sql.Types.REAL :
              m_displaysize = 13;
              break;
           case java.sql.Types.DATE :
              m_displaysize = 10;
              break;
           case java.sql.Types.TIME :
              m_displaysize = 8;
              break;
           case java.sql.Types.TIMESTAMP :
              m_displaysize = 29;
              break;
           default :
              break;
        }
    }

    public int getColumnType()
    {
        return m_coltype;
    }

    public int getColumnDisplaySize()
    {
        return m_displaysize;
    }

    public String getColumnLabel()
    {
        return m_Label;
    }

    public int getColumnLength()
    {
        return m_collen;
    }
}
