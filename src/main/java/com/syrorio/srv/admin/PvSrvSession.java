package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.srv.api.SrvAdmResources;

/**
 * Internal class for handling a server session of an active user to the
 * SilverStream server.
 */

public class PvSrvSession implements AgiAdmSession {

    private String m_ID;
    private String m_userName;
    private String m_state;
    private String m_host;
    private String m_UUID;
    private int m_idle;
    private boolean m_isUserLoggedIn;
    private AgVersionNumber m_versionNum;

    /**
     * A missing Idle or IsLoggedOn property leaves the current value, which is 0 or false on a new
     * object. Each property must have the cast type or a ClassCastException is thrown.
     */
    void initFromMetaData(AgMetaData meta) {
        m_ID = (String) meta.getProperty("Name");
        m_UUID = (String) meta.getProperty("UUID");
        m_userName = (String) meta.getProperty("User");
        m_state = (String) meta.getProperty("State");
        m_host = (String) meta.getProperty("Host");
        // check for null before assigning
        Integer idle = (Integer) meta.getProperty("Idle");
        if (idle != null) m_idle = idle.intValue();
        // check for null before assigning
        Boolean loggedin = (Boolean) meta.getProperty("IsLoggedOn");
        if (loggedin != null) m_isUserLoggedIn = loggedin.booleanValue();

        // check which version of the RTS protocol
        // the client plug-in supports
        Integer majorVersion = (Integer) meta.getProperty("VersionMajor");
        Integer minorVersion = (Integer) meta.getProperty("VersionMinor");
        // The version is recorded only when both parts are present. Otherwise m_versionNum keeps
        // its current value, which is null on a new object.
        if( (majorVersion != null) && (minorVersion != null) ) {
            m_versionNum = new AgVersionNumber(majorVersion.intValue(), minorVersion.intValue());
        }
    }

    /**
     * Returns an opaque string which is the actual, unique PvSrvSession ID.
     */
    public String getID() {
        return(m_ID);
    }

    /**
     * Returns the UUID of the server that this session is logged on
     */
    public String getServerUUID() {
        return(m_UUID);
    }

    /**
     * Returns the name of the user, who is currently logged in with this
     * active session.
     */
    public String getUserName() {
        return(m_userName);
    }

    /**
     * Returns the current state of this session.
     */
    public String getState() {
        return(m_state);
    }

    /**
     * Returns the name of the remote host, where the active session is connected
     * from.
     */
    public String getHost() {
        return(m_host);
    }

    /**
     * Returns the idle time for this active session.
     */
    public int getIdleTime() {
        return(m_idle);
    }

    public void setID(String id) {
        m_ID = id;
    }

    public void setUserName(String user) {
        m_userName = user;
    }

    public void setState(String state) {
        m_state = state;
    }

    public void setHost(String host) {
        m_host = host;
    }

    public void setIdleTime(int idletime) {
        m_idle = idletime;
    }

    /**
     * Returns a boolean value indicating, whether this active session is a
     * "real" logged in user or the SilverStream server, which is currently
     * handling a request.
     */
    public boolean isUserLoggedIn() {
        return(m_isUserLoggedIn);
    }

    /**
     * Returns the current protocol version string when the client sent none.
     */
    public String getProtocolVersionNumber() {
        String protocolVersion = null;
        if(m_versionNum == null) {
            // The client plug-in sent no version, so the current
            // version is assumed
            protocolVersion = AgVersionNumber.CUR_VALUE.toString();
        } else {
            protocolVersion = m_versionNum.toString();
        }
        return(protocolVersion);
    }


    /**
     * The hashCode function returns always the same number for two
     * PvSrvSession instances, which have the same values in
     * m_ID, m_userName, m_state, m_host, m_idle, and m_isUserLoggedIn.
     *
     * Take care if you change these vars ;-).
     */
    public int hashCode() {
        // Derived from getUniqueName, which includes the idle time and state. Changing them
        // through the setters changes the hash, so a session must not be mutated while it is a key
        // in a hash table. UUID and version do not take part.
        return this.getUniqueName().hashCode();
    }


    /**
     * The function equals returns true for two PvSrvSession instances
     * for which getUniqueName() returns EXACTLY the same string.
     */
    public boolean equals(Object obj){
        boolean eq = false;
        if (obj != null && obj instanceof PvSrvSession){
            PvSrvSession info = (PvSrvSession)obj;
            if (this.getUniqueName().equals(info.getUniqueName()))
                eq = true;
        }
        return eq;
    }


    public String toString() {
        String str = this.getClass().getName() + "@" + Integer.toHexString(this.hashCode()) + ": ";
        String[] summary = new String[6];
        summary[0] = m_userName;
        summary[1] = m_ID;
        summary[2] = m_state;
        summary[3] = m_host;
        summary[4] = new Integer(m_idle).toString();
        summary[5] = new Boolean(m_isUserLoggedIn).toString();
        str += SrvAdmResources.getIC().buildMessage(129, summary);
        return(str);
    }

     /**
      * Built from the class name and the mutable fields, with null fields appearing as "null". An
      * example is "com.syrorio.srv.admin.PvSrvSession: bob:42:host1:5:active:true". The class name
      * keeps instances of different classes from comparing equal.
      */
     public String getUniqueName() {
         String un = this.getClass().getName() + ": ";
         un += m_userName + ":" + m_ID + ":" + m_host + ":" + m_idle + ":";
         un += m_state + ":" + new Boolean(m_isUserLoggedIn).toString();
         return(un);
     }

}
