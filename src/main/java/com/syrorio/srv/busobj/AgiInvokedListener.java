package com.syrorio.srv.busobj;

/**
 * Interface implemented by any object that wants to react on the "invoked" event.
 * <p>The method to call in the listener is <i>invoked(AgoInvokedEvent)</i>.
 */
public interface AgiInvokedListener {

    /**
     * Called when this user code is invoked from other user code.
     *  
     * @param  that The {@link AgoInvokedEvent}.
     * @throws Exception if an error occurs.
     */
    public void invoked(AgoInvokedEvent that) throws Exception;
}
