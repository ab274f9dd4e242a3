package com.syrorio.rts.acl;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.exprbuild.ExprException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.Constants;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The permissions of a server element as an access control list. It is read from, and written
 * back to, the element's security metadata: one child per permission (named by "Name" or
 * "PermissionsType") whose "Expression" grants it. The list form of an expression is
 * userID() userin (userID('user'), groupID('group'), ...), or the ids of the users and groups as
 * the stored rights hold them; "true", or "None" set, grants the permission to everyone (the World
 * group). The server says who is a member of a group.
 */
public class AgoAcl implements Acl
{
    /** The name of the group of all users, logged on or not. */
    public static final String WORLD = "SYS\\\\World";

    private final AgiServer m_server;
    private final AgMetaData m_meta;
    private final Vector m_entries = new Vector();

    /** An empty list. */
    public AgoAcl(AgiServer server)
    {
        m_server = server;
        m_meta = null;
    }

    /**
     * The list the security metadata grants. Expressions that are no list of users and groups
     * grant no entries here.
     */
    public AgoAcl(AgMetaData meta, AgiServer server)
    {
        m_server = server;
        m_meta = meta;
        for (AgMetaData m = meta.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            AgoPermission perm = AgoPermission.parsePermission(permissionName(m));
            if (m.getBooleanValue("None", false))
            {
                grant(new AclGroup(WORLD, server), perm);
                continue;
            }
            String expr = m.getStringValue("Expression", null);
            if (expr == null)
                continue;
            try
            {
                readGrants(ExpressionParser.fromString(expr, null, 0, null), perm);
            }
            catch (ExprException x)
            {
                // not a list of users and groups: nothing to list
            }
        }
    }

    /**
     * Writes the positive entries into the metadata this list was read from, for the given
     * permissions: each gets the expression of the users and groups granted it ("false" when none).
     */
    public void toMetaData(Enumeration allowedPerms)
    {
        while (allowedPerms.hasMoreElements())
        {
            Permission perm = (Permission)allowedPerms.nextElement();
            AgMetaData child = null;
            for (AgMetaData m = m_meta.getFirstChild(); m != null && child == null; m = m.getNextMetaData())
            {
                if (perm.equals(permissionName(m)))
                    child = m;
            }
            if (child == null)
            {
                child = new AgMetaData("EXPRESSION");
                child.setValue("Name", perm.toString());
                m_meta.addChild(child);
            }
            String expr = toExpression(perm);
            child.setValue("Expression", expr);
            child.setValue("None", "true".equals(expr));
        }
    }

    public String getName()
    {
        return m_server == null ? "" : m_server.getName();
    }

    public boolean addEntry(AclEntry entry)
    {
        if (findEntry(entry.getPrincipal(), entry.isNegative()) != null)
            return false;
        m_entries.addElement(entry);
        return true;
    }

    public boolean removeEntry(AclEntry entry)
    {
        return m_entries.removeElement(entry);
    }

    public Enumeration entries()
    {
        return m_entries.elements();
    }

    /**
     * Whether an entry of the principal, of World, or of a group the principal is a member of
     * grants the permission; a negative entry of the principal itself denies it.
     */
    public boolean checkPermission(Principal principal, Permission permission)
    {
        AclEntry denied = findEntry(principal, true);
        if (denied != null && denied.checkPermission(permission))
            return false;
        for (Enumeration e = m_entries.elements(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry)e.nextElement();
            Principal p = entry.getPrincipal();
            if (entry.isNegative() || !entry.checkPermission(permission))
                continue;
            if (sameName(p, principal) || WORLD.equalsIgnoreCase(p.getName())
                || (p instanceof Group && ((Group)p).isMember(principal)))
                return true;
        }
        return false;
    }

    private static String permissionName(AgMetaData m)
    {
        String name = m.getStringValue("Name", (String)null);
        return name != null ? name : m.getStringValue("PermissionsType");
    }

