/*
 * Serves the remote entry point that clients call before they hold a session. It checks the
 * client's protocol version, hands out anonymous or logged-in exported AgoRMISession objects and
 * checks credentials. It also reports the cluster namespace URL and the server's CSIv2 realm map.
 * After deactivate, both session requests fail with a transient system exception, while the other
 * calls still answer.
 */
package com.syrorio.srv.http;

import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteServer;
import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.srv.cluster.AgClusterMgr;
import com.syrorio.srv.resources.AgVersionResource;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class AgoRMIServer implements AgiRemoteServer
{
  private httpd           m_server;
  private String          m_name;
  private AgVersionNumber m_verNo;
  /**
   * Set only by deactivate and never cleared; read only by the two session methods.
   */
  private boolean         m_inactive;


  /**
   * Constructs the remote server object for my server
   */
  public AgoRMIServer(httpd server, String servName)
  {
    m_inactive = false;
    m_server = server;
    m_name = servName;
    m_verNo = AgVersionNumber.CUR_VALUE;
  }
  
  public void deactivate() {
      m_inactive = true;
  }

  /* (non-Javadoc)
   * @see com.syrorio.rt.util.AgiRemoteServer#versionCheck(com.syrorio.rt.util.AgVersionNumber)
   */
  public AgVersionNumber versionCheck(AgVersionNumber verNo)
         throws AgoVersionUnsupportedException, RemoteException
  {
    // A refused version comes back with m_verNo as the preferred version.
    if (AgVersionResource.isSupportedVersionNumber(verNo) == false)
    {
      AgoVersionUnsupportedException exc = new AgoVersionUnsupportedException(
      "The server does not support protocol version " + verNo);
      exc.setPreferredVersionNumber(m_verNo);
      throw exc;
    }
    // An accepted client version is answered to this caller alone; m_verNo, the version sessions
    // and refusals carry, stays CUR_VALUE since this object is shared by every client.
    return verNo;
  }

  /* (non-Javadoc)
   * @see com.syrorio.rt.util.AgiRemoteServer#getAnonymousSession(java.util.Locale)
   */
  public AgiRemoteSession getAnonymousSession(Locale locale)
      throws AgoApiException, RemoteException
  {
    if (m_inactive)
        throw new AgoTransientSystemException(HttpdRsrc.getIC().getString(139));
      
    return new AgoRMISession(m_server, m_verNo, locale).export();
  }

  /* (non-Javadoc)
   * @see com.syrorio.rt.util.AgiRemoteServer#getSession(com.syrorio.rt.util.AgoUserLoginInfo, java.util.Locale)
   */
  public AgiRemoteSession getSession(AgoUserLoginInfo loginInfo, Locale locale)
      throws AgoApiException, RemoteException
  {
    if (m_inactive)
        throw new AgoTransientSystemException(HttpdRsrc.getIC().getString(139));    
        
    try
    {
      // A failed login in the session constructor reaches the client as an AgoSecurityException
      // that carries only the login message.
      return new AgoRMISession(m_server, m_verNo, loginInfo, locale).export();
    }
    catch (LoginException ex)
    {
      throw new AgoSecurityException(ex.getMessage());
    }
  }

  /* (non-Javadoc)
   * @see com.syrorio.rt.util.AgiRemoteServer#verifyClientCredentials(java.lang.String, java.lang.String, java.util.Locale)
   */
  public boolean verifyClientCredentials(String userId, String password, Locale locale)
      throws AgoApiException, RemoteException
  {
    // Becomes true as soon as getLoginContext succeeds, and the context is logged out at once. A
    // LoginException from the login gives false, but one thrown only by logout leaves the result
    // true.
    boolean bOK = false;

    LoginContext lc = null;
    try
    {
      lc = m_server.getUserManager().getLoginContext( userId, password);  
      bOK = true;
      lc.logout();
      lc = null;
    }
    catch (LoginException exc) {}
    return bOK;
  }

  /* (non-Javadoc)
   * @see com.syrorio.rt.util.AgiRemoteServer#getCsiv2RealmMap()
   */
  public Map getCsiv2RealmMap() throws RemoteException
  {
  // Read fresh from the server's security policy manager on each call.
  return ((httpd)m_server).getSecurityPolicyMgr().getLocalToCsiv2RealmMap();
  }

  /* (non-Javadoc)
   * @see com.syrorio.rt.util.AgiRemoteServer#getNamespaceURL()
   */
  public String getNamespaceURL() throws RemoteException
  {
    return AgClusterMgr.getClusterNamespaceURL();
  }
}
