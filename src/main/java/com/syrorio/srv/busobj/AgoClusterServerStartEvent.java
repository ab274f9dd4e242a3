/*
 * An event over a cluster, database name and session that also carries a server name, which is
 * fixed at construction and read through getServerName.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiCluster;
import com.syrorio.srv.api.AgiSession;

public class AgoClusterServerStartEvent extends AgoBusinessObjectEvent
{

    String m_serverName;


    public AgoClusterServerStartEvent(AgiCluster o, String db, AgiSession s, String name)
    {
        super(o,db,s);
        m_serverName = name;
    }


    public String getServerName()
    {
        return m_serverName;
    }

}
