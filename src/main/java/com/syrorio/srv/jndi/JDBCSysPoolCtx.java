package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * JDBCSysPoolCtx - a concrete implementation of our context for JDBCPool Meta
 * data.
 * <P>
 * Names are resolved against the JDBC pool factories first and then against
 * the connection sets of the known webbases.
 */

public class JDBCSysPoolCtx extends AgCtx {
	
	/**
	 * Pool factories take precedence. A webbase is consulted only when no factory has this name.
	 */
	protected synchronized Object lookup_Ex(String name) throws NamingException {

		AgJDBCPoolSystemManager mgr = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
		// Synchronized like JDBCPoolCtx, so lookups on one instance run one at a time.
		Object ds = mgr.lookupFactory(name);
		
		if (null == ds) {
			AmbryWebbase db = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);
			if (null != db) {
				ds = db.getConnectionSet();
			}
		}
		if (null != ds) {
			return ds;
		}
		else {
			return super.lookup_Ex(name);
		}
	}

	/**
	 * list_Ex - returns an enumeration of bindings in this context.
	 * <P>
	 * The enumeration will contain the bindings of all JDBC pools and
	 * webbase connection sets.
	 * @return NamingEnumeration containing the bindings.
	 * @exception Naming Exception
	 */
	protected NamingEnumeration list_Ex() throws NamingException {
		return new PvNamingEnumeration();
	}

	/**
	 * listBindings_Ex - returns an enumeration of bindings in this context.
	 * <P>
	 * The enumeration will contain the bindings of all JDBC pools and
	 * webbase connection sets.
	 * @return NamingEnumeration in this context.
	 * @exception Naming Exception
	 */
	protected NamingEnumeration listBindings_Ex() throws NamingException {
		return new PvNamingEnumeration();
	}

	/**
	 * PvNamingEnumeration - an enumeration class of all bindings in this context.
	 */
	class PvNamingEnumeration implements NamingEnumeration {

		private Enumeration m_enum = null;

		public PvNamingEnumeration() {
			// Bindings are keyed by name and webbases are added after pools. A webbase with the
			// same name as a pool is skipped, which matches the order lookup_Ex uses.
			Hashtable m_dataSources = new Hashtable();
			AgJDBCPoolSystemManager mgr = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
			for (Enumeration factoryNames = mgr.getFactoryNames(); factoryNames.hasMoreElements();) {
				String name = (String) factoryNames.nextElement();
				Object ds = mgr.lookupFactory(name);
				// Factories that return null are left out of the listing.
				if (null != ds) {
					m_dataSources.put(name, new Binding(name, ds));
				}
			}

			// Put the webbases we know about into the enumeration
			for (Enumeration factoryNames = AgWebbaseMgr.getWebbaseMgr().getDBNames(); factoryNames.hasMoreElements();) {
				String name = (String) factoryNames.nextElement();
				AmbryWebbase db = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);
				Object ds = db.getConnectionSet();
				if (null != ds && !m_dataSources.containsKey(name)) {
					m_dataSources.put(name, new Binding(name, ds));
				}
			}
			// This is a snapshot taken at construction. Later pools or webbases do not appear, and
			// the order follows the Hashtable, not either source.
			m_enum = m_dataSources.elements();
		}

		public boolean hasMoreElements() {
			return m_enum.hasMoreElements();
		}

		public boolean hasMore() throws NamingException {
			return m_enum.hasMoreElements();
		}

		public Object nextElement() {
			try {
				return next();
			} catch (NamingException ex) {
				// A NamingException from next() turns into a null element.
				return null;
			}
		}

		public Object next() throws NamingException {
			return (Binding) m_enum.nextElement();
		}
		public void close() {
			// After close, every other method throws NullPointerException.
			m_enum = null;
		}
	}

}
