/*
 * Maps connection factories and their XA resources to byte handles and back for the transaction
 * service. A handle is the factory type and name joined by "$". Decoding picks a source by type:
 * the JDBC or connector pool manager for lookups by name, or a new JMS queue or topic factory
 * built from the name. Unknown types, failed JMS construction and null input give null. One
 * registry instance is shared, created on first use under a lock on its own class.
 */
package com.syrorio.srv.rm;

import com.syrorio.jts.api.XAResourceHandleMapper;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.jms.AgJMSQueueConnectionFactory;
import com.syrorio.srv.jms.AgJMSTopicConnectionFactory;
import com.syrorio.srv.jms.JMSWrapperException;
import com.syrorio.srv.resourcepool.trans.AgXAResourceWrapper;

import javax.transaction.xa.XAResource;

public class AgRMConnectionFactoryRegistry implements XAResourceHandleMapper {

	private static final String SEP = "$";
	/**
	 * Volatile so the double-checked creation below publishes a fully built registry to other
	 * threads.
	 */
	private static volatile AgRMConnectionFactoryRegistry m_registry;
	private AgRMConnectionFactoryManager m_jdbcCFManager;
	private AgRMConnectionFactoryManager m_connectorCFManager;
	
	private AgRMConnectionFactoryRegistry() {
		m_jdbcCFManager = AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
		m_connectorCFManager = AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
	}
	
	public static AgRMConnectionFactoryRegistry getRMConnectionFactoryRegistry() {
		if (null == m_registry) {

      Class c;
         // The Class object is cached in registryClass and serves only as the lock for creating
         // the singleton.
         if (registryClass == null) { c = classForName("com.syrorio.srv.rm.AgRMConnectionFactoryRegistry" ); registryClass = c;} else c = registryClass;
      synchronized (c) {
				if (null == m_registry)
					m_registry = new AgRMConnectionFactoryRegistry();
			}
		}
		return m_registry;
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.jts.api.XAResourceHandleMapper#toRMConnectionFactory(byte[])
	 */
	public AgiRMConnectionFactory toRMConnectionFactory(byte[] handle) {
		AgiRMConnectionFactory cf = null;
		if (null != handle) {
			// Uses the platform default charset, as getBytes does in toHandle.
			// "javax.sql.DataSource$ds1" splits at the first "$" into type "javax.sql.DataSource"
			// and name "ds1", so a name containing "$" stays whole; a handle with no "$" makes
			// substring throw.
			String strHandle = new String(handle);
			String type = strHandle.substring(0, strHandle.indexOf(SEP));
			String name = strHandle.substring(strHandle.indexOf(SEP) + 1, strHandle.length());
			if (type.equalsIgnoreCase("javax.sql.DataSource"))
				cf = m_jdbcCFManager.lookupFactory(name);
			else if (type.equalsIgnoreCase("*CONNECTOR*"))
				cf = m_connectorCFManager.lookupFactory(name);
			else if (type.equalsIgnoreCase("javax.jms.QueueConnectionFactory")) {
				try {
					// JMS factories are built anew on each decode rather than looked up.
					cf = new AgJMSQueueConnectionFactory(name);
				}
				catch (JMSWrapperException JME) { cf = null; }
			}
			else if (type.equalsIgnoreCase("javax.jms.TopicConnectionFactory")) {
				try {
					cf = new AgJMSTopicConnectionFactory(name);
				}
				catch (JMSWrapperException JME) { cf = null; }
			}
		}
		return cf; 
	}

	/* (non-Javadoc)
	 * @see com.syrorio.jts.api.XAResourceHandleMapper#toHandle(com.syrorio.srv.rm.AgiRMConnectionFactory)
	 */
	public byte[] toHandle(AgiRMConnectionFactory cf) {
		byte[] handle = null;
		if (null != cf) {
			String strHandle = new StringBuffer().append(cf.getType()).append(SEP).append(cf.getName()).toString();
			handle = strHandle.getBytes();
		}
		return handle;
	}

	/* (non-Javadoc)
	 * @see com.syrorio.jts.api.XAResourceHandleMapper#toHandle(javax.transaction.xa.XAResource)
	 */
	public byte[] toHandle(XAResource xares) {
		byte[] handle = null;
		// Only AgXAResourceWrapper carries its factory, so any other XAResource yields a null
		// handle.
		if (null != xares && xares instanceof AgXAResourceWrapper) {
			AgXAResourceWrapper wrapper = (AgXAResourceWrapper)xares;
			handle = toHandle(wrapper.getRMConnectionFactory());
		}
		return handle;
	}

	/* (non-Javadoc)
	 * @see com.syrorio.jts.api.XAResourceHandleMapper#toXAResource(byte[])
	 */
	public XAResource toXAResource(byte[] handle) {
		XAResource xares = null;
		if (null != handle) {
			AgiRMConnectionFactory cf = toRMConnectionFactory(handle);
			if (null != cf) {
				xares = cf.getXAResource();
			}
		}
		return xares;
	}

	/* (non-Javadoc)
	 * @see com.syrorio.jts.api.XAResourceHandleMapper#release(javax.transaction.xa.XAResource)
	 */
	public void release(XAResource xares) {
		if (null != xares) {
			// Reaches the owning factory by encoding and decoding a handle; unwrapped resources
			// give no handle and are left alone.
			AgiRMConnectionFactory cf = toRMConnectionFactory(toHandle(xares));
			if (null != cf)
				cf.releaseXAResource();
		}
	}

  static Class registryClass;
	/**
	 * Turns a missing class into NoClassDefFoundError, so callers need not handle the checked
	 * exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
