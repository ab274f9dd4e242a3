/*
 * Stand-in for the ORB's platform registry (the ORB is not rebuilt here): no ORB platform is
 * installed, so the list of platforms is empty and every lookup is refused.
 */
package com.syrorio.orb.util;

import com.syrorio.orb.api.AgiORBPlatformMgr;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.rt.util.AgMetaData;

public class AgoOrbPlatformMgr implements AgiORBPlatformMgr
{
    private static final AgoOrbPlatformMgr g_mgr = new AgoOrbPlatformMgr();

    public static AgoOrbPlatformMgr getORBPlatformMgr()
    {
        return g_mgr;
    }

    /** The PLATFORM children (Name, DisplayName) of the installed ORBs: none. */
    public AgMetaData getPlatformMeta()
    {
        return new AgMetaData();
    }

    public AgiOrbPlatform getPlatform(String orbKey) throws OrbNotSupportedException
    {
        throw new OrbNotSupportedException(orbKey);
    }
}
