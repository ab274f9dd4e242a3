package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiSession;

import java.io.Serializable;

/**
 * A {@link AgiDataSourceEventProducer} is an object that can fire events of the type fired by itself to the registered 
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
public interface AgiDataSourceEventProducer extends AgiBusinessObjectEventProducer {

    /**
     * Invoke a data source
     * @param  className Fully qualified class name to be invoked as a data source object.
     *    The method to call in the listener is <i>invokeQuery(AgoDataSourceEvent)</i>.
     * @param  dbName {@link String} containing the database name for the runtime in which this is
     *    being called.
     * @param  session {@link AgiSession} of the actively executing session, to be used to determine
     *    authorization for noted <code>className</code> user class.
     * @param  parameter {@link Serializable} instance to pass to the invocation.
     *    Must be serializable to be passed to the EJB tier. Can be null.
     * @return DataSourceResult of the invocation
     */
    DataSourceResult fireDataSourceListener(String className, String dbName, AgiSession session, Serializable parameter);
    
    /**
     * Return a metadata representation of the registered
     * listeners. If the passed boolean is true, only persistent
     * listeners should be on the list.
     *
     * @param dbname - the name of the database
     * @param persistentOnly only list persistent listeners
     */
     AgMetaData listAsMeta(String dbname, boolean persistentOnly);   
}
