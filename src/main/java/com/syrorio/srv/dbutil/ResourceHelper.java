/*
 * Reads and writes rows of the AgResources table. Each row holds an integer SID, a name, a parent
 * SID, a UUID string, a binary attributes column and five access-right IDs (read, write, protect,
 * select and execute) that refer to records handled by ResourceAccessRights. Resources form a
 * tree: the root is the row whose SID equals its own parent SID, and path lookups walk
 * name-plus-parent queries down from it. The static methods each take an AgConnection, prepare a
 * statement from one of the SQL constants and close it in a finally block; most also pass an
 * SQLException to the connection's notifyError and to handleSQLException, then return a sentinel
 * such as -1, null or false if that handler returns. Instances are plain holders for one
 * resource's SID, name, UUID, access rights and output stream, built by the getResource and
 * enumerateResourceIdentifiersMeta lookups.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * handleSQLException and xTrace are called unqualified from static methods throughout, so they
 * come from the TableHelper hierarchy rather than from this class.
 */
public class ResourceHelper extends TableHelper 
{

    /**
     * Every SQL constant below is built on this table name; it is public so that other code can
     * refer to the same table.
     */
    public static final String s_AGRESOURCES_TABLE = "AgResources";

    private int m_resrcSID ;
    private String m_name;
    /**
     * Stays null when all five access IDs of the row are zero or negative, so a null here means
     * the resource carries no access rights.
     */
    private ResourceAccessRights m_accessRights ;
    /**
     * Holds the stream that the lookup wrote the resource's attributes into. It is null for
     * helpers built by getResource(dbConn, SID) and by the enumerations, which read no attributes.
     */
    private OutputStream m_out;
	private UUID m_uuid ;

	/**
	 * Uses the runtime class, so a subclass instance reports the subclass name rather than
	 * ResourceHelper.
	 */
	public String getHelperName(){
		return this.getClass().getName() ;
	}

	public ResourceAccessRights getResourceAccessRights(){
		return m_accessRights ;
	}

	public UUID getUUID(){
		return m_uuid ;
	}

	public int getSID(){
		return m_resrcSID ;
	}

	public String getName(){
		return m_name ;
	}


    //////////////////////////////////////////////////////////////////////////////////////////////
    //
    // SQL Columns Operations support for column case dependant operations
    //
    //////////////////////////////////////////////////////////////////////////////////////////////
    private final static String[] upperColNames = { "RESOURCE_NAME", "PARENT_SID", "RESOURCE_UUID", "ATTRIBUTES" };
    /**
     * insertResource picks one of these three arrays according to the connection's identifier
     * case. The position of each name must match parameters 1 to 4 as bound there: name, parent
     * SID, UUID, attributes.
     */
    private final static String[] lowerColNames = { "resource_name", "parent_sid", "resource_uuid", "attributes" };
    private final static String[] mixedColNames = { "Resource_Name",   "Parent_SID",   "Resource_UUID",   "Attributes" };

	//
	// Simple Stateless static calls
	//

	private final static String s_QUERY_ROOT_RESOURCE_SID =
		"SELECT Resource_SID FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_SID=Parent_SID";

	/**
	 * Matches the name under any parent, so when several parents hold children with the same name,
	 * the row returned first depends on the database.
	 */
	private final static String s_QUERY_RESOURCE_SID_BY_NAME =
		"SELECT Resource_SID FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_Name=?";

    private final static String s_RESOURCE_NAME_PID_QUERY =
        "SELECT Resource_SID FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_Name=? AND Parent_SID=?";

    private final static String s_RESOURCE_NAME_SID_QUERY =
        "SELECT Resource_Name FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_SID=?";

    private final static String s_RESOURCE_UUID_SID_QUERY =
        "SELECT Resource_UUID FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_SID=?";

    private final static String s_RESOURCE_SID_UUID_QUERY =
        "SELECT Resource_SID FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_UUID=?";

    private final static String s_RESOURCE_PARENT_SID_QUERY =
        "SELECT Parent_SID FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_SID=?";

    /**
     * Used only to test for existence; the selected value itself is never read.
     */
    private final static String s_QUERY_RESOURCE_SID = "SELECT Resource_SID FROM " + s_AGRESOURCES_TABLE
                                                     + " WHERE Resource_SID=?";

    private final static String s_UPDATE_ATTRIBUTES = "UPDATE " + s_AGRESOURCES_TABLE +
													 " SET Attributes = ? where Resource_SID = ?";
    private final static String s_UPDATE_NAME = "UPDATE " + s_AGRESOURCES_TABLE +
													 	 " SET Resource_Name = ? where Resource_SID = ?";

	/**
	 * The access-ID selects feed the deleteResource overloads, which need the five IDs to remove
	 * the matching security records after the row itself is gone.
	 */
	private final static String s_QUERY_RESOURCE_ID_ACCESS_BY_NAME_PID =
		"SELECT Resource_SID, ReadAccess, WriteAccess, ProtectAccess, SelectAccess, ExecuteAccess "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Resource_Name=? AND Parent_SID=?";

	/**
	 * Matches every child of the parent; callers read only the first row returned.
	 */
	private final static String s_QUERY_RESOURCE_ID_ACCESS_BY_PID =
		"SELECT Resource_SID, ReadAccess, WriteAccess, ProtectAccess, SelectAccess, ExecuteAccess "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Parent_SID=?";


    private final static String s_QUERY_RESOURCE_ID_ACCESS_BY_SID =
        "SELECT Resource_SID, ReadAccess, WriteAccess, ProtectAccess, SelectAccess, ExecuteAccess "
        + "FROM "
        + s_AGRESOURCES_TABLE
        + " WHERE Resource_SID=?";

	/**
	 * Removes exactly one row by SID. Rows whose Parent_SID points at it are not touched by this
	 * statement.
	 */
	private final static String s_DELETE_RESOURCES_SID =
		"DELETE FROM " + s_AGRESOURCES_TABLE + " WHERE Resource_SID=?";

	private final static String s_UPDATE_RESOURCES_PID =
		"UPDATE " + s_AGRESOURCES_TABLE + " SET Parent_SID=? WHERE Resource_SID=?";

	private final static String s_QUERY_RESOURCE_BY_NAME_PID =
		"SELECT Resource_SID, ReadAccess, WriteAccess, ProtectAccess, SelectAccess, ExecuteAccess, Attributes "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Resource_Name=? AND Parent_SID=?";

	/**
	 * Finds the nameless row under a parent; getRootResource uses it as the fallback when a lookup
	 * by an empty name finds nothing.
	 */
	private final static String s_QUERY_RESOURCE_BY_NAME_NULL_PID =
		"SELECT Resource_SID, Attributes "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Parent_SID=? AND Resource_Name is null";

	private final static String s_QUERY_RESOURCE_BY_SID =
		"SELECT ReadAccess, WriteAccess,ProtectAccess,SelectAccess, ExecuteAccess, Attributes "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Resource_SID=? ";

	private final static String s_QUERY_RESOURCE_ACCESS_BY_SID =
		"SELECT ReadAccess, WriteAccess, ProtectAccess, SelectAccess, ExecuteAccess "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Resource_SID=? ";

	private final static String s_QUERY_ATTRIBUTES_BY_SID =
		"SELECT Attributes "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Resource_SID=? ";

	/**
	 * Binds the parent SID first and the name second, which is the reverse of
	 * s_QUERY_RESOURCE_BY_NAME_PID. The binding code must follow this order.
	 */
	private final static String s_QUERY_RESOURCE_BY_NAME2 =
		"SELECT Resource_SID, ReadAccess, WriteAccess, ProtectAccess,SelectAccess, ExecuteAccess, Resource_UUID, Attributes "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Parent_SID=? AND Resource_Name=?";

	private final static String s_QUERY_RESOURCE_BY_SID2 =
		"SELECT ReadAccess, WriteAccess,ProtectAccess,SelectAccess, ExecuteAccess, Resource_UUID, Resource_Name "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Resource_SID=?";

	private final static String s_QUERY_RESOURCE_BY_PID = "SELECT Resource_SID FROM "
													+ s_AGRESOURCES_TABLE + " WHERE Parent_SID=?";

