package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.srv.api.AgiHttpd;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CannotProceedException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.NamingManager;

/**
 * Root of the NIS+ servers. Its children are the servers listed in the com.syrorio.srv.NisPlusServers
 * property. Looking one up passes that server on as the NisPlus Authority.
 */
public class NisPlusCtx extends AgCtx
{
    /**
     * These names are passed to getContext as the sub-context by the users and groups contexts.
     */
    public static String    USER_CONTEXT    = "passwd.org_dir";
    public static String    GROUP_CONTEXT   = "groups_dir";


    // OVERRIDDEN METHODS.
    protected Object
    lookup_Ex(String a_sName)   throws NamingException
    {
        AgNameClassTuple    nct;
        String              sServer, sUnescapedName;
        Hashtable           hEnv_Ex;

        // Args in URL need to be unescaped before the lookup.
        sUnescapedName  = AgoHTTPHelper.unescape(a_sName);
        nct             = lookup_nct(sUnescapedName, true);
        sServer         = nct.getName();
        hEnv_Ex         = new Hashtable();
        // The users and groups contexts read the server from this same key.
        hEnv_Ex.put("NisPlus Authority", sServer);
        return lookup_Ex(sServer, hEnv_Ex, nct);
    }   // lookup_Ex()

    protected Enumeration
    enumerateChildren()
    {
        Vector          vChildren       = new Vector();
        AgiHttpd        server          = (AgiHttpd)m_Env.get("SilverStream Server");
        // A null result, as when the property is not set, gives an empty enumeration.
        String          sList[]         = server.getProperties().getStringArray(
                                            server,
                                            "com.syrorio.srv.NisPlusServers",
                                            null);

        if (sList != null)
        {
            for (int ii=0; ii<sList.length; ii++)
            {
                vChildren.addElement(sList[ii]);
            }
        }
        return vChildren.elements();
    }   // enumerateChildren()


    // STATIC UTLITY FUNCTIONS.
    public static DirContext
    getContext(String a_sAuth, String a_sSubContext) throws NamingException
    {
        Hashtable   env;
        DirContext  ctx;

        ctx = null;
        try
        {
            // Go through the installed naming manager when one exists;
            // otherwise build the NIS+ context directly.
            if (NamingManager.hasInitialContextFactoryBuilder())
            {
                CannotProceedException  eCPE;
                String                  resObj;

                // We're trying to provide a url reference so that JNDI can
                // attempt to dynamically load the necessary Context.
                eCPE = new CannotProceedException();
                resObj = new StringBuffer().append("nisplus://").append(
                  a_sAuth).toString();
                eCPE.setResolvedObj(new Reference("javax.naming.Context",
                  new StringRefAddr("URL", resObj)));
                // The reference is resolved from its URL address. A result that is not a
                // DirContext throws ClassCastException.
                ctx = (DirContext)NamingManager.getContinuationContext(eCPE);
            }
            else
            {
                env = new Hashtable();
                // This path needs the NIS+ provider class on the classpath.
                env.put("java.naming.factory.initial",
                  "com.sun.jndi.nisplus.NisPlusCtxFactory");
                env.put("java.naming.provider.url", new StringBuffer().append(
                  "nisplus://").append(a_sAuth).toString());
                ctx = new InitialDirContext(env);
            }
            if (a_sSubContext != null)
            {
                DirContext  newCtx;

                // The root context is closed once the sub-context is obtained, so only one open
                // context is returned. The caller owns it and must close it.
                newCtx  = (DirContext)ctx.lookup(a_sSubContext);
                closeContext(ctx);
                ctx = newCtx;
            }
            return ctx;
        }
        catch (NamingException e)
        {
            // Closes whatever was opened before the failure and rethrows. ctx is still null if
            // creating it failed.
            closeContext(ctx);
            ctx = null;
            throw e;
        }
    }   // getContext()

}   // class NisPlusCtx
