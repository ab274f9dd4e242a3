/*
 * Calls must come in order: write opens a transaction on a data connection and issues one
 * statement per row, and the connection stays in m_conn until commit or rollback releases it
 * through end. Rows are paired by index: a null new row means delete and a null old row means
 * insert. m_progress is set only when listeners exist and carries the listener transaction from
 * write to end. Keys generated during write are kept per row and copied into the new rows only
 * after commit.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.rt.util.AgiDataUpdateRequest;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.srv.agents.AgentRowDataStore;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.busobj.AgaRowData;
import com.syrorio.srv.busobj.AgiTableEventProducer;
import com.syrorio.srv.busobj.TableEventProgress;
import com.syrorio.srv.busobj.TransactionAbortedException;
import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Writes a data set's changed rows to its table, in a transaction of its own on a data connection
 * of the webbase. The table's business objects take part: beforeTableChange before the first
 * row; rowDeleted, rowModified or rowInserted before each row is written (a listener may change
 * the row's values or abort the transaction); afterTableChange on commit, aborted on rollback.
 * A row is found by the table's primary key, else by all its values as read. An inserted row
 * takes the key made for the table's auto-increment column on commit.
 */
class AmbryUpdateRequest implements AgiDataUpdateRequest
{
    /**
     * Shared by all requests and incremented under the class lock, so each transaction gets its
     * own id, starting at 1.
     */
    private static int s_lastTransactionID = 0;

    private final AmbryWebbase m_webbase;
    private final String m_table;
    private final AgiSession m_session;
    private final String[] m_names;
    private final AgiDataRow[] m_oldRows;
    private final AgiDataRow[] m_newRows;
    /**
     * Parallel to m_newRows; an entry is set only for an inserted row whose insert returned a
     * generated key.
     */
    private final Object[] m_keys;
    private AgConnection m_conn;
    private AgiTable m_listeners;
    private TableEventProgress m_progress;

    AmbryUpdateRequest(AmbryWebbase webbase, String table, AgiSession session, AgiBandDescriptor band,
                       AgiDataRow[] oldRows, AgiDataRow[] newRows)
    {
        m_webbase = webbase;
        m_table = table;
        m_session = session;
        // Column names in band order; every value array and the SQL column lists use these same
        // indexes.
        m_names = new String[band.getColumnCount()];
        for (int i = 0; i < m_names.length; i++)
            m_names[i] = band.getColumnName(i);
        m_oldRows = oldRows;
        m_newRows = newRows;
        m_keys = new Object[newRows.length];
    }

    private static synchronized int nextTransactionID()
    {
        return ++s_lastTransactionID;
    }

    public void write()
        throws AgoUnrecoverableSystemException, AgoInvalidDataException, AgoDataConcurrencyException
    {
        try {
            m_conn = m_webbase.getDataConn();
            m_conn.startTransaction();
            // Without a session no listeners run, which also keeps rowData, which reads the
            // session's principal, from being called.
            AgiDatabase db = (null == m_session) ? null : m_session.getAgiServer().getDatabase(m_webbase.getDBName());
            m_listeners = (null == db) ? null : db.getTable(m_table);
            if (null != m_listeners)
                m_progress = m_listeners.fireBeforeTableListeners(nextTransactionID(), m_conn);
            for (int i = 0; i < m_newRows.length; i++) {
                Object[] old = (null == m_oldRows[i]) ? null : values(m_oldRows[i]);
                Object[] now = (null == m_newRows[i]) ? null : values(m_newRows[i]);
                // Each listener fires before its statement, so values it changes in the row's
                // array are the ones the SQL writes, and an abort stops the loop before the row is
                // touched.
                if (null == now) {
                    if (null != m_progress)
                        m_listeners.fireTableListeners(m_progress, AgiTableEventProducer.TABLE_METHOD_DELETE, rowData(old));
                    delete(old);
                } else if (null == old) {
                    if (null != m_progress)
                        m_listeners.fireTableListeners(m_progress, AgiTableEventProducer.TABLE_METHOD_INSERT, rowData(now));
                    m_keys[i] = insert(now);
                } else {
                    if (null != m_progress)
                        m_listeners.fireModifyTableListeners(m_progress, rowData(old), rowData(now));
                    update(old, now);
                }
            }
        } catch (SQLException x) {
            // A failure leaves m_conn held and the transaction open; a following rollback ends and
            // releases them.
            throw new AgoSystemDatabaseException(x, m_table + ": " + x.getMessage());
        } catch (TransactionAbortedException x) {
            throw new AgoInvalidDataException(x, x.getMessage());
        }
    }

    public void commit() throws AgoUnrecoverableSystemException
    {
        try {
            m_conn.commitTransaction();
        } catch (SQLException x) {
            throw new AgoSystemDatabaseException(x, m_table + ": " + x.getMessage());
        }
        // Each column marked _AutoInc in the schema gets the row's generated key, and with no
        // schema entry nothing is copied. Example: row 2 inserted with key 57, with column 0
        // auto-increment, gives m_newRows[2].setData(0, 57).
        AgMetaData table = m_webbase.getTableMeta(m_table);
        for (int col = 0; null != table && col < m_names.length; col++) {
            AgMetaData column = table.findChild("COLUMN", "Name", m_names[col]);
            if (null == column || !column.getBooleanValue("_AutoInc", false))
                continue;
            for (int i = 0; i < m_keys.length; i++)
                if (null != m_keys[i])
                    m_newRows[i].setData(col, m_keys[i]);
        }
        end(AgiTableEventProducer.TABLE_METHOD_AFTER);
    }

