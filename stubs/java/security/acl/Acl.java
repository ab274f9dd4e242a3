/*
 * Stand-in for the JDK interface that Java 17 dropped (java.security.acl.Acl), written from this
 * project's callers: a named list of entries, each granting a principal permissions.
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Acl
{
    String getName();

    /** Adds an entry; false when an entry of the same principal and sign is there already. */
    boolean addEntry(AclEntry entry);

    boolean removeEntry(AclEntry entry);

    Enumeration entries();

    /** Whether the principal holds the permission through an entry of its own or of a group. */
    boolean checkPermission(Principal principal, Permission permission);
}
