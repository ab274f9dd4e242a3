package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

/** A chosen set of statistics of the server, read together. */
public interface AgiAdmStatSet
{
    /** The current value of each statistic of the set, in the set's order. */
    public long[] getValues() throws AgoUnrecoverableSystemException, AgoSecurityException;
}
