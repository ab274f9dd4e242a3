package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.login.LoginException;

/**
 * AgUser defines the generic semantics of a user in the secure web server
 * environment.  The AgUser method mirrors AgPrincipal methods to some extent.
 * Extensions provided include:
 *
 *  - password verification
 *  - full name
 *  - enumerating the groups to which this user belongs
 *  - defining a parsing scheme (through the qualName object)
 *
 */

public abstract class AgUser extends AgPrincipal implements AgiUser
{
  /**
   * Stores the full name associated with the user.  This is not a Kerberos
   * domain-style full name, but rather the simple first-name/last-name
   * naming style.
   */

  protected transient String m_sFullName;

  /**
   * Maintains a list of groups to which this user belongs.  The is empty
   * since we compute the groups a user belongs to on an as-needed basis.
   */

  protected transient Vector m_Groups;

  /**
   * Defines whether or not this user's password has changed
   */

  protected transient boolean m_bChangedPassword;


  /**
   * Creates a new AgUser object with parameters specified.
   *
   */

  public AgUser(
    UUID id,
    AgoPrincipalName userName,
    String description,
    int permissions,
    String fullName,
    AgConnection dbConn,
    AgMetaData dbSchema
  )
  {
    // The superclass sets m_webbase, which update() uses when no connection was supplied.
    super(id, userName, description, permissions, dbConn, dbSchema);

    m_sFullName = fullName;
    m_Groups = new Vector();
    m_bChangedPassword = false;
  }


  /**
   * Updates the name space with the current user attributes.
   *
   * @throws AgoNameSpaceException if database won't update
   */

  public void update() throws AgoNameSpaceException
  {
    AgConnection dbConn = null;

    // Nothing is written unless a mutator set m_bChangedInfo. The flag clears only after
    // updateUser returns, so a failed write leaves it set.
    if (infoChanged())
    {
      try
      {
	// A caller-supplied connection is used and left open. Only a connection taken from the
	// webmaster here is released in finally.
	dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;

	UserHelper.updateUser(dbConn, this);
	m_bChangedInfo = false;
      }
      catch (Exception ex)
      {
	// handleException always throws, so every failure surfaces as AgoNameSpaceException.
	handleException(ex);
      }
      finally
      {
	// Close JDBC connection if this is a local connection

	if (m_dbConn == null && dbConn != null)
	{
	  m_webbase.releaseConnection(dbConn);
	}
      }
    }
  }


  /**
   * Returns the full name associated with the user.  If cached data is not
   * valid, this method invokes the verify method to update cached information.
   *
   */

  public String getFullName()
  {
    if (m_sFullName != null)
    {
      return m_sFullName;
    }

    verify();

    return m_sFullName;
  }


  /**
   * Enumerates the groups to which this user belongs.
   *
   * @return the user's groups, or null
   */

  public abstract Enumeration enumerateGroups();


  public Enumeration enumerateGroups(boolean bWait)
  {
    // bWait is ignored at this level.
    return enumerateGroups();
  }

  /**
   * initializes user information
   *
   * @return true on success, false otherwise
   */

  public boolean prepareNewUser()
  {
    // This is valid only for a principal not yet stored: it needs a valid name and no UUID. Unset
    // fields become "" or 0 (-1 meaning unset) before the subclass prepares the password.
    if (
      m_qualName == null              ||
      !m_qualName.isValid()           ||
      m_UUID != null
    )
    {
      return false;
    }

    if (m_sFullName == null)
    {
      m_sFullName = "";
    }

    if (m_sDescription == null)
    {
      m_sDescription = "";
    }

    if (m_Permissions == -1)
    {
      m_Permissions = 0;
    }

    return prepareNewUserPassword();
  }


  /**
   * Sets the full user name attribute
   *
   * @return false if full name unalterable in current state
   */

  public boolean setFullName(String s)
  {
    return false;
  }


  /**
   * method for admins.
   *
   * @return false if password unalterable in current state
   */

  public boolean setPassword(String s)
  {
    return false;
  }


  public abstract boolean prepareNewUserPassword();


  /**
   * AgLogin utility.
   */

  public abstract void verifyCredentials(Object credentials)
  throws LoginException;


  /**
   * AgLogin utility.
   *
   * @return true if user's password needs changing, false otherwise
   */

  public boolean passwordChanged()
  {
    return m_bChangedPassword;
  }