    private void readGrants(TreeExpression expr, AgoPermission perm)
    {
        switch (expr.getNodeType())
        {
        case Constants.NODE_LITERAL:
            if (Boolean.TRUE.equals(expr.getValue()))
                grant(new AclGroup(WORLD, m_server), perm);
            break;
        case Constants.NODE_OR:
            for (TreeExpression t = expr.getHead(); t != null; t = t.getNext())
                readGrants(t, perm);
            break;
        case Constants.NODE_USERIN:
            for (TreeExpression t = expr.getHead().getNext(); t != null; t = t.getNext())
            {
                TreeExpression arg = t.getHead();
                if (t.getNodeType() == Constants.NODE_LITERAL && t.getValue() != null)
                    grantID(t.getValue().toString(), perm);
                if (t.getNodeType() != Constants.NODE_FUNCTION || arg == null || arg.getValue() == null)
                    continue;
                String name = arg.getValue().toString();
                if ("GROUPID".equals(t.getValue()))
                    grant(new AclGroup(name, m_server), perm);
                else if ("USERID".equals(t.getValue()))
                    grant(new AclUser(name), perm);
            }
            break;
        default:
            break;
        }
    }

    /** Grants the permission to the group or user with the given id. */
    private void grantID(String id, AgoPermission perm)
    {
        UUID uuid;
        try
        {
            uuid = UUID.generateUUIDFromString(id);
        }
        catch (IllegalArgumentException x)
        {
            return;
        }
        AgoPrincipalName group = AgGroup.getGroupName(uuid);
        AgUser user = (group == null) ? AgUser.getUser(uuid) : null;
        if (group != null)
            grant(new AclGroup(group.getQualifiedNameString(), m_server), perm);
        else if (user != null)
            grant(new AclUser(user.getQualifiedNameString()), perm);
    }

    private void grant(Principal principal, AgoPermission perm)
    {
        AclEntry entry = findEntry(principal, false);
        if (entry == null)
        {
            entry = new AgoAclEntry(principal);
            m_entries.addElement(entry);
        }
        entry.addPermission(perm);
    }

    private AclEntry findEntry(Principal principal, boolean negative)
    {
        for (Enumeration e = m_entries.elements(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry)e.nextElement();
            if (entry.isNegative() == negative && sameName(entry.getPrincipal(), principal))
                return entry;
        }
        return null;
    }

    private String toExpression(Permission perm)
    {
        StringBuffer list = new StringBuffer();
        for (Enumeration e = m_entries.elements(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry)e.nextElement();
            if (entry.isNegative() || !entry.checkPermission(perm))
                continue;
            Principal p = entry.getPrincipal();
            if (WORLD.equalsIgnoreCase(p.getName()))
                return "true";
            if (list.length() > 0)
                list.append(", ");
            list.append(p instanceof Group ? "groupID(" : "userID(").append(quote(p.getName())).append(')');
        }
        return list.length() == 0 ? "false" : "userID() userin (" + list + ")";
    }

    private static String quote(String s)
    {
        StringBuffer buf = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            buf.append(c);
            if (c == '\'')
                buf.append(c);
        }
        return buf.append('\'').toString();
    }

    private static boolean sameName(Principal a, Principal b)
    {
        return a != null && b != null && a.getName().equalsIgnoreCase(b.getName());
    }

    /** A user the metadata names. */
    static class AclUser implements Principal
    {
        private final String m_name;

        AclUser(String name)
        {
            m_name = name;
        }

        public String getName()
        {
            return m_name;
        }

        public String toString()
        {
            return m_name;
        }
    }

    /** A group the metadata names; its members are the server's to know, so none is listed. */
    static class AclGroup extends AclUser implements Group
    {
        private final AgiServer m_server;

        AclGroup(String name, AgiServer server)
        {
            super(name);
            m_server = server;
        }

        public boolean addMember(Principal user)
        {
            return false;
        }

        public boolean removeMember(Principal user)
        {
            return false;
        }

        /** Whether the server's group of this name has the member (a user of the admin API). */
        public boolean isMember(Principal member)
        {
            try
            {
                return m_server != null && m_server.parseGroup(getName()).isMember(member);
            }
            catch (AgoBadPrincipalException x)
            {
                return false;
            }
        }

        public Enumeration members()
        {
            return new Vector().elements();
        }
    }
}
