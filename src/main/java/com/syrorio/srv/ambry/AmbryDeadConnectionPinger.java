package com.syrorio.srv.ambry;

import java.util.Enumeration;

/**
 * After a connection reported an error, the idle connections of every open webbase are checked
 * and those that no longer answer are closed, so that the next request opens a fresh one.
 */
public class AmbryDeadConnectionPinger
{
    private static final AmbryDeadConnectionPinger s_pinger = new AmbryDeadConnectionPinger();

    public static AmbryDeadConnectionPinger getDeadConnectionPinger()
    {
        return s_pinger;
    }

    public void pingAll()
    {
        for (Enumeration e = AgWebbaseMgr.getWebbaseMgr().getDatabases(); e.hasMoreElements();)
            ((AmbryWebbase)e.nextElement()).dropDeadConnections();
    }
}
