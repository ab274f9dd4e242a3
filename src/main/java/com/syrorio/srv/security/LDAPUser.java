/*
 * Connects a user entry in an LDAP directory to a principal row in the server database. A user is
 * built from a qualified name, normalized in the constructor, or from a UUID. verify() checks the
 * distinguished name in LDAP, matches or creates the AgPrincipals row, loads that row and copies
 * the LDAP attributes into full name, description and a hashtable. verify() caches its result
 * through m_bVerified and m_bVerResult, and getNativeBytes() and getAttributes() call it lazily.
 * verifyCredentials binds with the password, and computeGroups gathers LDAP and database groups.
 * Every per-server setting is read from server properties whose key ends with the authority.
 */
package com.syrorio.srv.security;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgoNameSpaceException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.LDAPUsersResource;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

//----------------------------------------------------------------------
//	Class Definition
//----------------------------------------------------------------------

/**
 * Represents an object user in the WebBase Security domain.
 */

public class LDAPUser extends AgExternalUser
{
	/**
	 * Holds the LDAP attributes other than full name and description, keyed by attribute ID, with
	 * several values joined by "|". It stays null until extractAttributes runs through verify().
	 */
	Hashtable		m_hashAttrs;					// object attribute for object user

	/**
	 * Used to request the entry's object class and to find the "objectclass=" term in the
	 * lowercased user filter.
	 */
	static final String STR_OBJECTCLASS				   = "objectClass";

//----------------------------------------------------------------------
//	LDAPUser methods
//----------------------------------------------------------------------

