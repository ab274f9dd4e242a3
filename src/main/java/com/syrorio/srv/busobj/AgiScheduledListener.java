package com.syrorio.srv.busobj;

/**
 * Interface implemented by any object that wants to be 
 *	 notified upon Schedule events.
 * <P>
 */
public interface AgiScheduledListener {
   /**
    * Schedule reached.<P>
    *  @param that The {@link AgoScheduledEvent}.
    */
   public void scheduleReached(AgoScheduledEvent that);
}
