/*
 * Builds and runs a connection pool for one registered EIS resource adapter. The constructor looks
 * up the adapter and loads its ManagedConnectionFactory through the adapter's class loader. It
 * then picks a transaction resource factory and an adapter wrapper from the XA flag and the
 * adapter's transaction support type, builds a default descriptor from the given credentials, and
 * configures the pool. allocateConnection turns request info into a descriptor, takes a pooled
 * resource from the resource factory and asks its ManagedConnection for a handle. Serialization
 * keeps only the name and the factory properties, and readResolve swaps in the registered manager
 * or a newly created one.
 */
package com.syrorio.srv.connector;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.compctx.AgoResourceRefInfo;
import com.syrorio.srv.resourcepool.AgRestrictedPoolManager;
import com.syrorio.srv.resourcepool.AgStaleResourceInspector;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.InvalidResourceException;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.ResourcePoolException;
import com.syrorio.srv.resourcepool.ResourcePoolSystemException;
import com.syrorio.srv.resourcepool.trans.AgNonTxResourceFactory;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.resourcepool.trans.AgTxResourceFactory;
import com.syrorio.srv.resourcepool.trans.AgXATxResourceFactory;
import com.syrorio.srv.resourcepool.trans.AgiResourceEventProducer;
import com.syrorio.srv.resourcepool.trans.AgiTxResourceFactory;
import com.syrorio.srv.resourcepool.trans.TransactionManagerException;
import com.syrorio.srv.rm.AgLogger;
import com.syrorio.srv.rm.AgRMCFStatisticsGatherer;
import com.syrorio.srv.rm.AgRMConnectionFactory;
import com.syrorio.srv.rm.ConnectionFactoryException;
import com.syrorio.srv.rm.FactoryManagerException;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Properties;

import javax.resource.ResourceException;
import javax.resource.spi.ApplicationServerInternalException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.ResourceAllocationException;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

/**
 * Implementation of the J2EE Connector ConnectionManager. The EIS resource
 * adapter is looked up by its key, its ManagedConnectionFactory is
 * instantiated with the resource adapter's class loader, and the managed
 * connections are kept in a pool.
 * 
 * @see AgEISResourceAdapter
 */

public class AgConnectionManager extends AgRMConnectionFactory implements ConnectionManager, Serializable {
	/** Timeout for pool shutdown, in seconds */
	private static final int SOFT_SHUTDOWN_TIMEOUT = 10;

	/**
	 * Used as the logger name, the default principal's name and the lookup key in readResolve, so
	 * deserialization depends on it.
	 */
	private String m_name;
	private transient boolean m_isXA;
	private transient String m_userName;
	private transient String m_password;

	private transient AgEISResourceAdapter m_RA;
	private transient ManagedConnectionFactory m_MCF;
	/**
	 * Volatile so the lazy creation in getConnectionFactory can read it outside the lock and still
	 * see a fully built factory.
	 */
	private transient volatile Object m_CF;
	private transient Properties m_configProps;

	/**
	 * Built from the constructor credentials; used when a request has no ConnectionRequestInfo,
	 * when filling the minimum pool, for validation and for XA recovery.
	 */
	private transient AgConnectorResourceDescriptor m_defaultDescriptor;
	private transient AgiResourceAdapter m_resourceAdapter;
	/**
	 * The resource factory and the timeout inspector are both bound to this one pool manager.
	 */
	private transient AgRestrictedPoolManager m_poolManager;
	/**
	 * Chosen in initPoolComponents; allocation, shutDown, isShutDown and restart all go through
	 * it.
	 */
	private transient AgiTxResourceFactory m_resourceFactory;
	protected transient AgStaleResourceInspector m_timeoutInspector;

	/**
	 * Holds at most one recovery resource from getXAResource until releaseXAResource; a second
	 * getXAResource call replaces the reference.
	 */
	private transient AgTxResource m_recoveryResource;

	/**
	 * The pool settings are cached here so configurePoolManager can apply them again after
	 * restart.
	 */
	private transient int m_minPoolSize;
	private transient int m_maxPoolSize;
	private transient int m_idleTimeout;
	private transient boolean m_isXAPooling;

	/** Wait timeout for connection allocation request */
	private transient int m_waitTimeout = 30;