	private final static String s_QUERY_RESOURCE_NAME_BY_PID = "SELECT Resource_Name FROM "
														+ s_AGRESOURCES_TABLE + " WHERE Parent_SID=?";

	private final static String s_QUERY_ALL_RESOURCE_SIDS = "SELECT Resource_SID FROM " + s_AGRESOURCES_TABLE;

	/**
	 * Column order (name, five access IDs, SID, UUID) is what enumerateResourceIdentifiersMeta
	 * reads by index 1 to 8.
	 */
	private final static String s_QUERY_RESOURCE_NAME_ACCESS_BY_PID =
		"SELECT Resource_Name, ReadAccess, WriteAccess,ProtectAccess,SelectAccess, ExecuteAccess, Resource_SID, Resource_UUID "
		+ "FROM "
		+ s_AGRESOURCES_TABLE
		+ " WHERE Parent_SID=?";

	/**
	 * Prefix only. The access-rights update builders append one or all five "column = ?"
	 * assignments and then the WHERE clause.
	 */
	private static final String s_UPDATE_RESOURCE_ACCESS_RIGHTS = "UPDATE " + s_AGRESOURCES_TABLE + "  SET ";

    /**
     * Returns the SID of the row whose Resource_SID equals its Parent_SID. If several rows
     * qualify, the first returned is used. Returns -1 when no such row exists.
     */
    public static int getRootSID(AgConnection dbConn) throws SQLException
    {
    	PreparedStatement dbStmt =  null;
		ResultSet rs = null;
        try
        {
	        try
	        {
				dbStmt = dbConn.prepareStatement(s_QUERY_ROOT_RESOURCE_SID);
				rs = dbStmt.executeQuery();
		
				if (rs.next()) {
					int rootSID = rs.getInt(1);
					return rootSID;
				}
	        }
	        finally
	        {
		        if (rs != null)
		        	rs.close();
		        if (dbStmt != null)
					dbStmt.close();
	        }
		} catch (SQLException x) {
			// The connection is told of the failure before handleSQLException runs. The guard
			// allows for a null connection, although prepareStatement above would already have
			// failed on one.
			if (dbConn != null) {
				dbConn.notifyError(x);
			}
			handleSQLException("ResourceHelper::getRootSID", x);
		}
		// Reached when the query found no root row, or when handleSQLException returned without
		// throwing.
		return -1;
	}

