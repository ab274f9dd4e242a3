package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import java.util.Hashtable;

/**
 * A database of the server. Property changes are kept until saveChanges applies them; the names
 * are those of PvAdmDatabase.
 */
public interface AgiAdmDatabase
{
    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException;
}
