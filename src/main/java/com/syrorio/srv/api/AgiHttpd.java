package com.syrorio.srv.api;

import com.syrorio.srv.daemon.DaemonProperties;

/**
 * The HTTP server as the other server parts see it.
 */
public interface AgiHttpd
{
    public DaemonProperties getProperties();

    public void errlog(String msg);

    public void log(Exception ex);

    public Object getRootResource();

    public AgiSession getSession();

    public String getHost();

    public int getNameServicePort();

    public void notifyInvalidation(String url, String[] params);
}
