package com.syrorio.rts.adminapi;

/** An SSL cipher suite of the server and whether it is enabled. */
public interface AgiAdmCipherSuite
{
    public String getName();

    public String getType();

    public String getDescription();

    public boolean isEnabled();
}
