package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class manages agent entries and their contents in the database.
 */
public class AgentHelper extends TableHelper
{
   /** Agent table name */
   public static final String agentTableName = "AgAgents";

   /** Query for distinct agent 'Type' values */
   private static final String s_QUERY_AGENT_TYPES =
      "SELECT DISTINCT Type FROM " + agentTableName;
   /** Query for agent id's */
   private static final String s_QUERY_AGENT_IDS =
      "SELECT Resource_SID FROM " + agentTableName +
      " where Type <> 'NonTriggeredBusObj'";
   /** Query for agent id's by Type */
   private static final String s_QUERY_AGENT_IDS_BY_TYPE =
      "SELECT Resource_SID FROM " + agentTableName +
      " WHERE Type=?";
   /** Query for agent id by Name */
   private static final String s_QUERY_AGENT_IDS_BY_NAME =
      "SELECT Resource_SID FROM " + agentTableName +
      " WHERE Name=?";
   /** Query agent meta data by Name */
   private static final String s_QUERY_AGENT_META_BY_NAME =
      "SELECT AgMetaData FROM " + agentTableName +
      " WHERE Name=?";
   /** Query agent meta data by SID */
   private static final String s_QUERY_AGENT_META_BY_ID =
      "SELECT AgMetaData FROM " + agentTableName +
      " WHERE Resource_SID=?";
   /** Query an agent SID */
   private static final String s_QUERY_ID =
      "SELECT Resource_SID FROM " + agentTableName +
      " WHERE Resource_SID=?";
    
/** Insert a single agent */
   private static final String s_INSERT_AGENTS =
      "INSERT INTO " + agentTableName +
      " (Resource_SID, Name, Type)" +
      " VALUES (?, ?, ?)";

    /**
     * Only Type is rewritten; Name is left as inserted.
     */
    private static final String s_UPDATE_AGENT =
        "UPDATE " + agentTableName +
        " SET Type = ?" +
        " WHERE Resource_SID = ?";

    /** Update String for updateMetaData */
    private static final String s_UPDATE_METADATA =
        "UPDATE " + agentTableName +
        " SET AgMetaData = ?" +
        " where Resource_SID = ?";

    /** Delete an agent definition given SID */
    private static final String s_DELETE_AGENTS_BY_ID =
        "DELETE FROM " + agentTableName +
        " WHERE Resource_SID=?";

    public String getHelperName()
    {
      return getClass().getName();
    }

    /*******************************************************************
	 *
	 * Query operations
	 *
	 *******************************************************************/

    /**
	 * Run a query to enumerate all distinct agent types.
	 * @param dbh AgConnection
	 * @return Enumeration
	 */
    public static final Enumeration enumerateAgentTypes(
        AgConnection dbh)
	{
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  Vector types = new Vector();

	  try {
	    dbstmt = dbh.prepareStatement(s_QUERY_AGENT_TYPES);
	    try {
	      rs = dbstmt.executeQuery();
	      while (rs.next()) {
	        types.addElement(new String(rs.getString(1)));
	      }
	    } finally {
          if (rs != null)
	        rs.close();
	      if (dbstmt != null)
	        dbstmt.close();
        }
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	traceSQLException("AgentHelper.enumerateAgentTypes()", x);
	// Null means the query failed; an empty table gives an empty enumeration instead.
	return null;
      }
	  return types.elements();
   }

	/**
	 * Run a query to enumerate all agent ids, except those of
	 * type 'NonTriggeredBusObj'
	 * @param dbh A connection handle
	 * @return Enumeration of ids
	 */
   public static final Enumeration enumerateAgents(AgConnection dbh)
   {
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  Vector agents = new Vector();

	  try {
	    dbstmt = dbh.prepareStatement(s_QUERY_AGENT_IDS);
	    try {
	      rs = dbstmt.executeQuery();
	      while (rs.next()) {
	        // getInt returns 0 for an SQL NULL id.
	        agents.addElement(new Integer(rs.getInt(1)));
	      }
	    } finally {
          if (rs != null)
	        rs.close();
	      if (dbstmt != null)
	        dbstmt.close();
        }
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	traceSQLException("AgentHelper.enumerateAgents()", x);
	return null;
      }
	  return agents.elements();
   }

