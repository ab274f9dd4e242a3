package com.syrorio.srv.api;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The message texts of the server administration, read by number from
 * SrvAdmResources.properties.
 */
public class SrvAdmResources
{
    private static AgoRsrcMgr m_IC;

    public static String getString(int id)
    {
        return getIC().getString(id);
    }

    public static AgoRsrcMgr getIC()
    {
        if (null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/srv/api/", "SrvAdmResources%1.123");
        return m_IC;
    }
}
