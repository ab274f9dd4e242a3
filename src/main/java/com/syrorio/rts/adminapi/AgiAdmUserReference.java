package com.syrorio.rts.adminapi;

/** A member of a group, by name. */
public interface AgiAdmUserReference extends AgiAdmElement
{
}
