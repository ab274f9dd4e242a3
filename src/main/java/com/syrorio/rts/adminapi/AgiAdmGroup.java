package com.syrorio.rts.adminapi;

/** The administration API's view of a group of the server: a container of elements. */
public interface AgiAdmGroup extends AgiAdmContainer
{
}
