/*
 * Adds nothing to AgoBusinessObjectEvent: the constructor passes producer, database name and
 * session straight through, so only the class identifies the event.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

/**
 * Produced BEFORE server database deactivated
 */ 
public class AgoServerDeactivatingEvent extends AgoBusinessObjectEvent
{
    public AgoServerDeactivatingEvent( AgiServerEventProducer in_producer, 
                                       String in_dbName, 
                                       AgiSession in_session )
    {
        super( in_producer, in_dbName, in_session );
    }
}
