package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import java.util.Enumeration;

/** A statistics element that holds other statistics elements. */
public interface AgiAdmStatContainer extends AgiAdmStatElement
{
    public Enumeration getChildren(int options) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /** The children of one subtype (one of getChildSubtypes). */
    public Enumeration getChildren(int options, String subtype) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public String[] getChildSubtypes() throws AgoUnrecoverableSystemException, AgoSecurityException;
}
