/*
 * Event for a reached schedule; its source must be a scheduled-event producer.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;

public class AgoScheduledEvent extends AgoBusinessObjectEvent
{
    public AgoScheduledEvent (AgiScheduledEventProducer o, String db,
			      AgiSession s)
    {
	super(o, db, s);
    }
}
