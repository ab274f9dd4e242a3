/*
 * Reads and writes user rows of the AgPrincipals table, and their passwords in AgPasswords,
 * through prepared JDBC statements on an AgConnection. Lookups go from a user or principal name to
 * a SecurityID UUID, or from a UUID back to a typed AgUser whose subclass is picked from the
 * stored Realm, with names for CERT, LDAP, NT and NISPLUS rows rebuilt from the NativeData bytes.
 * addUser, updateUser and deleteUser run between startTransaction and commitTransaction, and a
 * doAbort flag makes their finally blocks abort whenever commit was not reached. Certificate names
 * come from the makeCertName overloads, built from X.500 holder or issuer fields plus an optional
 * hex fingerprint. The fix methods rewrite older Realm and Authority values in place.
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
import com.syrorio.shr.util.AgX500Name;
import com.syrorio.shr.util.AgX509;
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
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/** This class provides utility functions for manipulating users in the repository via JDBC.
 */
public class UserHelper extends TableHelper {

  /** Returns the name of this class.
   */
  public String getHelperName() {
    // Uses the runtime class, so a subclass reports its own name rather than UserHelper.
    return this.getClass().getName();
  }

  /** Returns the UUID for the indicated user.
   * @return the UUID of the user in the database, or null if the user isn't found.
   * @param dbConn A connection to the database.
   * @param user The user to fetch the UUID for.
   */
  static public UUID lookupUserID(AgConnection dbConn, AgUser user)
    throws SQLException {
    UUID userID = null;
    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    InputStream natStream = null;

    // A user without a qualified name returns null before any statement is prepared.
    if (user.getQualifiedName() == null) {
      return null;
    }
    try {
      String auth = user.getAuthority();
      // With an empty authority the query also accepts rows whose Authority is NULL, so rows
      // stored without an authority still match. Both statements take the same three parameters,
      // so the binding below serves either one.
      if (auth.length() == 0)
        dbstmt = dbConn.prepareStatement(
          "SELECT SecurityID, NativeSize, NativeData FROM " + 
          "AgPrincipals WHERE Name=? AND (Authority=? OR " + 
          "Authority IS NULL) AND Realm=? AND Type=1");
      else
        dbstmt = dbConn.prepareStatement(
          "SELECT SecurityID, NativeSize, NativeData FROM " + 
          "AgPrincipals WHERE Name=? AND Authority=? AND " + 
          "Realm=? AND Type=1");

      dbstmt.setString(1, user.getShortName());
      dbstmt.setString(2, auth);
      dbstmt.setString(3, user.getRealm());
      rs = dbstmt.executeQuery();

      // Several rows can share name, authority and realm. For an SSUser the first row wins. For
      // the native-data types each row's bytes go to verifyNativeData until one matches. Any other
      // user type never sets userID, so the loop runs to the end and null is returned.
      while (rs.next()) {
        String sUUID = rs.getString(1);
        int natSize  = rs.getInt(2);

        natStream = rs.getBinaryStream(3);
        
        if (user instanceof SSUser) {
          userID = UUID.generateUUIDFromString(sUUID);
          break;

        } else if (user instanceof NTUser ||
                   user instanceof LDAPUser ||
                   user instanceof NisPlusUser ||
                   user instanceof CertificateUser) {
          byte[] natBytes = null;
          
          // NativeSize sizes the buffer, and readFully either fills it or throws. On a short or
          // failed read natBytes is reset to null, and verifyNativeData is still called with that
          // null.
          if (natStream != null && natSize > 0) {
            natBytes = new byte[natSize];
            try {
              new DataInputStream(natStream).readFully(natBytes);
            } catch (IOException x) {
	      System.out.println("Exception: " + x.toString());
              x.printStackTrace();
              natBytes = null;
            }
          }
          if (user.verifyNativeData(natBytes) == true) {
            userID = UUID.generateUUIDFromString(sUUID);
            break;
          }
        }
        // Each row's stream is closed before the next row is fetched. A break skips this step, and
        // the finally block closes the stream instead.
        if (natStream != null) {
          natStream.close();
          natStream = null;
        }
      }
    } catch (SQLException x) {
      handleSQLException("UserHelper::lookupUserID (" + user.getName() + ")", x);
    } catch (Exception x) {
      // Any non-SQL exception raised in the lookup is replaced by a new SQLException with the
      // message "Bad SecurityID", so the original exception is not passed on.
      handleSQLException("UserHelper::lookupUserID (" + user.getName() + ")", 
                         new SQLException("Bad SecurityID"));
    } finally {
      // The result set is closed before its statement.
      if (rs != null)
        rs.close();
      rs = null;
      if (dbstmt != null)
        dbstmt.close();
      if (natStream != null) {
        try {
          natStream.close();
        } catch (Exception e) { }
        natStream = null;
      }
    }

    return userID;
  }

