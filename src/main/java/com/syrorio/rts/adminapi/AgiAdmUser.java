package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import java.security.Principal;
import java.util.Hashtable;

/** A user of the server's security realms, as a principal that permissions can name. */
public interface AgiAdmUser extends AgiAdmElement, Principal
{
    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException;
}
