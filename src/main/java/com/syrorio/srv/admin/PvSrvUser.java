/*
 * Represents one security user of a server to the admin API. The constructor checks the name and
 * type, builds the matching principal object, and builds the user's resource URL and its parent
 * URL under the server's security tree for that user's authority. It then seeds the local property
 * table and builds the readable and settable property lists. Reads come from the local table, or
 * are refetched through the user's SecurityPrincipalResource. Writes are validated and registered
 * with m_chgMgr; saveChanges fires them, and doSetProperties sends an update to the parent
 * resource. Anonymous users have no URLs and answer only from m_userInfo.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmUser;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.resources.CertUsersResource;
import com.syrorio.srv.resources.SSUsersResource;
import com.syrorio.srv.resources.SecurityPrincipalResource;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.AnonUser;
import com.syrorio.srv.security.CertificateUser;
import com.syrorio.srv.security.LDAPGroup;
import com.syrorio.srv.security.LDAPUser;
import com.syrorio.srv.security.NTGroup;
import com.syrorio.srv.security.NTUser;
import com.syrorio.srv.security.NisPlusGroup;
import com.syrorio.srv.security.NisPlusUser;
import com.syrorio.srv.security.SSGroup;
import com.syrorio.srv.security.SSUser;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class PvSrvUser extends PvSrvElement
	implements AgiAdmUser, PiSrvAllowsPropertyChanges {

	/**
	 * Only the field matching the user's type is set and the others stay null; toString reports
	 * the first non-null one as the user's authority.
	 */
	private String m_domainname;
	private String m_ldapserver;
	private String m_nisserver;
	private AgUser m_user;
	/**
	 * Holds just the authority entry the constructor copied, except for anonymous users, where it
	 * is the caller's table itself.
	 */
	private Hashtable m_userInfo;
	/**
	 * Stays null for anonymous users; delete and doSetProperties resolve their resource from it.
	 */
	private java.net.URL m_parentURL;

	private static final int LDAP_EXTRA_NONE = 1;
	private static final int LDAP_EXTRA_ALL = 2;
	private static final int LDAP_EXTRA_LIST = 3;

	/**
	 * Remains 0 unless handleLdapExtraProperties finds a server property; 0 matches none of the
	 * three options, so no extras are readable.
	 */
	private int m_ldapExtraAttrsOptions;
	/**
	 * Filled only in the list option; initializePropertyLists reads it only in that case.
	 */
	private String[] m_ldapExtraAttrs;

	/**
	 * Both lists are built once in the constructor and are consulted by isValidProperty for every
	 * get and set.
	 */
	private Vector m_settableProps;
	private Vector m_gettableProps;

	private boolean m_isAnonymous = false;
	private String m_passwdChg;

	PvSrvUser(String name, String type, Hashtable userInfo, AgiServer server)
	{
		super();

		// Rejects empty input before any state is built.
		if (		StringMisc.isEmpty(name)
			||	StringMisc.isEmpty(type) ) {
			throw new AgoApplicationException(null, m_IC, 0, "", null);
		}

		String strDir = "";
		String domainName = null;
		String ldapServer = null;
		String nisServer = null;

		m_webbase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		m_db = (AgoDatabase) server.getDatabase(m_webbase.getDBName());

		// Starts empty so that it ends up holding only the authority key required for the type.
		m_userInfo = new Hashtable();

		//-------------------------------------------------------------
		// Reduce a prefixed principal name to the plain name
		// (LDAP names are only reduced when they carry an "LDAP\" prefix)
		//-------------------------------------------------------------
		if (		!type.equals("LDAPUser") 
			||	name.toUpperCase().startsWith("LDAP\\") ) {
			AgoPrincipalName apName = new AgoPrincipalName(name);
			name = apName.getName();
		}

		//-------------------------------------------------------------
		// Create user object
		//-------------------------------------------------------------

		if ( type.equals("SilverUser") ) {
			strDir = "SilverStream/Security/SilverSecurity/SilverUsers";
			m_user = new SSUser(name);
		} else if ( type.equals("NTUser") ) {
			// A missing table and an empty DomainName raise the same error.
			if (userInfo == null) {
				throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(21), null);
			}
			domainName = (String) userInfo.get("DomainName");
			if (StringMisc.isEmpty(domainName)) {
				throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(21), null);
			}
			m_userInfo.put("DomainName", domainName);
			// The authority is escaped so that it stays a single path segment of the URL.
			strDir = "SilverStream/Security/NTSecurity/" + AgoHTTPHelper.escape(domainName) + "/" + "NTUsers";
			m_user = new NTUser( new AgoPrincipalName(name, domainName));
		} else if ( type.equals("LDAPUser") ) {
			if (userInfo == null) {
				throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(87), null);
			}
			ldapServer = (String) userInfo.get("LDAPServer");
			if (StringMisc.isEmpty(ldapServer)) {
				throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(87), null);
			}
			m_userInfo.put("LDAPServer", ldapServer);
			strDir = "SilverStream/Security/LDAPSecurity/" + AgoHTTPHelper.escape(ldapServer) + "/" + "LDAPUsers";
			m_user = new LDAPUser( new AgoPrincipalName(name, ldapServer, "LDAP"));
		} else if ( type.equals("NISPLUSUser") ) {
			if (userInfo == null) {
				throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(88), null);
			}
			nisServer = (String) userInfo.get("NISPLUSServer");
			if (StringMisc.isEmpty(nisServer)) {
				throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(88), null);
			}
			m_userInfo.put("NISPLUSServer", nisServer);
			strDir = "SilverStream/Security/NISPLUSSecurity/" + AgoHTTPHelper.escape(nisServer) + "/" + "NISPLUSUsers";
			m_user = new NisPlusUser( new AgoPrincipalName(name, nisServer, "NISPLUS"));
		} else if ( type.equals("CertificateUser") ) {
			strDir = "SilverStream/Security/CertificateSecurity";
			m_user = new CertificateUser( new AgoPrincipalName(name, null, "CERT"));
		} else if ( type.equals("AnonymousUser") ) {
			m_isAnonymous = true;
			// The caller's table is adopted by reference, so later changes to it show through
			// getProperties and getProperty.
			if (userInfo != null)
				m_userInfo = userInfo;
			m_user = new AnonUser();
		} else {
			// Any type string other than the six accepted ones is rejected.
			throw new AgoApplicationException(null, m_IC, 0, type.toString(), null);
		}

		URL url = null;
		// Anonymous users skip this, so init receives a null URL and m_parentURL stays null.
		if (!m_isAnonymous) {
			url = AGC.buildRelativeUrl(
					server.getURL(),
					strDir + "/" + AgoHTTPHelper.escape(name));

			m_parentURL = AGC.buildRelativeUrl(
					server.getURL(),
					strDir);
		}
		init(name, type, url, server);

		// These are set after init; handleLdapExtraProperties reads m_ldapserver, so they must
		// come before it.
		m_domainname = domainName;
		m_ldapserver = ldapServer;
		m_nisserver = nisServer;
		
		String description = (userInfo != null ? (String) userInfo.get("Description") : null);
		String fullName = (userInfo != null ? (String) userInfo.get("FullName") : null);
		// The caller must supply a Boolean here, or the cast fails.
		Boolean bLock = (userInfo != null ? (Boolean) userInfo.get("IsLocksmith") : null);

		m_props = new Hashtable();
		if (description != null)
			m_props.put("Description", description);
		if (fullName != null)
			m_props.put("FullName", fullName);
		if (bLock != null)
			m_props.put("IsLocksmith", bLock);
		// This is the only property that is always seeded, whatever userInfo holds.
		m_props.put("FullyQualifiedName", m_user.getQualifiedNameString());

		if (type.equals("LDAPUser")) {
			// Must run before initializePropertyLists, which adds the listed extras to the
			// readable properties.
			handleLdapExtraProperties();
		}

		initializePropertyLists();
	}

	/**
	 * Returns an empty enumeration when the principal yields no groups; sorting by name happens
	 * before the PvSrvGroup objects are built.
	 */
	public Enumeration getGroups(boolean sort) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		Vector v = new Vector();
		Enumeration eGroups = m_user.enumerateGroups();
		if (eGroups != null) {
			try {
				AgMetaData meta = new AgMetaData();
				AgMetaData entryMeta;
				AgGroup group;
				while (eGroups.hasMoreElements()) {
					entryMeta = new AgMetaData();
					group = (AgGroup) eGroups.nextElement();
					entryMeta.setProperty("Name", group.getUnqualifiedNameString());
					// An SSGroup gets the "SilverGroup" type and, below, no authority key in
					// groupInfo.
					if (group instanceof SSGroup) {
						entryMeta.setProperty("Type", "SilverGroup");
					}
					if (group instanceof NTGroup) {
						entryMeta.setProperty("Type", "NTGroup");
					} else if (group instanceof LDAPGroup) {
						entryMeta.setProperty("Type", "LDAPGroup");
					} else if (group instanceof NisPlusGroup) {
						entryMeta.setProperty("Type", "NISPLUSGroup");
					}
					entryMeta.setProperty("Authority", group.getAuthority() );
					entryMeta.setProperty("FullyQualifiedName", group.getQualifiedNameString() );
					meta.appendTail(entryMeta);
				}

				if (sort) {
					meta.sortChildren("Name");
				}

				AgiAdmElement element = null;
				String name, type, auth;
				Hashtable groupInfo;
				PvSrvGroup grp;
				AgMetaData child;
				for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData()) {
					name = child.getStringValue("Name");
					type = child.getStringValue("Type");
					auth = child.getStringValue("Authority");
					// The authority is stored under the key that the group's type expects,
					// matching the keys this constructor reads for users.
					groupInfo = new Hashtable();
					if (type.equals("NTGroup")) {
						groupInfo.put("DomainName", auth);
					} else if (type.equals("LDAPGroup")) {
						groupInfo.put("LDAPServer", auth);
					} else if (type.equals("NISPLUSGroup")) {
						groupInfo.put("NISPLUSServer", auth);
					}
					grp = new PvSrvGroup(name, type, groupInfo, m_server);
					v.addElement(grp);
				}
			} catch (Exception ex) {
				// Known checked failures pass through unchanged; any other failure is wrapped with
				// message code 52.
				if (ex instanceof AgoUnrecoverableSystemException) {
					throw (AgoUnrecoverableSystemException) ex;
				}
				if (ex instanceof AgoSecurityException) {
					throw (AgoSecurityException) ex;
				}
				throw new AgoUnrecoverableSystemException(ex, m_IC, 52);
			}
		}
		return v.elements();
	}

	/**
	 * Skips Name and SecurityObjectType and turns the Permissions integer into an IsLocksmith
	 * Boolean; all other entries are copied as they are.
	 */
	private Hashtable propsFromMetaData(AgMetaData meta) throws Exception {
		// given a AgMetaData object
		// return the equivalent hashtable
		Hashtable props = new Hashtable();

		for (int i = 0; i < meta.getValueCount(); i++) {
			String propName = meta.getName(i);
			if ("Name".equals(propName))
				continue;
			else if ("SecurityObjectType".equals(propName))
				continue;
			
			Object val = meta.getValue(i);

			if ("Permissions".equals(propName)) {
				int perms = AgConvert.toPrimitiveInteger(val);
				boolean isLocksmith = false;
				// Example: perms 16385 (0x4001) gives true, perms 1 gives false, and -1 is treated
				// as false without testing bits.
				if (perms != -1) {
					// bit 0x4000 of the permissions marks a locksmith
					isLocksmith = ((perms & 0x4000) != 0);
				}
				props.put("IsLocksmith", new Boolean(isLocksmith));
			} else {
				props.put(propName, val);
			}

		}
		return props;
	}

	/**
	 * For a set, "Value" is accepted only for certificate users. For a get, the all-extras option
	 * accepts any name.
	 */
	private boolean isValidProperty(String propName, boolean set) {
		// determines whether a given property is valid or not
		boolean isvalid = false;
		if (set) {
			// "Value" is only settable for certificate users
			if (m_settableProps.contains(propName) && 
					!("Value".equals(propName) && !m_type.equals("CertificateUser"))) {
				isvalid = true;
			}
		} else {
			if (m_gettableProps.contains(propName) || m_ldapExtraAttrsOptions == LDAP_EXTRA_ALL) {
				isvalid = true;
			}
		}
		return isvalid;
	}
	
	private void initializePropertyLists() {
		// initialize the get- and setable properties,
		// using ldap-extras if defined in admin options
		m_settableProps = new Vector();
		m_gettableProps = new Vector();

		// settable; for SilverStream Users, all; for Certificate Users, the value as well;
		// for others, just locksmith

		m_settableProps.addElement("IsLocksmith"); // aka Permissions SUID
		if ("SilverUser".equals(m_type)) {
			m_settableProps.addElement("Password");
			m_settableProps.addElement("FullName");
			m_settableProps.addElement("FullyQualifiedName");
			m_settableProps.addElement("Description");
		} else if ("CertificateUser".equals(m_type)) {
			m_settableProps.addElement("Value");
		}

		// gettable; the same for all user types
		m_gettableProps.addElement("FullName");
		m_gettableProps.addElement("FullyQualifiedName");
		m_gettableProps.addElement("Description");
		m_gettableProps.addElement("IsLocksmith");
		
		// Listed LDAP attributes become readable only, never settable.
		if (m_ldapExtraAttrsOptions == LDAP_EXTRA_LIST) {
			// add the ldap extras; used for get only, hence cannot be included as settable
			for (int i = 0; i < m_ldapExtraAttrs.length; i++) {
				m_gettableProps.addElement(m_ldapExtraAttrs[i]);
			}
		}
	}

	public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		Hashtable copy = null;

		AgMetaData meta = null;
		Hashtable props = null;

		// For the anonymous user use what we have in the table
		try {
			// For an anonymous user, the returned copy is taken from the caller-supplied table.
			if (m_isAnonymous) {
				props = m_userInfo;
			} else {
				// get all the props from the server
				SecurityPrincipalResource sRes = (SecurityPrincipalResource) lookupResource(m_url.getFile());
				meta = sRes.getUserInfoMeta(m_name);

				// Every call refetches from the server and replaces m_props, so values seeded by
				// the constructor are overwritten.
				m_props = propsFromMetaData(meta);
				props = m_props;
			}

			// make a local copy so client code can't trash ours!
			Enumeration keys = props.keys();
			// The copy is shallow: it has new keys but the same value objects.
			copy = new Hashtable();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				Object value = props.get(key);
				copy.put(key, value);
			}

		}catch (Exception ex) {
			if (ex instanceof AgoUnrecoverableSystemException) {
				throw (AgoUnrecoverableSystemException) ex;
			}
			if (ex instanceof AgoSecurityException) {
				throw (AgoSecurityException) ex;
			}
			// Other failures are wrapped with message code 90.
			throw new AgoUnrecoverableSystemException(ex, m_IC, 90);
		}
		return copy;
	}

	// Note: certain properties are not stored locally
	// and need to be gotten from the server.
	public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Anonymous lookups bypass property validation entirely.
		if (m_isAnonymous) {       	
			return m_userInfo.get(propName);
		}
		if (!isValidProperty(propName, false)) {
			throw new AgoApplicationException(null, m_IC, 0, propName, null);	
		}

		Object prop = (Object) m_props.get(propName);

		// A missing key triggers a full refetch that replaces m_props; the result stays null if
		// the server does not return it either, and then every later call refetches again.
		if (prop == null) {
			// need to get all the props from the server
			getProperties();
			prop = (Object) m_props.get(propName);
		}

		return prop;
	}

	// initiate the setProperties operation
	public void setProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// validate the properties
		Enumeration keys = props.keys();
		// Every key is validated before anything is registered, so one bad entry rejects the whole
		// table.
		while (keys.hasMoreElements()) {
			Object propName = keys.nextElement();
			Object value = props.get(propName);
			if (!(propName instanceof String)) {
				throw new AgoApplicationException(null, m_IC, 0, propName.toString(), null);
			}
			validatePropertyChange((String) propName, value);
		}

		// hand the change to the change manager
		m_chgMgr.registerChange(this, 1, props, null);
	}

	// support caching : implements stub from PiSrvAllowsPropertyChanges
	public void setProperty(String propName, Object value) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// cached changes are done one-at-a-time (for now)
		// so the following check is needed here
		if ( !m_type.equals("SilverUser") && 
				!m_type.equals("CertificateUser") && 
				!"IsLocksmith".equals(propName)) { 
			// Other user types may change only IsLocksmith.
			throw new AgoApplicationException(null, m_IC, 1, m_IC.getString(6), null);
		}

		// Runs after the type check, so the key must also appear in m_settableProps.
		validatePropertyChange(propName, value);

		// have the changemanager "cache" the change
		Hashtable change = new Hashtable();
		change.put(propName, value);
		m_chgMgr.registerChange(this, 1, change, null);
	}

	// support caching : implements stub from PiSrvAllowsPropertyChanges
	public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// persist the cached changes
		m_chgMgr.fireChanges();
	}

	/**
	 * Only SilverUser and CertificateUser can be deleted, by name through the resource at the
	 * parent URL; every other type raises an error.
	 */
	public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try {
			// now do type specific things

			if (m_type.equals("SilverUser")) {
				SSUsersResource user = (SSUsersResource) lookupResource(m_parentURL.getFile());
				user.delUser(m_name);
			} else if (m_type.equals("CertificateUser")) {
				CertUsersResource user = (CertUsersResource) lookupResource(m_parentURL.getFile());
				user.delUser(m_name);
			} else {
				throw new AgoApplicationException(null, m_IC, 1, m_IC.getString(4), null);
			}
		} catch (AgoException e) {
			throw new AgoApplicationException(e, m_IC, 53);
		}
	}

	// initiate the setProperties operation on the server
	public void doSetProperties(Hashtable props) throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		// the update is sent to the parent users resource,
		// keyed by this user's name

		boolean passwordChanged = props.containsKey("Password");
		boolean fullNameChanged = props.containsKey("FullName");
		boolean descrChanged = props.containsKey("Description");
		boolean privilegesChanged = props.containsKey("IsLocksmith");
		boolean certificateChanged = props.containsKey("Value");

		String newpasswd = (String) props.get("Password");
		String fullName = (String) props.get("FullName");
		String description = (String) props.get("Description");
		Boolean isLocksmith = (Boolean) props.get("IsLocksmith");
		byte[] certificate = (byte[]) props.get("Value");

		try {
			AgMetaData m = new AgMetaData();
			if (passwordChanged)
				m.setProperty("Password", newpasswd);
			if (fullNameChanged)
				m.setProperty("FullName", fullName);
			if (descrChanged)
				m.setProperty("Description", description);
			if (privilegesChanged) {
				// locksmith is stored as the permission bit 16384
				int mask = (isLocksmith.booleanValue() ? 16384 : 0);
				Integer privileges = new Integer(mask);
				m.setProperty("Permissions", privileges);
			}
			if (certificateChanged) {
				m.setProperty("Value", certificate);
			}
		 
			// The update goes to the parent resource and is keyed by this user's name.
			SecurityPrincipalResource sRes = (SecurityPrincipalResource) lookupResource(m_parentURL.getFile());
			sRes.update(m_name, m);
			
			// The local cache is updated only after the update returns. Password and Value are not
			// cached.
			if (fullNameChanged)
				m_props.put("FullName", fullName);
			if (descrChanged)
				m_props.put("Description", description);
			if (privilegesChanged)
				m_props.put("IsLocksmith", isLocksmith);
		} catch (Exception ex) {
			if (ex instanceof AgoUnrecoverableSystemException) {
				throw (AgoUnrecoverableSystemException) ex;
			}
			if (ex instanceof AgoSecurityException) {
				throw (AgoSecurityException) ex;
			}
			throw new AgoUnrecoverableSystemException(ex, m_IC, 92);
		}
	}

	/////////////////////////////////-------------------------------
	///////// SUPPORT METHODS --------------------------------------
	/////////////////////////////////-------------------------------

	public String getName() { return m_name; }

	protected String getQualifiedNameString() { return m_user.getQualifiedNameString(); }

	/**
	 * hashCode and equals both use getUniqueName, so they stay consistent with each other.
	 */
	public int hashCode() { return getUniqueName().hashCode(); }

	public boolean equals(Object obj)
	{
		boolean eq = false;
		if ( obj != null && obj instanceof PvSrvUser ) {
			PvSrvUser info = (PvSrvUser) obj;
			if ( getUniqueName().equals(info.getUniqueName()) ) {
				eq = true;
			}
		}
		return eq;
	}

	public String toString() {

		String domsrv = null;
		String domsrvtype = null;
		// The constructor sets at most one of these, so the order only picks a label.
		if ( m_domainname != null ) {
			domsrv = m_domainname;
			domsrvtype = m_IC.getString(152);
		} else if (m_ldapserver != null) {
			domsrv = m_ldapserver;
			domsrvtype = m_IC.getString(153);
		} else if (m_nisserver != null) {
			domsrv = m_nisserver;
			domsrvtype = m_IC.getString(154);
		}
		String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String[] summary = new String[4];
		summary[0] = m_name;
		summary[1] =  getTypeDesc(m_type);
		summary[2] = m_server.getUniqueName();
		// String.valueOf keeps a null URL, as for anonymous users, from failing.
		summary[3] = String.valueOf(m_url);
		str += m_IC.buildMessage(124, summary);
		if (domsrvtype != null) {
			str += ", " + domsrvtype + "=" + domsrv;
		}
		return str;
		}

	/**
	 * Returns the internal table itself, not a copy.
	 */
	Hashtable getUserInfo()
	{
		return m_userInfo;
	}
	
	//----------------------------------
	// PRIVATE 
	//----------------------------------

	private void handleLdapExtraProperties() {
		// ldap user extra(s) that can be read,
		// taken from the server property for this ldap server
		String extraProps = null;
		try {
			// The property is keyed by this user's LDAP server, so each server has its own
			// setting. A read failure is treated as no extras.
			extraProps = (String) m_server.getProperty("com.syrorio.srv.LDAPUserAttrs." + m_ldapserver);
		} catch (Exception ex) {
			// no extras when the property cannot be read
		}
		// A missing or empty value leaves the option at 0.
		if (!StringMisc.isEmpty(extraProps)) {
			if ("<all>".equals(extraProps)) {
				m_ldapExtraAttrsOptions = LDAP_EXTRA_ALL;
			} else if ("<none>".equals(extraProps)) {
				m_ldapExtraAttrsOptions = LDAP_EXTRA_NONE;
			} else {
				m_ldapExtraAttrsOptions = LDAP_EXTRA_LIST;
				// Example: "cn|mail" gives {"cn","mail"}; StringTokenizer drops empty tokens, so
				// "cn||mail" gives the same two entries.
				StringTokenizer st = new StringTokenizer(extraProps, "|");
				int len = st.countTokens();
				m_ldapExtraAttrs = new String[len];
				for (int i = 0; i < len; i++) {
					m_ldapExtraAttrs[i] = st.nextToken();
				}
			}
		}
	}

	private void validatePropertyChange(String propName, Object value) {
		if (!isValidProperty(propName, true)) {
			throw new AgoApplicationException(null, m_IC, 0, propName, null);
		}

		boolean bOK;
		boolean isPropLocksmith = "IsLocksmith".equals(propName);
		// Locksmith must be a Boolean. Any other settable name accepts either a String or a
		// byte[].
		if (isPropLocksmith) { // Locksmith-property is boolean :
			bOK = (value instanceof Boolean);
		} else { // other properties are Strings, or bytes for a certificate value
			bOK = ((value instanceof String) || (value instanceof byte[]) );
		}
		if (!bOK) {
			throw new AgoApplicationException(null, m_IC, 0, value.toString(), null);
		}
	}

	private String getTypeDesc(String type) {
		// The string at 120 is the fallback description for a type not listed below.
		String typeDesc = m_IC.getString(120);
		if ("SilverUser".equals(type)) {
			typeDesc = m_IC.getString(204);
		} else if ("NTUser".equals(type)) {
			typeDesc = m_IC.getString(205);
		} else if ("LDAPUser".equals(type)) {
			typeDesc = m_IC.getString(206);
		} else if ("NISPLUSUser".equals(type)) {
			typeDesc = m_IC.getString(207);
		} else if ("CertificateUser".equals(type)) {
			typeDesc = m_IC.getString(209);
		} else if ("AnonymousUser".equals(type)) {
			typeDesc = m_IC.getString(208);
		}
		return typeDesc;
	}

	}
