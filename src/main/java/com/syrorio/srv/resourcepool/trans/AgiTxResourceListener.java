package com.syrorio.srv.resourcepool.trans;

/**
 * Handles life cycle events for transactional resources.
 */
public interface AgiTxResourceListener {
  
  /**
   * Returns the resource whose life cycle this listener controls. The close, error and context
   * events below act on this resource.
   */
  public AgTxResource getTxResource ();
  
  /**
   * Called on, by example when the connection is returned to the pool
   * or when not shared context is destroyed - the connection is closed
   */
  public void resourceClosed ();
  
  /**
   * Called on when the managed resource throws an exception telling
   * that one connection has problems
   * On this event, mark the transaction roll back only and 
   * do not send the connection to the pool
   */
  public void resourceErrorOccured ();
  
  /**
   * Called on when the invocation context of the resource is 
   * destroyed
   */
  public void invocationContextDestroyed ();
  
  
  /**
   * Binds the specified resource event producer to this 
   * listener. The producer may send events that the 
   * listener is interested to listen
   * @param eventProducer the producer to be bound to the 
   * event listener
   */
  public void activateEventProducer (AgiResourceEventProducer eventProducer);
  
}
