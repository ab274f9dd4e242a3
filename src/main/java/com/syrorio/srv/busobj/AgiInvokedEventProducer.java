package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

import java.io.Serializable;

/**
 * A {@link AgiInvokedEventProducer } is an object that can fire events of the type fired by itself to the registered 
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
public interface AgiInvokedEventProducer extends AgiBusinessObjectEventProducer {
    /**
     * Fires listeners based on event-id and dbname
     * @param  eventId A String containing the event-id of the local listener
     *   to invoke the code in.
     * @param  dbName {@link String} containing the database name for the runtime in which this is
     *    being called
     * @param  session {@link AgiSession} of the actively executing session, to be used to determine
     *    authorization for user classes.
     * @param  parameter {@link Serializable} instance to pass to the invocation.
     *    Must be serializable to be passed to the EJB tier. Can be null.
     */
    public InvokeResult fireInvokedListener(final String eventId, final String dbName, 
                                      final AgiSession session, final Serializable parameter);
}