	private transient AgiStatistics m_stats;

	private transient AgLogger m_logger;

	public static transient boolean m_testStandAlone = false;
	/**
	 * Carries the factory properties only from readObject to readResolve, which clears it.
	 */
	private Hashtable m_stateHelper;

	/**
	 * The four strings must be non-null or IllegalArgumentException is thrown; configProps may be
	 * null, and then the ManagedConnectionFactory gets no configuration.
	 */
	public AgConnectionManager(String name, String userName, String password, String eisAdapterKey,
			Properties configProps, int minPoolSize, int maxPoolSize, int idleTimeout, int waitTimeout, boolean isXA,
			int logLevel, boolean isShutDown, boolean isXAPooling) throws ConnectorException {
		// verify args
		if (null == name || null == userName || null == password || null == eisAdapterKey)
			throw new IllegalArgumentException();

		m_name = name;
		m_userName = userName;
		m_password = password;
		m_isXA = isXA;
		m_configProps = configProps;
		m_minPoolSize = minPoolSize;
		m_maxPoolSize = maxPoolSize;
		m_idleTimeout = idleTimeout;
		m_waitTimeout = waitTimeout;
		m_isXAPooling = isXAPooling;

		m_logger = new AgLogger(new StringBuffer().append("ConnectionManager ").append(getName()).toString());
		m_logger.setLogLevel(logLevel);

		m_logger.log(1, "creating");

		/* lookup resource adapter and its class loader */
		m_RA = AgEISResourceAdapterManager.getEISResourceAdapterManager().getResourceAdapter(eisAdapterKey);
		// An unregistered key fails before any pool object is built.
		if (null == m_RA) {
			m_logger.log(1, new StringBuffer().append("(exception) resource adapter '").append(
					eisAdapterKey).append("' is not registered in the system").toString());

			throw new ConnectorException(ConnectorRsrc.getString(8));
		}

		m_logger.log(1, new StringBuffer().append("resource adapter ").append(m_RA.getName())
				.toString());

		Thread currentThread = Thread.currentThread();
		currentThread.getContextClassLoader();
		ClassLoader raClassLoader = null;

		// In standalone test mode the system class loader stands in for the adapter's own loader.
		try {
			if (!m_testStandAlone)
				raClassLoader = m_RA.getClassLoader();
			else
				raClassLoader = ClassLoader.getSystemClassLoader();
		} catch (Exception e) {
			m_logger.log(1, "(exception) getting resource adapter ClassLoader");
			m_logger.log(3, e);
			throw new ConnectorException(ConnectorRsrc.getString(15), e);
		}

		try {
			/* initalize ManagedConnectionFactory for the resource adapter */
			/* using loaded resource adapter classloader */
			String mcf = m_RA.getManagedConnectionFactory();
			if (null == mcf) {
				m_logger.log(1, "(exception) ManagedConnectionFactory is not specified");
				throw new ConnectorException(ConnectorRsrc.getString(5));
			}

			try {
				// Passing true runs the class's static initializers in the adapter's loader; any
				// Throwable, including linkage errors, is logged and wrapped in a
				// ConnectorException.
				m_MCF = (ManagedConnectionFactory) Class.forName(mcf, true, raClassLoader).newInstance();
			} catch (Throwable e) {
				m_logger.log(1, new StringBuffer()
						.append("(exception) instantiating ManagedConnectionFactory, description: ").append(
								e.getMessage()).toString());

				m_logger.log(3, e);
				throw new ConnectorException(ConnectorRsrc.getString(14), e);
			}

			// Must run before initDefaultDescriptor and setIdleTimeout, which use the
			// m_resourceAdapter and m_timeoutInspector created here.
			initPoolComponents();

			// configure MCF (pass along configuration properties)
			if (null != configProps) {
				// Configuration is applied before validation, so the validating connection uses
				// the configured factory.
				PvMCFConfigHelper.configure(m_MCF, configProps, m_logger);
			}

			initDefaultDescriptor(userName, password, m_MCF, m_resourceAdapter);

			m_poolManager.addResourcePoolEventListener(m_logger.getLogPoolEventListener());
			/* at debug level pass the log writer on to the resource adapter */
			if (m_logger.getLogLevel() >= 3)
				setResourceAdapterLogWriter(m_logger.getLogWriter());

			/* configure timeout-inspector */
			setIdleTimeout(idleTimeout);

			// A manager created shut down skips validation and pool configuration; restart later
			// applies the cached settings. With a minimum pool size above zero, one validated
			// connection is created first, so bad settings fail the constructor.
			if (!isShutDown) {
				if (m_minPoolSize > 0) {
					checkValidity();
				}
				// assign pool configuration
				configurePoolManager();
			} else {
				shutDown();
			}

			m_logger.log(1, new StringBuffer().append("XA ").append(isXA).toString());
			if (m_RA.getTransactionSupportType() == 2) {
				m_logger.log(1, new StringBuffer().append("XA pooling ").append(m_isXAPooling)
						.toString());
			}
		} catch (ConnectorException e) {
			// Only ConnectorException is caught: it is logged with its root cause and any linked
			// exception, then rethrown unchanged.
			m_logger.log(1, new StringBuffer().append("(exception) creating connection manager, ")
					.append("reason: ").append(e.getMessage()).toString());
			m_logger.log(3, e);

			Throwable rootException = e.getRootCause();
			if (null != rootException) {
				m_logger.log(3, rootException);
				if (rootException instanceof ResourceException) {
					ResourceException rs = (ResourceException) rootException;
					m_logger.log(3, rs);
					Exception le = rs.getLinkedException();
					if (null != le) {
						m_logger.log(3, le);
					}
				}
			}
			throw e;
		}
	}

