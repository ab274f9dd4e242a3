package com.syrorio.rts.adminapi;

/** The administration API's view of a directory of the server: a container of elements. */
public interface AgiAdmDirectory extends AgiAdmContainer
{
}
