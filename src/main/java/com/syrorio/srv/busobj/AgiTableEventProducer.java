package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgiRowCursor;

import java.sql.Connection;

/**
 * An {@link AgiTableEventProducer} is an object that can fire events of the type fired by itself to the registered 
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
public interface AgiTableEventProducer extends AgiBusinessObjectEventProducer {
    /**
     * Table Constant for Before Event
     */
    public static final int TABLE_METHOD_BEFORE = 1;
    /**
     * Table Constant for Insert Event
     */
    public static final int TABLE_METHOD_INSERT = 2;
    /**
     * Table Constant for Delete Event
     */
    public static final int TABLE_METHOD_DELETE = 3;
    /**
     * Table Constant for Modify Event
     */
    public static final int TABLE_METHOD_MODIFY = 4;
    /**
     * Table Constant for After Event
     */
    public static final int TABLE_METHOD_AFTER = 5;
    /**
     * Table Constant for Abort Event
     */
    public static final int TABLE_METHOD_ABORT = 6;
    
    /**
     * Fire off all the TableListener objects with the Before Event files.
     * @param eventMethod
     * @param tableID
     * @return TableEventProgress
     */
    public TableEventProgress fireBeforeTableListeners(int eventMethod, Connection tableID);

    /**
     * Fire off all the TableListener objects with the common event files.
     * @param receiverId
     * @param eventMethod
     * @param carrier
     */
    public void fireTableListeners(TableEventProgress receiverId, int eventMethod, AgiRowCursor carrier) throws TransactionAbortedException;
      
    /**
     * Fire off all the TableListener objects with the common event files.
     * @param receiverId
     * @param before
     * @param after
     * @throws TransactionAbortedException
     */
    public void fireModifyTableListeners(TableEventProgress receiverId, AgiRowCursor before, AgiRowCursor after)
            throws TransactionAbortedException;
}