	/**
	 * Validate resource adapter settings
	 * 
	 * @throws ConnectorException
	 */

	private void checkValidity() throws ConnectorException {
		m_logger.log(1, "checking validity...");
		try {
			// Creates one resource from the default descriptor through the pool manager; any
			// failure becomes a ConnectorException.
			m_poolManager.createValidatedResource(m_defaultDescriptor, m_resourceAdapter, false);
		} catch (InvalidResourceException ire) {
			// The message comes from the root cause when there is one, otherwise from the
			// InvalidResourceException itself.
			Throwable e = ire.getRootException();
			if (null != e) {
				m_logger.log(1, new StringBuffer().append(
						"(exception) validating connection, description: ").append(e.getMessage()).toString());

				throw new ConnectorException(ConnectorRsrc.getIC().buildMessage(
						40, e.getMessage(), null), e);
			}

			m_logger.log(1, new StringBuffer().append(
					"(exception) validating connection, description: ").append(ire.getMessage()).toString());

			throw new ConnectorException(ConnectorRsrc.getIC().buildMessage(
					40, ire.getMessage(), null), ire);
		}
		m_logger.log(1, "validation succesfully completed");
	}

	private void initPoolComponents() throws ConnectorException {
		m_poolManager = new AgRestrictedPoolManager();

		// With XA requested, support type 0 is rejected; type 1 gets the local-transaction
		// adapter; type 2 gets the XA adapter, and the XA pooling flag picks AgXATxResourceFactory
		// over AgTxResourceFactory. Without XA the non-transactional pair is used.
		if (m_isXA) {

			if (m_RA.getTransactionSupportType() == 0) {
				throw new ConnectorException(ConnectorRsrc.getString(7));
			} else if (m_RA.getTransactionSupportType() == 1) {
				m_resourceFactory = new AgTxResourceFactory(m_poolManager);
				m_resourceAdapter = new AgLocalTxConnectorResourceAdapter(m_MCF);
			} else if (m_RA.getTransactionSupportType() == 2) {
				if (m_isXAPooling) {
					m_resourceFactory = new AgXATxResourceFactory(m_poolManager);
				} else {
					m_resourceFactory = new AgTxResourceFactory(m_poolManager);
				}
				m_resourceAdapter = new AgXAConnectorResourceAdapter(m_MCF, this);
			}

		} else {
			// initialize as AgiNonXAResourceFactory
			m_resourceFactory = new AgNonTxResourceFactory(m_poolManager);
			m_resourceAdapter = new AgNonTxConnectorResourceAdapter(m_MCF);

		}
		// inspector handling the idle timeout of pooled resources
		m_timeoutInspector = new AgStaleResourceInspector();
		// Registered as a pool listener so it receives the pool's events; setIdleTimeout passes
		// the available timeout to it.
		m_poolManager.addResourcePoolEventListener(m_timeoutInspector);
	}

