/*
 * Reads, creates and deletes load manager groups through the inherited AgoGroup helpers, supplying
 * its own SQL, row mapping, member lookup and metadata. A group row carries its id, name and the
 * id of its dispatcher group. Its members are AgoLoadMgr rows found by group id and kept in
 * m_members, keyed by name.
 */
package com.syrorio.srv.loadmgr;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.cluster.AgoGroup;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * A group of load managers (tables AgLoadMgrGroup and AgLoadMgr) and the dispatcher group whose
 * dispatchers its load managers balance.
 */
public class AgoLoadMgrGroup extends AgoGroup
{
    private static final String s_SELECT = "SELECT LMGroupID, LMGroupName, DispatcherGroupID FROM AgLoadMgrGroup";
    /**
     * Selects by name as a bound parameter; lookup(dbConn, name) uses it.
     */
    private static final String s_SELECT_NAME = s_SELECT + " WHERE LMGroupName = ?";

    private int m_dispatcherGroupID;

    public AgoLoadMgrGroup(int groupID, String name, int dispatcherGroupID)
    {
        super(groupID, name);
        m_dispatcherGroupID = dispatcherGroupID;
    }

    /** Stores a new group, without load managers; tableMeta is the AgLoadMgrGroup table's. */
    public static AgoLoadMgrGroup create(AgConnection dbConn, String name, int dispatcherGroupID, AgMetaData tableMeta)
        throws SQLException
    {
        // The id the insert helper returns becomes the group's id.
        int id = insert(dbConn, tableMeta, new String[] { "LMGroupName", "DispatcherGroupID" }, name, dispatcherGroupID);
        AgoLoadMgrGroup group = new AgoLoadMgrGroup(id, name, dispatcherGroupID);
        // A new group has no members yet, so it starts with an empty table that add can fill.
        group.m_members = new Hashtable();
        return group;
    }

    public AgoLoadMgr add(AgConnection dbConn, String host, int port) throws SQLException, IOException, NotBoundException
    {
        // The load manager is stored with this group's id and then keyed by its name in m_members.
        AgoLoadMgr mgr = new AgoLoadMgr(m_id, host, port);
        mgr.insert(dbConn);
        m_members.put(mgr.getName(), mgr);
        return mgr;
    }

    /** Deletes the group and its load managers; false when no group had the id. */
    public static boolean delete(AgConnection dbConn, int groupID) throws SQLException
    {
        return deleteGroup(dbConn, "AgLoadMgrGroup", AgoLoadMgr.s_TabLoadMgr, AgoLoadMgr.s_ColLMGroupID, groupID);
    }

    public static Hashtable lookup(AgConnection dbConn, boolean withMgrs) throws SQLException
    {
        return lookup(dbConn, s_SELECT, withMgrs, AgoLoadMgrGroup::fromRow);
    }

    public static AgoLoadMgrGroup lookup(AgConnection dbConn, String name) throws SQLException
    {
        // Members are loaded too; the first group of the result is returned.
        return (AgoLoadMgrGroup)first(lookup(dbConn, s_SELECT_NAME, true, AgoLoadMgrGroup::fromRow, name));
    }

    private static AgoGroup fromRow(Object[] row)
    {
        // Columns by position in s_SELECT's order: id, name, dispatcher group id.
        return new AgoLoadMgrGroup(intValue(row[0]), (String)row[1], intValue(row[2]));
    }

    protected Hashtable lookupMembers(AgConnection dbConn) throws Exception
    {
        return AgoLoadMgr.lookup(dbConn, m_id);
    }

    protected AgMetaData getMemberMetaData(Object member)
    {
        AgoLoadMgr mgr = (AgoLoadMgr)member;
        // Each member is described by its name, host and port.
        AgMetaData meta = new AgMetaData("LoadMgr");
        meta.setValue("Name", mgr.getName());
        meta.setValue("Host", mgr.getHost());
        meta.setValue("Port", mgr.getPort());
        return meta;
    }

    public AgMetaData getMetaData()
    {
        AgMetaData meta = getMetaData("LoadMgrGroup");
        meta.setValue("DispatcherGroupID", m_dispatcherGroupID);
        return meta;
    }
}
