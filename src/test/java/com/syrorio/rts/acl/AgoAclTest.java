/*
 * Checks the permission constants and the access control list built from metadata. Each EXPRESSION
 * child names a permission and holds a security expression; the list turns these into entries that
 * answer permission checks, and toMetaData writes the entries back as expressions for the
 * permissions it is given.
 */
package com.syrorio.rts.acl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.util.AgMetaData;

import java.security.Principal;
import java.security.acl.AclEntry;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class AgoAclTest
{
    @Test
    void permissionsParseByNameAndCarryTheirMaskBits()
    {
        assertSame(AgoPermission.READ, AgoPermission.parsePermission("read"));
        // Parsing ignores case, and Execute carries mask 16; an unknown name such as Delete
        // throws.
        assertEquals(16, AgoPermission.parsePermission("Execute").getPermissionMask());
        // the admin tables compare a permission with the name they are given
        assertTrue(AgoPermission.SELECT.equals("Select"));
        assertFalse(AgoPermission.SELECT.equals("Write"));
        assertThrows(IllegalArgumentException.class, () -> AgoPermission.parsePermission("Delete"));
    }

    @Test
    void securityExpressionsBecomeEntriesAndGoBack()
    {
        AgMetaData meta = new AgMetaData("Permissions");
        // Read is granted to one named user and one group; the checks below show that the user
        // name matches regardless of case.
        meta.addChild(permission("Read", "userID() userin (userID('joe'), groupID('Administrators'))"));
        AgMetaData write = permission("Write", "true");
        // Even with None set, a user with no other grant still receives Write.
        write.setValue("None", true);
        meta.addChild(write);
        // An expression that is not of the userin form grants nobody: the named user is refused
        // Protect, and the write-back gives false.
        meta.addChild(permission("Protect", "userID() = 'x' and 1 = 1"));

        AgoAcl acl = new AgoAcl(meta, null);
        assertTrue(acl.checkPermission(user("JOE"), AgoPermission.READ));
        assertFalse(acl.checkPermission(user("bob"), AgoPermission.READ));
        assertTrue(acl.checkPermission(user("bob"), AgoPermission.WRITE));
        assertFalse(acl.checkPermission(user("joe"), AgoPermission.PROTECT));

        // A negative entry for Write outweighs the Write granted by the true expression.
        AgoAclEntry deny = new AgoAclEntry(user("joe"));
        deny.setNegativePermissions();
        deny.addPermission(AgoPermission.WRITE);
        assertTrue(acl.addEntry(deny));
        assertFalse(acl.checkPermission(user("joe"), AgoPermission.WRITE));

        // Removes the named user's positive entry, the one taken from the Read expression, while
        // the negative Write entry stays.
        for (Enumeration e = acl.entries(); e.hasMoreElements();)
        {
            AclEntry entry = (AclEntry)e.nextElement();
            if (entry.getPrincipal().getName().equals("joe") && !entry.isNegative())
                acl.removeEntry(entry);
        }
        Vector perms = new Vector();
        perms.addElement(AgoPermission.READ);
        perms.addElement(AgoPermission.PROTECT);
        // Only Read and Protect are passed, so only their expressions are rewritten: Read loses
        // the removed user, Protect becomes false, and Write keeps true.
        acl.toMetaData(perms.elements());
        assertEquals("userID() userin (groupID('Administrators'))", meta.getFirstChild().getStringValue("Expression"));
        AgMetaData protect = meta.findChild("EXPRESSION", "Name", "Protect");
        assertEquals("false", protect.getStringValue("Expression"));
        assertEquals("true", write.getStringValue("Expression"));
    }

    private static AgMetaData permission(String name, String expression)
    {
        AgMetaData m = new AgMetaData("EXPRESSION");
        m.setValue("Name", name);
        m.setValue("Expression", expression);
        return m;
    }

    private static Principal user(String name)
    {
        // Principal's only abstract method beyond those of Object is getName, so a lambda can
        // implement it.
        return () -> name;
    }
}
