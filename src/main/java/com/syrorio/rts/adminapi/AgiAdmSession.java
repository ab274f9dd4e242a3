package com.syrorio.rts.adminapi;

/** A session of the server, as the administration API lists it. */
public interface AgiAdmSession
{
    public String getID();

    public String getServerUUID();

    public String getUserName();

    public String getState();

    public String getHost();

    /** Seconds since the session's last request. */
    public int getIdleTime();

    public boolean isUserLoggedIn();

    public String getProtocolVersionNumber();
}
