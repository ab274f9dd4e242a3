package com.syrorio.srv.security;

import com.syrorio.rt.util.AgoPrincipalName;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * AgLoginModule is the abstract implementation of the LoginModule interface.
 *
 * This login module authenticates a user specified by
 * a serial username or fully qualified name against the
 * user database.
 * <p>This login module recognizes the following ConfigurationEntry
 * options:
 *	<pre>
 *      debug=[true|false]		default is false
 * 	</pre>
 */
public abstract class AgLoginModule implements LoginModule
{
	// initial state
	private Subject m_subject;
	private CallbackHandler m_callbackHandler;
	private Map m_sharedState;
	private Map m_options;

	// configurable options
	private boolean m_debug = false;

	// the authentication status
	private boolean m_committed;
	private AgUser m_user;
	private Object  m_credentials;


	/**
	 * Initialize this <code>LoginModule</code>.
	 *
	 * <p>
	 *
	 * @param subject the <code>Subject</code> to be authenticated. <p>
	 *
	 * @param callbackHandler a <code>CallbackHandler</code> for communicating
	 *			with the end user (prompting for usernames and
	 *			passwords, for example). <p>
	 *
	 * @param sharedState state shared with other configured LoginModules. <p>
	 *
	 * @param options options specified in the login
	 *			<code>Configuration</code> for this particular
	 *			<code>LoginModule</code>.
	 */
	 public void initialize(Subject subject,
                            CallbackHandler callbackHandler,
                            Map sharedState,
                            Map options)
	{
		// setup default state
		m_subject = subject;
        m_callbackHandler = callbackHandler;
        m_sharedState = sharedState;
        m_options = options;

		// initialize any configured options
        m_debug = "true".equalsIgnoreCase((String)options.get("debug"));
	}

	/**
	 * Return the authentication realm for this LoginModule.
	 * 
	 * This is an abstract method which must be implemented by subclasses
	 *
	 * @return The authentication realm name.
	 */
	abstract protected String getRealm();

	/**
	 * Authenticate the user with the name and credentials
	 * supplied by the callback handler.
	 *
	 * <p>
	 *
	 * @return true if a user of this realm was found, false otherwise.
	 *
	 * @exception LoginException if the authentication fails.
	 */
	 public boolean login() throws LoginException
	{
		boolean bRet = false;

		AgoPrincipalName qualName = null;
		Object 	credentials = null;

		m_user = null;
		m_credentials = null;

		m_committed = false;
		if (m_subject.getPrincipals().isEmpty())
		{
			if (m_callbackHandler == null)
			{
				String msg = SecurityRsrc.getIC().buildMessage(17, (String)null, null);
				throw new LoginException(msg);
			}

			// prompt for a user name and password
			Callback[] callbacks = new Callback[1];
			callbacks[0]  = new AgCallback(getRealm());
			
			try
			{
				m_callbackHandler.handle(callbacks);
				qualName = ((AgCallback)callbacks[0]).getQualifiedName();
				credentials = ((AgCallback)callbacks[0]).getCredentials();
			}
			catch (java.io.IOException ioe)
			{
				throw new LoginException(ioe.toString());
			}
			catch (UnsupportedCallbackException uce)
			{
				String msg = SecurityRsrc.getIC().buildMessage(18, uce.getCallback().toString(), null);
				throw new LoginException(msg);
			}
			
			if (qualName != null)
			{
				//cache on reads for local users only;
				AgUser user =
					AgUser.getUser(qualName, 	(qualName.getRealm().equals("LDAP") ||
												 qualName.getRealm().equals("SYS")) ? false : true);
				if (user != null)
				{
					// verify the credentials
					if (credentials != null)
					{
						user.verifyCredentials(credentials);
					}

					m_user = user;
					m_credentials = credentials;

					bRet = true;
				}
			}
		}
		else
		{
			// we were committed
			Iterator iter = m_subject.getPrincipals().iterator();
			if (iter.hasNext()) 
			{
				AgUser user = (AgUser)iter.next();
				if (user.getRealm().equals(getRealm()))
				{
					m_user = user;
				}
			}
			
			if (m_user != null)
			{
				bRet = true;
				iter = m_subject.getPrivateCredentials().iterator();
				if (iter.hasNext()) {
					m_credentials = iter.next();
				}
			}
		}

		return bRet;
	}

	/**
	 * Adds the authenticated AgUser and its credentials
	 * to the Subject.
	 *
	 * <p>
	 *
	 * @return true if a user was authenticated, false otherwise.
	 */
	public boolean commit() throws LoginException
	{
		if (m_user == null)
		{
			return false;
		}
		else
		{
			// assign user to subject, if not already present
			if (!m_subject.getPrincipals().contains(m_user))
			{
				m_subject.getPrincipals().add(m_user);
				if (m_credentials != null)
				{
					m_subject.getPrivateCredentials().add(m_credentials);
				}
			}

			m_committed = true;
			return true;
		}
	}

	/**
	 * This method cleans up any state stored in this
	 * login module.
	 * <p>
	 *
	 * @return the result of logout().
	 *
	 */
    public boolean abort() throws LoginException
    {
		return logout();
    }

	/**
	 * This method removes any earlier stored Principals
	 * from the Subject.
	 * <p>
	 *
	 * @return true if this method succeeded,
	 *		or false if this <code>LoginModule</code>
	 *		should be ignored.
	 *
	 */
    public boolean logout() throws LoginException
    {
		if (m_user == null)
		{
			return false;
		}
		else
		{
			if (m_committed)
			{
				// remove user from subject
				m_subject.getPrincipals().remove(m_user);
				m_subject.getPrivateCredentials().remove(m_credentials);
			}

			m_user = null;
			m_credentials = null;
			m_committed = false;

			m_callbackHandler = null;

			return true;
		}
    }
}
