package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiRemoteServerSessionList;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgpPage;

import java.security.Principal;
import java.util.Locale;

import javax.security.auth.login.LoginContext;
import javax.servlet.http.HttpSession;
import javax.transaction.Transaction;

/**
 * A client's session with the server: its user, locale, transaction and state.
 */
public interface AgiSession extends HttpSession
{
    public Principal getPrincipal();

    public int getDialectcode();

    public Locale getLocale();

    public AgiServer getAgiServer();

    /** The session's page manager, which keeps the session's instances of dynamic pages. */
    public AgiPageManager getPageManager();

    /** The session's instance of the dynamic page at the server-relative URL. */
    public AgpPage getPageForSession(String serverRelativeUrl) throws AgoApiException;

    public void loginUser(String userName, String password)
        throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setTransaction(Transaction trans) throws AgoUnrecoverableSystemException;

    public Transaction getTransaction();

    public Principal setRunAsIdentity(Principal runAsIdentity);

    public Principal getRunAsIdentity();

    public void incStat(int statIdx);

    /** The session's statistics (AgoSessionStats). */
    public AgiStatistics getSessionStatistics();

    public String getServerUUID();

    /** The sessions this session holds on the other servers of a cluster. */
    public AgiRemoteServerSessionList getRemoteSessionList();

    public String getID();

    public String getUserName();

    public String getState();

    public String getHost();

    public int getIdleTime();

    public LoginContext getLoginContext();

    public boolean isUserLoggedIn();

    public String getProtocolVersionNumber();
}