	private void initDefaultDescriptor(String user, String password, ManagedConnectionFactory mcf,
			AgiResourceAdapter resourceAdapter) {
		// create default resource descriptor
		PasswordCredential pc = new PasswordCredential(user, password.toCharArray());
		pc.setManagedConnectionFactory(mcf);

		/* principal named after this connection manager */
		Principal prin = new Principal() {
			public String getName() {
				return m_name;
			}
		};

		Subject subject = new Subject();
		subject.getPrincipals().add(prin);
		subject.getPrivateCredentials().add(pc);

		// The descriptor class follows the adapter's reauthentication support; allocateConnection
		// applies the same rule to descriptors built from request info.
		if (!m_RA.isReauthenticationSupported())
			m_defaultDescriptor = new AgNonReauthResourceDescriptor(subject, m_resourceAdapter);
		else
			m_defaultDescriptor = new AgReauthResourceDescriptor(subject, m_resourceAdapter);

	}

	/**
	 * Called from the constructor and from restart, it applies max size, min size, idle timeout,
	 * wait timeout and the soft shutdown timeout, in that order.
	 */
	private void configurePoolManager() {
		setMaxPoolSize(m_maxPoolSize);
		setMinPoolSize(m_minPoolSize);
		setIdleTimeout(m_idleTimeout);

		/* configure wait timeout */
		setWaitTimeout(m_waitTimeout);
		m_poolManager.setSoftShutDownTimeout(SOFT_SHUTDOWN_TIMEOUT);
	}

	public String getUserName() {
		return m_userName;
	}

	public String getPassword() {
		return m_password;
	}

	public boolean isXA() {
		return m_isXA;
	}

	public boolean isXAPooling() {
		return m_isXAPooling;
	}

	public void setMinPoolSize(int count) {
		// The pool manager is updated before the cache, so if it throws, m_minPoolSize keeps its
		// old value; the default descriptor and adapter are passed along for resources created to
		// meet the minimum.
		m_poolManager.setMinPoolSize(count, m_defaultDescriptor, m_resourceAdapter);
		m_minPoolSize = count;

		m_logger
				.log(1, new StringBuffer().append("set min pool size to ").append(count).toString());

	}

	public int getMinPoolSize() {
		// Reads the pool manager, not the cached field, whereas getIdleTimeout and getWaitTimeout
		// return cached values.
		return m_poolManager.getMinPoolSize();
	}

	public void setMaxPoolSize(int count) {

		m_poolManager.setMaxPoolSize(count);
		m_maxPoolSize = count;

		m_logger
				.log(1, new StringBuffer().append("set max pool size to ").append(count).toString());

	}

	public int getMaxPoolSize() {
		return m_poolManager.getMaxPoolSize();
	}

	public void setIdleTimeout(int timeout) {

		// The idle timeout goes to the stale-resource inspector, not the pool manager.
		m_timeoutInspector.setAvailableTimeout(timeout);
		m_idleTimeout = timeout;

		m_logger.log(1, new StringBuffer().append("set idle connection timeout to ")
				.append(timeout).toString());

	}

	public int getIdleTimeout() {
		return m_idleTimeout;
	}

	public int getWaitTimeout() {
		return m_waitTimeout;
	}

	public void setWaitTimeout(int seconds) {
		m_poolManager.setWaitTimeout(seconds);
		m_waitTimeout = seconds;

		m_logger.log(1, new StringBuffer().append("set connection wait timeout to ").append(seconds)
				.toString());
	}

	public Object getPoolManager() {
		return m_poolManager;
	}

	public AgiTxResourceFactory getTxResourceFactory() {
		return m_resourceFactory;
	}

	public AgEISResourceAdapter getEISResourceAdapter() {
		return m_RA;
	}

