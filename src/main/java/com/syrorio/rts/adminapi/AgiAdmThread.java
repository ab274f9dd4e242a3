package com.syrorio.rts.adminapi;

import java.util.Date;

/** A worker thread of the server, as the administration API lists it. */
public interface AgiAdmThread
{
    public String getName();

    public String getState();

    public Date getStartDate();

    /** How long the thread has been busy with its current work, in milliseconds. */
    public long getBusyTime();

    public boolean hasAssociatedSession();

    /** The session the thread works for, null when it has none. */
    public AgiAdmSession getAssociatedSession();
}