   /**
    * Lookup the resource SID value for the provided resource name
    *
    * @param resrcName Resource name
    *
    * @return resource Id or -1 if not found
    */
    public static int lookupResourceSID(AgConnection dbConn, String resrcName) throws SQLException
    {
        Integer resrcSID = null;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        try
        {
	        try
			{
				// The statement is prepared inside the inner try, so the finally closes whatever
				// was opened even if executeQuery fails.
				dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_SID_BY_NAME);
				dbstmt.setString(1, resrcName);
				rs = dbstmt.executeQuery();

				// Only the first matching row is read; any further rows with the same name are
				// ignored.
				if (rs.next()) {
					int rid = rs.getInt(1);

					return rid;
				}
			}
			finally
			{
		        if (rs != null)
		        	rs.close();
		        if (dbstmt != null)
		        	dbstmt.close();
		    }
		} catch (SQLException x) {
			if (dbConn != null) {
				dbConn.notifyError(x);
			}
			handleSQLException("ResourceHelper::lookupResourceSID ("+resrcName+")", x);
		}
		return -1;
	}


   /**
    * Lookup the resource SID value for the provided resource name
    * in the context of the provided Parent SID
    *
    * @param resrcName resource name
    * @param parentSID resource's parent SID
    *
    * @return resource Id or -1 if not found
    */
    public static int lookupResourceSID(AgConnection dbConn, String resrcName, int parentSID) throws SQLException
    {
        Integer resrcSID = null;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        try
        {
	        // Here the statement is prepared before the inner try. If prepareStatement throws,
	        // nothing is open and the outer catch handles it directly.
	        dbstmt = dbConn.prepareStatement(s_RESOURCE_NAME_PID_QUERY);
	        try
			{
			    dbstmt.setString(1, resrcName);
			    dbstmt.setInt(2, parentSID);
			    rs = dbstmt.executeQuery();
		
			    // Names are meant to be unique under one parent (renameResource checks this), so
			    // at most one row is expected here.
			    if (rs.next()) {
				    int rid = rs.getInt(1);
				
				    return rid;
			    }
	        }
	        finally
	        {
		        if (rs != null)
		        	rs.close();
		        if (dbstmt != null)
			 	    dbstmt.close();
			}
		} catch (SQLException x) {
			if (dbConn != null) {
				dbConn.notifyError(x);
			}
			handleSQLException("ResourceHelper::lookupResourceSID ("+resrcName+", "+parentSID+")", x);
		}
		return -1;
	}

   /**
    * Lookup the resource SID value for the provided fully qualified path name
    * starting with the root
    *
    * @param resrcPath Component fully qualified resource path
	*                  e.g. Interchanges/myInt/srcDBs/sales
    *
    * @return resource Id or -1 if not found
    **/
    public static int lookupQualifiedResourceSID(AgConnection dbConn, String resrcPath) throws SQLException
    {
     	// Starts at -1, so a path with no segments at all, such as "" or "/", returns -1.
     	int sid = -1;
        ResultSet rs = null;
        PreparedStatement dbstmt = null;
	    // StringTokenizer treats runs of slashes as one delimiter and ignores leading and trailing
	    // ones, so "/a//b/" yields just the segments a and b.
	    StringTokenizer st = new StringTokenizer(resrcPath, "/");
	    String name ;
	    // Fetched before the try, so a failure while finding the root is handled inside getRootSID
	    // and not in this method's catch.
	    int pid = ResourceHelper.getRootSID(dbConn);
	
	    try
		{
		    // One prepared statement is reused for every segment; only each segment's result set
		    // is closed in the loop.
		    dbstmt = dbConn.prepareStatement(s_RESOURCE_NAME_PID_QUERY);

		    while (st.hasMoreTokens()) {
		        try
		        {
				    name = st.nextToken();
				    dbstmt.setString(1, name);
				    dbstmt.setInt(2, pid);
				    rs = dbstmt.executeQuery();
				    // Each found SID becomes the parent for the next segment. For
				    // "Interchanges/myInt", with root 1: Interchanges under 1 gives, say, 12, then
				    // myInt under 12 gives 40, and 40 is returned.
				    if (rs.next()) {
					    sid = rs.getInt(1);
					    pid = sid;
				    } else {
					    // A single missing segment ends the walk at once with -1; the finally
					    // blocks still close the result set and the statement.
					    return -1;
				    }
		        }
		        finally
		        {
					if (null != (rs)) rs.close();
				}
		    }
		
		    return sid;
		} catch (SQLException x) {
			if (dbConn != null) {
				dbConn.notifyError(x);
			}
			handleSQLException("ResourceHelper::lookupQualifiedResourceSID ("+resrcPath, x);
			// If handleSQLException returns, the result is the SID of the last segment that was
			// resolved, or -1 if none was.
			return sid;
		}
		finally
		{
			if (dbstmt != null) dbstmt.close();
		}
	}

   /**
    * Get the resource name associated with the provided SID
    *
    * @param SID resource SID value.
    *
    * @return resource name
    **/
    public static String getResourceName(AgConnection dbConn, int SID) throws SQLException
    {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        try
        {
		    dbstmt = dbConn.prepareStatement(s_RESOURCE_NAME_SID_QUERY);
		    try
		    {
				dbstmt.setInt(1, SID);
				rs = dbstmt.executeQuery();
				// Returns null both when no row has this SID and when the row's name column is
				// null.
				if (rs.next()) {
					String resrcName = rs.getString(1);
					return resrcName;
				}
		    }
		    finally
		    {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
		    }
       } catch (SQLException x) {
		    if (dbConn != null) {
		    	dbConn.notifyError(x);
		    }
		    handleSQLException("ResourceHelper::getResourceName ("+SID+")", x);
		}
		return null;
    }

   /**
    * Get the UUID associated with the provided SID
    */
    public static UUID getResourceUUID(AgConnection dbConn, int SID) throws SQLException
    {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
		String uuidStr = null;

        try
        {
		    dbstmt = dbConn.prepareStatement(s_RESOURCE_UUID_SID_QUERY);
		    try
		    {
				dbstmt.setInt(1, SID);
				rs = dbstmt.executeQuery();
				if (rs.next()) {
					uuidStr = rs.getString(1);
					// The column holds the UUID's string form, as written by createResourceStub
					// and insertResource, and is parsed back into a UUID here.
					return UUID.generateUUIDFromString(uuidStr);
				}
		   	} finally {
				if (rs != null) rs.close();
    			if (dbstmt != null) dbstmt.close();
		    }
       } catch (SQLException x) {
		    if (dbConn != null) {
		    	dbConn.notifyError(x);
		    }
		    handleSQLException("ResourceHelper::getResourceUUID ("+SID+")", x);
		} catch (Exception x) {
    		xTrace("ResourceHelper::getResourceUUID bad UUID "+
    							uuidStr + " for SID " + SID + x.getMessage()) ;
			throw new SQLException("Bad UUID");
		}
		return null;
    }

    /**
    * Get the resource SID value associated with the provided UUID
    */
    public static int getResourceSIDByUUID(AgConnection dbConn, UUID uuid) throws SQLException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        try {
		    dbstmt = dbConn.prepareStatement(s_RESOURCE_SID_UUID_QUERY);
		    try
		    {
		    // The UUID is matched by its toString form, so uuid must not be null.
		    dbstmt.setString(1, uuid.toString());
			rs = dbstmt.executeQuery();
				if (rs.next()) {
					int sid = rs.getInt(1);
					return sid;
				}
			} finally  {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
       } catch (SQLException x) {
		    if (dbConn != null) {
		    	dbConn.notifyError(x);
		    }
		    handleSQLException("ResourceHelper::getResourceSID ("+uuid+")", x);
		}
		return -1;
    }

    /**
    * Get the resource Parent SID associated with the provided SID
    */
    public static int getResourceParent(AgConnection dbConn, int SID) throws SQLException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        try {
		    dbstmt = dbConn.prepareStatement(s_RESOURCE_PARENT_SID_QUERY);
		    try {
				dbstmt.setInt(1, SID);
				rs = dbstmt.executeQuery();
				if (rs.next()) {
					int parentSid = rs.getInt(1);
					return parentSid;
				} else throw new SQLException( "Unknown resource SID " + SID) ;
		   	} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
		    }
       } catch (SQLException x) {
		    if (dbConn != null) {
		    	dbConn.notifyError(x);
		    }
		    handleSQLException("ResourceHelper::getResourceName ("+SID+")", x);
		}
		// Unlike the other lookups, this one returns 0, not -1, when handleSQLException returns.
		return 0;
    }


   /**
    * Look up the specified Resource (by SID) And Return TRUE (if present) and FALSE (otherwise)
    */
    public static boolean checkResourceExist(AgConnection dbConn, int resrcSID) throws SQLException
    {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;        

        try
        {
	        try
	        {
			    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_SID);
			    dbstmt.setInt(1, resrcSID);
			    rs = dbstmt.executeQuery();
				// True as soon as one row exists. False when there is no row or when
				// handleSQLException returns after an error.
				if (rs.next())
					{
						return true ;
					}
	        }
	        finally
	        {
		        if (rs != null)
			    	rs.close();
			    if (dbstmt != null)
			        dbstmt.close();
	        }
	    } catch (SQLException x) {
			if (dbConn != null) {
				dbConn.notifyError(x);
			}
			handleSQLException("ResourceHelper::checkResourceExist ("+resrcSID+")", x);
		}
		return false ;
	}
  
   /**
    * Inserts a row with the given name, parent SID and a newly generated UUID.
	*
    * @param dbConn
    * @param resrcName name for the resource
    * @param parentSID parent SID corresponding to the resource's parent
    * @param tableMeta Meta data associated with table
    *
    * @return the SID of the inserted resource, or -1 if the insert failed
    **/
    public static int createResourceStub(AgConnection dbConn, String resrcName, int parentSID, AgMetaData tableMeta)
        throws SQLException, DBNotSupportedException, java.lang.InstantiationException, java.lang.IllegalAccessException,
               MalformedMetaDataException
    {
        PreparedStatement dbstmt = null;
        boolean doAbort = false;
        int rowcnt = -1;

        // generate a UUID for a new resource
        UUID uuid = UUID.generate();
        String uuidStr = uuid.toString();

        try
        {
		    // Only name, parent and UUID are supplied. The attributes and the access-ID columns
		    // get no value from this insert.
		    String[] colNames   = { "Resource_Name", "Parent_SID", "Resource_UUID" };
		    String[] colValues  = { "?", "?", "?" };

		    // PvDatabase.generateInsert builds the INSERT text from the column names, the
		    // placeholders and the table metadata. The three placeholders are bound below in the
		    // same order.
		    String insertSyntax = PvDatabase.generateInsert(dbConn, colNames, colValues, tableMeta);

		    dbstmt = dbConn.prepareStatement(insertSyntax);
		    dbstmt.setString(1, resrcName);
		    dbstmt.setInt(2, parentSID);
		    dbstmt.setString(3, uuidStr);
		    rowcnt = dbstmt.executeUpdate();
        }
        catch (SQLException x) {
		    handleSQLException("ResourceHelper::createResourceStub ("+resrcName+", "+parentSID+")", x);
		}
		finally
		{
			if (null != dbstmt) dbstmt.close();
		}

        // If the insert threw and the handler returned, rowcnt is still -1 when checked here. The
        // new SID is read back with a name-and-parent lookup, because the insert itself returns no
        // key.
        if (dbConn.checkInsertRowCount(rowcnt)) {
            return ResourceHelper.lookupResourceSID(dbConn, resrcName, parentSID);
        }

        return -1;
    }

   /**
    * Inserts a row with the passed in uuid, resrcName, parent SID and attributes.
    *
    * @param dbConn
    * @param resrcName name for the resource
    * @param parentSID parent SID corresponding to the resource's parent
    * @param attrInput The attributes for the resource
    * @param uuid The UUID for the resource, if null will generate a new UUID
    * @param tableMeta Meta data associated with table
    *
    * @return the SID of the inserted resource, or -1 if the insert failed
    **/
    public static int insertResource(AgConnection dbConn, String resrcName, int parentSID, UUID uuid, InputStream attrInput, AgMetaData tableMeta)
        throws SQLException, IOException, DBNotSupportedException, java.lang.InstantiationException, java.lang.IllegalAccessException,
               MalformedMetaDataException
    {
        PreparedStatement dbstmt = null;
        boolean doAbort = false;
        int rowcnt = -1;
		String[] colNames  ;

        // generate a UUID for a new resource, if input UUID is null
        if (uuid == null) {
            uuid = UUID.generate();
        }
        String uuidStr = uuid.toString();

        try
        {
			// The column names sent must match the identifier case the connection reports, so the
			// upper, lower or mixed array is chosen here.
			if (dbConn.isIdUpperCase())
				colNames = upperColNames;
			else if (dbConn.isIdLowerCase())
				colNames = lowerColNames;
			else
				colNames = mixedColNames;
			
		    String[] colValues = { "?", "?", "?", "?" };
		    // Unlike createResourceStub, this insert also fills the attributes column, as
		    // parameter 4.
		    String insertSyntax = PvDatabase.generateInsert( dbConn, colNames, colValues, tableMeta);
		    dbstmt = dbConn.prepareStatement(insertSyntax);
		    dbstmt.setString(1, resrcName);
		    dbstmt.setInt(2, parentSID);
		    dbstmt.setString(3, uuidStr);
		    // The length given to the driver is whatever attrInput.available() reports at this
		    // moment; attrInput must not be null.
		    dbstmt.setBinaryStream(4, attrInput, attrInput.available());
		    rowcnt = dbstmt.executeUpdate();
        }
        catch (SQLException x) {
		    handleSQLException("ResourceHelper::insertResource ("+resrcName+", "+parentSID+")", x);
		}
		catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::insertResource ("+resrcName+", "+parentSID+") : " + ioX.getMessage());
		    throw(ioX);
		}
		finally
		{
			if (null != dbstmt) dbstmt.close();
		}

        if (dbConn.checkInsertRowCount(rowcnt)) {
            return ResourceHelper.lookupResourceSID(dbConn, resrcName, parentSID);
        }
        return -1;
    }

   /**
    * Update a Resource attributes for a specific resource ID
    *
    * @param dbConn
    * @param resrcSID Resource id for the resource to be updated
    * @param in input binary stream.
    *
    * @return if the resource was updated
    */
    public static boolean updateAttribute(AgConnection dbConn, int resrcSID, InputStream in) throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        int rowcnt = 0;
        try {
		    dbstmt = dbConn.prepareStatement(s_UPDATE_ATTRIBUTES);
		    // JDBC parameters may be bound in any order: the SID goes to index 2 and the attribute
		    // stream to index 1 of s_UPDATE_ATTRIBUTES.
		    dbstmt.setInt(2, resrcSID);
		    dbstmt.setBinaryStream(1, in, in.available());
		    rowcnt = dbstmt.executeUpdate();
        } catch (SQLException x) {
		    handleSQLException("ResourceHelper::updateAttribute(" + resrcSID +")", x);
		} catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::updateAttribute ("+resrcSID+")" + ioX.getMessage());
		    throw(ioX);
		}
		finally {
			if (null != dbstmt) dbstmt.close();
		}
        // rowcnt stays 0 when the update failed and the handler returned, so the connection's
        // row-count check decides the result in both cases.
        return dbConn.checkUpdateRowCount(rowcnt);
    }

   /**
    * Renames a Resource for a specific resource ID
    *
    * @param dbConn
    * @param resrcSID Resource id for the resource to be renamed
    *
    * @return if the resource was updated
    */
    public static boolean updateName(AgConnection dbConn, int resrcSID, String name) throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        int rowcnt = 0;
        try {
		    dbstmt = dbConn.prepareStatement(s_UPDATE_NAME);
		    dbstmt.setString(1, name);
		    dbstmt.setInt(2, resrcSID);
		    // Renames in place under the same parent. No check for a sibling with the new name is
		    // done here, unlike renameResource.
		    rowcnt = dbstmt.executeUpdate();
        } catch (SQLException x) {
		    handleSQLException("ResourceHelper.updateName("+resrcSID+", "+name+")", x);
		} finally {
			if (null != dbstmt) dbstmt.close();
		}
        return dbConn.checkUpdateRowCount(rowcnt);
    }

   /**
    * Delete the specified Resource id and its associated resources
    *
    * @param dbConn
    * @param resrcName Resource name
    * @param parentSID parent id
    *
    * @return if the resource id was found
    */
    public static boolean deleteResource(AgConnection dbConn, String resrcName, int parentSID) throws SQLException {
        PreparedStatement dbstmt = null;
		ResultSet rs = null ;
		boolean bRet = false ;
        try {
			// A non-empty name selects that child of the parent. An empty name selects any child
			// of the parent, and only the first row returned is deleted.
			if (resrcName.length() > 0)
				{
				dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_ID_ACCESS_BY_NAME_PID);
	        	dbstmt.setString(1, resrcName);
	        	dbstmt.setInt(2, parentSID);
				}
			else
				{
				dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_ID_ACCESS_BY_PID);
	        	dbstmt.setInt(1, parentSID);
				}

        	rs = dbstmt.executeQuery();
            if (rs.next()) {
                int rid = rs.getInt(1);
                int ra = rs.getInt(2);
                int wa = rs.getInt(3);
                int pa = rs.getInt(4);
                int sa = rs.getInt(5);
                int ea = rs.getInt(6);
				// The query statement is closed and nulled before the delete, so nothing from this
				// lookup stays open during the transaction and the finally does not close it
				// twice.
				dbstmt.close();
				dbstmt = null;
				bRet = deleteResource(dbConn, rid, ra, wa, pa, sa, ea);
            }
        }
        catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::deleteResource ("+resrcName+", "+parentSID+")", x);
        }
		finally {
			if (null != dbstmt) dbstmt.close();
		}
        // False when no row matched, when the delete did not succeed, or when an error was
        // handled.
        return bRet;
    }

    /**
     * Deletes only the first row returned among the children of parentSID, together with its
     * access-right records, through the transactional deleteResource.
     */
    public static boolean deleteResourceRoot(AgConnection dbConn, int parentSID) throws SQLException {
        PreparedStatement dbstmt = null;
		ResultSet rs = null ;
		boolean bRet = false ;
        try {
			dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_ID_ACCESS_BY_PID);
			dbstmt.setInt(1, parentSID);
        	rs = dbstmt.executeQuery();
            if (rs.next()) {
                int rid = rs.getInt(1);
                int ra = rs.getInt(2);
                int wa = rs.getInt(3);
                int pa = rs.getInt(4);
                int sa = rs.getInt(5);
                int ea = rs.getInt(6);
				dbstmt.close();
				dbstmt = null;
				bRet = deleteResource(dbConn, rid, ra, wa, pa, sa, ea);
            }
        }
        catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::deleteResource ("+parentSID+")", x);
        }
		finally {
			if (null != dbstmt) dbstmt.close();
		}
        return bRet;
    }



   /**
    * Delete the specified Resource SID and its associated resources
    *
    * @param dbConn
    * @param resrcSID Resource id for the resource to be deleted
	*
    * @return if the resource was deleted
    */
    public static boolean deleteResource(AgConnection dbConn, int resrcSID) throws SQLException {
        PreparedStatement dbstmt = null;
		ResultSet rs = null ;
		boolean bRet = false ;
        try {
			// Reads the row's own five access IDs so that the transactional overload can remove
			// the matching security records.
			dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_ID_ACCESS_BY_SID);
        	dbstmt.setInt(1, resrcSID);
        	rs = dbstmt.executeQuery();
            if (rs.next()) {
                int rid = rs.getInt(1);
                int ra = rs.getInt(2);
                int wa = rs.getInt(3);
                int pa = rs.getInt(4);
                int sa = rs.getInt(5);
                int ea = rs.getInt(6);
				dbstmt.close();
				dbstmt = null;
				bRet = deleteResource(dbConn, rid, ra, wa, pa, sa, ea);
            }
        }
        catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::deleteResource ("+resrcSID+")", x);
        }
		finally {
			if (null != dbstmt) dbstmt.close();
		}
		return bRet;
    }

   /**
    * Delete the specified Resource SID and its associated resources
    *
    * @param dbConn
    * @param resrcSID Resource id for the resource to be deleted
	*
    * @return if the resource was deleted
    */
    public static boolean deleteResource(AgConnection dbConn, int resrcSID, int readAccessID, int writeAccessID,
										 int protectAccessID, int selectAccessID, int executeAccessID) throws SQLException {
        PreparedStatement dbstmt = null;
        int rowcnt = 0;
        boolean status = false;
        boolean doAbort = false;
        try {
			// doAbort is set only after the transaction has started. From then on, any path that
			// does not reach the commit rolls back in the finally block.
			dbConn.startTransaction();
            doAbort = true;
			dbstmt = dbConn.prepareStatement(s_DELETE_RESOURCES_SID);
        	dbstmt.setInt(1, resrcSID);
			rowcnt = dbstmt.executeUpdate();
			// When the row count check fails, status is false, the security records are left
			// alone, no commit happens and the finally aborts the transaction.
			status = dbConn.checkDeleteRowCount(rowcnt);
			dbstmt.close();
			dbstmt = null;
			if (status) {
				// The five IDs are passed exactly as read from the deleted row. Every call runs on
				// the same connection, inside the same transaction as the row delete.
				ResourceAccessRights.deleteResourceSecurity(dbConn, readAccessID);
				ResourceAccessRights.deleteResourceSecurity(dbConn, writeAccessID);
				ResourceAccessRights.deleteResourceSecurity(dbConn, protectAccessID);
				ResourceAccessRights.deleteResourceSecurity(dbConn, selectAccessID);
				ResourceAccessRights.deleteResourceSecurity(dbConn, executeAccessID);
				dbConn.commitTransaction();
                doAbort = false;
			}
        }
        catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::deleteResource ("+resrcSID+")", x);
        }
		finally {
        	// The abort runs before the statement close, so a failed delete or a failed security
        	// removal is rolled back as one unit.
        	if (doAbort)
            	dbConn.abortTransaction();
			if (null != dbstmt) dbstmt.close();
		}
		return status;
    }

  /**
    * update the specified Resource PID
    *
    * @param dbConn
    * @param resrcSID Resource id for the resource to be moved
	*
    * @return if the resource was updated
    */
    public static boolean updateResourcePID(AgConnection dbConn, int resrcSID, int newParentSID)
		throws SQLException
	{
        PreparedStatement dbstmt = null;
        int rowcnt = 0;
        try {
            // Only Parent_SID changes. The name is kept and is not checked for uniqueness under
            // the new parent.
            dbstmt = dbConn.prepareStatement(s_UPDATE_RESOURCES_PID);
            dbstmt.setInt(1, newParentSID);
            dbstmt.setInt(2, resrcSID);
            rowcnt = dbstmt.executeUpdate();
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::updateResourcePID ("+resrcSID+", "+newParentSID+")", x);
        }
		finally {
			if (null != dbstmt) dbstmt.close();
		}
        return dbConn.checkUpdateRowCount(rowcnt);
	}

   /**
    * Retrieve the specified Resource and return its associated resource id,
    * binary stream, meta information.
    *
    * @param dbConn
    * @param resrcName Resource name
    * @param parentSID parent id
	* @param out OutputStream
	* @param rar Object
    *
    * @return id for the resource, output stream and ResourceAccessRights
    **/
    public static int getResource(AgConnection dbConn, String resrcName, int parentSID, OutputStream out, ResourceAccessRights rar)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;

		// An empty name is replaced by a single space for the query, and the flag remembers the
		// original case so that the nameless-row fallback can run further down.
		boolean emptyName = resrcName.length() == 0;
		if (emptyName) {
			resrcName = " ";
		}
        try {
			dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_NAME_PID);
		    try {
		        dbstmt.setString(1, resrcName);
		        dbstmt.setInt(2, parentSID);
		        rs = dbstmt.executeQuery();
		        if (rs.next()) {
		            int SID = rs.getInt(1);
					ra = rs.getInt(2);
					wa = rs.getInt(3);
					pa = rs.getInt(4);
					sa = rs.getInt(5);
					ea = rs.getInt(6);
     				// Column 7 is the attributes blob. It is copied in full into out before the
     				// access rights are filled in, and only the input stream is closed here, never
     				// out.
     				InputStream in = rs.getBinaryStream(7);
                    // now process the output stream
                    StreamHelper.copyOut(in, out);
                    // only close the InputStream
                    in.close();
					// Result set and statement are closed and nulled before rar is filled, so the
					// finally does not close them again.
					if (rs != null) rs.close();
					rs = null ;
					dbstmt.close();
					dbstmt = null;
					// The caller's rar object is filled in place. If all five IDs are 0 or less it
					// is set empty; otherwise it is initialised with them. For example, read 5 and
					// the rest 0 takes the init branch.
					if (ra <= 0 &&
						wa <= 0 &&
						pa <= 0 &&
						sa <= 0 &&
						ea <= 0 )
						{
						rar.setNull();
						}
					else
						rar.init(dbConn, ra, wa, pa, sa, ea);

		            return SID;
				}
		    } finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
		   	}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResource ("+resrcName+", "+parentSID+")", x);
        } catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::getResource ("+resrcName+", "+parentSID+") : " + ioX.getMessage());
			throw(ioX);
        }
		// Now check if we are looking up the parent SID of the root and return it
		if (emptyName){
			return getRootResource(dbConn, parentSID, out);
		}
        return -1;
    }

    /**
     * Copies the attributes of the first child of parentSID whose name is null into out, returns
     * that child's SID, or -1 if there is none.
     */
    public static int getRootResource(AgConnection dbConn, int parentSID, OutputStream out)
		throws SQLException, IOException
	{
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        try {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_NAME_NULL_PID);
		    try {
		        dbstmt.setInt(1, parentSID);
		        rs = dbstmt.executeQuery();
		        if (rs.next()) {
		            int SID = rs.getInt(1);
     				InputStream in = rs.getBinaryStream(2);
                    // now process the output stream
                    StreamHelper.copyOut(in, out);
                    in.close();
                    return SID;
                }
		    } finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
		    }
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResource ("+parentSID+")", x);
        } catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::getResource ("+parentSID+") : " + ioX.getMessage());
			throw(ioX);
        }
        return -1;
    }

   /**
    * Retrieve the specified Resource, copy its attributes into the output stream
    * and fill in its ResourceAccessRights.
    *
    * @param dbConn
    * @param SID Resource id
	* @param out OutputStream
	* @param rar ResourceAccessRights
    *
    * @return the Resource ID, or -1 if not found
    **/
    public static int getResource(AgConnection dbConn, int SID, OutputStream out, ResourceAccessRights rar)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;

        try {
		    // Same as the name-based overload, but keyed by SID. The SID returned on success is
		    // the one passed in.
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_SID);
		    try {
        		dbstmt.setInt(1, SID);
        		rs = dbstmt.executeQuery();
        		if (rs.next()) {
        			ra = rs.getInt(1);
        			wa = rs.getInt(2);
        			pa = rs.getInt(3);
        			sa = rs.getInt(4);
        			ea = rs.getInt(5);
					InputStream in = rs.getBinaryStream(6);
                    // now process the output stream
                    StreamHelper.copyOut(in, out);
                    in.close();
					if (rs != null) rs.close();
					rs = null ;
					dbstmt.close();
					dbstmt = null;
					// Same rule as the name-based lookup: rar is emptied when every ID is at most
					// 0 and initialised otherwise.
					if (ra <= 0 &&
						wa <= 0 &&
						pa <= 0 &&
						sa <= 0 &&
						ea <= 0 )
						{
						rar.setNull();
						}
					else
						rar.init(dbConn, ra, wa, pa, sa, ea);

		            return SID;
				}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResource ("+SID+")", x);
       } catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::getResource ("+SID+") : " + ioX.getMessage());
			throw(ioX);
        }
        return -1;
    }

   /**
    * Retrieve the specified Resource and return its associated resource id,
    * binary stream.
    *
    * @param dbConn
    * @param SID Resource id
    * @param out OutputStream receiving the attributes
    *
    * @return id for the resource, output stream
    **/
    public static int getResource(AgConnection dbConn, int SID, OutputStream out)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        try {
		    // Reads only the attributes. Access rights are not touched, so this suits callers that
		    // need just the blob.
		    dbstmt = dbConn.prepareStatement(s_QUERY_ATTRIBUTES_BY_SID);
		    try {
		        dbstmt.setInt(1, SID);
		        rs = dbstmt.executeQuery();
		        if (rs.next()) {
					InputStream in = rs.getBinaryStream(1);
                    // now process the output stream
                    StreamHelper.copyOut(in, out);
                    in.close();
		            return SID;
				}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResource ("+SID+")", x);
       } catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::getResource ("+SID+") : " + ioX.getMessage());
			throw(ioX);
        }
        return -1;
    }


   /**
    * Retrieve the specified ResourceAccessRights
    *
    * @param dbConn
    * @param SID Resource id for the resource to be accessed
    *
    * @return the access rights, or null if the resource has none
    **/
    public static ResourceAccessRights getResourceAccessRights(AgConnection dbConn, int SID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;
		ResourceAccessRights rar = null ;

        try
        {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_ACCESS_BY_SID);
		    try {
        		dbstmt.setInt(1, SID);
        		rs = dbstmt.executeQuery();
        		// Returns null both when the SID has no row and when the row has no access IDs
        		// above 0.
        		if (rs.next()) {
        			ra = rs.getInt(1);
        			wa = rs.getInt(2);
        			pa = rs.getInt(3);
        			sa = rs.getInt(4);
        			ea = rs.getInt(5);
					rs.close();
					rs = null ;
					dbstmt.close();
					dbstmt = null;
					// The empty branch leaves rar null, so a caller cannot tell a resource without
					// rights from one that does not exist.
					if (ra <= 0 &&
						wa <= 0 &&
						pa <= 0 &&
						sa <= 0 &&
						ea <= 0 ) {
						// all null
						}
					else
						rar = new ResourceAccessRights(dbConn, ra, wa, pa, sa, ea);

		            return rar;
				}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResourceAccessRights ("+SID+")", x);
       } catch (IOException ioX) {
            xTrace("** IOException - ResourceHelper::getResourceAccessRights ("+SID+") : " + ioX.getMessage());
			throw(ioX);
        }
        return rar;
    }

   /**
    * Retrieve the Resource with the given name under the given parent, copy its
    * attributes into the output stream and return its metadata.
    *
    * @param dbConn
    * @param parentSID parent id
    * @param resrcName Resource name
    * @param out OutputStream
    *
    * @return ResourceHelper for the resource, or null if not found
    **/
    public static ResourceHelper getResource(AgConnection dbConn, int parentSID, String resrcName, OutputStream out)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
		int SID = -1 ;
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;
		String uuidStr = null;
		ResourceHelper rh = null ;
		ResourceAccessRights rar = null ;

		// The same single-space substitution as the other name lookup, but with no nameless-row
		// fallback. The returned helper then stores " " as its name.
		if (resrcName.length() == 0) {
			resrcName = " ";
		}
        try {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_NAME2);
		    try {
        		dbstmt.setInt(1, parentSID);
        		dbstmt.setString(2, resrcName);
        		rs = dbstmt.executeQuery();
        		if (rs.next()) {
        			SID = rs.getInt(1);
        			ra = rs.getInt(2);
        			wa = rs.getInt(3);
        			pa = rs.getInt(4);
        			sa = rs.getInt(5);
        			ea = rs.getInt(6);
        			uuidStr = rs.getString(7);
					InputStream in = rs.getBinaryStream(8);
                    // now process the output stream
                    StreamHelper.copyOut(in, out);
                    in.close();
					// The UUID is parsed only after the attributes were copied, so a bad UUID
					// string fails after out has already been written.
					UUID uuid = UUID.generateUUIDFromString(uuidStr) ;
					if (rs != null) rs.close();
					rs = null ;
					dbstmt.close();
					dbstmt = null;
					// Rights are built only when at least one of the five IDs is above 0;
					// otherwise the helper's access rights stay null.
					if (ra > 0 ||
						wa > 0 ||
						pa > 0 ||
						sa > 0 ||
						ea > 0 )
						{
						rar = new ResourceAccessRights(dbConn, ra, wa, pa, sa, ea);
						}
					// The helper keeps a reference to out, the same stream the attributes were
					// just written to.
					rh = new ResourceHelper(SID, out, rar, uuid, resrcName);
		            return rh ;
				}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResource ("+SID+")", x);
        } catch (Exception x) {
    		xTrace("ResourceHelper::getResourceUUID bad UUID "+
    							uuidStr + " for SID " + SID + x.getMessage()) ;
			throw new SQLException("Bad UUID");
		}
        return null;
    }

   /**
    * Retrieve the specified Resource and return its ResourceAccessRights,
    * UUID and name.
    *
    * @param dbConn
    * @param SID Resource id
    *
    * @return ResourceHelper for the resource, or null if not found
    **/
    public static ResourceHelper getResource(AgConnection dbConn, int SID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;
		String uuidStr = null;
		String name = null;
     	// Stays null, because this lookup reads no attributes; the returned helper therefore has
     	// no stream.
     	OutputStream out = null;
		ResourceHelper rh = null ;
		ResourceAccessRights rar = null ;

        try {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_SID2);
		    try {
        		dbstmt.setInt(1, SID);
        		rs = dbstmt.executeQuery();
        		if (rs.next()) {
        			ra = rs.getInt(1);
        			wa = rs.getInt(2);
        			pa = rs.getInt(3);
        			sa = rs.getInt(4);
        			ea = rs.getInt(5);
        			uuidStr = rs.getString(6);
        			name = rs.getString(7);
					UUID uuid = UUID.generateUUIDFromString(uuidStr) ;
					if (rs != null) rs.close();
					rs = null ;
					dbstmt.close();
					dbstmt = null;
					// An object of rights is created only when some ID is positive, matching the
					// name-based ResourceHelper lookup.
					if (ra > 0 ||
						wa > 0 ||
						pa > 0 ||
						sa > 0 ||
						ea > 0 )
						{
						rar = new ResourceAccessRights(dbConn, ra, wa, pa, sa, ea);
						}
					rh = new ResourceHelper(SID, out, rar, uuid, name);
		            return rh ;
				}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getResource ("+SID+")", x);
        } catch (Exception x) {
    		xTrace("ResourceHelper::getResourceUUID bad UUID "+
    							uuidStr + " for SID " + SID + x.getMessage()) ;
			throw new SQLException("Bad UUID");
		}
        return null;
    }

   /**
    * Retrieve the Child Resource SID
    *
    * @param dbConn
    * @param parentSID Resource id of the parent resource
	*
    * @return resource SID
    **/
    public static int getChildResourceSID(AgConnection dbConn, int parentSID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        try
        {
		    // Returns the first row whose parent is parentSID. For the root SID this can be the
		    // root itself, since the root is stored as its own child.
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_PID);
		    try {
        		dbstmt.setInt(1, parentSID);
        		rs = dbstmt.executeQuery();
        		if (rs.next()) {
        			int sid = rs.getInt(1);
		            return sid;
				}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::getChildResourceSID ("+parentSID+")", x);
        }
        return -1;
    }

   /**
    * Return all Resource Names that are in the specified Parent Resource.
    *
    * @param dbConn
    * @param parentSID Resource ID of the directory object
    *
    * @return Enumeration.
    */
    public final static Enumeration enumerateResourceIdentifiers(AgConnection dbConn, int parentSID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        Vector resources = new Vector();

        try
        {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_NAME_BY_PID);
		    try {
		        dbstmt.setInt(1, parentSID);
		        rs = dbstmt.executeQuery();
		        while (rs.next()) {
		            String nextResource = rs.getString(1);
                    // Rows with a null name are skipped. There is no SID check here, so the
                    // parent's own row, such as the root's, is left out only if its name is null.
                    if (nextResource != null)
		              resources.addElement(nextResource);
		        }
		    } finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::enumerateResourceIdentifiers ("+parentSID+")", x);
        }
        Enumeration into = resources.elements();
        return into;
    }

   /**
    * Return all Resources SIDs that are in the specified Parent Resource.
    *
    * @param dbConn
    * @param parentSID Resource ID of the directory object
    *
    * @return Enumeration.
    */
    public final static Enumeration enumerateResources(AgConnection dbConn, int parentSID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        Vector resources = new Vector();
        try {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_BY_PID);
		    try {
        		dbstmt.setInt(1, parentSID);
        		rs = dbstmt.executeQuery();
        		while (rs.next()) {
        			// Example: with the root stored as SID 1 and Parent_SID 1, a query for parent
        			// 1 returns 1 along with its children, and the check below removes the 1.
        			int nextResource = rs.getInt(1);
					// for Root Resource if Parent is Self don't add
					if (nextResource != parentSID)
						resources.addElement(new Integer( nextResource));
        		}
			} finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::enumerateResources ("+parentSID+")", x);
        }
        Enumeration into = resources.elements();
        return into;
    }

   /**
    * Return the SIDs of all Resources.
    *
    * @param dbConn Database connection
    * @return Enumeration.
    */
	public final static Enumeration enumerateResourceSIDs(AgConnection dbConn) throws SQLException, IOException {
		Statement dbstmt = null;
		ResultSet rs = null;
		Vector sids = new Vector();

		try
		{
			try
			{
				// A plain Statement is enough because this query takes no parameters; it returns
				// every SID in the table, in the order the database produces.
				dbstmt = dbConn.createStatement();
				rs = dbstmt.executeQuery(s_QUERY_ALL_RESOURCE_SIDS);
				while (rs.next()) {
					// The SIDs are boxed, since Vector holds objects; callers unbox each element
					// of the Enumeration.
					Integer sid = new Integer(rs.getInt(1));
					sids.addElement(sid);
				}
		    } finally  {
		    	if (rs != null)
			    	rs.close();
			    if (dbstmt != null)
			        dbstmt.close();
		    }
		} catch (SQLException x) {
			if (dbConn != null) {
				dbConn.notifyError(x);
			}
			handleSQLException("ResourceHelper::enumerateResourceSIDs ()", x);
		}
		Enumeration into = sids.elements();
		return into;
	}

   /**
    * Return all Resource matadata that is associated to the parent SID.
    *
    * @param dbConn
    * @param parentSID Parent SID
    *
    * @return Enumeration.
    */
    public final static Enumeration enumerateResourceIdentifiersMeta( AgConnection dbConn, int parentSID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        Vector results = new Vector();
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;
		int rsrcSID  = 0 ;
		ResourceAccessRights rar = null ;
		String uuidStr = null ;

        try
        {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_NAME_ACCESS_BY_PID);
		    try {
		        dbstmt.setInt(1, parentSID);
		        rs = dbstmt.executeQuery();
		        // The statement and result set are closed before the Enumeration is built, so the
		        // helpers it hands out hold no database resources.
		        while (rs.next()) {
		            String name = rs.getString(1);
        			ra = rs.getInt(2);
        			wa = rs.getInt(3);
        			pa = rs.getInt(4);
        			sa = rs.getInt(5);
        			ea = rs.getInt(6);
        			rsrcSID = rs.getInt(7);
        			uuidStr = rs.getString(8);
					// The UUID is parsed for every row, even one whose name is null and which is
					// skipped below, so one unreadable UUID aborts the whole enumeration.
					UUID uuid = UUID.generateUUIDFromString(uuidStr) ;
                    if (name != null) {
		                // rar is reset on every row so that one row's rights never carry over to a
		                // later row that has none.
		                rar = null ;
		                if (ra > 0 ||
				            wa > 0 ||
				            pa > 0 ||
				            sa > 0 ||
		                	ea > 0 )
		                	rar = new ResourceAccessRights(dbConn, ra, wa, pa, sa, ea);
                        // Helpers built here carry no output stream, because the attributes column
                        // is not read.
                        ResourceHelper rh = new ResourceHelper(rsrcSID, null, rar, uuid, name) ;
                        results.addElement(rh);
                    }
		        }
		    } finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::enumerateResourceIdentifiers ("+parentSID+")", x);
        } catch (Exception x) {
    		xTrace("ResourceHelper::enumerateResourceIdentifiers bad UUID "+
    							uuidStr + " for SID " + rsrcSID + x.getMessage()) ;
			throw new SQLException("Bad UUID");
		}
        return results.elements();
    }


   /**
    * Return all Resource matadata that is associated to the parent SID.
    * Errors are reported for the dbConn connection, while the access rights
    * are built using dbConn2.
    *
    * @param dbConn Connection to config db
    * @param dbConn2 Connection to any db type
    * @param parentSID Parent SID
    *
    * @return Enumeration.
    */
    public final static Enumeration enumerateResourceIdentifiersMeta( AgConnection dbConn, AgConnection dbConn2, int parentSID)
		throws SQLException, IOException {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        Vector results = new Vector();
		int ra = 0 ;
		int wa = 0 ;
		int pa = 0 ;
		int sa = 0 ;
		int ea = 0 ;
		int rsrcSID  = 0 ;
		ResourceAccessRights rar = null ;
		String uuidStr = null ;

        try
        {
		    dbstmt = dbConn.prepareStatement(s_QUERY_RESOURCE_NAME_ACCESS_BY_PID);
		    try {
		        dbstmt.setInt(1, parentSID);
		        rs = dbstmt.executeQuery();
		        while (rs.next()) {
		            String name = rs.getString(1);
        			ra = rs.getInt(2);
        			wa = rs.getInt(3);
        			pa = rs.getInt(4);
        			sa = rs.getInt(5);
        			ea = rs.getInt(6);
        			rsrcSID = rs.getInt(7);
        			uuidStr = rs.getString(8);
					UUID uuid = UUID.generateUUIDFromString(uuidStr) ;
                    if (name != null) {
		                rar = null ;
		                if (ra > 0 ||
				            wa > 0 ||
				            pa > 0 ||
				            sa > 0 ||
		                	ea > 0 )
		                	rar = new ResourceAccessRights(dbConn2, ra, wa, pa, sa, ea);
                        ResourceHelper rh = new ResourceHelper(rsrcSID, null, rar, uuid, name) ;
                        results.addElement(rh);
                    }
		        }
		    } finally {
				if (rs != null) rs.close();
				if (dbstmt != null) dbstmt.close();
			}
        } catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::enumerateResourceIdentifiers ("+parentSID+")", x);
        } catch (Exception x) {
    		xTrace("ResourceHelper::enumerateResourceIdentifiers bad UUID "+
    							uuidStr + " for SID " + rsrcSID + x.getMessage()) ;
			throw new SQLException("Bad UUID");
		}
        return results.elements();
    }


    /**
     * The index into this array is the access type used by iType and getAccessID: 0 read, 1 write,
     * 2 protect, 3 select, 4 execute. This is also the column order of the access-ID selects.
     */
    private static final String s_RESOURCE_ACCESS[] =
    {
     "ReadAccess = ?", "WriteAccess = ?", "ProtectAccess = ?",
     "SelectAccess = ?", "ExecuteAccess = ?"
    };
    private static final String s_UPDATE_RESOURCE_ACCESS_WHERE = " WHERE Resource_SID = ?";
    /**
     * Existence check used by renameResource before it moves or renames a resource.
     */
    private static final String s_CHECK_RESOURCE_BY_PARENT_NAME =
        "SELECT Resource_SID from " + s_AGRESOURCES_TABLE + " where Parent_SID = ? and Resource_Name = ?";

    /**
     * Changes parent and name together in one statement, so a rename never leaves a row
     * half-updated.
     */
    private static final String s_RENAME_RESOURCE =
        "UPDATE " + s_AGRESOURCES_TABLE + " SET Parent_SID = ?, Resource_Name = ? where Resource_SID = ?";

    // utility routine
    private static PreparedStatement buildSingleAccessRightsUpdate(AgConnection dbConn, ResourceAccessRights rar, int rsrc_sid, int iType)
        throws SQLException
    {
        PreparedStatement dbstmt = null;

        StringBuffer updbuf = new StringBuffer(s_UPDATE_RESOURCE_ACCESS_RIGHTS);

        // iType must be between 0 and 4. For example, iType 2 yields "UPDATE AgResources  SET
        // ProtectAccess = ? WHERE Resource_SID = ?". The caller must close the returned statement.
        updbuf.append(s_RESOURCE_ACCESS[iType]);
        updbuf.append(s_UPDATE_RESOURCE_ACCESS_WHERE);

        String updstmt = updbuf.toString();
        dbstmt = dbConn.prepareStatement(updstmt);

        dbstmt.setInt(1, rar.getAccessID(iType));
        dbstmt.setInt(2, rsrc_sid);

        return dbstmt;
    }

    // utility routine
    private static PreparedStatement buildAccessRightsUpdate(AgConnection dbConn, ResourceAccessRights rar, int rsrc_sid)
        throws SQLException
    {
        PreparedStatement dbstmt = null;

        StringBuffer updbuf = new StringBuffer(s_UPDATE_RESOURCE_ACCESS_RIGHTS);

        updbuf.append(s_RESOURCE_ACCESS[0]);
        // Produces the assignments "ReadAccess = ?,WriteAccess = ?,ProtectAccess = ?,SelectAccess
        // = ?,ExecuteAccess = ?" in the order of s_RESOURCE_ACCESS.
        for (int i = 1; i< 5; i++) {
            updbuf.append(",").append(s_RESOURCE_ACCESS[i]);
        }
        updbuf.append(s_UPDATE_RESOURCE_ACCESS_WHERE);

        String updstmt = updbuf.toString();
        dbstmt = dbConn.prepareStatement(updstmt);

        for (int i = 0; i< 5; i++) {
            // Placeholders 1 to 5 take the five access IDs in type order, and placeholder 6 takes
            // the resource SID for the WHERE clause.
            dbstmt.setInt(i + 1, rar.getAccessID(i));
        }
        dbstmt.setInt(6, rsrc_sid);

        return dbstmt;
    }

    // update the resource with the ResourceAccessRights.
    public static boolean insertResourceSecurity(AgConnection dbConn, int resrcSID, ResourceAccessRights rar, AgMetaData metaTable)
       throws SQLException, IOException, AgoException, DBNotSupportedException, java.lang.InstantiationException,
              java.lang.IllegalAccessException, MalformedMetaDataException {
        PreparedStatement dbstmt = null;
        boolean status = false;
        try {
		    // The ResourceAccessRights insert runs first. If it reports failure, this is only
		    // printed, and all five IDs held by rar are still written to the resource row below.
		    if (!ResourceAccessRights.insertResourceSecurity(dbConn, rar, metaTable))
		    {
				System.out.println("ResourceHelper::insertResourceSecurity failed ");
			}
		    // All five access columns are overwritten from rar in one statement, not only those
		    // that changed.
		    dbstmt = buildAccessRightsUpdate(dbConn, rar, resrcSID);
            try {
                int rc = dbstmt.executeUpdate();
                status = dbConn.checkUpdateRowCount(rc);
                dbstmt.close(); dbstmt = null;
            } finally {
				if (dbstmt != null) dbstmt.close();
            }
        } catch (SQLException x) {
			handleSQLException("ResourceHelper::insertResourceSecurity ("+resrcSID +")", x);
        } catch (IOException ioX) {
        	xTrace("** IOException in insertResource (" + resrcSID +") : " + ioX.getMessage());
          	throw(ioX);
        }
        return status;
    }


   // update the resource with the ResourceAccessRights.
    public static boolean insertResourceSecurity(AgConnection dbConn, int resrcSID, ResourceAccessRights rar, AgMetaData metaTable, int iType)
       throws SQLException, IOException, AgoException, DBNotSupportedException, java.lang.InstantiationException,
              java.lang.IllegalAccessException, MalformedMetaDataException {
        PreparedStatement dbstmt = null;
        boolean status = false;
        try {
		    // In the single-type variant, a failed ResourceAccessRights insert returns false at
		    // once and leaves the resource row untouched.
		    if (!ResourceAccessRights.insertResourceSecurity(dbConn, rar, metaTable, iType))
		    {
				System.out.println("ResourceHelper::insertResourceSecurity failed ");
				return false;
			}
		    // Only the access column for iType is updated; the other four keep their stored
		    // values.
		    dbstmt = buildSingleAccessRightsUpdate(dbConn, rar, resrcSID, iType);
            try {
                int rc = dbstmt.executeUpdate();
                status = dbConn.checkUpdateRowCount(rc);
                dbstmt.close(); dbstmt = null;
            } finally {
				if (dbstmt != null) dbstmt.close();
            }
        } catch (SQLException x) {
   			handleSQLException("ResourceHelper::insertResourceSecurity ("+resrcSID +")", x);
        } catch (IOException ioX) {
        	xTrace("** IOException in insertResource (" + resrcSID +") : "
                                                        + ioX.getMessage());
          	throw(ioX);
        }
        return status;
    }


    // update the resource ResourceAccessRights.
    public static boolean updateResourceSecurity(AgConnection dbConn, int resrcSID, ResourceAccessRights rar, int iType)
		throws  SQLException, IOException, AgoException {
		try
		{
		    // The work is done by ResourceAccessRights.updateResourceSecurity; resrcSID appears
		    // only in the log and error messages.
		    if (ResourceAccessRights.updateResourceSecurity(dbConn, rar, iType))
		    	return true;
			else
			{
				System.out.println("ResourceHelper::updateResourceSecurity failed for: " + iType);
	    		return false;
			}
		}
		catch(SQLException x)
		{
			System.out.println("ResourceHelper::updateResourceSecurity com.syrorio.srv.sql Exception: " + x.getMessage());
			handleSQLException("ResourceHelper::UpdateResourceSecurity (" + resrcSID + ")", x);
			return true;
        }
        catch( IOException ioX)
        {
			System.out.println("ResourceHelper::updateResourceSecurity IO Exception: " + ioX.getMessage());
	    	xTrace("** IOException in insertResource (" + resrcSID +") : " + ioX.getMessage());
			throw(ioX);
		}
        catch( Exception e)
        {
			System.out.println("ResourceHelper::updateResourceSecurity Exception: " + e.getMessage());
			return false;
		}
    }


    public static boolean deleteResourceSecurity(AgConnection dbConn, int resrcSID, ResourceAccessRights rar, int iType)
		throws SQLException, AgoException
	{
		// With no rights object, or no record of this type (an ID of 0 or less), nothing is
		// deleted and the method returns true.
		if (rar != null && rar.getAccessID(iType) > 0)
		{
        	PreparedStatement dbstmt = null;
			boolean status = false;
			try {
				ResourceAccessRights.deleteResourceSecurity(dbConn, rar.getAccessID(iType));
				// rar is changed in place: this type's ID becomes 0 and its expression "true", and
				// then all five columns of the row are rewritten from rar, so the caller's object
				// matches the stored row.
				rar.setAccessID(0, iType);
				rar.setExpression ("true", iType);
				dbstmt = buildAccessRightsUpdate(dbConn, rar, resrcSID);
				try {
					int rc = dbstmt.executeUpdate();
					status = dbConn.checkUpdateRowCount(rc);
					dbstmt.close(); dbstmt = null;
				} finally {
					if (dbstmt != null) dbstmt.close();
				}
			}
			catch (SQLException x) {
				handleSQLException("ResourceHelper::deleteResourceSecurity (" + resrcSID +")", x);
			}
			return status;
		}
		return true;
	}


    public static void renameResource(AgConnection dbConn, int resrcID, int newParentID, String newName)
       throws SQLException, AgoException
    {
        int status = 0;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        try
        {
	        try
	        {
	            // Fails the rename when any row already has newName under newParentID. This
	            // includes the resource itself, so renaming to its current name under its current
	            // parent also throws.
	            dbstmt = dbConn.prepareStatement(s_CHECK_RESOURCE_BY_PARENT_NAME);
	            dbstmt.setInt(1, newParentID);
	            dbstmt.setString(2, newName);
	            rs = dbstmt.executeQuery();
	            if (rs.next())
	            {
	                throw new AgoRenameExistsException(newName);
	            }
	            // The check's result set and statement are closed and nulled before the statement
	            // variable is reused for the update, so the finally closes only what is still
	            // open.
	            rs.close(); rs = null;
				dbstmt.close(); dbstmt = null;

	            dbstmt = dbConn.prepareStatement(s_RENAME_RESOURCE);
	            dbstmt.setInt(1, newParentID);
	            dbstmt.setString(2, newName);
	            dbstmt.setInt(3, resrcID);
	            status = dbstmt.executeUpdate();
	            // Anything other than exactly one updated row is treated as the resource not being
	            // found.
	            if (status != 1) {
	                throw new AgoException("The resource with ID " + resrcID + " was not found on rename");
	            }
	        } finally {
	            if (rs != null) rs.close();
	            if (dbstmt != null) dbstmt.close();
	        }
        }
        catch (SQLException x) {
			if (dbConn != null) dbConn.notifyError(x);
			handleSQLException("ResourceHelper::renameResource ("+resrcID +")", x);

        }
    }

    /**
     * The name is left null, so getName returns null for helpers built with this constructor.
     */
    public ResourceHelper(int resrcSID, OutputStream out, ResourceAccessRights rar, UUID uuid)
    {
    	this(resrcSID, out, rar, uuid, null);
    }

    /**
     * The references are stored as given; the stream and the rights object stay shared with the
     * caller.
     */
    public ResourceHelper(int resrcSID, OutputStream out, ResourceAccessRights rar, UUID uuid, String name)
    {
    	m_resrcSID = resrcSID;
    	m_out = out;
    	m_accessRights = rar;
     	m_uuid = uuid ;
     	m_name = name ;
    }
}
