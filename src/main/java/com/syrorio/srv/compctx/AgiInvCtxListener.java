package com.syrorio.srv.compctx;

/**
 *
 * AgiInvCtxListener
 *
 * This interface should be used by all components that wish to
 * receive callback when the Invocation Context in which they exist
 * ends. Listeners are added using <code>addInvCtxListener()</code>.
 *
 */
public interface AgiInvCtxListener 
{
  /**
   * Notification messages given before the context's data structures
   * are destroyed.
   * @param event <code>AgInvocationCtxEvent</code>
   * @param isDestroying true if the context is being destroyed,
   * and false if it is only being deactivated.
   */
  public void beforeDeactivating(AgInvocationCtxEvent event, boolean isDestroying);
}
