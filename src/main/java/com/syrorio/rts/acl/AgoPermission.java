package com.syrorio.rts.acl;

import java.security.acl.Permission;

/**
 * One of the five kinds of access to a server element: Read, Write, Protect (change the
 * permissions), Select and Execute. Each has the bit of the access rights mask that the resources
 * check (1, 2, 4, 8, 16). A permission is known by its name: it equals any object whose string
 * form is that name, in any case.
 */
public class AgoPermission implements Permission
{
    public static final AgoPermission READ = new AgoPermission("Read", 1);
    public static final AgoPermission WRITE = new AgoPermission("Write", 2);
    public static final AgoPermission PROTECT = new AgoPermission("Protect", 4);
    public static final AgoPermission SELECT = new AgoPermission("Select", 8);
    public static final AgoPermission EXECUTE = new AgoPermission("Execute", 16);

    private static final AgoPermission[] s_all = {READ, WRITE, PROTECT, SELECT, EXECUTE};

    private final String m_name;
    private final int m_mask;

    private AgoPermission(String name, int mask)
    {
        m_name = name;
        m_mask = mask;
    }

    /**
     * The permission of the given name, in any case.
     * @throws IllegalArgumentException when no permission has that name
     */
    public static AgoPermission parsePermission(String name)
    {
        for (int i = 0; i < s_all.length; i++)
        {
            if (s_all[i].m_name.equalsIgnoreCase(name))
                return s_all[i];
        }
        throw new IllegalArgumentException("Unknown permission: " + name);
    }

    /** The bit of the access rights mask. */
    public int getPermissionMask()
    {
        return m_mask;
    }

    public boolean equals(Object another)
    {
        return another != null && m_name.equalsIgnoreCase(another.toString());
    }

    public int hashCode()
    {
        return m_name.toLowerCase().hashCode();
    }

    public String toString()
    {
        return m_name;
    }
}
