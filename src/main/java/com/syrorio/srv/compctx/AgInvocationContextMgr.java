package com.syrorio.srv.compctx;

import java.util.Iterator;

/**
 * Implementation of the <code>AgiInvocationContextMgr</code> interface, obtained through
 * <code>AgInvocationCtxMgrFactory.getInvocationContextMgr()</code>.
 *
 * The Invocation Context Manager maintains a stack of Invocation Contexts per thread since at any one time,
 * there may be only one interested InvocationContext that any one thread is interested in - generally the top of the stack
 *
 * Each Invocation Context should be associated with only one thread
 *
 */
public class AgInvocationContextMgr implements AgiInvocationContextMgr
{
  private static boolean m_debug = false;
  private static boolean m_deep_debug = false;

  /* Declare a private class to initialize the ThreadLocal stack */
  private static class ThreadLocalCtx extends ThreadLocal
  {
    // Override the initializer
    protected Object initialValue()
    {
      // Each thread gets its own empty stack on its first get(), so the stack needs no locking.
      return new UnSyncStack();
    }
  }
  /**
   * Static, so every manager instance sees the same per-thread stacks.
   */
  private static ThreadLocal localCtxInfo = new ThreadLocalCtx();


    public AgInvocationContextMgr()
    {
        // The debug flags are static and shared, so each new manager overwrites them with the
        // factory's current values.
        m_debug = AgInvocationCtxMgrFactory.getDebug();
        m_deep_debug = AgInvocationCtxMgrFactory.getDeepDebug();
    }
    /**
     * Creates the InvocationContext based on component stateful, stateless and
     * returns the context so that this is the active context for the invoking thread,
     * till further stateful components are invoked.
     */
    public AgiInvocationContext createInvocationContext(AgResourceReferences resRefs,
                                                        int compStateType )
    {
      if (m_deep_debug) System.out.println((new StringBuffer()).append(" Creating InvCtx of Type = ").append(compStateType)
                                             .append(" Thread [").append(Thread.currentThread().getName()).append(" ]")
                                             .toString());

      AgInvocationContext IC = new AgInvocationContext(resRefs, compStateType);

      // Pushing makes the new context the active one for this thread; the caller must later pop it
      // with deActivateInvocationContext.
      UnSyncStack s = (UnSyncStack)localCtxInfo.get();

      // Push the new context on the stack
      s.push((AgiInvocationContext)IC);
      if (m_deep_debug) s.dump();

      return (AgiInvocationContext)IC;
    }

