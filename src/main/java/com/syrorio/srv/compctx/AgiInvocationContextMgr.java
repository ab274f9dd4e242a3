package com.syrorio.srv.compctx;

/**
 * Invocation context manager interface, maintains a stack of invocation
 * contexts so that the stateful or stateless components which are invoked
 * in a nested way can still get the invocation context which is most
 * current ( if required )
 *
 */
public interface AgiInvocationContextMgr
{
    /**
     * Creates the InvocationContext based on component stateful, stateless and
     * returns the context so that this is the active context for the invoking thread,
     * till further stateful components are invoked.
     * @param resRefs Resource references used by this context.
     * @param compStateType stateful type of component for which you are creating
     * this context.
     */
    public AgiInvocationContext createInvocationContext(AgResourceReferences resRefs, int compStateType );

    /**
     * Sets the active invocation context of the InvocationContext Manager.
     *  @see AgiInvocationContext
     */
    public void setActiveInvocationContext(AgiInvocationContext IC);
    /**
     * Gets the current active invocation context of the InvocationContext Manager.
     */
    public AgiInvocationContext getActiveInvocationContext();
    /**
     * Deactivates the current context, so that the next invocation context on the
     * stack becomes the active context; destroys it if requested or stateless.
     */
    public void deActivateInvocationContext(boolean destroy);
    /**
     * Destroys the given invocation context.
     */
    public void destroyInvocationContext(AgiInvocationContext InvCtx);
}
