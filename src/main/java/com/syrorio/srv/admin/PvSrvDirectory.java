/*
 * Models one administrable container on a server, chosen by a type string, and resolves it to a
 * URL on that server. The constructor picks the database and webbase, then builds the URL in one
 * of two ways. For "Package" and "Directory" it appends the child name to a parent URL. For other
 * types it looks the type up in g_mapTypeToUrl, substitutes a domain, LDAP or NIS+ server name for
 * a placeholder, may prefix the database name, and passes the result to init. createChildObject
 * maps this container's type and a child's content type to the element class to build, passing on
 * the domain or server name. Permission calls, child creation and identity through getUniqueName
 * all rely on the URL, type and name fields.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmDirectory;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.rtsutil.SecurityHelper;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.resources.SSGroupsResource;
import com.syrorio.srv.resources.SSUsersResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Instances are hashed and compared through getUniqueName. Two objects built separately for the
 * same name, type, server, database and domain or server name therefore count as equal.
 */
class PvSrvDirectory extends PvSrvContainer implements AgiAdmDirectory, PiSrvAllowsPermissionsChanges {

    /**
     * Set only by the constructor, when the mapped path holds the domain placeholder. It is passed
     * as "DomainName" to NT user and group children, and it takes precedence over the LDAP and
     * NIS+ names in toString and getUniqueName.
     */
    private String m_domainname;

    /**
     * Set only when the mapped path holds the LDAP placeholder, and handed to LDAP user and group
     * children under the key "LDAPServer".
     */
    private String m_ldapserver;

    /**
     * Set only when the mapped path holds the NIS+ placeholder, and handed to NIS+ user and group
     * children under the key "NISPLUSServer".
     */
    private String m_nisserver;

    /**
     * The constructor tests these in order (domain, then LDAP, then NIS+) and replaces only the
     * first match, so a mapped path should hold at most one of them.
     */
    private static final String TAG_DOMAIN_NAME = "%dom%",
            TAG_LDAP_SERVER_NAME = "%ldapsrv%",
            TAG_NISPLUS_SERVER_NAME = "%nissrv%";

    /**
     * A flat array of alternating type names and paths relative to the server URL, read in pairs
     * by getRelativeUrl, so its length must stay even. "Package" and "Directory" have no entry
     * because their URL comes from the parent. Several keys share one path, such as "LDAPSecurity"
     * and "LDAPServer".
     */
    private static final Object[] g_mapTypeToUrl = {
            "Objects", "SilverStream/Meta/Agents/Types",
            "Domain", "SilverStream/Security/NTSecurity",
            "Forms", "SilverStream/Meta/Forms",
            "General", "SilverStream/Objectstore/General",
            "Images", "SilverStream/Objectstore/Images",
            "Jars", "SilverStream/Objectstore/Jars",
            "LDAPGroups", "SilverStream/Security/LDAPSecurity/%ldapsrv%/LDAPGroups",
            "LDAPSecurity", "SilverStream/Security/LDAPSecurity",
            "LDAPServer", "SilverStream/Security/LDAPSecurity",
            "LDAPUsers", "SilverStream/Security/LDAPSecurity/%ldapsrv%/LDAPUsers",
            "EJB JARs & Media",  "SilverStream/Objectstore",
            "NISPLUSGroups", "SilverStream/Security/NISPLUSSecurity/%nissrv%/NISPLUSGroups",
            "NISPLUSSecurity", "SilverStream/Security/NISPLUSSecurity",
            "NISPLUSServer", "SilverStream/Security/NISPLUSSecurity",
            "NISPLUSUsers", "SilverStream/Security/NISPLUSSecurity/%nissrv%/NISPLUSUsers",
            "NTGroups", "SilverStream/Security/NTSecurity/%dom%/NTGroups",
            "NTUsers", "SilverStream/Security/NTSecurity/%dom%/NTUsers",
            "NTSecurity", "SilverStream/Security/NTSecurity",
            "Pages", "SilverStream/Pages",
            "Security", "SilverStream/Security",
            "SilverGroups", "SilverStream/Security/SilverSecurity/SilverGroups",
            "SilverUsers", "SilverStream/Security/SilverSecurity/SilverUsers",
            "SilverSecurity", "SilverStream/Security/SilverSecurity",
            "Sounds", "SilverStream/Objectstore/Sounds",
            "Tables", "SilverStream/Meta/Entities",
            "Views", "SilverStream/Meta/Views",
            "CertificateSecurity", "SilverStream/Security/CertificateSecurity",
            "World", "SilverStream/Security/World"
    };

