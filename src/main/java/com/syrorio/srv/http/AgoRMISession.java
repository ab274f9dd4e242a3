package com.syrorio.srv.http;

import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.srv.security.AgLoginContext;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.rmi.PortableRemoteObject;
import javax.security.auth.login.LoginException;

/**
 * A client's session over the ORB: a server session with the client's protocol version and
 * locale and, when the client logged on, its user. It is withdrawn from the ORB when the server
 * session ends.
 */
public class AgoRMISession implements AgiRemoteSession, ClientNotification
{
    private final SilverSession m_session;

    /** A session without a logged-on user. */
    public AgoRMISession(httpd server, AgVersionNumber verNo, Locale locale)
    {
        this(server, verNo, (AgLoginContext) null, locale);
    }

    /** A session of the user that loginInfo names; a wrong name or password throws. */
    public AgoRMISession(httpd server, AgVersionNumber verNo, AgoUserLoginInfo loginInfo, Locale locale)
        throws LoginException
    {
        this(server, verNo, server.getUserManager().getLoginContext(loginInfo.getUsername(), loginInfo.getPassword()), locale);
    }

    private AgoRMISession(httpd server, AgVersionNumber verNo, AgLoginContext lc, Locale locale)
    {
        m_session = server.getSessionManager().createSession();
        m_session.setProtocolVersion(verNo);
        if (locale != null)
            m_session.m_locale = locale;
        if (lc != null)
        {
            m_session.m_loginContext = lc;
            m_session.m_user = lc.getAgUser();
        }
    }

    /**
     * Exports the session to the ORB (its tie is connected to the ORB of the reply that carries
     * it) and returns it.
     */
    public AgiRemoteSession export() throws RemoteException
    {
        PortableRemoteObject.exportObject(this);
        m_session.registerClientNotification(this, null);
        return this;
    }

    /** The server session ended: the ORB lets the session go. */
    public void connectionTerminationNotification(Object arg)
    {
        try
        {
            PortableRemoteObject.unexportObject(this);
        }
        catch (NoSuchObjectException ex)
        {
            // not exported
        }
    }
}
