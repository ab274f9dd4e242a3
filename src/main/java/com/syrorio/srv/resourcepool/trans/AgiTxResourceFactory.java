package com.syrorio.srv.resourcepool.trans;

import com.syrorio.srv.resourcepool.AgiResourceAdapter;
import com.syrorio.srv.resourcepool.AgiResourceDescriptor;
import com.syrorio.srv.resourcepool.AgiShutdownable;
import com.syrorio.srv.resourcepool.ResourcePoolException;

/**
 * This class is internal to the ResourcePool.

 * Factory for transaction resources.
 */
public interface AgiTxResourceFactory extends AgiShutdownable {
  /**
   * Obtain the ResourceListener for a given transactional ManagedResource.
   */
  public AgiTxResourceListener getTxResourceListener(AgTxResource res);

  /**
   * Obtain the TxResource corresponding to a given ResourceDescriptor.
   * It will block and wait if the Pool is locked.
   */
  public AgTxResource getResource (AgiResourceDescriptor resDes,
				   AgiResourceAdapter adapter,
                   boolean sharable)
    throws TransactionManagerException, ResourcePoolException;

  /**
   * Obtain the TxResource corresponding to a given ResourceDescriptor.
   * It will just return an available TxResource from the Pool and
   * will not try to create a new one.
   */
  public AgTxResource getResourceAvailable (AgiResourceDescriptor resDes, boolean sharable)
    throws TransactionManagerException, ResourcePoolException;

  /**
   * Obtain the TxResource corresponding to a given ResourceDescriptor.
   * It will not block and wait if the Pool is locked.
   */
  public AgTxResource getResourceNoWait (AgiResourceDescriptor resDes,
					 AgiResourceAdapter adapter, boolean sharable)
    throws TransactionManagerException, ResourcePoolException;
  
  /**
   * Wait to obtain a TxResource corresponding to a given ResourceDescriptor
   */
  public AgTxResource waitForResource (AgiResourceDescriptor resDes, int timeout,
      boolean sharable)
    throws TransactionManagerException, ResourcePoolException;
}
