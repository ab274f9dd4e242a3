package com.syrorio.srv.resourcepool.trans;

/**
 * Directs notifications when the resource has to be closed,
 * the invocation context where the resource was used was 
 * destroyed or error occured.<br>
 * When the event is produced, notify the eventListener by
 * calling the appropiate method.<p>
 * It defines an <code>activate</code> method<br>
 * After activation, the event listener is notified about the lifecycle
 * events of the resource.
 * @see AgTxResourceListener
 */
public interface AgiResourceEventProducer {
  
  /**
   * Starts sending lifecycle events to eventListener. An implementation may ignore the argument
   * and may throw if its event source is gone.
   */
  public void activate (AgiTxResourceListener eventListener);
  
  /**
   * Unlinks the event producer from the event listener
   */
  public void deactivate ();
}
