/*
 * Adapts a dbEnv's connection pool data source to the resource pool. The constructor wraps and
 * configures that source once, and configureDataSource can reconfigure it later. For each
 * user/password descriptor, createResource opens a pooled connection and returns it as a
 * transactional resource paired with an XA mapper. The source and dbEnv are kept in fields
 * inherited from the parent adapter.
 */
package com.syrorio.srv.dbpool;

import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgUPPairDescriptor;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.ResourceAdapterException;
import com.syrorio.srv.resourcepool.trans.AgTxResource;
import com.syrorio.srv.rm.AgLogger;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.PooledConnection;
import javax.transaction.xa.XAResource;

public class AgCPDSResourceAdapter extends AgDriverResourceAdapter {

  public AgCPDSResourceAdapter(dbEnv dbE, AgLogger logger) throws ResourceAdapterException {
  super();
  
  if (null == dbE || null == logger)
    throw new IllegalArgumentException();

  m_dbEnv = dbE;

  // A dbEnv without a connection pool data source cannot back this adapter, so construction fails
  // with an indexed message instead of leaving the source unset.
  if (null != m_dbEnv.getConnectionPoolDataSource()) {
    m_connSource = new AgUnifiedDataSource(dbE.getConnectionPoolDataSource(), logger);
    try {
    // Configuration errors are rewrapped so that construction throws only one checked exception
    // type.
    m_connSource.configure(dbE.getDataSourceProps());
    } catch (SQLException sqle) {
      throw new ResourceAdapterException(sqle);
    }
  } else {
    throw new ResourceAdapterException(DbPoolRsrc.getString(3));
  }

  }

  protected void configureDataSource(Properties props) throws SQLException {
    if (null == props)
      throw new IllegalArgumentException();

    m_connSource.configure(props);
  }
  
  public AgPooledResource createResource(AgiResourceDescriptor desc, AgiPoolManager poolMgr) 
  throws ResourceAdapterException {
    if (null == desc || null == poolMgr)
      throw new IllegalArgumentException();    

    AgUPPairDescriptor upd = null;

    // Only user/password descriptors are accepted, because their name and password are the
    // credentials for the new connection.
    if (desc instanceof AgUPPairDescriptor) {
      upd = (AgUPPairDescriptor)desc;
    } else {
      throw new IllegalArgumentException();
    }

    AgTxResource txo = null;
    AgPooledConnection conn = null;
    PooledConnection pc = null;

    try { 
      pc = (PooledConnection)m_connSource.getPooledConnection(upd.getName(), 
      upd.getPassword());

      conn = new AgPooledConnection(m_dbEnv, pc);

    } catch (SQLException sqle) {
      throw new ResourceAdapterException(sqle);
    } catch (Throwable t) {
      throw new ResourceAdapterException(
      DbPoolRsrc.getIC().buildMessage(22, t.getMessage(), null), t);
    }

    if (null != conn) {
      XAResource xar = new AgJDBCXAResourceMapper(conn);
      txo = new AgTxResource(conn, xar, desc, this, poolMgr);
    }

    return txo;

  }

}
