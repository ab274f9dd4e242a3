package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.SSGroupUsersResource;
import com.syrorio.srv.resources.SSGroupsResource;
import com.syrorio.srv.resources.SecurityPrincipalResource;
import com.syrorio.srv.resources.SecurityRealmResource;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <b>SSGroup</b> represents a SilverStream Group known to the server.
 */
public class SSGroup extends AgGroup
{
   /**
    * Shared by every instance. Once found, they are kept and never cleared. A failed lookup stays
    * null and is retried on the next call.
    */
   private static SSGroupsResource        m_SSGroupsResource = null;
   private static SecurityRealmResource   m_srResource       = null;

   /**
    * Constructor to create an instance of this class
    * 
    * @param uuid
    *           the UUID (Universally Unique ID) used to identify this entity.
    * @param qualName
    *           the name of this object.
    * @param description
    *           the description of this object.
    * @param permission
    *           an integer representing the permission for this object.
    */
   public SSGroup( UUID uuid, AgoPrincipalName qualName, String description, int permission,
            AgConnection dbConn, AgMetaData dbSchema )
   {
      super( uuid, qualName, description, permission, dbConn, dbSchema );
      // Over-long names are replaced by an AgoPrincipalName built only from the string that
      // getShortName() returns.
      if( ( m_qualName != null ) && ( m_qualName.getName().length() > SHORT_NAME_MAX ) )
      {
         m_qualName = new AgoPrincipalName( getShortName() );
      }
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param qualName
    *           the name of this object.
    */
   public SSGroup( AgoPrincipalName qualName )
   {
      // A permission of -1 means unknown. verify() then takes the stored group's permissions.
      this( ( UUID )null, qualName, ( String )null, -1, null, null );
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param qualName
    *           the name of this object.
    * @param dbConn
    *           an open Connection to the Database
    */
   public SSGroup( AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema )
   {
      this( ( UUID )null, qualName, ( String )null, -1, dbConn, dbSchema );
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param uuid
    *           the UUID (Universally Unique ID) used to identify this entity.
    */
   public SSGroup( UUID uuid )
   {
      this( uuid, ( AgoPrincipalName )null, ( String )null, -1, null, null );
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param qualName
    *           the name of this object.
    * @param description
    *           the description of this object.
    * @param permission
    *           an integer representing the permission for this object.
    */
   public SSGroup( AgoPrincipalName qualName, String description, int permission )
   {
      this( ( UUID )null, qualName, description, permission, null, null );
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param uuid
    *           the UUID (Universally Unique ID) used to identify this entity.
    * @param qualName
    *           the name of this object.
    * @param description
    *           the description of this object.
    * @param permission
    *           an integer representing the permission for this object.
    */
   public SSGroup( UUID uuid, AgoPrincipalName qualName, String description, int permission )
   {
      this( uuid, qualName, description, permission, null, null );
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param dbConn
    *           an open Connection to the Database
    * @param qualName
    *           the name of this object.
    * @param description
    *           the description of this object.
    * @param permission
    *           an integer representing the permission for this object.
    */
   public SSGroup( AgConnection dbConn, AgMetaData dbSchema, AgoPrincipalName qualName,
            String description, int permission )
   {
      this( ( UUID )null, qualName, description, permission, dbConn, dbSchema );
   }

   /**
    * Constructor to create an instance of this class
    * 
    * @param qualUserName
    *           the name of this object. This name must be fully-qualified and valid.
    */
   public SSGroup( String qualUserName )
   {
      this( new AgoPrincipalName( qualUserName ) );
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#enumerateUsers()
    */
   public synchronized Enumeration enumerateUsers()
   {
      AgConnection dbConn = null;
      try
      {
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         // Membership is reloaded from the database on every call. If the load fails, the
         // previously held m_Users is used instead.
         m_Users = GroupHelper.getGroupUsers( dbConn, this );
      }
      catch( Exception e )
      {
         String msg = SecurityRsrc.getIC().buildMessage( 0, getFullyQualifiedNameString(), null );
         logException( e, msg );
      }
      finally
      {
         if( ( m_dbConn == null ) && ( dbConn != null ) )
         {
            m_webbase.releaseConnection( dbConn );
         }
      }
      // Callers get a copy, so a later refresh of m_Users does not change an enumeration they are
      // already walking.
      Vector users = new Vector( m_Users );
      return users.elements();
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#isMember(AgUser)
    */
   public boolean isMember( AgUser user )
   {
      boolean bRet = false;
      AgConnection dbConn = null;
      try
      {
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         bRet = GroupHelper.isMember( dbConn, this, user );
      }
      catch( Exception e )
      {
         // a failed lookup counts as not a member
      }
      finally
      {
         if( ( m_dbConn == null ) && ( dbConn != null ) )
         {
            m_webbase.releaseConnection( dbConn );
         }
      }
      return bRet;
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#add()
    */
   public void add() throws AgoNameSpaceException
   {
      AgConnection dbConn = null;
      try
      {
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         AgMetaData dbSchema = ( m_dbSchema == null ) ? m_webbase.getDBSchema() : m_dbSchema;
         AgMetaData tableMeta = DBDatabase.getTable( dbSchema, "AgPrincipals" );
         GroupHelper.addGroup( dbConn, this, tableMeta );
         // Invalidated after the insert, so the groups listing reloads and includes the new group.
         UpdateGroupsResource();
      }
      catch( Exception e )
      {
         handleException( e );
      }
      finally
      {
         if( ( m_dbConn == null ) && ( dbConn != null ) )
         {
            m_webbase.releaseConnection( dbConn );
         }
      }
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#delete()
    */
   public void delete() throws AgoNameSpaceException
   {
      AgConnection dbConn = null;
      try
      {
         // update the resources before we lose the data
         UpdateGroupsResource();
         // enumerateUsers() reads the members from the database, so this must run while the
         // group's membership rows still exist.
         UpdateUserGroupsResource();

         // delete the data
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         GroupHelper.deleteGroup( dbConn, this );
      }
      catch( Exception e )
      {
         handleException( e );
      }
      finally
      {
         if( ( m_dbConn == null ) && ( dbConn != null ) )
         {
            m_webbase.releaseConnection( dbConn );
         }
      }
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#setDescription
    */
   public boolean setDescription( String description )
   {
      // verify() runs first because it fills m_sDescription only when that is null. Done
      // afterwards, it could not overwrite the new value, and its result stays cached.
      verify();
      m_sDescription = description;
      m_bChangedInfo = true;
      return true;
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#addUser(AgUser)
    */
   public void addUser( AgUser user ) throws AgoNameSpaceException
   {
      AgConnection dbConn = null;
      try
      {
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         GroupHelper.addGroupUser( dbConn, this, user );
         // A membership change affects two views: this group's member list and that user's list of
         // groups.
         UpdateGroupUsersResource();
         UpdateUserGroupsResource( user );
      }
      catch( Exception e )
      {
         handleException( e );
      }
      finally
      {
         if( ( m_dbConn == null ) && ( dbConn != null ) )
         {
            m_webbase.releaseConnection( dbConn );
         }
      }
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#deleteUser(AgUser)
    */
   public void deleteUser( AgUser user ) throws AgoNameSpaceException
   {
      AgConnection dbConn = null;
      try
      {
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         GroupHelper.deleteGroupUser( dbConn, this, user );
         UpdateGroupUsersResource();
         UpdateUserGroupsResource( user );
      }
      catch( Exception e )
      {
         handleException( e );
      }
      finally
      {
         if( ( m_dbConn == null ) && ( dbConn != null ) )
         {
            m_webbase.releaseConnection( dbConn );
         }
      }
   }

   /**
    * method to update the group members in the SSGroupsResource
    */
   public void UpdateGroupsResource()
   {
      if( getGroupsResource() != null )
      {
         getGroupsResource().notifyInvalidation();
      }
   }

   /**
    * method to update the group users
    */
   public void UpdateGroupUsersResource()
   {
      if( getGroupsResource() != null )
      {
         // The child resource is keyed by the unqualified group name. A missing child is skipped.
         SSGroupUsersResource gur = ( SSGroupUsersResource )getGroupsResource().lookup( getUnqualifiedNameString() );
         if( gur != null )
         {
            gur.notifyInvalidation();
         }
      }
   }

   /**
    * method to update the user groups
    */
   public void UpdateUserGroupsResource( AgUser user )
   {
      SecurityPrincipalResource ugr = null;
      String lsString = null;
      // Nothing is invalidated when the realm resource is unavailable. That includes every
      // instance holding a caller-supplied connection.
      if( getSecurityRealmResource() != null )
      {
         try
         {
            AgoPrincipalName qualName = user.getQualifiedName();
            if( qualName != null )
            {
               // The path depends on the user's realm. For example, NT user jdoe on authority DOM
               // gives "NTSecurity/DOM/NTUsers/jdoe".
               if( qualName.inSSRealm() )
               {
                  lsString = new StringBuffer().append( "SilverSecurity/SilverUsers/" ).append( user.getUnqualifiedNameString() ).toString();
               }
               else if( qualName.inNTRealm() )
               {
                  lsString = new StringBuffer().append( "NTSecurity/" ).append( qualName.getAuthority() ).append( "/NTUsers/" ).append( user.getUnqualifiedNameString() ).toString();
               }
               else if( qualName.inLDAPRealm() )
               {
                  lsString = new StringBuffer().append( "LDAPSecurity/" ).append( qualName.getAuthority() ).append( "/LDAPUsers/" ).append( user.getUnqualifiedNameString() ).toString();
               }
               else if( qualName.inNisPlusRealm() )
               {
                  lsString = new StringBuffer().append( "NISPLUSSecurity/" ).append( qualName.getAuthority() ).append( "/NISPLUSUsers/" ).append( user.getUnqualifiedNameString() ).toString();
               }
               else if( qualName.inCertRealm() )
               {
                  lsString = new StringBuffer().append( "CertificateSecurity/" ).append( user.getUnqualifiedNameString() ).toString();
               }
               ugr = ( SecurityPrincipalResource )HTTPResource.lookupResource( getSecurityRealmResource(), lsString );
               if( ugr != null )
               {
                  ugr.notifyInvalidation();
               }
            }
         }
         catch( Exception ex )
         {
            // A lookup failure is only logged. The membership change that triggered it has already
            // been made.
            String msg = SecurityRsrc.getIC().buildMessage( 16, ( String )null, null );
            logException( ex, msg );
         }
      }
   }

   /**
    * method to update the user groups
    */
   public void UpdateUserGroupsResource()
   {
      // Each call reloads the members from the database through enumerateUsers().
      Enumeration eUsers = enumerateUsers();
      if( eUsers != null )
      {
         while( eUsers.hasMoreElements() )
         {
            AgUser user = ( AgUser )eUsers.nextElement();
            UpdateUserGroupsResource( user );
         }
      }
   }

   /**
    * @see com.syrorio.rt.util.AgPrincipal#verify()
    */
   public boolean verify()
   {
      AgConnection dbConn = null;
      AgGroup group = null;

      if( m_bVerified )
      {
         return m_bVerResult;
      }

      // This is set before the lookup. If the group is missing or the query throws, later calls
      // return the cached result without retrying.
      m_bVerified = true;

      try
      {
         dbConn = ( m_dbConn == null ) ? m_webbase.getConnection() : m_dbConn;
         if( m_UUID != null )
         {
            group = GroupHelper.lookupGroup( dbConn, m_UUID );
            if( group == null )
            {
               return false;
            }
            m_qualName = group.getQualifiedName();
         }
         else if( ( m_qualName != null ) && ( m_qualName.isValid() ) )
         {
            group = GroupHelper.lookupGroup( dbConn, m_qualName );
            if( group == null )
            {
               return false;
            }
            m_UUID = group.getUUID();
         }
         // Values given to the constructor take precedence. Only a missing description, or a
         // permission of -1, is filled from the stored group.
         if( group != null )
         {
            if( m_sDescription == null )
            {
               m_sDescription = group.getDescription();
            }
            if( m_Permissions == -1 )
            {
               m_Permissions = group.getPermissions();
            }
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
      m_bVerResult = ( group != null );
      return m_bVerResult;
   }

   /**
    * method to locate the SSGroupsResource
    * 
    * @return SSGroupsResource - NULL if not found
    */
   synchronized public SSGroupsResource getGroupsResource()
   {
      // With a caller-supplied connection, no resources are looked up. The Update methods then
      // skip all invalidation.
      if( m_dbConn != null )
      {
         return null;
      }
      if( ( m_SSGroupsResource == null ) && ( getSecurityRealmResource() != null ) )
      {
         try
         {
            // Once found, this is cached in a static field for all groups.
            m_SSGroupsResource = ( SSGroupsResource )HTTPResource.lookupResource( getSecurityRealmResource(), "SilverSecurity/SilverGroups" );
         }
         catch( Exception ex )
         {
            String msg = SecurityRsrc.getIC().buildMessage( 13, ( String )null, null );
            logException( ex, msg );
         }
      }
      return m_SSGroupsResource;
   }

   /**
    * method to locate the SecurityRealmResource
    * 
    * @return SecurityRealmResource - NULL if not found
    */
   synchronized public SecurityRealmResource getSecurityRealmResource()
   {
      if( m_dbConn != null )
      {
         return null;
      }
      if( m_srResource == null )
      {
         try
         {
            // The security realm resource sits at "SilverStream/Security" under the webmaster's
            // root resource.
            AgDirectoryResource root = ( AgDirectoryResource )AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
            m_srResource = ( SecurityRealmResource )HTTPResource.lookupResource( root, "SilverStream/Security" );
         }
         catch( Exception ex )
         {
            String msg = SecurityRsrc.getIC().buildMessage( 15, ( String )null, null );
            logException( ex, msg );
         }
      }
      return m_srResource;
   }
}
