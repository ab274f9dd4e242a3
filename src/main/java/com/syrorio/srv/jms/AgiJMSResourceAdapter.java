/*
 * Defines what the JMS wrapper expects from a provider adapter, on top of the generic pool
 * contract: finding the XA factory, default credentials, context cleanup and debug flags.
 */
package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.ResourceAdapterException;

import javax.jms.XAConnectionFactory;

public interface AgiJMSResourceAdapter extends AgiResourceAdapter
{
    XAConnectionFactory getProvXAConnFactory(String jndiName, boolean isPTPModel) throws ResourceAdapterException;
    String getDefaultUserName() throws ResourceAdapterException;
	      String getDefaultPassword() throws ResourceAdapterException;
	    void cleanUp();
    boolean getDebug();
    boolean getDeepDebug();
}
