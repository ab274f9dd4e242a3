package com.syrorio.srv.security;

import com.syrorio.rt.util.AgoPrincipalName;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * AgCallbackHandler is the basic implementation of the CallbackHandler interface.
 */
public class AgCallbackHandler implements CallbackHandler 
{

	String[]   m_names = null;
	Object[]   m_credentials = null;

	public AgCallbackHandler(String name, Object credentials) 
	{
		m_names = new String[1];
		m_names[0] = name;
		m_credentials = new Object[1];
		m_credentials[0] = credentials;
	}

	public AgCallbackHandler(String[] names, Object[] credentials) 
	{
		m_names = names;
		m_credentials = credentials;
	}

	/**
	 * Invoke an array of Callbacks.
	 *
	 * @param callbacks an array of <code>Callback</code> objects which contain
	 *		the information requested by an underlying security service
	 *		to authenticate a principal.
	 *
	 * @exception IOException if an input or output error occurs. <p>
	 *
	 * @exception UnsupportedCallbackException if the implementation of this
	 *		method does not support one or more of the Callbacks
	 *		specified in the <code>callbacks</code> parameter.
	 */
	public void handle(Callback callbacks[]) throws javax.security.auth.callback.UnsupportedCallbackException, IOException
	{
		if (callbacks == null)
		{
			throw new IOException("No callbacks specified");
		}

		if (m_names == null || m_credentials == null)
		{
			throw new IOException("Invalid callback handler initialization - null parameters");
		}
		if (m_names.length != m_credentials.length)
		{
			throw new IOException("Invalid callback handler initialization - unequal array lengths");
		}

		for(int i=0; i<callbacks.length; i++)
		{
			if (callbacks[i] instanceof AgCallback)
			{
				AgCallback ag = (AgCallback)callbacks[i];
				String realm = ag.getRealm();
				for (int j=0; j<m_names.length; j++)
				{
					AgoPrincipalName qualName = new AgoPrincipalName(m_names[j]);
					if (qualName.getName() != null && qualName.getRealm().equals(realm))
					{
						ag.setQualifiedName(qualName);
						ag.setCredentials(m_credentials[j]);
					}
				}
			}
		}			
	}
}
