/*
 * Declares what the server offers its sessions and business objects on top of AgiAdmServer and
 * AgiServerEventProducer: error logging, lookups of its databases, server session, cluster, event
 * producers and mail accounts, default URLs per database, log tables and listener registration.
 * Many lookups of server data declare both AgoUnrecoverableSystemException and
 * AgoSecurityException, so a caller has to handle both.
 */
package com.syrorio.srv.api;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.srv.busobj.AgiDataSourceEventProducer;
import com.syrorio.srv.busobj.AgiInvokedEventProducer;
import com.syrorio.srv.busobj.AgiScheduledEventProducer;
import com.syrorio.srv.busobj.AgiServerEventProducer;
import com.syrorio.srv.busobj.AgiServletInvokerEventProducer;
import java.util.Enumeration;

/**
 * The server as its sessions and the business objects see it, its admin API and the producer of
 * the server's events (start, stop, log on, HTTP errors).
 */
public interface AgiServer extends AgiAdmServer, AgiServerEventProducer
{
    public void errlog(String msg);

    public java.net.URL getURL();

    public String getUniqueName();

    public AgiDatabase getDatabase(String dbname);

    public AgiSession getServerSession();

    public AgiCluster getClusterProducer();

    public AgiScheduledEventProducer getScheduler();

    public AgiInvokedEventProducer getInvoker();

    public AgiDataSourceEventProducer getDataSourceEventProducer();

    public AgiServletInvokerEventProducer getServletInvoker();

    public AgiMailAccount getMailAccount(String account_name);

    public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * A listener is registered under a name and a database together, and removeListener takes the
     * same pair to drop it.
     */
    public void addListener(String name, String db, boolean persistent);

    /**
     * The default URL is kept per database name: setDefaultUrl sets it, getDefaultUrl reads it and
     * clearDefaultUrl clears it.
     */
    public void clearDefaultUrl(String dbName) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void clearLog(String logTable) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Hands the request, response, error text, detail and cause to the HTTP error listeners, and
     * returns a boolean to the caller.
     */
    public boolean fireHttpErrorListeners(AgiHttpServletRequest req, AgiHttpServletResponse res, String error, String detail, Throwable ex);

    public String getBuildDescription() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public String getDefaultUrl(String dbName) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * The log and the mail accounts come back as untyped Enumerations, so callers cast each
     * element.
     */
    public Enumeration getLog(String logTable) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public String getName();

    public AgMetaData listAsMeta(String db);

    public boolean removeListener(String name, String db);

    public void setDefaultUrl(String dbName, String newDefaultUrl) throws AgoUnrecoverableSystemException, AgoSecurityException;
}
