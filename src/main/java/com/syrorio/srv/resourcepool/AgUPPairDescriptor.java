/*
 * Descriptor keyed by a name and password pair. Two instances are equal only if they have the
 * exact same class and both fields match, with null matching only null. hashCode is constant, so
 * all instances share one hash bucket and lookups depend on equals alone.
 */
package com.syrorio.srv.resourcepool;

public class AgUPPairDescriptor extends AgLRUResourceDescriptor {

	private String m_name;

	private String m_password;

	public AgUPPairDescriptor(String name, String password) {
		m_name = name;
		m_password = password;
	}

	public boolean equals(Object other) {
		if(null == other) {
			return false;
		} else if(other.getClass() == this.getClass()) {
			AgUPPairDescriptor descriptor = (AgUPPairDescriptor) other;
			if(null != descriptor.getName()) {
				if(descriptor.getName().equals(m_name)) {
					if(null != descriptor.getPassword()) {
						return descriptor.getPassword().equals(m_password);
					} else {
						return null == m_password;
					}
				} else {
					return false;
				}
			} else {
				return null == m_name;
			}
		}
		return false;
	}

	public int hashCode() {
		return 0;
	}

	public String getName() {
		return m_name;
	}

	public String getPassword() {
		return m_password;
	}

}