	/**
	 * get the connector's connectionfactory. The connection factory is created
	 * lazily. For several calls to get the connectionFactory, the same pointer
	 * is returned.
	 * 
	 * @return java.lang.Object
	 */
	public Object getConnectionFactory() throws ResourceException {
		// use as local variable for speed
		Object cf;
		// Fast path: the volatile field is read once into a local, so once the factory exists no
		// lock is taken.
		if (null != (cf = m_CF)) {
			return cf;
		}

		// Locks on this, the same monitor getStatistics uses; the second null check stops two
		// threads from both creating a factory.
		synchronized (this) {
			if (null == m_CF) {
				// The factory gets this manager, so its connections come through the two-argument
				// allocateConnection, which always asks for shared connections.
				m_CF = m_MCF.createConnectionFactory(AgConnectionManager.this);
			}
		}
		return m_CF;
	}

	public Object getConnectionFactory(AgoResourceRefInfo resRef) throws ResourceException {
		// Not cached: each call makes a new handle and a new factory carrying that reference's
		// sharing and sign-on settings. The handle constructor throws ResourceException when the
		// adapter's application differs from the reference's.
		ConnectionManager cm = new AgConnectionManagerHandle(this, resRef);
		return m_MCF.createConnectionFactory(cm);
	}

	public Properties getMCFConfigProps() {
		return m_configProps;
	}

	public void reportResources(PrintStream out) {
		m_poolManager.reportResources(out);
	}

	/**
	 * Set tracing log level. At debug level the log writer is also passed on
	 * to the resource adapter.
	 * 
	 * @param logLevel
	 *            int
	 */
	public void setLogLevel(int logLevel) {
		// Example: going from level 1 to 3 hands the logger's writer to the adapter, and going
		// from 3 to 1 sets the adapter's writer to null; an unchanged level does neither.
		if (logLevel > m_logger.getLogLevel() && logLevel >= 3)
			setResourceAdapterLogWriter(m_logger.getLogWriter());
		else if (logLevel < m_logger.getLogLevel() && m_logger.getLogLevel() >= 3)
			/* turn off conn pool logging */
			setResourceAdapterLogWriter(null);

		// The level is stored after the adapter update, so the comparisons above use the old
		// level.
		m_logger.setLogLevel(logLevel);

		m_logger.log(1, new StringBuffer().append("set log level to ").append(logLevel)
				.toString());
	}

	public int getLogLevel() {
		return m_logger.getLogLevel();
	}

	public PrintWriter getLogWriter() {
		return m_logger.getLogWriter();
	}

	public void setLogWriter(PrintWriter writer) throws ConnectorException {
		m_logger.setLogWriter(writer);
		// The new writer reaches the adapter only at level 3 or above.
		if (m_logger.getLogLevel() >= 3)
			setResourceAdapterLogWriter(m_logger.getLogWriter());
	}

	private void setResourceAdapterLogWriter(PrintWriter writer) {
		// Failures are logged, not thrown, so a logging problem never breaks the caller.
		try {
			m_resourceAdapter.setLogWriter(writer);
		} catch (ResourceAdapterException e) {
			m_logger.log(1, new StringBuffer().append(
					"(exception) setting log writer to ManagedConnectionFactory, description: ").append(e.getMessage())
					.toString());
			m_logger.log(1, "(exception) logging from ManagedConnectionFactory will be disabled");
			m_logger.log(3, e);
			if (null != e.getRootException())
				m_logger.log(3, e.getRootException());
		}
	}

	public String toString() {
		return new StringBuffer().append("ConnectionManager ").append(m_name).toString();
	}

	public void shutDown() {
		m_logger.log(1, "shutting down...");
		// Shutdown is delegated to the resource factory, which isShutDown also asks.
		m_resourceFactory.shutDown(false);
	}

	public boolean isShutDown() {
		return m_resourceFactory.isShutDown();
	}

	/**
	 * Restart if ConectionManager was shutted down and apply new pool
	 * parameters
	 */
	public void restart() throws ConnectionFactoryException {
		m_logger.log(1, "restarting...");
		try {
			// The factory is restarted first, then the cached pool settings are applied again; a
			// ResourcePoolException is logged with its root cause and wrapped in
			// ConnectionFactoryException.
			m_resourceFactory.restart();
			configurePoolManager();

			m_logger.log(1, "restarted.");
		} catch (ResourcePoolException e) {
			m_logger.log(1, new StringBuffer().append("(exception) restarting, message: ").append(
					e.getMessage()).toString());
			m_logger.log(3, e);
			if (null != e.getRootException())
				m_logger.log(3, e.getRootException());

			throw new ConnectionFactoryException(e);
		}
	}

