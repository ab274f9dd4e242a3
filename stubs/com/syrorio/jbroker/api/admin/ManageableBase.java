package com.syrorio.jbroker.api.admin;

import java.util.HashMap;

/**
 * Stand-in for the ORB's administration interface of a managed service: a table
 * of named properties that the server's admin and shell read and set. The ORB's
 * remote administration is not rebuilt.
 */
public class ManageableBase {

	private final HashMap m_props = new HashMap();

	/** Returns the property's value, or null when it was never set. */
	public synchronized Object getProperty(String name) {
		return m_props.get(name);
	}

	public synchronized void setProperty(String name, Object value) {
		m_props.put(name, value);
	}
}
