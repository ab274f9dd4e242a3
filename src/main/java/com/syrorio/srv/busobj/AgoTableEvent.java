package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sql.AgConnection;

import java.sql.Connection;

/**
 * AgoTableEvent represents database table events.
 * <br>
 */
public class AgoTableEvent extends AgoBusinessObjectEvent {

    String m_tableName;
    private String m_dbName;
    int    m_tid;
    /**
     * getConnection() dereferences this, so a null connection makes it throw NullPointerException.
     */
    AgConnection m_dbConn;
    /**
     * @param source a <code>Object</code> object.
     * @param tableName a <code>String</code> object.
     * @param tid an <code>int</code> object.
     * @param dbConn a <code>AgConnection</code> object.
     */
    public AgoTableEvent(final Object source,
                         String db,
                         AgiSession session,
                         String tableName,
                         final int tid,
                         AgConnection dbConn)
    {
        super(source, db, session);
        m_tableName = tableName;
        m_dbName = db;
        m_tid       = tid;
        m_dbConn    = dbConn;
    }

    /**
     * Copies the given event, including its data stores.
     */
    public AgoTableEvent(AgoTableEvent event)
    {
        // Source, session and connection are passed by reference, so the copy shares them with the
        // original event.
        this(event.getSource(),
             event.getDBName(),
             (AgiSession)event.getSession(),
             event.getTableName(),
             event.getTransactionID(),
             event.getAgConnection());

        internalCopyAgDatas(event);
    }

    protected String getDBName()
    {
        return m_dbName;
    }

    public String getTableName() { return m_tableName; }

    public int getTransactionID() { return m_tid; }

    public Connection getConnection()
    {
        return m_dbConn.getConnection();
    }

    private AgConnection getAgConnection()
    {
        return m_dbConn;
	}
}
