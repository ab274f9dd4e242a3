package com.syrorio.rts.adminapi;

/** A console of the server, as AgiAdmServer.getServerConsole hands it out. */
public interface AgiAdmServerConsole
{
}
