package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Messages of the storage layer (AmbryRsrc.properties, key = message number).
 */
public class AmbryRsrc
{
    private static AgoRsrcMgr m_IC;

    public static AgoRsrcMgr getIC()
    {
        if (null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/srv/ambry/", "AmbryRsrc%1.123");
        return m_IC;
    }
}
