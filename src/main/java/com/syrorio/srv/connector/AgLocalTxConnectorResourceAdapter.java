/*
 * Pool adapter for connectors with local transaction support. Each pooled managed connection is
 * wrapped in a transactional resource whose XAResource turns XA calls into local transaction
 * calls, so a transaction manager can enlist it. All other behaviour comes from the
 * non-transactional parent.
 */
package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.AgPooledResource;
import com.syrorio.srv.resourcepool.AgiPoolManager;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.trans.AgTxResource;

import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.transaction.xa.XAResource;

public class AgLocalTxConnectorResourceAdapter
  extends AgNonTxConnectorResourceAdapter {
  public AgLocalTxConnectorResourceAdapter(ManagedConnectionFactory mcf) {
    super(mcf);
  }

  /**
   * Returns null when mc is null instead of creating a wrapper.
   */
  protected AgPooledResource createResourceWrapper(ManagedConnection mc,
                                                   AgiResourceDescriptor descriptor,
                                                   AgiPoolManager manager) {
    AgTxResource resource = null;
    
    if (null != mc) {
      XAResource xares = new AgLocalTxXAResourceMapper(mc);
      resource = new AgTxResource(mc, xares, descriptor, this, manager);
    }
    
    return resource;
  }
}
