package com.syrorio.rts.adminapi;

/** A console of the server, as AgoServer.getServerConsole hands it out. */
public interface AgiAdmServerConsole
{
}
