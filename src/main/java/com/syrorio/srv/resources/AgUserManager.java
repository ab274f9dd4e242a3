/*
 * Authenticates users through a JAAS-style login context and hands back the resulting login
 * contexts, backed by the webbase named by the server's webmaster property. Password logins can
 * run a full login every time through getLoginContext, or go through getStatelessLoginContext,
 * which reuses a cached principal when the credentials match. Asserted logins (by name,
 * certificate bytes or distinguished name) need no credentials and are cached by qualified name
 * alone. Both caches and the anonymous user live in static fields, so every manager instance in
 * the process shares them, and cache entries are honoured for fifteen minutes. User, group and
 * certificate-user lookups each borrow a webbase connection and release it before returning.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.security.AgCallbackHandler;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.AgUserPasswordException;
import com.syrorio.srv.security.AnonUser;
import com.syrorio.srv.security.GroupHelper;
import com.syrorio.srv.security.UserHelper;
import com.syrorio.srv.sql.AgConnection;

import java.security.Principal;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class AgUserManager
{
    private httpd m_server; 
    /**
     * Stays null when the constructor's lookup fails; the lookup and enumerate methods then catch
     * the resulting exception, print it and return null.
     */
    private AmbryWebbase m_webbase = null;

    private static AgUser anonymous = null;
    private static AgLoginContext m_anonLoginContext;

    /**
     * Keyed by qualified name; each value is a CachedUserInfo holding the principal, the
     * credentials given at login and the time it was cached. The shown code only puts entries,
     * replacing old ones, and never removes them.
     */
    private static Hashtable m_statelessCache = new Hashtable();
    /**
     * Kept apart from the stateless cache, so an asserted login for a name never lets a password
     * login for the same name skip its credential check.
     */
    private static Hashtable m_assertedCache = new Hashtable();
    /**
     * 15 * 60 * 1000 = 900000 ms; an entry whose age is exactly 900000 ms is still used, and at
     * 900001 ms a full login replaces it.
     */
    private static long m_cacheExpireTime = 15 * 60 * 1000; // milliseconds

    public httpd getServer()
    {
        return m_server;
    }

    public AmbryWebbase getWebbase()
    {
        return m_webbase;
    }

    public AgUser getAnonymous()
    {
	// Created on first call and kept in a static field, so all instances hand out the same
	// AnonUser.
	if(anonymous == null){
            anonymous = new AnonUser();
        }
	return anonymous;
    }

    public AgLoginContext getAnonymousLoginContext() throws LoginException
    {
	if (null == m_anonLoginContext) {
	    // Built once as an asserted login with no credentials, so the null-credentials check in
	    // getLoginContext does not apply to it.
	    m_anonLoginContext = getLoginContext(getAnonymous().getQualifiedNameString(), null, true);
	}
	return m_anonLoginContext;
    }

    public AgLoginContext getLoginContext(String userName, Object credentials) 
        throws LoginException 
    {
        // Qualifies the name with the default authority and realm first; always non-asserted, so
        // null credentials are rejected with message 752.
        return getLoginContext(getQualifiedNameString(userName), 
                               credentials, false);
    }

    /**
     * Runs a full login: a null name fails with message 751, a non-asserted call without
     * credentials fails with 752, and any failure inside login propagates as LoginException.
     */
    private AgLoginContext getLoginContext(String qualName, 
                                           Object credentials, 
                                           boolean bAsserted) 
        throws LoginException 
    {
        if (qualName == null) {
            throw new LoginException(ResourcesRsrc.getIC().buildMessage(751, (String) null, null));
        }
        if (!bAsserted && credentials == null) {
            throw new LoginException(ResourcesRsrc.getIC().buildMessage(752, qualName, null));
        }

        AgLoginContext lc = null;
            // The callback handler supplies the qualified name and credentials to the "SSSW" login
            // configuration; the cached paths use the same configuration name with a prebuilt
            // subject instead.
            lc = new AgLoginContext("SSSW", new Subject(), 
                                    new AgCallbackHandler(qualName, credentials));
            lc.login();

	    AgUser user = (AgUser) lc.getAgUser();
	    if(user != null){
		// Groups are enumerated right after login, before the context is returned; a null user
		// skips this.
		user.enumerateGroups(false);
	    }
	return lc;
    }

    public AgLoginContext getStatelessLoginContext(String userName, 
					 Object credentials) throws LoginException{
        AgLoginContext lc = null;
        String qualName = getQualifiedNameString(userName);
        // Example: a login cached at time T is served from the cache at T+600000 ms if the
        // credentials are equal, but at T+900001 ms falls to the else branch and logs in again.
        CachedUserInfo cui = (CachedUserInfo) m_statelessCache.get(qualName);
        if ((cui != null) && 
            ((System.currentTimeMillis() - cui.m_time) <= m_cacheExpireTime)) 
        {
            if (credentials == null) {
                // A fresh entry with null credentials is rejected here rather than compared, since
                // equals below is called on the supplied credentials.
                throw new LoginException(ResourcesRsrc.getIC().buildMessage(753, qualName, null));
            }
            // Compared with equals on the credential object; a different value runs a full login,
            // which throws on a wrong password, and on success replaces the entry and restarts its
            // fifteen-minute window.
            if (!credentials.equals(cui.m_credentials)) {
                // User has asserted with new credentials. Run full login.
                lc = getLoginContext(qualName, credentials, false);
                cui = new CachedUserInfo((AgUser) lc.getAgUser(), 
                                         credentials, 
                                         System.currentTimeMillis());
                m_statelessCache.put(qualName, cui);
            } else {
                // User has asserted with credentials that are still in cache.
                // Create subject from cache.
                HashSet prinSet = new HashSet();
                HashSet pubSet = new HashSet();
                HashSet privSet = new HashSet();
                prinSet.add(cui.m_user);
                privSet.add(cui.m_credentials);
                // The true flag makes the subject read-only; it carries the cached principal as
                // its only principal and the cached credentials as its only private credential, so
                // no callback handler is needed.
                Subject subject = new Subject(true, prinSet, pubSet, privSet);
                lc = new AgLoginContext("SSSW", subject);
                lc.login();
            }
        } else {
            // User new to cache or is not in cache any longer. Run full login
            lc = getLoginContext(qualName, credentials, false);
            cui = new CachedUserInfo((AgUser) lc.getAgUser(), 
                                     credentials, 
                                     System.currentTimeMillis());
            m_statelessCache.put(qualName, cui);
        }
        return lc;
    }

    public AgLoginContext getAssertedLoginContext(String userName) 
        throws LoginException 
    {
        AgLoginContext lc = null;
        String qualName = getQualifiedNameString(userName);
        // Asserted login by qualified name with no credentials attached.
        return getAssertedLoginContextInternal(qualName, null);
    }

    public AgLoginContext getAssertedLoginContextFromCert(String userName, byte[] cert) 
        throws LoginException 
    {
        AgLoginContext lc = null;
        String qualName = getQualifiedNameString(userName);
        // The certificate bytes are stored only when a new cache entry is created; a still-valid
        // entry keeps whatever credentials it was cached with.
        return getAssertedLoginContextInternal(qualName, cert);
    }

    public AgLoginContext getAssertedLoginContextFromDN(AgoPrincipalName userName) 
        throws LoginException 
    {
        AgLoginContext lc = null;
	// lookupUserDN gives null both for names outside the certificate realm and for failed lookups;
	// either case ends in this exception.
	AgUser certUser = lookupUserDN(userName);
	if (certUser == null) {
	    throw new LoginException("No certificate found for the distinguished name '" +
				     userName + "'");
	}
        // Logs in under the stored user's qualified name and native bytes, not the distinguished
        // name that was passed in.
        return getAssertedLoginContextInternal(certUser.getQualifiedNameString(), 
				      certUser.getNativeBytes());
    }

    private AgLoginContext getAssertedLoginContextInternal(String qualName, Object credentials) 
        throws LoginException 
    {
        AgLoginContext lc = null;
        // Keyed by name only, so within the window the cached entry is used whatever credentials
        // this call supplies.
        CachedUserInfo cui = (CachedUserInfo) m_assertedCache.get(qualName);
        if ((cui != null) && 
            ((System.currentTimeMillis() - cui.m_time) <= m_cacheExpireTime)) 
	{
            HashSet prinSet = new HashSet();
            HashSet pubSet = new HashSet();
            HashSet privSet = new HashSet();
            prinSet.add(cui.m_user);
            privSet.add(cui.m_credentials);
            Subject subject = new Subject(true, prinSet, pubSet, privSet);
            lc = new AgLoginContext("SSSW", subject);
            lc.login();
        } else {
	    lc = getLoginContext(qualName, credentials, true);
            cui = new CachedUserInfo((AgUser) lc.getAgUser(), 
                                     credentials, 
                                     System.currentTimeMillis());
            m_assertedCache.put(qualName, cui);
        }
        return lc;
    }

    public String getQualifiedNameString(String userName) {
        // Either property may be absent; the null default is passed unchanged to AgoPrincipalName.
        String sDefAuth = m_server.getProperties().getString(m_server, "com.syrorio.srv.defaultSecurityAuthority", null);
        String sDefRealm = m_server.getProperties().getString(m_server, "com.syrorio.srv.defaultSecurityRealm", null);
        String qualName = new AgoPrincipalName(userName, sDefAuth, sDefRealm, true).getQualifiedNameString();
        // Falls back to the raw user name when no qualified string can be formed.
        if (qualName == null) {
            qualName = userName;
        }
        return qualName;
    }

    public AgUser lookupUser(AgoPrincipalName qualName)
    {
        AgConnection dbConn = null;
        AgUser user = null;
        try{
            dbConn = m_webbase.getConnection();
            // Any exception, including one from a null webbase, is printed and yields a null user,
            // so a failed lookup and a missing user look the same to the caller.
            user = UserHelper.lookupUser(dbConn, qualName);
        }
        catch(Exception e){
            System.out.println("lookup user failed Exception : " + e.getMessage());
        }
        finally{
            if(dbConn != null){
                m_webbase.releaseConnection(dbConn);
            }
        }
        return user;    
    }
    
    public AgUser lookupUserDN(AgoPrincipalName qualName)
    {
        AgConnection dbConn = null;
        AgUser user = null;

	// Names outside the certificate realm return null without taking a database connection.
	if (!qualName.inCertRealm()) {
	    return user;
	}

        try {
            dbConn = m_webbase.getConnection();
            user = UserHelper.lookupUserDN(dbConn, qualName);
        }
        catch(Exception e){
            System.out.println("lookup user failed Exception : " + e.getMessage());
        }
        finally{
            if(dbConn != null){
                m_webbase.releaseConnection(dbConn);
            }
        }
        return user;    
    }
    
    public Enumeration enumerateUsers()
    {
        AgConnection dbConn = null;
        try{
            dbConn = m_webbase.getConnection();
            try{
                // The inner finally releases the connection whether the helper returns or throws;
                // the outer catch prints any failure and the method returns null.
                return UserHelper.enumerateUsers(dbConn);
            }
            finally{
                m_webbase.releaseConnection(dbConn);
            }
        }
        catch(Exception e){
             System.out.println("UserHelper::enumerateUsers failed : " + e.getMessage());
        }
        return null;
    }
    
    public Enumeration enumerateGroups()
    {
        AgConnection dbConn = null;
        try{
            dbConn = m_webbase.getConnection();
            try{
                return GroupHelper.enumerateGroups(dbConn);
            }
            finally{
                m_webbase.releaseConnection(dbConn);
            }
        }
        catch(Exception e){
             System.out.println("GroupHelper::enumerateGroups failed : " + e.getMessage());
        }
        return null;
    }
    
    public Enumeration enumerateCertificateUsers()
    {
        AgConnection dbConn = null;
        try{
            dbConn = m_webbase.getConnection();
            try{
                return UserHelper.enumerateCertificateUsers(dbConn);
            }
            finally{
                m_webbase.releaseConnection(dbConn);
            }
        }
        catch(Exception e){
             System.out.println("UserHelper::enumerateCertUsers failed : " + e.getMessage());
        }
        return null;
    }
   
 
    public AgUser getAuthenticatedUser(String username, Object credentials) throws AgUserPasswordException
    {
	AgUser user = null;
        try {
	    // Every exception from the login, such as a null name or wrong credentials, is swallowed;
	    // the null user then surfaces as AgUserPasswordException.
	    LoginContext lc = getLoginContext(username,credentials);
	    user = ((AgLoginContext)lc).getAgUser();
        } catch (Exception e)
        {
	}

        if (user == null)
        {
            throw new AgUserPasswordException();
        }

	return user;
    }    
        
    public AgUserManager(httpd server){
	m_server = server;
        // The webmaster property names the webbase; connect and initialization failures only print
        // a message and leave m_webbase null.
        String webname = server.getProperties().getString(server, "com.syrorio.srv.http.webmaster", null);
        try {
            m_webbase = AgWebbaseMgr.lookup(webname);
        } 
        catch (DBXFailedToConnect dbxE) {
            System.out.println("Failed to connect to database "+webname);
        }
        catch (DBXFailedInitialization dbxE) {
            System.out.println("Failed to initialize database "+webname);
        }
    }

    /**
     * Inner (non-static) holder for one cache entry; m_time is wall-clock milliseconds compared
     * against m_cacheExpireTime.
     */
    class CachedUserInfo {
        Principal m_user;
        Object m_credentials;
        long m_time;

        CachedUserInfo(Principal user, Object credentials, long time) {
            m_user = user;
            m_credentials = credentials;
            m_time = time;
        }
    }
}