	public synchronized AgiStatistics getStatistics() {
		// The gatherer is created and registered as a pool listener only on the first call;
		// synchronization prevents registering two.
		if (null == m_stats) {
			AgRMCFStatisticsGatherer listener = new AgRMCFStatisticsGatherer(m_name, new StringBuffer().append(
					"Statistics for ConnectionManager ").append(m_name).toString());

			m_poolManager.addResourcePoolEventListener(listener);
			m_stats = (AgiStatistics) listener;
		}
		return m_stats;
	}

	public String getName() {
		return m_name;
	}

	public String getType() {
		// A fixed type string, the same for every connector manager.
		return "*CONNECTOR*";
	}

	public String getApplication() {
		return m_RA.getApplicationName();
	}

	/*
	 * XA recovery
	 */

	public XAResource getXAResource() {
		m_logger.log(1, "obtaining XAResource for recovery");
		XAResource xares = null;

		try {
			// Only support type 2, the case that builds the XA connector adapter, can yield an
			// XAResource; for other types null is returned.
			if (m_RA.getTransactionSupportType() == 2) {
				/*
				 * get resource (so that we can get XAResource), but do not wait
				 */
				m_recoveryResource = (AgTxResource) m_poolManager.getResourceNoWait(m_defaultDescriptor,
						m_resourceAdapter);

				// If the no-wait request yields no resource, null is returned and nothing is held.
				if (null != m_recoveryResource) {
					xares = m_recoveryResource.getXAResource();
				}
			}
		} catch (Exception e) {
			// Any failure releases whatever recovery resource is held, then returns null instead
			// of throwing.
			m_logger.log(1, new StringBuffer().append(
					"(exception) obtaining XAResource for recovery, description: ").append(e.getMessage()).toString());
			m_logger.log(3, e);

			releaseXAResource();
			return null;
		}

		return xares;
	}

	/**
	 * Does nothing when no recovery resource is held. Otherwise it returns the resource to the
	 * pool, destroys it if that fails, and clears the field in every case.
	 */
	public void releaseXAResource() {
		m_logger.log(1, "recovery complete, releasing XAResource");

		if (null != m_recoveryResource) {
			try {
				m_poolManager.releaseResource(m_recoveryResource);
			} catch (ResourcePoolException pe) {
				/*
				 * ignore exceptions on release resource: try to destroy
				 * resource assigned for recovery
				 */
				m_poolManager.destroyResource(m_recoveryResource);
			} finally {
				m_recoveryResource = null;
			}
		}
	}

	/*
	 * Methods belong to ConnectionManager interface; called by app server when
	 * creating connection handle.
	 */