    public void rollback()
    {
        // Nothing to undo when write never got a connection, or when end already ran and cleared
        // m_conn.
        if (null == m_conn)
            return;
        m_conn.abortTransaction();
        end(AgiTableEventProducer.TABLE_METHOD_ABORT);
    }

    private void end(int method)
    {
        try {
            if (null != m_progress)
                m_listeners.fireTableListeners(m_progress, method, null);
        } catch (TransactionAbortedException x) {
            // the transaction has ended; there is nothing left to abort
        } finally {
            // Cleared in finally so a listener failure still releases the connection, and a later
            // rollback finds nothing to end.
            m_progress = null;
            m_webbase.releaseDataConn(m_conn);
            m_conn = null;
        }
    }

    private Object[] values(AgiDataRow row)
    {
        Object[] values = new Object[m_names.length];
        for (int i = 0; i < values.length; i++)
            values[i] = row.getData(i);
        return values;
    }

    /** The row as the listeners see it; the values they change are those written. */
    private AgaRowData rowData(Object[] values)
    {
        // No band, key or present flags, so every column counts as present.
        AmbryUpdateRow row = new AmbryUpdateRow(m_session.getPrincipal(), null, null, null, values);
        return new AgaRowData(new AgentRowDataStore(row, m_names));
    }

    /** Inserts the row and returns the key the database made for it, null when it made none. */
    private Object insert(Object[] now) throws SQLException
    {
        // Only non-null values are listed, so columns left null take whatever the database gives
        // them. Example: columns (ID, NAME, AGE) and values {null, Ann, 30} give INSERT INTO T
        // (NAME, AGE) VALUES (?, ?).
        StringBuffer sql = new StringBuffer("INSERT INTO ").append(m_table).append(" (");
        StringBuffer marks = new StringBuffer();
        Vector args = new Vector();
        for (int i = 0; i < now.length; i++) {
            if (null == now[i])
                continue;
            sql.append(args.isEmpty() ? "" : ", ").append(m_names[i]);
            marks.append(args.isEmpty() ? "?" : ", ?");
            args.addElement(now[i]);
        }
        sql.append(") VALUES (").append(marks).append(')');
        PreparedStatement statement = m_conn.prepareStatement(sql.toString(), Statement.RETURN_GENERATED_KEYS);
        try {
            for (int i = 0; i < args.size(); i++)
                statement.setObject(i + 1, args.elementAt(i));
            statement.executeUpdate();
            ResultSet keys = statement.getGeneratedKeys();
            // The first column of the first generated-key row, or null when the driver returns
            // none.
            return keys.next() ? keys.getObject(1) : null;
        } finally {
            statement.close();
        }
    }

    /**
     * Only changed columns are set, compared with equals and with null matching null; with no
     * change, no statement runs. Example: old {1, Ann, 30}, new {1, Ann, 31} and primary key ID
     * give UPDATE T SET AGE = ? WHERE ID = ? with arguments 31, 1.
     */
    private void update(Object[] old, Object[] now) throws SQLException, AgoDataConcurrencyException
    {
        StringBuffer sql = new StringBuffer("UPDATE ").append(m_table).append(" SET ");
        Vector args = new Vector();
        for (int i = 0; i < now.length; i++) {
            if (null == old[i] ? null == now[i] : old[i].equals(now[i]))
                continue;
            sql.append(args.isEmpty() ? "" : ", ").append(m_names[i]).append(" = ?");
            args.addElement(now[i]);
        }
        // where appends its arguments after the SET values, matching the order of the ? marks; any
        // count but one means another writer changed or removed the row.
        if (!args.isEmpty() && 1 != execute(where(sql, old, args), args))
            throw new AgoDataConcurrencyException(m_table + ": the row was changed or deleted meanwhile");
    }

    private void delete(Object[] old) throws SQLException, AgoDataConcurrencyException
    {
        Vector args = new Vector();
        // As in update, the old values must match exactly one row.
        if (1 != execute(where(new StringBuffer("DELETE FROM ").append(m_table), old, args), args))
            throw new AgoDataConcurrencyException(m_table + ": the row was changed or deleted meanwhile");
    }

    /** Appends the condition that finds the row read as old. */
    private StringBuffer where(StringBuffer sql, Object[] old, Vector args)
    {
        // With a PRIMARYKEY entry, only its _Columns go into the condition, matched
        // case-sensitively; without one, every column does. A null old value becomes IS NULL with
        // no argument, so args stay aligned with the ? marks.
        AgMetaData table = m_webbase.getTableMeta(m_table);
        AgMetaData pkey = (null == table) ? null : table.findChild("PRIMARYKEY", null, null);
        String[] keys = (null == pkey) ? null : pkey.getStringArrayValue("_Columns");
        String and = " WHERE ";
        for (int i = 0; i < m_names.length; i++) {
            if (null != keys && !java.util.Arrays.asList(keys).contains(m_names[i]))
                continue;
            sql.append(and).append(m_names[i]).append((null == old[i]) ? " IS NULL" : " = ?");
            if (null != old[i])
                args.addElement(old[i]);
            and = " AND ";
        }
        return sql;
    }

    /**
     * Returns the affected row count that update and delete check.
     */
    private int execute(StringBuffer sql, Vector args) throws SQLException
    {
        PreparedStatement statement = m_conn.prepareStatement(sql.toString());
        try {
            for (int i = 0; i < args.size(); i++)
                statement.setObject(i + 1, args.elementAt(i));
            return statement.executeUpdate();
        } finally {
            statement.close();
        }
    }
}
