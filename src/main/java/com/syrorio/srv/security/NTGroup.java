package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class implements an NT group entity.
* 
*/
public class NTGroup extends AgExternalGroup
{
    // constructors
    public NTGroup(UUID uuid, byte[] pNativeData, AgoPrincipalName qualName, String description, int perm, AgConnection dbConn, AgMetaData dbSchema)
    {
        // The authority part of the name is upper-cased before storing, so names that differ only
        // in authority case compare equal.
        super(uuid, pNativeData, AgoPrincipalName.authorityToUpper(qualName), description, perm, dbConn, dbSchema);
    }

    public NTGroup(UUID uuid, byte[] pNativeData, AgoPrincipalName qualName, int perm, AgConnection dbConn, AgMetaData dbSchema)
    {
        this(uuid, pNativeData, AgoPrincipalName.authorityToUpper(qualName), null, perm, dbConn, dbSchema);
    }

    /**
     * Leaves UUID, native SID and permissions unset (-1); verify() fills them in from NT and the
     * database.
     */
    public NTGroup(AgoPrincipalName qualName)
    {
        this(null, null, qualName, null, -1, null, null);
    }

    public NTGroup(AgoPrincipalName qualName, String description)
    {
        this(null, null, qualName, description, -1, null, null);
    }

    public NTGroup(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
    {
        this(null, null, qualName, null, -1, dbConn, dbSchema);
    }

    public NTGroup(UUID uuid)
    {
        this(uuid, null, null, null, -1, null, null);
    }

    /**
     * Passes the name through unchanged; the full constructor still upper-cases its authority.
     */
    public NTGroup(UUID uuid, byte[] pNativeData, AgoPrincipalName qualName, int perm)
    {
        this(uuid, pNativeData, qualName, null, perm, null, null);
    }

    public NTGroup(String qualUserName)
    {
        this(new AgoPrincipalName(qualUserName));
    }

    // Interface Overrides

    public boolean isMember(AgUser user)
    {
        boolean bRet = false;
        AgoPrincipalName name = user.getQualifiedName();

        // Only a valid name in the NT realm can match. Membership is an exact name match against
        // the NT group's user list, and a null list means not a member.
        if (name.isValid() && name.inNTRealm()) {
            Enumeration eUsers = enumerateUsers();

            if (eUsers != null) {
                while (eUsers.hasMoreElements()) {
                    AgUser u = (AgUser)eUsers.nextElement();
                    AgoPrincipalName uName = u.getQualifiedName();
                    if (uName.equals(name)) {
                        bRet = true;
                        break;
                    }
                }
            }
        }
        return bRet;
    } // isMember

    /**
     * verify() may already have inserted the group. addGroup() does nothing once the UUID is set,
     * so a resolved group is not inserted twice.
     */
    public void add() throws AgoNameSpaceException
    {
        AgConnection dbConn = null;

        // Verify that Group exists on the NT system as well as in the database

        if (verify()) {
            addGroup(); // Add Group to database
        }
    } // add

    // private methods

    private void addGroup() throws AgoNameSpaceException
    {
        AgConnection dbConn = null;

        // A group that already has a UUID is taken as stored and skipped.
        if (m_UUID == null) {
            try {
                // Uses the held connection if there is one, otherwise borrows from m_webbase. The
                // finally block returns only a borrowed connection.
                dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);
                AgMetaData dbSchema = (m_dbSchema == null ? m_webbase.getDBSchema() : m_dbSchema);
                AgMetaData tableMeta = DBDatabase.getTable(dbSchema, "AgPrincipals");
                GroupHelper.addGroup(dbConn, this, tableMeta);
            }
            catch (Exception e) {
                handleException(e);
            }
            finally {
                if ((m_dbConn == null) && (dbConn != null)) {
                    m_webbase.releaseConnection(dbConn);
                }
            }
        }
        return;
    } // addGroup

    private boolean verifySID(AgoPrincipalName qualName)
    {
        boolean bRet = false;

        if (AGC.isOS_AnyWindowsServer && (qualName != null) && qualName.isValid()) {
            NTSystem ntSys = new NTSystem();

            // OK get the native data i.e. NT SID (type 2: group)
            byte[] pSIDBytes = ntSys.lookupAccountName(qualName.getAuthority(), qualName.getName(), 2);

            if (pSIDBytes != null) {
                // With a SID already held, the group is valid only if NT returns the same bytes.
                // Because m_NativeData is non-null here, getNativeBytes() returns at once and does
                // not re-enter verify().
                if (m_NativeData != null) {
                    bRet = verifyNativeData(pSIDBytes);
                }
                else {
                    m_NativeData = pSIDBytes;
                    bRet = true;
                }
            }
        }
        return bRet;
    } // verifySID

