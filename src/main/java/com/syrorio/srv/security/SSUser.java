/*
 * Represents a user account stored in the security database: it looks the account up, adds,
 * updates or deletes it, lists its groups and checks a login password. Each database method uses
 * the connection supplied at construction when there is one, and otherwise borrows one from
 * m_webbase and hands it back in its finally block. verify() looks the account up once, caches the
 * result and fills in any fields left empty. The setters only change fields and raise change
 * flags, which update() later writes out. Passwords are kept only as hashes made by
 * iencryptPassword, with the lower-cased user name as salt.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.SSUsersResource;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class SSUser extends AgUser
{
	/**
	 * Static, so one looked-up users resource is shared by every SSUser and is found only once per
	 * process, unless the lookup fails.
	 */
	private static SSUsersResource m_SSUsersResource = null;

	private String m_Password;

	public SSUser(UUID uuid, AgoPrincipalName qualName, String descr, int permissions, String fullname,
		AgConnection dbConn, AgMetaData dbSchema, String password)
	{
		super(uuid, qualName, descr, permissions, fullname, dbConn, dbSchema);

		// Catch a long name
		if ((m_qualName != null) && (m_qualName.getName().length() > SHORT_NAME_MAX))
		{
			// Since this was the qualName passed, then rebuild a new name based on the truncated short name
			m_qualName = new AgoPrincipalName(getShortName());
		}
		// The hash uses the name left after any truncation above. A null name or null password
		// leaves m_Password null.
		if ((m_qualName != null) && (password != null))
			m_Password = iencryptPassword(m_qualName.getName(), password);
		else
			m_Password = null;

	}

	public SSUser(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
	{
		// A permissions value of -1 means "not known yet"; verify() replaces it with the stored
		// value.
		this(null, qualName, null, -1, null, dbConn, dbSchema, null);
	}

	public SSUser(AgoPrincipalName qualName)
	{
		this(null, qualName, null, -1, null, null, null, null);
	}

	public SSUser(UUID uuid)
	{
		this(uuid, null, null, -1, null, null, null, null);
	}

	public SSUser(AgoPrincipalName qualName, String fullName, String description, int permissions, String password)
	{
		this(null, qualName, description, permissions, fullName, null, null, password);
	}

	public SSUser(UUID uuid, AgoPrincipalName qualName, String fullName, String description, int permissions)
	{
		this(uuid, qualName, description, permissions, fullName, null, null, null);
	}

	public SSUser(AgConnection dbConn, AgMetaData dbSchema, AgoPrincipalName qualName,
		String fullname, String description, int permissions, String password)
	{
		this(null, qualName, description, permissions, fullname, dbConn, dbSchema, password);
	}

	public SSUser(String qualUserName)
	{
		this(new AgoPrincipalName(qualUserName));
	}

	public synchronized Enumeration enumerateGroups()
	{
		AgConnection dbConn = null;

		try
		{
			// Same connection rule as everywhere in this class: prefer the supplied m_dbConn, else
			// borrow one from the webbase.
			dbConn  = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);

			// m_Groups is reloaded on every call; if the lookup throws, the failure is logged and
			// the earlier list is kept.
			m_Groups = UserHelper.getUserGroups(dbConn, this);
		}
		catch (Exception e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(SecurityRsrc.ENUMERATE_GROUPS_EXCEPTION,
				getFullyQualifiedNameString(), null);
			logException(e, msg);
		}
		finally
		{
			// Only a borrowed connection is released; a supplied m_dbConn belongs to the caller
			// and stays open.
			if (m_dbConn == null && dbConn != null)
				m_webbase.releaseConnection(dbConn);
		}

		// Return a new Enumeration so that enumeration will start over for each user of the information
		Vector groups = new Vector(m_Groups);

		return groups.elements();
	}

	public void add() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;

		try
		{
			dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);

			AgMetaData dbSchema = (m_dbSchema == null ? m_webbase.getDBSchema() : m_dbSchema);
			// The AgPrincipals table metadata comes from the supplied schema, or from the webbase
			// schema when none was given.
			AgMetaData tableMeta = DBDatabase.getTable(dbSchema, "AgPrincipals");

			UserHelper.addUser(dbConn, this, tableMeta);

			//Update the users resource that this user has been added.
			UpdateUsersResource();
		}
		catch(Exception e)
		{
			// Handle the exception
			handleException(e);
		}
		finally
		{
			if (m_dbConn == null && dbConn != null)
				m_webbase.releaseConnection(dbConn);
		}

	}

	public void delete() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;

		try
		{
			// Update the users and groups resources that this object is being deleted
			UpdateUsersResource();
			// Removes this user from each of its groups through enumerateGroups; both
			// notifications run before deleteUser is called.
			UpdateGroupUsersResource();
			dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);

			UserHelper.deleteUser(dbConn, this);
		}
		catch(Exception e)
		{
			// Handle the exception
			handleException(e);
		}
		finally
		{
			if (m_dbConn == null && dbConn != null)
			m_webbase.releaseConnection(dbConn);
		}

	}

	public void update() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;

		// When neither change flag is set, no connection is taken and nothing is written.
		if (infoChanged() || passwordChanged())
			try
			{
				dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);

				// Update the user
				UserHelper.updateUser(dbConn, this);

				// The flags are cleared only after updateUser returns normally, so after a failure
				// they stay set and a later update() writes again.
				m_bChangedInfo = false;
				m_bChangedPassword = false;
			}
			catch(Exception e)
			{
				// Handle the exception
				handleException(e);
			}
			finally
			{
				if (m_dbConn == null && dbConn != null)
					m_webbase.releaseConnection(dbConn);
			}
	}

	public synchronized void UpdateUsersResource()
	{
		// Nothing to do when working on a supplied connection
		if (m_dbConn != null)
		{
			return;
		}

		// If the lookup below fails, the field stays null and the lookup is tried again on the
		// next call.
		if (m_SSUsersResource == null)
		{
			try
			{
				AgDirectoryResource root = (AgDirectoryResource)
					(AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource());

				m_SSUsersResource = (SSUsersResource)(HTTPResource.lookupResource(root,
					"SilverStream/Security/SilverSecurity/SilverUsers"));
			}
			catch (Exception ex)
			{
				String msg = SecurityRsrc.getIC().buildMessage(SecurityRsrc.SSUSERRESOURCE_EXCEPTION, (String)null, null);
				logException(ex, msg);
			}
		}

		if (m_SSUsersResource != null)
		{
			// Tells the shared users resource that its contents are no longer current.
			m_SSUsersResource.notifyInvalidation();
		}
	}

	public void UpdateGroupUsersResource()
	{
		try
		{
			Enumeration eGroups = this.enumerateGroups();
			if (eGroups != null)
			{
				SSGroup group;
				while(eGroups.hasMoreElements())
				{
					group = (SSGroup)eGroups.nextElement();
					// Groups whose unqualified name is null are skipped rather than asked to drop
					// this user.
					if (group.getUnqualifiedNameString() != null)
					{
						group.deleteUser(this);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void verifyCredentials(Object credentials) throws LoginException
	{
		AgConnection dbConn = null;
		boolean bRet = false;

		// Credentials must be a String password; any other type throws ClassCastException before
		// any check.
		String password = (String)credentials;

		// The password is only checked when SilverSecurity is not ignored
		if (!m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.IgnoreSilverSecurity", false))
		{
			// Verify the user's name
			if (verify())
			{
				try
				{
					dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);

					// Encrypt the password for comparison
					String ePass = iencryptPassword(getUnqualifiedNameString(), password);

					// A null hash means an empty user name, so no database check is made and the
					// login fails.
					if (ePass != null)
						bRet = UserHelper.verifyPassword(dbConn, this, ePass);
				}
				catch(Exception e)
				{
					String msg = SecurityRsrc.getIC().buildMessage(SecurityRsrc.VERIFY_EXCEPTION, getFullyQualifiedNameString(), null);
					logException(e, msg);
				}
				finally
				{
					if (m_dbConn == null && dbConn != null)
						m_webbase.releaseConnection(dbConn);
				}
			}
		}

		// Every path that did not confirm the password ends here, including logged exceptions and
		// an unknown user.
		if (!bRet)
			throw new FailedLoginException();
	}

	public boolean verify()
	{
		// Verification already done
		if (m_bVerified)
		{
			return m_bVerResult;
		}
		else
		{
			// The flag is set before the lookup, so a failed or erroring lookup is also cached:
			// later calls return false without asking the database again.
			m_bVerified = true;
		}

		AgConnection dbConn = null;
		AgUser user = null;

		try
		{
			dbConn = (m_dbConn == null ? m_webbase.getConnection() : m_dbConn);

			// Check for a valid UUID
			if (m_UUID != null)
			{
				// A UUID takes priority; the name is only used when there is no UUID.
				user = UserHelper.lookupUser(dbConn, m_UUID);
			}
			else if (m_qualName != null)
			{
				// Lookup by qualified name if passed
				if (m_qualName.isValid())
					user = UserHelper.lookupUser(dbConn, m_qualName);
			}

			if (user != null)
			{
				// UUID and name are always overwritten with the stored values, while the
				// descriptive fields below keep any value set earlier.
				m_UUID = user.getUUID();

				m_qualName = user.getQualifiedName();

				// Fill in the other data if we have not already done so
				if (m_sFullName == null)
					m_sFullName = user.getFullName();

				if (m_sDescription == null)
					m_sDescription = user.getDescription();

				if (m_Permissions == -1)
					m_Permissions = user.getPermissions();
			}
		}
		catch (SQLException e)
		{
			// Report the error to the connection
			if (dbConn != null)
				dbConn.notifyError(e);

			// Log the error
			String msg = SecurityRsrc.getIC().buildMessage(SecurityRsrc.VERIFY_EXCEPTION, getFullyQualifiedNameString(), null);
			logException(e, msg);
		}
		finally
		{
			if (m_dbConn == null && dbConn != null)
				m_webbase.releaseConnection(dbConn);
		}

		m_bVerResult = (user != null);

		return m_bVerResult;
	}

	public boolean setDescription(String description)
	{
		// Verify by this account
		verify();

		m_sDescription = description;

		m_bChangedInfo = true;

		return true;
	}

	public boolean setFullName(String fullName)
	{
		// Verify by this account
		verify();

		m_sFullName = fullName;

		m_bChangedInfo = true;

		return true;
	}

	public boolean prepareNewUserPassword()
	{
		if (m_Password == null)
			m_Password = iencryptPassword(m_qualName.getName(), null);
		return true;
	}

	public boolean setPassword(String password)
	{
		// Only encrypt when the name is valid
		if (m_qualName != null && m_qualName.isValid())
		{
			m_Password = iencryptPassword(m_qualName.getName(), password);
		}

		m_bChangedPassword = true;

		return true;
	}

	public void setEncryptedPassword(String password)
	{
		// Stored as given, with no hashing; it must already be in the form iencryptPassword
		// produces.
		m_Password = password;
		m_bChangedPassword = true;
	}

	public String getEncryptedPassword()
	{
		return m_Password;
	}

	// Hashes the password salted with the digest of the lower-cased user name
	private String iencryptPassword(String username, String password)
	{
		// An empty or null name gives no hash, which callers treat as "no password".
		if (username == null || username.length() == 0)
			return null;
		// A null password is hashed as the empty string, so null and "" give the same hash.
		if (password == null) password = "";

		// Lower-casing makes the salt ignore case: "Bob" and "bob" get the same salt, and so the
		// same hash for the same password.
		byte[] b = AgCrypto.MessDigFive(username.toLowerCase(), null);
		// The password is digested with the name digest b as the second argument, and the bytes
		// are turned into a string by Misc.getHexString.
		byte[] secret = AgCrypto.MessDigFive(password, b);
		return Misc.getHexString(secret);
	}
}
