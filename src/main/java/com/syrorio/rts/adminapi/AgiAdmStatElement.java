package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

/** An element of the server's statistics tree and the statistics it keeps. */
public interface AgiAdmStatElement extends AgiAdmElementBase
{
    public AgoAdmStatInfo[] getStatInfos() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /** The infos of the named statistics, in the order of the names. */
    public AgoAdmStatInfo[] getStatInfos(String[] statNames) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public AgoAdmStatInfo getStatInfo(String statName) throws AgoUnrecoverableSystemException, AgoSecurityException;
}
