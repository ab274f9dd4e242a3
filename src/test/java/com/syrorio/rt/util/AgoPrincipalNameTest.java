/*
 * Checks how principal name strings split into realm, authority and name, and how the qualified
 * forms are rebuilt from those parts.
 */
package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AgoPrincipalNameTest
{
    @Test
    void qualifiedStringsParse()
    {
        // The literal is SYS followed by two backslashes and World, so the authority between the
        // backslashes is empty; that marks the world principal.
        AgoPrincipalName world = new AgoPrincipalName("SYS\\\\World");
        assertTrue(world.isWorldPrincipal());
        assertEquals("", world.getAuthority());

        // An authority prefix with no realm places the name in the realm that inNTRealm tests, and
        // the qualified string adds that realm in front.
        AgoPrincipalName nt = new AgoPrincipalName("CORP\\jsmith");
        assertTrue(nt.inNTRealm());
        assertEquals("NT\\CORP\\jsmith", nt.getQualifiedNameString());

        AgoPrincipalName ss = new AgoPrincipalName("jsmith");
        assertTrue(ss.inSSRealm());
        assertEquals("jsmith", ss.getQualifiedNameString());
        // A plain name's qualified string is the bare name, while the fully qualified form adds
        // the realm and an empty authority.
        assertEquals("SSSW\\\\jsmith", ss.getFullyQualifiedNameString());

        // The realm prefix is accepted in lower case. Only the first two backslashes split the
        // string, so the rest, cn=a\b, stays as the name.
        AgoPrincipalName ldap = new AgoPrincipalName("ldap\\dir.example\\cn=a\\b");
        assertTrue(ldap.inLDAPRealm());
        assertEquals("cn=a\\b", ldap.getName());
    }

    @Test
    void defaultsApplyToPlainNamesOnly()
    {
        // The default authority and realm apply only to a plain name: a name with its own
        // authority keeps its implied realm, and an empty name gives a null qualified string.
        assertEquals("LDAP\\dir\\bob", new AgoPrincipalName("bob", "dir", "LDAP", true).getQualifiedNameString());
        assertEquals("NT\\CORP\\bob", new AgoPrincipalName("CORP\\bob", "dir", "LDAP", true).getQualifiedNameString());
        assertNull(new AgoPrincipalName("", null, null, true).getQualifiedNameString());
    }
}
