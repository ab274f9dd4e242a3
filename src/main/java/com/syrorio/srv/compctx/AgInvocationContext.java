/*
 * Holds the state of one component invocation: its resource references, a set of
 * invocation-context listeners, a set of user-transaction listeners, a stateless or stateful type,
 * and a process-wide ID. IDs come from a static counter that hands each thread a block of 10000
 * values, so most constructions take no lock. After destroy, every accessor except hashCode,
 * isDestroyed and toString throws IllegalStateException. Equality and hash depend only on the ID.
 */
package com.syrorio.srv.compctx;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This class will hold the snapshot of container resource references, container <code>AgiUserTx</code> listener
 * and <code>AgiInvCtxListener</code> when the invocation context is created.
 */
public class AgInvocationContext implements AgiInvocationContext
{
    private HashSet invCtxListeners;
    private HashSet userTxListeners;
    private AgResourceReferences m_resRefs;

    private int instType;

    private boolean m_isDestroyed = false;

    // Fields for fast local ID functionality
    private static final Object g_lock = new Object();
    /**
     * Size of the ID block a thread reserves each time its own block runs out.
     */
    private static final int G_INCREMENT = 10000;
    /**
     * Next unreserved ID, read and advanced only under g_lock; it only grows, by G_INCREMENT per
     * reservation.
     */
    private static long   global_ID = 0;
    private static ThreadLocal tl_id = new ThreadLocal();
    private long   local_ID = 0;
    private int    local_hash;

    private static boolean m_debug = false;
    private static boolean m_deep_debug = false;

    private static class IdCounter {
      private long m_limit = 0;
      private long m_next = 1;

      /**
       * A fresh counter has m_limit 0, so the first call reserves a block; with global_ID at 0
       * this gives m_next 0 and m_limit 10000, and the call returns 1. Later calls return 2 up to
       * 10000, and then a new block is reserved. A block starting at g yields g+1 through g+10000,
       * so blocks from different threads never overlap.
       */
      long getNextLong() {
        // if out of next longs in this thread, get some more
        if (m_next >= m_limit) {
          // global_ID is shared by all threads, so reading and advancing it must happen in one
          // step under the lock; otherwise two threads could get the same block.
          synchronized (g_lock) {
            m_next = global_ID;

            global_ID += G_INCREMENT;

            m_limit = global_ID;
          }
        }
        m_next++;
        return m_next;
      }
    }

    private long getNextLong() {
      // Each thread creates its IdCounter on first use and keeps it in the ThreadLocal, so the
      // counter's fields are only touched by that thread and need no lock.
      IdCounter counter = (IdCounter)tl_id.get();
      if (null == counter) {
        counter = new IdCounter();
        tl_id.set(counter);
      }

      return counter.getNextLong();
    }

    public AgInvocationContext(AgResourceReferences resRefs, int instanceType)
    {
        // Only the two constants from AgiInvocationContext are accepted; any other value fails
        // before any field is set.
        if (instanceType != AgiInvocationContext.STATELESS &&
            instanceType != AgiInvocationContext.STATEFUL)
        {
            throw new IllegalArgumentException("Instancetype should be one of those defined in AgiInvocationContext ");
        }
        instType = instanceType;
        invCtxListeners = new HashSet();
        userTxListeners = new HashSet();
        m_resRefs = resRefs;

        // Assign the unique invocation context ID
        if (global_ID == Long.MAX_VALUE) {
          throw new RuntimeException("The ID has reached MAX VALUE of Long");
        }
        local_ID = getNextLong();
        // The hash is computed once from the ID as (int)(id ^ (id >>> 32)), so ID 1 hashes to 1.
        // It stays usable after destroy, unlike getID.
        local_hash = (new Long(local_ID)).hashCode();

        // The debug flags are static and are refreshed from the factory on each construction, so a
        // new debug level takes effect for all instances from the next construction onward.
        m_debug = AgInvocationCtxMgrFactory.getDebug();
        m_deep_debug = AgInvocationCtxMgrFactory.getDeepDebug();
        if (m_debug) System.out.println((new StringBuffer()).append(" create IC with ID [ ").append(local_ID)
                                               .append(" ] type [ ").append(instType).append(" ] Thread [")
                                               .append(Thread.currentThread().getName()).append(" ]").toString());
    }


    //====================================================================
    // Implementation of interface AgiInvocationContext methods
    //======================================================================
    /**
     * Returns the resource references of the context.
     */
    public AgResourceReferences getResourceReferences()
    {
      // The same destroyed-state guard opens every accessor below, so a context cannot be used
      // once destroy has run.
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      return m_resRefs;
    }

    /**
     * Adds an invocation context listener for this InvocationContext
     */
    public void addInvCtxListener(AgiInvCtxListener listener)
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      invCtxListeners.add(listener);
    }

    /**
     * Adds a user transaction listener for this context.
     */
    public void addUserTxListener(AgiUserTxListener listener)
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      userTxListeners.add(listener);
    }

    /**
     * Removes an invocation context listener for this context.
     */
    public void removeInvCtxListener(AgiInvCtxListener listener)
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      invCtxListeners.remove(listener);
    }
    /**
     * Removes the user transaction listener for this context.
     */
    public void removeUserTxListener(AgiUserTxListener listener)
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      userTxListeners.remove(listener);
    }
    /**
     * Gets the <code>AgiInvCtxListener</code>s.
     */
    public Iterator getInvCtxListeners()
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      // Returns a live iterator over the set; notifyBeforeDeactivating calls remove through it,
      // which empties this set while it notifies the listeners.
      return invCtxListeners.iterator();
    }
    /**
     * Gets the <code>AgiUserTxListener</code>s.
     */
    public Iterator getUserTxListeners()
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      return userTxListeners.iterator();
    }
    /**
     * Returns the instance type of this context (stateless or stateful).
     */
    public int getInstanceType()
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
        return instType;
    }
    /**
     * Returns the unique ID for this Invocation Context.
     */
    public long getID()
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      return local_ID;
    }


    /**
     * The result is true only when the argument is an AgInvocationContext with the same ID; null
     * and other implementations give false. getID is called on both sides, so either context being
     * destroyed throws.
     */
    public boolean equals(AgiInvocationContext IC)
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
        if(IC != null && IC instanceof AgInvocationContext)
        {
            if(((AgInvocationContext) IC).getID() == this.getID())
                return true;
            else
                return false;
        }
        else
            return false;
    }

    public int hashCode()
    {
        return local_hash;
    }

    /**
     * A second call throws. The listener sets are dropped, but m_resRefs is kept even though its
     * getter now throws.
     */
    public void destroy()
    {
      if (m_isDestroyed) {
        throw new IllegalStateException(CompctxRsrc.getString(CompctxRsrc.CONTEXT_DESTROYED));
      }
      m_isDestroyed = true;

      invCtxListeners = null;
      userTxListeners = null;
    }

    public boolean isDestroyed()
    {
      return m_isDestroyed;
    }

    /**
     * Any type other than STATELESS prints as Stateful. The thread name is taken from the thread
     * calling toString, not from the thread that created the context.
     */
    public String toString()
    {
        String type = "";
        if (instType == AgiInvocationContext.STATELESS)
        {
          type= "Stateless";
        }
        else
        {
          type = "Stateful";
        }
        String str = (new StringBuffer()).append("InvocationContext ID ").append(local_ID).append(",type ")
                      .append(type).append(",thread ").append(Thread.currentThread().getName()).toString();
       return str;
    }

}
