package com.syrorio.srv.api;

import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.daemon.ServerHandler;
import com.syrorio.srv.jndi.LDAPCtx;
import com.syrorio.srv.jndi.NisPlusCtx;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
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

    /** The ORB security policy made for the given CSIv2 requirements, null when there is none. */
    public Object getSecurityPolicy(Object csiInfo);

    public TransactionManager getTransactionManager();

    public UserTransaction getUserTransaction();

    /** True when clients must log on (com.syrorio.srv.client.reqauth). */
    public boolean getClientReqAuth();

    public boolean isEjb11SecCompatibleModeOn();

    public int getIiopSslPortMax();

    public int getUnreservedIiopSslPortMin();

    /*
     * The directory contexts of the security realms. The LDAP realm reaches the servers named by
     * com.syrorio.srv.LDAPServers through LDAPCtx.
     */

    /** The directory of the LDAP realm named by authority, as the server's own account. */
    public default DirContext getLDAPContext(String authority) throws NamingException
    {
        return LDAPCtx.getContext(this, authority);
    }

    /** The directory of the LDAP realm named by authority, bound as the given user. */
    public default DirContext getLDAPContext(String authority, String user, String password) throws NamingException
    {
        return LDAPCtx.getContext(this, authority, user, password);
    }

    /** The NIS+ table context (users or groups) of the domain named by authority. */
    public default DirContext getNisPlusContext(String authority, String context) throws NamingException
    {
        return NisPlusCtx.getContext(authority, context);
    }

    /** The server's naming context of a security realm, by its path in the name space. */
    public default DirContext getSecurityContext(String path) throws NamingException
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.rt.jndi.AgInitCtxFactory");
        env.put("SilverStream Server", this);
        return (DirContext)new InitialDirContext(env).lookup(path);
    }
}
