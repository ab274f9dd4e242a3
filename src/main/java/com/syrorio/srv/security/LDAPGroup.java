/*
 * Represents a directory group identified by an LDAP distinguished name and mirrors it as a row in
 * the AgPrincipals table. verify() drives the work: verifyDistinguishedName checks the DN against
 * the directory and produces the native bytes (the DN written with writeUTF), then the database
 * row is found or created through GroupHelper, and the fetched attributes are copied into the
 * description and m_hashAttrs. The m_bVerified flag caches the outcome, so later calls return the
 * stored result. computeUsers resolves membership either from a member attribute on the group
 * entry or by searching user entries that refer back to the group, chosen by per-authority server
 * properties.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgoNameSpaceException;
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
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPGroup extends AgExternalGroup
{
	/**
	 * Non-description attributes of the group entry, keyed by attribute ID; stays null until
	 * extractAttributes runs on a non-empty attribute set.
	 */
	Hashtable	m_hashAttrs;

	static final String STR_OBJECTCLASS = "objectClass";
	
	//---------------------------------------------------------------------------------//

	public LDAPGroup(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions, AgConnection dbConn, AgMetaData dbSchema)
	{
		super(uuid, natBytes, qualName, (String) null, permissions, dbConn, dbSchema);
			// Normalises the DN by removing spaces around '=' and after a comma, e.g. "cn =
			// Admins, ou = Groups" gives tokens "cn", "=", "Admins,ou", "=", "Groups", so
			// "cn=Admins,ou=Groups"; only the last comma inside each token is compacted.
			if (qualName != null)
			{
				StringBuffer buf = new StringBuffer();
				StringTokenizer st = new StringTokenizer(qualName.getName(),"=",true);
				while (st.hasMoreTokens())
				{
					String sTrim = st.nextToken().trim();
					int idx = sTrim.lastIndexOf(",");
					if (idx != -1)
						sTrim = new StringBuffer().append(sTrim.substring(0,idx+1)).append(sTrim.substring(idx+1).trim()).toString();
					buf.append(sTrim);
				}
				String authority = qualName.getAuthority();
				// Drops any ":port" suffix, so an authority of "host:389" becomes "host".
				int iDelim = authority.indexOf(':');
				if (iDelim != -1)
					authority = authority.substring(0,iDelim);
				
				m_qualName = new AgoPrincipalName(buf.toString(),authority,qualName.getRealm());
			}
		m_hashAttrs = null;
	}
	
	public LDAPGroup(AgoPrincipalName qualName)
	{
		this((UUID)null,(byte[])null,qualName,-1,(AgConnection)null,(AgMetaData)null);
	}
	
	public LDAPGroup(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
	{
		this((UUID)null,(byte[])null,qualName,-1,dbConn,dbSchema);
	}

	public LDAPGroup(UUID uuid)
	{
		this(uuid,(byte[])null,(AgoPrincipalName)null,-1,(AgConnection)null,(AgMetaData)null);
	}
	
	public LDAPGroup(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int permissions)
	{
		this(uuid,natBytes,qualName,permissions,(AgConnection)null,(AgMetaData)null);
	}

	public LDAPGroup(String qualUserName)
	{
		this(new AgoPrincipalName(qualUserName));
	}
	
	//---------------------------------------------------------------------------------//

	public boolean isMember(AgUser user)
	{
		boolean bRet = false;
		AgoPrincipalName name = user.getQualifiedName();
		// Users outside the LDAP realm or with invalid names are never members; the others are
		// matched by a linear scan comparing qualified names.
		if (name.isValid() && name.inLDAPRealm())
		{
			Enumeration eUsers = enumerateUsers();
			if (eUsers != null)
			{
				while (eUsers.hasMoreElements())
				{
					if (((AgUser)eUsers.nextElement()).getQualifiedName().equals(name))
					{
						bRet = true;
						break;
					}
				}
			}
		}
		return bRet;
	}
	
	//---------------------------------------------------------------------------------//
	
	public void add() throws AgoNameSpaceException
	{
		AgConnection dbConn = null;
		if (verify())
			addGroup();
	}
	
	private void addGroup() throws AgoNameSpaceException
	{
		AgConnection	dbConn = null;
		// Inserts only when no UUID is known yet. A connection borrowed from the webbase is
		// released in finally, while one supplied at construction is left open for its owner.
		if (m_UUID == null)
			try
			{
				dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
				AgMetaData dbSchema = (m_dbSchema == null) ?
									   m_webbase.getDBSchema()
									   : m_dbSchema;
				AgMetaData tableMeta = DBDatabase.getTable(dbSchema, "AgPrincipals");
					
				GroupHelper.addGroup(dbConn, this, tableMeta);
			}
			catch (Exception e)
			{
				handleException(e);
			}
			finally
			{
				if (m_dbConn == null && dbConn != null)
					m_webbase.releaseConnection(dbConn);
			}
	}
	
	/**
	 * Returns the entry's attributes only when the entry exists, its objectClass matches the
	 * configured group filter and its DN matches any stored native data; otherwise it returns
	 * null. As a side effect it sets m_NativeData when none was stored.
	 */
	private Attributes verifyDistinguishedName(AgoPrincipalName qualName)
	{
		Attributes attrs = null;
		boolean bRet = false;
		DirContext ctx = null;
		if (qualName != null && qualName.isValid())
		{
			try
			{
				ctx = m_server.getLDAPContext(qualName.getAuthority());
				String sEntry = new StringBuffer().append("com.syrorio.srv.LDAPGroupAttrs.").append(getAuthority()).toString();
				String[] sPropList = m_server.getProperties().getStringArray(m_server,sEntry,null);
				if (sPropList != null && sPropList.length == 1 && sPropList[0].equalsIgnoreCase("<all>"))
					attrs = ctx.getAttributes(AgCtx.escapeNameLDAP(qualName.getName()));
				else
				{
					sEntry = new StringBuffer().append("com.syrorio.srv.LDAPGroupDescriptionAttr.").append(getAuthority()).toString();
					String sPropDesc = m_server.getProperties().getString(m_server,sEntry,null);
					Vector vAttrs = new Vector();
					vAttrs.addElement(STR_OBJECTCLASS);
					if (sPropDesc != null)
						vAttrs.addElement(sPropDesc);
					if (sPropList != null)
					{
						for (int i=0;i<sPropList.length;i++)
							if (!sPropList[i].equals(sPropDesc) &&
								!sPropList[i].equalsIgnoreCase(STR_OBJECTCLASS) &&
								!sPropList[i].equalsIgnoreCase("<none>"))
								vAttrs.addElement(sPropList[i]);
					}
					String[] sAttrSet = new String[vAttrs.size()];
					for (int i=0;i<vAttrs.size();i++)
						sAttrSet[i] = (String)vAttrs.elementAt(i);
					attrs = ctx.getAttributes(AgCtx.escapeNameLDAP(qualName.getName()),sAttrSet);
				}
				if (attrs != null)
				{
					sEntry = new StringBuffer().append("com.syrorio.srv.LDAPGroupFilter.").append(getAuthority()).toString();
					String sFilter = m_server.getProperties().getString(m_server,sEntry,"").toLowerCase();
					String sType = "";
					// Pulls the required class out of the lowercased filter, e.g.
					// "(&(objectclass=groupofnames)(cn=*))" gives "groupofnames" (from after
					// "objectclass=" up to the next ')'). Without that clause the type stays
					// empty, so no non-empty objectClass value matches.
					int idx1 = sFilter.indexOf(new StringBuffer().append(STR_OBJECTCLASS.toLowerCase()).append("=").toString());
					int idx2 = sFilter.indexOf(")",idx1);
					if (idx1!=-1 && idx2!=-1)
						sType = sFilter.substring(idx1+STR_OBJECTCLASS.length()+1,idx2);
					Attribute attr = attrs.get(STR_OBJECTCLASS);
					if (attr != null)
					{
						boolean bHasAttr = false;
						NamingEnumeration all = attr.getAll();
						while (all.hasMore())
						{
							Object obj = all.next();
							if (obj instanceof String && sType.equalsIgnoreCase((String)obj))
							{
								bHasAttr = true;
								break;
							}
						}
						if (bHasAttr)
						{
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							// The native form is the DN written with writeUTF. An existing value
							// is compared rather than overwritten, so a stored row is tied to this
							// DN.
							dos.writeUTF(qualName.getName());
							if (m_NativeData != null)
								bRet = verifyNativeData(baos.toByteArray());
							else
							{
								m_NativeData = baos.toByteArray();
								bRet = true;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures are logged only once a webmaster is available; in every failure case
				// the method still returns null.
				String msg = SecurityRsrc.getIC().buildMessage(3, getFullyQualifiedNameString(), null);
				if (AgWebbaseMgr.getWebbaseMgr().getWebmaster() != null)
				{
					logException(e,msg);			
				}
			}
			finally
			{
				closeContext(ctx);
			}
		}
		return (bRet ? attrs : null);
	}
	
	public boolean verifyNativeData(byte[] inData)
	{
		boolean bRet = false;
		try
		{
			// Decodes both byte arrays as writeUTF strings and compares the DNs
			// case-insensitively; malformed data is logged and yields false.
			ByteArrayInputStream bais = new ByteArrayInputStream(getNativeBytes());
			String sDN1 = DataInputStream.readUTF(new DataInputStream(bais));
			bais = new ByteArrayInputStream(inData);
			String sDN2 = DataInputStream.readUTF(new DataInputStream(bais));
			bRet = sDN1.equalsIgnoreCase(sDN2);
		}
		catch (Exception e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(4, m_qualName.getQualifiedNameString(), null);
			logException(e,msg);
		}
		return bRet;
	}
	
	public byte[] getNativeBytes() 
	{
		byte[] pBytes = null;
		if (m_NativeData != null)
			return m_NativeData;
		// verify, which generates the native data
		verify();
		return m_NativeData;
	}
	
	/**
	 * Decodes the DN from the native bytes and confirms the entry still exists, returning {DN,
	 * authority} on success or null on any failure.
	 */
	public static String[] lookupAccountDN(byte[] natBytes, String authority, final int iType)
	{
		String[] retData = null;
		DirContext ctx = null;
		String sDN = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(natBytes);
			sDN = DataInputStream.readUTF(new DataInputStream(bais));
			if (sDN!=null)
			{
				ctx = m_server.getLDAPContext(authority);
				// Requests no attributes to test existence cheaply; if the server rejects the
				// empty list, it retries asking for all attributes.
				try { ctx.getAttributes(AgCtx.escapeNameLDAP(sDN),new String[0]); }
				catch (NamingException e) { ctx.getAttributes(AgCtx.escapeNameLDAP(sDN),null); }
				retData = new String[] { sDN, authority };
			}
		}
		catch (Exception e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(4, sDN, null);
			logException(e,msg);
		}
		finally
		{
			closeContext(ctx);
		}
		return retData;
	}

	public Hashtable getAttributes()
	{
		return m_hashAttrs;
	}
	
	//---------------------------------------------------------------------------------//
	
	public boolean verify()
	{
		AgConnection	dbConn = null;
		AgGroup			group = null;
		Attributes		attrs = null;
		
		if (m_bVerified)
			return m_bVerResult;
		
		// Set before any lookup so a re-entrant call (for example through getNativeBytes) returns
		// the stored result instead of repeating the work.
		m_bVerified = true;

		/* Check distinguished name (lookup) */
		if (m_UUID == null)
			if (null != (attrs = verifyDistinguishedName(m_qualName)))
				try
				{
					dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
					m_UUID = GroupHelper.lookupGroupID(dbConn, this);
				}
				catch (SQLException e)
				{
					String msg = SecurityRsrc.getIC().buildMessage(2, getFullyQualifiedNameString(), null);
					logException(e,msg);			
				}
				finally
				{
					if (m_dbConn == null && dbConn != null)
						m_webbase.releaseConnection(dbConn);
				}

		/* Check database */ 
		if (m_UUID != null)
			try
			{
				dbConn = (m_dbConn == null) ? m_webbase.getConnection() : m_dbConn;
				//	check the NativeData and the m_UUID
				group = GroupHelper.lookupGroup(dbConn, m_UUID);
				if (group != null)
				{
					m_UUID = group.getUUID();			
					m_qualName = group.getQualifiedName();
					m_Permissions = group.getPermissions();
					m_NativeData = group.getNativeBytes();
					if (attrs == null)
						attrs = verifyDistinguishedName(m_qualName);
					m_bVerResult = (attrs != null);
				}
			}
			catch (SQLException e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(4, getFullyQualifiedNameString(), null);
				logException(e,msg);			
			}
			finally
			{
				if (m_dbConn == null && dbConn != null)
					m_webbase.releaseConnection(dbConn);
			}
		else if (attrs != null)
		{
			try
			{
				addGroup();
				m_bVerResult = true; // should be true because no exception was thrown
			}
			catch (Exception e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(5, getFullyQualifiedNameString(), null);
				logException(e,msg);			
			}
		}
		
		// A successful check still requires the attributes to be unpacked; extractAttributes fails
		// only when attrs is null.
		if (m_bVerResult) 
			m_bVerResult = extractAttributes(attrs);

		return m_bVerResult;
	}
	
	private boolean extractAttributes(Attributes attrs)
	{
		if (attrs == null)
			return false;
		// The description is reset even when the entry has no attributes, and in that case
		// m_hashAttrs keeps its previous value.
		m_sDescription = "";
		if (attrs.size() == 0)
			return true;
		
		String sEntry = new StringBuffer().append("com.syrorio.srv.LDAPGroupDescriptionAttr.").append(getAuthority()).toString();
		String sPropDesc = m_server.getProperties().getString(m_server,sEntry,null);
		
		try
		{
			m_hashAttrs = new Hashtable();
			NamingEnumeration eAttrs = attrs.getAll();
			while (eAttrs.hasMore())
			{
				Attribute attr = (Attribute) eAttrs.next();
				String attrID = attr.getID();
				String sVal = "";
				boolean bFirst = true;
				NamingEnumeration vals = attr.getAll();
				// Multiple values are joined with '|', e.g. values "a" and "b" give "a|b";
				// attributes with no values are skipped.
				while (vals.hasMore())
				{
					if (bFirst)
						bFirst = false;
					else
						sVal = new StringBuffer().append(sVal).append("|").toString();
					sVal = new StringBuffer().append(sVal).append(vals.next()).toString();
				}
				if (sVal.length()>0)
				{
					// The configured description attribute (matched case-sensitively by ID) goes
					// to m_sDescription instead of the table.
					if (attrID.equals(sPropDesc))
						m_sDescription = sVal;
					else
						m_hashAttrs.put(attrID,sVal);
				}
			}
		}
		catch (NamingException e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(6, getFullyQualifiedNameString(), null);
			logException(e,msg);
		}
		// Returns true even when enumeration fails part-way; attributes read before the failure
		// are kept.
		return true;
	}
	
	public String getShortName()
	{
		DirContext ctx = null;
		String shortName = null;
		try
		{
			ctx = m_server.getLDAPContext(getAuthority());
			Name name = ctx.getNameParser("").parse(getUnqualifiedNameString());
			if (!name.isEmpty())
			{
				// Takes the component at the highest index of the parsed name and keeps the text
				// after its first '=', e.g. "cn=Admins" gives "Admins"; a component ending in '='
				// is kept whole. The result is cut to SHORT_NAME_MAX characters, and it is null
				// when parsing fails.
				shortName = (String)name.get(name.size()-1);
				int iEq = shortName.indexOf('=');
				if ((iEq > -1) && (iEq < shortName.length()-1))
					shortName = shortName.substring(iEq+1);
				if (shortName.length() >= SHORT_NAME_MAX)
					shortName = shortName.substring(0,SHORT_NAME_MAX);
			}
		}
		catch (NamingException e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(7, getFullyQualifiedNameString(), null);
			logException(e,msg);
		}
		finally
		{
			closeContext(ctx);
		}
		return shortName;
	}
	
	private static String getContextPath(String authority)
	{
		// Builds "Security/LDAPSecurity/<authority>/LDAPGroups".
		String ctxPath = new StringBuffer().append("Security/").append("LDAPSecurity").append("/").append(authority).append("/").append("LDAPGroups").toString();
		return ctxPath;
	}
	
	// Escapes the characters that have a special meaning inside an LDAP search filter value
	private static String escapeFilterValue(String value)
	{
		if (value == null)
			return null;
		StringBuffer buf = new StringBuffer();
		// Each special character becomes a backslash and two hex digits, e.g. "a*(b)" becomes
		// "a\2a\28b\29"; null yields null.
		for (int i=0;i<value.length();i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': buf.append("\\5c"); break;
				case '*': buf.append("\\2a"); break;
				case '(': buf.append("\\28"); break;
				case ')': buf.append("\\29"); break;
				case '\0': buf.append("\\00"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
	
	protected void computeUsers()
	{
		DirContext ctx = null;
		String sEntry;
		Vector users = new Vector();
		AgoPrincipalName qualName;
		
		if (m_qualName != null)
		{
			try
			{
				sEntry = new StringBuffer().append("com.syrorio.srv.LDAPGroupUsersAttr.").append(getAuthority()).toString();
				String sGroupUserProp = m_server.getProperties().getString(m_server,sEntry,null);
				// When a group-users attribute is configured, its values on the group entry are
				// taken as member DNs, each wrapped as an LDAPUser in this group's authority and
				// realm.
				if (sGroupUserProp!=null && sGroupUserProp.length()>0)
				{
					String[] sAttrSet = new String[] { sGroupUserProp };
					ctx = m_server.getLDAPContext(getAuthority());
					Attributes attrs = ctx.getAttributes(AgCtx.escapeNameLDAP(getUnqualifiedNameString()),sAttrSet);
					Attribute attr = attrs.get(sGroupUserProp);
					if (attr != null)
					{
						NamingEnumeration eUsers = attr.getAll();
						while (eUsers.hasMore())
						{
							qualName = new AgoPrincipalName((String)eUsers.next(),getAuthority(),getRealm());
							users.addElement(new LDAPUser(qualName));
						}
					}
				}
				else
				{
					sEntry = new StringBuffer().append("com.syrorio.srv.LDAPUserGroupsAttr.").append(getAuthority()).toString();
					String sUserGroupProp = m_server.getProperties().getString(m_server,sEntry,null);
					SearchControls sControl = new SearchControls();
					sControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
					String[] sAttrSet = new String[0];
					sControl.setReturningAttributes(sAttrSet);
					sEntry = new StringBuffer().append("com.syrorio.srv.LDAPUserDN.").append(getAuthority()).toString();
					String startDN = m_server.getProperties().getString(m_server,sEntry,null);
					sEntry = new StringBuffer().append("com.syrorio.srv.LDAPUserFilter.").append(getAuthority()).toString();
					String sUserFilter = m_server.getProperties().getString(m_server,sEntry,null);
					
					// The reverse search needs the user base DN, the user filter and the
					// user-groups attribute; if any is missing, the list stays empty. For example,
					// filter "(objectClass=person)" with attribute "memberOf" gives
					// "(&(objectClass=person)(memberOf=<escaped group DN>))".
					if (startDN != null && sUserFilter != null && sUserGroupProp != null)
					{
						String sFilter = new StringBuffer().append("(&").append(sUserFilter).append("(").append(sUserGroupProp).append("=").append(escapeFilterValue(getUnqualifiedNameString())).append("))").toString();
						ctx = m_server.getLDAPContext(getAuthority());
						NamingEnumeration eUsers;
						try { eUsers = ctx.search(startDN, sFilter, sControl); }
						catch (NamingException e)
						{
							// Some servers reject an empty returning-attributes list, so the
							// search is repeated asking for all attributes.
							sControl.setReturningAttributes(null);
							eUsers = ctx.search(startDN, sFilter, sControl);
						}
	        			String baseName = AgCtx.unescapeName(startDN);
						while (eUsers.hasMoreElements())
						{
							SearchResult item = (SearchResult) eUsers.next();
							// Search results carry names relative to startDN, so the base is
							// appended to form the full user DN.
							qualName = new AgoPrincipalName(new StringBuffer().append(AgCtx.unescapeName(item.getName())).append(",").append(baseName).toString(),getAuthority(),getRealm());
							users.addElement(new LDAPUser(qualName));
						}
					}
				}
			}
			catch (Exception e)
			{
				String msg = SecurityRsrc.getIC().buildMessage(0, getFullyQualifiedNameString(), null);
				logException(e,msg);			
			}
			finally
			{
				closeContext(ctx);
			}
		}
		// Called even after a failure or when no name is set, so the user list is replaced with
		// whatever was collected, possibly empty.
		setUsers(users);
	}
}
