package com.syrorio.rt.util;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;

/**
 * The server as its client programs reach it over the ORB (RMI-IIOP): found by its corbaname in
 * the server's name service, it checks the client's protocol version and credentials and opens
 * sessions.
 */
public interface AgiRemoteServer extends Remote
{
    /** The corbaname URL of the name space the server's remote objects are bound in. */
    public String getNamespaceURL() throws RemoteException;

    /** A session of the user that loginInfo names; a wrong name or password throws AgoSecurityException. */
    public AgiRemoteSession getSession(AgoUserLoginInfo loginInfo, Locale locale) throws AgoApiException, RemoteException;

    /** The version the server speaks with this client; a version it doesn't serve throws, naming the one it prefers. */
    public AgVersionNumber versionCheck(AgVersionNumber verNo) throws AgoVersionUnsupportedException, RemoteException;

    /** A session without a logged-on user. */
    public AgiRemoteSession getAnonymousSession(Locale locale) throws AgoApiException, RemoteException;

    /** True when the user name and password log on. */
    public boolean verifyClientCredentials(String userId, String password, Locale locale) throws AgoApiException, RemoteException;

    /** The server's security realms by their CSIv2 realm names. */
    public Map getCsiv2RealmMap() throws RemoteException;
}
