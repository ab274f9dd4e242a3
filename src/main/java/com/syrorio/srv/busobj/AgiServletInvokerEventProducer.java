package com.syrorio.srv.busobj;

/**
 * A {@link AgiServletInvokerEventProducer} is an object that can fire events of the type fired by itself to the registered 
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
public interface AgiServletInvokerEventProducer extends AgiBusinessObjectEventProducer {
    
}
