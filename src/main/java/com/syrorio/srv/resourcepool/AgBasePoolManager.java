package com.syrorio.srv.resourcepool;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
Base implementation of the AgiPoolManager interface.
*/
public class AgBasePoolManager extends AgShutdownable implements AgiPoolManager {
  // wait timeout in seconds; 0 waits indefinitely
  protected int     m_waitTimeout = 0;
  
  /**
  A synchronized associative array of threads waiting for resources.
  */
  class ThreadQueue {
    // instead of one queue, we create a queue for each resource descriptor.
    // that way a thread waiting for an oracle resource won't get woken up
    // if a HttpServerPlugin resource is released.
    private Map       m_queues;
    
    /**
     * Waiters are kept in one queue per descriptor, keyed through the descriptor's equals and
     * hashCode. A release only wakes threads waiting on an equal descriptor.
     */
    ThreadQueue() {
      m_queues = Collections.synchronizedMap(new HashMap());
    }
    
    void queueThread(AgiResourceDescriptor pRsrcDesc, int pTimeoutInMS) {
      Object thread;  // is the thread which is entering the queue
      
      // the current thread puts itself in the queue of its descriptor
      // and waits on itself until wakeUpThread notifies it or the
      // timeout elapses
      
      thread = Thread.currentThread();
      
      // The thread holds its own monitor from before it enters the queue until wait releases it.
      // wakeUpThread synchronizes on the same object before notify. A notify issued right after
      // addToQueue therefore blocks until this thread is actually waiting, and cannot be lost.
      synchronized(thread) {
        boolean     lAdded;
        
        // false means a resource is already available. The thread does not wait, and the caller's
        // loop tries getResourceAvailable again at once.
        lAdded = addToQueue(pRsrcDesc, thread);
        
        if (lAdded) {
          try {
            // wait for thread held
            thread.wait(pTimeoutInMS);
            
            // wakeUpThread removes a notified thread; on a timed wait the
            // thread may still be in the queue, so remove it.
            if (pTimeoutInMS > 0) {
              // On an unbounded wait (0 ms) only a notify ends the wait, and getFromQueue has
              // already dequeued the thread. A timed wait may end by timeout with the thread still
              // queued.
              removeFromQueue(pRsrcDesc, thread);
            }
          } catch (InterruptedException ex) {
            // this is thrown if the Thread is interrupted (external to program)
            removeFromQueue(pRsrcDesc, thread);
            
            Thread.currentThread().interrupt();
          }
        }
      }
    }
    
    void wakeUpThread(AgiResourceDescriptor pRsrcDesc) {
      Object          lWait;
      
      // notify the first thread waiting on the same descriptor
      
      lWait = getFromQueue(pRsrcDesc);
      
      if (null != lWait) {
        synchronized (lWait) {
          lWait.notify();
        }
      }
    }
    
    /**
    Returns <code>true</code> if the target has been added
    to the queue of the descriptor.
    */
    private boolean addToQueue(AgiResourceDescriptor pRsrcDesc, Object pTarget) {
      LinkedList      lQueue;
      boolean         lResult;
      
      lResult = isEnqueueable(pRsrcDesc);
      
      if (lResult) {
        lQueue = null;
        
        // Queues are only ever added to m_queues, never removed. Once a descriptor has a list,
        // every later waiter for that descriptor uses the same list.
        if (!m_queues.containsKey(pRsrcDesc)) {
          // create the new entry
          // we're synchronized on the map
          // if we're on a map boundary, create a new queue, re-check (someone
          // else might have beaten us there), add
          synchronized (m_queues) {
            if (!m_queues.containsKey(pRsrcDesc)) {
              lQueue = new LinkedList();
              
              m_queues.put(pRsrcDesc, lQueue);
            } else {
              lQueue = (LinkedList)m_queues.get(pRsrcDesc);
            }
          }
        } else {
          lQueue = (LinkedList)m_queues.get(pRsrcDesc);
        }
        
        // synchronized list
        synchronized (lQueue) {
          // ensure it hasn't been filled in-queue
          lResult = isEnqueueable(pRsrcDesc);
          
          if (lResult) {
            // now add the target
            // just stick it at the end
            lQueue.addLast(pTarget);
          }
        }
      }
      
      return lResult;
    }
    
