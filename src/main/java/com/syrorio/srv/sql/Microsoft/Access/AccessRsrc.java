/*
 * Keeps one shared AgoRsrcMgr for this package's messages, created on first use and then reused.
 * Message ids such as BAD_AUTO_INC_COL_TYPE are looked up through it.
 */
package com.syrorio.srv.sql.Microsoft.Access;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AccessRsrc
{
// These are error messages
    public static final int BAD_AUTO_INC_COL_TYPE = 0;
    

    public static String getString(int id)
    {
        return getIC().getString(id);
    }

    public static AgoRsrcMgr getIC()
    {
        // The manager is created on the first call and the same instance is returned afterward.
        if (null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/srv/sql/Microsoft/Access/",
                                  "AccessRsrc%1.123");
        return m_IC;
    }

    private static AgoRsrcMgr m_IC;
}
