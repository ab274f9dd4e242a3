/*
 * Stand-in for the ORB's platform registry (the maker's ORB is not rebuilt here): the one ORB
 * platform installed is GlassFish's CORBA ORB, key "glassfish", which speaks IIOP and makes its
 * client stubs at run time from the classes of its jar.
 */
package com.syrorio.orb.util;

import com.syrorio.orb.api.AgiORBPlatformMgr;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.AgiOrbQuery;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.rt.util.AgMetaData;

public class AgoOrbPlatformMgr implements AgiORBPlatformMgr
{
    private static final AgoOrbPlatformMgr g_mgr = new AgoOrbPlatformMgr();

    private static final String KEY = "glassfish";

    private static final AgiOrbQuery g_query = new AgiOrbQuery()
    {
        public String getProtocolName()
        {
            return "IIOP";
        }

        public String getStubClassFileName()
        {
            return "glassfish-corba-orb-4.2.5.jar";
        }
    };

    public static AgoOrbPlatformMgr getORBPlatformMgr()
    {
        return g_mgr;
    }

    /** The PLATFORM children (Name, DisplayName) of the installed ORBs. */
    public AgMetaData getPlatformMeta()
    {
        AgMetaData platforms = new AgMetaData();
        AgMetaData platform = new AgMetaData("PLATFORM");
        platform.setProperty("Name", KEY);
        platform.setProperty("DisplayName", "GlassFish CORBA ORB (IIOP)");
        platforms.appendTail(platform);
        return platforms;
    }

    public AgiOrbPlatform getPlatform(String orbKey) throws OrbNotSupportedException
    {
        if (!KEY.equals(orbKey))
            throw new OrbNotSupportedException(orbKey);
        return () -> g_query;
    }
}
