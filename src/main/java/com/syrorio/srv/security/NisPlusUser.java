package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * <b>NisPlusUser</b> represents a NIS+ user known to the server.
 */
public class NisPlusUser extends AgExternalUser
{

   /**
    * Name of the NIS+ table opened by getNisPlusContext for every account lookup and
    * password-related check in this class.
    */
   public static String USER_CONTEXT     = ( String )"passwd.org_dir";

   /**
    * Table opened by computeGroups(). Every entry is listed and its members attribute is scanned.
    */
   public static String GROUP_CONTEXT    = ( String )"groups_dir";

   String               m_DN;

   Hashtable            m_hashAttrs;

   /**
    * Constructor to create an instance of this class.
    * 
    * @param uuid
    *           the UUID (Universally Unique ID) used to identify this entity.
    * @param natBytes
    *           native account data of this user.
    * @param qualName
    *           the name of this <B>AgPrincipal</B> where a new <B>AgoPrincipalName</B> will be
    *           created based on the provided qualifiedName.
    * @param permission
    *           an integer representing the permission for this <B>AgPrincipal</B>.
    */
   public NisPlusUser( UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permission,
            AgConnection dbConn, AgMetaData dbSchema )
   {
      super( uuid, natBytes, qualName, null, permission, null, dbConn, dbSchema );
      // A null native array leaves m_DN null. Otherwise this String constructor turns each byte
      // into one char whose high byte is zero.
      m_DN = ( natBytes == null ) ? null : new String( natBytes, 0 );
      m_hashAttrs = null;
   }

   /**
    * Constructor to create an instance of this class.
    * 
    * @param uuid
    *           the UUID (Universally Unique ID) used to identify this entity.
    * @param natBytes
    *           native account data of this user.
    * @param qualName
    *           the name of this <B>AgPrincipal</B> where a new <B>AgoPrincipalName</B> will be
    *           created based on the provided qualifiedName.
    * @param permission
    *           an integer representing the permission for this <B>AgPrincipal</B>.
    */
   public NisPlusUser( UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permission )
   {
      this( uuid, natBytes, qualName, permission, null, null );
   }

   /**
    * Constructor to create an instance of this class.
    * 
    * @param qualName
    *           the name of this <B>AgPrincipal</B> where a new <B>AgoPrincipalName</B> will be
    *           created based on the provided qualifiedName.
    */
   public NisPlusUser( AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema )
   {
      // A permission of -1 means not yet known. verify() replaces it with the stored value once
      // the user's database row is found.
      this( ( UUID )null, ( byte[] )null, qualName, -1, dbConn, dbSchema );
   }

   /**
    * Constructor to create an instance of this class.
    * 
    * @param qualName
    *           the name of this <B>AgPrincipal</B> where a new <B>AgoPrincipalName</B> will be
    *           created based on the provided qualifiedName.
    */
   public NisPlusUser( AgoPrincipalName qualName )
   {
      this( ( UUID )null, ( byte[] )null, qualName, -1 );
   }

   /**
    * Constructor to create an instance of this class.
    * 
    * @param uuid
    *           the UUID (Universally Unique ID) used to identify this entity.
    * 
    */
   public NisPlusUser( UUID uuid )
   {
      this( uuid, ( byte[] )null, ( AgoPrincipalName )null, -1 );
   }