    /**
     * Only STATEFUL contexts may be pushed again. A null context throws NullPointerException at
     * getInstanceType, and the cast below requires an AgInvocationContext.
     */
    public void setActiveInvocationContext(AgiInvocationContext IC)
    {
      if (m_debug && IC == null) System.out.println(" Error : Invocation context is null, will throw null pointer exception now. ");

      if(IC.getInstanceType() == AgiInvocationContext.STATELESS)
      {
          if(m_debug)
          {
              System.out.println(" Internal error: Detected stateless component instance being passed to setActiveInvocationContext. ");
              Thread.dumpStack();
          }
          throw new IllegalArgumentException("Internal error: Detected stateless component instance being passed to setActiveInvocationContext.");
      }

      if (m_debug) System.out.println((new StringBuffer()).append(" settingActive invCtx with ID [ ").append(((AgInvocationContext)IC).getID())
                                             .append(" ] type [ ").append(((AgInvocationContext)IC).getInstanceType()).append(" ] Thread [")
                                             .append(Thread.currentThread().getName()).append(" ]").toString());
      UnSyncStack s = (UnSyncStack)localCtxInfo.get();
      s.push((AgInvocationContext)IC);
      if (m_deep_debug) s.dump();
    }
    /**
     * Gets the current invocation context of the InvocationContext Manager.
     */
    public AgiInvocationContext getActiveInvocationContext()
    {
      // Returns null on an empty stack instead of throwing.
      UnSyncStack s = (UnSyncStack)localCtxInfo.get();
      if (s.empty()) {
        return null;
      } else {
          return (AgiInvocationContext)s.peek();
      }
    }
    /**
     * Deactivates the current active invocation context in the Manager.
     */
    public void deActivateInvocationContext(boolean destroy)
    {
      // With an empty stack IC is null, and the call fails with an exception before anything is
      // popped.
      AgInvocationContext IC = (AgInvocationContext)getActiveInvocationContext();
      if (m_debug) System.out.println((new StringBuffer()).append(" deActivating invctx with ID [ ").append(IC.getID())
                                             .append(" ] type [ ").append(IC.getInstanceType()).append(" ] Thread [")
                                             .append(Thread.currentThread().getName()).append(" ]").toString());
      // Listeners run while the context is still on top, so getActiveInvocationContext returns it
      // during the callbacks.
      notifyBeforeDeactivating(IC, destroy);

      // remove from the top of the stack
      ((UnSyncStack)localCtxInfo.get()).pop();

      // and destroy if stateless or caller is explicitly asking to destroy
      if(IC.getInstanceType() == AgiInvocationContext.STATELESS || destroy) {
        // Runs after the pop because, with debug on, destroyInvocationContext throws for a context
        // still on the stack. Stateless contexts are always destroyed; stateful ones only when
        // destroy is true.
        destroyInvocationContext(IC);
      }
    }
    /*
     * Destroys the invocation context, so that it is not
     * active context for the manager.
     */
    public void destroyInvocationContext(AgiInvocationContext InvCtx)
    {
      if (m_debug) System.out.println((new StringBuffer()).append(" destroying IC with local_ID [ ").append(((AgInvocationContext)InvCtx).getID())
                                             .append(" ] type [ ").append(((AgInvocationContext)InvCtx).getInstanceType()).append("  ] Thread [")
                                             .append(Thread.currentThread().getName()).append(" ]").toString());
      UnSyncStack s = (UnSyncStack)localCtxInfo.get();
      // The on-stack check runs only with debug on. lastIndexOf calls equals(Object), so the match
      // is by reference.
      if (m_debug) {
        // check for the context on the stack we are going to destroy
        int tmpIndex = s.search(InvCtx);
        if (tmpIndex != -1) {
          if (m_debug) System.out.println(" Cannot destroy when inv context is in invocation stack ");
          throw new RuntimeException("Cannot destroy invocation context stored on stack");
        }
      }
      ((AgInvocationContext)InvCtx).destroy();

      if (m_deep_debug) s.dump();
    }

    /**
     * Calls beforeDeactivating for all of the invocation context listeners
     *  and removes them from the list so that the listener is not called again.
     * @param isDestroying true if the notification is being sent because the context is destroying
     * itself, false if the notification is being sent because the context is only being deactivated.
     */
    public void notifyBeforeDeactivating(AgiInvocationContext InvCtx, boolean isDestroying) {

      if (m_debug) System.out.println((new StringBuffer()).append(" Notifying IC deactivation  for ID [ ")
                                             .append(((AgInvocationContext)InvCtx).getID())
                                             .append(" ] type [ ").append(((AgiInvocationContext)InvCtx).getInstanceType())
                                             .append(" ] Thread [").append(Thread.currentThread().getName()).append(" ]")
                                             .toString());

      // One event object is shared by every listener in this pass.
      AgInvocationCtxEvent invCtxEvent = new AgInvocationCtxEvent((AgiInvocationContext)InvCtx);
      // Throws IllegalStateException if the context is already destroyed.
      Iterator listeners = InvCtx.getInvCtxListeners();

      if (listeners!= null )
      {
        for( ;listeners.hasNext(); )
        {
          AgiInvCtxListener  lis = (AgiInvCtxListener)listeners.next();
          // Removing before the callback means each listener runs at most once, even on a later
          // deactivation of the same stateful context. A listener that adds or removes listeners
          // here makes the next step throw ConcurrentModificationException.
          listeners.remove();
          // A null entry can sit in the HashSet; it is dropped without a call.
          if(lis!=null) {
            lis.beforeDeactivating(invCtxEvent, isDestroying);
          }
        }
      }
    }
}
