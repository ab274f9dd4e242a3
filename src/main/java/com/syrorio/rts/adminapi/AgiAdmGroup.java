package com.syrorio.rts.adminapi;

import java.security.acl.Group;

/**
 * A group of the server's security realms: a container of its members, and a principal that
 * holds them.
 */
public interface AgiAdmGroup extends AgiAdmContainer, Group
{
}