    /**
    Removes the target from the queue of the descriptor, synchronized
    on that queue.
    */
    private void removeFromQueue(AgiResourceDescriptor pRsrcDesc, Object pTarget) {
      LinkedList    lQueue;
      
      lQueue = null;
      
      if (m_queues.containsKey(pRsrcDesc)) {
        lQueue = (LinkedList)m_queues.get(pRsrcDesc);
        
        if (null != lQueue) {
          synchronized (lQueue) {
            // find the object; uses equals call; nuke
            lQueue.remove(pTarget);
          }
        }
      }
    }
    
    /**
    Returns <code>null</code> if there are no resources available or no
    thread is waiting; otherwise, it finds the first entry in the queue
    and removes it.
    */
    private Object getFromQueue(AgiResourceDescriptor pRsrcDesc) {
      Object              lTarget;
      LinkedList            lQueue;
      
      lQueue = null;
      lTarget = null;
      
      if (m_queues.containsKey(pRsrcDesc)) {
        lQueue = (LinkedList)m_queues.get(pRsrcDesc);
        
        if (null != lQueue) {
          // only wake a thread if a resource is available
          if (!isEnqueueable(pRsrcDesc)) {
            synchronized (lQueue) {
              // safe to call removeFirst methods if queue non-empty
              if (!lQueue.isEmpty())
              lTarget = lQueue.removeFirst();
            }
          }
        }
      }
      
      return lTarget;
    }
    
    /**
    This method indicates whether a particular
    thread calling <code>getResource</code> should
    enter the queue and wait on a resource, no matter
    what action is being taken (ie, connection cleanup,
    listener interaction).
    
    False means there are resources available.
    */
    private boolean isEnqueueable(AgiResourceDescriptor pRsrcDesc) {
      // enqueueable only when no resource is available
      return (m_resourcePool.getAvailableCount(pRsrcDesc) <= 0);
    }
  }
  
  private final ThreadQueue                       m_threadQueue = new ThreadQueue();
  private final PvResourcePool                    m_resourcePool = new PvResourcePool();
  private PrintWriter                             m_logWriter;
  
  // event notification constants
  protected static final int EVENT_RESOURCE_RETRIEVED = 0,
    EVENT_RESOURCE_RELEASED = 1,
    EVENT_POOL_SHUTDOWN = 2,
    EVENT_POOL_RESTARTED = 3,
    EVENT_RESOURCE_CREATED = 4,
    EVENT_RESOURCE_DESTROYED = 5,
    EVENT_WAITING_FOR_RESOURCE = 6,
    EVENT_WAITING_FOR_RESOURCE_TIMEOUT = 7,
    EVENT_RESOURCE_ASYNC_CREATION_FAILURE = 8;
  
  // list of resource pool event listeners
  protected final HashSet                         m_listeners = new HashSet();
  
  // constructor
  public AgBasePoolManager() {
    // nothing to do yet
  }
  /**
  Destroys the specified resource.  The PooledResource is removed from
  the pool and <code>destroyResource()</code> is called on the
  associated resource adapter.
  @exception ResourcePoolSystemException PooledResource has been re-parented.
  @exception IllegalArgumentException <code>resource == null</code>.
  @exception IllegalStateException Attempt to use destroyed pool.
  @see #releaseResource
  */
  public void destroyResource(AgPooledResource pResource) throws ResourcePoolSystemException {
    // Throws IllegalStateException only once shutdown is complete, so resources can still be
    // destroyed while the manager is shutting down.
    AgiResourceAdapter      lAdapter;
    
    if (null == pResource) {
      throw new IllegalArgumentException();
    }
    
    if (isShutDown()) {
      throw new IllegalStateException(PoolRsrc.getString(15));
    }
    
    // The wrong-pool check comes before any change, so a resource from another pool is neither
    // removed nor destroyed.
    m_resourcePool.throwIfWrongPool(pResource);
    
    // order is important: first remove then destroy
    // as the ConnectionAdapter has the freedom to throw
    // an exception which leaves this resource actually
    // present.
    
    lAdapter = pResource.getResourceAdapter();
    
    // remove, prevent from being re-used
    m_resourcePool.remove(pResource);
    
    // tell it to destroy itself, if it chooses to
    try {
      // The resource is already out of the pool. It is flagged destroyed and listeners are told
      // even if the adapter fails.
      lAdapter.destroyResource(pResource);
    } catch (ResourceAdapterException ex) {
      // Like the close() method in Java IO,
      // we're saying "this shouldn't happen"
      // and swallow it.
    }
    
    // flag as dead
    pResource.setDestroyed();
    
    notifyListeners(EVENT_RESOURCE_DESTROYED, pResource);
  }
  
