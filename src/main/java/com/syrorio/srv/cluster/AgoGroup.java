package com.syrorio.srv.cluster;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.Function;

/**
 * A named group of the cluster settings kept in the system database: a cluster and its servers,
 * or a group of cache, load or dispatcher managers. The group's row gets an auto-increment id
 * from the database, and each member's row carries that id. Members are kept by their name, the
 * lower-cased host, ":" and the port.
 */
public abstract class AgoGroup
{
    protected int m_id;
    protected String m_name;
    /** The members by name; null until they are read. */
    protected Hashtable m_members;

    protected AgoGroup(int id, String name)
    {
        m_id = id;
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    /** The member rows of this group, by name. */
    protected abstract Hashtable lookupMembers(AgConnection dbConn) throws Exception;

    /** One member as metadata. */
    protected abstract AgMetaData getMemberMetaData(Object member);

    /** The group as metadata: Name and Id, then a child per member. */
    protected AgMetaData getMetaData(String type)
    {
        AgMetaData meta = new AgMetaData(type);
        meta.setValue("Name", m_name);
        meta.setValue("Id", m_id);
        for (Enumeration e = m_members.elements(); e.hasMoreElements();)
            meta.appendTail(getMemberMetaData(e.nextElement()));
        return meta;
    }

    /** The name a member is kept under. */
    public static String getMemberName(String host, int port)
    {
        return host.toLowerCase() + ":" + port;
    }

    /**
     * Inserts a row with the platform's INSERT for the table (tableMeta, from the system
     * database's schema) and returns the auto-increment value the database gave it.
     */
    public static int insert(AgConnection dbConn, AgMetaData tableMeta, String[] colNames, Object... values)
        throws SQLException
    {
        String[] marks = new String[colNames.length];
        java.util.Arrays.fill(marks, "?");
        try {
            if (1 != update(dbConn, PvDatabase.generateInsert(dbConn, colNames, marks, tableMeta), values))
                throw new SQLException("No row inserted for " + tableMeta.getNameProperty());
            return PvDatabase.getAutoIncrValue(dbConn, tableMeta);
        } catch (SQLException x) {
            throw x;
        } catch (Exception x) {
            throw new SQLException(x.toString());
        }
    }

    /** Runs an INSERT, UPDATE or DELETE with its parameters; the number of rows it changed. */
    public static int update(AgConnection dbConn, String sql, Object... params) throws SQLException
    {
        PreparedStatement stmt = prepare(dbConn, sql, params);
        try {
            return stmt.executeUpdate();
        } finally {
            stmt.close();
        }
    }

    /** The rows a SELECT with its parameters returns, each as the array of its columns. */
    public static Vector query(AgConnection dbConn, String sql, Object... params) throws SQLException
    {
        Vector rows = new Vector();
        PreparedStatement stmt = prepare(dbConn, sql, params);
        try {
            ResultSet rs = stmt.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++)
                    row[i] = rs.getObject(i + 1);
                rows.addElement(row);
            }
            rs.close();
        } finally {
            stmt.close();
        }
        return rows;
    }

    /** A column value as an int; -1 for NULL. */
    public static int intValue(Object value)
    {
        return (null == value) ? -1 : ((Number)value).intValue();
    }

    private static PreparedStatement prepare(AgConnection dbConn, String sql, Object[] params) throws SQLException
    {
        PreparedStatement stmt = dbConn.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            if (null == params[i])
                stmt.setNull(i + 1, Types.VARCHAR);
            else
                stmt.setObject(i + 1, params[i]);
        }
        return stmt;
    }

    /**
     * The groups the SELECT (id and name first) finds, by name, each made from its row by make;
     * with their members when withMembers.
     */
    protected static Hashtable lookup(AgConnection dbConn, String sql, boolean withMembers,
        Function<Object[], AgoGroup> make, Object... params) throws SQLException
    {
        Hashtable groups = new Hashtable();
        for (Enumeration e = query(dbConn, sql, params).elements(); e.hasMoreElements();) {
            AgoGroup group = make.apply((Object[])e.nextElement());
            if (withMembers)
                group.readMembers(dbConn);
            groups.put(group.getName(), group);
        }
        return groups;
    }

    /** Deletes a group's member rows and its row; false when no group had the id. */
    protected static boolean deleteGroup(AgConnection dbConn, String groupTable, String memberTable, String idColumn,
        int id) throws SQLException
    {
        update(dbConn, "DELETE FROM " + memberTable + " WHERE " + idColumn + " = ?", id);
        return 1 == update(dbConn, "DELETE FROM " + groupTable + " WHERE " + idColumn + " = ?", id);
    }

    /** The one group of a lookup by name, or null. */
    protected static AgoGroup first(Hashtable groups)
    {
        Enumeration e = groups.elements();
        return e.hasMoreElements() ? (AgoGroup)e.nextElement() : null;
    }

    protected void readMembers(AgConnection dbConn) throws SQLException
    {
        try {
            m_members = lookupMembers(dbConn);
        } catch (SQLException x) {
            throw x;
        } catch (Exception x) {
            throw new SQLException(x.toString());
        }
    }
}
