/*
 * Stand-in for the JDK interface that Java 17 dropped (java.security.acl.Permission), written from
 * this project's callers: a permission is known by its string form.
 */
package java.security.acl;

public interface Permission
{
    boolean equals(Object another);

    String toString();
}
