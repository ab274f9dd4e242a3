package com.syrorio.srv.resourcepool;

import java.util.TimerTask;

/**
This is a wrapper class for all resources allocated through
the Pool Manager.  Specifically, this class remembers
the pool manager and resource descriptor in which
the resource was initially obtained.
*/
public class AgPooledResource {
  private final Object                            m_resource;
  private final AgiResourceDescriptor                 m_descriptor;
  private final AgiResourceAdapter                    m_adapter;
  private final AgiPoolManager                        m_manager;
  /**
   * m_timestamp marks the last change of availability, or destruction. setAvailable uses it to add
   * up the time spent available.
   */
  private long                                    m_timestamp = System.currentTimeMillis(),
    m_logicalTimestamp = 0;
  private boolean                                 m_isDestroyed = false;
  private static long                             g_resourceCounter = 0L;
  // to give an absolute measure of the id number, just
  // use the resource count
  private final long                              m_ID = nextResourceID();
  private final long                              m_creationTime = System.currentTimeMillis();
  private long                                    m_availTime;
  private volatile boolean                        m_isAvailable = false;
  private PvResourcePool                          m_pool = null;
  private TimerTask                               m_activeTimeoutHandler;
  
  private static synchronized long nextResourceID() {
    return g_resourceCounter++;
  }
  
  public AgPooledResource(Object pResource, AgiResourceDescriptor pDescriptor, AgiResourceAdapter pAdapter, AgiPoolManager pManager) {
    if ((null == pResource) || (null == pDescriptor) || (null == pAdapter) || (null == pManager)) {
      throw new IllegalArgumentException();
    }
    
    m_resource = pResource;
    m_descriptor = pDescriptor;
    m_adapter = pAdapter;
    m_manager = pManager;
  }
  
  /**
   * Cleans up the resource through its resource adapter.
   */
  public void cleanUp() throws ResourceAdapterException {
    m_adapter.cleanUp(this);
  }
  
  public Object getResource() {
    return m_resource;
  }
  
  public AgiResourceDescriptor getResourceDescriptor() {
    return m_descriptor;
  }
  
  public AgiResourceAdapter getResourceAdapter() {
    return m_adapter;
  }
  
  public AgiPoolManager getPoolManager() {
    return m_manager;
  }
  
  public synchronized long getTimestamp(){
    return m_timestamp;
  }
  
  public synchronized long getLogicalTimestamp() {
    return m_logicalTimestamp;
  }
  
  public synchronized void incLogicalTimestamp() {
    ++m_logicalTimestamp;
  }
  
  protected synchronized void setDestroyed(){
    m_timestamp        = System.currentTimeMillis();
    m_logicalTimestamp++;
    m_isDestroyed = true;
    // Detaching from the pool makes later isAvailable and setAvailable(true) calls throw.
    m_pool = null;
  }
  
  public synchronized boolean isDestroyed(){
    return m_isDestroyed;
  }
  
  public synchronized void setAvailable(boolean pAvail) {
    long                          lCurrentTime;
    
    // Only a resource attached to a pool may be marked available.
    if (pAvail && null == m_pool) {
      throw new ResourcePoolSystemException(PoolRsrc.getString(7));
    }
    
    if (m_isAvailable != pAvail) {
      lCurrentTime = System.currentTimeMillis();
      
      // if the resource is currently available,
      // the time elapsed from last change of state
      // needs to be summed into availTime.
      if (m_isAvailable) {
        // Example: available at t=1000 and taken at t=4000 adds 3000 ms to m_availTime.
        m_availTime += lCurrentTime - m_timestamp;
      }
      
      m_timestamp = lCurrentTime;
      
      m_isAvailable = pAvail;
    }
  }
  
  public synchronized boolean isAvailable() {
    if (null == m_pool) {
      throw new ResourcePoolSystemException(PoolRsrc.getString(7));
    }
    
    return m_isAvailable;
  }
  
  /**
  Returns a % utilization value of the resource.  The % utilization is defined
  as
  (total_time - time_in_pool)/total_time.
  */
  public int getUtilization() {
    long                    lCur;
    
    lCur = System.currentTimeMillis();
    
    // Only completed available intervals count. Example: created 10000 ms ago with 2500 ms
    // available gives (10000-2500)/10000*100 = 75, computed in float and truncated to int.
    return (int)(((float)((lCur - m_creationTime) - m_availTime))/((lCur - m_creationTime)) * 100);
  }
  
  // This method allows the containing pool to set
  // or remove itself (null on m_pool), but can't change from one
  // to the next.
  synchronized void setResourcePool(PvResourcePool pPool) {
    // Attaching to the same pool again, or detaching with null, is allowed; moving to a different
    // pool throws.
    if ((null != m_pool) && (null != pPool) && (!m_pool.equals(pPool))) {
      throw new ResourcePoolSystemException(PoolRsrc.getString(6));
    }
    
    m_pool = pPool;
  }
  
  public PvResourcePool getResourcePool() {
    return m_pool;
  }
  
  
  protected final synchronized void setActiveTimeoutHandler(TimerTask pT) {
    m_activeTimeoutHandler = pT;
  }
  
  protected final synchronized TimerTask getActiveTimeoutHandler() {
    return m_activeTimeoutHandler;
  }
  
  public long getID() {
    return m_ID;
  }
  
  public String toString() {
    return "PooledResource-" + m_ID;
  }
}
