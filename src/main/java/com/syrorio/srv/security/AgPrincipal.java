package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.jndi.AgoOperationNotSupported;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.login.Configuration;

/**
 * The AgPrincipal class implements the Principal interface and provides
 * methods for managing user/group objects in a name space. User and group
 * classes should subclass this class.
 *
 * Note that a mutator method needs to be called to actually update the
 * database with the changes.
 *
 */

public abstract class AgPrincipal implements Principal, Serializable
{
  /** The maximum number of characters in a (short) user or group name */
  public static int SHORT_NAME_MAX = 32;

  /** the default timeout for external security (CTX's etc) use */
  static final int EXTERNAL_SECURITY_TIMEOUT_DEFAULT = 900;

  /* A UUID is used to uniquely identify instances of this class. */
  protected UUID m_UUID;

  /* A short description of the object being maintained. */
  protected transient String      m_sDescription;

  /* The permissions table. */
  protected transient int         m_Permissions;

  /* The fully qualified name of this object.  */
  protected transient AgoPrincipalName m_qualName;

  /**
   * Defines whether or not subclass-specific information (e.g. users' full names)
   * have been changed. This instance variable is set when a mutator method is
   * invoked and unset when the subclass writes the changes to the database.
   */

  protected transient boolean     m_bChangedInfo;

  /* The webmaster */
  protected transient AmbryWebbase  m_webbase;

  /**
   * Stores a database connection supplied by the caller for stateful subclass
   * operations.  When null, subclasses obtain a connection from the webmaster
   * as needed.
   */

  protected transient AgConnection    m_dbConn;

  /**
   * Stores a DatabseMetaData object for stateful subclass operations that require
   * database meta data information.
   */

  protected transient AgMetaData      m_dbSchema;

  /**
   * Has this object been verified in this transaction
   * set to true if verification has already been accomplished
   */
  protected transient boolean m_bVerified;

  /**
   * results from the previous verify() call that may have been performed
   * set to the result of verify() if it had been called before
   * only valid if parent's m_bVerified is true
   */
  protected transient boolean m_bVerResult;

  /**
   * Reference to the AgiHttpd server object that receives event log entries.
   * This variable is set via {@link #initialize(AgiHttpd)}.
   */

  protected static AgiHttpd    m_server = null;

  /**
   * Binary data that external principals may use to authenticate
   * themselves without a full verification.
   */
  protected transient byte[] m_NativeData;


  /**
   * Creates a new AgPrincipal object with parameters specified.
   *
   */

  public AgPrincipal(UUID id, AgoPrincipalName qualName, String description,
		     int permissions, AgConnection dbConn, AgMetaData dbSchema)
  {
    m_UUID = id;
    // Only a non-null, valid name is kept. Otherwise m_qualName stays null, so getQualifiedName()
    // falls through to verify() on first use.
    m_qualName = (qualName != null && qualName.isValid()) ? qualName : null;
    m_sDescription = description;
    m_Permissions = permissions;
    m_dbConn = dbConn;
    m_dbSchema = dbSchema;
    m_bChangedInfo = false;

    // Captured at construction; subclasses draw and release connections from it whenever m_dbConn
    // is null.
    m_webbase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

    m_bVerified = false;
    m_bVerResult = false;

    m_NativeData = null;
  }


  /**
   * Initializes an instance of this object for class-wide use.
   *
   * @param server a reference to the AgiHttpd server object that will
   *   provide event control services
   */

  static public void initialize(AgiHttpd server)
  {
    // Shared by every principal. Until this is set, logError and logException print to System.out
    // instead.
    m_server = server;
    // The NT system reads the server's settings too.
    NTSystem.initialize(server);
    // Logging on ("SSSW" login contexts) runs the login modules of the server's realms.
    Configuration.setConfiguration(new AgLoginConfig(server));
  }


  /**
   * Returns the UUID.  If no UUID is cached, this method calls <i>verify</i>
   * to update the cached instance data first.
   *
   */

  public UUID getUUID()
  {
    // A cached non-null value is returned without touching the repository. Only a missing value
    // triggers verify(), and the result may still be null if verify() cannot fill it.
    if (m_UUID != null)
    {
      return m_UUID;
    }

    verify();

    return m_UUID;
  }


  /**
   * Sets the UUID of the current object.  Caution should be taken with this function
   * since it allows arbitrary modification of in-use UUIDs.
   *
   */

  public void setUUID(UUID uuid)
  {
    m_UUID = uuid;
  }


