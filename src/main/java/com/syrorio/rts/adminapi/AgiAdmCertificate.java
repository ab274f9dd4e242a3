package com.syrorio.rts.adminapi;

/** A certificate installed in the server. */
public interface AgiAdmCertificate
{
    /** The certificate's id, which names it in the server's certificate store. */
    public int getID();
}