  public void releaseResource(AgPooledResource pResource) throws ResourcePoolException {
    if (isShutDown()) {
      throw new IllegalStateException(PoolRsrc.getString(15));
    }
    
    // Order matters: clean up, notify, put, then wake. The waiter is woken only after put, because
    // getFromQueue dequeues only when the pool shows an available resource. If cleanUp throws, the
    // resource is not returned to the pool.
    if (!isShuttingDown()) {
      // if this manager isn't shutting down, put the resource back in the pool;
      // otherwise destroy it
      
      // clean up the resource
      pResource.cleanUp();
      
      // note that we're taking a naive approach here.  It is assumed that
      // the resource is in a similar state to when it was retrieved
      // from the pool.
      
      notifyListeners(EVENT_RESOURCE_RELEASED, pResource);
      
      m_resourcePool.put(pResource);
      
      // The woken thread re-runs getResourceAvailable and may lose the resource to another caller.
      // In that case it queues again or gives up, depending on its timeout.
      m_threadQueue.wakeUpThread(pResource.getResourceDescriptor());
    } else {
      // destroy this soon to be dead
      destroyResource(pResource);
    }
  }
  
  /**
  If an appropriate resource is available, it is simply returned. If an ideal resource
  is not available, this method returns <code>null</code>.
  @exception ResourcePoolException Unspecified problem using the pool.
  @exception IllegalArgumentException <code>descriptor == null</code>.
  @exception IllegalStateException Attempt to use destroyed pool.
  */
  public AgPooledResource getResourceAvailable(AgiResourceDescriptor pDescriptor) throws ResourcePoolException {
    AgPooledResource          lResult;
    
    if (null == pDescriptor) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    lResult = m_resourcePool.get(pDescriptor);
    
    if (null != lResult) {
      // The logical timestamp counts retrievals; setDestroyed increments it once more.
      lResult.incLogicalTimestamp();
      
      notifyListeners(EVENT_RESOURCE_RETRIEVED, lResult);
    }
    
    return lResult;
  }
  
  /**
  First attempts to retrieve a resource matching <code>descriptor</code>. 
  If the resource is not available, a new one is 
  created using <code>creator</code>.
  If the specified resource descriptor cannot be resolved, <code>null</code> is returned.
  @exception ResourcePoolException Unspecified problem using the pool.
  @exception IllegalArgumentException <code>descriptor == null || creator == null</code>.
  @exception IllegalStateException Attempt to use destroyed pool.
  @exception ResourceAdapterException Happens whenever AgiResourceAdapter.createResource throws
  ResourceAdapterException. ResourceAdapterException will include the original exception thrown
    
  @see AgMatchedResourceDescriptor
  @see AgArbitraryResourceDescriptor
  @see AgLRUResourceDescriptor
  */
  public AgPooledResource getResourceNoWait(AgiResourceDescriptor pDescriptor, AgiResourceAdapter pCreator) throws ResourceAdapterException, ResourcePoolException {
    AgPooledResource          lResult;
    
    if (null == pDescriptor || null == pCreator) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    // no wait for resource...
    // 1) see if a resource is available/fits criteria of the descriptor
    // 2) if can't find a resource, create one
    lResult = getResourceAvailable(pDescriptor);
    
    // if creation fails, return null; don't wait for it
    if (null == lResult) {
      // A null from the adapter is returned as is; this method never waits.
      lResult = createResource(pDescriptor, pCreator);
    }
    
    return lResult;
  }
  
