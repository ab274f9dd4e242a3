package com.syrorio.srv.api;

/**
 * The server as its sessions see it.
 */
public interface AgiServer
{
    public void errlog(String msg);

    public String getName();

    public String getURL();

    public String getProperty(String name);
}
