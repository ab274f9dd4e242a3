package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.acl.AgoBadPrincipalException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The server as the administration API manages it: its properties, mail accounts, connection
 * pools, cipher suites, threads, statistics and transaction service, and shutting it down.
 * Property and mail account changes are kept until saveChanges applies them.
 */
public interface AgiAdmServer
{
    public boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /** The user of the calling session. */
    public Principal getCurrentPrincipal();

    /** The group of the given qualified name; the World group holds everyone. */
    public Group parseGroup(String groupName) throws AgoBadPrincipalException;

    public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setProperty(String property, Object value) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setMailAccounts(Enumeration accounts) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /** The pools chosen by flags: 1 sorted, 2 the databases' pools, 4 floating pools, 8 connector pools. */
    public Enumeration getConnectionPools(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void deleteIdleDatabaseConnections() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void resetMinMaxDatabaseConnections(boolean min, boolean max, boolean sysmin, boolean sysmax, AgiAdmDatabase database)
        throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getResourceAdapters() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getCipherSuites(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setCipherSuites(Enumeration suites) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getThreads() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /** The database platforms (AgiAdmDatabasePlatform) the server supports. */
    public Enumeration getDatabasePlatformList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getDatabaseDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getJdbcDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getLdsKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getOrbKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getOrbDisplayNameList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public AgiAdmJTS getJTSAdmin() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /** The statistics element at the path, null when there is none. */
    public AgiAdmStatElement getStatElement(String path) throws AgoUnrecoverableSystemException;

    public void deactivate() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void shutdown(boolean deactivate, boolean restart, String[][] options) throws AgoUnrecoverableSystemException, AgoSecurityException;
}
