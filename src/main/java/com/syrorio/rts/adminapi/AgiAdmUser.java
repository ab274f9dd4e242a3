package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import java.util.Hashtable;

/** A user of the server's security realms. */
public interface AgiAdmUser extends AgiAdmElement
{
    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException;
}
