package com.syrorio.srv.api;

import java.util.Map;

/**
 * The CSIv2 security policies of the server.
 */
public interface AgiCsiv2SecurityPolicyMgr
{
    public Map getCsiv2ToLocalRealmMap();

    public Map getLocalToCsiv2RealmMap();
}
