/*
 * Carries only what AgoBusinessObjectEvent stores, the producer, database name and session, with
 * no state of its own.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

/**
 * Server stop event
 */ 
public class AgoServerStopEvent extends AgoBusinessObjectEvent
{
    public AgoServerStopEvent( AgiServerEventProducer in_producer, 
                                String in_dbName, 
                                AgiSession in_session )
    {
        super( in_producer, in_dbName, in_session );
    }
}
