/*
 * Forwards the producer, database name and session to AgoBusinessObjectEvent unchanged and holds
 * nothing else, so listeners tell it apart only by its class.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

/**
 * Produced AFTER server database deactivated
 */ 
public class AgoServerDeactivatedEvent extends AgoBusinessObjectEvent
{
    public AgoServerDeactivatedEvent( AgiServerEventProducer in_producer, 
                                       String in_dbName, 
                                       AgiSession in_session )
    {
        super( in_producer, in_dbName, in_session );
    }
}