	public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo)
			throws ApplicationServerInternalException, ResourceAllocationException {
		// connections are shared by default
		return allocateConnection(mcf, cxRequestInfo, true);
	}

	// shared flag is passed in by AgConnectionManagerHandle
	Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cxRequestInfo, boolean isShared)
			throws ApplicationServerInternalException, ResourceAllocationException {
		m_logger.log(1, new StringBuffer().append("allocating connection, ConnectionRequestInfo=")
				.append(cxRequestInfo).toString());

		Subject subject = null;
		AgiResourceDescriptor descriptor = null;

		// without request info the default subject and descriptor are used
		if (null == cxRequestInfo) {
			subject = m_defaultDescriptor.getSubject();
			descriptor = m_defaultDescriptor;
		} else if (!m_RA.isReauthenticationSupported())
			descriptor = new AgNonReauthResourceDescriptor(cxRequestInfo, m_resourceAdapter);
		else
			descriptor = new AgReauthResourceDescriptor(cxRequestInfo, m_resourceAdapter);

		Object handle = null;
		AgTxResource resource = null;

		try {
			// isShared comes from the caller: the public overload passes true, and a handle passes
			// its resource reference's setting.
			resource = m_resourceFactory.getResource(descriptor, m_resourceAdapter, isShared);
		}

		catch (ResourcePoolSystemException rpse) {
			m_logger.log(1, new StringBuffer().append("(exception) system pool error, description: ")
					.append(rpse.getMessage()).toString());
			m_logger.log(3, rpse);
			throw new ApplicationServerInternalException(rpse.getMessage());
		} catch (ResourceAdapterException rae) {
			m_logger.log(1, new StringBuffer().append(
					"(exception) resource adapter exception, description: ").append(rae.getMessage()).toString());
			m_logger.log(3, rae);
			throw new ResourceAllocationException(rae.getMessage());

		} catch (TransactionManagerException tme) {
			m_logger.log(1, new StringBuffer().append(
					"(exception) transaction manager problem, description: ").append(tme.getMessage()).append(
					", transaction ").append(tme.getTransaction()).toString());
			m_logger.log(3, tme);
			throw new ResourceAllocationException(tme.getMessage());

		} catch (ResourcePoolException rpe) {
			m_logger.log(1, new StringBuffer().append("(exception) pooling policy problem, msg: ")
					.append(rpe.getMessage()).toString());
			m_logger.log(3, rpe);
			throw new ResourceAllocationException(rpe.getMessage());
		}

		if (null != resource) {
			ManagedConnection mc = (ManagedConnection) resource.getResource();

			try {
				// For an unshared resource, a listener on the ManagedConnection is activated with
				// the resource's transaction listener, so closing the connection reaches the pool.
				if (!resource.isShared()) {
					// this is a non-share connection, have connection event to
					// close when done
					AgiResourceEventProducer producer = new AgManagedConnectionListener(mc);
					producer.activate(resource.getTxResourceListener());
				}

				// Gets the handle from the ManagedConnection, passing the subject (null unless the
				// default descriptor was used) and the request info.
				handle = mc.getConnection(subject, cxRequestInfo);
				m_logger.log(1, new StringBuffer().append("allocated ManagedConnection ").append(mc)
						.append(", resource ").append(resource).append(", connection handle ").append(handle)
						.toString());
			} catch (ResourceException re) {
				m_logger.log(1, new StringBuffer().append(
						"(exception) getting connection handle from ManagedConnection ").append(mc).append(
						", releasing ManagedConnection to the pool").toString());
				m_logger.log(3, re);
				// If the handle can't be obtained, the resource is handed back through its closed
				// event unless it is already destroyed, then the error is rethrown as
				// ResourceAllocationException.
				if (!resource.isDestroyed())
					resource.getTxResourceListener().resourceClosed();
				throw new ResourceAllocationException(re.getMessage());
			}
			return handle;
		}
		// Reached when the resource factory returned no resource without throwing.
		m_logger.log(1, "(exception) failed to allocate ManagedConnection");

		throw new ResourceAllocationException(ConnectorRsrc.getString(18));
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		// The default write covers the non-transient fields; the name and the factory's properties
		// for it are then written explicitly, and readObject reads them back in the same order. A
		// factory lookup failure becomes an IOException.
		s.defaultWriteObject();
		try {
			Hashtable props = AgoConnectionManagerFactory.getConnectionManagerFactory().getProperties(m_name);
			s.writeObject(m_name);
			s.writeObject(props);
		} catch (FactoryManagerException e) {
			throw new IOException(e.getMessage());
		}
	}

	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// Must mirror writeObject: the name first, then the properties table.
		m_name = (String) s.readObject();
		m_stateHelper = (Hashtable) s.readObject();
	}

	/**
	 * The deserialized object itself is never returned: its transient fields stay unset. Instead
	 * the manager registered under the same name is returned, or a new one is created from the
	 * saved properties.
	 */
	private Object readResolve() throws ObjectStreamException {
		AgConnectionManager cm = null;

		AgConnectorPoolSystemManager manager = AgConnectorPoolSystemManager.getConnectorPoolSystemManager();

		try {
			if (null == (cm = (AgConnectionManager) manager.lookupFactory(m_name))) {
				cm = (AgConnectionManager) AgoConnectionManagerFactory.getConnectionManagerFactory().create(m_name,
						m_stateHelper);
			}
		} catch (FactoryManagerException e) {
			throw new InvalidObjectException(e.getMessage());
		} finally {
			// Runs on both success and failure, so the properties don't linger on the discarded
			// instance.
			m_stateHelper = null;
		}
		return cm;
	}
}
