/*
 * Creates resource-manager connection factories from a name and a property table, and updates or
 * reads back those properties.
 */
package com.syrorio.srv.rm;

import java.util.Hashtable;

public interface AgiRMCFFactory {

	AgiRMConnectionFactory create(String name, Hashtable props) throws FactoryManagerException;
	
	void update(String name, Hashtable props) throws FactoryManagerException;
	
	Hashtable getProperties(String name) throws FactoryManagerException;
}
