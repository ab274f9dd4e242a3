package com.syrorio.srv.busobj;

/**
 * Interface implemented by any object that wants to be notified 
 *	 upon Server events.<br>
 *	 <br>
 * 
 * @see AgoBusinessObjectEvent 
 */
public interface AgiServerListener {
   /**
    * This method is called by the Rapid Accelerator server when the server has been started.
    * @param that The {@link AgoServerStartEvent}.
    */
   public void serverStarted(AgoServerStartEvent that);
    
   /**
    * This method is called by the Rapid Accelerator server before the server has been stopped.
    * @param that The {@link AgoServerStopEvent}.
    */
   public void serverStopped(AgoServerStopEvent that);

   /**
    * This method is called by the Rapid Accelerator server if an exception has been thrown in 
    * Rapid Accelerator.
    * @param that The {@link AgoServerErrorEvent}.
    */
   public void serverError(AgoServerErrorEvent that);

   /**
    * This method is called by the Rapid Accelerator server if a user logs in.
    * @param that The {@link AgoUserLoginEvent}.
    * @return <i>true</i> allows user to login, <i>false</i> does not allow login.
    */
   public boolean userLogin(AgoUserLoginEvent that);

   /**
    * This method is called by the Rapid Accelerator server if a user logs out of the session.
    * @param that The {@link AgoUserLogoutEvent}.
    */
   public void userLogout(AgoUserLogoutEvent that);

    /**
     * This method is called by the Rapid Accelerator server when the server is being deactivated.
     * @param that The {@link AgoServerDeactivatingEvent}.
     */
    public void serverDeactivating(AgoServerDeactivatingEvent that);
     
   /**
    * This method is called by the Rapid Accelerator server when the server has been deactivated,
    * after the call to serverDeactivating()
    * @param that The {@link AgoServerDeactivatedEvent}.
    */
   public void serverDeactivated(AgoServerDeactivatedEvent that);

    /**
     * This method is called by the Web tier when an error occurs.
     * @param that The {@link AgoHttpErrorEvent}.
     * @return true if the listener has completed processing of the error and the
     * server should not do anything else
     */
    public boolean httpError(AgoHttpErrorEvent that);

}