   /**
	 * Run the query to enumerate agents of specified type
	 * @param dbh Connection handle
	 * @param type Agent type
	 * @return Enumeration of ids
	 */
   public static final Enumeration enumerateAgents(
        AgConnection dbh, String type)
   {
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  Vector agents = new Vector();

	  try {
	    dbstmt = dbh.prepareStatement(s_QUERY_AGENT_IDS_BY_TYPE);
	    try {
	      // A null type binds as NULL, and "Type=NULL" matches no rows, so the result is empty.
	      dbstmt.setString(1, type);
	      rs = dbstmt.executeQuery();
	      while (rs.next()) {
	        agents.addElement(new Integer(rs.getInt(1)));
	      }
	    } finally {
          if (rs != null)
	        rs.close();
	      if (dbstmt != null)
	        dbstmt.close();
        }
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	traceSQLException(
		"AgentHelper.enumerateAgents(" + type + ")", x);
	return null;
      }
	  return agents.elements();
   }

	/**
	 * Run a query to look up an agent id
	 * @param dbh A connection handle
	 * @param name The agent name
	 * @return An agent id, or -1 if not found
	 */
   public static int lookupAgentID(AgConnection dbh, String name)
   {
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  try {
        dbstmt = dbh.prepareStatement(s_QUERY_AGENT_IDS_BY_NAME);
	    try {
	      dbstmt.setString(1, name);
	      rs = dbstmt.executeQuery();
	      // If several agents share the name, only the first returned row is used.
	      if (rs.next()) {
	        return rs.getInt(1);
	      }
	    } finally {
          if (rs != null)
	        rs.close();
	      if (dbstmt != null)
	        dbstmt.close();
         }
      } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	traceSQLException(
		"AgentHelper.lookupAgentID(" + name + ")", x);
      }
      // -1 is returned both when no row matches and after an SQLException.
      return -1;
   }

   /**
	 * Run a query to retrieve an agent's meta data
	 * @param dbh A connection handle
	 * @param name The agent name
	 * @return ContentHelper
	 */
   public static ContentHelper getAgentMetaData(AgConnection dbh,
            String name)
      throws SQLException
   {
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  try {
	    // A missing name yields -1, which is passed to ContentHelper.getContents as is.
	    int id = lookupAgentID(dbh, name);
	    ContentHelper ch = ContentHelper.getContents(dbh, id);
	    if (ch == null)
	       return null;
	    return ch;
	  } catch (IOException x) {
	  // Traced, give no such metadata response
		xTrace("** IOException - AgentHelper.getAgentMetaData(" +
			name + ") " + x.getMessage());
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException(
		"AgentHelper.getAgentMetaData(" + name + ")", x);
      }
      // Reached after an IOException or a handled SQLException; the caller sees null, the same as
      // for no metadata.
      return null;
   }

   /**
	 * Run a query to retrieve an agent's meta data
	 * @param dbh A connection handle
	 * @param id The agent id.
	 * @return ContentHelper
	 */
   public static ContentHelper getAgentMetaData(AgConnection dbh,
            int id)
      throws SQLException
   {
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  try {
	    ContentHelper ch =
		    ContentHelper.getContents(dbh, id);
	    if (ch == null)
	       return null;
	    return ch;
	    } catch (IOException x) {
		// An IOException is only traced and reported as no metadata.
		xTrace("** IOException - AgentHelper.getAgentMetaData(" +
			id + ") " + x.getMessage());
		return null;
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException(
		"AgentHelper.getAgentMetaData(" + id + ")", x);
      }
      return null;
   }

	/**
	 * Run a query to see if the agent id is active
	 * @param dbh A connection handle
	 * @param id The agent id
	 * @return boolean
	 */
   public static boolean checkAgentExists(AgConnection dbh, int id)
   {
	  PreparedStatement dbstmt = null;
	  ResultSet rs = null;
	  try {
        dbstmt = dbh.prepareStatement(s_QUERY_ID);
	    try {
	      dbstmt.setInt(1, id);
	      rs = dbstmt.executeQuery();
	      if (rs.next()) {
	        return true;
	      }
	    } finally {
          if (rs != null)
	        rs.close();
	      if (dbstmt != null)
	        dbstmt.close();
        }
      } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	traceSQLException(
		"AgentHelper.checkAgentExists(" + id + ")", x);
      }
      // False is returned both for a missing agent and after an SQLException.
      return false;
   }

   /*******************************************************************
	 *
	 * Update operations
	 *
	 *******************************************************************/

   /**
	 * Run a statement to insert an agent into the database.
	 * @param dbh A connection handle
	 * @param id Agent ID
	 * @param name Agent Name
	 * @param type Agent Type
	 * @param in An InputStream containing agent meta data
	 * @return status
	 */
   public static boolean insertAgent(AgConnection dbh, int id,
	  String name, String type, InputStream in)
	 throws IOException,
		SQLException
   {
	  PreparedStatement dbstmt = null;
	  boolean doAbort = false;
	  boolean status = false;

	  try {
	dbh.startTransaction();
	// Set right after the transaction starts, so any exit before the commit below rolls back in
	// finally.
	doAbort = true;

        dbstmt = dbh.prepareStatement(s_INSERT_AGENTS);
	    dbstmt.setInt(1, id);
	    dbstmt.setString(2, name);
	    dbstmt.setString(3, type);
	    // Only exactly one inserted row moves on to the contents; otherwise the transaction is
	    // aborted and false is returned.
	    if (1 == dbstmt.executeUpdate()) {
	      // Closed and nulled here so the finally block does not close it again.
	      dbstmt.close(); dbstmt = null;
	      ContentHelper ch = null;
	      try {
		ByteBufferInputStream bbin = null;
		// A ByteBufferInputStream is used as is; any other stream is wrapped in an AgByteBuffer so
		// its size can be passed to init.
		if (in instanceof ByteBufferInputStream) {
		  bbin = (ByteBufferInputStream) in;
		} else {
		  bbin = new ByteBufferInputStream(new AgByteBuffer(in));
		}
		ch = ContentHelper.init(
			dbh, id, bbin.size(), bbin);
	      } catch (ClassCastException x) {
		ch = ContentHelper.init(dbh, id, in);
	      }
	      // The agent row and its contents commit together or not at all.
	      if (ch.insertContents(dbh)) {
		dbh.commitTransaction();
		doAbort = false;
		status = true;
	      }
	    }
	  } catch (SQLException x) {
		  System.out.println(x);
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException("AgentHelper.insertAgent(" +
		name + ", " + type + ")", x);
      } catch (IOException x) {
	xTrace("** IOException - AgentHelper.insertAgent(" +
		name + ", " + type + ") " + x.getMessage());
	// Rethrown after tracing; the finally block still aborts the transaction.
	throw x;
      } finally {
	if( null != dbstmt ) dbstmt.close();
	// The statement is closed before the abort.
	if( doAbort ) dbh.abortTransaction();
      }
	  return status;
   }

   /**
	 * Run a statement to insert an agent into the database, taking
	 * the agent name and type from its meta data.
	 * @param dbh A connection handle
	 * @param id Agent ID
	 * @param in An InputStream containing agent meta data
	 * @return status status=false if Name or Type is missing
	 */
    public static boolean insertAgent(AgConnection dbh, int id, InputStream in)
        throws
            IOException,
            SQLException
    {
        AgMetaData meta;
        String name, type;
        int flags;

        meta = MetaDataParser.fromStreamNE(in);
        // Name and Type are both required; without either, nothing is written and false is
        // returned.
        if ((name = meta.getStringValue("Name", null)) == null)
        {
            xTrace("Agent AgMetaData doesn't include Name property.");
            return false;
        }
        if ((type = meta.getStringValue("Type", null)) == null)
        {
            xTrace("Agent AgMetaData doesn't include Type property.");
            return false;
        }

        flags = 0;
        in = MetaDataStreamer.toInputStream(meta, null, flags);
        return insertAgent(dbh, id, name, type, in);
    }
    /**
	 * Run a statement to insert an agent into the database.
	 * @param dbh A connection handle
	 * @param id Agent ID
	 * @param name Agent Name
	 * @param type Agent Type
	 * @return status
	 */
   public static boolean insertAgent(AgConnection dbh, int id,
	  String name, String type)
		 throws SQLException
   {
	  // Inserts only the agent row, with no contents and no transaction of its own.
	  PreparedStatement dbstmt = null;
	  boolean status = false;

	  try {
        dbstmt = dbh.prepareStatement(s_INSERT_AGENTS);
	    dbstmt.setInt(1, id);
	    dbstmt.setString(2, name);
	    dbstmt.setString(3, type);
	    status = (1 == dbstmt.executeUpdate());
	  } catch (SQLException x) {
		  System.out.println(x);
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException("AgentHelper.insertAgent(" +
		name + ", " + type + ")", x);
      } finally {
	if( null != dbstmt ) dbstmt.close();
      }
	  return status;
   }

    /**
    * Run a statement to update an agent in the database.
    *
    * @param dbh A connection handle
    * @param id Agent ID
    * @param type Agent Type
    * @param in An InputStream containing agent meta data
    * @return status
    */
    public static boolean updateAgent(AgConnection dbh, int id, String type,
        InputStream in)
        throws
            IOException,
            SQLException
    {
        PreparedStatement dbstmt = null;
	  boolean doAbort = false;
	  boolean status = false;

	  try {
	dbh.startTransaction();
	doAbort = true;

        dbstmt = dbh.prepareStatement(s_UPDATE_AGENT);
	    dbstmt.setString(1, type);
	    dbstmt.setInt(2, id);

	    // Zero rows, for an unknown id, means no content update; the transaction is aborted and
	    // false returned.
	    if (1 == dbstmt.executeUpdate()) {
	      dbstmt.close(); dbstmt = null;
	      ContentHelper ch = null;
        try {
            // Unlike insertAgent, any other stream type goes through the ClassCastException path
            // to the stream form of init.
            ByteBufferInputStream bbin = (ByteBufferInputStream) in;

            ch = ContentHelper.init(dbh, id, bbin.size(), bbin);
        } catch (ClassCastException x) {
            ch = ContentHelper.init(dbh, id, in);
        }
	      if (ch.updateContents(dbh)) {
		dbh.commitTransaction();
		doAbort = false;
		status = true;
	    }
	  }
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException("AgentHelper.updateAgent(" + id + ")", x);
      } catch (IOException x) {
	xTrace("** IOException - AgentHelper.updateAgent(" +
		id + ") " + x.getMessage());
	throw x;
      } finally {
	if( null != dbstmt ) dbstmt.close();
	if( doAbort ) dbh.abortTransaction();
      }
	  return status;
   }

    /**
    * Run a statement to update agent meta data in the database.
    *
    * @param dbh A connection handle
    * @param id Agent ID
    * @param in An InputStream containing agent meta data
    * @return status
    */
    public static boolean updateMetaData(AgConnection dbh, int id,
        InputStream in)
        throws
            IOException,
            SQLException
    {
        // Only the contents are updated; the AgAgents row is not touched and no transaction is
        // started here.
        ContentHelper ch;

        try
        {
            ByteBufferInputStream bbin = (ByteBufferInputStream) in;

            ch = ContentHelper.init(dbh, id, bbin.size(), bbin);
        }
        catch (ClassCastException x)
        {
            ch = ContentHelper.init(dbh, id, in);
        }
        return ch.updateContents(dbh);
    }

   /*******************************************************************
	 *
	 * Delete operations
	 *
	 *******************************************************************/

   /**
	 * Run a statement to delete an agent from the database.
	 * @param dbh A connection handle
	 * @param id Agent SID
	 * @return status
	 */
   public static boolean deleteAgent(AgConnection dbh, int id)
		 throws SQLException
   {
	  PreparedStatement dbstmt = null;
	  boolean doAbort = false;
	  boolean status = false;

	  try {
	    // Start the transaction
	    dbh.startTransaction();
	    doAbort = true;

        dbstmt = dbh.prepareStatement(s_DELETE_AGENTS_BY_ID);
	    dbstmt.setInt(1, id);

	    // The row and its contents are removed in one transaction.
	    if (1 == dbstmt.executeUpdate()) {
	      dbstmt.close(); dbstmt = null;
	      if (ContentHelper.deleteContents(dbh, id) || !ContentHelper.checkContentExist(dbh, id)) {
		    // Contents deleted, or none remain: the row deletion is committed and status is true.
		    dbh.commitTransaction();
		    doAbort = false;
		    status = true;
	      }
	    } else {
	      // No row deleted: an id that is already absent counts as success; checkAgentExists also
	      // returns false after an SQLException.
	      status = !checkAgentExists(dbh, id);
	    }
	  } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException("AgentHelper.deleteAgent(" + id + ")", x);
      } finally {
	if( null != dbstmt ) dbstmt.close();
	if( doAbort ) dbh.abortTransaction();
      }
	  return status;
   }

	/**
	 * This function is used for cleanup processing, to recover
	 * from a failed transaction.
	 *
	 * @param dbh A connection handle
	 * @param id Agent SID
	 * @exception java.sql.SQLException
	 */
   public static void cleanupAgent(AgConnection dbh, int id)
      throws SQLException
   {
	  // No transaction, and neither the update count nor the deleteContents result is checked, so
	  // this works when only the row or only the contents remain.
	  PreparedStatement dbstmt = null;
	  try {
        dbstmt = dbh.prepareStatement(s_DELETE_AGENTS_BY_ID);
	    dbstmt.setInt(1, id);
	    dbstmt.executeUpdate();
	    dbstmt.close(); dbstmt = null;
	    ContentHelper.deleteContents(dbh, id);
      } catch (SQLException x) {
	if (dbh != null)
	    dbh.notifyError(x);
	handleSQLException("AgentHelper.cleanupAgent(" + id + ")", x);
      } finally {
	if( null != dbstmt ) dbstmt.close();
      }
   }
}