  /**
   * AgUser permissions checking
   *
   * @return true if any user or group permissions match that specified
   */

  public boolean checkPermission(int permCheck)
  {
    boolean bRet = false;

    // first check self

    if ((getPermissions() & permCheck) != 0)
    {
      bRet = true;
    }

    // else check groups

    else
    {
      Enumeration eGroups = enumerateGroups();

      if (eGroups != null)
      {
	while (eGroups.hasMoreElements())
	{
	  // Every enumerated element must be an AgGroup, or the cast throws ClassCastException.
	  if ((((AgGroup)eGroups.nextElement()).getPermissions() &
	       permCheck) != 0)
	  {
	    bRet = true;
	    break;
	  }
	}
      }
    }

    return bRet;
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   * @return the user, or null if the name is invalid or, when verifying,
   *   the user does not exist
   */

  public static AgUser getUser(
    AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema, boolean bVerify
  )
  {
    AgUser u = null;

    // qualName must be non-null. Realm tests run in order and the first match wins; a name
    // matching none yields null.
    if (qualName.isValid())
    {
      if (qualName.inSSRealm())
      {
	u = new SSUser(qualName, dbConn, dbSchema);
      }
      else if (qualName.inNTRealm())
      {
	u = new NTUser(qualName, dbConn, dbSchema);
      }
      else if (qualName.inLDAPRealm())
      {
	u = new LDAPUser(qualName, dbConn, dbSchema);
      }
      else if (qualName.inNisPlusRealm())
      {
	u = new NisPlusUser(qualName, dbConn, dbSchema);
      }
      else if (qualName.inCertRealm())
      {
	// These two kinds are built without the connection or schema.
	u = new CertificateUser(qualName);
      }
      else if (qualName.isAnonymous())
      {
	u = new AnonUser();
      }

      // invalidate if uuid is null

      if (bVerify && u != null && u.getUUID() == null)
      {
	// getUUID() above runs verify() on the new object. With bVerify, a user absent from the
	// repository is discarded.
	u = null;
      }
    }

    return u;
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   * @return the user, or null if not found
   */

  public static AgUser getUser(AgoPrincipalName qualName, boolean bVerify)
  {
    return getUser(qualName, null, null, bVerify);
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   */

  public static AgUser getUser(
    AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema
  )
  {
    // Overloads without bVerify always verify.
    return getUser(qualName, dbConn, dbSchema, true);
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   */

  public static AgUser getUser(AgoPrincipalName qualName)
  {
    return getUser(qualName, null, null, true);
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   * @return the user, or null if not found
   */

  public static AgUser getUser(String userName)
  {
    return getUser(userName, true);
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   * @return the user, or null if not found
   */

  public static AgUser getUser(String userName, boolean bVerify)
  {
    return getUser(new AgoPrincipalName(userName), null, null, bVerify);
  }


  /**
   * AgUser creation factory method with qualified name parsing
   *
   */

  public static AgUser getUser(String userName, AgConnection dbConn, AgMetaData dbSchema)
  {
    return getUser(new AgoPrincipalName(userName), dbConn, dbSchema, true);
  }


  /**
   * Obtains a user based on the UUID specified.
   *
   * @param uuid principal's UUID
   */

  public static AgUser getUser(UUID uuid)
  {
    AgUser user = null;

    AgConnection dbConn = null;

    try
    {
      dbConn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();

      user = UserHelper.lookupUser(dbConn, uuid);
    }
    catch (SQLException sqlEx)
    {
      // A SQLException yields null, just like "not found". The finally block still releases the
      // connection.
      return user;
    }
    finally
    {
      if (dbConn != null)
      {
	AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
      }
    }

    return user;
  }


  /**
   * Obtains a qualified user name based on the UUID specified.
   *
   * @param uuid principal's UUID
   */

  public static AgoPrincipalName getUserName(UUID uuid)
  {
    AgoPrincipalName qualName = null;

    AgConnection dbConn = null;

    try
    {
      dbConn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();

      qualName = UserHelper.lookupUserName(dbConn, uuid);
    }
    catch (SQLException sqlEx)
    {
      // A SQLException yields null, just like "not found". The finally block still releases the
      // connection.
      return qualName;
    }
    finally
    {
      if (dbConn != null)
      {
	AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(dbConn);
      }
    }

    return qualName;
  }
}
