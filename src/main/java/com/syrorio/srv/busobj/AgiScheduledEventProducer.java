package com.syrorio.srv.busobj;

/**
 * A {@link AgiScheduledEventProducer} is an object that can fire events of the type fired by itself to the registered 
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
public interface AgiScheduledEventProducer extends AgiBusinessObjectEventProducer {
    /**
     * Adds a schedule timer to an object.
     * @param  className A String containing the fully qualified
     *   class name of the listener to be scheduled.
     * @param  dbName A String containing the database name of the listener to
     *   be scheduled.
     * @param  persistent Whether the schedule is persistent between sessions.
     * @param  times An optional String array of schedule times.
     * @param  name An optional String that will be appended to the listenerId
     *   used for this schedule that can be used in a subsequent cancel so that multiple 
     *   schedules can be implemented.
     * @param  timezone {@link String} containing the zoneId for the schedule times.
     */
     void addScheduledListener(String className, String dbName, boolean persistent, String[] times, String name, String timezone);

    /**
     * Cancel all schedules running within a database.
     * @param  dbName A String containing the database name of the cancels to
     * clear out.
     */
      void cancelTimersForDB(String dbName);
}