   /**
    * Constructor to create an instance of this class.
    * 
    * @param qualUserName
    *           the name of this <B>NisPlusUser</B>. This name must be fully-qualified and valid.
    */
   public NisPlusUser( String qualUserName )
   {
      this( new AgoPrincipalName( qualUserName ) );
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#add()
    */
   public void add() throws AgoNameSpaceException
   {
      AgConnection dbConn = null;
      // The principal row is written only for a name that verify() accepts. verify() may already
      // have called addUser() itself for a user found in NIS+ but not in the database.
      if( verify() )
      {
         addUser();
      }
   }

   private void addUser() throws AgoNameSpaceException
   {
      AgConnection dbConn = null;
      // Only a user with no known UUID is inserted, so an account already mapped to a row is not
      // added twice.
      if( m_UUID == null )
      {
         // add user to the AgPrincipals table
         try
         {
            dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
            AgMetaData dbSchema = ( m_dbSchema == null ) ? m_webbase.getDBSchema() : m_dbSchema;
            AgMetaData tableMeta = DBDatabase.getTable( dbSchema, "AgPrincipals" );
            UserHelper.addUser( dbConn, this, tableMeta );
         }
         catch( Exception e )
         {
            handleException( e );
         }
         finally
         {
            // Only a connection borrowed from the webbase is returned here. A caller-supplied
            // m_dbConn stays open for its owner.
            if( ( m_dbConn == null ) && ( dbConn != null ) )
            {
               m_webbase.releaseConnection( dbConn );
            }
         }
      }
   }

   /**
    * private method to verify the specified DistinguishedName
    * 
    * @param qualName
    *           fully qualified name to verify
    * @return Attributes of the account if the DN exists in the specified realm, null otherwise
    */
   private Attributes verifyDistinguishedName( AgoPrincipalName qualName )
   {
      Attributes attrs = null;
      boolean bRet = false;
      DirContext ctx = null;

      // Off Solaris, or for a null or invalid name, no lookup runs and the method returns null.
      if( AGC.isOS_SunSolaris && ( qualName != null ) && ( qualName.isValid() == true ) )
      {
         try
         {
            ctx = m_server.getNisPlusContext( qualName.getAuthority(), USER_CONTEXT );
            attrs = ctx.getAttributes( qualName.getName() );
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream( baos );
            // Native data is the writeUTF encoding of the bare account name. For example, "abc"
            // becomes 5 bytes: a two-byte length of 3, then the three characters.
            dos.writeUTF( qualName.getName() );
            // Stored native data must name the same account as the current name. Without stored
            // data, the freshly built bytes are adopted as the user's native data.
            if( m_NativeData != null )
            {
               bRet = verifyNativeData( baos.toByteArray() );
            }
            else
            {
               m_NativeData = baos.toByteArray();
               bRet = true;
            }
         }
         catch( Exception e )
         {
            String msg = SecurityRsrc.getIC().buildMessage( 3, getFullyQualifiedNameString(), null );
            // Logging is skipped while the webbase manager has no webmaster. The failure still
            // yields null.
            if( AgWebbaseMgr.getWebbaseMgr().getWebmaster() != null )
            {
               logException( e, msg );
            }
         }
         finally
         {
            closeContext( ctx );
         }
      }
      // Attributes are returned only when the name check passed. A successful lookup with
      // mismatched stored data still yields null.
      return( bRet == true ) ? attrs : null;
   }

   /**
    * Verify that the native data comparison was successful.
    * 
    * @param inData
    *           byte array representing OS native information
    * @return boolean true if so
    */
   public boolean verifyNativeData( byte[] inData )
   {
      boolean bRet = false;
      try
      {
         // This is only reached with m_NativeData already set, so getNativeBytes() returns it
         // without calling verify() again.
         ByteArrayInputStream bais = new ByteArrayInputStream( getNativeBytes() );
         String sDN1 = new DataInputStream( bais ).readUTF();
         bais = new ByteArrayInputStream( inData );
         String sDN2 = new DataInputStream( bais ).readUTF();
         // Names compare case-insensitively, so stored "JDoe" matches a lookup of "jdoe".
         bRet = sDN1.equalsIgnoreCase( sDN2 );
      }
      catch( Exception e )
      {
         String msg = SecurityRsrc.getIC().buildMessage( 4, m_qualName.getQualifiedNameString(), null );
         logException( e, msg );
      }
      return bRet;
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#prepareNewUserPassword()
    */
   public boolean prepareNewUserPassword()
   {
      return true;
   }

   public byte[] getNativeBytes()
   {
      byte[] pBytes = null;
      if( m_NativeData != null )
      {
         return m_NativeData;
      }
      // verify() fills m_NativeData as a side effect. The result is still null if verification
      // failed, and because verify() runs only once, a repeat call does not retry.
      verify();
      return m_NativeData;
   }

   /**
    * Verify the current users credentials
    * 
    * @param credentials
    *           the current credentials to verify
    * @throws LoginException
    *            if the users credentials cannot be verified.
    */

   public void verifyCredentials( Object credentials ) throws LoginException
   {
      boolean bRet = false;
      // Credentials must be a String password. Any other type throws ClassCastException rather
      // than a LoginException.
      String password = ( String )credentials;

      // when this property is set, every login is refused
      if( m_server.getProperties().getBoolean( m_server, "com.syrorio.srv.IgnoreNisPlusSecurity", false ) != true )
      {
         // The password is checked only for a user that verify() accepts. On any other platform
         // the login always fails.
         if( AGC.isOS_SunSolaris && verify() && ( m_qualName != null ) )
         {
            bRet = AgCrypto.verifyNisPlusUser( m_qualName.getAuthority(), m_qualName.getName(), password );
         }
      }

      // Anything short of a positive password check becomes FailedLoginException, including the
      // case where the property blocked the check.
      if( bRet != true )
      {
         throw( new FailedLoginException() );
      }
   }

   /**
    * static public method to locate the account's SS Name to pass to the UserResource class
    * 
    * @param natBytes
    *           array of bytes representing OS native information
    * @param authority
    *           OS host authority
    * @param iType
    *           int constant representing account type
    * @return String[] containing qualified user name members, null if the account cannot be found
    */
   static public String[] lookupAccountDN( byte[] natBytes, String authority, int iType )
   {
      String retData[] = null;
      Attributes attrs = null;
      DirContext ctx = null;
      String sDN = null;

      try
      {
         ByteArrayInputStream bais = new ByteArrayInputStream( natBytes );
         // natBytes must use the writeUTF layout built in verifyDistinguishedName(). A null or
         // short array lands in the catch and returns null.
         sDN = new DataInputStream( bais ).readUTF();
         if( sDN != null )
         {
            ctx = m_server.getNisPlusContext( authority, USER_CONTEXT );
            // The attributes are fetched only to prove the account still exists. A failed lookup
            // leaves retData null.
            attrs = ctx.getAttributes( sDN );
            retData = new String[]
            { sDN, authority };
         }
      }
      catch( Exception e )
      {
         String msg = SecurityRsrc.getIC().buildMessage( 4, sDN, null );
         logException( e, msg );
      }
      finally
      {
         closeContext( ctx );
      }
      return retData;
   }

   /**
    * return a hashtable of attributes associated with this NisPlusUser
    * 
    * @return Hashtable
    */
   public Hashtable getAttributes()
   {
      return m_hashAttrs;
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#verify()
    */
   public boolean verify()
   {
      AgConnection dbConn = null;
      AgUser user = null;
      Attributes attrs = null;

      // Off Solaris this returns false on every call, and nothing is cached.
      if( !AGC.isOS_SunSolaris )
      {
         return false;
      }

      // The outcome is cached after the first call. Later calls do not consult NIS+ or the
      // database again.
      if( m_bVerified )
      {
         return m_bVerResult;
      }

      // This is set before any lookup. A nested verify(), for example through getNativeBytes(),
      // returns the current m_bVerResult instead of recursing.
      m_bVerified = true;

      // check for user in this specific NisPlus
      if( ( m_UUID == null ) && ( ( attrs = verifyDistinguishedName( m_qualName ) ) != null ) )
      {
         try
         {
            dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
            // A null result means the NIS+ account has no principal row yet. The branch below then
            // registers it.
            m_UUID = UserHelper.lookupUserID( dbConn, this );
         }
         catch( SQLException e )
         {
            String msg = SecurityRsrc.getIC().buildMessage( 2, getFullyQualifiedNameString(), null );
            logException( e, msg );
         }
         finally
         {
            if( ( m_dbConn == null ) && ( dbConn != null ) )
            {
               m_webbase.releaseConnection( dbConn );
            }
         }
      }

      // Once a UUID is known, the stored row overrides the name, permissions and native data held
      // by this object.
      if( m_UUID != null )
      {
         // We know the user, find the real user rights
         try
         {
            dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
            user = UserHelper.lookupUser( dbConn, m_UUID );
            if( user != null )
            {
               m_UUID = user.getUUID();
               m_qualName = user.getQualifiedName();
               m_Permissions = user.getPermissions(); // actual permissions
               m_NativeData = user.getNativeBytes();
               m_bVerResult = true;
               // A user given by UUID has not been checked against NIS+ yet. It is checked here
               // using the stored name and native data.
               if( attrs == null )
               {
                  attrs = verifyDistinguishedName( m_qualName );
               }
               m_bVerResult = ( attrs != null );
            }
         }
         catch( SQLException e )
         {
            String msg = SecurityRsrc.getIC().buildMessage( 5, getFullyQualifiedNameString(), null );
            logException( e, msg );
         }
         finally
         {
            if( ( m_dbConn == null ) && ( dbConn != null ) )
            {
               m_webbase.releaseConnection( dbConn );
            }
         }
      }
      else if( attrs != null )
      {
         // add user to the AgPrincipals table
         try
         {
            addUser();
            m_bVerResult = true;
         }
         catch( Exception e )
         {
            String msg = SecurityRsrc.getIC().buildMessage( 5, getFullyQualifiedNameString(), null );
            logException( e, msg );
         }
      }

      if( m_bVerResult )
      {
         // This runs whenever verification so far succeeded. With null attrs it turns the result
         // into false.
         m_bVerResult = extractAttributes( attrs );
      }

      return m_bVerResult;
   }

   private boolean extractAttributes( Attributes attrs )
   {
      if( attrs == null )
         return false;
      // No NIS+ attribute values are read. Full name and description are always set to empty
      // strings.
      m_sFullName = new String( "" );
      m_sDescription = new String( "" );
      return true;
   }

   protected void computeGroups()
   {
      Vector groups = new Vector();
      DirContext ctx = null;
      AgConnection dbConn = null;

      // With no name, or off Solaris, an empty group list is still stored by setGroups() below.
      if( ( m_qualName != null ) && ( AGC.isOS_SunSolaris == true ) )
      {
         try
         {
            Vector ssGroups = null;

            ctx = m_server.getNisPlusContext( getAuthority(), GROUP_CONTEXT );
            // The domain is the lowercased authority after its first "/". For example,
            // "host/Dom.Com" gives "dom.com", and user jdoe becomes "jdoe.dom.com." in line 471.
            String nisDom = getAuthority().toLowerCase();
            int idx = nisDom.indexOf( "/" );
            if( idx != -1 )
            {
               nisDom = nisDom.substring( idx + 1 );
            }
            String memName = new StringBuffer().append( getUnqualifiedNameString() ).append( "." ).append( nisDom ).append( "." ).toString();
            // Every group entry is read one by one, so the cost grows with the number of NIS+
            // groups.
            NamingEnumeration lGroups = ctx.list( "" );
            while( lGroups.hasMore() )
            {
               NameClassPair ncp = ( NameClassPair )lGroups.next();
               String grpName = ( String )ncp.getName();
               Attributes allAttrs = ctx.getAttributes( grpName );
               Attribute memAttr = allAttrs.get( "members" );
               // contains() looks for this exact value. The user-name part keeps its original
               // case.
               if( ( memAttr != null ) && ( memAttr.contains( memName ) ) )
               {
                  AgoPrincipalName qualName = new AgoPrincipalName( grpName, getAuthority(), getRealm() );
                  groups.addElement( new NisPlusGroup( qualName ) );
               }
            }

            // Database groups are appended after the NIS+ groups, and duplicates are not removed.
            dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
            ssGroups = UserHelper.getUserGroups( dbConn, this ); // get groups this user belongs to
            if( ssGroups != null )
            {
               for( int i = 0; i < ssGroups.size(); i++ )
               {
                  groups.addElement( ssGroups.elementAt( i ) );
               }
            }
         }
         catch( Exception e )
         {
            String msg = new StringBuffer().append( SecurityRsrc.getIC().buildMessage( 1, getFullyQualifiedNameString(), null ) ).toString();
            logException( e, msg );
         }
         finally
         {
            closeContext( ctx );
            if( ( m_dbConn == null ) && ( dbConn != null ) )
            {
               m_webbase.releaseConnection( dbConn );
            }
         }
      }
      setGroups( groups );
   }
}
