package com.syrorio.srv.http;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteServerSessionList;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.page.AgpPageManager;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.security.AgUser;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;
import javax.transaction.Transaction;

/**
 * The server's session with one client, found again by its id (cookie or session parameter).
 * It holds the logged-on user, the locale and the session attributes.
 */
public class SilverSession implements AgiSession
{
    protected httpd m_server;
    protected String m_id;
    protected long m_created = System.currentTimeMillis();
    protected long m_lastAccessed = m_created;
    protected int m_maxInactive;
    protected boolean m_new = true;
    protected boolean m_touched = false;
    protected boolean m_valid = true;
    protected String m_host = null;
    protected Locale m_locale = Locale.getDefault();
    protected AgLoginContext m_loginContext = null;
    protected AgUser m_user = null;
    protected Principal m_runAs = null;
    protected Transaction m_transaction = null;
    protected String m_authType = null;
    protected String m_formLoginRequestedURL = null;
    protected String m_protocolVersion = null;
    protected Hashtable m_attributes = new Hashtable();
    protected Hashtable m_notifications = new Hashtable();
    protected AgoStatistics m_stats;
    protected Hashtable m_httpSessions = new Hashtable();
    protected AgpPageManager m_pageManager = null;
    protected AgiServer m_agiServer = null;

    public SilverSession(httpd server, String id)
    {
        m_server = server;
        m_id = id;
        m_maxInactive = server.getSessionTimeout();
        m_stats = new AgoStatistics(id, "Session " + id, AgoSessionStats.getDescriptor());
    }

    /**
     * Marks the session as used by a request from host.
     */
    void touch(String host)
    {
        if (m_touched)
            m_new = false;
        m_touched = true;
        m_lastAccessed = System.currentTimeMillis();
        m_host = host;
    }

    public boolean isValid()
    {
        return m_valid;
    }

    boolean isExpired(long now)
    {
        return m_maxInactive > 0 && now - m_lastAccessed > m_maxInactive * 1000L;
    }

    // ---- HttpSession -------------------------------------------------------------------

    public long getCreationTime()
    {
        return m_created;
    }

    public String getId()
    {
        return m_id;
    }

    public long getLastAccessedTime()
    {
        return m_lastAccessed;
    }

    public ServletContext getServletContext()
    {
        return null;
    }

    public void setMaxInactiveInterval(int interval)
    {
        m_maxInactive = interval;
    }

    public int getMaxInactiveInterval()
    {
        return m_maxInactive;
    }

    public HttpSessionContext getSessionContext()
    {
        return null;
    }

    public Object getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    public Object getValue(String name)
    {
        return getAttribute(name);
    }

    public Enumeration getAttributeNames()
    {
        return m_attributes.keys();
    }

    public String[] getValueNames()
    {
        String[] names = new String[m_attributes.size()];
        int i = 0;
        for (Enumeration e = m_attributes.keys(); e.hasMoreElements();)
            names[i++] = (String) e.nextElement();
        return names;
    }

    public void setAttribute(String name, Object value)
    {
        if (value == null)
            m_attributes.remove(name);
        else
            m_attributes.put(name, value);
    }

    public void putValue(String name, Object value)
    {
        setAttribute(name, value);
    }

    public void removeAttribute(String name)
    {
        m_attributes.remove(name);
    }

    public void removeValue(String name)
    {
        removeAttribute(name);
    }

    /**
     * Ends the session: logs out, tells the registered parties and drops it from the manager.
     */
    public void invalidate()
    {
        if (!m_valid)
            return;
        m_valid = false;
        internalLogout();
        Hashtable notes = m_notifications;
        m_notifications = new Hashtable();
        for (Enumeration e = notes.keys(); e.hasMoreElements();)
        {
            ClientNotification n = (ClientNotification) e.nextElement();
            Object arg = notes.get(n);
            n.connectionTerminationNotification((arg == this) ? null : arg);
        }
        m_attributes.clear();
        for (Enumeration e = m_httpSessions.elements(); e.hasMoreElements();)
        {
            try
            {
                ((HttpSession) e.nextElement()).invalidate();
            }
            catch (IllegalStateException ex)
            {
            }
        }
        m_httpSessions.clear();
        m_server.getSessionManager().removeSession(m_id);
    }

    public boolean isNew()
    {
        return m_new;
    }

    // ---- AgiSession --------------------------------------------------------------------

    public Principal getPrincipal()
    {
        return (m_user != null) ? m_user : m_server.getUserManager().getAnonymous();
    }

    public AgUser getUser()
    {
        return (AgUser) getPrincipal();
    }

    public int getDialectcode()
    {
        // The texts are shipped in one dialect; its code is 0.
        return 0;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    /** Made on first use, so that changes an admin client makes stay until it saves them. */
    public synchronized AgiServer getAgiServer()
    {
        if (m_agiServer == null)
            m_agiServer = m_server.getAgiServer(this);
        return m_agiServer;
    }

    /** Made on first use. */
    public synchronized AgiPageManager getPageManager()
    {
        if (m_pageManager == null)
            m_pageManager = new AgpPageManager(this);
        return m_pageManager;
    }

    public AgpPage getPageForSession(String serverRelativeUrl) throws AgoApiException
    {
        return ((AgpPageManager) getPageManager()).getSessionManagedPage(serverRelativeUrl);
    }

    /**
     * Logs the user on against the server's user manager; a wrong name or password, or a server
     * agent that refuses the user, throws AgoSecurityException and leaves the session as it was.
     */
    public void loginUser(String userName, String password)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        loginUser(userName, (Object) password);
    }