  /**
   * Returns the description of this principal.  If no description is cached,
   * this method calls <i>verify</i> to update the cached data first.
   *
   */

  public String getDescription()
  {
    if (m_sDescription != null)
    {
      return m_sDescription;
    }

    verify();

    return m_sDescription;
  }


  /**
   * Returns the permissions definition for this object.  This method verifies that
   * the data is current with the database and returns the m_Permissions value if
   * it exists.  Failure means that 0 is returned.
   *
   */

  public int getPermissions()
  {
    // -1 marks permissions as not loaded, while 0 is a real value with no bits set. If verify()
    // leaves the value unloaded, 0 is reported, so callers cannot tell "none" from "unknown".
    if (m_Permissions != -1)
    {
      return m_Permissions;
    }

    verify();

    return (m_Permissions == -1) ? 0 : m_Permissions;
  }


  /**
   * Returns the qualified name of this object.  This method verifies that the
   * information is up-to-date if necessary before returning <i>m_qualName</i>.
   *
   */

  public AgoPrincipalName getQualifiedName()
  {
    // A name that has become invalid is treated like a missing one and refreshed through verify().
    if (m_qualName != null && m_qualName.isValid())
    {
      return m_qualName;
    }

    verify();

    return m_qualName;
  }


  /**
   * Adds this object to a web base.
   *
   * @throws AgoNameSpaceException if qualified name is invalid, or other failure while adding
   */

  public abstract void add()  throws AgoNameSpaceException;


  /**
   * Deletes this object from the name space.  Not supported by default.
   *
   * @throws AgoNameSpaceException always, as AgoOperationNotSupported
   */

  public void delete() throws AgoNameSpaceException
  {
    // Subclasses that can delete must override this. Everything else reports
    // AgoOperationNotSupported.
    throw (
      new AgoOperationNotSupported(SecurityRsrc.getIC(), 10)
    );
  }


  /**
   * Updates the name space with the current obejct attributes.
   *
   * @throws AgoNameSpaceException if database won't update on add,delete or update
   */

  public abstract void update() throws AgoNameSpaceException;


  /**
   * Returns whether or not auxiliary info about this user has changed since
   * it was last written.  The instance variable <i>m_bChangedInfo</i>
   * keeps track of this information.
   *
   */

  public boolean infoChanged()
  {
    return m_bChangedInfo;
  }


  /**
   * Sets the permissions through the permissions variable.  This method calls
   * verify to update cached information first.
   *
   * @param permissions permissions value; object specific
   * @return true
   */

  public boolean setPermissions(int permissions)
  {
    // Refresh first, then overwrite, so the value reloaded by verify() cannot replace the new one.
    // Nothing reaches the database until update() sees m_bChangedInfo.
    verify();

    m_bChangedInfo = true;

    m_Permissions = permissions;

    return true;
  }


  /**
   * Sets the description.
   *
   * @return false if description unalterable in current state
   */

  public boolean setDescription(String s)
  {
    // The base class refuses the change; subclasses that allow it override this.
    return false;
  }


  /**
   * Gets the native authentication data.
   *
   * @return cookie data or null if unsupported
   */

  public byte[] getNativeBytes()
  {
    return null;
  }


  /**
   * Sets the native authentication data.
   *
   */

  public boolean setNativeBytes()
  {
    return false;
  }




  // These methods are cover methods for the AgoPrincipalName object.



  /**
   * Returns the authority component if it exists.
   *
   */

  public String getAuthority()
  {
    // These cover methods go through getQualifiedName(), so they may call verify(). All of them
    // return null when there is no qualified name.
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getAuthority() : null;
  }


  /**
   * Returns the realm component if it exists.
   *
   */

