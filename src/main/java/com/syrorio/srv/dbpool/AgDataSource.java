/*
 * Hands out pooled JDBC connections through the DataSource interface. The constructor reads the
 * dbEnv to choose a transactional or non-transactional resource factory and a resource adapter
 * (driver, ConnectionPoolDataSource or XADataSource based), and wires both to one restricted pool
 * manager, which also gets a logger listener and a stale-resource inspector. Every getConnection
 * call goes through getConnectionFromPool: it asks the factory for a resource, unwraps its pooled
 * connection, attaches close and error listeners when the resource is not shared, and returns a
 * connection handle. Setters for pool limits and timeouts update both the pool components and
 * stored fields, and configurePoolManager reapplies the stored fields at construction and on
 * restart. Serialization writes only the name and the factory's property table, and readResolve
 * turns that into a registered or newly created instance.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.srv.compctx.AgoResourceRefInfo;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgRestrictedPoolManager;
import com.syrorio.srv.resourcepool.AgStaleResourceInspector;
import com.syrorio.srv.resourcepool.AgUPPairDescriptor;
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
import com.syrorio.srv.resourcepool.trans.AgiTxResourceListener;
import com.syrorio.srv.resourcepool.trans.TransactionManagerException;
import com.syrorio.srv.rm.AgLogger;
import com.syrorio.srv.rm.AgRMCFStatisticsGatherer;
import com.syrorio.srv.rm.AgRMConnectionFactory;
import com.syrorio.srv.rm.ConnectionFactoryException;
import com.syrorio.srv.rm.FactoryManagerException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;

import javax.sql.DataSource;
import javax.transaction.xa.XAResource;

public class AgDataSource
   extends AgRMConnectionFactory
   implements DataSource, java.io.Serializable {

   /**
    * Request kinds understood by getConnectionFromPool; each selects a different factory call, and
    * any other value ends in IllegalArgumentException.
    */
   static final int CONN_REQUEST_GENERIC = 0;
   static final int CONN_REQUEST_NOWAIT = 1;
   static final int CONN_REQUEST_AVAILABLE = 2;
   static final int CONN_REQUEST_WAIT_ONLY = 3;
   /**
    * Seconds handed to the resource factory's soft shutdown timeout each time configurePoolManager
    * runs.
    */
   protected static final int SOFT_SHUTDOWN_TIMEOUT = 30;

   /**
    * Most state is transient, so a deserialized object carries only the two helper fields below
    * and readResolve replaces it.
    */
   protected transient dbEnv m_dbEnv;
   private transient int m_minCon;
   private transient int m_maxCon;
   private transient int m_idleConTimeout;
   private transient boolean m_isXAPooling;
   /**
    * Starts at 30 seconds; setLoginTimeout splits the value between the adapter and the pool wait
    * timeout.
    */
   private transient int m_loginTimeout = 30;

   private transient AgNonTxResourceFactory m_resourceFactory;
   protected transient AgUPPairDescriptor m_defaultDescriptor;
   protected transient AgDriverResourceAdapter m_resourceAdapter;
   protected transient AgRestrictedPoolManager m_poolMgr;
   protected transient AgStaleResourceInspector m_timeoutInspector;
   /**
    * Non-null while a recovery resource from getXAResource is out; a second getXAResource call
    * then throws until releaseXAResource clears it.
    */
   private transient AgTxResource m_recoveryResource;
   protected transient AgiStatistics m_stats;
   /**
    * Set only by readObject and cleared by readResolve once it has found or created the real
    * instance.
    */
   private String m_nameHelper;
   private java.util.Hashtable m_stateHelper;
   private transient AgLogger m_logger;

   /**
    * Builds the components but sets no pool limits; the public constructors store the limits
    * afterwards and call configurePoolManager.
    */
   protected AgDataSource(dbEnv env, int logLevel, boolean isXAPooling)
      throws java.sql.SQLException {

      // set basic state information

      m_dbEnv = env;
      // The default descriptor carries the environment's user and password; it is used by the
      // no-argument getConnection, the validity check, minimum pool sizing and XA recovery.
      m_defaultDescriptor = new AgUPPairDescriptor(
                                   m_dbEnv.getUser(), m_dbEnv.getPasswd());
      // The flag only takes effect for an XA environment that is XADataSource based; everywhere
      // else it is stored and reported but not used.
      m_isXAPooling = isXAPooling;


      // create the pool manager

      m_poolMgr = new AgRestrictedPoolManager();

      // configure logger

      m_logger = new AgLogger("DataSource "+ getName()); //logger
      m_logger.setLogLevel(logLevel);
      m_logger.log(1, "creating");
      // Pool events reach the logger through this listener; getStatistics may later add a
      // statistics listener to the same manager.
      m_poolMgr.addResourcePoolEventListener(m_logger.getLogPoolEventListener());

      try {

         // create appropriate resource factory (tx, non-tx)
         //    and resource adapter (driver, CPDS, XADS)

         if (env.isXA()) {
            // Example: an XA environment of XADS type with isXAPooling true gets
            // AgXATxResourceFactory; an XA environment of CPDS type gets AgTxResourceFactory
            // whatever the flag says.
            if (m_isXAPooling && env.getType() == dbEnv.DBENV_XADS_BASED)
               m_resourceFactory = new AgXATxResourceFactory(m_poolMgr);
            else
               m_resourceFactory = new AgTxResourceFactory(m_poolMgr);

            // The adapter choice is the same in both branches and depends only on the env type;
            // any type other than XADS or CPDS falls back to the driver adapter.
            if (env.getType() == dbEnv.DBENV_XADS_BASED)
               m_resourceAdapter = new AgXADSResourceAdapter(env, this, m_logger);
            else if (env.getType() == dbEnv.DBENV_CPDS_BASED)
               m_resourceAdapter = new AgCPDSResourceAdapter(env, m_logger);
            else
               m_resourceAdapter = new AgDriverResourceAdapter(env, m_logger);
         } else {
            // Non-XA environments always get the non-transactional factory, so isXAPooling has no
            // effect here.
            m_resourceFactory = new AgNonTxResourceFactory(m_poolMgr);

            if (env.getType() == dbEnv.DBENV_XADS_BASED)
               m_resourceAdapter = new AgXADSResourceAdapter(env, this, m_logger);
            else if (env.getType() == dbEnv.DBENV_CPDS_BASED)
               m_resourceAdapter = new AgCPDSResourceAdapter(env, m_logger);
            else
               m_resourceAdapter = new AgDriverResourceAdapter(env, m_logger);
         }
         // set the driver's log writer -- if log level high enough
         if (m_logger.getLogLevel() >= 3)
            setResourceAdapterLogWriter(m_logger.getLogWriter());

         // create and register the timeout inspector

         m_timeoutInspector = new AgStaleResourceInspector();
         // The inspector applies the idle timeout from setIdleConnTimeout; it must exist before
         // the factory constructor calls that setter, or the call fails on a null field.
         m_poolMgr.addResourcePoolEventListener(m_timeoutInspector);
      } catch (ResourceAdapterException e) {
         // wrap the resource adapter exception

         m_logger.log(1,
                      "(exception) instantiating DataSource, description: "+
                      e.getMessage());
         ResourceAdapterException rae = (ResourceAdapterException)e;
         // The root cause is logged only at level 3; the thrown SQLException carries the message
         // and not the cause.
         if (null != rae.getRootException())
            m_logger.log(3, rae.getRootException());
         throw new java.sql.SQLException(e.getMessage());
      } catch (Throwable e) {
         // Any other failure during setup, including runtime errors from adapter construction, is
         // also reduced to an SQLException with just its message.
         m_logger.log(1,
                      "(exception) instantiating DataSource, description: "+
                      e.getMessage());
         m_logger.log(3, e);
         throw new java.sql.SQLException(e.getMessage());
      }
   }

   // constructor for factory

   public AgDataSource(dbEnv env, int minCon, int maxCon, int idleConTimeout,
                       int loginTimeout, int logLevel,
                       boolean isShutDown, boolean isOptimizedXA)
      throws java.sql.SQLException {

      // configure DS components

      this (env, logLevel, isOptimizedXA);

      // store the configuration

      m_minCon = minCon;
      m_maxCon = maxCon;
      m_idleConTimeout = idleConTimeout;
      m_loginTimeout = loginTimeout;

      // Applied before the shutdown check so a data source created shut down still has its idle
      // timeout, even though configurePoolManager is skipped for it.
      setIdleConnTimeout(m_idleConTimeout);
      // A data source created shut down is neither validated nor sized here; restart later
      // reapplies the stored limits through configurePoolManager.
      if (!isShutDown) {
         // With minCon of 0 no connection is opened at construction, so a bad database setting
         // only shows up on the first getConnection.
         if (m_minCon > 0) checkValidity();
         configurePoolManager();
      } else shutDown();
      // Sets the adapter login timeout and the pool wait timeout from the stored value.
      setLoginTimeout(m_loginTimeout);

      m_logger.log(1, "XA "+ m_dbEnv.isXA());
      // An exception from the env type lookup is swallowed here; it only skips the XA pooling log
      // line.
      try {
         if (m_dbEnv.getType() == dbEnv.DBENV_XADS_BASED)
            m_logger.log(1, "XA pooling "+ m_isXAPooling);
      } catch (java.lang.Exception e) {}
   }

   // public constructor

   public AgDataSource(dbEnv env, int minCon, int maxCon)
      throws java.sql.SQLException {

      // resolve to factory constructor

      this(env, minCon, maxCon, 0, 30, 0, false, false);
   }

   // obtain a connection to make sure that everything works out

   private void checkValidity()
      throws java.sql.SQLException {

      // create a connection using the resource adapter directly
      
      m_logger.log(1, "checking validity...");
      try {
       // The last argument to createValidatedResource is true only for an XA environment whose XA
       // data source is of the one class named here; all other cases pass false. pingConnections
       // uses the same test.
       if (null == m_dbEnv.getXADataSource() 
           || (!m_dbEnv.getXADataSource().getClass().getName().equals("oracle.jdbc.xa.client.OracleXADataSource")) 
           || !m_dbEnv.isXA()) {
          m_poolMgr.createValidatedResource(m_defaultDescriptor, m_resourceAdapter, false);
       } else {
           m_poolMgr.createValidatedResource(m_defaultDescriptor, m_resourceAdapter, true);
       }
      } catch (InvalidResourceException ire) {
         // An SQLException root cause is rethrown as is, after its chained exceptions are logged;
         // any other root cause becomes a new SQLException carrying only its message.
         Throwable e = ire.getRootException();
         if (null != e) {
            m_logger.log(1,
                         "(exception) validating connection, description: "+
                         e.getMessage());
            m_logger.log(3, e);
            if (e instanceof java.sql.SQLException) {
               java.sql.SQLException sqe = (java.sql.SQLException)e;
               java.sql.SQLException ne = sqe.getNextException();
               for (; null != ne; ne = ne.getNextException())
                  m_logger.log(3, ne);
               throw (java.sql.SQLException)e;
            }
            throw new java.sql.SQLException(e.getMessage());
         }

         // Without a root cause only the pool exception's own message is available to wrap.
         m_logger.log(1,
                      "(exception) validating connection, description: "+
                      ire.getMessage());
         throw new java.sql.SQLException(ire.getMessage());
      }
      m_logger.log(1, "validation succesfully completed");
   }

   /**
    * Called from the factory constructor and from restart; because each setter also stores its
    * value, limits changed at run time are the ones reapplied after a restart.
    */
   protected void configurePoolManager() {

      // setup PM with configurable parameters

      setMaxConnCount(m_maxCon);
      setMinConnCount(m_minCon);
      setIdleConnTimeout(m_idleConTimeout);

      // setup resource factory with configurable parameters

      m_resourceFactory.setSoftShutDownTimeout(SOFT_SHUTDOWN_TIMEOUT);
   }

   /**
    * Returns a connection handle for the descriptor's user and password, or throws SQLException;
    * every pool, adapter and transaction failure is logged and wrapped with its message only.
    */
   protected java.sql.Connection getConnectionFromPool(
                                    int requestType, boolean isShared,
                                    AgiResourceDescriptor descriptor)
      throws java.sql.SQLException {

      // request resource

      AgTxResource resource = null;
      try {
         // Only GENERIC and NOWAIT pass the resource adapter to the factory; AVAILABLE passes
         // none, and WAIT_ONLY passes the current login timeout instead.
         if (requestType == CONN_REQUEST_GENERIC)
            resource = m_resourceFactory.getResource(
                          descriptor, m_resourceAdapter, isShared);
         else if (requestType == CONN_REQUEST_NOWAIT)         
            resource = m_resourceFactory.getResourceNoWait(
                          descriptor, m_resourceAdapter, isShared);
         else if (requestType == CONN_REQUEST_AVAILABLE)
            resource = m_resourceFactory.getResourceAvailable(
                          descriptor, isShared);
         else if (requestType == CONN_REQUEST_WAIT_ONLY)
            resource = m_resourceFactory.waitForResource(
                          descriptor, getLoginTimeout(), isShared);
         else throw new IllegalArgumentException();
      } catch (ResourcePoolSystemException rpse) {
         // Each catch logs a summary at level 1 and detail at level 3, then throws an SQLException
         // carrying the message.
         m_logger.log(1,
                      "(exception) system pool error, description: "+
                      rpse.getMessage());
         m_logger.log(3, rpse);
         throw new java.sql.SQLException(rpse.getMessage());
      } catch (ResourceAdapterException rae) {
         // wrap the resource adapter exception

         m_logger.log(1,
                      "(exception) JDBC pool resource adapter exception, description: "+
                      rae.getMessage());
         m_logger.log(3, rae);
         if (null != rae.getRootException())
            m_logger.log(3, rae.getRootException());
         throw new java.sql.SQLException(rae.getMessage());
      } catch (TransactionManagerException tme) {
         // wrap the transaction manager exception

         m_logger.log(1,
                      "(exception) transaction manager problem, description: "+
                      tme.getMessage()+ ", transaction "+ tme.getTransaction());
         m_logger.log(3, tme);
         if (null != tme.getRootException())
            m_logger.log(3, tme.getRootException());
         throw new java.sql.SQLException(tme.getMessage());
      } catch (ResourcePoolException rpe) {
         // wrap the pool exception

         m_logger.log(1,
                      "(exception) pooling policy problem, description: "+
                      rpe.getMessage());
         m_logger.log(3, rpe);
         if (null != rpe.getRootException())
            m_logger.log(3, rpe.getRootException());
         throw new java.sql.SQLException(rpe.getMessage());
      }

      java.sql.Connection con = null;
      AgPooledConnection pooledConn = null;

      // Both a null resource and a resource whose inner pooled connection is null end in the
      // message 6 exception below.
      if (resource != null) pooledConn = (AgPooledConnection)resource.getResource();

      if (pooledConn == null) {
         m_logger.log(1,
                      "(exception) failed to allocate connection, pool manager returned null");
         throw new java.sql.SQLException(DbPoolRsrc.getString(6));
      }
   
      try {

	// activate event listeners only if the resource is not shared

	if (!resource.isShared()) {
        // Close and error listeners are activated only for unshared resources; a shared resource
        // is returned without them.
        AgiTxResourceListener listener = resource.getTxResourceListener();
        listener.activateEventProducer(new AgConnectionCloseEventListener(pooledConn));
           listener.activateEventProducer(new AgConnectionErrorEventListener(pooledConn));
        }
  
        // get a connection on the pooled connection

        con = pooledConn.getConnection();
      } catch (java.sql.SQLException e) {
         m_logger.log(1,
                      "(exception) getting connection handle from PooledConnection "+
                      pooledConn+ ", description: "+ e.getMessage()+ ", releasing PooledConnection to the pool");
         m_logger.log(3, e);

	java.sql.SQLException ne = e.getNextException();
	for (; null != ne; ne = ne.getNextException())
	   m_logger.log(3, ne);

         // if exceptional situation, then release the resource

         if (!resource.isDestroyed()) {
	    // If getting the handle fails, a resource that is not yet destroyed goes back: XA
	    // resources by signalling closed to their tx listener, others by release to the pool,
	    // destroyed if release fails. The original exception is then rethrown.
	    if (m_dbEnv.isXA()) resource.getTxResourceListener().resourceClosed();
	    else {
	       try { m_poolMgr.releaseResource(resource); }
	       catch (ResourcePoolException rpe) {
		  m_logger.log(1,
			       "(exception) releasing PooledConnection "+
			       pooledConn+ " to the pool, destroying it");
		  m_logger.log(3, rpe);
		  m_poolMgr.destroyResource(resource);
	       }
	    }
	 }

         throw e;
      }

      // report the allocation
   
      m_logger.log(1,
                   "allocated PooledConnection "+
                   pooledConn+ ", resource "+ resource+
                   ", connection handle "+ con);
      // The handle returned is the one produced by the pooled connection, not the pooled
      // connection itself.
      return con;
   }

   public javax.sql.DataSource getDataSourceHandle(
                                 AgoResourceRefInfo resRef) {
      // The handle wraps this data source together with the resource-reference info.
      return new AgDataSourceHandle(this, resRef);
   }

   public dbEnv getDBEnv() { return m_dbEnv; }

   // pool manager wraparound

   public void setMinConnCount(int count) {
      // The pool manager is updated first, so if it throws, m_minCon keeps its old value; minimum
      // sizing uses the default descriptor and adapter.
      m_poolMgr.setMinPoolSize(count, m_defaultDescriptor, m_resourceAdapter);
      m_minCon = count;
      m_logger.log(1, "set min pool size to "+ count);
   }

   /**
    * Pool size getters read the pool manager, while getIdleConnTimeout reads the stored field.
    */
   public int getMinConnCount() { return m_poolMgr.getMinPoolSize(); }

   public void setMaxConnCount(int count) {
      m_poolMgr.setMaxPoolSize(count);
      m_maxCon = count;
      m_logger.log(1, "set max pool size to "+ count);
   }

   public int getMaxConnCount() { return m_poolMgr.getMaxPoolSize(); }

   // timeout inspector wraparound

   public void setIdleConnTimeout(int timeout) {
      // Depends on m_timeoutInspector, created in the protected constructor.
      m_timeoutInspector.setAvailableTimeout(timeout);
      m_idleConTimeout = timeout;
      m_logger.log(1, "set idle connection timeout to "+ timeout);
   }

   public int getIdleConnTimeout() { return m_idleConTimeout; }

   // misc information

   public boolean isXA() { return m_dbEnv.isXA(); }
   public boolean isXAPooling() { return m_isXAPooling; }

   // access to helper objects

   public AgiResourceDescriptor getDefaultDescriptor() { return m_defaultDescriptor; }
   public AgiResourceAdapter getResourceAdapter() { return m_resourceAdapter; }
   /**
    * Helpers are exposed as plain Object, so callers must cast to use them.
    */
   public Object getPoolManager() { return m_poolMgr; }
   public Object getTxResourceFactory() { return m_resourceFactory; }

   // soft shutdown support

   public void shutDown() {
      m_logger.log(1, "shutting down...");
      // Shutdown is delegated to the resource factory; isShutDown reads its state back and restart
      // reverses it.
      m_resourceFactory.shutDown(false);
   }

   public boolean isShutDown() { return m_resourceFactory.isShutDown(); }

   // restart

   public void restart() throws ConnectionFactoryException {
      // Logged before the attempt, so the line appears even when restart fails.
      m_logger.log(1, "restarted");
      try {
         // The stored limits are reapplied right after the factory restarts; pool exceptions are
         // wrapped in ConnectionFactoryException.
         m_resourceFactory.restart();
         configurePoolManager();
      } catch (ResourcePoolException e) {
         // report and wrap exception
            
         m_logger.log(1,
                      "(exception) restarting, description: "+
                      e.getMessage());
         m_logger.log(3, e);
         throw new ConnectionFactoryException(e);
      }
   }

   // log level support

   public void setLogLevel(int logLevel) { 
      // synchronize resource adapter if needed

      if (logLevel > m_logger.getLogLevel() && 
          logLevel >= 3)
         setResourceAdapterLogWriter(m_logger.getLogWriter());
      else if (logLevel < m_logger.getLogLevel() &&
               m_logger.getLogLevel() >= 3)
         setResourceAdapterLogWriter(null);

      // set log level 

      m_logger.setLogLevel (logLevel);
      // The adapter writer now follows the level: going from 1 to 3 attaches it, from 3 to 1
      // detaches it, from 3 to 4 or 1 to 2 leaves it unchanged.
      m_logger.log(1, "set log level to "+ logLevel);
   }

   public int getLogLevel() { return m_logger.getLogLevel(); }

   // configure property support

   public void configure(java.util.Properties props) throws java.sql.SQLException {
      try {
         // Only XADS and CPDS adapters accept properties; driver-based environments get the
         // message 4 exception, and a malformed environment becomes an SQLException with its
         // message.
         if (m_dbEnv.getType() == dbEnv.DBENV_XADS_BASED) 
            ((AgXADSResourceAdapter)m_resourceAdapter).configureDataSource(props);
         else if (m_dbEnv.getType() == dbEnv.DBENV_CPDS_BASED) 
            ((AgCPDSResourceAdapter)m_resourceAdapter).configureDataSource(props);
         else
            throw new java.sql.SQLException(DbPoolRsrc.getString(4));
      } catch(MalformedDBEnvException e) {
         throw new java.sql.SQLException(e.getMessage());
      }
   }

   /**
    * Pool size is logged before and after; for an XA environment using the XA data source class
    * named here the check is skipped, so both sizes match.
    */
   public void pingConnections() {
      m_logger.log(3,
                   "pinging connections, pool size before pinging "+ 
                   m_poolMgr.getPoolSize());
      // for Oracle XA Connection pinging must be disabled
      if (null == m_dbEnv.getXADataSource() 
           || (!m_dbEnv.getXADataSource().getClass().getName().equals("oracle.jdbc.xa.client.OracleXADataSource")) 
           || !m_dbEnv.isXA()) {
         m_poolMgr.validateResources(m_resourceAdapter);
       }
      m_logger.log(3,
                   "pinging connections complete, pool size after pinging "+ 
                   m_poolMgr.getPoolSize());
   }

   /**
    * Created lazily under the lock, so only one gatherer is registered with the pool manager and
    * every later call returns the same statistics object.
    */
   public synchronized AgiStatistics getStatistics() {
      if (null == m_stats) {
         AgRMCFStatisticsGatherer listener =
            new AgRMCFStatisticsGatherer(getName(), "Statistics for DataSource "+ getName());
         m_stats = listener.getStatistics();
         m_poolMgr.addResourcePoolEventListener(listener);
      }
      return m_stats;
   }

   public java.sql.Connection
        getConnection() throws java.sql.SQLException {
      // Uses the default descriptor, generic waiting and sharing allowed.
      return getConnectionFromPool(CONN_REQUEST_GENERIC, true, m_defaultDescriptor);
   }

   public java.sql.Connection
        getConnection(String username, String password)
           throws java.sql.SQLException {
      // A new descriptor is built for each call; the credentials are not compared with the
      // defaults.
      AgUPPairDescriptor descriptor =
         new AgUPPairDescriptor(username, password);
      return getConnectionFromPool(CONN_REQUEST_GENERIC, true, descriptor);
   }

   public java.io.PrintWriter getLogWriter() {
      return m_logger.getLogWriter();
   }

   /**
    * The new writer is pushed to the adapter only when the log level is 3 or higher.
    */
   public void setLogWriter(java.io.PrintWriter writer)
      throws java.sql.SQLException {

      // set it into the logger object

      m_logger.setLogWriter(writer);

      // synchronize resource adapter

      if (m_logger.getLogLevel() >= 3)
         setResourceAdapterLogWriter(m_logger.getLogWriter());
   }

   /**
    * Failure is only logged; the data source keeps working and the adapter keeps whatever writer
    * it had.
    */
   private void setResourceAdapterLogWriter(java.io.PrintWriter writer) {
      try {
         m_resourceAdapter.setLogWriter(writer);
      } catch (ResourceAdapterException e) {
         m_logger.log(1,
                      "(exception) setting log writer to the driver object, description: "+
                      e.getMessage());
         m_logger.log(1,
                      "(exception) logging from the driver will be disabled");
         m_logger.log(3, e);
         if (null != e.getRootException())
            m_logger.log(3, e.getRootException());
      }
   }

   public int getLoginTimeout() { return m_loginTimeout; }

   public void setLoginTimeout(int seconds)
      throws java.sql.SQLException {
      // set the driver timeout first to half the time,
      // then set the rest of it to the pool

      m_loginTimeout = seconds;
      // Example: 30 seconds asks the adapter for 15 and, if it reports 15, gives the pool 15; 31
      // gives 15 and 16. If the adapter call fails, the pool wait timeout stays 0.
      int adapterTimeout = m_loginTimeout/2;
      int poolTimeout = 0;
      try {
         m_resourceAdapter.setLoginTimeout (adapterTimeout);
         // The adapter's value is read back so the pool gets whatever the adapter did not actually
         // take.
         adapterTimeout = m_resourceAdapter.getLoginTimeout();
         poolTimeout = m_loginTimeout - adapterTimeout;
      } catch (ResourceAdapterException e) {
         m_logger.log(1,
                      "(exception) setting login timeout to the driver object, description: "+
                      e.getMessage());
         m_logger.log(1,
                      "(exception) login timeout in the driver will be disabled");
         m_logger.log(3, e);
      }

      // set the timeout in the pool

      m_poolMgr.setWaitTimeout(poolTimeout);
      m_logger.log(1, "set login timeout to "+ seconds);
   }

   /**
    * The database name also serves as the key for serialization and for factory lookup in
    * readResolve.
    */
   public String getName() { return m_dbEnv.getDBName(); }
   public String getType() { return "javax.sql.DataSource"; }

   /**
    * Lends one pooled resource for XA recovery; non-XADS environments get null without taking
    * anything, and a null also comes back when no resource is free at once.
    */
   public XAResource getXAResource() {
      if (null != m_recoveryResource)
         throw new RuntimeException();

      m_logger.log(1, "obtaining XAResource for recovery");
      XAResource xares = null;
      try {
         if (m_dbEnv.getType() == dbEnv.DBENV_XADS_BASED) {
            m_recoveryResource = (AgTxResource)
               (m_poolMgr.getResourceNoWait(m_defaultDescriptor, m_resourceAdapter));
            if (null != m_recoveryResource)
               xares = m_recoveryResource.getXAResource();
         }
         
         return xares;
      } catch (java.lang.Exception e) {
         // Any failure gives back a resource already taken and returns null instead of throwing.
         m_logger.log(1, "(exception) obtaining XAResource for recovery");
         m_logger.log(3, e);
         releaseXAResource();
         return null;
      }
   }

   /**
    * The resource is destroyed if release fails, and the field is cleared in finally so a new
    * getXAResource can follow.
    */
   public void releaseXAResource() {
      m_logger.log(1, "recovery complete, releasing XAResource");
      if (null != m_recoveryResource) {
         try {
            m_poolMgr.releaseResource(m_recoveryResource);
         } catch (ResourcePoolException pe) {
            m_poolMgr.destroyResource(m_recoveryResource);
         } finally {
            m_recoveryResource = null;
         }
      }
   }

   public void reportResources(java.io.PrintStream out) {
      m_poolMgr.reportResources(out);
   }

   public String toString() {
      return "DataSource "+ getName();
   }

   /**
    * Writes the default fields, then the database name and the property table registered for it; a
    * factory lookup failure becomes an IOException.
    */
   private void writeObject(ObjectOutputStream s) throws IOException {
      s.defaultWriteObject();

      // lookup this factory's name, obtain properties

      try {
         String name = m_dbEnv.getDBName();
         java.util.Hashtable props =
            AgoDataSourceFactory.getDataSourceFactory().getProperties(name);

         s.writeObject(name);
         s.writeObject(props);
      } catch (FactoryManagerException e) {
         throw new java.io.IOException(e.getMessage());
      }
   }

   /**
    * Reads back the name and property table in the order writeObject wrote them.
    */
   private void readObject(java.io.ObjectInputStream s)
     throws java.io.IOException, java.lang.ClassNotFoundException {
      s.defaultReadObject();
      
      // restore the state
      m_nameHelper = (String)s.readObject();
      m_stateHelper = (java.util.Hashtable)s.readObject();
   }
 
   /**
    * Returns the instance already registered under the saved name, or creates one from the saved
    * properties; the helper fields are cleared in finally on both paths and the deserialized
    * object is dropped.
    */
   private Object readResolve() throws ObjectStreamException  {
      AgDataSource ds = null;
	AgJDBCPoolSystemManager manager = 
		AgJDBCPoolSystemManager.getJDBCPoolSystemManager();

      // reuse a registered factory of the same name, or create one from the saved state

      try {
         if (null == 
             (ds =
                (AgDataSource)manager.lookupFactory(m_nameHelper)))
            ds = (AgDataSource)
               AgoDataSourceFactory.getDataSourceFactory().create(m_nameHelper, m_stateHelper);
      } catch (FactoryManagerException e) {
         throw new java.io.InvalidObjectException(e.getMessage());
      } finally {
         m_nameHelper = null;
         m_stateHelper = null;
      }

      return ds; 
   }

    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        // Parent logger lookup is not supported and always throws.
        throw new java.sql.SQLFeatureNotSupportedException();
    }

    /**
     * Only this object itself can be returned, when it is an instance of the requested type; there
     * is no wrapped delegate.
     */
    public <T> T unwrap(Class<T> iface) throws java.sql.SQLException {
        if (iface.isInstance(this))
            return iface.cast(this);
        throw new java.sql.SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