    /**
     * dirInfo carries different keys depending on type: "ParentURL" (a URL) for Package and
     * Directory, or "DomainName", "LDAPServer" or "NISPLUSServer" (a non-empty String) for types
     * whose path holds the matching placeholder. For example, type "NTUsers" with DomainName
     * "CORP" resolves the mapped path with "%dom%" replaced by the escaped "CORP", against the
     * server URL.
     */
    PvSrvDirectory(String name, String type, String dbName, Hashtable dirInfo, AgiServer server) 
                        throws Exception, MalformedURLException, AgoException {
        // An empty or null type is rejected before any database lookup is made.
        if (StringMisc.isEmpty(type)) throw new AgoApplicationException(null, m_IC, 55);
        
        String strDir = "";
        URL url = null;
        int index;
        // With no database name, the webmaster webbase and its database are used. Otherwise the
        // database is fetched by name and its webbase is taken from it. The casts require the
        // server to be an AgoServer and the database an AgoDatabase, or a ClassCastException is
        // thrown.
        if (dbName == null) {
            m_webbase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
            m_dbname = m_webbase.getDBName();
            m_db = (AgoDatabase) ((AgoServer) server).getDatabase(m_dbname);
        } else {
            m_dbname = dbName;
            m_db = (AgoDatabase) ((AgoServer) server).getDatabase(m_dbname);
            m_webbase = m_db.getWebbase();
        }
        // A missing map and a missing "ParentURL" key raise the same error. A value under that key
        // that is not a URL fails the cast instead.
        if (type.equals("Package") || type.equals("Directory")) {
            if (dirInfo == null) throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(61), null);
            URL parentURL = (URL) dirInfo.get("ParentURL");
            if (parentURL == null) throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(61), null);
            url = AgoURLHelper.buildUrlWithRelative(parentURL, name);
        } else {
            // An unknown type gives null here and an error that carries the type string.
            String relative = getRelativeUrl(type); 
            if (relative == null) throw new AgoApplicationException(null, m_IC, 0, type, null);
            // The placeholder is cut out by position and replaced by the escaped name. With
            // "%dom%" (5 characters) found at index i, the result is relative[0,i) + escape(name)
            // + relative[i+5,end). The LDAP tag is 9 characters and the NIS+ tag is 8.
            if ((index = relative.indexOf(TAG_DOMAIN_NAME)) != -1) {
                if (dirInfo == null) {
                    throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(21), null);
                }
                m_domainname = (String) dirInfo.get("DomainName");
                if (StringMisc.isEmpty(m_domainname)) {
                    throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(21), null); 
                }
                relative = new StringBuffer()
                            .append(relative.substring(0, index))
                            .append(AgoHTTPHelper.escape(m_domainname))
                            .append(relative.substring(index + TAG_DOMAIN_NAME.length())).toString();
            } else if ((index = relative.indexOf(TAG_LDAP_SERVER_NAME)) != -1) {
                // Same splice as the domain branch, but keyed by "LDAPServer" and with its own
                // error argument.
                if (dirInfo == null) {
                    throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(87), null);
                } 
                m_ldapserver = (String) dirInfo.get("LDAPServer"); 
                if (StringMisc.isEmpty(m_ldapserver)) {
                    throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(87), null);
                }
                relative = new StringBuffer()
                            .append(relative.substring(0, index))
                            .append(AgoHTTPHelper.escape(m_ldapserver))
                            .append(relative.substring(index + TAG_LDAP_SERVER_NAME.length())).toString();
           } else if ((index = relative.indexOf(TAG_NISPLUS_SERVER_NAME)) != -1) {
                // Same splice again, keyed by "NISPLUSServer".
                if (dirInfo == null) {
                    throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(88), null);
                }
                m_nisserver = (String) dirInfo.get("NISPLUSServer");
                if (StringMisc.isEmpty(m_nisserver)) {
                    throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(88), null);
                }
                relative = new StringBuffer()
                            .append(relative.substring(0, index))
                            .append(AgoHTTPHelper.escape(m_nisserver))
                            .append(relative.substring(index + TAG_NISPLUS_SERVER_NAME.length())).toString();
           }
           // The test uses the dbName argument, not m_dbname. A null or empty name, or one equal
           // (ignoring case) to the root segment of every mapped path, leaves the path unprefixed.
           // For example, dbName "Sales" with type "Forms" becomes "Sales/" followed by the Forms
           // path.
           if (!StringMisc.isEmpty(dbName) && !"SilverStream".equalsIgnoreCase(dbName)) {
                relative = new StringBuffer().append(dbName).append("/").append(relative).toString();
            }
            // Mapped types resolve against the server's URL, unlike Package and Directory, which
            // resolve against their parent's URL.
            url = AgoURLHelper.buildUrlWithRelative(server.getURL(), relative);
        }
        // The name and type given to init are the arguments unchanged. Later methods read m_url,
        // m_name, m_type and m_server, none of which this class assigns itself.
        init(name, type, url, server);
    }
        
    /**
     * The no-argument form always reads with flag 1.
     */
    public Hashtable getPermissions() throws AgoUnrecoverableSystemException, AgoSecurityException {
        return getPermissions(1);
    }

    /**
     * The flag is passed through unchanged to internalGetPermissions.
     */
    public Hashtable getPermissions(int flag)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        return internalDoPermissions(null, false, flag);
    }

    /**
     * Nothing is sent here: the change is only queued with the change manager, and it takes effect
     * when saveChanges is called.
     */
    public void setPermissions(Hashtable perms)
            throws AgoUnrecoverableSystemException, AgoSecurityException {
        internalDoPermissions(perms, true, 0);
    }

    /**
     * Fires every change queued so far, including permission changes registered by setPermissions.
     */
    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
        m_chgMgr.fireChanges();
    }

    /**
     * What happens depends on this directory's type. "CertificateSecurity" ignores name and reads
     * certificate bytes from "Value". "SilverUsers" and "SilverGroups" create a named user or
     * group from the optional properties. Every other type is refused with an error.
     */
    public void addChild(String name, String type, Hashtable childProps)
        throws AgoUnrecoverableSystemException, AgoSecurityException {

        if (m_type.equals("CertificateSecurity")) {
            byte[] certBytes = null;
            if (childProps != null) certBytes = (byte[]) childProps.get("Value");
            // The missing-bytes error is thrown before the try, so it reaches the caller
            // unwrapped.
            if (certBytes == null) throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(20), null); 
            try {
                SecurityHelper.addCertificateUser(certBytes, m_server.getURL());
            } catch (Exception ex) {
                // The two declared exception types pass through unchanged. Anything else is
                // wrapped as unrecoverable with code 49.
                if (ex instanceof AgoUnrecoverableSystemException) {
                    throw (AgoUnrecoverableSystemException) ex;
                }
                if (ex instanceof AgoSecurityException) {
                	throw (AgoSecurityException) ex;
                }
                throw new AgoUnrecoverableSystemException(ex, m_IC, 49);
            }
        } else {
    	    // A name is required for users and groups; it is not required for certificates.
    	    if (StringMisc.isEmpty(name)) throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(19), null);

            AgMetaData userMeta = new AgMetaData();
            if (m_type.equals("SilverUsers")) {
                try {
                    if (childProps != null) {
                        // Missing properties become empty strings. If childProps is null, the
                        // metadata stays empty and the user is still added.
                        userMeta.setProperty("FullName", childProps.get("FullName") != null ? childProps.get("FullName") : "");
                        userMeta.setProperty("Description", childProps.get("Description") != null ? childProps.get("Description") : "");
                        userMeta.setProperty("Password", childProps.get("Password") != null ? childProps.get("Password") : "");
                    }
                    // A resource that is not an SSUsersResource fails the cast inside the try and
                    // is reported as code 49, like any other failure here.
                    SSUsersResource ssuDir = (SSUsersResource) lookupResource(m_url); 
                    ssuDir.addNewUser(name, userMeta);
                } catch (Exception ex) {
                    throw new AgoUnrecoverableSystemException(ex, m_IC, 49);
                }
            } else if (m_type.equals("SilverGroups")) {
                try {
                    if (childProps != null) {
                        // Groups take only "Description". Their failures use code 50 rather than
                        // 49.
                        userMeta.setProperty("Description", childProps.get("Description") != null ? childProps.get("Description") : "");
                    }
                    SSGroupsResource ssgDir = (SSGroupsResource) lookupResource(m_url);
                    ssgDir.addNewGroup(name, userMeta);
                } catch (Exception ex) {
                    throw new AgoUnrecoverableSystemException(ex, m_IC, 50);
                }
            } else {
                // No other directory type supports adding children.
                throw new AgoApplicationException(null, m_IC, 1, m_IC.getString(3), null);
            }
        }
    }

    /**
     * Returns a hashcode value for this object. 
     */
    public int hashCode() {
        // Kept consistent with equals, since both use getUniqueName.
        return getUniqueName().hashCode();
    }

    /**
     * Indicates whether some other object is "equal to" this one. 
     */
    public boolean equals(Object obj) {
        boolean eq = false;
        // Because getUniqueName starts with the runtime class name, a subclass instance never
        // equals a plain PvSrvDirectory, even when every other part matches.
        if ((obj != null) && (obj instanceof PvSrvDirectory)) {
            PvSrvDirectory info = (PvSrvDirectory) obj;
            if (getUniqueName().equals(info.getUniqueName())) eq = true;
        }
        return eq;
    }

    /**
     * Returns a string representation of this object. 
     */
    public String toString() {
        // Uses the same precedence as getUniqueName: domain, then LDAP server, then NIS+ server.
        // Only the first non-null name is shown, as ", label=value".
        String domsrv = null, domsrvtype = null;
        if (m_domainname != null) {
            domsrv = m_domainname;
            domsrvtype = m_IC.getString(152);
        } else if (m_ldapserver != null) {
            domsrv = m_ldapserver;
            domsrvtype = m_IC.getString(153);
        } else if (m_nisserver != null) {
            domsrv = m_nisserver;
            domsrvtype = m_IC.getString(154);
        }
        String str = new StringBuffer().append(getClass().getName()).append("@")
                        .append(Integer.toHexString(hashCode())).append(": ").toString();
        // The four values fill the parameters of message 155. A null database name becomes an
        // empty string so it is never printed as "null".
        String[] summary = new String[4];
        summary[0] = getName();
        summary[1] = getTypeDesc(m_type);
        summary[2] = m_server.getUniqueName();
        summary[3] = (m_dbname != null ? m_dbname : "");
        str = new StringBuffer().append(str).append(m_IC.buildMessage(155, summary)).toString();
        if (domsrvtype != null) str = new StringBuffer().append(str).append(", ").append(domsrvtype).append("=").append(domsrv).toString();
    	return str;
    }

    /**
     * Builds "class:name:type:serverUniqueName:db:domsrv". For example, name "Admins", type
     * "NTGroups", server "srv1", no database and domain "CORP" give
     * "com.syrorio.srv.admin.PvSrvDirectory:Admins:NTGroups:srv1::CORP". A null database leaves an
     * empty field between two colons.
     */
    public String getUniqueName() {
        String un = new StringBuffer().append(getClass().getName()).append(":").toString();
        un = new StringBuffer().append(un).append(m_name).append(":").append(m_type).append(":").append(m_server.getUniqueName()).append(":").toString();
        un = new StringBuffer().append(un).append((m_dbname != null ? new StringBuffer().append(m_dbname).append(":").toString() : ":")).toString();
        String domsrv = null;
        if (m_domainname != null) {
            domsrv = m_domainname;
        } else if (m_ldapserver != null) {
            domsrv = m_ldapserver;
        } else if (m_nisserver != null) {
            domsrv = m_nisserver;
        }
        un = new StringBuffer().append(un).append((domsrv != null ? domsrv : "")).toString();
        return un;
    }

    /**
     * The flags are bit tests, so the caller may combine them. Types and bits that are not handled
     * here are ignored.
     */
    protected URL getChildrenLocation(int flags)
            throws AgoUnrecoverableSystemException, AgoSecurityException {
        String relative = null;
        String type = getType();

        // The order of checks decides which bit wins when several are set. For example, flags 0x26
        // pick "Primary", because bit 2 is tested before 0x20 and 4.
        if (type.equals("NTSecurity")) {
            if ((flags & 2) != 0) {
                relative = "/?list=Primary";
            } else if ((flags & 0x20) != 0) {
                relative = "/?list=Local";
            } else if ((flags & 4) != 0) {
                relative = "/?list=Trusted";
            }
        } else if ((type.equals("SilverUsers")) || (type.equals("SilverGroups")) ||
                   (m_type.equals("NTUsers")) || (type.equals("NTGroups"))) {
            if ((flags & 8) != 0) {
                relative = "?action=info";
            }
        }
        URL url = m_url;
        // A list query is appended to the NTSecurity path under the server URL, the info query to
        // the directory's own URL. With no matching type or bit, children are read from m_url
        // unchanged.
        if (relative != null) {
            // The NTSecurity list URL comes from the server URL alone, so any database prefix in
            // m_url does not carry into it. The other branch appends the query to m_url's file
            // part; for example, "/db/Users" becomes "/db/Users?action=info".
            url = type.equals("NTSecurity")
                ? AGC.buildRelativeUrl(m_server.getURL(), new StringBuffer().append("SilverStream/Security/NTSecurity").append(relative).toString())
                : AGC.buildRelativeUrl(m_url, new StringBuffer().append(m_url.getFile()).append(relative).toString());
        }
        return url;
    }

    /**
     * The concrete element is chosen from this directory's type, and for some parents from the
     * child's content type, which ContentType splits into basic type and subtype. The result is
     * null when no branch matches, such as an unknown content type under "Objects" or "JavaBeans"
     * under "EJB JARs & Media".
     */
    protected AgiAdmElement createChildObject(String childName, String type)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        PvSrvElement element = null;
        Hashtable info = null;
        String parentType = getType();
        String basicType = ContentType.getBasicType(type);
        String subType = ContentType.getSubtype(type);
        try {
            if (parentType.equals("Tables")) {
                // Tables build an AgoTable from the database object and the server's HTTP server,
                // not from the database name.
                element = new AgoTable(childName, m_db, ((AgoServer) m_server).getHttpServer());

            } else if (parentType.equals("Forms")) {
                element = new PvSrvDesignElement(childName, "Form", m_dbname, m_server);

            } else if (parentType.equals("Views")) {
                element = new PvSrvDesignElement(childName, "View", m_dbname, m_server);
 
            } else if (parentType.equals("Pages")) {
                element = new PvSrvDesignElement(childName, "Page", m_dbname, m_server);

            } else if (parentType.equals("Objects") ||
                       parentType.equals("Package") ||
                       parentType.equals("Directory")) {
                    
                // The content type is required only in this branch, because it is the only thing
                // that tells packages, application objects, servlets and subdirectories apart.
                if (StringMisc.isEmpty(type)) throw new AgoApplicationException(null, m_IC, 17, m_IC.getString(29), null);

                if ("text/x-silver-package".equals(basicType) ||
                    "Package".equals(basicType)) {
                    info = new Hashtable();
                    // A nested package or directory gets this directory's URL as "ParentURL", so
                    // its URL is built under m_url rather than from the type map.
                    info.put("ParentURL", m_url);
                    element = new PvSrvDirectory(childName, "Package", m_dbname, info, m_server);
                        
                } else if ("text/x-silver-appobj".equals(basicType) ||
                            "Application Object".equals(basicType)) {
                    element = new PvSrvDesignElement(childName, "Application Object", m_dbname, m_server, m_url);
 
                } else if ("application/octet-stream".equals(basicType)) {
                    element = new PvSrvDesignElement(childName, "Servlet", m_dbname, m_server, m_url);

                } else if ("text/x-silver-dir".equals(basicType)) {
                    info = new Hashtable();
                    info.put("ParentURL", m_url);
                    element = new PvSrvDirectory(childName, "Directory", m_dbname, info, m_server);
                }

            } else if (parentType.equals("General")) {
                element = new PvSrvDesignElement(childName, "General element", m_dbname, m_server);

            } else if (parentType.equals("Images")) {
                element = new PvSrvDesignElement(childName, "Image", m_dbname, m_server);
 
            } else if (parentType.equals("Sounds")) {
                element = new PvSrvDesignElement(childName, "Sound", m_dbname, m_server);

            } else if (parentType.equals("Jars")) {
                // A deployed-object content type maps subtypes WAR, EAR and CAR to themselves and
                // EJBDeployedObject to "EJB". Any other subtype leaves the subtype unset.
                if ("text/x-silver-deployed-obj".equals(basicType)) { 
                    element = new PvSrvDeployedObject(childName, "Deployed Object", m_dbname, m_server); 
                    if ("WAR".equals(subType)) {
                        element.setSubtype("WAR");
                    } else if ("EAR".equals(subType)) {
                        element.setSubtype("EAR");
                    } else if ("CAR".equals(subType)) {
                        element.setSubtype("CAR");
                    } else if ("EJBDeployedObject".equals(subType)) {
                        element.setSubtype("EJB");
                    } 
                } else if ("EJBDeployedObject".equals(subType) || 
                 		"EJBDeploymentJar".equals(subType)) {
                    element = new PvSrvDeployedObject(childName, "Deployed Object", m_dbname, m_server); 
                    element.setSubtype("EJB");
                } else if ("EJBDeploymentPlan".equals(subType)) {
                    element = new PvSrvDesignElement(childName, "Deployment plan", m_dbname, m_server);
                } else if ("EARDirectory".equals(subType)) {
                    // An EAR directory nests under this URL exactly like a Package or Directory
                    // child.
                    Hashtable props = new Hashtable<String, Object>();
                    props.put("ParentURL", m_url);
                    element = new PvSrvDirectory(childName, "Directory", m_dbname, props, m_server);
                } else {
                    element = new PvSrvDesignElement(childName, "JAR", m_dbname, m_server);
                }

            } else if (parentType.equals("SilverGroups")) {
                element = new PvSrvGroup(childName, "SilverGroup", null, m_server);
                
            } else if (parentType.equals("NTGroups")) {
                // NT children receive this directory's domain name under the same key that the
                // constructor reads.
                info = new Hashtable();
                info.put("DomainName", m_domainname);
                element = new PvSrvGroup(childName, "NTGroup", info, m_server);
 
            } else if (parentType.equals("SilverUsers")) {
                element = new PvSrvUser(childName, "SilverUser", null, m_server);
                
            } else if (parentType.equals("NTUsers")) {
                info = new Hashtable();
                info.put("DomainName", m_domainname);
                element = new PvSrvUser(childName, "NTUser", info, m_server);
                
            } else if (parentType.equals("LDAPUsers")) {
                info = new Hashtable();
                // LDAP and NIS+ children likewise receive the server name that this directory
                // resolved in its constructor.
                info.put("LDAPServer", m_ldapserver);
                element = new PvSrvUser(childName, "LDAPUser", info, m_server);

            } else if (parentType.equals("NISPLUSUsers")) {
                info = new Hashtable();
                info.put("NISPLUSServer", m_nisserver);
                element = new PvSrvUser(childName, "NISPLUSUser", info, m_server);

            } else if (parentType.equals("LDAPGroups")) {
                info = new Hashtable();
                info.put("LDAPServer", m_ldapserver);
                element = new PvSrvGroup(childName, "LDAPGroup", info, m_server);
 
            } else if (parentType.equals("NISPLUSGroups")) {
                info = new Hashtable();
                info.put("NISPLUSServer", m_nisserver);
                element = new PvSrvGroup(childName, "NISPLUSGroup", info, m_server);

            } else if (parentType.equals("EJB JARs & Media")) { // Skip JavaBeans
                if (!"JavaBeans".equals(childName)) {
                    // The child name is used as its type, so it must be a key in g_mapTypeToUrl or
                    // the child's constructor throws.
                    element = new PvSrvDirectory(childName, childName, m_dbname, null, m_server); 
                }
                
            } else if (parentType.equals("Security")) {
                // Under "Security" only "World" becomes a group. Every other child is a directory
                // whose type is its own name.
                if (childName.equals("World")) {
                    element = new PvSrvGroup(childName, "World", null, m_server);
                } else {
                    element = new PvSrvDirectory(childName, childName, m_dbname, null, m_server);
                }
                
            } else if (parentType.equals("SilverSecurity")) {         
                element = new PvSrvDirectory(childName, childName, m_dbname, null, m_server);

            } else if (parentType.equals("NTSecurity")) {
                // Domains are built with no database name, so their URLs use the webmaster
                // database and carry no database prefix. The subtype from the content type is
                // copied when present.
                element = new PvSrvDirectory(childName, "Domain", null, null, m_server);
                if (subType != null) {
                    element.setSubtype(subType);
                }

            } else if (parentType.equals("LDAPSecurity")) { 
                element = new PvSrvDirectory(childName, "LDAPServer", null, null, m_server);           

            } else if (parentType.equals("NISPLUSSecurity")) { 
                element = new PvSrvDirectory(childName, "NISPLUSServer", null, null, m_server);           
            
            } else if (parentType.equals("CertificateSecurity")) {
                element = new PvSrvUser(childName, "CertificateUser", null, m_server);
            
            } else if (parentType.equals("Domain")) {
                // This directory's own name becomes the child's domain. For example, child
                // "NTUsers" under domain "CORP" resolves its domain placeholder to "CORP".
                info = new Hashtable();
                info.put("DomainName", m_name);
                element = new PvSrvDirectory(childName, childName, null, info, m_server);
                       
            } else if (parentType.equals("LDAPServer")) {       
                info = new Hashtable();
                // An LDAP server directory passes its name on as the server for its LDAPUsers and
                // LDAPGroups children, resolving their LDAP placeholder.
                info.put("LDAPServer", m_name);
                element = new PvSrvDirectory(childName, childName, null, info, m_server);
            
            } else if (parentType.equals("NISPLUSServer")) {    
                info = new Hashtable();
                // A NIS+ server directory does the same for its NISPLUSUsers and NISPLUSGroups
                // children.
                info.put("NISPLUSServer", m_name);
                element = new PvSrvDirectory(childName, childName, null, info, m_server);
            }

            return element;
        } catch (Exception ex) {
            // Only the two declared types pass through unchanged. Everything else, including
            // runtime exceptions from the casts above, is wrapped with code 56.
            if (ex instanceof AgoUnrecoverableSystemException) {
            	throw (AgoUnrecoverableSystemException) ex;
            }
            if (ex instanceof AgoSecurityException) {
            	throw (AgoSecurityException) ex;
            }
            throw new AgoUnrecoverableSystemException(ex, m_IC, 56);
        }
    }

    /**
     * Chooses the path and name that the permissions apply to. "Tables" uses a separate
     * database-prefixed path; for example, m_dbname "Sales" gives "Sales/" followed by the
     * Meta/Tables path. "Objects" uses the name "Types". The other listed types use their own URL
     * and name. Unlisted types are refused, and the error names whether a read or a write was
     * attempted.
     */
    private Hashtable internalDoPermissions(Hashtable perms, boolean set, int flag)
        throws AgoUnrecoverableSystemException, AgoSecurityException {
        URL url = null;
        String name = null;
        boolean supported = true;

        try {
            if (m_type.equals("Tables")) {
                String relative = new StringBuffer().append(m_dbname).append("/").append("SilverStream/Meta/Tables").toString();
                url = PvSrvHelper.buildUrlWithRelative(getServerURL(), relative);

            } else if (m_type.equals("Objects")) {
                name = "Types";

            } else if (!(m_type.equals("Forms") || m_type.equals("Views") || 
                    m_type.equals("EJB JARs & Media") || m_type.equals("Pages") || 
                    m_type.equals("General") || m_type.equals("Images") || 
                    m_type.equals("Sounds") || m_type.equals("Jars") || 
                    m_type.equals("Package") || m_type.equals("Tables") || 
                    m_type.equals("Directory") || m_type.equals("Security"))) {
                supported = false;
            }
        } catch (Exception e) {
            // ignore any exception thrown above
        }
        // If building the Tables URL throws, url stays null and supported stays true, so the lines
        // below fall back to m_url.
        if (!supported) {
            String operation = (set ? m_IC.getString(9) : m_IC.getString(8));                        
            throw new AgoApplicationException(null, m_IC, 1, operation, null);
        }
        if (url == null) url = m_url;
        if (name == null) name = m_name;

        // A write registers change kind 2 with the URL's file part and the name, then returns
        // null; it is applied only by saveChanges. A read is immediate and passes getName() and
        // the flag.
        if (set) {
            String[] params = new String[2];
            params[0] = url.getFile();
            params[1] = name;
            m_chgMgr.registerChange(this, 2, perms, params);
            return null;
        } else {
            return internalGetPermissions(url.getFile(), getName(), flag);
        }
    }

    /**
     * Scans only the even indexes as keys, comparing case-sensitively, and returns the following
     * odd slot. The scan does not stop at a match, so with duplicate keys the last one would win.
     * An unknown type gives null.
     */
    private String getRelativeUrl(String type) {
        String relative = null;
        for (int i=0; i < g_mapTypeToUrl.length; i+=2) {
            if (g_mapTypeToUrl[i].equals(type)) {
            	relative = (String) g_mapTypeToUrl[i+1];
            }
        }
        return relative;
    }

    /**
     * Maps a type to its display text. Types not listed, such as "World", keep the default message
     * 120.
     */
    private String getTypeDesc(String type) {
        String typeDesc = m_IC.getString(120);
        if ("Objects".equals(type)) {
            typeDesc = m_IC.getString(182);
        } else if ("CertificateSecurity".equals(type)) {
            typeDesc = m_IC.getString(175);
        } else if ("Directory".equals(type)) {
            typeDesc = m_IC.getString(184);
        } else if ("Domain".equals(type)) {
            typeDesc = m_IC.getString(176);
        } else if ("Forms".equals(type)) {
            typeDesc = m_IC.getString(158);
        } else if ("General".equals(type)) {
            typeDesc = m_IC.getString(162);
        } else if ("Images".equals(type)) {
            typeDesc = m_IC.getString(163);
        } else if ("Jars".equals(type)) {
            typeDesc = m_IC.getString(181);
        } else if ("LDAPSecurity".equals(type)) {
            typeDesc = m_IC.getString(167);
        } else if ("LDAPServer".equals(type)) {
            typeDesc = m_IC.getString(168);
        } else if ("LDAPGroups".equals(type)) {
            typeDesc = m_IC.getString(170);
        } else if ("LDAPUsers".equals(type)) {
            typeDesc = m_IC.getString(169);
        } else if ("EJB JARs & Media".equals(type)) {
            typeDesc = m_IC.getString(160);
        } else if ("NISPLUSSecurity".equals(type)) {
            typeDesc = m_IC.getString(171);
        } else if ("NISPLUSServer".equals(type)) {
            typeDesc = m_IC.getString(172);
        } else if ("NISPLUSGroups".equals(type)) {
            typeDesc = m_IC.getString(174);
        } else if ("NISPLUSUsers".equals(type)) {
            typeDesc = m_IC.getString(173);
        } else if ("NTSecurity".equals(type)) {
            typeDesc = m_IC.getString(165);
        } else if ("NTGroups".equals(type)) {
            typeDesc = m_IC.getString(178);
        } else if ("NTUsers".equals(type)) {
            typeDesc = m_IC.getString(180);
        } else if ("Package".equals(type)) {
            typeDesc = m_IC.getString(183);
        } else if ("Pages".equals(type)) {
            typeDesc = m_IC.getString(161);
        } else if ("Security".equals(type)) {
            typeDesc = m_IC.getString(156);
        } else if ("SilverSecurity".equals(type)) {
            typeDesc = m_IC.getString(166);
        } else if ("SilverGroups".equals(type)) {
            typeDesc = m_IC.getString(177);
        } else if ("SilverUsers".equals(type)) {
            typeDesc = m_IC.getString(179);
        } else if ("Sounds".equals(type)) {
            typeDesc = m_IC.getString(164);
        } else if ("Tables".equals(type)) {
            typeDesc = m_IC.getString(157);
        } else if ("Views".equals(type)) {
            typeDesc = m_IC.getString(159);
        } 
        return typeDesc;
    }
}