    /**
    * Verify that the specified native data (i.e the NT SID bytes) is the
    * same as the SID information that is stored in the Group's data.
    * 
    * @return true if raw data passed in is same as the object's native raw data
    */

    public boolean verifyNativeData(byte[] inData)
    {
        return UserHelper.cmpByteArray(getNativeBytes(), inData);
    } // verifyNativeData

    public byte[] getNativeBytes()
    {
        if (m_NativeData != null) {
            return m_NativeData;
        }
        // Lazily resolves the SID through verify(). The result is still null if verification could
        // not obtain one.
        verify();
        return m_NativeData;
    } // getNativeBytes

    public boolean verify()
    {
        AgConnection dbConn = null;
        AgGroup group = null;
        boolean bValidSID = false;

        // Off Windows server this always fails, and nothing is cached, so a later call checks
        // again.
        if (!AGC.isOS_AnyWindowsServer) {
            return false;
        }

        if (m_bVerified) {
            return m_bVerResult;
        }

        // Set before any work, so a failed verification is not retried. A re-entrant call during
        // verification returns the current m_bVerResult instead of recursing.
        m_bVerified = true;

        // If UUID is null, check if an NT SID can be obtained for the group name.

        if ( ( m_UUID == null) && (bValidSID = verifySID(m_qualName))) {
            try {
                // Group exists on the NT system, now check if its a database Group
                dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);
                // A null UUID here means the NT group is not stored yet; the else branch below
                // adds it.
                m_UUID = GroupHelper.lookupGroupID(dbConn, this);
            }
            catch (SQLException e) {
                String msg = SecurityRsrc.getIC().buildMessage(2, getFullyQualifiedNameString(), null);
                logException(e, msg);
            }
            finally {
                if ( (m_dbConn == null) && (dbConn != null)) {
                    m_webbase.releaseConnection(dbConn);
                }
            }
        }

        // If we have a valid UUID, see if its in the database

        if (m_UUID != null) {
            try {
                // Group exists in dbGroup, now lookup the UUID and get Group info
                dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);
                group = GroupHelper.lookupGroup(dbConn, m_UUID);

                // A UUID with no matching row leaves the result unchanged.
                if (group != null) {
                    // Sync this group obj with the newly retrieved one...
                    m_UUID = group.getUUID();
                    m_qualName = group.getQualifiedName();
                    m_Permissions = group.getPermissions();
                    m_NativeData = group.getNativeBytes();
                    m_bVerResult = true;
                }
            }
            catch (SQLException e) {
                String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
                logException(e, msg);
            }
            finally {
                if ( (m_dbConn == null) && (dbConn != null)) {
                    m_webbase.releaseConnection(dbConn);
                }
            }
        }
        else if (bValidSID) {
            // NT Group is ok, but not in DB, so add the group to the database for future access
            try {
                addGroup();
                // Counts as verified only if the insert did not throw.
                m_bVerResult = true;
            }
            catch (Exception e) {
                String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
                logException(e, msg);
            }
        }

        // Needs the NT group comment as well. If NT returns none, verification fails even after a
        // database match.
        if (m_bVerResult && (m_sDescription == null)) {
            NTSystem ntSys = new NTSystem();
            m_sDescription = ntSys.getNTGroupInfo(m_qualName.getAuthority(), m_qualName.getName());
            m_bVerResult = (m_sDescription != null);
        }

        return m_bVerResult;
    } // verify

    /**
    * Fetch and initialize the enumeration of users.
    */

    protected void computeUsers()
    {
        // setUsers always gets a vector, which is empty when there is no name, no Windows server
        // or no NT member list.
        Vector users = new Vector();

        if ((m_qualName != null) && AGC.isOS_AnyWindowsServer) {
            NTSystem ntSys = new NTSystem();

            String[] sUsers = ntSys.getNTGroupUsers(getAuthority(), getUnqualifiedNameString());

            if (sUsers != null) {
                for (int i = 0; i < sUsers.length; i++) {
                    users.addElement(new NTUser(sUsers[i]));
                }
            }
        }
        setUsers(users);
    } // computeUsers

} // NTGroup
