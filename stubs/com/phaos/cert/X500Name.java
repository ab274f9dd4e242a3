package com.phaos.cert;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * STAND-IN for the SSL toolkit's distinguished name (com.phaos.cert.X500Name): the parts of an
 * X.500 name, null where the name has none. A new name is built by the setters, the most
 * significant part (the country) first.
 */
public class X500Name
{
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    private final LdapName m_name;

    /** An empty name. */
    public X500Name()
    {
        m_name = new LdapName(Collections.emptyList());
    }

    public X500Name(X500Principal principal)
    {
        try {
            m_name = new LdapName(principal.getName("RFC2253", Collections.singletonMap(EMAIL_OID, "EMAILADDRESS")));
        } catch (InvalidNameException x) {
            throw new IllegalArgumentException(x.getMessage());
        }
    }

    /** A name read from its DER encoding. */
    public X500Name(InputStream in) throws IOException
    {
        this(principal(in));
    }

    private static X500Principal principal(InputStream in) throws IOException
    {
        try {
            return new X500Principal(in);
        } catch (IllegalArgumentException x) {
            throw new IOException("Not a DER distinguished name: " + x.getMessage());
        }
    }

    /** The name in the JDK's form. */
    public X500Principal toPrincipal()
    {
        return new X500Principal(m_name.toString(), Collections.singletonMap("EMAILADDRESS", EMAIL_OID));
    }

    private String part(String type)
    {
        for (Rdn rdn : m_name.getRdns())
            if (rdn.getType().equalsIgnoreCase(type))
                return rdn.getValue().toString();
        return null;
    }

    /** Sets a part: replaces the one there or adds it as the least significant. */
    private void setPart(String type, String value)
    {
        try {
            for (int i = 0; i < m_name.size(); i++) {
                if (m_name.getRdn(i).getType().equalsIgnoreCase(type)) {
                    m_name.remove(i);
                    m_name.add(i, new Rdn(type, value));
                    return;
                }
            }
            m_name.add(new Rdn(type, value));
        } catch (InvalidNameException x) {
            throw new IllegalArgumentException(x.getMessage());
        }
    }

    /** The common name. */
    public String getName()
    {
        return part("CN");
    }

    public String getCommonName()
    {
        return part("CN");
    }

    public String getCountryName()
    {
        return part("C");
    }

    public String getStateName()
    {
        return part("ST");
    }

    public String getLocalityName()
    {
        return part("L");
    }

    public String getOrganizationName()
    {
        return part("O");
    }

    public String getOrgUnitName()
    {
        return part("OU");
    }

    public String getEmail()
    {
        return part("EMAILADDRESS");
    }

    /** Sets the common name. */
    public void setName(String name)
    {
        setPart("CN", name);
    }

    public void setCountryName(String name)
    {
        setPart("C", name);
    }

    public void setStateName(String name)
    {
        setPart("ST", name);
    }

    public void setLocalityName(String name)
    {
        setPart("L", name);
    }

    public void setOrganizationName(String name)
    {
        setPart("O", name);
    }

    public void setOrgUnitName(String name)
    {
        setPart("OU", name);
    }

    public String toString()
    {
        return m_name.toString();
    }
}
