package com.syrorio.srv.busobj;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.srv.api.AgiCluster;
import com.syrorio.srv.api.AgiSession;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * A {@link AgiServerEventProducer} is an object that can fire events of the type fired by itself to the registered 
 * listeners. It is an interface that is always implemented together with another event producer interface. This is done to
 * group methods common to all event producers in one interface.<br>
 * It contains the following common methods to all event producers:
 * <li/>Methods for firing and maintaining listeners
 * @see AgoBusinessObjectProducer
 * @see AgiServerEventProducer
 * @see AgiDataSourceEventProducer
 * @see AgiInvokedEventProducer
 * @see AgiServletInvokerEventProducer
 * @see AgiMailAccountEventProducer
 * @see AgiTableEventProducer
 * @see AgiScheduledEventProducer
 * 
 */
public interface AgiServerEventProducer extends AgiBusinessObjectEventProducer {

    /**
     * Obtain the ScheduleEventProducer for the server.
     */
    public AgiScheduledEventProducer getScheduler();
    
    /**
     * Obtain the Invoked event producer for this server.
     */
     public AgiInvokedEventProducer getInvoker();
     
     /**
      * Get the servlet invoker for this server.
      */
     public AgiServletInvokerEventProducer getServletInvoker();
     
     /**
      * Obtain the data source event producer for this server.
      */
     public AgiDataSourceEventProducer getDataSourceEventProducer();

     /**
      * Get the Cluster event producer for this server.
      */
      public AgiCluster getClusterProducer();

     /**
      * Fire any server start listeners.
      */
     public void fireServerStartListeners();

     /**
      * Fire any server stopping listeners.
      */
     public void fireServerStopListeners();

     /**
      * Fire any server exception listeners.
      */
     public void fireServerErrorListeners(Exception e);

     /**
      * Fire any user login listeners.
    * @return true if no one listening or listeners returns true; false otherwise.
    * 
      */
     public boolean fireUserLoginListeners(Principal user, HttpServletRequest req);

    /**
     * Fire any user logout listeners.
     */
    public void fireUserLogoutListeners(AgiSession ses);

    /**
     * Fire server deactivating listeners
     */
    public void fireServerDeactivatingListeners();
    
    /**
     * Fire server deactivated listeners
     */
    public void fireServerDeactivatedListeners();

    /**
     * Fire HTTP error listeners.
     */
    public boolean fireHttpErrorListeners(AgiHttpServletRequest request, AgiHttpServletResponse response, 
		   String path, String message, Throwable x);
}