  /**
  First attempts to retrieve a resource matching pDescriptor. If the resource is not available, a new one is 
  created using <code>creator</code>; if none can be created, waits for one.
  If the specified resource descriptor cannot be resolved, <code>null</code> is returned.
  @exception ResourcePoolException Unspecified problem using the pool.
  @exception IllegalArgumentException pDescriptor == null || creator == null.
  @exception IllegalStateException Attempt to use destroyed pool.
  @exception ResourceAdapterException Happens whenever AgiResourceAdapter.createResource
  throws ResourceAdapterException. ResourceAdapterException will include the original exception thrown
    
  @see AgMatchedResourceDescriptor
  @see AgArbitraryResourceDescriptor
  @see AgLRUResourceDescriptor
  */
  public AgPooledResource getResource(AgiResourceDescriptor pDescriptor, AgiResourceAdapter pCreator) throws ResourceAdapterException, ResourcePoolException {
    AgPooledResource          lResult;
    
    if (null == pDescriptor || null == pCreator) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    lResult = getResourceAvailable(pDescriptor);
    
    if (null == lResult) {
      // create a new resource
      lResult = createResource(pDescriptor, pCreator);
      
      // if none could be created (null), wait for it
      if (null == lResult) {
        // Uses the manager-wide m_waitTimeout in seconds. 0 waits until a resource arrives, and a
        // negative value makes waitForResource throw IllegalArgumentException.
        lResult = waitForResource(pDescriptor, m_waitTimeout);
      }
    }
    
    return lResult;
  }
  
  
  /**
  Waits for an optimal amount of time (as specified) for a resource matching 
  <code>descriptor</code> to be 
  released to the pool.  If one is made available during the wait time
  period, that resource is returned.  Otherwise, the method returns
  <code>null</code>.  A wait time of 0 waits indefinitely.
  @exception IllegalArgumentException <code>descriptor == null || waitTime < 0</code>.
  @exception IllegalStateException Attempt to use destroyed pool.
  */
  public AgPooledResource waitForResource(AgiResourceDescriptor pDescriptor, int pWaitMaxSeconds) throws ResourcePoolException {
    AgPooledResource          lResult;
    boolean                   lInfiniteWait;
    
    if (null == pDescriptor || pWaitMaxSeconds < 0) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    notifyListeners(EVENT_WAITING_FOR_RESOURCE, pDescriptor);
    
    lResult = null;
    lInfiniteWait = true;
    
    // With a positive timeout the loop waits at most once. Example: 5 seconds gives one wait of up
    // to 5000 ms, then one more try, so the result may be null before 5 s have passed. With 0 the
    // loop repeats until a resource is obtained.
    while ((null == (lResult = getResourceAvailable(pDescriptor))) && lInfiniteWait) {
      // there's no keeping an accurate record
      // time passed as unreliable events could pop us out of queue
      // and re-queue us again with kept previous wait time...
      // though, if 0 / infinite..., that problem doesn't apply.
      m_threadQueue.queueThread(pDescriptor, pWaitMaxSeconds * 1000);
      
      lInfiniteWait = (pWaitMaxSeconds == 0) && !Thread.currentThread().isInterrupted();
    }
    
    // The timeout event is sent only for a bounded wait that ended empty. A resource found on the
    // first try leaves lInfiniteWait true, so no event is sent.
    if ((!lInfiniteWait && (null == lResult))) {
      notifyListeners(EVENT_WAITING_FOR_RESOURCE_TIMEOUT, pDescriptor);
    }
    
    return lResult;
  }
  
  
  /**
  Sets the wait timeout in seconds.
  @exception IllegalStateException Attempt to use destroyed pool.
  */
  public void setWaitTimeout(int pTimeoutInSeconds) {
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    // No range check here; the value is only checked when waitForResource uses it.
    m_waitTimeout = pTimeoutInSeconds;
  }
  
  /**
  Returns the wait timeout in seconds.
  */
  public int getWaitTimeout() {
    return m_waitTimeout;
  }
  
