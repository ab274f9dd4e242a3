/*
 * Stand-in for the JDK interface that Java 17 dropped (java.security.acl.Group), written from
 * this project's callers: a principal that holds other principals. Loaded from the boot class
 * path (-Xbootclasspath/a:target/boot).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal
{
    /** Adds a member; false when it was already one. */
    boolean addMember(Principal user);

    /** Removes a member; false when it was none. */
    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    /** The members, as Principals. */
    Enumeration members();
}