    /**
     * Logs the user on with the credentials of its realm: a password, or for a certificate user
     * the certificate chain (byte[][], its own first).
     */
    public void loginUser(String userName, Object credentials)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgLoginContext lc;
        try
        {
            lc = m_server.getUserManager().getLoginContext(userName, credentials);
        }
        catch (LoginException ex)
        {
            throw new AgoSecurityException(ex, ex.getMessage());
        }
        if (m_server.runServerAgents() && !getAgiServer().fireUserLoginListeners(lc.getAgUser(), null))
            throw new AgoSecurityException(null, "Log-on of " + userName + " refused by a server agent");
        m_loginContext = lc;
        m_user = lc.getAgUser();
    }

    /**
     * Forgets the logged-on user, after the server agents have heard of the log-off.
     */
    public void internalLogout()
    {
        if (m_user != null && m_server.runServerAgents())
            getAgiServer().fireUserLogoutListeners(this);
        if (m_loginContext != null)
        {
            try
            {
                m_loginContext.logout();
            }
            catch (LoginException ex)
            {
            }
        }
        m_loginContext = null;
        m_user = null;
        m_authType = null;
    }

    /**
     * Gives the session a new id (after a log on, so an old id can't be reused).
     */
    public void internalReinit(String id)
    {
        m_server.getSessionManager().renameSession(this, id);
    }

    void setId(String id)
    {
        m_id = id;
    }

    public boolean isUserLoggedIn()
    {
        return m_user != null;
    }

    public void setTransaction(Transaction trans) throws AgoUnrecoverableSystemException
    {
        m_transaction = trans;
    }

    public Transaction getTransaction()
    {
        return m_transaction;
    }

    public Principal setRunAsIdentity(Principal runAsIdentity)
    {
        Principal old = m_runAs;
        m_runAs = runAsIdentity;
        return old;
    }

    public Principal getRunAsIdentity()
    {
        return m_runAs;
    }

    public void incStat(int statIdx)
    {
        m_stats.inc(statIdx);
        m_server.getSessionManager().incStat(statIdx);
    }

    public AgiStatistics getSessionStatistics()
    {
        return m_stats;
    }

    /**
     * The servlet session of this session in the web application context (by its internal
     * name), or null.
     */
    public HttpSession getHttpSession(ServletContext context, String name)
    {
        return (HttpSession) m_httpSessions.get(name);
    }

    public void putHttpSession(ServletContext context, String name, HttpSession session)
    {
        if (session == null)
            m_httpSessions.remove(name);
        else
            m_httpSessions.put(name, session);
    }

    public String getServerUUID()
    {
        return m_server.getServerUUID();
    }

    /** None: the session is passed to no other server while clustering is off. */
    public AgiRemoteServerSessionList getRemoteSessionList()
    {
        return null;
    }

    public String getID()
    {
        return m_id;
    }

    /** The session id, as URLs carry it (;jsessionid=). */
    public String toString()
    {
        return m_id;
    }

    public String getUserName()
    {
        return getPrincipal().getName();
    }

    public String getState()
    {
        return isUserLoggedIn() ? "logged-on" : "anonymous";
    }

    public String getHost()
    {
        return m_host;
    }

    public int getIdleTime()
    {
        return (int) ((System.currentTimeMillis() - m_lastAccessed) / 1000);
    }

    public LoginContext getLoginContext()
    {
        return m_loginContext;
    }

    public String getProtocolVersionNumber()
    {
        return m_protocolVersion;
    }

    /**
     * The protocol version of a client program (from its User-Agent).
     */
    public void setProtocolVersion(AgVersionNumber version)
    {
        m_protocolVersion = (version == null) ? null : version.toString();
    }

    /**
     * The character encoding to send to this session for charset: the charset itself when the
     * JVM knows it, else ISO-8859-1.
     */
    public String getAcceptableEncodingFor(String charset)
    {
        try
        {
            if (charset != null && java.nio.charset.Charset.isSupported(charset))
                return charset;
        }
        catch (IllegalArgumentException ex)
        {
        }
        return "ISO-8859-1";
    }

    // ---- server side -------------------------------------------------------------------

    public void setAuthType(String authType)
    {
        m_authType = authType;
    }

    public String getAuthType()
    {
        return m_authType;
    }

    public String getFormLoginRequestedURL()
    {
        return m_formLoginRequestedURL;
    }

    public void setFormLoginRequestedURL(String url)
    {
        m_formLoginRequestedURL = url;
    }

    public void registerClientNotification(ClientNotification n, Object arg)
    {
        m_notifications.put(n, (arg == null) ? this : arg);
    }

    public void unRegisterClientNotification(ClientNotification n)
    {
        m_notifications.remove(n);
    }

    /**
     * The session's state as metadata: id, user, host, state and times.
     */
    public AgMetaData snapshot()
    {
        AgMetaData meta = new AgMetaData();
        meta.setValue("Name", m_id);
        meta.setValue("User", getUserName());
        meta.setValue("Host", (m_host == null) ? "" : m_host);
        meta.setValue("State", getState());
        meta.setValue("StartDate", new java.util.Date(m_created).toString());
        meta.setValue("Idle", getIdleTime());
        meta.setValue("IsLoggedOn", isUserLoggedIn());
        meta.setValue("UUID", getServerUUID());
        return meta;
    }
}