    /**
     * Constructor.
     * @param uuid Unique identifier of this user.
	 * @param natBytes Native bytes for LDAP user.
	 * @param qualName Qualified name of this user.
	 * @param nPermissions Base permissions of this user.
	 * @param dbConn database connection to use
	 * @param dbSchema database schema to use
     */
    public LDAPUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int nPermissions,
		AgConnection dbConn, AgMetaData dbSchema)
	{
		super(uuid, natBytes, qualName, null, nPermissions, null, dbConn, dbSchema);

		if ( null != qualName )
		{
			// Normalize name:
			//  - remove spaces after commas
			//  - remove trailing and leading white space around components
			StringBuffer buf = new StringBuffer();
			// The "=" delimiters come back as tokens, so they are written back unchanged. Example:
			// " cn = Jo Smith,  ou = Staff" gives tokens "cn", "=", "Jo Smith,  ou", "=", "Staff"
			// once trimmed. Splitting at the last comma turns the middle token into "Jo Smith,ou",
			// and the result is "cn=Jo Smith,ou=Staff".
			StringTokenizer st = new StringTokenizer(qualName.getName(), "=", true);
			while (st.hasMoreTokens())
			{
				String sTrim = st.nextToken().trim();				// remove whitespace before
				int idx = sTrim.lastIndexOf(",");
				if ( -1 != idx )
					sTrim = (new StringBuffer( sTrim.substring(0, idx+1) ).append( sTrim.substring(idx+1).trim() )).toString();	// leading and trailing whitespace
				buf.append(sTrim);
			}

			String authority = qualName.getAuthority();
	        // Example: the authority "host:389" becomes "host". This lets the name match property
	        // keys and context paths that carry no port.
	        int iDelim = authority.indexOf(':');
	        if (iDelim != -1) // remove :port if any
	        {
	            authority = authority.substring(0, iDelim);
	        }

			// Replaces the name given to the superclass and keeps the original realm.
			m_qualName = new AgoPrincipalName(buf.toString(), authority, qualName.getRealm());
		}

		// Filled later by extractAttributes during verify().
		m_hashAttrs = null;
 	}

    /**
     * Constructor.
     * @param uuid Unique identifier of this user.
	 * @param natBytes Native bytes for LDAP user.
	 * @param qualName Qualified name of this user.
	 * @param nPermissions Base permissions of this user.
     */
    public LDAPUser(UUID uuid, byte[] natBytes, AgoPrincipalName qualName, int nPermissions)
	{
		// Uses no injected connection or schema, so database work borrows pooled connections from
		// m_webbase.
		this( uuid, natBytes, qualName, nPermissions, null, null);
 	}

    /**
     * Constructor.
	 * @param qualName Qualified name of this user.
	 * @param dbConn database connection to use
	 * @param dbSchema database schema to use
     */
    public LDAPUser(AgoPrincipalName qualName, AgConnection dbConn, AgMetaData dbSchema)
	{
		// Permissions -1 and a null UUID, so verify() must resolve the user by name.
		this(null, null, qualName, -1, dbConn, dbSchema);
 	}

    /**
     * Constructor.
	 * @param qualName Qualified name of this user.
     */
    public LDAPUser(AgoPrincipalName qualName)
	{
		this(null, null, qualName, -1, null, null);
 	}


    /**
     * Constructor.
     * @param uuid Unique identifier of this user.
     */

    public LDAPUser(UUID uuid)
	{
		// With only a UUID, verify() loads the name and native data from the database row.
		this(uuid, null, null, -1, null, null);
 	}

    /**
     * Parses the string into a principal name, then normalizes it through the qualified-name
     * constructor.
     */
    public LDAPUser(String qualUserName)
	{
		this(new AgoPrincipalName(qualUserName));
 	}

    /**
     * Adds this user to the distributed namespace.
     */

    public void add() throws AgoNameSpaceException
	{
	 	AgConnection dbConn = null;

		// verify() may already create the row through addUser, but addUser only acts while m_UUID
		// is still null.
		if ( verify() )
		{
			addUser();
		}
	}


	private void addUser() throws AgoNameSpaceException
	{
	 	AgConnection dbConn = null;
 		DirContext ctx = null;

		// Runs only for a user that has no database identity yet.
		if ( null == m_UUID )	// Yes, we have to start over with valid name...
		{
			try
			{
				// The security context path is "Security/LDAPSecurity/<authority>/LDAPUsers". The
				// lookup there returns this user as the namespace knows it, and its name is then
				// taken as canonical.
				ctx = m_server.getSecurityContext( getContextPath(getAuthority()));
				LDAPUser user = null;
				try
				{
		           	user = (LDAPUser) ctx.lookup( AgCtx.escapeName(getUnqualifiedNameString()) );
				}
				catch ( NameNotFoundException e )
				{
					// The resource is looked up for this user's authority, since each LDAP
					// server has its own.
					AgDirectoryResource root = (AgDirectoryResource) AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
					// The users resource belongs to this user's authority. Invalidating it clears
					// cached entries so that the lookup below can succeed.
					LDAPUsersResource usersResource = (LDAPUsersResource) HTTPResource.lookupResource( root, "SilverStream/" + getContextPath(getAuthority()));

					//try again
					if ( null != usersResource )
					{
						// LDAP group(s) or user(s) were not cleared on last notifyInvalidation,
						// and therefore the group(s) or user could not be found.  This would
						// occur in the case of an nested LDAP group
						usersResource.notifyInvalidation();
						// The old context is kept so it can be closed after the new one is
						// obtained.
						DirContext oldCtx = ctx;
						ctx = m_server.getSecurityContext( getContextPath(getAuthority()));
						closeContext(oldCtx);
					}

		           	// A second failure is not caught here; it reaches the outer catch and goes to
		           	// handleException.
		           	user = (LDAPUser) ctx.lookup( AgCtx.escapeName(getUnqualifiedNameString()) );
				}

				m_qualName = user.getQualifiedName();

				// Now rebuild natBytes
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// writeUTF stores a two-byte length and then the modified UTF-8 text.
				// verifyNativeData and lookupAccountDN read it back with readUTF.
				dos.writeUTF(m_qualName.getName());
				m_NativeData = baos.toByteArray();

				// The injected connection is used when present; otherwise one is borrowed and
				// released in the finally block.
				dbConn = ( null == m_dbConn ? m_webbase.getConnection() : m_dbConn );

				AgMetaData dbSchema = ( null == m_dbSchema ? m_webbase.getDBSchema() : m_dbSchema );
				// Metadata of the AgPrincipals table, where UserHelper.addUser writes the new row.
				AgMetaData tableMeta = DBDatabase.getTable( dbSchema, "AgPrincipals");

				UserHelper.addUser(dbConn, this, tableMeta);
			}
			catch ( Exception e )
			{
				// Every exception from the lookup, encoding or insert is passed to
				// handleException.
				handleException(e);
			}
			finally
			{
				closeContext(ctx);
				// Only a borrowed connection is released; an injected m_dbConn belongs to the
				// caller.
				if ( null == m_dbConn && null != dbConn )
					m_webbase.releaseConnection(dbConn);
			}
		}
	}

	/**
	 * Returns the entry's attributes only if the entry exists, has the object class named in the
	 * configured user filter, and its DN matches any stored native data. In every other case,
	 * including errors, it returns null. It sets m_NativeData when that is still null.
	 */
	private Attributes verifyDistinguishedName(AgoPrincipalName qualName)
	{
 		Attributes attrs = null;
		boolean bRet = false;
		DirContext ctx = null;

		if ( null != qualName  &&  qualName.isValid() )
		{
			try
			{
				// The context comes from the name's own authority, while the property keys use
				// this user's getAuthority().
				ctx = m_server.getLDAPContext( qualName.getAuthority());

				String sEntry = "com.syrorio.srv.LDAPUserAttrs." + getAuthority();
				String sPropList[] = m_server.getProperties().getStringArray( m_server, (String) sEntry, null);

				// A single configured value of "<all>", in any case, fetches every attribute of
				// the entry.
				if ( null != sPropList && sPropList.length==1 &&  sPropList[0].equalsIgnoreCase("<all>") )
				{
					attrs = ctx.getAttributes( AgCtx.escapeNameLDAP(qualName.getName()) );
				}
				else
				{
					// access the Server Resource
					sEntry = "com.syrorio.srv.LDAPUserFullNameAttr." + getAuthority();
					String sPropFN = m_server.getProperties().getString( m_server, (String) sEntry, null);

					sEntry = "com.syrorio.srv.LDAPUserDescriptionAttr." + getAuthority();
					String sPropDesc = m_server.getProperties().getString( m_server, (String) sEntry, null);

					Vector vAttrs = new Vector();
					vAttrs.addElement("objectClass");
					if ( null != sPropFN )
						vAttrs.addElement( sPropFN );
					if ( null != sPropDesc )
						vAttrs.addElement( sPropDesc );
					if ( null != sPropList )
					{
						for ( int i=0; i < sPropList.length; i++ )
						{
							if ( !sPropList[i].equals(sPropFN) && !sPropList[i].equals(sPropDesc) &&
								!sPropList[i].equalsIgnoreCase("objectClass") && !sPropList[i].equalsIgnoreCase("<none>") )
							{
								vAttrs.addElement( sPropList[i] );
							}
						}
					}

					String[] sAttrSet = new String[vAttrs.size()];
					for ( int i=0; i < vAttrs.size(); i++ )
					{
						sAttrSet[i] = (String)vAttrs.elementAt(i);
					}

					attrs = ctx.getAttributes( AgCtx.escapeNameLDAP(qualName.getName()), sAttrSet );
				}

	       		// Verify that user is of the correct type specified by the filter
				if ( null != attrs )
				{
					sEntry = "com.syrorio.srv.LDAPUserFilter." + getAuthority();
					// The filter is lowercased, and it defaults to "". With no "objectclass="
					// term, sType stays empty, and only an empty objectClass value could match.
					String sFilter = m_server.getProperties().getString(m_server, (String)sEntry, "").toLowerCase();
					String sType = "";

					// Example: "(&(objectClass=person)(uid=*))" lowercases to
					// "(&(objectclass=person)(uid=*))". idx1 points at "objectclass=", idx2 at the
					// next ")", and sType becomes "person".
					int idx1 = sFilter.indexOf( (new StringBuffer(STR_OBJECTCLASS.toLowerCase())).append("=").toString() );
					int idx2 = sFilter.indexOf(")", idx1);
					if ( -1 != idx1  &&  -1 != idx2 )
					{
						sType = sFilter.substring(idx1+STR_OBJECTCLASS.length()+1, idx2);
					}

					Attribute attr = attrs.get( STR_OBJECTCLASS );
					if ( null != attr )
					{
			            boolean bHasAttr = false;
						// Values are compared ignoring case, and values that are not strings are
						// skipped.
						NamingEnumeration all = attr.getAll();
						while ( all.hasMore() )
						{
							Object obj = all.next();
							if ( obj instanceof String  &&  sType.equalsIgnoreCase((String) obj) )
							{
								bHasAttr = true;
								break;
							}
						}

						if ( bHasAttr )
						{
							// Now compare with saved m_NativeData

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(baos);
							// Encodes the name the same way addUser builds native bytes, so the
							// two can be compared.
							dos.writeUTF(qualName.getName());

							// When native data is already known, from the database or the
							// constructor, the DNs must match ignoring case. Otherwise the encoded
							// name is adopted as the native data.
							if ( null != m_NativeData )
							{
								bRet = verifyNativeData( baos.toByteArray() );
							}
							else
							{
								m_NativeData = baos.toByteArray();
								bRet = true;
							}
						}
					}
				}
			}
			catch ( Exception e )
			{
				// Errors are logged only when a webmaster exists and are otherwise swallowed; the
				// method then returns null.
				String msg = SecurityRsrc.getIC().buildMessage( 3, getFullyQualifiedNameString(), null );
				if ( null != AgWebbaseMgr.getWebbaseMgr().getWebmaster() ) {
					logException( e, msg);
				}
			}
			finally
			{
				closeContext( ctx );
			}
		}

		return (bRet ? attrs : null);
	}

	/**
	 * Decodes a UTF string from this user's native bytes and from inData and compares the two
	 * ignoring case. Any decode failure is logged and gives false.
	 */
	public boolean verifyNativeData( byte[] inData)
	{
		boolean bRet = false;

		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream( getNativeBytes() );
			String sDN1 = DataInputStream.readUTF(new DataInputStream(bais));

			bais = new ByteArrayInputStream( inData );
			String sDN2 = DataInputStream.readUTF(new DataInputStream(bais));

			bRet =  sDN1.equalsIgnoreCase(sDN2);
		}
		catch ( Exception e )
		{
			String msg = SecurityRsrc.getIC().buildMessage( 4, m_qualName.getQualifiedNameString(), null );
			logException( e, msg);
		}

		return( bRet );
	}

    /**
     * This method does nothing. Prepares this user for use as a newly created user.
     * @return True always.
     */

    public boolean prepareNewUserPassword()
	{
		// Always returns true, so no local password is set up for LDAP users.
		return true;
	}

    /**
     * Fetches a user's native data and returns it as a byte array.
	 * @return A byte array consisting of native security information.
     */
    public byte[] getNativeBytes()
	{
		// The native bytes hold the distinguished name of the user,
		// filled in by verify() when not yet known.
		//
		byte[] pBytes = null;
		// When no native data is known, verify() runs to load it from the database or LDAP. Since
		// verify() works at most once per object, the result may still be null.
		if( null != m_NativeData ){
			return m_NativeData;
		}

		verify();
		return m_NativeData;
	}

    /**
     * Verifies that the credentials supplied to this object user are valid.
	 * @param credentials Client credentials.
	 * @exception LoginException Authentication error.
     */

    public void verifyCredentials(Object credentials) throws LoginException
	{
		boolean bRet = false;

		DirContext ctx = null;

		// A credentials object that is not a String throws ClassCastException here.
		String password = (String)credentials;

		String sDN = null;

		// When this property is true, bRet stays false and every login ends in
		// FailedLoginException.
		boolean bIgnoreLDAPSec = m_server.getProperties().getBoolean(m_server,"com.syrorio.srv.IgnoreLDAPSecurity",false);

		if ( !bIgnoreLDAPSec )
		{
			// If username is specified, need to look up actual distinguished name
			String sEntry = "com.syrorio.srv.LDAPUserLogonAttribute." + getAuthority();
			String sLdapLogonAttribute = m_server.getProperties().getString(m_server, (String) sEntry, null);

			// The logon attribute must be non-empty and contain no space. The name the user typed
			// is then treated as that attribute's value and resolved to a full DN.
			if ( null != sLdapLogonAttribute && sLdapLogonAttribute.length() > 0 && sLdapLogonAttribute.indexOf(" ") == -1 )
			{
				SearchControls sControl = new SearchControls();
				sControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
				// Asks for no attributes, only names; if the server rejects that, the catch below
				// retries asking for all attributes.
				sControl.setReturningAttributes(new String[]{});

				// get start DN
				sEntry = "com.syrorio.srv.LDAPUserDN." + getAuthority();
				String startDN = m_server.getProperties().getString(m_server, (String) sEntry, null);

				// get escaped username
				StringBuffer buf = new StringBuffer();
				// Each backslash comes back as its own token. A run of n backslashes with n > 1
				// shrinks to (n+1)/2, so two become one, three become two and one stays one.
				StringTokenizer st = new StringTokenizer(getUnqualifiedNameString(), "\\", true);
				int iCnt = 0;
				while (st.hasMoreTokens())
				{
					String sTok = st.nextToken();
					if ( sTok.equals("\\") )
					{
						iCnt++;
						continue;
					}
					else
					{
						if ( iCnt > 1 )
						{
							iCnt = (iCnt + 1) / 2;
						}
						for ( int i=0; i < iCnt; i++ )
						{
							buf.append("\\");
						}
						buf.append( sTok );
						iCnt = 0;
					}
				}

				// get Filter
				String sFilter = new StringBuffer("(").append(sLdapLogonAttribute).append("=").append( escapeFilterValue(buf.toString()) ).append(")").toString();

				// sFilter is never null here; a missing start DN skips the search and leaves the
				// name unchanged.
				if ( null != startDN  &&  null != sFilter)
				{
					try
					{
						ctx = m_server.getLDAPContext(getAuthority());

						NamingEnumeration sUsers = null;
						try
						{
							sUsers = ctx.search( startDN, sFilter, sControl );
						}
						catch ( NamingException e )
						{
							// retry requesting all attributes
							sControl.setReturningAttributes(null);
							sUsers = ctx.search( startDN, sFilter, sControl );
						}

						// Search results are named relative to startDN. Example: item "uid=jo"
						// with base "ou=Staff,o=Org" gives "uid=jo,ou=Staff,o=Org". Only the first
						// match is used.
						String baseName = AgCtx.unescapeName(startDN);

						if ( sUsers.hasMoreElements() )
						{
							SearchResult item = (SearchResult) sUsers.next();

							m_qualName = new AgoPrincipalName(new StringBuffer(AgCtx.unescapeName(item.getName())).append(",").append(baseName).toString(), getAuthority(), getRealm());
						}
						sUsers.close();
					}
					catch (NamingException e)
					{
					}
					finally
					{
						closeContext(ctx);
					}
				}
			}

			// A verify() result already cached on this object is returned as is, even after the
			// name was replaced above.
			if ( verify() )
			{
				// A null or empty password is never tried, so it always fails the login.
				if ( null != m_qualName  &&  null != password && password.length() > 0 )
				{
					try
					{
						// Opening the context with the DN and password is the authentication. A
						// bind failure throws NamingException and leaves bRet false.
						ctx = m_server.getLDAPContext(getAuthority(), getUnqualifiedNameString(), password);
						bRet = true;
					}
					catch (NamingException e)
					{
					}
					finally
					{
						closeContext(ctx);
					}
				}
			}
		}

		if ( !bRet )
		{
			// Login has failed.
			throw new FailedLoginException();
		}

	}


	/**
	 * Decodes the DN from the native bytes and confirms the entry exists on the given authority.
	 * It returns {dn, authority}, or null after logging any failure.
	 */
	public static String[] lookupAccountDN(byte[] natBytes, String authority, int iType)
	{
		String[] retData = null;

		DirContext ctx = null;
		String sDN = null;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(natBytes);
			sDN = DataInputStream.readUTF(new DataInputStream(bais));

			if( null != sDN )
			{
				ctx = m_server.getLDAPContext( authority );

				// Verify that the entry exists
				try
				{
					// Asking for no attributes only tests that the entry exists; the catch below
					// retries asking for all attributes.
					ctx.getAttributes( AgCtx.escapeNameLDAP(sDN), new String[] { } );
				}
				catch ( NamingException e )
				{
					// retry requesting all attributes
					ctx.getAttributes( AgCtx.escapeNameLDAP(sDN), null );
				}

				retData = new String[]{sDN, authority};
			}
		}
		catch ( Exception e )
		{
			// sDN is still null here when decoding the native bytes failed.
			String msg = SecurityRsrc.getIC().buildMessage( 4, sDN, null );
			logException( e, msg);
		}
		finally
		{
			closeContext( ctx );
		}

		return( retData );
	}

    /**
     * Tries each configured LDAP server in order, with any port stripped, until one namespace
     * lookup returns a user. Failures on one server are skipped. It returns null when dn is null,
     * LDAP security is ignored or no server knows the name.
     */
    public static LDAPUser findUser( String dn, String email)
	{
		LDAPUser user = null;

		if ( null != dn && !m_server.getProperties().getBoolean(m_server,"com.syrorio.srv.IgnoreLDAPSecurity",false) )
		{
			String sList[] = m_server.getProperties().getStringArray(m_server, "com.syrorio.srv.LDAPServers", null);

			if ( null != sList )
			{
				for ( int i=0; i<sList.length && null==user; i++ )
				{
					DirContext ctx = null;

					try
					{
						String authority = sList[i];
				        int iDelim = authority.indexOf(':');
				        if (iDelim != -1) // remove :port if any
				        {
				            authority = authority.substring(0, iDelim);
				        }

						ctx = m_server.getSecurityContext( getContextPath(authority));
						user = (LDAPUser) ctx.lookup( AgCtx.escapeName(dn) );
					}
					catch ( Exception e )
					{
					}
					finally
					{
						closeContext( ctx );
					}
				}
			}
		}

		return( user );
	}


    /**
     * Lazy: verify() fills the table. It stays null if verification failed or the entry returned
     * no attributes, because extractAttributes returns before creating the table when attrs is
     * empty.
     */
    public Hashtable getAttributes()
	{
		if (null != m_hashAttrs)
			return m_hashAttrs;

		verify();
		return m_hashAttrs;
	}

    /**
     * Resolves this user against LDAP and the database once, then caches the outcome.
     */
    public boolean verify()
	{
		AgConnection dbConn = null;
		AgUser user = null;

        Attributes attrs = null;

		// The flag is set before any work, so a call made while verification is running returns
		// the current value instead of starting again.
		if ( m_bVerified )
			return m_bVerResult;
		m_bVerified = true;

		// Step one: a user with no UUID whose DN checks out in LDAP is matched to an existing
		// database row by UserHelper.lookupUserID.
		if ( null == m_UUID  &&  null != (attrs = verifyDistinguishedName(m_qualName)) )
		{
			// Distinguished name exists in LDAP, match with a WebBase user
			try
			{
				dbConn = (null == m_dbConn) ? m_webbase.getConnection() : m_dbConn;

				m_UUID = UserHelper.lookupUserID(dbConn, this);
			}
			catch ( SQLException e )
			{
				String msg = SecurityRsrc.getIC().buildMessage( 2, getFullyQualifiedNameString(), null );
				logException( e, msg);
			}
			finally
			{
				if ( null == m_dbConn && null != dbConn )
					m_webbase.releaseConnection( dbConn );
			}
		}

		// Step two: a known UUID loads the row and overwrites name, permissions and native data.
		// When the UUID came from the constructor, the DN is checked now against that stored
		// native data.
		if ( null != m_UUID )
		{
			try
			{
				dbConn = (null == m_dbConn) ? m_webbase.getConnection() : m_dbConn;

				user = UserHelper.lookupUser(dbConn, m_UUID);
				if ( null != user )
				{
					m_UUID = user.getUUID();
					m_qualName = user.getQualifiedName();
					m_Permissions = user.getPermissions();
					m_NativeData = user.getNativeBytes();

					if ( null == attrs )
						attrs = verifyDistinguishedName( m_qualName );

					m_bVerResult = ( null != attrs );
				}
			}
			catch ( SQLException e )
			{
				String msg = SecurityRsrc.getIC().buildMessage( 5, getFullyQualifiedNameString(), null );
				logException( e, msg);
			}
			finally
			{
				if ( null == m_dbConn && null != dbConn )
					m_webbase.releaseConnection( dbConn );
			}
		}
		else
		{
			// Step three: the DN exists in LDAP but has no database row, so a new principal row is
			// created.
			if ( null != attrs )	// Add new user for distinguished name
			{
				try
				{
	        		addUser();
					m_bVerResult = true;
		 		}
				catch ( Exception e )
				{
					e.printStackTrace();
					String msg = SecurityRsrc.getIC().buildMessage( 5, getFullyQualifiedNameString(), null );
					logException( e, msg);
				}
			}
		}

		// Attributes are copied only on success; extractAttributes returns false only for null
		// attrs.
		if ( m_bVerResult )
			m_bVerResult = extractAttributes( attrs );

		return m_bVerResult;
	}

	/**
	 * Clears the full name and description, joins each attribute's values with "|" (values "v1"
	 * and "v2" give "v1|v2") and drops attributes whose joined value is empty. The configured
	 * full-name and description attributes go to their own fields and not into the table.
	 */
	private boolean extractAttributes(Attributes attrs)
	{
		if ( null == attrs )
		{
			return( false );
		}

		m_sFullName = "";
		m_sDescription = "";

		if ( 0 == attrs.size() )
		{
			return( true );
		}

		// access the Server Resource
		String sEntry = "com.syrorio.srv.LDAPUserFullNameAttr." + getAuthority();
		String sPropFN = m_server.getProperties().getString( m_server, (String) sEntry, null);

		sEntry = "com.syrorio.srv.LDAPUserDescriptionAttr." + getAuthority();
		String sPropDesc = m_server.getProperties().getString( m_server, (String) sEntry, null);

		// remove tuples with null values
		try
		{
			// A NamingException while reading is logged, but the method still returns true with
			// the attributes gathered so far.
			m_hashAttrs = new Hashtable();
			NamingEnumeration eAttrs = attrs.getAll();
			String sVal;
			boolean bFirst;
			String attrID;

			while (eAttrs.hasMore())
			{
				Attribute attr = (Attribute) eAttrs.next();

				attrID = attr.getID();
				sVal = "";

				bFirst = true;
				NamingEnumeration vals = attr.getAll();
				while (vals.hasMore())
				{
					if (bFirst)
					bFirst = false;
					else
					sVal += "|";

					sVal += vals.next();

				}

				// don't add empty values
				if (sVal.length() > 0)
				{
					if ( attrID.equals(sPropFN) )	// separate fullname
					{
						m_sFullName = sVal;
					}
					else if ( attrID.equals(sPropDesc) )	// separate description
					{
						m_sDescription = sVal;
					}
					else
					{
						m_hashAttrs.put(attrID, sVal);
					}
				}
			}

		}
		catch (NamingException e)
		{
			String msg = SecurityRsrc.getIC().buildMessage( 6, getFullyQualifiedNameString(), null );
			logException( e, msg);
		}

		return( true );
	}

    /**
     * Returns the value of the leftmost component of the user's DN, cut to SHORT_NAME_MAX
     * characters. It returns null on a naming error or an empty name.
     */
    public String getShortName()
    {
		DirContext ctx = null;
		String shortName = null;

		try
		{
			ctx = m_server.getLDAPContext(getAuthority());

			Name name = ctx.getNameParser("").parse( getUnqualifiedNameString() );
			if ( !name.isEmpty() )
			{
				// JNDI LDAP names index from the right, so the last index is the leftmost
				// component. Example: "cn=Jo Smith,ou=Staff" gives "cn=Jo Smith", then "Jo Smith".
				shortName = (String) name.get( name.size()-1 );

				// strip off attribute name if applicable
				int iEq = shortName.indexOf('=');
				// The attribute name is stripped only when "=" is not the final character, so
				// "cn=" stays as is.
				if ( iEq > -1 && iEq < shortName.length()-1 )
				{
					shortName = shortName.substring(iEq+1);
				}

				if (shortName.length() >= SHORT_NAME_MAX)
				{
					shortName = shortName.substring(0, SHORT_NAME_MAX);
				}
			}
		}
		catch (NamingException e)
		{
			String msg = SecurityRsrc.getIC().buildMessage(7, getFullyQualifiedNameString(), null);
			logException(e, msg);
		}
		finally
		{
			closeContext(ctx);
		}

		return shortName;
	}

    private static String getContextPath(String authority)
    {
        // Example: the authority "host" gives "Security/LDAPSecurity/host/LDAPUsers". addUser and
        // findUser use this path for namespace lookups.
        String ctxPath = new StringBuffer("Security/LDAPSecurity/").append(authority).append("/LDAPUsers").toString();
	    return ctxPath;
    }

    /**
     * Replaces *, (, ) and NUL with backslash-hex escapes, so "a*(b" becomes "a\2a\28b". Every
     * other character, including backslash, is copied unchanged.
     */
    private static String escapeFilterValue(String value)
    {
        StringBuffer sb = new StringBuffer(value.length());
        for ( int i=0; i < value.length(); i++ )
        {
            char c = value.charAt(i);
            switch ( c )
            {
                case '*':  sb.append("\\2a"); break;
                case '(':  sb.append("\\28"); break;
                case ')':  sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Builds the group list in one of two ways. The user's group attribute is used when
	 * configured; otherwise group entries that name this user are searched. Groups stored in the
	 * database are then appended.
	 */
	protected void computeGroups()
	{
		Vector groups = new Vector();
		DirContext ctx = null;
		AgConnection dbConn = null;

		if ( null != m_qualName )
		{
			try
			{
				// Start at user and search up for groups

				String sEntry = "com.syrorio.srv.LDAPUserGroupsAttr." + getAuthority();
				String sUserGroupProp = m_server.getProperties().getString( m_server, (String) sEntry, null);

				// Each value of this attribute is taken as a group DN and becomes an LDAPGroup
				// under this user's authority.
				if ( null != sUserGroupProp && sUserGroupProp.length() > 0 )
				{

					String[] sAttrSet = { sUserGroupProp };

					ctx = m_server.getLDAPContext( getAuthority() );
					Attributes attrs = ctx.getAttributes( AgCtx.escapeNameLDAP(getUnqualifiedNameString()), sAttrSet );

					Attribute attr = attrs.get(sUserGroupProp);
					if ( null != attr )
					{
						NamingEnumeration eGroups = attr.getAll();
						while( eGroups.hasMore() )
						{
							String sName = AgCtx.unescapeName( (String) eGroups.next());
							AgoPrincipalName qualName = new AgoPrincipalName(sName, getAuthority(), getRealm());
							groups.addElement( new LDAPGroup(qualName));
						}
					}
				}
				else
				{
					// Start at group and search for this user

					// get Group User Attribute
					sEntry = "com.syrorio.srv.LDAPGroupUsersAttr." + getAuthority();
	        		String sGroupUserProp = m_server.getProperties().getString( m_server, (String) sEntry, null);

					SearchControls sControl = new SearchControls();
					sControl.setSearchScope(SearchControls.SUBTREE_SCOPE);
					sControl.setReturningAttributes(new String[]{});

					String[] sAttr = { "cn" };
					// Only "cn" is requested; if the server rejects that, the catch below retries
					// asking for all attributes.
					sControl.setReturningAttributes(sAttr);

					// get start DN
					sEntry = "com.syrorio.srv.LDAPGroupDN." + getAuthority();
					String startDN = m_server.getProperties().getString( m_server, (String) sEntry, null);

					// get Group filter
					sEntry = "com.syrorio.srv.LDAPGroupFilter." + getAuthority();
					String sGroupFilter = m_server.getProperties().getString( m_server, (String) sEntry, null);

					// The start DN, the group filter and the member attribute are all required;
					// otherwise no LDAP groups are added.
					if ( null != startDN	&& null != sGroupFilter &&  null != sGroupUserProp )
					{
						// get escaped username
						StringBuffer buf = new StringBuffer();
						// Unlike verifyCredentials, each run of n backslashes becomes n+1, so
						// "a\b" becomes "a\\b".
						StringTokenizer st = new StringTokenizer(getUnqualifiedNameString(), "\\", true);
						int iCnt = 0;
						while (st.hasMoreTokens())
						{
							String sTok = st.nextToken();
							if ( sTok.equals("\\") )
							{
								iCnt++;
								continue;
							}
							else
							{
								if ( iCnt > 0 )
								{
									for ( int i=0; i < iCnt+1; i++ )
									{
										buf.append("\\");
									}
									iCnt = 0;
								}
								buf.append( sTok );
							}
						}

						// Example: the filter "(objectClass=groupOfNames)", the attribute "member"
						// and the name "cn=Jo,o=Org" give
						// "(&(objectClass=groupOfNames)(member=cn=Jo,o=Org))".
						String sFilter = new StringBuffer("(&").append(sGroupFilter).append("(")
												.append(sGroupUserProp).append("=")
												.append(escapeFilterValue(buf.toString())).append("))").toString();

						ctx = m_server.getLDAPContext(getAuthority());

						NamingEnumeration eGroups = null;
						try
						{
							eGroups = ctx.search( startDN, sFilter, sControl );
						}
						catch ( NamingException e )
						{
							// retry requesting all attributes
							sControl.setReturningAttributes(null);
							eGroups = ctx.search( startDN, sFilter, sControl );
						}

						String baseName = AgCtx.unescapeName(startDN);

						while ( eGroups.hasMoreElements() )
						{
							SearchResult item = (SearchResult) eGroups.next();

							// Rebuilds the full group DN from the result name, which is relative
							// to startDN, as verifyCredentials does.
							AgoPrincipalName qualName = new AgoPrincipalName(
								new StringBuffer(AgCtx.unescapeName(item.getName())).append(",")
								.append(baseName).toString(), getAuthority(), getRealm());

							groups.addElement( new LDAPGroup(qualName) );
						}
					}
				}

				Vector ssGroups = null;
				// Database groups are appended after the LDAP ones, with no check for duplicates.
				dbConn = m_dbConn == null ? m_webbase.getConnection() : m_dbConn;
				ssGroups = UserHelper.getUserGroups(dbConn, this);
				if ( null != ssGroups )
				{
					for ( int i=0; i<ssGroups.size(); i++ )
					{
						groups.addElement( ssGroups.elementAt(i) );
					}
				}
			}
			catch ( Exception e )
			{
				// On failure the groups gathered so far are still passed to setGroups.
				String msg = SecurityRsrc.getIC().buildMessage( 1, getFullyQualifiedNameString(), null );
				logException( e, msg);
			}
			finally
			{
				closeContext(ctx);
				if ( null == m_dbConn && null != dbConn )
					m_webbase.releaseConnection(dbConn);
			}
		}

		// Runs even when m_qualName is null, in which case an empty list is set.
		setGroups(groups);
	}
}
