package com.syrorio.srv.busobj;

/**
 * Interface implemented by any object that wants to be notified 
 *	 upon mail received events.
 */
public interface AgiMailListener {


    /** Server calls this method before a mail message is received.
     * @param that The {@link AgoMailEvent}.
     */
    public void beforeMailReceived(AgoMailEvent that);

   /** Server calls this method when a mail message is received.
    * @param that The {@link AgoMailEvent}.
    */
   public void mailReceived(AgoMailEvent that);
   
    /**  Server calls this method when all messages for this account
     * have been received.
    */
    public void afterMailReceived(AgoMailEvent that);
}
