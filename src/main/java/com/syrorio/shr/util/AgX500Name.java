package com.syrorio.shr.util;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * The parts of a distinguished name (X.500): common name, organizational unit, organization,
 * locality, state and country; a part the name lacks is null.
 */
public class AgX500Name
{
    private final String m_name;

    public AgX500Name(X500Principal principal)
    {
        m_name = principal.getName(X500Principal.RFC2253);
    }

    public AgX500Name(com.phaos.cert.X500Name name)
    {
        m_name = name.toString();
    }

    private String part(String type)
    {
        try {
            for (Rdn rdn : new LdapName(m_name).getRdns())
                if (rdn.getType().equalsIgnoreCase(type))
                    return rdn.getValue().toString();
        }
        catch (InvalidNameException e) {
            // An RFC 2253 name from a certificate always parses.
        }
        return null;
    }

    public String getName()
    {
        return part("CN");
    }

    public String getOrgUnitName()
    {
        return part("OU");
    }

    public String getOrganizationName()
    {
        return part("O");
    }

    public String getLocalityName()
    {
        return part("L");
    }

    public String getStateName()
    {
        return part("ST");
    }

    public String getCountryName()
    {
        return part("C");
    }

    public String toString()
    {
        return m_name;
    }
}
