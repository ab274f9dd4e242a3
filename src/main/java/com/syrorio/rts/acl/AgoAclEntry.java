/*
 * Holds one principal's permissions for an access control list, with a flag that turns the whole
 * set from granted into denied. Permissions sit in a Vector that refuses duplicates, so each add,
 * remove and check is a linear equals search. The principal can be given to the constructor or set
 * once later, and clone copies the flag and the Vector.
 */
package com.syrorio.rts.acl;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The permissions that one principal (a user or a group) is granted, or, when negative, denied.
 */
public class AgoAclEntry implements AclEntry
{
    /**
     * Null after the no-argument constructor until setPrincipal succeeds.
     */
    private Principal m_principal;
    private boolean m_negative;
    private Vector m_permissions = new Vector();

    public AgoAclEntry()
    {
    }

    public AgoAclEntry(Principal principal)
    {
        m_principal = principal;
    }

    /** Sets the principal once; false when it is already set. */
    public boolean setPrincipal(Principal user)
    {
        if (m_principal != null)
            return false;
        m_principal = user;
        return true;
    }

    public Principal getPrincipal()
    {
        return m_principal;
    }

    public void setNegativePermissions()
    {
        m_negative = true;
    }

    public boolean isNegative()
    {
        return m_negative;
    }

    public boolean addPermission(Permission permission)
    {
        // Uses the permission's own equals, so with AgoPermission a second "read" is refused after
        // "Read".
        if (m_permissions.contains(permission))
            return false;
        m_permissions.addElement(permission);
        return true;
    }

    public boolean removePermission(Permission permission)
    {
        return m_permissions.removeElement(permission);
    }

    public boolean checkPermission(Permission permission)
    {
        return m_permissions.contains(permission);
    }

    public Enumeration permissions()
    {
        return m_permissions.elements();
    }

    public Object clone()
    {
        AgoAclEntry entry = new AgoAclEntry(m_principal);
        entry.m_negative = m_negative;
        // Vector.clone is shallow: the copy gets its own list but shares the Permission objects.
        entry.m_permissions = (Vector)m_permissions.clone();
        return entry;
    }

    public String toString()
    {
        // Prints the sign, the principal's string and then the Vector's bracketed list, for
        // example +alice[Read, Write].
        return (m_negative ? "-" : "+") + m_principal + m_permissions;
    }
}
