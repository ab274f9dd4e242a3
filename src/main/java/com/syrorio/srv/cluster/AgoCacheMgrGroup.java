/*
 * Keeps a named group of cache managers: the group row is in AgCacheMgrGroup and each manager row
 * in AgCacheMgr, joined by CMGroupID. AgoGroup does the searching, deleting and metadata, while
 * this class gives it the SELECT text, fromRow and AgoCacheMgr as the member type. Managers are
 * read on lookup only when asked for; otherwise m_members stays null.
 */
package com.syrorio.srv.cluster;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A group of cache managers (tables AgCacheMgrGroup and AgCacheMgr).
 */
public class AgoCacheMgrGroup extends AgoGroup
{
    private static final String s_SELECT = "SELECT CMGroupID, CMGroupName FROM AgCacheMgrGroup";
    private static final String s_SELECT_NAME = s_SELECT + " WHERE CMGroupName = ?";

    public AgoCacheMgrGroup(int groupID, String name)
    {
        super(groupID, name);
    }

    /** Stores a new group, without managers; tableMeta is the AgCacheMgrGroup table's. */
    public static AgoCacheMgrGroup create(AgConnection dbConn, String name, AgMetaData tableMeta) throws SQLException
    {
        // The id is the auto-increment value the database gave the new row; the empty table lets
        // add and getMetaData work without a read.
        AgoCacheMgrGroup group = new AgoCacheMgrGroup(insert(dbConn, tableMeta, new String[] { "CMGroupName" }, name), name);
        group.m_members = new Hashtable();
        return group;
    }

    /**
     * Needs m_members: a group from lookup(dbConn, false) has none, so put would fail after the
     * row is stored.
     */
    public AgoCacheMgr add(AgConnection dbConn, String host, int port) throws SQLException
    {
        AgoCacheMgr mgr = new AgoCacheMgr(m_id, host, port);
        mgr.insert(dbConn);
        m_members.put(mgr.getName(), mgr);
        return mgr;
    }

    /** Deletes the group and its managers; false when no group had the id. */
    public static boolean delete(AgConnection dbConn, int groupID) throws SQLException
    {
        // Manager rows are deleted first, then the group row.
        return deleteGroup(dbConn, "AgCacheMgrGroup", "AgCacheMgr", "CMGroupID", groupID);
    }

    public static Hashtable lookup(AgConnection dbConn, boolean withMgrs) throws SQLException
    {
        return lookup(dbConn, s_SELECT, withMgrs, AgoCacheMgrGroup::fromRow);
    }

    public static AgoCacheMgrGroup lookup(AgConnection dbConn, String name) throws SQLException
    {
        return (AgoCacheMgrGroup)first(lookup(dbConn, s_SELECT_NAME, true, AgoCacheMgrGroup::fromRow, name));
    }

    private static AgoGroup fromRow(Object[] row)
    {
        // Column 0 is the id and column 1 the name, in the order s_SELECT lists them.
        return new AgoCacheMgrGroup(intValue(row[0]), (String)row[1]);
    }

    protected Hashtable lookupMembers(AgConnection dbConn) throws SQLException
    {
        return AgoCacheMgr.lookup(dbConn, m_id);
    }

    protected AgMetaData getMemberMetaData(Object member)
    {
        return ((AgoCacheMgr)member).getMetaData();
    }

    public AgMetaData getMetaData()
    {
        // Walks m_members, so the managers must have been read or created first.
        return getMetaData("CacheMgrGroup");
    }
}
