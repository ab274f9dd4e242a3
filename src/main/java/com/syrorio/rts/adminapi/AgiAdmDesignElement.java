package com.syrorio.rts.adminapi;

/** The administration API's view of a design element element of the server. */
public interface AgiAdmDesignElement extends AgiAdmElement
{
}
