package com.phaos.cert;

import java.io.IOException;
import java.io.InputStream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * STAND-IN for the SSL toolkit's distinguished name (com.phaos.cert.X500Name): the parts of an
 * X.500 name, null where the name has none.
 */
public class X500Name
{
    private static final String EMAIL_OID = "1.2.840.113549.1.9.1";

    private final LdapName m_name;

    public X500Name(X500Principal principal)
    {
        try {
            m_name = new LdapName(principal.getName("RFC2253", java.util.Collections.singletonMap(EMAIL_OID, "EMAILADDRESS")));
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

    private String part(String type)
    {
        for (Rdn rdn : m_name.getRdns())
            if (rdn.getType().equalsIgnoreCase(type))
                return rdn.getValue().toString();
        return null;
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

    public String toString()
    {
        return m_name.toString();
    }
}
