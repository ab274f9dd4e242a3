package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.CertUsersResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/** This class describes and manages Certificate users. 

@see AgoUser

*
*/
public class CertificateUser extends AgUser {
	 /**
	  * Stays null until extractAttributes parses the stored certificate; getAttributes() uses null
	  * to mean "not loaded yet".
	  */
	 Hashtable m_hashAttrs;

    /////////////////////////////////////////////////////////////////////
    // Constructor Methods
    /////////////////////////////////////////////////////////////////////
    /** Constructor
     *
     * @param uuid the uuid of a user
     * @param natBytes byte array representing user data
     * @param qualName a qualified name
     * @param permissions the permissions of the user
     */
	 public CertificateUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions) {
        // A null uuid and permissions of -1 mean "unknown"; verify() fills both from the stored
        // user.
        super(uuid, qualName, null, permissions, null, null, null);
        m_NativeData = natBytes;
        m_hashAttrs = null;
    }

    /** Constructor.  Uses uuid = null, permissions = -1;
     *
     * <param>natBytes byte array representing user data
     * <param>qualName a qualified name
     */
	 public CertificateUser(byte[] natBytes, AgoPrincipalName qualName) {
        this(null, natBytes, qualName, -1);
    }

    /** Constructor. Uses uuid = null, permissions = -1 and natBytes = null;
     *
     * <param>qualName a qualified name
     */
	 public CertificateUser(AgoPrincipalName qualName) {
        this(null, null, qualName, -1);
    }

    /** Constructor. Uses qualName = null, permissions = -1 and natBytes = null;
     *
     * <param>uuid the uuid of a user
     */
	 public CertificateUser(UUID uuid) {
        this(uuid, null, null, -1);
    }

    /////////////////////////////////////////////////////////////////////
    // Group Methods
    /////////////////////////////////////////////////////////////////////
    /** Compute and return the list of groups that this user is in
     */
    public synchronized Enumeration enumerateGroups() {
		AgConnection dbConn = null;
    	  try{
			// A connection supplied in m_dbConn is borrowed and never released here; only one
			// taken from m_webbase is returned in finally.
			dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
         m_Groups = UserHelper.getUserGroups(dbConn, this);
        }
        catch (Exception e) {
            // On failure m_Groups keeps whatever it held before this call.
            String msg = SecurityRsrc.getIC().buildMessage(1, getFullyQualifiedNameString(), null);
            logException(e, msg);
        }
        finally {
           if (m_dbConn == null && dbConn != null) {
           	  m_webbase.releaseConnection(dbConn);
           }
        }
        // Copy/make a clone of the hashTable to reflect state accurately
        Vector groups = new Vector(m_Groups);
        return groups.elements();
		 
	 }

    /////////////////////////////////////////////////////////////////////
    // Management Methods
    /////////////////////////////////////////////////////////////////////
    /** Add the user to the current security store
     */
    public void add() throws AgoNameSpaceException {
        AgConnection dbConn = null;
try{
    dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
    AgMetaData dbSchema = (m_dbSchema == null) ? m_webbase.getDBSchema() : m_dbSchema;
    AgMetaData tableMeta = DBDatabase.getTable(dbSchema, "AgPrincipals");
    UserHelper.addUser(dbConn, this, tableMeta); //always add, let callers do lookup and validate
    UpdateUsersResource();
    } catch(Exception e){ handleException(e); } 
    finally {
       if (m_dbConn == null && dbConn != null) {
            m_webbase.releaseConnection(dbConn);
       }
    }
    }


    /** Delete the user from the current security store
     */
    public void delete() throws AgoNameSpaceException {
        AgConnection dbConn = null;
        try {
           // The group memberships are read and removed before deleteUser runs, so the group
           // lookup still sees this user.
           UpdateUsersResource();
           UpdateGroupUsersResource();	// need to do this here, just like update resource
           dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
           UserHelper.deleteUser(dbConn, this);
        }
        catch(Exception e) { handleException(e);
        }
        finally {
          if (m_dbConn == null && dbConn != null) {
                   m_webbase.releaseConnection(dbConn);
          }
        }
	 }


    /**
     * Shared by all instances. It stays null if the lookup fails, so the next call retries the
     * lookup.
     */
    private static CertUsersResource m_CertUsersResource = null;
    public synchronized void UpdateUsersResource() {
        // for non-USERBASE
        if (m_dbConn != null) return;

        if (m_CertUsersResource == null) {
            try {
                AgDirectoryResource root = (AgDirectoryResource) 
                    AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
                m_CertUsersResource = (CertUsersResource) 
                    HTTPResource.lookupResource(root, "SilverStream/Security/CertificateSecurity");
            } catch (Exception ex) {
                String msg = 
                    SecurityRsrc.getIC().buildMessage(14, (String) null, null);
                logException(ex, msg);
            }
        }
        if (m_CertUsersResource != null) {
            // Listeners on the certificate user list must refresh after any add or delete.
            m_CertUsersResource.notifyInvalidation();
        }
    }

    public void UpdateGroupUsersResource() {
      try{
		// Errors here are only printed, so delete() still goes on to remove the user row.
		Enumeration eGroups = enumerateGroups();
        if (eGroups != null) {
		  while(eGroups.hasMoreElements()) {
				SSGroup group = (SSGroup) eGroups.nextElement();
				
				// Groups without an unqualified name are skipped.
				if(group.getUnqualifiedNameString() != null) 
					 group.deleteUser(this);
				
		  }
       }

        }
       catch(Exception e) {
           e.printStackTrace();
		  }
    }

    /** Verify that a user has a particular kind of native (security) data
     *
     * @return true if the given data matches the user's native data
     */
    public boolean verifyNativeData(byte[] inData) {
        // May trigger a one-time load from the store through getNativeBytes().
        return UserHelper.cmpByteArray(getNativeBytes(), inData);
    }

    /** Returns user native data
     *
     * @return a byte array holding the actual native data (null if none is found)
     */
    public byte[] getNativeBytes() {
        byte[] pBytes = null;

        if (m_NativeData != null) {
            return m_NativeData;
        }

        // If is not there, force load it
        verify();
		return m_NativeData;
    }

    /** Sets native data
     *
     * <param>natBytes byte array representing native data
     * @return a boolean value
     */
    public boolean setNativeBytes(byte[] natBytes) {
        // Set the changed flag based on the results of a verify
        boolean bRet = false;
        // Only an existing stored user can take new native data.
        if (verify()) {
            // Assigned before parsing. If the bytes are not a readable certificate, the data stays
            // set, the name is unchanged and false is returned.
            m_NativeData = natBytes;
				try {
					AgX509 userCert  = new AgX509(new ByteArrayInputStream(natBytes));
		   	 	// The qualified name is rebuilt from the certificate itself, with type "CERT".
		   	 	m_qualName = new AgoPrincipalName(UserHelper.makeCertName(userCert,true),null,"CERT");
               m_bChangedInfo = true;
               bRet = true;
				} catch (IOException e) {e.printStackTrace();}
				
        }
        return bRet;
    }

    /** Verify that the password or individual user credential is valid.
     *
     * @param credentials an object representing security credentials
     * @exception FailedLoginException thrown where password incorrect or nonexistant
     * @exception LoginException an exception generated during the logon process
     */
    public void verifyCredentials(Object credentials) throws LoginException {
      // Certificate Security can be ignored through a server property
      if( m_server.getProperties().getBoolean(m_server,
                                                "com.syrorio.srv.IgnoreCertificateSecurity",
                                                false)
        ) {
        // When the server property is true, every certificate login is refused.
        throw new FailedLoginException();
      }

      // To validate, just check if cert is only one out there
      if (m_qualName == null || m_qualName.isValid() == false) {
            throw new FailedLoginException();
        }

        UUID uuid=null;

        // o.k., we have a reasonable name, let's try to verify if there is a perfect one for this native data
		AgConnection dbConn = null;
try{
          byte[] byteCred = null;
           if (credentials instanceof byte[][]) {
			// We have a certificate chain, grab first certificate itself
			byte[][] certChain = (byte[][]) credentials;
			// Only the leaf certificate is matched. An empty chain throws here, is caught below
			// and ends as a failed login.
			byteCred = certChain[0];
		   } else if (credentials instanceof byte[]){
			  byteCred = (byte[]) credentials;
		   } else 
               throw new java.lang.IllegalArgumentException("Illegal credential format");
			
			// Take the presented certificate as native data, even over the stored one that verify()
			// loaded, so the lookup matches the stored certificate against it.
			// Use byteCred since object may come across as a cert chain
			 m_NativeData = byteCred;

            dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
         	uuid = UserHelper.lookupUserID(dbConn, this);
        }
		catch(Exception e)	{ e.printStackTrace(); }
		finally {
           if (m_dbConn == null && dbConn != null) {
                   m_webbase.releaseConnection(dbConn);
           }
        }

        // A null uuid covers both "no matching user" and any exception above, including an illegal
        // credential format.
        if (uuid == null) {
            throw new FailedLoginException();
        }else {
            // If our uuid was used to get the authentication, look into
            // filling in more user data such as qual name.  Since the user
            // can't save more than one certificate anyway, we don't have to
            // worry about the kind of security data in the database yet.
            if (m_UUID == null) {
                // An existing UUID is never overwritten.
                m_UUID = uuid;
            }
        }
    }    

    /**  Verify that the user exists in the current authentication store.
     *
     * @see AgoPrincipalName
     * @return true if the user was found
     */
    public boolean verify() {
        if (m_bVerified) {
            return m_bVerResult;
        }
        // Set before the lookup, so a failed lookup is cached as false. This also stops the
        // re-entry from extractAttributes -> getNativeBytes -> verify().
        m_bVerified = true;
        AgConnection dbConn = null;
        AgUser user = null;
		  try{
            dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
            if (m_UUID != null) {
                user = UserHelper.lookupUser(dbConn, m_UUID);
            }
				else if (m_qualName != null && m_qualName.isValid()) {
					// Without a UUID or a valid name there is nothing to look up, and the result
					// is false.
					user = UserHelper.lookupUser(dbConn, m_qualName);
            }
            if (user != null) { // Make sure to grab the important user data
                // Does not generally change
                m_UUID = user.getUUID();
                m_qualName = user.getQualifiedName();
                // Leave these fields as empty to make sure they are computed
                m_sFullName = "";
                m_sDescription = "";
                // May be changing periodically: since we are verifying
                // or fetching user entry, use this opportunity to
					 // grab this data instead of extra access
                m_NativeData = user.getNativeBytes();
                // -1 marks permissions as unset; explicitly given permissions are kept.
                if (m_Permissions == -1) {
                    m_Permissions = user.getPermissions();
                }

                // Grab the attributes from the native data
                extractAttributes();
            }
        }
		  catch(SQLException e) {
            String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
            logException(e, msg);
		  } 
        finally {
           if (m_dbConn == null && dbConn != null) {
                m_webbase.releaseConnection(dbConn);
           }
        }

        // False both when no user matched and when the lookup threw SQLException.
        m_bVerResult = (user != null);

        return m_bVerResult;
    }

    /** Get the short name of this user.  Because this may require a dir lookup,
     * we do this lazily.  You can call verify() to force it if you want...
     * @return short name of the user
     */
    public String getShortName() {
        String shortName = null;
        if (m_qualName == null) {
            verify();
        }

        if (m_qualName != null) {
            shortName = m_qualName.getName();
            // Take off 0=..., 1=..., 2=... since it might not fit and is not very 
            // useful as a name anyway
            int index = shortName.indexOf(',');
            if (index != -1)
                shortName = shortName.substring(0, index);
            // The actual short name field is limited to SHORT_NAME_MAX characters, and
            // any longer breaks the DB.. so cut it for now...
            if (shortName.length() >= AgUser.SHORT_NAME_MAX) {
                // A name exactly SHORT_NAME_MAX long passes unchanged; only longer names are cut.
                shortName = shortName.substring(0, AgUser.SHORT_NAME_MAX);
            }
        }
        return shortName;
    }

    /** @return a hashtable of attributes for the user
    */
    public Hashtable getAttributes() {
		  if (m_hashAttrs != null) {
			  return m_hashAttrs;
        }
        verify(); //will pull up native field
        // Still null if the user is not stored, has no native data, or the certificate could not
        // be parsed.
        return m_hashAttrs;
    }


    private void extractAttributes() {

        // This map holds at most five entries.
        Hashtable attrs = new Hashtable(10, (float)1.0);

        // Grab the attributes
        byte[] natBytes = getNativeBytes();
        if (natBytes != null) {
            try {
                AgX509 userCert  = new AgX509(new ByteArrayInputStream(natBytes));
                String eMail = userCert.getSubjectEmail();
                if (eMail != null) {
                    attrs.put("Email", eMail);
                }
                // Issuer is always present for a parsed certificate; Email only when the subject
                // has one.
                attrs.put("Issuer", UserHelper.makeCertName(userCert,false));
                String sDate = userCert.toString();
                String sSub = "not before = ";
                // The dates are taken from the certificate's text form, from the label up to the
                // next comma. For example, "not before = X, not after = Y," yields "X" and "Y". A
                // date that is missing or has no trailing comma is left out.
                int index1 = sDate.indexOf(sSub);
                if (index1 != -1) {
                    index1 += sSub.length();
                    int index2 = sDate.indexOf(',', index1);
                    if (index2 != -1) {
                        attrs.put("Effective date", sDate.substring(index1, index2));
                    }
                }
                sSub = "not after = ";
                index1 = sDate.indexOf(sSub);
                if (index1 != -1) {
                    index1 += sSub.length();
                    int index2 = sDate.indexOf(',', index1);
                    if (index2 != -1) {
                        attrs.put("Expiration date", sDate.substring(index1, index2));
                    }
                }
                byte[] fpBytes = userCert.getFingerprint();
                attrs.put("Fingerprint", AgX509.toHexString(fpBytes));
                // Published only after every field is read, so a parse error never leaves a
                // partial map.
                m_hashAttrs = attrs;
            } catch (Exception e) {
                System.out.println("Error reading native data: " + e);
            }
        }
    }

    public boolean prepareNewUserPassword() {
        return true;
    }

}
