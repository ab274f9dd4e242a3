package com.syrorio.srv.compctx;

import java.util.EventObject;

/**
 *
 * AgInvocationCtxEvent
 *
 * This is the event object that gets notified to the <code>AgiInvCtxListener</code> listener
 * that is registered for the given Invocation Context. A new event is created when the context
 * is notified, so that the event is immutable.
 *
 */
public class AgInvocationCtxEvent extends EventObject
{
    /**
     * getSource() returns the context; EventObject rejects a null context with
     * IllegalArgumentException.
     */
    public AgInvocationCtxEvent(AgiInvocationContext InvCtx)
    {
        super(InvCtx);
    }
}
