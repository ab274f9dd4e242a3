package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiServer;

/**
 * A {@link AgiBusinessObjectEventProducer} is an object that can fire events of the type fired by itself to the registered 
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
 */
public interface AgiBusinessObjectEventProducer{

    /**
     * Get the AgiServer handling this object
     * @return an object representing the active Rapid Accelerator server
     */
   AgiServer getAgiServer();

	/** Adds a serverevent listener object.
	 *  @param className A String containing the fully qualified
	 *   package name of the class of a valid listener object
	 *   the request will be transferred.
	 *  @param dbname A String containing the name of the database the
	 *   listener is registered against
	 *  @param persistent Whether the listener is persistent in this database
	 */
    void addListener(String className, String dbname, boolean persistent);

   /**
    * Remove a listener.
    * @param eventClass - the event-class to unregister
    * @param dbname - the name of the database
    */
    boolean removeListener(String eventClass, String dbname);

	/**
	 * Return a metadata representation of the registered
	 * listeners by their classname for the passed database.
	 *
	 * @param dbname - the name of the database
	 */
    AgMetaData listAsMeta(String dbname);
}
