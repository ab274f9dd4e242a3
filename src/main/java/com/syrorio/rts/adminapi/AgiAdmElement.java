package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.acl.AgoPermission;

/**
 * An element of the server that the administration API manages (server, database, directory,
 * user, group, deployed object...). Access to it is decided by its permissions.
 */
public interface AgiAdmElement extends AgiAdmElementBase
{
    /** True when the session holds one of the given permissions on this element. */
    public boolean isAuthorized(AgoPermission[] permTypes, AgiAdmSession session)
        throws AgoUnrecoverableSystemException, AgoSecurityException;
}
