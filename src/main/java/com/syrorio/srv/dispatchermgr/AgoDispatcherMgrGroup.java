/*
 * Stores and loads dispatcher groups: one row per group in AgDispatcherMgrGrp and its dispatchers
 * in AgDispatcherMgr, linked by DMGroupID. create stores a group and add stores its dispatchers.
 * The two lookups read groups back through the shared AgoGroup query helper, with fromRow turning
 * each selected row into a group and lookupMembers loading that group's dispatchers.
 */
package com.syrorio.srv.dispatchermgr;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.cluster.AgoGroup;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A group of dispatchers (tables AgDispatcherMgrGrp and AgDispatcherMgr).
 */
public class AgoDispatcherMgrGroup extends AgoGroup
{
    private static final String s_SELECT = "SELECT DMGroupID, DMGroupName FROM AgDispatcherMgrGrp";
    /**
     * Selects the same columns as s_SELECT, so fromRow reads rows from either query; the name is
     * the query's one parameter.
     */
    private static final String s_SELECT_NAME = s_SELECT + " WHERE DMGroupName = ?";

    public AgoDispatcherMgrGroup(int groupID, String name)
    {
        super(groupID, name);
    }

    /** Stores a new group, without dispatchers; tableMeta is the AgDispatcherMgrGrp table's. */
    public static AgoDispatcherMgrGroup create(AgConnection dbConn, String name, AgMetaData tableMeta) throws SQLException
    {
        // The group's id is the one insert returns for the new row. Members start as an empty
        // table, so add can put into it without reading the database.
        AgoDispatcherMgrGroup group = new AgoDispatcherMgrGroup(insert(dbConn, tableMeta, new String[] { "DMGroupName" }, name), name);
        group.m_members = new Hashtable();
        return group;
    }

    public AgoDispatcherMgr add(AgConnection dbConn, String host, int registryPort, int httpRt, int httpDes,
        int httpAdmin, int httpsRt, int httpsDes, int httpsAdmin, int httpsdRt, int httpsdDes, int httpsdAdmin)
        throws SQLException
    {
        AgoDispatcherMgr mgr = new AgoDispatcherMgr(m_id, host, registryPort, httpRt, httpDes, httpAdmin, httpsRt,
            httpsDes, httpsAdmin, httpsdRt, httpsdDes, httpsdAdmin);
        mgr.insert(dbConn);
        // Keyed by getName (lower-cased host, ":" and registry port), the same key
        // AgoDispatcherMgr.lookup uses. A second add at the same host and port replaces the first
        // entry in this table.
        m_members.put(mgr.getName(), mgr);
        return mgr;
    }

    /** Deletes the group and its dispatchers; false when no group had the id. */
    public static boolean delete(AgConnection dbConn, int groupID) throws SQLException
    {
        return deleteGroup(dbConn, "AgDispatcherMgrGrp", "AgDispatcherMgr", "DMGroupID", groupID);
    }

    public static Hashtable lookup(AgConnection dbConn, boolean withMgrs) throws SQLException
    {
        return lookup(dbConn, s_SELECT, withMgrs, AgoDispatcherMgrGroup::fromRow);
    }

    public static AgoDispatcherMgrGroup lookup(AgConnection dbConn, String name) throws SQLException
    {
        // first picks one group from what the name query returns.
        return (AgoDispatcherMgrGroup)first(lookup(dbConn, s_SELECT_NAME, true, AgoDispatcherMgrGroup::fromRow, name));
    }

    private static AgoGroup fromRow(Object[] row)
    {
        // row[0] is DMGroupID and row[1] is DMGroupName, in the column order of s_SELECT.
        return new AgoDispatcherMgrGroup(intValue(row[0]), (String)row[1]);
    }

    protected Hashtable lookupMembers(AgConnection dbConn) throws SQLException
    {
        // Reads the dispatchers stored under this group's id, keyed by their names.
        return AgoDispatcherMgr.lookup(dbConn, m_id);
    }

    protected AgMetaData getMemberMetaData(Object member)
    {
        return ((AgoDispatcherMgr)member).getMetaData();
    }

    public AgMetaData getMetaData()
    {
        return getMetaData("DispatcherMgrGroup");
    }
}