  /**
  Sets the log writer.
  @param pOut Any standard PrintWriter.
  */
  public void setLogWriter(PrintWriter pOut) {
    if (null == pOut) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    m_logWriter = pOut; 
  }
  
  /**
  Returns the log writer.
  */
  public PrintWriter getLogWriter() { 
    return m_logWriter;
  }
  
  /**
  Adds a resource pool event listener to the collection of listeners.
  Each addition triggers the listenerAdded method within the newly added
  listener.
  */
  public void addResourcePoolEventListener(AgiResourcePoolEventListener pListener) {
    // m_listeners is a HashSet, so adding the same listener twice keeps one entry but calls
    // listenerAdded each time.
    m_listeners.add(pListener);
    
    pListener.listenerAdded(this);
  }
  
  /**
  Removes a resource pool event listener from the collection of listeners.
  Afterwards, the listenerRemoved method is triggered for the removed listener.
  */
  public void removeResourcePoolEventListener(AgiResourcePoolEventListener pListener) {
    // m_listeners is a collection based data structure
    // it won't throw errors if the object leaving isn't there
    
    m_listeners.remove(pListener);
    
    // listenerRemoved is called even when the listener was not registered.
    pListener.listenerRemoved(this);
  }
  
  /**
  Notifies all listeners of the event.  If the listener set is modified
  while it is being iterated, the ConcurrentModificationException is
  caught and the whole notification loop is executed again.
  */
  protected final void notifyListeners(int pEvent, Object pEventData) {
    AgiResourcePoolEventListener lPRPEListener;
    
    boolean                         lRetry;
    
    // After a ConcurrentModificationException the whole loop starts over, so listeners already
    // called receive the same event again.
    do {
      lRetry = false;
      
      try {
        for (final Iterator iter = m_listeners.iterator() ; iter.hasNext() ; ) {
          lPRPEListener = (AgiResourcePoolEventListener)iter.next();
          
          if (pEvent == EVENT_RESOURCE_RETRIEVED) {
            lPRPEListener.resourceRetrieved((AgPooledResource)pEventData);
          } else if (pEvent == EVENT_RESOURCE_RELEASED) {
            lPRPEListener.resourceReleased((AgPooledResource)pEventData);
          } else if (pEvent == EVENT_POOL_SHUTDOWN) {
            lPRPEListener.resourcePoolShutDown((AgiPoolManager)pEventData);
          } else if (pEvent == EVENT_POOL_RESTARTED) {
            lPRPEListener.resourcePoolRestarted((AgiPoolManager)pEventData);
          } else if (pEvent == EVENT_RESOURCE_CREATED) {
            lPRPEListener.resourceCreated((AgPooledResource)pEventData);
          } else if (pEvent == EVENT_RESOURCE_DESTROYED) {
            lPRPEListener.resourceDestroyed((AgPooledResource)pEventData);
          } else if (pEvent == EVENT_WAITING_FOR_RESOURCE) {
            lPRPEListener.waitingForResource((AgiResourceDescriptor)pEventData);
          } else if (pEvent == EVENT_WAITING_FOR_RESOURCE_TIMEOUT) {
            lPRPEListener.waitingForResourceTimeout((AgiResourceDescriptor)pEventData);
          } else if (pEvent == EVENT_RESOURCE_ASYNC_CREATION_FAILURE) {
            lPRPEListener.resourceAsyncCreationFailed((Exception)pEventData);
          } else {
            // An unknown event code throws only when at least one listener is registered; with
            // none, the loop body never runs.
            throw new IllegalArgumentException();
          }
        }
      } catch (final ConcurrentModificationException ex) {
        // swallow this exception and retry
        lRetry = true;
      }
    } while (lRetry);
  }
  
