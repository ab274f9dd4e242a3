/*
 * Stores and retrieves security group principals in the AgPrincipals table, where group rows carry
 * Type 2, and their user memberships in AgGroupMembers, through static JDBC methods on a
 * caller-supplied AgConnection. Groups are matched either by realm, authority and short name, or
 * by their SecurityID UUID string. Groups in the SSSW realm are described only by table columns,
 * while NT, LDAP and NISPLUS groups also store a NativeData blob whose length is kept in
 * NativeSize. That blob is used to tell same-named groups apart and to rebuild names. addGroup
 * calls lookupGroupID before inserting, and the update, delete and membership methods expect a
 * group that already has a UUID. SQL failures, and most other failures, are routed through
 * TableHelper.handleSQLException with a context string.
 */
package com.syrorio.srv.security;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.jndi.AgoInvalidNameException;
import com.syrorio.rt.jndi.AgoNameAlreadyBoundException;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.dbutil.AgPrincipalData;
import com.syrorio.srv.dbutil.DbUtilRsrc;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.TableHelper;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Helper class for group operations.
 */
public class GroupHelper extends TableHelper
{
    /**
     * @return The class name of this helper instance.
     */
    public String getHelperName()
    {
        // Uses the runtime class, so a subclass instance reports the subclass name rather than
        // GroupHelper.
        return this.getClass().getName();
    }

