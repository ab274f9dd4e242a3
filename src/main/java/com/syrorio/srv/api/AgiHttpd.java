package com.syrorio.srv.api;

import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.daemon.ServerHandler;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * The HTTP server as the other server parts see it.
 */
public interface AgiHttpd extends AgiSilverServer, ServerHandler
{
    public DaemonProperties getProperties();

    public void errlog(String msg);

    public void log(Exception ex);

    public Object getRootResource();

    public AgiSession getSession();

    public String getHost();

    public int getNameServicePort();

    public void notifyInvalidation(String url, String[] params);

    public int getLoaderDebug();

    public int getAgentDebug();

    public AgiClassLoaderMgr getTreeLoaderMgr();

    public AgiClassLoaderMgr getJarLoaderMgr();

    public AgiClassLoaderMgr getPackageLoaderMgr();

    public AgiClassLoaderMgr getFilesystemLoaderMgr();

    public AgiCsiv2SecurityPolicyMgr getSecurityPolicyMgr();

    public TransactionManager getTransactionManager();

    public UserTransaction getUserTransaction();

    /** True when clients must log on (com.syrorio.srv.client.reqauth). */
    public boolean getClientReqAuth();

    public boolean isEjb11SecCompatibleModeOn();

    public int getIiopSslPortMax();

    public int getUnreservedIiopSslPortMin();
}
