package com.syrorio.srv.compctx;

import java.util.Iterator;

/**
 * Invocation Context interface for the containers; holds the
 * resource references of a component invocation and the
 * listeners registered for it.
 *
 */
public interface AgiInvocationContext
{
  /**
   * The only values getInstanceType returns; the AgInvocationContext constructor rejects anything
   * else, and toString prints every non-STATELESS value as Stateful.
   */
  public static final int STATELESS=1;
  public static final int STATEFUL=2;

    /**
     * Gets all resource references explicitly declared for the context.
     */
    public AgResourceReferences getResourceReferences();

    /**
     *
     * Adds an invocation context listener for this InvocationContext
     */
    public void addInvCtxListener(AgiInvCtxListener listener);
    /**
     * Adds a user transaction listener for this context.
     */
    public void addUserTxListener(AgiUserTxListener listener);
    /**
     * Removes an invocation context listener for this context.
     */
    public void removeInvCtxListener(AgiInvCtxListener listener);
    /**
     * Removes the user transaction listener for this context.
     */
    public void removeUserTxListener(AgiUserTxListener listener);
    /**
     * Gets the <code>AgiInvCtxListener</code>s.
     */
    public Iterator getInvCtxListeners();
    /**
     * Gets the <code>AgiUserTxListener</code>s.
     */
    public Iterator getUserTxListeners();
    /**
     * Returns the instance type of this context (STATELESS or STATEFUL).
     */
    public int getInstanceType();

    /** Tells if this context is already destroyed.
     */
    public boolean isDestroyed();
}