    /**
     * Looks up the group ID in the database.
     *
     * @return The group ID, or null, if not found.
     */
    public static UUID lookupGroupID(AgConnection dbConn, AgGroup group) throws SQLException
    {
        // Finds the SecurityID of the first row that matches the group's short name, authority and
        // realm and that passes the realm-specific native check; groupID stays null when nothing
        // matches.
        UUID groupID = null;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        InputStream natStream = null;

        // A group without a qualified name cannot be matched, so no query is run.
        if (group.getQualifiedName() == null)
            return null;

        try
        {
            // An empty authority selects the query that also accepts rows stored with a NULL
            // Authority; a non-empty authority must match exactly.
            String auth = group.getAuthority();
            
            // Now let's do the query
            if (auth.length()==0)
                dbstmt = dbConn.prepareStatement("SELECT SecurityID, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND (Authority=? OR Authority IS NULL) AND Realm=? AND Type=2");
			else
				dbstmt = dbConn.prepareStatement("SELECT SecurityID, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND Authority=? AND Realm=? AND Type=2");
            // Parameters are bound as Name, Authority, Realm; the short name is used because the
            // Name column holds the unqualified name.
            dbstmt.setString(1, group.getShortName());    
            dbstmt.setString(2, auth);        
            dbstmt.setString(3, group.getRealm());
            rs = dbstmt.executeQuery();

                // We need this loop, instead of just using:
                // if (rs.next()), because there could be multiple
                // rows with the same Name (native groups)
            while (rs.next())
            {
                String sUUID = rs.getString(1);
                int natSize = rs.getInt(2);
                // Each row has its own NativeData stream; it is closed before the next row is read
                // or in the finally block.
                natStream = rs.getBinaryStream(3);

                // SSSW groups carry no native data, so the first row with a matching name is taken
                // as the group.
                if (group instanceof SSGroup)
                {
                    groupID = UUID.generateUUIDFromString(sUUID);
                    return groupID;
                }
                else if (group instanceof NTGroup || group instanceof LDAPGroup || group instanceof NisPlusGroup)
                {
                    // Native-realm groups can share a name, so each row's bytes go to
                    // verifyNativeData. For example, with two rows named X where only the second
                    // verifies, the second row's ID is returned.
                    byte[] natBytes = null;
                    // A null stream or a size of zero leaves natBytes null, and that null is still
                    // passed to verifyNativeData.
                    if (natStream != null && natSize > 0)
                    {
                        natBytes = new byte[natSize];
                        try
                        {
                            // readFully reads exactly natSize bytes; a shorter stream raises an
                            // EOFException, which is an IOException, so natBytes falls back to
                            // null.
                            new DataInputStream(natStream).readFully(natBytes);
                        }
                        catch (IOException x)
                        {
                            System.out.println("Exception: " + x.toString());
                            x.printStackTrace();
                            natBytes = null;
                        }
                    }
                    // Rows for group classes other than the four handled above never match and the
                    // loop moves on to the next row.
                    if (group.verifyNativeData(natBytes))
                    {
                        groupID = UUID.generateUUIDFromString(sUUID);
                        return groupID;
                    }
                }                                            
                
                // Only one native stream is held at a time, so it is released before rs.next()
                // advances.
                if (natStream != null)
                {
                    natStream.close();
                    natStream = null;
                }
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::lookupGroupID ("+group.getName()+")", x);
        }
        catch (Exception x)
        {
            // Any non-SQL failure, such as a SecurityID string that UUID cannot parse, is reported
            // as an SQLException with the message "Bad SecurityID".
            TableHelper.handleSQLException("GroupHelper::lookupGroupID ("+group.getName()+")", new SQLException("Bad SecurityID") );
        }
        finally
        {
            // The finally block also runs after the early returns inside the loop, so the result
            // set, the statement and a pending stream are closed on those paths too.
            if (rs != null)
                rs.close();

            rs = null;

            if (dbstmt != null)
                dbstmt.close();
            
            if (natStream != null)
            {
                try { natStream.close(); } catch (Exception ignoreErrors) {}
                natStream = null;
            }
        }

        // Null when no row matched, or when an error was handed to handleSQLException and control
        // came back here.
        return groupID;
    }

    /**
     * Looks up a group in the database.
     *
     * @return AgGroup.
     */
    public static AgGroup lookupGroup(AgConnection dbConn, AgoPrincipalName name) throws SQLException
    {
        // Only SSSW-realm names are resolved here; the result is built entirely from columns, with
        // no native data involved.
        SSGroup group = null;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        // Null, invalid or non-SS-realm names return null without touching the database.
        if (name == null || !name.isValid() || !name.inSSRealm())
            return null;

        try
        {
			// The same empty-authority rule as lookupGroupID applies, so a blank authority also
			// matches NULL.
			String auth = name.getAuthority();
			if (auth.length() == 0)
	            dbstmt = dbConn.prepareStatement("SELECT SecurityID, Description, Permissions FROM AgPrincipals WHERE Name=? AND (Authority=? OR Authority IS NULL) AND Realm=? AND Type=2");
			else
	            dbstmt = dbConn.prepareStatement("SELECT SecurityID, Description, Permissions FROM AgPrincipals WHERE Name=? AND Authority=? AND Realm=? AND Type=2");
			
            try
            {
                dbstmt.setString(1, name.getName());                
                dbstmt.setString(2, auth);
                dbstmt.setString(3, name.getRealm());
                rs = dbstmt.executeQuery();
    
                // Only the first matching row is used; there is no native data to choose between
                // duplicates.
                if (rs.next())
                {
                    UUID uuid = UUID.generateUUIDFromString(rs.getString(1));
                    // The Description column passes through UserHelper.normalizeString before it
                    // is stored on the SSGroup.
                    group = new SSGroup(uuid, name, UserHelper.normalizeString(rs.getString(2)), rs.getInt(3));
                }
            }
            finally
            {
                if (rs != null)
                    rs.close();

                if (dbstmt != null)
                    dbstmt.close();
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::lookupGroup ("+name.getName()+")", x);
        }
        catch (Exception x)
        {
            // A malformed SecurityID lands here and is reported as "Bad SecurityID".
            TableHelper.handleSQLException("GroupHelper::lookupGroup ("+name.getName()+")", new SQLException("Bad SecurityID") );
        }

        return group;
    }

    /**
     * Looks up a group in the database.
     *
     * @return AgGroup.
     */
    public static AgGroup lookupGroup(AgConnection dbConn, UUID uuid) throws SQLException
    {
        // Rebuilds a group of the right subclass from its SecurityID; the realm column decides
        // which subclass and how the name is obtained.
        AgGroup group = null;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        InputStream natStream = null;

        if (uuid == null)
            return null;

        try
        {
            // There is no Type filter, so any principal row with this ID is read; whether it
            // becomes a group depends on the realm branches below.
            dbstmt = dbConn.prepareStatement("SELECT NativeSize, Name, Description, Permissions, Authority, Realm, NativeData FROM AgPrincipals WHERE SecurityID=?");
            try
            {
                dbstmt.setString(1, uuid.toString());
                rs = dbstmt.executeQuery();

                if (rs.next())
                {
                    int     natSize = rs.getInt(1);
                    String  sName   = UserHelper.normalizeString(rs.getString(2));
                    String  sDescription = UserHelper.normalizeString(rs.getString(3));
                    int     iPermissions = rs.getInt(4);
                    String  sAuthority = UserHelper.normalizeString(rs.getString(5));
                    String  sRealm = UserHelper.normalizeString(rs.getString(6));
                    natStream = rs.getBinaryStream(7);

                    // SSSW groups are built straight from the stored name, authority and realm
                    // columns.
                    if (sRealm.equalsIgnoreCase("SSSW"))
                    {
                        AgoPrincipalName qualName = new AgoPrincipalName(sName, sAuthority, sRealm);
                        group = new SSGroup(uuid, qualName, sDescription, iPermissions);
                    }
                    else
                    {
                        // Other realms take their current name from the native bytes rather than
                        // from the Name column, so the bytes must be read in full first.
                        byte[] natBytes = null;
                        if (natStream != null && natSize > 0)
                        {
                            natBytes = new byte[natSize];
                            try
                            {
                                new DataInputStream(natStream).readFully(natBytes);
                            }
                            catch (IOException x)
                            {
                                System.out.println("Exception: " + x.toString());
                                x.printStackTrace();
                                natBytes = null;
                            }
                        }
                        
                        // Without native bytes, or for a realm other than NT, LDAP or NISPLUS, no
                        // branch runs and null is returned.
                        if (natBytes != null)
                        {
                            // 2 is the group account type
                            if (sRealm.equalsIgnoreCase("NT"))
                            {
                                NTSystem ntSys = new NTSystem();
                                // Passes account type 2 and expects {name, authority} back; a null
                                // result leaves group null.
                                String[] nameData = ntSys.lookupAccountSID(natBytes, sAuthority, 2);
                                if (nameData != null)
                                {
                                    AgoPrincipalName qualName = new AgoPrincipalName(nameData[0], nameData[1], sRealm);
                                    group = new NTGroup(uuid, natBytes, qualName, iPermissions);
                                }
                            }
                            else if (sRealm.equalsIgnoreCase("LDAP"))
                            {
                                // LDAP groups resolve their name the same way as NT ones, through
                                // LDAPGroup.lookupAccountDN with type 2.
                                String[] nameData = LDAPGroup.lookupAccountDN(natBytes, sAuthority, 2);
                                if (nameData != null)
                                {
                                    AgoPrincipalName qualName = new AgoPrincipalName(nameData[0], nameData[1], sRealm);
                                    group = new LDAPGroup(uuid, natBytes, qualName, iPermissions);
                                }
                            }
                            else if (sRealm.equalsIgnoreCase("NISPLUS"))
                            {
                                // NISPLUS follows the same pattern; the resolved name and
                                // authority replace the stored columns in the new group.
                                String[] nameData = NisPlusGroup.lookupAccountDN(natBytes, sAuthority, 2);
                                if (nameData != null)
                                {
                                    AgoPrincipalName qualName = new AgoPrincipalName(nameData[0], nameData[1], sRealm);
                                    group = new NisPlusGroup(uuid, natBytes, qualName, iPermissions);
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                if (rs != null)
                    rs.close();

                rs = null;

                if (dbstmt != null)
                    dbstmt.close();
                
                // The native stream is closed here, after the result set and statement, and not on
                // each row as in lookupGroupID.
                if (natStream != null)
                    natStream.close();
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::lookupGroupID ("+uuid.toString()+")", x);
        }
        catch (Exception x)
        {
            TableHelper.handleSQLException("GroupHelper::lookupGroupID ("+uuid.toString()+")", new SQLException("Bad SecurityID") );
        }

        return group;    
    }

    /**
     * Returns the group's name.
     *
     * @return The group name, or null if not found.
     */
	public static AgoPrincipalName lookupGroupName(AgConnection dbConn, UUID uuid) 
			throws SQLException
	{
		// Returns the qualified name of the Type 2 row with this ID, or null when there is no such
		// row or the ID is null.
		PreparedStatement dbstmt = null;
		ResultSet rs = null;
    	InputStream natStream = null;
    	AgoPrincipalName qualName = null;

		if (uuid == null)
			return null;

		try
		{
			// Unlike lookupGroup(UUID), this query is limited to group rows.
			dbstmt = dbConn.prepareStatement("SELECT NativeSize, Name, Authority, Realm, NativeData FROM AgPrincipals WHERE SecurityID=? AND Type=2");
			dbstmt.setString(1, uuid.toString());
			rs = dbstmt.executeQuery();

			if (rs.next())
			{
				int  natSize = rs.getInt(1);
				String sName       = UserHelper.normalizeString(rs.getString(2));
				String sAuthority = UserHelper.normalizeString(rs.getString(3));
				String sRealm = UserHelper.normalizeString(rs.getString(4));
				
				// If an LDAP group (which can have slashes in their names),
				// then we are supposed to pull them from the NativeData.
				natStream = rs.getBinaryStream(5);
				if (sRealm.equalsIgnoreCase("LDAP") && natStream != null && natSize > 0)
				{
					byte[] natBytes = new byte[natSize];
					try
					{
						new DataInputStream(natStream).readFully(natBytes);
						ByteArrayInputStream bais = new ByteArrayInputStream(natBytes);
						// readUTF reads a two-byte length followed by that many bytes of modified
						// UTF-8. For example, a prefix of 5 followed by five ASCII bytes yields a
						// five-character name, and any later bytes are ignored.
						sName = DataInputStream.readUTF(new DataInputStream(bais));
					}
					catch (IOException x)
					{
						// If the blob can't be read, sName keeps the value from the Name column.
						System.out.println("Exception: " + x.toString());
						x.printStackTrace();
					}
				}
					
				// Authority and realm always come from the columns; only the name may come from
				// native data.
				qualName = new AgoPrincipalName(sName, sAuthority, sRealm);
			}
		}
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::lookupGroupName ("+uuid.toString()+")", x);
        }
        catch (Exception x)
        {
            // Non-SQL failures keep their own text as the message here, rather than "Bad
            // SecurityID".
            TableHelper.handleSQLException("GroupHelper::lookupGroupName ("+uuid.toString()+")", new SQLException( x.toString()) );
        }
		finally
		{
			if (rs != null)
				rs.close();

			rs = null;

			if (dbstmt != null)
				dbstmt.close();

			if (natStream != null)
			{
				try { natStream.close(); } catch (Exception ignoreErrors) {}
			}
		}

		return qualName;
	}

    /**
     * Adds the group to the database.
     */
    public static void addGroup(AgConnection dbConn, AgGroup group, AgMetaData tableMeta) throws SQLException, IOException, DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException, AgoNameSpaceException
    {
        // Inserts one Type 2 row for a group that is not yet stored, then records the new UUID on
        // the group object.
        PreparedStatement dbstmt = null;
        InputStream is = null;

        // The group must accept preparation for insertion; otherwise it is rejected as an invalid
        // name before any query runs.
        if (!group.prepareNewGroup())
            throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 1, group.getFullyQualifiedNameString(), null);

        // The duplicate check uses lookupGroupID's rules, so a native group only counts as already
        // present if a stored row's native data verifies.
        UUID groupID = GroupHelper.lookupGroupID(dbConn, group);

        if (groupID != null)
            throw new AgoNameAlreadyBoundException(null, DbUtilRsrc.getIC(), 2, group.getFullyQualifiedNameString(), null);
            
        try
        {                
            // The column list and placeholders come from AgPrincipalData together with the table
            // metadata; the positional parameters below assume that column order.
            String insertSyntax = PvDatabase.generateInsert(dbConn, AgPrincipalData.INSERT_GROUP_COL_NAMES,
                                                                    AgPrincipalData.INSERT_GROUP_COL_VALUES,
                                                                    tableMeta);
                                                                    
            dbstmt = dbConn.prepareStatement(insertSyntax);

            // A new UUID is generated only after both checks have passed.
            groupID = UUID.generate();

            // Positions 1 to 10 are SecurityID, Type, Realm, Authority, Name, Password,
            // Description, Permissions, NativeSize and NativeData.
            dbstmt.setString(1, groupID.toString());
        
            // Type
            dbstmt.setInt(2, 2);
        
            // Realm
            dbstmt.setString(3, group.getRealm());

            // Authority
            dbstmt.setString(4, group.getAuthority());
            
            // Name
            dbstmt.setString(5, group.getShortName());
            
            // Password
            dbstmt.setString(6, "<GROUP>");

            // SSSW groups keep their description and store no native data: NativeSize is 0 and
            // NativeData is NULL.
            if (group instanceof SSGroup)
            {
                // Description
                dbstmt.setString(7, group.getDescription());
                
                // Permissions
                dbstmt.setInt(8, group.getPermissions());
                
                // NativeSize
                dbstmt.setInt(9, 0);
                
                // NativeData
                dbstmt.setNull(10, java.sql.Types.LONGVARBINARY);
            }
            else
            {
                // Description
                dbstmt.setString(7, "");
                
                // Permissions
                dbstmt.setInt(8, group.getPermissions());
                
                // NativeSize and NativeData
                is = new ByteArrayInputStream(group.getNativeBytes());
                // For an unread ByteArrayInputStream, available() is the whole array length; a
                // 28-byte native array gives NativeSize 28 and a 28-byte stream.
                dbstmt.setInt(9, is.available());
                dbstmt.setBinaryStream(10, is, is.available());
            }

            dbstmt.executeUpdate();

            // The UUID is set on the group only after the insert has run, so a failed insert
            // leaves the group without an ID.
            group.setUUID(groupID);
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::addGroup ("+group.getName()+")", x);
        }
        finally
        {
            if (dbstmt != null)
                dbstmt.close();

            // The native stream is closed only after the statement that read it has been closed.
            if (is != null)
                is.close();
        }
    }

    /**
     * Update the group data in the database.
     */
    public static void updateGroup(AgConnection dbConn, AgGroup group) throws SQLException, AgoNameSpaceException
    {
        // Writes only the editable fields; name, realm, authority and native data are never
        // changed here.
        PreparedStatement dbstmt = null;

        // Only groups that already have a UUID can be updated.
        if (group.getUUID() == null)
            throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 1, group.getFullyQualifiedNameString(), null);

        try
        {            
            // When nothing changed, no statement is prepared and dbstmt stays null for the finally
            // block.
            if (group.infoChanged())
            {
                  // SSSW groups update description and permissions; other groups update
                  // permissions only, since addGroup stores an empty description for them.
                  if (group instanceof SSGroup)
                  {
                      dbstmt = dbConn.prepareStatement("UPDATE AgPrincipals SET Description=?, Permissions=? WHERE SecurityID=?");

                      dbstmt.setString(1, group.getDescription());
                      dbstmt.setInt(2, group.getPermissions());
                      dbstmt.setString(3, group.getUUID().toString());
                  }
                  else
                  {
                    dbstmt = dbConn.prepareStatement("UPDATE AgPrincipals SET Permissions=? WHERE SecurityID=?");
                    dbstmt.setInt(1, group.getPermissions());
                    dbstmt.setString(2, group.getUUID().toString());
                  }

                  dbstmt.executeUpdate();
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::updateGroup ("+group.getName()+")", x);
        }
        finally
        {
            if (dbstmt != null)
                dbstmt.close();
        }
    }

    /**
     * Delete the group and its memberships from the database.
     */
    public static void deleteGroup(AgConnection dbConn, AgGroup group) throws SQLException, AgoNameSpaceException
    {
        // Removes the principal row and then every membership row keyed by this group's ID.
        PreparedStatement dbstmt = null;

        if (group.getUUID() == null)
            throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 1, group.getFullyQualifiedNameString(), null);

        try
        {                
            // Only AgGroupMembers rows whose GroupID equals this ID are deleted afterwards; rows
            // naming the ID as UserID are left as they are.
            dbstmt = dbConn.prepareStatement("DELETE FROM AgPrincipals WHERE SecurityID = ?");                
            dbstmt.setString(1, group.getUUID().toString());
            dbstmt.executeUpdate();
            // Each statement is closed and set to null right away, so finally closes only a
            // statement left open by a failure.
            dbstmt.close();
            dbstmt = null;
            
            dbstmt = dbConn.prepareStatement("DELETE FROM AgGroupMembers WHERE GroupID = ?");                
            dbstmt.setString(1, group.getUUID().toString());
            dbstmt.executeUpdate();
            dbstmt.close();
            dbstmt = null;
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::deleteGroup ("+group.getName()+")", x);
        }
        finally
        {
            if (dbstmt != null)
                dbstmt.close();
        }
    }

    /**
     * This function returns the list of SSSW group principal names as an
     * enumerator.
     *
     * @return Enumeration of AgoPrincipalName values.
     */
    public static Enumeration enumerateGroups( AgConnection dbConn ) throws SQLException
    {
        // Builds the whole list first, then returns an Enumeration over it; with no rows, or after
        // a handled error, the enumeration is empty.
        ResultSet rs = null;
        PreparedStatement dbstmt = null;
        Vector groupNames = new Vector();

        try
        {
            // Only SSSW group names are listed; native-realm groups never appear.
            dbstmt = dbConn.prepareStatement("SELECT Name, Authority FROM AgPrincipals WHERE Type=2 AND Realm='SSSW'");
            rs = dbstmt.executeQuery();
    
            while (rs.next())
            {
                // The Name and Authority values are used as returned, without normalizeString, and
                // names that fail isValid are dropped.
                AgoPrincipalName qualName = new AgoPrincipalName( rs.getString(1), rs.getString(2), "SSSW");
                if (qualName.isValid())
                    groupNames.addElement( qualName );
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::enumerateGroups failed", x);
        }
        finally
        {
            if (rs != null)
                rs.close();

            if (dbstmt != null)
                dbstmt.close();
        }

        return groupNames.elements();
    }

    /**
     * Returns the users in the group.
     */
    public static Vector getGroupUsers(AgConnection dbConn, AgGroup group) throws SQLException
    {
        // Returns a Vector of user objects for every member whose principal row exists, typed by
        // that row's realm.
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        Vector users = new Vector();

        try
        {
            // The inner join skips membership rows whose UserID has no matching AgPrincipals row.
            dbstmt = dbConn.prepareStatement("SELECT AgGroupMembers.UserID, AgPrincipals.Name, AgPrincipals.Authority, AgPrincipals.Realm FROM AgPrincipals, AgGroupMembers WHERE AgGroupMembers.UserID = AgPrincipals.SecurityID AND AgGroupMembers.GroupID = ?");
            dbstmt.setString(1, group.getUUID().toString());
            rs = dbstmt.executeQuery();

            while (rs.next())
            {
                UUID uuid = UUID.generateUUIDFromString(rs.getString(1));
                String sName   = UserHelper.normalizeString(rs.getString(2));
                String sAuthority = UserHelper.normalizeString(rs.getString(3));
                String sRealm = UserHelper.normalizeString(rs.getString(4));
                AgoPrincipalName qualName = new AgoPrincipalName(sName, sAuthority, sRealm);

                // Only NTUser also gets the qualified name; other user types get just the UUID,
                // and rows in any other realm are skipped.
                if (sRealm.equalsIgnoreCase("SSSW"))
                    users.addElement(new SSUser(uuid));
                else if (sRealm.equalsIgnoreCase("NT"))
                    users.addElement(new NTUser(uuid, qualName));
                else if (sRealm.equalsIgnoreCase("LDAP"))
                    users.addElement(new LDAPUser(uuid));
                else if (sRealm.equalsIgnoreCase("NISPLUS"))
                    users.addElement(new NisPlusUser(uuid));
                else if (sRealm.equalsIgnoreCase("CERT"))
                    users.addElement(new CertificateUser(uuid));
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::getGroupUsers ("+group.getName()+")", x);
        }
        catch (Exception x)
        {
            // A malformed UserID string, or another non-SQL failure, is reported as "Bad
            // SecurityID".
            TableHelper.handleSQLException("GroupHelper::getGroupUsers ("+group.getName()+")", new SQLException("Bad SecurityID") );
        }
        finally
        {
            if (rs != null)
                rs.close();

            if (dbstmt != null)
                dbstmt.close();
        }

        return users;
    }

    /**
     * Add user to group.
     */
    public static void addGroupUser(AgConnection dbConn, AgGroup group, AgUser user) throws SQLException, AgoNameSpaceException
    {
        // Inserts one (UserID, GroupID) membership row.
        PreparedStatement dbstmt = null;

        // Both objects must already be stored; the exception carries the user's name even when it
        // is the group that lacks an ID.
        if (group.getUUID() == null || user.getUUID() == null)
            throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 1, user.getFullyQualifiedNameString(), null);

        try
        {                
            dbstmt = dbConn.prepareStatement("INSERT INTO AgGroupMembers (UserID, GroupID) VALUES(?,?)");
            dbstmt.setString(1, user.getUUID().toString());
            dbstmt.setString(2, group.getUUID().toString());
            dbstmt.executeUpdate();
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::addGroupUser ("+group.getName()+"  "+user.getName()+")", x);
        }
        finally
        {
            if (dbstmt != null)
                dbstmt.close();
        }
    }

    /**
     * Delete user from group.
     */
    public static void deleteGroupUser(AgConnection dbConn, AgGroup group, AgUser user) throws SQLException, AgoNameSpaceException
    {
        // Removes the membership row or rows for exactly this user and group pair.
        PreparedStatement dbstmt = null;

        // As in addGroupUser, both UUIDs are required and the user's name is reported.
        if (group.getUUID() == null || user.getUUID() == null)
            throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 1, user.getFullyQualifiedNameString(), null);

        try
        {                
            dbstmt = dbConn.prepareStatement("DELETE FROM AgGroupMembers WHERE UserID= ? AND  GroupID = ?");
            dbstmt.setString(1, user.getUUID().toString());
            dbstmt.setString(2, group.getUUID().toString());
            dbstmt.executeUpdate();
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::addGroupUser ("+group.getName()+"  "+user.getName()+")", x);
        }
        finally
        {
            if (dbstmt != null)
                dbstmt.close();
        }
    }

    /**
     * Checks if User is a member of a group.
     */    
    public static boolean isMember(AgConnection dbConn, AgGroup group, AgUser user) throws SQLException, AgoNameSpaceException
    {
        // Reports whether at least one AgGroupMembers row links this user to this group.
        boolean bRet = false;
        PreparedStatement dbstmt = null;
        ResultSet rs = null;

        // Only stored SSSW groups are accepted; native-realm groups, null arguments and missing
        // UUIDs raise AgoInvalidNameException.
        if (group == null || group.getUUID() == null || !(group instanceof SSGroup) || user == null || user.getUUID() == null )
            throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 1, "user or group is invalid", null);

        try
        {                
            dbstmt = dbConn.prepareStatement("SELECT GroupID FROM AgGroupMembers WHERE GroupID=? AND UserID=?");
            dbstmt.setString(1, group.getUUID().toString());
            dbstmt.setString(2, user.getUUID().toString());
            rs = dbstmt.executeQuery();
           
            // Any matching row sets the result to true; the loop still reads through all the rows.
            while (rs.next())
            {
                bRet = true;
                rs.getString(1);
            }
        }
        catch (SQLException x)
        {
            TableHelper.handleSQLException("GroupHelper::isMember ("+group.getUUID()+"  "+user.getUUID()+")", x);
        }
        finally
        {
            if (rs != null)
                rs.close();
                
            rs = null;
            
            if (dbstmt != null)
                dbstmt.close();
        }

        // False when no row matched, or when an error was handled and control came back here.
        return bRet;
    }
}
