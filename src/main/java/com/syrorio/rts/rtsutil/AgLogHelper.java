package com.syrorio.rts.rtsutil;

/**
 * The SQL the admin API uses to read and clear one of the server's log tables (AgLog, AgErrorLog,
 * AgTraceLog). getSize is the number of columns the query returns.
 */
public class AgLogHelper
{
    private static final AgLogHelper[] s_helpers = {
        new AgLogHelper("AgLog", new String[] { "LMsgID", "LDate", "LUser", "LTimeZone", "LHost", "LIPAddress",
            "LRequest", "LURL", "LVersion", "LReplyStatus", "LBytes", "LMsg" }),
        new AgLogHelper("AgErrorLog", new String[] { "ELMsgID", "ELDate", "ELUser", "ELHost", "ELMsg" }),
        new AgLogHelper("AgTraceLog", new String[] { "TLMsgID", "TLMessage" }),
    };

    private final String m_table;
    private final String[] m_columns;

    private AgLogHelper(String table, String[] columns)
    {
        m_table = table;
        m_columns = columns;
    }

    /**
     * The helper of the named log table (case ignored); null for any other name.
     */
    public static AgLogHelper getLogHelper(String logTable)
    {
        for (int i = 0; i < s_helpers.length; i++)
            if (s_helpers[i].m_table.equalsIgnoreCase(logTable))
                return s_helpers[i];
        return null;
    }

    public int getSize()
    {
        return m_columns.length;
    }

    /**
     * All rows, oldest first.
     */
    public String getSqlQueryString()
    {
        StringBuffer buf = new StringBuffer("SELECT ");
        for (int i = 0; i < m_columns.length; i++)
            buf.append(i > 0 ? ", " : "").append(m_columns[i]);
        return buf.append(" FROM ").append(m_table).append(" ORDER BY ").append(m_columns[0]).toString();
    }

    public String getSqlClearString()
    {
        return "DELETE FROM " + m_table;
    }
}
