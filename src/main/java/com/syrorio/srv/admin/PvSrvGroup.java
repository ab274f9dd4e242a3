/*
 * Wraps one security group on a server as an administrable element, covering SilverStream, NT,
 * LDAP, NIS+ and World groups. The constructor checks the group type and builds the group's
 * resource URL and its parent directory URL. It also seeds a property cache and decides which
 * properties may be read or set. Reads go through the SecurityPrincipalResource at m_url and
 * refresh the m_props cache. Writes are validated first and then registered with m_chgMgr.
 * saveChanges fires them, and doSetProperties pushes metadata to the resource at m_parentURL and
 * updates the cache only after that succeeds. Membership edits and deletion are allowed only for
 * SilverGroup.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmGroup;
import com.syrorio.rts.adminapi.AgiAdmUser;
import com.syrorio.rts.adminapi.AgiAdmUserReference;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.resources.SSGroupUsersResource;
import com.syrorio.srv.resources.SSGroupsResource;
import com.syrorio.srv.resources.SecurityPrincipalResource;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.LDAPGroup;
import com.syrorio.srv.security.NTGroup;
import com.syrorio.srv.security.NisPlusGroup;
import com.syrorio.srv.security.SSGroup;

import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

class PvSrvGroup extends PvSrvContainer implements AgiAdmGroup,
                                                   PiSrvAllowsPropertyChanges

{

   /**
    * At most one of m_domainname, m_ldapserver and m_nisserver is non-null, matching the group
    * type. getUniqueName and toString use whichever one is set.
    */
   private String m_domainname;
   private String m_ldapserver;
   private String m_nisserver;
   private AgGroup m_group;
   /**
    * Holds only the single server or domain key that the constructor validated for this type; the
    * description and name keys from the caller's table are not copied here.
    */
   private Hashtable m_groupInfo;
   /**
    * Directory URL of the group's type (and server); delete and doSetProperties resolve their
    * resource from it. It stays null for World groups.
    */
   private URL m_parentURL;

   /* LDAP Extra Properties Option Constants */
   private static final int LDAP_EXTRA_NONE  = 1;
   private static final int LDAP_EXTRA_ALL  = 2;
   private static final int LDAP_EXTRA_LIST  = 3;
   /**
    * Set only by handleLdapExtraProperties; for non-LDAP groups, or when the server property is
    * missing or empty, it keeps the int default and matches neither ALL nor LIST.
    */
   private int m_ldapExtraAttrsOptions;
   /**
    * Attribute names parsed from a pipe-separated server property; filled only in the LIST case.
    */
   private String m_ldapExtraAttrs[];

   private Vector m_settableProps;
   private Vector m_gettableProps;


   /**
    * Throws before any state is set if name or type is empty.
    */
   PvSrvGroup(String name, String type, Hashtable groupInfo,
              AgiServer server)

   {
      super();
      if (StringMisc.isEmpty(name) || StringMisc.isEmpty(type)) {
         throw new AgoApplicationException(null, m_IC, 55);
      }
      String strDir = null;
      String domainName = null;
      String ldapServer = null;
      String nisServer = null;
      m_webbase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
      m_db = (AgoDatabase) server.getDatabase(m_webbase.getDBName());
      m_groupInfo = new Hashtable();

      // An LDAPGroup name without the "LDAP\" prefix is treated as already fully qualified and
      // kept verbatim. Every other name is run through AgoPrincipalName so that only its bare name
      // part is used below.
      if (type.equals("LDAPGroup") && !name.toUpperCase().startsWith("LDAP\\")) {
          // a fully qualified LDAP name was passed in; keep it as is
      }
      else {
          AgoPrincipalName apName = new AgoPrincipalName(name);
          name = apName.getName();
      }

      // build based on group type
      if (type.equals("SilverGroup")) {
         strDir = "SilverStream/Security/SilverSecurity/SilverGroups";
         m_group = new SSGroup(name);
      }
      else if (type.equals("NTGroup")) {
         // Non-Silver types need groupInfo to carry their server key; a missing table and an empty
         // key raise the same message.
         if (groupInfo == null) {
            throw new AgoApplicationException(null, m_IC, 17,
                                              m_IC.getString(21),
                                              null);
         }
         domainName = (String) groupInfo.get("DomainName");
         if (StringMisc.isEmpty(domainName)) {
            throw new AgoApplicationException(null, m_IC, 17,
                                              m_IC.getString(21),
                                              null);
         }
         m_groupInfo.put("DomainName", domainName);
         // The domain is escaped separately from the group name, so names holding URL-special
         // characters still form one path segment each.
         strDir = "SilverStream/Security/NTSecurity/" +
            AgoHTTPHelper.escape(domainName) + "/" + "NTGroups";
         m_group = new NTGroup(new AgoPrincipalName(name, domainName));
      }
      else if (type.equals("LDAPGroup")) {
         if (groupInfo == null) {
            throw new AgoApplicationException(null, m_IC, 17,
                                              m_IC.getString(87),
                                              null);
         }
         ldapServer = (String) groupInfo.get("LDAPServer");
         if (StringMisc.isEmpty(ldapServer)){
            throw new AgoApplicationException(null, m_IC, 17,
                                              m_IC.getString(87),
                                              null);
         }
         m_groupInfo.put("LDAPServer", ldapServer);
         strDir = "SilverStream/Security/LDAPSecurity/" +
            AgoHTTPHelper.escape(ldapServer) + "/" + "LDAPGroups";
         m_group = new LDAPGroup(new AgoPrincipalName(name, ldapServer, "LDAP"));
      }
      else if (type.equals("NISPLUSGroup")) {
         if (groupInfo == null) {
            throw new AgoApplicationException(null, m_IC, 17,
                                              m_IC.getString(88),
                                              null);
         }
         nisServer = (String) groupInfo.get("NISPLUSServer");
         if (StringMisc.isEmpty(nisServer)){
            throw new AgoApplicationException(null, m_IC, 17,
                                              m_IC.getString(88),
                                              null);
         }
         m_groupInfo.put("NISPLUSServer", nisServer);
         strDir = "SilverStream/Security/NISPLUSSecurity/" +
            AgoHTTPHelper.escape(nisServer) + "/" + "NISPLUSGroups";
         m_group = new NisPlusGroup(new AgoPrincipalName(name, nisServer, "NISPLUS"));
      }
      else if (type.equals("World")) {
         // World gets a directory but no m_group, so getQualifiedNameString has no group object to
         // ask.
         strDir = "SilverStream/Security/World";
      }
      else {
         throw new AgoApplicationException(null, m_IC, 0, type, null);
      }

      URL url = null;
      // This check holds for every type that reaches it, since each type branch above sets strDir
      // and an unknown type has already thrown.
      if (strDir != null) {
         url = AGC.buildRelativeUrl(server.getURL(),
                                    strDir + "/" +
                                    AgoHTTPHelper.escape(name));
         m_parentURL = AGC.buildRelativeUrl(server.getURL(), strDir);
      }
      // init runs before the server fields are set, so anything it does cannot see m_domainname,
      // m_ldapserver or m_nisserver yet.
      init(name, type, url, server);
      m_domainname = domainName;
      m_ldapserver = ldapServer;
      m_nisserver = nisServer;

      // Only the three keys read here are cached from groupInfo, and a null table simply leaves
      // m_props empty.
      String description = groupInfo != null
                           ? (String) groupInfo.get("Description")
                           : null;
      String fullName = groupInfo != null
                        ? (String) groupInfo.get("FullName")
                        : null;
      String qualName = groupInfo != null
                        ? (String) groupInfo.get("FullyQualifiedName")
                        : null;

      m_props = new Hashtable();
      if (description != null) {
         m_props.put("Description", description);
      }
      if (fullName != null) {
         m_props.put("FullName", fullName);
      }
      if (qualName != null) {
         m_props.put("FullyQualifiedName", qualName);
      }
      // Must follow the assignment of m_ldapserver, which names the server property to read. It
      // must also precede initializePropertyLists, which reads the option it sets.
      if(type.equals("LDAPGroup")) handleLdapExtraProperties();
      initializePropertyLists();
   }


   public void addChild(String name, String type, Hashtable childProps)
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // Only SilverGroup membership is stored here; groups synced from NT, LDAP or NIS+ reject the
      // call.
      if (!m_type.equals("SilverGroup")) {
         throw new AgoApplicationException(null, m_IC, 1,
                                           m_IC.getString(3),
                                           null);
      }
      if (StringMisc.isEmpty(name)) {
         throw new AgoApplicationException(null, m_IC, 17,
                                           m_IC.getString(19),
                                           null);
      }
      AgoPrincipalName prinName = new AgoPrincipalName(name);
      // Anonymous principals are refused whether the parsed name falls in the anonymous realm or
      // the caller labels the type AnonymousUser.
      if ((prinName.inANONRealm())
         || "AnonymousUser".equals(type)) {
         throw new AgoApplicationException(null, m_IC, 1,
                                           m_IC.getString(12),
                                           null);
      }
      // Move a name parsed into the SS realm into the realm
      // given by the user type or the child properties

      if (prinName.inSSRealm() && childProps != null) {
         String server = null;
         // Checks run in a fixed order: certificate type, then DomainName, LDAPServer and
         // NISPLUSServer. The first match wins, so a table holding both DomainName and LDAPServer
         // yields an NT-style name.
         if ((type != null) && type.equals("CertificateUser")) {
            prinName = new AgoPrincipalName(name, null, "CERT");
         }
         else if ((server = (String) childProps.get("DomainName"))
            != null) {
            prinName = new AgoPrincipalName(name, server);
         }
         else if ((server = (String) childProps.get("LDAPServer"))
            != null) {
            prinName = new AgoPrincipalName(name, server, "LDAP");
         }
         else if ((server = (String) childProps.get("NISPLUSServer"))
            != null) {
            prinName = new AgoPrincipalName(name, server, "NISPLUS");
         }
      }

      // The group users resource lives at this group's own URL, and the new member is sent only as
      // its fully qualified name.
      SSGroupUsersResource ssGU =
         (SSGroupUsersResource) lookupResource(m_url.getFile());
      if (ssGU == null) {
         throw new AgoApplicationException(null, m_IC, 70, m_name,
                                           null);
      }
      AgMetaData userMeta = new AgMetaData();
      userMeta.setProperty("FullyQualifiedName",
                           prinName.getQualifiedNameString());
      try {
         ssGU.addGroupUser(m_name, userMeta);
      }
      catch (Exception ex) {
         // Every failure from the resource, checked or not, is wrapped as unrecoverable.
         throw new AgoUnrecoverableSystemException(ex,
                                                   m_IC,
                                                   71);
      }
   }


   public void delete()
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      if (!m_type.equals("SilverGroup")) {
         throw new AgoApplicationException(null, m_IC, 1,
                                           m_IC.getString(3),
                                           null);
      }
      try {
         // Deletion asks the parent groups directory to remove this group by name, not the group's
         // own resource.
         SSGroupsResource group =
            (SSGroupsResource) lookupResource(m_parentURL.getFile());
         group.delGroup(m_name);
      }
      catch (Exception ex) {
         throw new AgoUnrecoverableSystemException(ex,
                                                   SrvAdmResources.getString(16)
                                                   + ex.getMessage());
      }
   }

   public Hashtable getProperties()
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // Returns null when the resource has no metadata for the group; the cached m_props is then
      // left as it was.
      Hashtable copy = null;
      AgMetaData meta = null;
      try {
         SecurityPrincipalResource sRes =
            (SecurityPrincipalResource) lookupResource(m_url.getFile());
         meta = sRes.getGroupInfoMeta(m_name);
         if (meta != null) {
            // Replaces the whole cache, so values from the constructor survive only if the server
            // still reports them.
            m_props = propsFromMetaData(meta);
            // Callers get a shallow copy, so changes to the returned table do not reach m_props.
            copy = new Hashtable();
            Enumeration keys = m_props.keys();
            while (keys.hasMoreElements()) {
               Object key = keys.nextElement();
               Object value = m_props.get(key);
               copy.put(key, value);
            }
         }
         return copy;
      }
      catch (Exception ex) {
         // Exceptions already of a declared type pass through unchanged; only others are wrapped.
         if (ex instanceof AgoUnrecoverableSystemException) {
            throw (AgoUnrecoverableSystemException) ex;
         }
         if (ex instanceof AgoSecurityException) {
            throw (AgoSecurityException) ex;
         }
         throw new AgoUnrecoverableSystemException(ex, m_IC,
                                                   91);
      }

   }

   public Object getProperty(String propName)
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // Readability is checked against the gettable list, or accepted for any name when the LDAP
      // option is ALL.
      if (!isValidProperty(propName, false)) {
         throw new AgoApplicationException(null, m_IC, 0, propName,
                                           null);
      }
      Object prop = m_props.get(propName);
      // A cache miss triggers one full refresh; the result can still be null if the server lacks
      // the property.
      if (prop == null) {
         getProperties();
         prop = m_props.get(propName);
      }
      return prop;
   }


   public void setProperties(Hashtable props)
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // Every entry is validated before anything is registered, so one bad key or value throws and
      // registers nothing.
      Enumeration keys = props.keys();
      while (keys.hasMoreElements()) {
         Object propName = keys.nextElement();
         // groups other than SilverGroup only allow IsLocksmith to be changed.
         if (!m_type.equals("SilverGroup") && !"IsLocksmith".equals(propName))  {
            throw new AgoApplicationException(null, m_IC, 1,
                                              m_IC.getString(6),
                                              null);
         }
         Object value = props.get(propName);
         validatePropertyChange((String) propName, value);
      }
      // The change is held by m_chgMgr until saveChanges fires it.
      m_chgMgr.registerChange(this, 1,
                              props, null);
   }


   public void setProperty(String propName, Object value)
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // groups other than SilverGroup only allow IsLocksmith to be changed.
      if (!m_type.equals("SilverGroup") && !"IsLocksmith".equals(propName))  {
         throw new AgoApplicationException(null, m_IC, 1,
                                           m_IC.getString(6),
                                           null);
      }
      if (!(propName instanceof String)) {
         throw new AgoApplicationException(null, m_IC, 0,
                                           propName.toString(),
                                           null);
      }
      else {
         validatePropertyChange(propName, value);
         Hashtable change = new Hashtable();
         change.put(propName, value);
         // Each call registers its own one-entry table, so several setProperty calls queue several
         // changes.
         m_chgMgr.registerChange(this,
                                 1,
                                 change, null);
         return;
      }
   }


   public void saveChanges()
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      m_chgMgr.fireChanges();
   }


   public void doSetProperties(Hashtable props)
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // allow Description or IsLocksMith to be changed on any type.
      boolean descrChanged = props.containsKey("Description");
      // Presence of a key, not a non-null value, decides whether that property is sent.
      boolean privilegesChanged = props.containsKey("IsLocksmith");

      String description = (String) props.get("Description");
      Boolean isLocksmith = (Boolean) props.get("IsLocksmith");
      try {
         AgMetaData m = new AgMetaData();
         if(descrChanged) {
            m.setProperty("Description", description);
         }
         if(privilegesChanged) {
            // true maps to 16384 (0x4000), the same bit propsFromMetaData tests, so a later
            // getProperties reads it back as IsLocksmith true; false clears all permission bits to
            // 0.
            int mask = isLocksmith.booleanValue() ? 16384 : 0;
            Integer privileges = new Integer(mask);
            m.setProperty("Permissions", privileges);
         }
         SecurityPrincipalResource sRes =
            (SecurityPrincipalResource) lookupResource(m_parentURL.getFile());
         // Unlike getProperties, the update goes to the resource at the parent directory URL,
         // keyed by group name.
         sRes.update(m_name, m);
         // only cache if modify was successful
         if(descrChanged) {
            m_props.put("Description", description);
         }
         if(privilegesChanged) {
            m_props.put("IsLocksmith", isLocksmith);
         }
      }
      catch (Exception ex) {
         if (ex instanceof AgoUnrecoverableSystemException) {
            throw (AgoUnrecoverableSystemException) ex;
         }
         if (ex instanceof AgoSecurityException) {
            throw (AgoSecurityException) ex;
         }
         throw new AgoUnrecoverableSystemException(ex,
                                                   m_IC,
                                                   93);
      }
   }


   // --------------------------------------------------------
   // PvSrvGroup specific methods
   // --------------------------------------------------------


   public boolean addMember(Principal user)

   {
      // Only AgiAdmUser instances can supply the type and properties addChild needs to pick a
      // realm.
      if (!(user instanceof AgiAdmUser)) {
         return false;
      }
      try {
         addChild(user.getName(), ((AgiAdmUser) user).getType(),
                  ((AgiAdmUser) user).getProperties());
         return true;
      }
      catch (Exception ex) {
         return false;
      }
   }


   public boolean removeMember(Principal user)

   {
      if (!(user instanceof PvSrvUser)) {
         return false;
      }
      try {
         // Removal builds a reference from the user's qualified name under this group and deletes
         // it, without first checking membership.
         PvSrvUserReference userref =
            new PvSrvUserReference(((PvSrvUser) user).getQualifiedNameString(),
                                   "UserReference", m_name, m_server);
         userref.delete();
         return true;
      }
      catch (Exception ex) {
         return false;
      }
   }


   public boolean isMember(Principal member)

   {
      // World contains every principal, including ones that are not PvSrvUser.
      if (m_type.equals("World")) {
         return true;
      }

      AgiAdmUserReference userref;
      Enumeration members;
      boolean ismember = false;

      if (member instanceof PvSrvUser) {
         try {
            members = getChildren(1);
            while (members.hasMoreElements()) {
               userref = (AgiAdmUserReference) members.nextElement();
               // Compared without case against each child reference name. Any error while listing
               // children ends the scan and leaves the answer false.
               if (((PvSrvUser) member).getQualifiedNameString().equalsIgnoreCase(userref.getName())) {
                  ismember = true;
                  break;
               }
            }
         }
         catch (Exception ex) {
         }
      }
      return ismember;
   }


   public Enumeration members()

   {
      Enumeration members = null;

      try {
         // Returns null rather than an empty enumeration if listing children fails.
         members = getChildren(1);
      }
      catch (Exception ex) {
      }
      return members;
   }


   public String getName()
   {
      return m_name;
   }


   public int hashCode()

   {
      // Agrees with equals, since both rely only on getUniqueName.
      return getUniqueName().hashCode();
   }


   public boolean equals(Object obj)

   {
      boolean eq = false;
      if ((obj != null) && (obj instanceof PvSrvGroup)) {
         PvSrvGroup info = (PvSrvGroup) obj;
         if (getUniqueName().equals(info.getUniqueName())) {
            eq = true;
         }
      }
      return eq;
   }


   public String toString()
   {
      String domsrv = null;
      String domsrvtype = null;
      if (m_domainname != null) {
         domsrv = m_domainname;
         // The label comes from whichever server field is set, checked in the same order as
         // getUniqueName.
         domsrvtype = m_IC.getString(152);
      }
      else if (m_ldapserver != null) {
         domsrv = m_ldapserver;
         domsrvtype = m_IC.getString(153);
      }
      else if (m_nisserver != null) {
         domsrv = m_nisserver;
         domsrvtype = m_IC.getString(154);
      }

      // Uses the overridden hashCode, so the hex part comes from the unique name rather than
      // object identity.
      String str = getClass().getName() + "@"
         + Integer.toHexString(hashCode()) + ": ";
      String summary[] = new String[4];
      summary[0] = m_name;
      summary[1] = getTypeDesc(m_type);
      summary[2] = m_server.getUniqueName();
      summary[3] = m_url.toString();
      str += m_IC.buildMessage(124,
                               summary);
      // World and SilverGroup have no server, so nothing is appended for them.
      if (domsrvtype != null) {
         str += ", " + domsrvtype + "=" + domsrv;
      }
      return str;
   }


   public String getUniqueName()
   {
      // Example: an NTGroup named Staff in domain CORP gives
      // "com.syrorio.srv.admin.PvSrvGroup:Staff:NTGroup:CORP:" followed by the server's unique
      // name. A SilverGroup gives "...:Staff:SilverGroup::" instead, so the fields stay in fixed
      // positions.
      String un = getClass().getName() + ":";
      un += m_name + ":" + m_type + ":";
      String domsrv = null;
      if (m_domainname != null) {
         domsrv = m_domainname;
      }
      else if (m_ldapserver != null) {
         domsrv = m_ldapserver;
      }
      else if (m_nisserver != null) {
         domsrv = m_nisserver;
      }
      un += (domsrv != null ? domsrv + ":" : ":");
      un += m_server.getUniqueName();
      return un;
   }


   protected String getQualifiedNameString()

   {
      return m_group.getQualifiedNameString();
   }


   protected AgiAdmElement createChildObject(String childName,
                                             String type)
      throws AgoUnrecoverableSystemException, AgoSecurityException

   {
      // Returns null for an empty name or when building the reference throws, since the exception
      // is discarded.
      PvSrvUserReference userref = null;
      try {
         if (!StringMisc.isEmpty(childName)) {
            userref = new PvSrvUserReference(childName, "UserReference",
                                             getName(), m_server);
         }
      }
      catch (Exception e) {
      }
      return userref;
   }


   // --------------------------------------------------------
   // Package-private methods
   // --------------------------------------------------------


   Hashtable getGroupInfo()
   {
      return m_groupInfo;
   }


   // --------------------------------------------------------
   // Private methods
   // --------------------------------------------------------


   /**
    * converts the given AgMetaData object into a properties table.
    *
    *
    * @throws Exception If there is any problem
    */
   private Hashtable propsFromMetaData(AgMetaData meta) throws Exception {
      Hashtable props = new Hashtable();
      for (int i = 0; i < meta.getValueCount(); i++) {
         String propName = meta.getName(i);
         // Name and SecurityObjectType are dropped so they never appear as group properties.
         if ("Name".equals(propName)
               || "SecurityObjectType".equals(propName)) {
            continue;
         }
         else {
            Object val = meta.getValue(i);
            if ("Permissions".equals(propName)) {
               int perms = AgConvert.toPrimitiveInteger(val);
               boolean isLocksmith = false;
               // A value of -1 is read as no locksmith bit. Otherwise, for example, 16385 (0x4001)
               // masked with 0x4000 is non-zero and gives true.
               if (perms != -1) {
                  isLocksmith = (perms & 0x4000)
                     != 0;
               }
               props.put("IsLocksmith", new Boolean(isLocksmith));
            }
            else {
               // Any other attribute is kept under its own name, which is how LDAP extra
               // attributes reach the cache.
               props.put(propName, val);
            }
         }
      }
      return props;
   }


   /**
    * @param propName To validate
    * @param set true - look in vector of settable props;
    *            false - look in vector of gettable props
    *
    * @return true if valid, false if not
    */
   private boolean isValidProperty(String propName, boolean set) {

      boolean isvalid = false;

      if (set) {
         if (m_settableProps.contains(propName)) {
            isvalid = true;
         }
      }
      else {
         if (m_gettableProps.contains(propName)) {
            isvalid = true;
         }
         else {
             // With ALL, any name may be read, but settable names are still limited to
             // m_settableProps.
             if(m_ldapExtraAttrsOptions == LDAP_EXTRA_ALL) {
                 isvalid = true;
            }
         }
      }

      return isvalid;
   }


   /**
    * handles setting up LDAP server properties to be get/set-table
    */
   private void handleLdapExtraProperties() {

      String extraProps = null;

      // we need to read in the server property extra LDAP props option...
      try {
          // The server property key ends with this group's LDAP server name, so each server can
          // configure its own attribute set.
          extraProps = (String)m_server.getProperty("com.syrorio.srv.LDAPGroupAttrs."
                                                    + m_ldapserver);
      }
      catch (Exception ex) {
      }

      if(!StringMisc.isEmpty(extraProps)) {
         if("<all>".equals(extraProps)) {
            m_ldapExtraAttrsOptions = LDAP_EXTRA_ALL;
         }
         else if("<none>".equals(extraProps)) {
            m_ldapExtraAttrsOptions = LDAP_EXTRA_NONE;
         }
         else {
            m_ldapExtraAttrsOptions = LDAP_EXTRA_LIST;
            // Example: "mail|ou" gives two tokens, so m_ldapExtraAttrs becomes ["mail", "ou"].
            // Empty tokens between adjacent pipes are skipped by StringTokenizer.
            StringTokenizer st = new StringTokenizer(extraProps, "|");
            int len = st.countTokens();
            m_ldapExtraAttrs = new String[len];
            for (int i = 0; i < len; i++) {
               m_ldapExtraAttrs[i] = st.nextToken();
            }
         }
      }
   }


   /**
    * Set up list of get- and set-table properties for this group.
    */
   private void initializePropertyLists() {

      m_settableProps = new Vector();
      m_gettableProps = new Vector();

      // IsLocksmith is settable on every type, matching the exception made in setProperty and
      // setProperties.
      m_settableProps.addElement("IsLocksmith");
      //only groups that are not synced have settable Description
      if ("SilverGroup".equals(m_type)) {
         m_settableProps.addElement("Description");
      }

      m_gettableProps.addElement("FullyQualifiedName");
      m_gettableProps.addElement("Description");
      m_gettableProps.addElement("IsLocksmith");

      // Only the LIST option extends the readable names; ALL is handled at lookup time in
      // isValidProperty.
      if (m_ldapExtraAttrsOptions == LDAP_EXTRA_LIST) {
         for (int i = 0; i < m_ldapExtraAttrs.length; i++) {
            m_gettableProps.addElement(m_ldapExtraAttrs[i]);
         }
      }
   }


   /**
    * Checks if the given property is allowed to be modified.
    * Checked by the set methods.
    */
   private void validatePropertyChange(String propName, Object value) {
         // Checks the settable list, so unknown or read-only names fail before the value type is
         // examined.
         if (!isValidProperty(propName, true)) {

             throw new AgoApplicationException(null, m_IC, 0, propName,
                                               null);
      }

         boolean isPropLocksmith = "IsLocksmith".equals(propName);
         // IsLocksmith needs a Boolean because doSetProperties unboxes it. Every other settable
         // property must be a String.
         boolean bOK = isPropLocksmith ? (value instanceof Boolean) :
             (value instanceof String);
      if (!bOK) {
         throw new AgoApplicationException(null, m_IC, 0,
                                           value.toString(),
                                           null);
      }

   }

   private String getTypeDesc(String type) {

      // Message 120 is the fallback for any type not matched below.
      String typeDesc = m_IC.getString(120);

      if("SilverGroup".equals(type))
         typeDesc = m_IC.getString(198);
      else if("NTGroup".equals(type))
         typeDesc = m_IC.getString(199);
      else if("LDAPGroup".equals(type))
         typeDesc = m_IC.getString(200);
      else if("NISPLUSGroup".equals(type))
         typeDesc = m_IC.getString(201);
      else if("World".equals(type))
         typeDesc = m_IC.getString(202);

      return typeDesc;
   }

}
