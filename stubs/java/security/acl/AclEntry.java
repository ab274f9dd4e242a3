/*
 * Stand-in for the JDK interface that Java 17 dropped (java.security.acl.AclEntry), written from
 * this project's callers: the permissions one principal is granted (or, negative, denied).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface AclEntry extends Cloneable
{
    boolean setPrincipal(Principal user);

    Principal getPrincipal();

    void setNegativePermissions();

    boolean isNegative();

    boolean addPermission(Permission permission);

    boolean removePermission(Permission permission);

    boolean checkPermission(Permission permission);

    Enumeration permissions();

    Object clone();
}