  public String getRealm()
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getRealm() : null;
  }


  /**
   * Returns the qualified name of the called object.
   *
   * @return a string of the form "realm:name" or "authority::realm:name"
   */

  public String getQualifiedNameString()
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getQualifiedNameString() : null;
  }



  /**
   * Returns the qualified name of the called object with characters
   * escaped.
   *
   * @param s all occurrances of this character are escaped using a single \ character
   * @return a string of the form "realm:name" or "authority::realm:name"
   */

  public String getQualifiedNameString(String s)
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getQualifiedNameString(s) : null;
  }



  /**
   * Returns the fully qualified name of the called object.
   *
   * @return a string of the form "authority:realm:name" or "authority::realm:name"
   */

  public String getFullyQualifiedNameString()
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getFullyQualifiedNameString() : null;
  }



  /**
   * Returns the fully qualified name of the called object with characters
   * escaped.
   *
   * @param s all occurrances of this character are escaped using a single \ character
   * @return  a string of the form "authority:realm:name" or "authority::realm:name"
   */

  public String getFullyQualifiedNameString(String s)
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getFullyQualifiedNameString(s) : null;
  }



  /**
   * Returns the qualified authority component, or null if there is no
   * qualified name.
   *
   */

  public String getQualifiedAuthority()
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getQualifiedAuthority() : null;
  }


  //--------------------------------------------------------
  //		Utility Methods
  //--------------------------------------------------------


  /**
   * verifies that the cached information in the object matches the information
   * in the name space repository
   *
   * @return true if object was verified OK, false otherwise
   */

  public abstract boolean verify();

  /**
   * Rethrows the exception as an AgoNameSpaceException.
   * @throws AgoNameSpaceException always
   * @param e exception we are handling
   */

  public void handleException(Exception e)
  throws AgoNameSpaceException
  {
    // Name-space exceptions pass through unchanged. Anything else is rewrapped with only its
    // message text.
    if (e instanceof AgoNameSpaceException)
    {
      throw (AgoNameSpaceException)e;
    }

    throw (new AgoNameSpaceException(e.getMessage()));
  }


  /**
   * placeholder: compare two sets of native data
   * overridden by external principals
   *
   * @param  inData  native data to compare to principal's
   * @return true if they match else false
   */

  public boolean verifyNativeData(byte[] inData)
  {
    return false;
  }


  /**
   * Compares two principal objects to see if both are equal.  All fields are
   * compared except for password related information.  Checks are performed
   * to establish that both objects are of the same type.
   *
   */

  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof AgPrincipal))
    {
      return false;
    }

    // one is a user while the other is not

    if ((this instanceof AgUser) != (obj instanceof AgUser))
    {
      // A user never equals a group, even when both carry the same qualified name.
      return false;
    }

    AgoPrincipalName our_qualName = getQualifiedName();

    if (our_qualName == null)
    {
      // Without a qualified name the principal equals no object, itself included.
      return false;
    }

    AgoPrincipalName their_qualName = ((AgPrincipal)obj).getQualifiedName();

    if (!our_qualName.equals(their_qualName))
    {
      return false;
    }

    // Each getter may call verify() on either object, so a comparison can query the repository.
    UUID our_UUID = getUUID();
    UUID their_UUID = ((AgPrincipal)obj).getUUID();

    if (our_UUID == null)
    {
      if (their_UUID != null)
      {
	return false;
      }
    }
    else if (!our_UUID.equals(their_UUID))
    {
      return false;
    }

    String our_sDescription = getDescription();
    String their_sDescription = ((AgPrincipal)obj).getDescription();

    if (our_sDescription == null)
    {
      if (their_sDescription != null)
      {
	return false;
      }
    }
    else if (!our_sDescription.equals(their_sDescription))
    {
      return false;
    }

    // getPermissions() reports unloaded permissions as 0, so "unloaded" and "zero" compare equal
    // here.
    if (getPermissions() != ((AgPrincipal)obj).getPermissions())
    {
      return false;
    }

    return true;
  }


  /**
   * Returns a user identifier for this principal, or an empty string if
   * there is no qualified name.
   *
   */

  public String toString()
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.toString() : "";
  }


  /**
   * This method returns the hash code value for this object.
   *
   * To conform to the java.lang.Object object specification, two principal
   * objects which are considered equal using the equals method must return
   * the same integer result for this method. This is obtained solely from the hash
   * code of the fully qualified name of the principal.
   *
   */

  public int hashCode()
  {
    // The hash uses only the fully qualified name string. A principal with no name falls back to
    // the identity hash.
    String s = getFullyQualifiedNameString();

    if (s != null)
    {
      return s.hashCode();
    }

    return super.hashCode();
  }


  /**
   * Returns the fully qualified name of this principal.
   *
   */

  public String getName()
  {
    return getFullyQualifiedNameString();
  }


  /**
   * Returns an unqualified, unparsed name.  For example.
   * an AgUser principal with qualified name:
   *     ad:corp:jsmith
   * will return an UnqualifiedNameString "jsmith"
   */

  public String getUnqualifiedNameString()
  {
    AgoPrincipalName qualName = getQualifiedName();

    return (qualName != null) ? qualName.getName() : null;
  }


  /**
   * Returns a short name for the principal.
   *
   * @return <i>SHORT_NAME_MAX</i> characters or less
   */

  public String getShortName()
  {
    String name = getUnqualifiedNameString();

    // A name of SHORT_NAME_MAX (32) characters or more is cut to its first 32; for example, a
    // 40-character name yields 32 characters.
    if (name != null && name.length() >= SHORT_NAME_MAX)
    {
      name = name.substring(0, SHORT_NAME_MAX);
    }

    return name;
  }


  /**
   * Restores this AgoPrincipal from the database. Generally, when storing
   * this AgoPrincipal, the only instance variable that is serialized is m_UUID,
   * therefore when the ObjectOutputStream calls defaultReadObject, only the
   * m_UUID variable will be non-null. The remaining fields must be retrieved
   * from the database.
   *
   * Note that the calling Application is expected to catch an InvalidObjectException
   * in situations where this principal no longer exists.
   *
   * @param in ObjectInputStream
   * @throws IOException when this AgoPrincipal no longer exists
   * @throws ClassNotFoundException on Read error
   */

  private void readObject(ObjectInputStream in)
  throws IOException, ClassNotFoundException
  {
    // Only m_UUID is not transient, so after this call every other field holds its default
    // (m_Permissions is 0, not -1) until it is copied below.
    in.defaultReadObject();

    // The lookup opens and releases its own webmaster connection. A missing row gives null, which
    // ends deserialization with InvalidObjectException.
    AgPrincipal pUser = getPrincipal(m_UUID);

    if (pUser == null)
    {
      // Force the calling application to catch InvalidObjectException

      throw (
        new InvalidObjectException(
	  new StringBuffer().append("A principal with UUID ").append(
	    m_UUID).append(" could not be found in the database").
	      toString()
	)
      );
    }

    // The cached fields are copied from the freshly loaded object; m_dbConn, m_dbSchema and
    // m_NativeData stay null.
    m_sDescription = pUser.m_sDescription;
    m_Permissions = pUser.m_Permissions;
    m_qualName = pUser.m_qualName;
    m_bChangedInfo = pUser.m_bChangedInfo;

    m_webbase = pUser.m_webbase;

    m_bVerified = pUser.m_bVerified;
    m_bVerResult = pUser.m_bVerResult;
  }


  // STATIC METHODS


  /**
   * Returns the type of a user or group whose UUID is specified
   *
   * @return - one of { User, Group } or -1 if neither
   */

  public static int getType(String sUUID)
  {
    // A null UUID or a SQLException yields -1. The World group is answered as 2 without any
    // database query.
    AmbryWebbase msdbWebBase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    AgConnection conn = null;
    int iType = -1;

    if (sUUID != null)
    {
      // The World group is always a group

      if (sUUID.equals(WorldGroup.getWorldUUID().toString()))
      {
	return 2;
      }

      try
      {
	conn = msdbWebBase.getConnection();

	iType = UserHelper.getPrincipalType(conn, sUUID);
      }
      catch (SQLException ex)
      {
      }
      finally
      {
	if (conn != null)
        {
          // The connection is released only if one was obtained, including when the query throws.
          msdbWebBase.releaseConnection(conn);
        }
      }
    }

    return iType;
  }


  /**
   * Returns a principal object based on a qualified name.  A user is looked
   * up first; if none is found, a group is looked up.
   *
   * @param qualName a qualified principal name obtained from an AgoPrincipal object
   *                 or an AgoRealmName object
   * @param dbConn   (optional) a JDBC connetion
   * @param dbSchema (optional) JDBC database metadata
   */

  public static AgPrincipal getPrincipal(
    AgoPrincipalName qualName,
    AgConnection dbConn,
    AgMetaData dbSchema
  )
  {
    AgPrincipal pPrincipal = null;

    // qualName must be non-null. An invalid name returns null without any lookup. Users are tried
    // first, so a name that matches both a user and a group resolves to the user.
    if (qualName.isValid())
    {
      pPrincipal = AgUser.getUser(qualName, dbConn, dbSchema);

      if (pPrincipal == null)
      {
	pPrincipal = AgGroup.getGroup(qualName, dbConn, dbSchema);
      }
    }

    return pPrincipal;
  }


  /**
   * Returns a principal object based on a qualified name.  A user is looked
   * up first; if none is found, a group is looked up.
   *
   * @param qualName a qualified principal name obtained from an AgoPrincipal object
   *                 or an AgoRealmName object
   */

  public static AgPrincipal getPrincipal(AgoPrincipalName qualName)
  {
    return getPrincipal(qualName, null, null);
  }


  /**
   * Returns a principal object based on a fully qualified name represented
   * as a String.  See getPrincipal methods that take AgoPrincipalName objects
   * for more information on the capabilities of this method.
   *
   * @param sName valid fully qualified principal name
   */

  public static AgPrincipal getPrincipal(String sName)
  {
    return getPrincipal(new AgoPrincipalName(sName));
  }


  /**
   * Returns a principal object based on a fully qualified name represented
   * as a String.  See getPrincipal methods that take AgoPrincipalName objects
   * for more information on the capabilities of this method.
   *
   * @param sName  valid fully qualified principal name
   * @param dbConn (optional) a JDBC connetion
   * @param dbSchema (optional) JDBC database metadata
   */

  public static AgPrincipal getPrincipal(
    String sName,
    AgConnection dbConn,
    AgMetaData dbSchema
  )
  {
    return getPrincipal(new AgoPrincipalName(sName), dbConn, dbSchema);
  }


  /**
   * Returns a principal object based on a UUID. This tries
   * to find a user based on the UUID specified, then a group.
   *
   * @param uuid principal's UUID
   */

  public static AgPrincipal getPrincipal(UUID uuid)
  {
    AgPrincipal pPrincipal = null;

    // Users are tried first, the same precedence as the name-based lookup.
    pPrincipal = AgUser.getUser(uuid);

    if (pPrincipal == null)
    {
      pPrincipal = AgGroup.getGroup(uuid);
    }

    return pPrincipal;
  }


  /**
   * Does either 1 of 2 things, depending:
   *   1) it checks both objects for equality and returns true if they are the same.
   *   2) it generates the groups memberships for the object being checked,
   *      and checks to see if they are in the array. If so it also returns true.
   *
   * @param user a user
   * @param permission a security permission
   * @return true if the principals are the same, or if user is a member of a group
   *   with the object's permission specified
   */

  public static boolean checkPrincipal(Principal user, Principal permission)
  {
    Principal[] groups = new Principal[1];
    groups[0] = permission;

    // The defaults (filter 0, level -1) switch debugging off, because -1 >= 0 is false.
    return checkPrincipal(user, groups, 0, -1);
  }


  /**
   * Does either 1 of 2 things, depending:
   *   1) it checks both objects for equality and returns true if they are the same.
   *   2) it generates the groups memberships for the object being checked,
   *      and checks to see if they are in the array. If so it also returns true.
   *
   * @param user a user
   * @param permission a security permission
   * @return true if the principals are the same, or if user is a member of a group
   *   with the object's permission specified
   */

  public static boolean checkPrincipal(
    Principal user,
    Principal permission,
    int dbgFilter,
    int dbgLevel
  )
  {
    Principal[] groups = new Principal[1];

    groups[0] = permission;

    return checkPrincipal(user, groups, dbgFilter, dbgLevel);
  }


  /**
   * Does either 1 of 2 things, depending:
   *   1) it checks both objects for equality and returns true if they are the same.
   *   2) it generates the groups memberships for the object being checked,
   *      and checks to see if they are in the array. If so it also returns true.
   *
   * @param user a user
   * @param groups an array of security permissions
   * @return true if the principals are the same, or if user is a member of a group
   *   with the object's permission specified
   */

  public static boolean checkPrincipal(Principal user, Principal[] groups)
  {
    return checkPrincipal(user, groups, 0, -1);
  }


  /**
   * Does either 1 of 2 things, depending:
   *   1) it checks both objects for equality and returns true if they are the same.
   *   2) it generates the groups memberships for the object being checked,
   *      and checks to see if they are in the array. If so it also returns true.
   *
   * @param user a user
   * @param groups an array of security permissions
   * @return true if the principals are the same, or if user is a member of a group
   *   with the object's permission specified
   */

  public static boolean checkPrincipal(
    Principal user,
    Principal[] groups,
    int dbgFilter,
    int dbgLevel
  )
  {
    // If the user or the list of groups is null, return false.

    if (user == null || groups == null)
    {
      return false;
    }

    // Debug output only if the debug level is high enough

    boolean bDebug = (dbgLevel >= dbgFilter);
    // Debug output prints only when dbgLevel >= dbgFilter. For example, (0, 0) prints, and (0, -1)
    // does not.
    int i;

    // If user and any group match, OK.

    ArrayList myGroups = null;

    // Entries are checked in order, and the first match returns without examining the rest.
    for (i = 0; i < groups.length; i++)
    {
      if (bDebug)
      {
	System.out.println(
	  new StringBuffer().append("AgoPrincipal.checkPrincipal(): Looking at principal '").
	    append(groups[i]).append("'").toString()
	);
      }

      // For AgPrincipal this compares the name, UUID, description and permissions, any of which
      // may trigger verify().
      if (user.equals(groups[i]))
      {
	if (bDebug)
        {
          System.out.println("AgoPrincipal.checkPrincipal(): Got principal match");
        }

	return true;
      }

      // by default, don't resolve groups

      else if (System.getProperty("novell.enum.users.groups") != null &&
	user instanceof AgUser &&
	groups[i] instanceof AgGroup)
      {
	// This branch runs only when the system property novell.enum.users.groups is set, with any
	// value. Otherwise AgUser and AgGroup pairs fall to the generic Group check below. Membership
	// in World is granted without enumerating the user's groups.
	if (groups[i].equals(WorldGroup.getWorldGroup()))
	{
	  if (bDebug)
          {
            System.out.println("AgoPrincipal.checkPrincipal(): Got World group match");
          }

	  return true;
	}

	if (myGroups == null)
        {
          // The user's groups are enumerated at most once per call and reused for later entries. A
          // null enumeration counts as no groups.
          Enumeration eGroups = ((AgUser)user).enumerateGroups();

          if (eGroups == null)
          {
            myGroups = new ArrayList();
          }
          else
          {
            myGroups = Misc.enumToArrayList(eGroups);
          }
        }

	for (int j = 0; j < myGroups.size(); j++)
	{
	  if (groups[i].equals(myGroups.get(j)))
	  {
	    if (bDebug)
            {
              System.out.println("AgoPrincipal.checkPrincipal(): Got group match");
            }

	    return true;
	  }
	}
      }
      else
      {
	// This handles java.security.acl.Group implementations and anything the branch above skips.
	if (groups[i] instanceof Group && ((Group)groups[i]).isMember(user))
	{
	  if (bDebug)
          {
            System.out.println("AgoPrincipal.checkPrincipal(): Got generic group match");
          }

	  return true;
	}
      }
    }

    // no match

    return false;
  }




  /**
   * Close an Context quietly, ignoring the exceptions that can not be recovered anyway.
   *
   * @param ctx the context to close
   */

  protected static void closeContext(Context ctx)
  {
    if (ctx != null)
    {
      try
      {
	// A NamingException on close is dropped, and a null context is a no-op.
	ctx.close();
      }
      catch (NamingException ex1)
      {
      }
    }
  }



  /**
   * Logs an HTTPS error event.
   *
   * @param s event message
   */

  protected static void logError(String s)
  {
    logError(m_server, s);
  }



  /**
   * Logs an HTTPS error event with a specific AgiHttpd server object.
   *
   * @param server specific AgiHttpd server object
   * @param s event message
   */

  protected static void logError(AgiHttpd server, String s)
  {
    if (server == null)
    {
      // When no server is available, the message is formatted through SecurityRsrc and printed to
      // System.out.
      System.out.println(
        SecurityRsrc.getIC().buildMessage(
	  19,
	  s,
	  null
        )
      );
    }
    else
    {
      server.errlog(s);
    }
  }



  /**
   * Logs an HTTPS exception stack trace event.
   *
   * @param e exception to capture
   * @param s event message
   */

  protected static void logException(Throwable e, String s)
  {
    logException(m_server, e, s);
  }



  /**
   * Logs an HTTPS exception stack trace event with a specific AgiHttpd
   * server object.
   *
   * @param server specific AgiHttpd server object
   * @param e exception to capture
   * @param s event message
   */

  protected static void logException(AgiHttpd server, Throwable e, String s)
  {
    if (e == null)
    {
      // Without an exception, only the message is logged.
      logError(server, s);
    }
    else if (server == null)
    {
      System.out.println(
        SecurityRsrc.getIC().buildMessage(
	  20,
	  s,
	  null
        )
      );

      e.printStackTrace(System.out);
    }
    else
    {
      // The message and stack trace share one buffer, so the server records them as a single log
      // entry.
      ByteBufferOutputStream bbo = new ByteBufferOutputStream();
      PrintStream ps = new PrintStream(bbo);

      ps.println(s);
      e.printStackTrace(ps);

      server.errlog(bbo.toString());
    }
  }

}
