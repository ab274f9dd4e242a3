/*
 * Besides the producer, database name and session passed to AgoBusinessObjectEvent, it keeps one
 * exception that getException returns.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

/**
 * Server event that carries an exception
 */ 
public class AgoServerErrorEvent extends AgoBusinessObjectEvent
{
    /**
     * Stored as given, so it is null when the constructor received null.
     */
    Exception m_x;

    public AgoServerErrorEvent( AgiServerEventProducer in_producer, 
                                  String in_dbName, 
                                  AgiSession in_session, 
                                  Exception in_x )
    {
        super( in_producer, in_dbName, in_session );
        m_x = in_x;
    }

    public Exception getException()
    {
        return m_x;
    }
}
