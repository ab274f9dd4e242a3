/*
 * Represents a NIS+ group on Solaris as a principal that is checked against a directory context
 * and kept as a row in the AgPrincipals table. verify() confirms that the group exists in the
 * groups_dir context of its authority, records the group name as UTF-encoded native bytes, looks
 * up or inserts the database row, and confirms again that the group still exists. The result is
 * cached, so only the first call does any work. computeUsers() reads the group's "members"
 * attribute and turns each comma-separated name into a NisPlusUser, and isMember() scans the
 * enumerated users for an equal qualified name.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class NisPlusGroup extends AgExternalGroup
{
	/**
	 * Subcontext name passed to getNisPlusContext for every directory lookup in this class.
	 */
	static public String GROUP_CONTEXT = "groups_dir";

	String m_DN = null;
	Hashtable m_hashAttrs = null;


	public NisPlusGroup(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions, AgConnection dbConn, AgMetaData dbSchema)
	{
		super(uuid, natBytes, qualName, null, permissions, dbConn, dbSchema);
	}

	
	public NisPlusGroup(AgoPrincipalName qualName)
	{
		this(null, null, qualName, -1, null, null);
	}


	public NisPlusGroup(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
	{
		this(null, null, qualName, -1, dbConn, dbSchema);
	}	


	public NisPlusGroup(UUID uuid)
	{
		this(uuid, null, null, -1, null, null);
	}

	public NisPlusGroup(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions)
	{
		this(uuid, natBytes, qualName, permissions, null, null);
	}

	public NisPlusGroup(String qualUserName)
	{
		this(new AgoPrincipalName(qualUserName));
	}
	

	/**
	 * Only users with a valid name in the NIS+ realm are checked, by a linear scan that stops at
	 * the first equal qualified name.
	 */
	public boolean isMember(AgUser user)
	{
		boolean bRet = false;

		AgoPrincipalName name = user.getQualifiedName();

		if(name.isValid() && name.inNisPlusRealm())
		{
			Enumeration eUsers = enumerateUsers();

			if(eUsers !=null)
			while(eUsers.hasMoreElements())
			{
				AgUser u = (AgUser)eUsers.nextElement();

				if(u.getQualifiedName().equals(name))
				{
					bRet = true;
					break;
				}
			}
		}

		return(bRet);
	}

	
	public void add() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;

		// Inserts only after verify() succeeds; addGroup() skips the insert when a UUID is already
		// known.
		if(verify())
			addGroup();
	}
	

	private void addGroup() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;
		
		if(m_UUID==null)
		try
		{
			dbConn = m_dbConn==null ? m_webbase.getConnection()	: m_dbConn;
			AgMetaData dbSchema = m_dbSchema==null ? m_webbase.getDBSchema() : m_dbSchema;
			AgMetaData tableMeta = DBDatabase.getTable(dbSchema, "AgPrincipals");

			GroupHelper.addGroup(dbConn, this, tableMeta);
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
	 * Returns the group's attributes only on Solaris, when the directory lookup succeeds, and when
	 * the native bytes match or were empty and get adopted; otherwise returns null.
	 */
	private Attributes verifyDistinguishedName(AgoPrincipalName qualName)
	{
		Attributes attrs = null;
		boolean bRet = false;
		DirContext ctx = null;

		if(AGC.isOS_SunSolaris)
			if(qualName!=null && qualName.isValid())
		try
		{
			ctx = m_server.getNisPlusContext(qualName.getAuthority(), GROUP_CONTEXT);
			// Throws if the group is missing; the catch below turns that into a null result.
			attrs = ctx.getAttributes(qualName.getName());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// writeUTF adds a two-byte length prefix, so "staff" becomes 7 bytes: 0x00 0x05
			// followed by the five characters.
			dos.writeUTF(qualName.getName());

			if(m_NativeData != null)
			{
				bRet = verifyNativeData(baos.toByteArray());
			}
			else
			{	
				m_NativeData = baos.toByteArray();
				bRet = true;
			}
		}
		catch(Exception e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(3, getFullyQualifiedNameString(), null);

			// The failure is logged only when the webbase manager has a webmaster; otherwise it is
			// silent.
			if(AgWebbaseMgr.getWebbaseMgr().getWebmaster()!=null)
				logException(e, msg);
		}
		finally
		{
			// Runs on the failure path too, so a context opened before an exception is still
			// closed.
			closeContext(ctx);
		}

		return(bRet ? attrs : null);
	}


	/**
	 * Decodes both arrays as length-prefixed UTF strings and compares them ignoring case, so
	 * "Staff" matches "staff". Malformed or short input is logged and yields false.
	 */
	public boolean verifyNativeData(byte[] inData)
	{
		boolean bRet = false;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(getNativeBytes());
			String sDN1 = new DataInputStream(bais).readUTF();
			bais = new ByteArrayInputStream(inData);
			String sDN2 = new DataInputStream(bais).readUTF();

			//the distinguished name is case insensitive
			bRet = sDN1.equalsIgnoreCase(sDN2);
		}
		catch(Exception e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(4, m_qualName.getQualifiedNameString(), null);
			logException(e, msg);
		}

		return(bRet);
	}

	
	 /**
	  * Decodes the name from the native bytes and fetches its attributes only to confirm that it
	  * exists. Returns {name, authority}, or null if decoding or the lookup fails.
	  */
	 public static String[] lookupAccountDN(byte[] natBytes, String authority, int iType)
	 {
		String[] retData = null;
		Attributes attrs = null;  
		DirContext ctx = null;
		String sDN = null;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(natBytes);
			sDN = new DataInputStream(bais).readUTF();

			if(sDN != null)
			{
				ctx = m_server.getNisPlusContext(authority, GROUP_CONTEXT);
				attrs = ctx.getAttributes(sDN);
				retData = new String[] {sDN,  authority};
			}
		}
		catch(Exception e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(4, sDN, null);
			logException(e, msg);
		}
		finally
		{
			closeContext(ctx);
		}

		return(retData);
	}


	/**
	 * Runs verify() when no native bytes are held; the result stays null if verification could not
	 * set them.
	 */
	public byte[] getNativeBytes()
	{
		byte[] pBytes = null;

		if(m_NativeData != null)
			return(m_NativeData);

		verify();
		return(m_NativeData);
	}


	public Hashtable getAttributes()
	{
		return(m_hashAttrs);
	}


	public boolean verify()
	{
		AgConnection dbConn = null;
		AgGroup group = null;
		Attributes attrs = null;

		if(AGC.isOS_SunSolaris==false)
			return(false);

		if(m_bVerified==true)
			return(m_bVerResult);

		// Set before any work, so a nested call made during verification returns the current
		// result.
		m_bVerified = true;

		if(m_UUID==null)
		if(null != (attrs = verifyDistinguishedName(m_qualName)))
		{
			try
			{
				dbConn = m_dbConn==null ? m_webbase.getConnection()	: m_dbConn;
		
				m_UUID = GroupHelper.lookupGroupID(dbConn, this);
				
			}
			catch(SQLException e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(2, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
			finally
			{
				if(m_dbConn == null && dbConn != null)
					m_webbase.releaseConnection(dbConn);
				dbConn = null;
			}
		}

		if(m_UUID!=null)
		{
			try
			{
				dbConn = m_dbConn==null ? m_webbase.getConnection()	: m_dbConn;
				group = GroupHelper.lookupGroup(dbConn, m_UUID);

				if(group!=null)
				{
					m_UUID = group.getUUID();
					m_qualName = group.getQualifiedName();
					m_Permissions = group.getPermissions();
					m_NativeData = group.getNativeBytes();
					m_bVerResult = true;

					//check that the group still exists
					if(attrs == null)
						attrs = verifyDistinguishedName(m_qualName);
					m_bVerResult = attrs != null;
				}
			}
			catch(SQLException e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
			finally
			{
				if(m_dbConn==null && dbConn!=null)
					m_webbase.releaseConnection(dbConn);
				dbConn = null;
			}
		}
		else
		if(attrs != null)
		{
			try
			{
				addGroup();
				m_bVerResult = true;
			}
			catch(Exception e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
		}

		if(m_bVerResult)
			m_bVerResult = extractAttributes(attrs);

		return(m_bVerResult);
	}


	/**
	 * Returns false for null attributes. Otherwise it sets the description to an empty string and
	 * returns true, without reading anything from attrs.
	 */
	private boolean extractAttributes(Attributes attrs)
	{
		if(attrs == null)
			return(false);

		m_sDescription = "";
		boolean bNoProps = false;
		boolean bAllProps = false;
		Vector vNativeData = new Vector();

		return(true);
	}


	protected void computeUsers()
	{
		DirContext ctx = null;
		Vector users = new Vector();

		if(users!=null)
		if(m_qualName!=null)
		if(AGC.isOS_SunSolaris)
		{
			try
			{
				String[] sAttrSet = {"members"};
				ctx = m_server.getNisPlusContext(m_qualName.getAuthority(), GROUP_CONTEXT);
		
				Attributes attrs = ctx.getAttributes(getUnqualifiedNameString(), sAttrSet);
				Attribute attr = attrs.get("members");

				// Each value is a comma-separated list. "alice,bob" yields "alice" (comma at 5,
				// next start 6) and then "bob" (no comma, start jumps to len). A trailing comma
				// adds no empty name, but a leading comma yields "" first.
				for(NamingEnumeration eUsers = attr.getAll(); eUsers.hasMore(); )
				{
					String sVal = (String)eUsers.next(); 
					int len = sVal.length();

					for(int iEnd, iStart=0; iStart<len; )
					{
						String sName = null;
						
						iEnd = sVal.indexOf(',', iStart);
						
						if(iEnd == -1)
						{
							sName = sVal.substring(iStart);
							iStart = len;
						}
						else
						{
							sName = sVal.substring(iStart, iEnd);
							iStart = iEnd + 1;
						}

						// Every member takes this group's authority and realm.
						AgoPrincipalName qualName = new AgoPrincipalName(sName, getAuthority(), getRealm());
		
						users.addElement(new NisPlusUser(qualName));
					}
				}
			}
			catch(Exception e)
			{
				// Any failure, such as a missing members attribute, is logged; the users collected
				// before it are still set below.
				String msg = SecurityRsrc.getIC().buildMessage(0, getFullyQualifiedNameString(), null);
				logException(e, msg);
			}
			finally
			{
				closeContext(ctx);
			}
		}

		setUsers(users);
	}
}