  /** returns user corresponding to the name in qualName
   */
  static private AgUser lookupUserName(AgConnection dbConn, AgoPrincipalName qualName,
    boolean bIncludesFingerPrint) throws SQLException {
    // Resolves a principal name to a full AgUser for the SSSW and CERT realms only. Other realms
    // are handled by lookupUser with a UUID.
    AgUser user = null;
    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    InputStream natStream = null;
    
    if (qualName == null || !qualName.isValid()) {
      return null;
    }
    // Names in any realm other than SSSW or CERT return null without a query.
    if (!qualName.inSSRealm() && !qualName.inCertRealm())
      return null;
    
    // This user object exists only to derive the short name that the row is stored under. It is
    // cleared right after, so a search that finds no match returns null.
    if (qualName.inSSRealm())
      user = new SSUser(qualName);
    else
      user = new CertificateUser(qualName);
      
    String sShortName = user.getShortName();
    user = null;
    
    try {
      String auth = qualName.getAuthority();
      
      if (auth.length() == 0)
        dbstmt = dbConn.prepareStatement(
          "SELECT SecurityID, Name, Authority, Realm, FullName, Description, Permissions, " + 
          "NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND (Authority=? " +
          "OR Authority IS NULL) AND Realm=? AND Type=1");
      else
        dbstmt = dbConn.prepareStatement(
          "SELECT SecurityID, Name, Authority, Realm, FullName, Description, Permissions, " + 
          "NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND Authority=? " +
          "AND Realm=? AND Type=1");

      dbstmt.setString(1, sShortName);
      dbstmt.setString(2, auth);
      dbstmt.setString(3, qualName.getRealm());
      rs = dbstmt.executeQuery();

      // An SSSW row ends the loop at once. For CERT rows there is no break, so the loop keeps
      // scanning and a later matching row replaces an earlier one.
      while (rs.next()) {
        UUID uuid = UUID.generateUUIDFromString(rs.getString(1));
        String sName = normalizeString(rs.getString(2));
        String sAuthority = normalizeString(rs.getString(3));
        String sRealm = normalizeString(rs.getString(4));
        String sFullName = normalizeString(rs.getString(5));
        String sDescription = normalizeString(rs.getString(6));
        int iPermissions = rs.getInt(7);
        int natSize      = rs.getInt(8);

        natStream = rs.getBinaryStream(9);

        if (sRealm.equalsIgnoreCase("SSSW")) {
          AgoPrincipalName newName = new AgoPrincipalName(sName, sAuthority, sRealm);
          user = new SSUser(uuid, newName, sFullName, sDescription, iPermissions);
          break;
        } else if (sRealm.equalsIgnoreCase("CERT")) {
          // A CERT row with no native data, or a NativeSize of zero, cannot be matched and is
          // skipped.
          if (natStream != null && natSize > 0) {
            byte[] natBytes = new byte[natSize];
  
            try {
              new DataInputStream(natStream).readFully(natBytes);
              try {
                AgX509 userCert = new AgX509(new ByteArrayInputStream(natBytes));
                boolean bHolder = true;
                // The name rebuilt from the stored certificate is compared, ignoring case, with
                // the requested name. With bIncludesFingerPrint false only the distinguished-name
                // part is compared, for example "Ann,Sales" instead of "Ann,Sales(" followed by
                // the hex fingerprint and ")".
                sName = makeCertName(userCert, bHolder, bIncludesFingerPrint);
                if (qualName.getName().equalsIgnoreCase(sName)) {
                  // The returned CertificateUser always carries the fingerprinted name, whichever
                  // form was used to match it.
                  if (!bIncludesFingerPrint)
                    sName = makeCertName(userCert, bHolder, true); // always build full name with fingerprint
                  AgoPrincipalName newName = new AgoPrincipalName(sName, sAuthority, sRealm);
                  user = new CertificateUser(uuid, natBytes, newName, iPermissions);
                }
              } catch (Exception e) {
                // A certificate that cannot be parsed or named is printed and its row is skipped.
                // The loop goes on.
                System.out.println("Error reading native data: " + e);
              }
            } catch (IOException x) {
              System.out.println("Exception: " + x.toString());
              x.printStackTrace();
            }
          }
        }
        if (natStream != null) {
          natStream.close();
          natStream = null;
        }
      }
    } catch (SQLException x) {
      // The message labels the method as lookupUser. Non-SQL failures are again reported as "Bad
      // SecurityID".
      handleSQLException("UserHelper::lookupUser (" + qualName.getName() + ")", x);
    } catch (Exception x) {
      handleSQLException("UserHelper::lookupUser (" + qualName.getName() + ")", 
                         new SQLException("Bad SecurityID"));
    } finally {
      if (rs != null)
        rs.close();
      if (dbstmt != null)
        dbstmt.close();
      if (natStream != null) {
        try {
          natStream.close();
        } catch (Exception e) { }
      }
    }

    return user;
  }


  /** Returns the user corresponding to the name in qualName
   */
  static public AgUser lookupUser(AgConnection dbConn, AgoPrincipalName qualName)
    throws SQLException {
    // The requested name must contain the fingerprint suffix that makeCertName appends to
    // certificate names.
    boolean bIncludesFingerPrint = true;
    return lookupUserName(dbConn, qualName, bIncludesFingerPrint);
  }
  
  /** Returns the user corresponding to the name in qualName
   */
  static public AgUser lookupUserDN(AgConnection dbConn, AgoPrincipalName qualName)
    throws SQLException {
    // The requested name is matched against the certificate's distinguished name alone, without
    // the fingerprint, though the returned user still gets the fingerprinted name.
    boolean bIncludesFingerPrint = false;
    return lookupUserName(dbConn, qualName, bIncludesFingerPrint);
  }

  /** returns user corresponding to the uuid argument.
   * @param dbConn A database connection.
   * @param uuid The UUID of the user we are looking up.
   */
  static public AgUser lookupUser(AgConnection dbConn, UUID uuid)
    throws SQLException {
    // Passing null nameData makes NT users resolve their SID through NTSystem.
    return lookupUser(dbConn, uuid, null);
  }

