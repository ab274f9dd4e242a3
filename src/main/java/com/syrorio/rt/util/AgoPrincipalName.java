package com.syrorio.rt.util;

import java.io.Serializable;

/**
 * The name of a user or group: a realm (where it is defined), an authority within the realm (the
 * NT domain, LDAP or NIS+ server) and the name itself. The realms are SSSW (the server's own
 * users and groups), NT, LDAP, NISPLUS, CERT (certificate users) and SYS (World and Anonymous).
 * <p>
 * The qualified string of a name in the SSSW realm is the name alone; in any other realm it is
 * "REALM\authority\name" (the authority may be empty, as in "SYS\\World"). A string with one
 * backslash, "DOMAIN\name", is an NT name. The fully qualified string always has the three parts.
 */
public class AgoPrincipalName implements Serializable
{
    public static final String SS_REALM = "SSSW";
    public static final String NT_REALM = "NT";
    public static final String LDAP_REALM = "LDAP";
    public static final String NISPLUS_REALM = "NISPLUS";
    public static final String CERT_REALM = "CERT";
    public static final String SYS_REALM = "SYS";

    private static final String[] REALMS = { SS_REALM, NT_REALM, LDAP_REALM, NISPLUS_REALM, CERT_REALM, SYS_REALM };

    private String m_name;
    private String m_authority;
    private String m_realm;

    /** A name given in its qualified string form. */
    public AgoPrincipalName(String qualifiedName)
    {
        this(qualifiedName, null, null, false);
    }

    /** The name of an NT user or group of the domain authority. */
    public AgoPrincipalName(String name, String authority)
    {
        this(name, authority, NT_REALM);
    }

    public AgoPrincipalName(String name, String authority, String realm)
    {
        m_name = name;
        m_authority = (authority == null) ? "" : authority;
        m_realm = (realm == null) ? SS_REALM : realm.toUpperCase();
    }

    /**
     * A name given in its qualified string form; with useDefaults, a plain name (no realm in it)
     * takes the default realm and authority where they are given.
     */
    public AgoPrincipalName(String qualifiedName, String defaultAuthority, String defaultRealm, boolean useDefaults)
    {
        m_authority = "";
        m_realm = SS_REALM;
        m_name = qualifiedName;
        if (qualifiedName == null)
            return;
        int first = qualifiedName.indexOf('\\');
        if (first < 0) {
            if (useDefaults) {
                if (!StringMisc.isEmpty(defaultRealm))
                    m_realm = defaultRealm.toUpperCase();
                if (defaultAuthority != null)
                    m_authority = defaultAuthority;
            }
            return;
        }
        int second = qualifiedName.indexOf('\\', first + 1);
        if (second < 0) {
            m_realm = NT_REALM;
            m_authority = qualifiedName.substring(0, first);
            m_name = qualifiedName.substring(first + 1);
        }
        else {
            m_realm = qualifiedName.substring(0, first).toUpperCase();
            m_authority = qualifiedName.substring(first + 1, second);
            m_name = qualifiedName.substring(second + 1);
        }
    }

    /** A copy of name with its authority in upper case (NT domains compare so). */
    public static AgoPrincipalName authorityToUpper(AgoPrincipalName name)
    {
        return new AgoPrincipalName(name.m_name, name.m_authority.toUpperCase(), name.m_realm);
    }

    public String getName()
    {
        return m_name;
    }

    public String getAuthority()
    {
        return m_authority;
    }

    public String getRealm()
    {
        return m_realm;
    }

    /** "REALM\authority", or "" in the SSSW realm. */
    public String getQualifiedAuthority()
    {
        return inSSRealm() ? "" : m_realm + "\\" + m_authority;
    }

    /** A name is valid when it is not empty and its realm is known. */
    public boolean isValid()
    {
        if (StringMisc.isEmpty(m_name))
            return false;
        for (int i = 0; i < REALMS.length; i++)
            if (REALMS[i].equals(m_realm))
                return true;
        return false;
    }

    /** The qualified string, or null when the name is not valid. */
    public String getQualifiedNameString()
    {
        return getQualifiedNameString(null);
    }

    /**
     * The qualified string, each char of escapeChars in the name preceded by a backslash; null
     * when the name is not valid.
     */
    public String getQualifiedNameString(String escapeChars)
    {
        if (!isValid())
            return null;
        String name = escape(m_name, escapeChars);
        return inSSRealm() ? name : m_realm + "\\" + m_authority + "\\" + name;
    }

    public String getFullyQualifiedNameString()
    {
        return getFullyQualifiedNameString(null);
    }

    public String getFullyQualifiedNameString(String escapeChars)
    {
        if (!isValid())
            return null;
        return m_realm + "\\" + m_authority + "\\" + escape(m_name, escapeChars);
    }

    private static String escape(String s, String chars)
    {
        if (StringMisc.isEmpty(chars))
            return s;
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (chars.indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    public boolean inSSRealm()
    {
        return SS_REALM.equals(m_realm);
    }

    public boolean inNTRealm()
    {
        return NT_REALM.equals(m_realm);
    }

    public boolean inLDAPRealm()
    {
        return LDAP_REALM.equals(m_realm);
    }

    public boolean inNisPlusRealm()
    {
        return NISPLUS_REALM.equals(m_realm);
    }

    public boolean inCertRealm()
    {
        return CERT_REALM.equals(m_realm);
    }

    /** The anonymous user's realm: SYS\\Anonymous. */
    public boolean inANONRealm()
    {
        return isAnonymous();
    }

    public boolean isAnonymous()
    {
        return SYS_REALM.equals(m_realm) && "Anonymous".equalsIgnoreCase(m_name);
    }

    public boolean isWorldPrincipal()
    {
        return SYS_REALM.equals(m_realm) && "World".equalsIgnoreCase(m_name);
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof AgoPrincipalName))
            return false;
        AgoPrincipalName p = (AgoPrincipalName)o;
        return m_realm.equals(p.m_realm) && m_authority.equalsIgnoreCase(p.m_authority)
            && (m_name == null ? p.m_name == null : m_name.equals(p.m_name));
    }

    public int hashCode()
    {
        return (m_name == null ? 0 : m_name.hashCode()) ^ m_realm.hashCode();
    }

    public String toString()
    {
        return getFullyQualifiedNameString();
    }
}
