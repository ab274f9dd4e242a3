/*
 * Resolves names against the JDBC pool manager's factories and falls back to the base context when
 * no factory has that name. Listing and listing bindings both return an enumeration over the
 * factory names, which pairs each name with the factory looked up at the moment next is called.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;

import java.util.Enumeration;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class JDBCPoolCtx extends AgCtx {

	protected synchronized Object lookup_Ex(String name) throws NamingException {

		AgJDBCPoolSystemManager mgr = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
		Object res = mgr.lookupFactory(name);

		// A null from lookupFactory means no pool of that name, so resolution passes to AgCtx's
		// own bindings.
		if (res != null) {
			return res;
		}
		return super.lookup_Ex(name);
	}

	protected NamingEnumeration list_Ex() throws NamingException {
		return new PvNamingEnumeration();
	}

	protected NamingEnumeration listBindings_Ex() throws NamingException {
		return new PvNamingEnumeration();
	}

	/**
	 * The name enumeration is taken once, at construction.
	 */
	class PvNamingEnumeration implements NamingEnumeration {

		private Enumeration m_enum = null;

		public PvNamingEnumeration() {
			m_enum = AgJDBCPoolSystemManager.getJDBCPoolSystemManager().getFactoryNames();
		}

		public boolean hasMoreElements() {
			return m_enum.hasMoreElements();
		}

		public boolean hasMore() throws NamingException {
			return m_enum.hasMoreElements();
		}
		/**
		 * Wraps next so callers of the plain Enumeration interface get null instead of a
		 * NamingException.
		 */
		public Object nextElement() {
			try {
				return next();
			} catch (NamingException ex) {
				return null;
			}
		}

		public Object next() throws NamingException {
			String key = (String) m_enum.nextElement();
			return new Binding(key, AgJDBCPoolSystemManager.getJDBCPoolSystemManager().lookupFactory(key));
		}

		/**
		 * After close, any further call on this enumeration throws NullPointerException.
		 */
		public void close() {
			m_enum = null;
		}

	}
}
