package com.syrorio.srv.security;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * AgLoginContext is an implementation of the
 * javax LoginContext class.
 *
 * AgLoginContext provides accessors for User objects
 * which represent the authenticating subject.
 */
public class AgLoginContext extends LoginContext
{
	Principal	m_singlePrincipal;

	/**
	 * Creates a LoginContext.  A CallbackHandler is NOT specified.
	 * A LoginContext created using this constructor behaves as follows:
	 *
	 * <ol>
	 *
	 * <li> If at least one LoginModule was successfully invoked,
	 *	  AgLoginContext returns all authenticated Subject objects to
	 *	  the caller.
	 *
	 * </ol>
	 *
	 * @param name the name used as the index into
	 *		the <code>javax.security.auth.login.Configuration</code>.
	 */
	public AgLoginContext(String name) throws LoginException
	{
		super(name);
	}

	/**
	 * Creates a LoginContext.  A CallbackHandler is specified
	 * in the <code>callbackhandler</code> parameter.
	 *
	 * @param name the name used as the index into
	 *		the <code>javax.security.auth.login.Configuration</code>.
	 *
	 * @param callbackhandler the <code>CallbackHandler</code>.
	 */
	public AgLoginContext(String name, CallbackHandler callbackhandler) throws LoginException
	{
		super(name, callbackhandler);
	}


	/**
	 * Creates a LoginContext.  A Subject object is specified
	 * for example, in order to return additional (populated) Subjects.
	 *
	 * <p> If the Subject argument is <i>null</i>,
	 * a new empty <code>Subject</code> will be instantiated.
	 *
	 * A LoginContext created using this constructor behaves as follows:
	 *
	 * <ol>
	 *
	 * <li> If all LoginModules are marked optional and the
	 *	  <code>javax.security.auth.login.Configuration</code> specifies N>1, then
	 *	  the returned Subject may or may not accurately represent
	 *	  the authenticated principal because it is possible that all/any
	 *	  LoginModules never successfully authenticated.
	 *
	 * <li> If all LoginModules are marked optional and the
	 *	  <code>javax.security.auth.login.Configuration</code> specifies N=1, the caller
	 *	  is guaranteed that if the single LoginModule successfully
	 *	  authenticated, the Subject represents
	 *	  the authenticated principal.
	 *
	 * <li> If at least one LoginModule is not marked optional, the caller
	 *	  is guaranteed that if the call to <code>login</code> succeeds,
	 *	  all required LoginModules successfully authenticated and
	 *	  the Subject represents the authenticated principal.
	 *
	 * </ol>
	 *
	 * @param name the name used as the index into
	 *		the <code>javax.security.auth.login.Configuration</code>.
	 *
	 * @param subject the <code>Subject</code> which may contain additional
	 *		(populated) <code>Principal</code>s and credentials.
	 */
	public AgLoginContext(String name, Subject subject) throws LoginException
	{
		super(name, subject);
	}

	/**
	 * Creates a LoginContext.  A CallbackHandler is specified
	 * in the <code>callbackhandler</code> parameter.
	 * A Subject object is also specified, for example, in order to return
	 * additional (populated) Subjects.
	 *
	 * <p> If the Subject argument is <i>null</i>,
	 * a new empty <code>Subject</code> will be instantiated.
	 *
	 * A LoginContext created using this constructor behaves as follows:
	 *
	 * <ol>
	 *
	 * <li> If all LoginModules are marked optional and the
	 *	  <code>javax.security.auth.login.Configuration</code> specifies N>1, then
	 *	  the returned Subject may or may not accurately represent
	 *	  the authenticated principal because it is possible that all/any
	 *	  LoginModules never successfully authenticated.
	 *
	 * <li> If all LoginModules are marked optional and the
	 *	  <code>javax.security.auth.login.Configuration</code> specifies N=1, the caller
	 *	  is guaranteed that if the single LoginModule successfully
	 *	  authenticated, the Subject represents
	 *	  the authenticated principal.
	 *
	 * <li> If at least one LoginModule is not marked optional, the caller
	 *	  is guaranteed that if the call to <code>login</code> succeeds,
	 *	  all required LoginModules successfully authenticated and
	 *	  the Subject represents the authenticated principal.
	 *
	 * </ol>
	 *
	 * @param name the name used as the index into
	 *		the <code>javax.security.auth.login.Configuration</code>.
	 *
	 * @param subject the <code>Subject</code> which may contain additional
	 *		(populated) <code>Principal</code>s and credentials.
	 *
	 * @param callbackhandler the <code>CallbackHandler</code>.
	 */
	public AgLoginContext(String name, Subject subject, CallbackHandler callbackhandler) throws LoginException
	{
		super(name, subject, callbackhandler);
	}

	/**
	 * Performs the login operation on all the configured 
	 * LoginModules for the named configuration.
	 *
	 * @exception LoginException if the login operation fails.
	 */
    public void login() throws LoginException
    {
    	super.login();

		//set the single Principal, if applicable.  
		//It is only set if the Subject holds exactly one Principal.
		m_singlePrincipal = null;
		for (Iterator iter = getSubject().getPrincipals().iterator();
			 iter.hasNext();)
		{
			Principal prin = (Principal)iter.next();
			if (m_singlePrincipal != null)
			{
				m_singlePrincipal = null;
				break;
			}
			m_singlePrincipal = prin;
		}
    }

	/**
	 * Performs the logout operation on all the configured
	 * LoginModules for the named configuration.
	 *
	 * @exception LoginException if the logout operation fails.
	 */
    public void logout() throws LoginException
    {
    	super.logout();

		m_singlePrincipal = null;
    }

	/**
	 * Return a User object from a Subject.
	 * 
	 * @return The associated User object or null if 
	 *         no user information is available.
	 */
	public AgUser getAgUser()
	{
		AgUser user = null;
		
		if (m_singlePrincipal != null)
		{
			if (m_singlePrincipal instanceof AgUser)
			{
				user = (AgUser)m_singlePrincipal;
			}
		}
		return user;
	}	

	/**
	 * Return a Principal object from a Subject.
	 * 
	 * @return The associated Principal or null if no 
	 *         single authenticated Principal is available.
	 */
	public Principal getSinglePrincipal()
	{
		return m_singlePrincipal;
	}
	
}