  /**
  Creates pResCount resources and puts them in the pool.
  So long as the creator doesn't throw a 
  ResourceAdapterException, there are no error conditions
  although there may be no resource available.
   
   @param pResCount The number of resources to create
   @param pDescriptor Descriptor describing the object you'd like to create
   @param pCreator An implementation of the AgiResourceAdapter interface capable of creating the resource
   @returns An integer representing the number of resources created and were put in the pool.
  */
  public final int createResources(int pResCount, AgiResourceDescriptor pDescriptor, AgiResourceAdapter pCreator) throws ResourceAdapterException {
    AgPooledResource      lRsrc;
    int                   lCreated;
    
    if ((pResCount < 1) || (null == pDescriptor) || (null == pCreator)) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    lRsrc = null;
    lCreated = 0;
    
    for (int i = 0 ; i < pResCount ; ++i) {
      try {
        // createResource registers the resource as taken. releaseResource then moves it into the
        // pool and wakes a waiter.
        lRsrc = createResource(pDescriptor, pCreator);
        
        if (null != lRsrc) {
          releaseResource(lRsrc);
          
          ++lCreated;
        }
      } catch (ResourceAdapterException ex) {
        // we only want a subset of the number of resources
        // the user wants, but if we have issues with
        // the ConnectionAdapter (such as database is down)
        // then just throw the error back
        throw ex;
      } catch (ResourcePoolException ex) {
        // stop creating and report what was created so far
        break;
      }
    }
    
    return lCreated;
  }
  
  
  /**
  Destroys the resources passed in. If the set
  contains a non-AgPooledResource, an
  IllegalArgumentException is thrown (all resources
  in the list are iterated over first).
  */
  private void destroyResources(Set pResources) {
    java.util.Iterator          lI;
    Object                      lObject;
    AgPooledResource            lRsrc;
    
    if (null == pResources) {
      throw new IllegalArgumentException();
    }
    
    lRsrc = null;
    
    if (!pResources.isEmpty()) {
      // iterate over the list first;
      // if we find a bad entry behind another,
      // we don't want to destroy some
      // leaving only the others.
      synchronized (pResources) {
        lObject = null;
        lI = pResources.iterator();
        
        while (lI.hasNext()) {
          // this is a set
          lObject = lI.next();
          
          if (null == lObject || !(lObject instanceof AgPooledResource)) {
            // fail it all
            throw new IllegalArgumentException();
          }
        }
        
        // destroy
        lI = pResources.iterator();
        
        while (lI.hasNext()) {
          lRsrc = (AgPooledResource)lI.next();
          
          destroyResource(lRsrc);
        }
      }
    }
  }
  
  /**
  Removes a PooledResource which matches the descriptor from the pool
  and returns it.
  
  @exception ResourcePoolException Unspecified problem using the pool.
  @exception IllegalArgumentException <code>descriptor == null</code>.
  @returns The removed resource.
  @exception IllegalStateException Attempt to use destroyed pool.
  @see AgPooledResource
  */
  public AgPooledResource removeResource(AgiResourceDescriptor pDescriptor) throws ResourcePoolException {
    if (null == pDescriptor) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    return m_resourcePool.remove(pDescriptor);
  }
  
  /**
  Takes the given resource from the pool.  Returns <code>true</code> if it
  was taken.
  */
  public boolean getResource(AgPooledResource pResource) {
    boolean                       lResult;
    
    if (null == pResource) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    lResult = m_resourcePool.get(pResource);
    
    if (lResult) {
      pResource.incLogicalTimestamp();
      
      notifyListeners(EVENT_RESOURCE_RETRIEVED, pResource);
    }
    
    return lResult;
  }
  
