package com.syrorio.srv.connector;

import com.syrorio.srv.compctx.AgoResourceRefInfo;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;

/**
 * Implements ConnectionManager for connection factories created for a
 * resource reference. It delegates to an AgConnectionManager and carries the
 * reference's sharing and sign-on settings.
 */

public class AgConnectionManagerHandle implements ConnectionManager, Serializable
{

	private AgConnectionManager m_cm;
	private boolean m_isShared;
	private boolean m_isContainerManagedSignOn;

	AgConnectionManagerHandle(AgConnectionManager cm, AgoResourceRefInfo resRef) throws ResourceException
	{
		// Null arguments are rejected. A manager bound to an application accepts only references
		// from that same application. A manager with no application accepts any reference.
		if (null == cm || null == resRef)
			throw new IllegalArgumentException();

		String application = cm.getApplication();
		if (null != application && !application.equals(resRef.getApplication()))
			throw new ResourceException(ConnectorRsrc.getIC().buildMessage(13, application, null));

		m_cm = cm;
		m_isShared = resRef.isConnShared();
		m_isContainerManagedSignOn = resRef.isContainerManaged();
	}

	/**
	 * 
	 * @see javax.resource.spi.ConnectionManager#allocateConnection(ManagedConnectionFactory, ConnectionRequestInfo)
	 */
	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo) throws ApplicationServerInternalException, ResourceAllocationException
	{

		// component-managed sign-on requires request info
		if (!m_isContainerManagedSignOn && null == cxRequestInfo)
		{
			throw new ResourceAllocationException(ConnectorRsrc.getString(19));
		}

		// check if pool manager is shut down/restart
		checkRestart();

		return m_cm.allocateConnection(mcf, cxRequestInfo, m_isShared);
	}

	private void checkRestart()
	{
		// After a shutdown, the handle switches to the manager registered under the same name, if
		// there is one. Otherwise it keeps the old one.
		if (m_cm.isShutDown())
		{
			// we need to update our connmgr pointer
			AgConnectionManager cm = (AgConnectionManager) AgConnectorPoolSystemManager.getConnectorPoolSystemManager().lookupFactory(m_cm.getName());

			if (null != cm)
				if (cm != m_cm)
					m_cm = cm;
		}
	}

}
