/*
 * Represents a Windows account as a principal that is checked against the operating system through
 * NTSystem and kept as a row in the AgPrincipals table. verify() is the core: when no UUID is
 * known it resolves the account's SID, looks up or inserts the database row, copies the stored
 * fields back, and fills in full name and description from the OS. The outcome is cached in
 * m_bVerified and m_bVerResult, so only the first call does any work. getNativeBytes() triggers
 * verify() lazily, verifyCredentials() checks a password through the OS, and computeGroups()
 * merges OS groups from several domains with the groups stored in the database.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.sql.SQLException;
import java.util.Vector;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class NTUser extends AgExternalUser
{
	public NTUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, String description, int permissions, String sFullName, AgConnection dbConn, AgMetaData dbSchema)
	{
		// The qualified name goes through authorityToUpper before the superclass stores it, and
		// every shorter constructor ends up here.
		super(uuid, natBytes, AgoPrincipalName.authorityToUpper(qualName), description, permissions, sFullName, dbConn, dbSchema);
	}

	public NTUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions, AgConnection dbConn, AgMetaData dbSchema)
	{
		this(uuid, natBytes, qualName, null, permissions, null, dbConn, dbSchema);
	}

	public NTUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions)
	{
		this(uuid, natBytes, qualName, null, permissions, null, null, null);
	}

	public NTUser(UUID uuid, AgoPrincipalName qualName)
	{
		// Like the other short constructors, passes -1 for permissions and null for everything not
		// supplied.
		this(uuid, null, qualName, null, -1, null, null, null);
	}

	public NTUser(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
	{
		this(null, null, qualName, null, -1, null, dbConn, dbSchema);
	}

	public NTUser(AgoPrincipalName qualName)
	{
		this(null, null, qualName, null, -1, null, null, null);
	}

	public NTUser(AgoPrincipalName qualName, String description, String fullName)
	{
		this(null, null, qualName, description, -1, fullName, null, null);
	}

	public NTUser(UUID uuid)
	{
		this(uuid, null, null, null, -1, null, null, null);
	}

	public NTUser(String qualUserName)
	{
		this(new AgoPrincipalName(qualUserName));
	}


	/**
	 * Inserts only after verify() succeeds; addUser() then does nothing if verify() already found
	 * or created a UUID.
	 */
	public void add() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;

		if(verify())
			addUser();
	}
	

	private void addUser() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;
		
		// Inserts only while no UUID is known, so a principal that already has a database row is
		// never inserted a second time.
		if(m_UUID == null)
		try
		{
			// Borrows a pooled connection only when none was supplied at construction; the finally
			// block gives back only a borrowed one.
			dbConn = m_dbConn==null ? m_webbase.getConnection() : m_dbConn;
			AgMetaData dbSchema = m_dbSchema==null ? m_webbase.getDBSchema() : m_dbSchema;
			AgMetaData tableMeta = DBDatabase.getTable(dbSchema, "AgPrincipals");

			UserHelper.addUser(dbConn, this, tableMeta);
		}
		catch(Exception e)
		{
			handleException(e);
		}
		finally
		{
			if(m_dbConn==null && dbConn!=null)
				m_webbase.releaseConnection(dbConn);
			dbConn = null;
		}
	}

	/**
	 * Returns true only on a Windows server with a valid name whose SID lookup succeeds. If native
	 * bytes are already held, it compares them with the found SID; otherwise it adopts the SID as
	 * m_NativeData.
	 */
	private boolean verifySID(AgoPrincipalName qualName)
	{
		boolean bRet = false;

		if(AGC.isOS_AnyWindowsServer)
			if(qualName!=null && qualName.isValid())
		{
			NTSystem ntSys = new NTSystem();
			byte[] pSIDBytes = ntSys.lookupAccountName(qualName.getAuthority(), qualName.getName(), 1);

			if(pSIDBytes!=null)
			{
				if(m_NativeData != null)
					bRet = verifyNativeData(pSIDBytes);
				else
				{	
					m_NativeData = pSIDBytes;
					bRet = true;
				}
			}
		}

		return(bRet);
	}


	/**
	 * Byte-wise comparison; getNativeBytes() may run verify() first when no native data is held
	 * yet.
	 */
	public boolean verifyNativeData(byte[] inData)
	{
		return(UserHelper.cmpByteArray(getNativeBytes(), inData));
	}


	/**
	 * Always returns true and changes nothing.
	 */
	public boolean prepareNewUserPassword()
	{
		return(true);
	}


	/**
	 * Returns null when verify() could not set native data, for example on a non-Windows host.
	 */
	public byte[] getNativeBytes()
	{
		if(m_NativeData != null)
			return(m_NativeData);
			
		verify();	
		return(m_NativeData);
	}
	
	
	/**
	 * The credentials must be a String, or the cast throws ClassCastException.
	 */
	public void verifyCredentials(Object credentials) throws LoginException
	{
		boolean bRet = false;
		String password = (String)credentials;
		
		// When the IgnoreNTSecurity property is true, or the host is not a Windows server, bRet
		// stays false and every login fails. Only a verifyNTUser result of 0 counts as success.
		if(m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.IgnoreNTSecurity", false)==false)
			if(AGC.isOS_AnyWindowsServer)
				if(m_qualName != null)
				{
					NTSystem ntSys = new NTSystem();
					bRet = ntSys.verifyNTUser(m_qualName.getAuthority(), m_qualName.getName(), password)==0;
				}
		
		if(!bRet)
			throw new FailedLoginException();
	}


		

	public boolean verify()
	{
		AgConnection dbConn = null;
		AgUser user = null;
		boolean bValidSID = false;
		String[] nameData = null;
		
		// Returns before setting the cached flag, so nothing is cached on non-Windows hosts.
		if(!(AGC.isOS_AnyWindowsServer))
			return(false);
			
		if(m_bVerified)
			return(m_bVerResult);
		
		// Set before any work, so a nested call made during verification returns the current,
		// still false, result instead of starting again.
		m_bVerified = true;

		if(m_UUID==null)
		if(bValidSID = verifySID(m_qualName))
		{
			NTSystem ntSys = new NTSystem();

			if((nameData=ntSys.lookupAccountSID(m_NativeData, m_qualName.getAuthority(), 1)) != null)
			{
				// The first two entries of the SID lookup replace the caller's spelling of the
				// name and authority.
				m_qualName = new AgoPrincipalName(nameData[0], nameData[1]);
				
				try
				{
					dbConn = m_dbConn==null ? m_webbase.getConnection() : m_dbConn;
					m_UUID = UserHelper.lookupUserID(dbConn, this);
				}
				catch(SQLException e)
				{
					// A failed ID lookup is only logged. m_UUID stays null and bValidSID stays
					// true, so control reaches the insert branch below.
					String msg = SecurityRsrc.getIC().buildMessage(2, getFullyQualifiedNameString(), null);
					logException(e, msg);
				}
				finally
				{
					if(m_dbConn==null && dbConn!=null) m_webbase.releaseConnection(dbConn);
					dbConn = null;
				}
			}
		}

		if(m_UUID!=null)
		{
			try
			{
				dbConn = m_dbConn==null ? m_webbase.getConnection() : m_dbConn;
				
				// nameData is null when the UUID was supplied at construction, because the SID
				// branch was skipped.
				if((user = UserHelper.lookupUser(dbConn, m_UUID, nameData)) != null)
				{
					// The stored row overrides the in-memory values, including the native bytes.
					m_UUID = user.getUUID();
					m_qualName = user.getQualifiedName();
					m_Permissions = user.getPermissions();
					m_NativeData = user.getNativeBytes();
					m_bVerResult = true;
				}
			}
			catch(SQLException e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
			finally
			{
				if(m_dbConn==null && dbConn!=null) m_webbase.releaseConnection(dbConn);
				dbConn = null;
			}
		}
		else if(bValidSID)
		{
			try
			{
				// Reached when the SID resolved but no row exists; addUser()'s guard passes
				// because m_UUID is still null.
				addUser();
				m_bVerResult = true;
			}
			catch(Exception e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
		}
		
		// Runs only after success, and only if either field is missing; then both are overwritten.
		// Index 1 is the full name and index 2 the description. A failed info lookup turns success
		// into failure, even after a row was inserted.
		if(m_bVerResult)
		if(m_sDescription == null || m_sFullName == null)
		{
			NTSystem ntSys = new NTSystem();
			String[] sInfo = ntSys.getNTUserInfo( m_qualName.getAuthority(), m_qualName.getName());

			if(sInfo != null)
			{
				m_sFullName = sInfo[1]; //full name;
				m_sDescription = sInfo[2];  //description
			}
			else
				m_bVerResult = false;
		}
		
		return(m_bVerResult);
	}


	/**
	 * Appends groups in order: domain, local domain, each trusted domain, then database groups.
	 * Duplicates are kept. With a null name, an empty list is set.
	 */
	protected void computeGroups()
	{
		Vector groups = new Vector();
		
		if(m_qualName != null)
		{
			if(AGC.isOS_AnyWindowsServer)
			{
				NTSystem ntSys = new NTSystem();
				// The fully qualified name string is the user name passed to every group query
				// below.
				String sName = getQualifiedNameString();
				String sDomain = ntSys.getNTDomain();
				String[] sGroups = null;
		
				if(sDomain != null)
				if((sGroups = ntSys.getNTUserGroups(sDomain, sName))!=null)
				{
					for(int i=0; i<sGroups.length; i++)
					{
						AgoPrincipalName qualName = new AgoPrincipalName(sGroups[i], sDomain);
						groups.addElement(new NTGroup(qualName));
					}
				}
		
				if((sDomain=ntSys.getNTLocalDomain())!=null)
				if((sGroups=ntSys.getNTUserGroups(sDomain, sName))!=null)
				{
					for(int i=0; i<sGroups.length; i++)
					{
						AgoPrincipalName qualName = new AgoPrincipalName(sGroups[i], sDomain);
						groups.addElement(new NTGroup(qualName));
					}
				}
		
				String[] sTrusted = ntSys.getNTTrustedDomains();
		
				if(sTrusted!=null)
				for(int j=0; j<sTrusted.length; j++)
				{
					sDomain = sTrusted[j];
			
					if((sGroups = ntSys.getNTUserGroups(sDomain, sName)) != null)
					for(int i=0; i<sGroups.length; i++)
					{
						AgoPrincipalName qualName = new AgoPrincipalName(sGroups[i], sDomain);
						groups.addElement(new NTGroup(qualName));
					}
				}
			}
		
			Vector ssGroups = null;
			AgConnection dbConn = null;

			try
			{
				dbConn = m_dbConn==null ? m_webbase.getConnection() : m_dbConn;
				ssGroups = UserHelper.getUserGroups(dbConn, this);
			}
			catch(Exception e)
			{
				// A database failure is only logged; the OS groups gathered so far are still set.
				String msg = SecurityRsrc.getIC().buildMessage(1, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
			finally
			{
				if(m_dbConn==null && dbConn!=null) m_webbase.releaseConnection(dbConn);
				dbConn = null;
			}

			if(ssGroups != null)
			for(int i=0; i<ssGroups.size(); i++)
			groups.addElement(ssGroups.elementAt(i));
		}

		setGroups(groups);
	}
}
