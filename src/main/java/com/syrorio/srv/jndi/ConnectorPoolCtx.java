package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;

import java.util.Enumeration;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.resource.ResourceException;

/**
*	Expose connection factories for the connection pools
*/

public class ConnectorPoolCtx extends AgCtx
{
	private AgConnectorPoolSystemManager m_poolMgr;

	/** Constructor */
	public ConnectorPoolCtx()
	{
		// The pool manager is fetched once, when the context is created.
		m_poolMgr = AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
	}
	
	/**
    * Retrieves a named object.
	*/
    protected synchronized Object lookup_Ex(String name)
		throws NamingException
	{
		// A name with no connection manager, or whose manager yields a null factory, falls back to
		// the ordinary lookup. A ResourceException becomes a NamingException with it as the root
		// cause.
		AgConnectionManager cm = 
			(AgConnectionManager) m_poolMgr.lookupFactory(name);
		Object res=null;
		
		// Handle connectors differently
		if(null != cm)
		{
			try
			{
				res=cm.getConnectionFactory();
			}
			catch(ResourceException e)
			{
				NamingException ex = new NamingException();
				ex.setRootCause(e);
				throw ex;
			}
		}

		// Return what we found
		if(res!=null)
		{
			return res;
		}
		
		// Return normal lookup results
		return super.lookup_Ex(name);
	}

	/**
	* Enumerates the names bound in this context, along with the
	* class names of objects bound to them as a NamingEnumeration.
    */
	protected NamingEnumeration list_Ex() throws NamingException
	{
		// list also returns Binding objects; these are NameClassPairs, so one enumeration serves
		// both methods.
		return new PvNamingEnumeration();
	}
	
	/**
	* Enumerates the names bound in this context, along with the
	* objects bound to them as a NamingEnumeration.
    */
	protected NamingEnumeration listBindings_Ex() throws NamingException
	{
		return new PvNamingEnumeration();	
	}

    /**
	* A simple inner class used by list and listBindings.
	*/
    class PvNamingEnumeration implements NamingEnumeration
	{
		private Enumeration m_enum = null;

		public PvNamingEnumeration()
		{
			// The factory names are taken once, when the enumeration is created.
			m_enum = m_poolMgr.getFactoryNames();
		}
		
		public boolean hasMoreElements()
		{
			return m_enum.hasMoreElements();
		}
		
		public boolean hasMore() throws NamingException
		{
			return m_enum.hasMoreElements();
		}
		
		public Object nextElement()
		{
			try
			{
				// nextElement cannot throw a NamingException, so a factory that fails yields null.
				return next();
			}
			catch (NamingException ex)
			{
				return null;
			}
		}
		
		public Object next() throws NamingException
		{
			// Get the name
			String key = (String) m_enum.nextElement();

			// Get the object
			AgConnectionManager cm = (AgConnectionManager) m_poolMgr.lookupFactory(key);

			Object cf=null;

			try
			{
				cf=cm.getConnectionFactory();
			}
			catch(ResourceException e)
			{
				NamingException ex = new NamingException();
				ex.setRootCause(e);
				throw ex;
			}

			return new Binding(key, cf);
		}
		
		public void close()
		{
			// Any call after close fails with a NullPointerException.
			m_enum = null;
		}
	}//-- End-Class
}