  /** returns user corresponding to the uuid argument.
   * @param dbConn A database connection.
   * @param uuid The UUID of the user we are looking up.
   * @param nameData The authority/short name that corresponds to the native bytes associated
   *        with this user.  For NT users, a non-null nameData is used directly instead of
   *        converting the SID to an account name.
   * @return the user corresponding to the uuid argument. The following user types
   * are supported: SSUser, NTUser, LDAPUser, NisPlusUser, CertificateUser.
   * Returns null if the user is not found in the repository.
   */
  static public AgUser lookupUser(AgConnection dbConn, UUID uuid, String[] nameData)
    throws SQLException {
    AgUser user = null;
    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    InputStream natStream = null;

    // A null UUID returns null without touching the database.
    if (uuid == null)
      return null;
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT NativeSize, Name, FullName, Description, Permissions, Authority, Realm, " +
        "NativeData FROM AgPrincipals WHERE SecurityID=? AND Type=1");

      dbstmt.setString(1, uuid.toString());
      rs = dbstmt.executeQuery();

      // Only the first matching row is read, so SecurityID is expected to identify a single user
      // row.
      if (rs.next()) {
        int natSize = rs.getInt(1);
        String sName = normalizeString(rs.getString(2));
        String sFullName = normalizeString(rs.getString(3));
        String sDescription = normalizeString(rs.getString(4));
        int iPermissions = rs.getInt(5);
        String sAuthority = normalizeString(rs.getString(6));
        String sRealm = normalizeString(rs.getString(7));
        natStream = rs.getBinaryStream(8);

        // SSSW users are built from the plain columns, and their native data is never read.
        if (sRealm.equalsIgnoreCase("SSSW")) {
          AgoPrincipalName qualName = new AgoPrincipalName(sName, sAuthority, sRealm);
          user = new SSUser(uuid, qualName, sFullName, sDescription, iPermissions);
          
        } else if (natStream != null && natSize > 0) {
          byte[] natBytes = new byte[natSize];

          try {
            new DataInputStream(natStream).readFully(natBytes);
            if (sRealm.equalsIgnoreCase("NT")) {
              // Caller-supplied nameData is used only in the NT branch. Element 0 goes where other
              // calls pass the name, and element 1 where they pass the authority.
              if (nameData == null) {
                NTSystem ntSys = new NTSystem();
                // get the domain and username that corresponds to this SID.
                nameData = ntSys.lookupAccountSID(natBytes, sAuthority, 1);
              }
              // If the SID lookup yields null, no NTUser is built and the method returns null.
              if (nameData != null) {
                AgoPrincipalName qualName = new AgoPrincipalName(nameData[0],
                                                                 nameData[1],
                                                                 sRealm);
                user = new NTUser(uuid, natBytes, qualName, iPermissions);
              }
            } else if (sRealm.equalsIgnoreCase("LDAP")) {
              // LDAP and NISPLUS rows always take their name and authority from the native bytes,
              // and any nameData passed in is overwritten.
              nameData = LDAPUser.lookupAccountDN(natBytes, sAuthority, 1);
              if (nameData != null) {
                AgoPrincipalName qualName = new AgoPrincipalName(nameData[0],
                                                                 nameData[1],
                                                                 sRealm);
                user = new LDAPUser(uuid, natBytes, qualName, iPermissions);
              }
            } else if (sRealm.equalsIgnoreCase("NISPLUS")) {
              nameData = NisPlusUser.lookupAccountDN(natBytes, sAuthority, 1);
              if (nameData != null) {
                AgoPrincipalName qualName = new AgoPrincipalName(nameData[0],
                                                                 nameData[1],
                                                                 sRealm);
                user = new NisPlusUser(uuid, natBytes, qualName, iPermissions);
              }
            } else if (sRealm.equalsIgnoreCase("CERT")) {
              try {
                AgX509 userCert = new AgX509(new ByteArrayInputStream(natBytes));
                // Builds the holder name with its fingerprint. A certificate without a fingerprint
                // gives null here, and no user is built.
                sName = makeCertName(userCert, true);
                if (sName != null) {
                  AgoPrincipalName qualName = new AgoPrincipalName(sName, sAuthority, sRealm);
                  user = new CertificateUser(uuid, natBytes, qualName, iPermissions);
                }
              } catch (Exception e) {
                // Certificate parse errors are printed only, and the method returns null.
                System.out.println("Error reading native data: " + e);
              }
            }
          } catch (IOException x) {
	    System.out.println("Exception: " + x.toString());
            x.printStackTrace();
          }
        }
      }
    } catch (SQLException x) {
      handleSQLException("UserHelper::lookupUserID (" + uuid.toString() + ")", x);
    } catch (Exception x) {
      // Other exceptions are wrapped in a SQLException carrying their toString text. The label
      // reads lookupUserID even though this method is lookupUser.
      handleSQLException("UserHelper::lookupUserID (" + uuid.toString() + ")", 
        new SQLException(x.toString()));
    } finally {
      if (rs != null)
        rs.close();
      rs = null;
      if (dbstmt != null)
        dbstmt.close();
      if (natStream != null) {
        try {
          natStream.close();
        } catch (Exception e) { }
      }
    }

    return user;
  }

  /** Returns the fully qualified unique name of the indicated user.
   */
  static public AgoPrincipalName lookupUserName(AgConnection dbConn, UUID uuid)
    throws SQLException {
    // Returns only the name of the user with this UUID, without building an AgUser.
    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    InputStream natStream = null;
    AgoPrincipalName qualName = null;

    if (uuid == null)
      return null;
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT NativeSize, Name, Authority, Realm, NativeData " +
        "FROM AgPrincipals WHERE SecurityID=? AND Type=1");

      dbstmt.setString(1, uuid.toString());
      rs = dbstmt.executeQuery();

      if (rs.next()) {
        int natSize = rs.getInt(1);
        String sName = normalizeString(rs.getString(2));
        String sAuthority = normalizeString(rs.getString(3));
        String sRealm = normalizeString(rs.getString(4));
        natStream = rs.getBinaryStream(5);
        
        // For LDAP and CERT rows that have native data, the stored Name column is replaced. Every
        // other realm keeps the Name column as stored.
        if ((sRealm.equalsIgnoreCase("LDAP") ||
             sRealm.equalsIgnoreCase("CERT")) && (natStream != null && natSize > 0)) {
          byte[] natBytes = new byte[natSize];
          
          try {
            new DataInputStream(natStream).readFully(natBytes);
            ByteArrayInputStream bais = new ByteArrayInputStream(natBytes);
            // For LDAP, the name is the leading string in the native bytes, read by readUTF as a
            // two-byte length followed by modified UTF-8. For CERT it is the holder name with its
            // fingerprint.
            if (sRealm.equalsIgnoreCase("LDAP"))
              sName = DataInputStream.readUTF(new DataInputStream(bais));
            else
              sName = makeCertName(new AgX509(bais), true);
          }
          catch (IOException x) {
	    System.out.println("Exception: " + x.toString());
            x.printStackTrace();
          }
        }
        // Built for every row found, whether or not the native data could be read.
        qualName = new AgoPrincipalName(sName, sAuthority, sRealm);
      }
    } catch (SQLException x) {
      handleSQLException("UserHelper::lookupUserName (" + uuid.toString() + ")", x);
    } catch (Exception x) {
      handleSQLException("UserHelper::lookupUserName (" + uuid.toString() + ")", 
        new SQLException(x.toString()));
    } finally {
      if (rs != null)
        rs.close();
      rs = null;
      if (dbstmt != null)
        dbstmt.close();
      if (natStream != null) {
        try {
          natStream.close();
        } catch (Exception e) { }
      }
    }

    return qualName;
  }

  /** Adds the specified user to the repository.
   * The uuid field of the user attributes is set to the unique id generated for
   * this user upon return.
   */
  static public void addUser(AgConnection dbConn, AgUser user, AgMetaData tableMeta)
    throws SQLException, IOException, DBNotSupportedException,
	   InstantiationException, IllegalAccessException, 
	   MalformedMetaDataException, AgoNameSpaceException {
    // is holds the native bytes for a non-SSUser and is closed in the finally block. doAbort stays
    // true from startTransaction until commit succeeds.
    PreparedStatement dbstmt = null;
    UUID uuid;
    InputStream is = null;
    boolean doAbort = false;

    // A user that rejects preparation fails with AgoInvalidNameException, code 1, before any
    // database work.
    if (!user.prepareNewUser()) {
      throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 
        1, user.getFullyQualifiedNameString(), null);
    }
    // make sure this user doesn't already exist.
    uuid = lookupUserID(dbConn, user);
    if (uuid != null) {
      // An existing match fails with AgoNameAlreadyBoundException, code 2.
      throw new AgoNameAlreadyBoundException(null, DbUtilRsrc.getIC(), 
        2, user.getFullyQualifiedNameString(), null);
    }
    try {
      dbConn.startTransaction();
      // From here on, any exception before commit makes the finally block abort the transaction.
      doAbort = true;
      // The parameter positions bound below, 1 to 10, must line up with the statement that
      // generateInsert builds from these column lists and the table metadata.
      String insertSyntax = PvDatabase.generateInsert(dbConn, 
	AgPrincipalData.INSERT_USER_COL_NAMES, AgPrincipalData.INSERT_USER_COL_VALUES, 
        tableMeta);
      dbstmt = dbConn.prepareStatement(insertSyntax);
      // A fresh UUID becomes the new SecurityID. The one from the duplicate check is null at this
      // point.
      uuid = UUID.generate();
      dbstmt.setString(1, uuid.toString());
      dbstmt.setInt(2, 1);  // user type
      dbstmt.setString(3, user.getRealm());
      dbstmt.setString(4, user.getAuthority());
      dbstmt.setString(5, user.getShortName());
      // SSUser rows store full name and description, with NativeSize 0 and a NULL NativeData.
      // Other users store empty strings and their native bytes instead.
      if (user instanceof SSUser) {
        dbstmt.setString(6, user.getFullName());
        dbstmt.setString(7, user.getDescription());
        dbstmt.setInt(8, user.getPermissions());
        dbstmt.setInt(9, 0);
        dbstmt.setNull(10, java.sql.Types.LONGVARBINARY);
      } else {
        dbstmt.setString(6, "");
        dbstmt.setString(7, "");
        dbstmt.setInt(8, user.getPermissions());
        is = new ByteArrayInputStream(user.getNativeBytes());
        // available() on a new ByteArrayInputStream equals the array length, so a 20-byte native
        // array stores NativeSize 20 and streams 20 bytes.
        dbstmt.setInt(9, is.available());
        dbstmt.setBinaryStream(10, is, is.available());
      }
      dbstmt.executeUpdate();
      dbstmt.close();
      dbstmt = null;
      // The UUID must be set before insertPassword, which reads it from the user.
      user.setUUID(uuid);
      if (user instanceof SSUser) {
        // The password row joins the same transaction, so a failure here also rolls back the
        // principal row.
        insertPassword(dbConn, (SSUser)user);
      }
      dbConn.commitTransaction();
      doAbort = false;
    } catch (SQLException x) {
      // Only SQLExceptions are caught here. Others, such as IOException, propagate, and the
      // finally block still aborts the open transaction.
      handleSQLException("UserHelper::addUser (" + user.getFullyQualifiedNameString() + ")", x);
    } finally {
      if (dbstmt != null)
        dbstmt.close();
      if (is != null)
        is.close();
      if (doAbort)
        dbConn.abortTransaction();
    }
  }
  
  /**
   * Stores the user's encrypted password under its UUID. The UUID must already be set. The method
   * starts no transaction of its own, so when called from addUser the insert commits or aborts
   * with the principal row.
   */
  static public void insertPassword(AgConnection dbConn, SSUser user) throws SQLException, IOException {
    PreparedStatement dbstmt = null;
    try {
      dbstmt = dbConn.prepareStatement(
        "INSERT INTO AgPasswords (UserID, Password) " +
        "VALUES (?, ?)");
      dbstmt.setString(1, user.getUUID().toString());
      dbstmt.setString(2, user.getEncryptedPassword());
      dbstmt.executeUpdate();
      dbstmt.close();
      dbstmt = null;
    } catch (SQLException x) {
      handleSQLException(
        "UserHelper::insertPassword (" + user.getUUID().toString() + ")", x);
    } finally {
      if (null != dbstmt)
        dbstmt.close();
    }
  }
  
  /** Verifies a password for a given user.
   * @return true if the password is valid.
   */
  static public boolean verifyPassword(AgConnection dbConn, AgUser user, String inPass)
    throws SQLException {
    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    boolean bRet = false;
    String password;
    
    // A null user, or one that has not been stored yet and so has no UUID, is rejected without a
    // query.
    if (user == null || user.getUUID() == null)
      return false;
      
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT Password FROM AgPasswords WHERE UserID=?");
      // The inner finally closes the result set and statement even when the query fails. The outer
      // catch then reports the error.
      try {
        dbstmt.setString(1, user.getUUID().toString());
        rs = dbstmt.executeQuery();
  
        // A user with no AgPasswords row gets false.
        if (rs.next()) {
          password = (rs.getString(1));
          // The supplied string is compared directly with the stored value, which addUser and
          // updateUser write from getEncryptedPassword, so inPass must be in that same form to
          // match.
          bRet = passwordsMatch(password, inPass);
        }
     } finally {
       if (rs != null)
         rs.close();
       if (dbstmt != null)
         dbstmt.close();
     }
    } catch (SQLException x) {
      handleSQLException("UserHelper::verifyPassword (" + user.getName() + ")", x);
    }

    return bRet;
  }

  /** Compares a stored password with a supplied one, taking time that depends
   * only on the length of the stored value.
   */
  static private boolean passwordsMatch(String stored, String supplied) {
    // A null supplied password never matches.
    if (supplied == null)
      return false;
    int storedLen = stored.length();
    int suppliedLen = supplied.length();
    // Any length difference leaves a nonzero bit in diff, so strings of different lengths can
    // never match.
    int diff = storedLen ^ suppliedLen;
    // The loop always runs the full stored length, and missing supplied characters count as 0. For
    // stored "abc": supplied "ab" starts with diff 3^2=1 and fails, while "abc" ends with diff 0
    // and matches.
    for (int i = 0; i < storedLen; i++) {
      char c = (i < suppliedLen) ? supplied.charAt(i) : 0;
      diff |= stored.charAt(i) ^ c;
    }
    return diff == 0;
  }
  
  /** Updates an existing user in the repository.
   */
  static public void updateUser(AgConnection dbConn, AgUser user)
    throws SQLException, IOException, AgoNameSpaceException {
    PreparedStatement dbstmt = null;
    boolean doAbort = false;
    InputStream is = null;

    // An unstored user, one with no UUID, fails with AgoInvalidNameException, code 1.
    if (user.getUUID() == null) {
      throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 
        1, user.getFullyQualifiedNameString(), null);
    }
    try {
      dbConn.startTransaction();
      doAbort = true;
      // SSUser issues up to two updates, one for profile fields and one for the password, each
      // only when its change flag is set. With neither flag set, an empty transaction is
      // committed.
      if (user instanceof SSUser) {
        if (user.infoChanged()) {
          dbstmt = dbConn.prepareStatement(
            "UPDATE AgPrincipals SET FullName=?, Description=?, Permissions=? WHERE " +
            "SecurityID=?");
          dbstmt.setString(1, user.getFullName());
          dbstmt.setString(2, user.getDescription());
          dbstmt.setInt(3, user.getPermissions());
          dbstmt.setString(4, user.getUUID().toString());
          dbstmt.executeUpdate();
          dbstmt.close();
          dbstmt = null;
        }
        // This updates an existing AgPasswords row. If the user has none, no row changes and no
        // error follows.
        if (user.passwordChanged()) {
          dbstmt = dbConn.prepareStatement("UPDATE AgPasswords SET Password=? " +
            "WHERE UserID = ?");
          dbstmt.setString(1, ((SSUser)user).getEncryptedPassword());
          dbstmt.setString(2, user.getUUID().toString());
          dbstmt.executeUpdate();
          dbstmt.close();
          dbstmt = null;
        }
      } else {
        // update the permission bits, and for certificate users also the name and native data.
        if (user.infoChanged()) {
          // Only certificate users may change their stored name and native data. The size is again
          // the byte array length, taken from available().
          if (user instanceof CertificateUser) {
            dbstmt = dbConn.prepareStatement(
              "UPDATE AgPrincipals SET Name=?, Permissions=?, NativeSize=?, NativeData=? WHERE " +
              "SecurityID=?");
            dbstmt.setString(1, user.getShortName());
            dbstmt.setInt(2, user.getPermissions());
            is = new ByteArrayInputStream(user.getNativeBytes());
            dbstmt.setInt(3, is.available());
            dbstmt.setBinaryStream(4, is, is.available());
            dbstmt.setString(5, user.getUUID().toString());
            dbstmt.executeUpdate();
            dbstmt.close();
            dbstmt = null;
          } else {
            // All other non-SSUser types can change only their permission bits.
            dbstmt = dbConn.prepareStatement(
              "UPDATE AgPrincipals SET Permissions=? WHERE SecurityID=?");      
            dbstmt.setInt(1, user.getPermissions());
            dbstmt.setString(2, user.getUUID().toString());
            dbstmt.executeUpdate();
            dbstmt.close();
            dbstmt = null;
          }
        }
      }
      dbConn.commitTransaction();
      doAbort = false;
    } catch (SQLException x) {
      handleSQLException("UserHelper::updateUser (" + user.getName() + ") ", x);
    } finally {
      if (dbstmt != null)
        dbstmt.close();
      if (is != null)
        is.close();
      if (doAbort)
        dbConn.abortTransaction();
    }
  }

  /** Removes a user from the repository.
   * @param dbConn A connection to the database.
   * @param user The user to delete.
   */
  static public void deleteUser(AgConnection dbConn, AgUser user)
    throws SQLException, AgoNameSpaceException {
    // The principal row and, for SSUser, its password row are removed in one transaction, so both
    // go or neither does.
    PreparedStatement dbstmt = null;
    boolean doAbort = false;

    // A user with no UUID fails with AgoInvalidNameException, code 1, before the transaction
    // starts.
    if (user.getUUID() == null) {
      throw new AgoInvalidNameException(null, DbUtilRsrc.getIC(), 
        1, user.getFullyQualifiedNameString(), null);
    }
    try {
      dbConn.startTransaction();
      doAbort = true;
      dbstmt = dbConn.prepareStatement(
        "DELETE FROM AgPrincipals WHERE SecurityID=?");
      dbstmt.setString(1, user.getUUID().toString());
      dbstmt.executeUpdate();
      dbstmt.close();
      dbstmt = null;
      // Only SSUser has an AgPasswords row to remove.
      if (user instanceof SSUser) {
        dbstmt = dbConn.prepareStatement("DELETE FROM AgPasswords " +
          "WHERE UserID = ?");
        dbstmt.setString(1, user.getUUID().toString());
        dbstmt.executeUpdate();
        dbstmt.close();
        dbstmt = null;
      }
      dbConn.commitTransaction();
      doAbort = false;
    } catch (SQLException x) {
      handleSQLException("UserHelper::deleteUser (" + user.getName() + ")", x);
    } finally {
      if (dbstmt != null)
        dbstmt.close();
      if (doAbort)
        dbConn.abortTransaction();
    }
  }
  
  /** Returns an enumeration of fully qualified user names for all registered
   * users.
   */
  static public Enumeration enumerateUsers(AgConnection dbConn) throws SQLException {
    // The Enumeration comes from a Vector filled by the time it is returned. It is empty when
    // there are no users or the query finds nothing.
    ResultSet rs = null;
    PreparedStatement dbstmt = null;
    Vector userNames = new Vector();
        
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT Name, Authority FROM AgPrincipals WHERE Type=1 AND Realm='SSSW'");
      rs = dbstmt.executeQuery();

      while (rs.next()) {
        AgoPrincipalName qualName = new AgoPrincipalName(rs.getString(1), rs.getString(2), "SSSW");
        if (qualName.isValid()) {
          userNames.addElement(qualName);
        }
      }
    } catch (SQLException e) {
      handleSQLException("UserHelper::enumerateUsers failed", e);
    } finally {
      if (rs != null)
        rs.close();
      if (dbstmt != null)
        dbstmt.close();
    }

    return userNames.elements();
  }
  
  /** Returns an enumeration of fully qualified user names for all users
   * with x509 certificates.
   */
  static public Enumeration enumerateCertificateUsers(AgConnection dbConn) throws SQLException {
    // Lists CERT users under the fingerprinted holder name rebuilt from each certificate, not
    // under the Name column.
    ResultSet rs = null;
    PreparedStatement dbstmt = null;
    Vector userNames = new Vector();
    InputStream natStream = null;
        
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT Name, Authority, NativeSize, NativeData FROM AgPrincipals WHERE Type=1 AND Realm='CERT'");
      rs = dbstmt.executeQuery();

      while (rs.next()) {
        String sName = normalizeString(rs.getString(1));
        String sAuthority = normalizeString(rs.getString(2));
        int natSize = rs.getInt(3);
        
        natStream = rs.getBinaryStream(4);
        
        // Rows without native data are skipped entirely.
        if (natStream != null && natSize > 0) {
          byte[] natBytes = new byte[natSize];

          try {
            new DataInputStream(natStream).readFully(natBytes);
            try {
              AgX509 userCert = new AgX509(new ByteArrayInputStream(natBytes));
              sName = makeCertName(userCert, true);
              AgoPrincipalName qualName = new AgoPrincipalName(sName, sAuthority, "CERT");
              userNames.addElement(qualName);
            } catch (Exception e) {
              // A certificate that fails to parse is printed and left out, and the scan continues
              // with the next row.
              System.out.println("Error reading native data: " + e);
            }
          } catch (IOException x) {
	    System.out.println("Exception: " + x.toString());
            x.printStackTrace();
          }
        }
        // Each row's stream is closed before moving on. Close errors are ignored.
        if (natStream != null) {
          try {
            natStream.close();
          } catch (Exception e) { }
          natStream = null;
        }
      }
    } catch (SQLException e) {
      handleSQLException("UserHelper::enumerateCertUsers failed", e);
    } finally {
      if (rs != null)
        rs.close();
      if (dbstmt != null)
        dbstmt.close();
      if (natStream != null) {
        try {
          natStream.close();
        } catch (Exception e) { }
      }
    }

    return userNames.elements();
  }
  
  /** Returns a vector of groups that the given user belongs to.
   * Only groups in the SSSW realm are returned.
   */
  static public Vector getUserGroups(AgConnection dbConn, AgUser user) throws SQLException {
    // The user must already have a UUID, since it is read without a null check.
    ResultSet rs = null;
    PreparedStatement dbstmt = null;
    Vector userGroups = new Vector();
    
    try {
      // The join gives each group's realm, and DISTINCT keeps a group listed once even if the
      // membership row is duplicated.
      dbstmt = dbConn.prepareStatement(
        "SELECT DISTINCT AgGroupMembers.GroupID, AgPrincipals.Realm " +
        "FROM AgGroupMembers, AgPrincipals " +
        "WHERE AgGroupMembers.UserID=? AND AgPrincipals.SecurityID=AgGroupMembers.GroupID");
      dbstmt.setString(1, user.getUUID().toString());
      rs = dbstmt.executeQuery();
      
      while (rs.next()) {
        UUID uuid = UUID.generateUUIDFromString(rs.getString(1));
        String sRealm = normalizeString(rs.getString(2));
        
        // Groups outside the SSSW realm are dropped. Each SSGroup is built from its UUID alone.
        if (sRealm.equalsIgnoreCase("SSSW"))
          userGroups.addElement(new SSGroup(uuid));
      }
    } catch (SQLException x) {
      handleSQLException("UserHelper::getUserGroups (" + user.getName() + ")", x);
    } catch (Exception x) {
      handleSQLException("UserHelper::getUserGroups (" + user.getName() + ")", 
                         new SQLException("Bad SecurityID"));
    } finally {
      if (rs != null)
        rs.close();
      if (dbstmt != null)
        dbstmt.close();
    }

    return userGroups;
  }
  
  /** Returns the type of the specified principal */
  static public int getPrincipalType(AgConnection dbConn, String sUUID) throws SQLException {
    // Returns -1 when no principal has this SecurityID. addUser stores 1 for users.
    int iType = -1;
    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT Type FROM AgPrincipals WHERE SecurityID=?");
      dbstmt.setString(1, sUUID);
      rs = dbstmt.executeQuery();
      
      if (rs.next()) {
        iType = rs.getInt(1);
      }
    } catch (SQLException x) {
      handleSQLException("UserHelper::getPrincipalType (" + sUUID + ")", x);
    } catch (Exception x) {
      handleSQLException("UserHelper::getPrincipalType (" + sUUID + ")", 
                         new SQLException("Bad SecurityID"));
    } finally {
      if (rs != null)
        rs.close();
      if (dbstmt != null)
        dbstmt.close();
    }

    return iType;
  }
  
  /** Builds a common user name from an X509 certificate */
  static public String makeCertName(AgX509 cert, boolean bHolder) {
    // bHolder also decides the fingerprint, so holder names carry a fingerprint and issuer names
    // do not.
    return makeCertName(cert, bHolder, bHolder);
  }
  /**
   * bFingerPrint - if true use fingerprint in name
   */
  static public String makeCertName(AgX509 cert, boolean bHolder, boolean bFingerPrint) {
    byte[] fingerprint = null;
    
    // A null certificate, or a requested fingerprint that is missing, yields null instead of a
    // partial name.
    if (cert == null)
      return null;
      
    if (bFingerPrint) {
      fingerprint = cert.getFingerprint();
      if (fingerprint == null)
        return null;
    }
      
    AgX500Name x500;

    // The name comes from either the certificate holder or the issuer.
    if (bHolder)
      x500 = cert.getHolder();
    else
      x500 = cert.getIssuer();

    StringBuffer buf = new StringBuffer();

    buf.append(makeCertName(x500));
    // The fingerprint is appended in hex inside parentheses, for example "Ann,Sales(" then the hex
    // digits then ")".
    if (bFingerPrint)
      buf.append("(").append(AgX509.toHexString(fingerprint)).append(")");
    
    return buf.toString();
  }

  /** Builds a common user name.
   */
  public static String makeCertName(AgX500Name x500) {
    // Joins the non-null fields in a fixed order: name, org unit, organization, locality, state,
    // country. bComma puts a comma before every field after the first one written. For example,
    // name "Ann", org unit null, organization "Acme" and country "US" give "Ann,Acme,US". With
    // every field null the result is "".
    boolean bComma = false;
    String val;
    StringBuffer buf = new StringBuffer();
    
    if (null != (val = x500.getName())) {
      if (bComma)
        buf.append(",");
      buf.append(val);
      bComma = true;
    }
    if (null != (val = x500.getOrgUnitName())) {
      if (bComma)
        buf.append(",");
      buf.append(val);
      bComma = true;
    }
    if (null != (val = x500.getOrganizationName())) {
      if (bComma)
        buf.append(",");
      buf.append(val);
      bComma = true;
    }
    if (null != (val = x500.getLocalityName())) {
      if (bComma)
        buf.append(",");
      buf.append(val);
      bComma = true;
    }
    if (null != (val = x500.getStateName())) {
      if (bComma)
        buf.append(",");
      buf.append(val);
      bComma = true;
    }
    if (null != (val = x500.getCountryName())) {
      if (bComma)
        buf.append(",");
      buf.append(val);
      bComma = true;
    }
    
    return buf.toString();
  }
  
  /**
   * Either array null gives false, even when both are null. Two empty arrays give true.
   */
  static public boolean cmpByteArray(byte[] first, byte[] second) {
    if ((first == null) || (second == null))
      return false;

    if (first.length != second.length)
      return false;

    // Bytes are compared from the last index down, stopping at the first difference.
    for (int i = first.length -1; i >= 0; i--) {
      if (first[i] != second[i])
        return false;
    }
    return true;
  }
  
  /** Returns an empty string if the string is null or contains a single blank */
  static public String normalizeString(String inString) {
    // Callers rely on the non-null result to call equalsIgnoreCase, length and indexOf without
    // null checks. Only a string that is exactly one blank is mapped, so two blanks are returned
    // as they are.
    if (inString == null) {
      return new String("");
    } else if (inString.equals(" ")) {
      return new String("");
    } else {
      return inString;
    }
  }
  
  /**
   * Runs two separate statements with no transaction of its own. The order matters: rows renamed
   * from 'SS' to 'SSSW' by the first UPDATE also get their Authority cleared by the second.
   */
  static public void fixPrincipalRealm(AgConnection dbConn) throws SQLException {
    Statement dbstmt = null;
    
    try {
      dbstmt = dbConn.createStatement();
      dbstmt.executeUpdate(
        "UPDATE AgPrincipals SET Realm='SSSW' WHERE Realm='SS'");
      dbstmt.close();
      dbstmt = null;
      dbstmt = dbConn.createStatement();
      dbstmt.executeUpdate("UPDATE AgPrincipals SET Authority='' WHERE " +
        "Realm='SSSW' OR Realm='CERT'");
      dbstmt.close();
      dbstmt = null;
    } catch (SQLException x) {
      x.printStackTrace();
      handleSQLException("Error updating Realm field in AgPrincipals", x);
    } finally {
      if (dbstmt != null) {
        dbstmt.close();
      }
    }
    return;
  }
  
  /**
   * Holds one LDAP principal row in memory, so fixLDAPAuthority can compare rows and update the
   * database after the query is closed.
   */
  static class PrinInfo {
    public PrinInfo(String name, String auth, String realm, int type, String uuid) {
      m_Name = name;
      m_Authority = auth;
      m_Realm = realm;
      m_Type = type;
      m_uuid = uuid;
    }
    
    public String m_Name;
    public String m_Authority;
    public String m_Realm;
    public String m_uuid;
    public int m_Type;
    /**
     * Set during the first pass of fixLDAPAuthority to mark the row for deletion in the second
     * pass.
     */
    public boolean m_delete = false;
  }
 
  static public void fixLDAPAuthority(AgConnection dbConn) throws SQLException {
    ResultSet rs = null;
    PreparedStatement dbstmt = null;
    Vector ldapPrins = new Vector();
    
    try {
      dbstmt = dbConn.prepareStatement(
        "SELECT Name, Authority, Type, SecurityID FROM AgPrincipals WHERE Realm=?");
      dbstmt.setString(1, "LDAP");
      rs = dbstmt.executeQuery();
      // All LDAP rows are loaded and the query is closed before any update runs, so no update
      // happens while the result set is open.
      while (rs.next()) {
        PrinInfo info = new PrinInfo(rs.getString(1), rs.getString(2), "LDAP", rs.getInt(3), rs.getString(4));
        ldapPrins.addElement(info);
      }
      rs.close(); rs = null;
      dbstmt.close(); dbstmt = null;
      
      for (int i = 0; i < ldapPrins.size(); i++) {
        PrinInfo curInfo = (PrinInfo)ldapPrins.elementAt(i);
        // An authority containing ':' is rewritten. The part before the first colon becomes the
        // new authority, for example "abc:def" becomes "abc".
        int idx = normalizeString(curInfo.m_Authority).indexOf(':');
        if (idx != -1) {
          if (curInfo.m_Type == 1) {
            String sAuth = curInfo.m_Authority.substring(0, idx);
            String oldUUID = curInfo.m_uuid, correctUUID = null;
            // Looks for another user row with the same name and the trimmed authority. sAuth holds
            // no colon, so the row being fixed can never match itself.
            for (int j = 0; j < ldapPrins.size(); j++) {
              PrinInfo tInfo = (PrinInfo)ldapPrins.elementAt(j);
              if (curInfo.m_Name.equals(tInfo.m_Name) && sAuth.equals(tInfo.m_Authority) && tInfo.m_Type == 1) {
                correctUUID = tInfo.m_uuid;
                break;
              }
            }
            // With no such user, the row's Authority is trimmed in place and it keeps its UUID.
            if (correctUUID == null) {
              dbstmt = dbConn.prepareStatement("UPDATE AgPrincipals SET Authority=? WHERE SecurityID=?");
              dbstmt.setString(1, sAuth);
              dbstmt.setString(2, oldUUID);
            } else {
              dbstmt = dbConn.prepareStatement("UPDATE AgGroupMembers SET UserID=? WHERE UserID=?");
              dbstmt.setString(1, correctUUID);
              dbstmt.setString(2, oldUUID);
              curInfo.m_delete = true;
            }
            dbstmt.executeUpdate();
            dbstmt.close(); dbstmt = null;
          } else {
            curInfo.m_delete = true;
          }
        }
      } // for
      
      // Deletions wait for this second pass, so the matching search in the first pass still sees
      // every loaded row.
      for (int i = 0; i < ldapPrins.size(); i++) {
        PrinInfo curInfo = (PrinInfo)ldapPrins.elementAt(i);
        if (curInfo.m_delete) {
          dbstmt = dbConn.prepareStatement("DELETE FROM AgPrincipals WHERE SecurityID=?");
          dbstmt.setString(1, curInfo.m_uuid);
          dbstmt.executeUpdate();
          dbstmt.close(); dbstmt = null;
        }
      }
           
    } catch (SQLException x) {
      x.printStackTrace();
      handleSQLException("Error updating LDAP Authority field in AgPrincipals", x);
    } catch (Exception x) {
      // Non-SQL exceptions are only printed, and the method returns normally.
      x.printStackTrace();
    } finally {
      if (rs != null)
        rs.close();
      if (dbstmt != null)
        dbstmt.close();
    }
    
  }

}
