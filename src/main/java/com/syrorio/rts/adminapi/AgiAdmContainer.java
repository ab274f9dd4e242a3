package com.syrorio.rts.adminapi;

/** The administration API's view of a container element of the server. */
public interface AgiAdmContainer extends AgiAdmElement
{
}