  /* At the moment this method always returns true, unless the resource
   belongs to another pool.
  */
  public boolean isDestroyable(AgPooledResource pResource) {
    boolean                       lResult;
    
    if (null == pResource) {
      throw new IllegalArgumentException();
    }
    
    if (isShutDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    m_resourcePool.throwIfWrongPool(pResource);
    
    lResult = true;
    
    return lResult;
  }
  
  /**
  Restarts the pool manager and notifies the listeners.
  */
  public void restart() throws ResourcePoolException {
    super.restart();
    
    notifyListeners(EVENT_POOL_RESTARTED, this);
  }
  
  /**
  Shuts down the pool manager in such a way that it throws
  IllegalStateException on getResource calls, and destroys the
  resources which are available in the pool.  Taken resources
  are destroyed when they are released.  If no resources are left,
  the listeners are notified of the shutdown.
  
  @see #hardShutDown
  */
  public void softShutDown() {
    Set                         lRscAssoc;
    
    // Shutting-down is set first, so no new gets or creations start while the snapshot is
    // destroyed.
    setShuttingDown();
    
    // A snapshot is used because destroyResource removes entries from the pool while this loop
    // iterates.
    lRscAssoc = m_resourcePool.getAvailableSnapshot();
    
    if ((null != lRscAssoc) && (!lRscAssoc.isEmpty())) {
      destroyResources(lRscAssoc);      
    }
    
    // The event is sent only if no taken resources remain. releaseResource later destroys those
    // resources but does not send this event.
    if (isShutDown()) {
      notifyListeners(EVENT_POOL_SHUTDOWN, this);
    }
  }
  
  /**
  Shuts down the pool manager in such a way that it throws
  IllegalStateException on getResource calls.  In contrast to
  <code>softShutDown</code>, this method destroys all resources,
  available and taken.  If no resources are left, the listeners
  are notified of the shutdown.

  @see #softShutDown
  */
  public void hardShutDown() {
    Set                         lRscAssoc;
    
    setShuttingDown();
    
    // Taken resources are destroyed too. After the pool empties, isShutDown is true and a holder's
    // later releaseResource throws IllegalStateException.
    lRscAssoc = m_resourcePool.getAllResourcesSnapshot();
    
    if ((null != lRscAssoc) && (!lRscAssoc.isEmpty())) {
      destroyResources(lRscAssoc);      
    }
    
    if (isShutDown()) {
      notifyListeners(EVENT_POOL_SHUTDOWN, this);
    }
  }
  
  /**
   * Shutdown counts as complete only once shutting down and the pool holds no resources, available
   * or taken.
   */
  public boolean isShutDown() {
    return isShuttingDown() && getPoolSize() == 0;
  }
  
  /**
  <code>getResource</code> calls this method to retrieve a newly created resource. 
  
  If the specified resource descriptor cannot be resolved, <code>null</code> is returned.
  @see #getResource
  @exception	ResourceAdapterException Happens whenever AgiResourceAdapter.createResource throws
  ResourceAdapterException. ResourceAdapterException will include the original exception thrown
  */
  protected AgPooledResource createResource(AgiResourceDescriptor pDescriptor, AgiResourceAdapter pCreator) throws ResourceAdapterException, ResourcePoolException {
    AgPooledResource                lPooledResource;
    
    if ((null == pDescriptor) || (null == pCreator)) {
      throw new IllegalArgumentException();
    }
    
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    lPooledResource = null;
    
    // A null from the adapter means none could be created; nothing is registered or announced.
    lPooledResource = pCreator.createResource(pDescriptor, this);
    
    if (null != lPooledResource) {
      // The new resource is registered as taken. The caller owns it and must release or destroy
      // it.
      m_resourcePool.addTaken(lPooledResource);
      
      notifyListeners(EVENT_RESOURCE_CREATED, lPooledResource);
    }
    
    return lPooledResource;
  }
  
  /**
  Creates resources in a background thread and releases them to the pool.
  
  @param pResCount The number of resources to create.
  @param pDescriptor Descriptor describing the object to be created
  @param pCreator An implementation of the AgiResourceAdapter interface capable 
  of creating the resource.
  */
  protected final void createResourcesAsync(final int pResCount, 
                                            final AgiResourceDescriptor pDescriptor, 
                                            final AgiResourceAdapter pCreator) {
    // The shutdown check comes before argument validation, so a shutting-down manager throws
    // IllegalStateException even for bad arguments.
    if (isShuttingDown()) {
      throw new IllegalStateException(PoolRsrc.getString(14));
    }
    
    if (pResCount <= 0 || null == pDescriptor || null == pCreator) {
      throw new IllegalArgumentException();
    }
    
    // do this in a thread so that we don't block 
    new Thread() {
      AgPooledResource      resource;
      
      public void run() {
        int i;
        
        // Creation stops as soon as shutdown begins. The first exception is reported to listeners
        // as an async creation failure and ends the loop.
        for (i = 0 ; i < pResCount && !AgBasePoolManager.this.isShuttingDown(); ++i) {
          try {
            resource = AgBasePoolManager.this.createResource(pDescriptor, pCreator);
            
            if (null != resource) {
              AgBasePoolManager.this.releaseResource(resource);
            }
          } catch(Exception ex) {
            AgBasePoolManager.this.notifyListeners(EVENT_RESOURCE_ASYNC_CREATION_FAILURE, ex);
            
            break;
          }
        }
      }
    }.start();
  }

  /**
   Interacts with the <code>getAvailableSnapshot</code> call, and thread-unsafely
   runs through each of the resources.  For each resource, <code>get</code> will
   return <code>true</code> if the resource could be taken from the pool.  Each such
   resource is validated.  If the validate method
   throws an InvalidResourceException, it is destroyed.  Otherwise, it is cleaned up
   and made available again via the <code>put</code> method.  If that throws a 
   ResourcePoolException, the resource is destroyed.
   @exception IllegalArgumentException pValidator == null.
   */
  public void validateResources(AgiResourceAdapter pValidator){
    Set                     lAvailResources;
    AgPooledResource          lPooledResource;
    
    if (null == pValidator) {
      throw new IllegalArgumentException();
    }
    
    lAvailResources = m_resourcePool.getAvailableSnapshot();
    
    if (null != lAvailResources) {
      for (final Iterator lIter = lAvailResources.iterator() ; lIter.hasNext() ; ) {
        lPooledResource = (AgPooledResource)lIter.next();
        
        // take the resource from the pool while it's validated
        if (m_resourcePool.get(lPooledResource)) {
          boolean                 lValid = true;
          
          try {
            pValidator.validateResource(lPooledResource);
          } catch (InvalidResourceException ex) {
            lValid = false;
          }
          
          if (lValid) {
            // clean up resource and put back into pool
            try {
              lPooledResource.cleanUp();
              
              // put comes before the wakeup so the woken waiter finds the resource available.
              m_resourcePool.put(lPooledResource);
              
              m_threadQueue.wakeUpThread(lPooledResource.getResourceDescriptor());
            } catch (ResourcePoolException rpe) {
              // if put throws an exception, just destroy it
              destroyResource(lPooledResource);
            }
          } else {
            // A resource the validator already destroyed is not destroyed a second time.
            if (!lPooledResource.isDestroyed()) {
              destroyResource(lPooledResource);
            }
          }
        }
      }
    }
  }
  
  // the following accessor methods delegate to an underlying pool,
  // so there's no point in duplicating documentation here
  
  /**
  Returns the underlying resource pool.
  */
  public AgiResourcePool getResourcePool() {
    return m_resourcePool;
  }
  
  public int getSubpoolsNumber() {
    return m_resourcePool.getSubpoolsNumber();
  }
  
  public Set getDescriptors() {
    return m_resourcePool.getDescriptors();
  }
  
  public int getPoolSize() {
    return m_resourcePool.getPoolSize();
  }
  
  public int getTotalCount(AgiResourceDescriptor pResourceDescriptor) {
    return m_resourcePool.getTotalCount(pResourceDescriptor);
  }
  
  public int getAvailableCount(AgiResourceDescriptor pResourceDescriptor) {
    return m_resourcePool.getAvailableCount(pResourceDescriptor);
  }
  
  public void reportResources(PrintStream pStream){
    AgPooledResource            lRsrc;
    
    Set                         lRsrcs;
    
    lRsrcs = ((PvResourcePool)getResourcePool()).getAllResourcesSnapshot();
    
    pStream.println("Resource            In pool");
    
    if (null != lRsrcs) {
      for (final Iterator lIter = lRsrcs.iterator() ; lIter.hasNext() ; ) {
        lRsrc = (AgPooledResource)lIter.next();
        
        // isAvailable throws ResourcePoolSystemException for a resource detached from its pool,
        // for example one destroyed after the snapshot.
        pStream.println(lRsrc + "    " + lRsrc.isAvailable());
      }
    }
  }
  
  public int getAvailableSize() {
    return ((PvResourcePool)getResourcePool()).getAvailableSize();
  }
}
