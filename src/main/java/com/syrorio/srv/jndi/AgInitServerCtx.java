package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgInitCtx;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.trans.AgTransactionManager;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;

/**
 * Implementation of the Initial Context for the Ambry Server.
 * Extends the default implementation (AgInitCtx) by providing JNDI access 
 * to EJBLocalHomes, as well as a local transaction manger.
 * 
 */
public class AgInitServerCtx extends AgInitCtx {

	/**
	 * Construct an initial context without an environment.
	 */
	public AgInitServerCtx() {
		// A null environment is passed straight up to AgInitCtx.
		this(null);
	}

	/**
	 * Construct an initial context using the given environment.
	 * 
	 * @param env Hashtable containing the environment.
	 */
	public AgInitServerCtx(Hashtable env) {
		super(env);
	}
	
	/**
	 * Resolves URL names in the context of their scheme, names starting with "EJBLocalHome" to
	 * local EJB homes and "RMI/SilverStream-UserTransaction" to the embedded (local) user
	 * transaction; all other names go to the default lookup.
	 * 
	 * @param name Name of the object you want to look up.
	 * @return the object bound to name
	 * @throws NamingException thrown if an error occurs
	 * @see javax.naming.Context#lookup(javax.naming.Name)
	 */
	public Object lookup(Name name) throws NamingException {
		// A URL name (corbaname:iiop:host:port#name, ldap://...) goes to the context of its scheme,
		// as a default InitialContext sends it when no factory builder is installed.
		int colon = (name.size() > 0) ? name.get(0).indexOf(':') : -1;
		Context urlCtx = (colon > 0) ? NamingManager.getURLContext(name.get(0).substring(0, colon), m_Env) : null;
		if (urlCtx != null)
			return urlCtx.lookup(name);
		// Case-insensitive match on the first component; the whole name string is the key given to
		// the container.
		if (name.size() > 0 && name.get(0).equalsIgnoreCase("EJBLocalHome"))
			return AgoEJB2Container.getLocalHome(name.toString());
		// Only the exact two-component name matches. Longer or shorter names under RMI fall
		// through to the default lookup.
		if (name.size() == 2 && name.get(0).equalsIgnoreCase("RMI") && name.get(1).equalsIgnoreCase("SilverStream-UserTransaction"))
			return AgTransactionManager.getUserTransaction();
		return super.lookup(name);
	}
}
