/*
 * Resolves three built-in names of the component context: UserTransaction, HandleDelegate and ORB.
 * Every other name goes to AgCtx. UserTransaction depends on the calling thread's java:comp/env
 * metadata, and HandleDelegate depends on the calling thread's class loader.
 */
package com.syrorio.srv.jndi;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiHttpd;

import javax.ejb.spi.HandleDelegate;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * JavaCompCtx - the javaComp context.
 */
public class JavaCompCtx extends AgCtx {


        protected Object lookup_Ex(String name) throws NamingException {

                // Need to handle the various bindings...
                Object retObj = null;

                // The user transaction...
                if (name.equals("UserTransaction")) {
                        AgMetaData envMeta = AmbryThread.getJavaCompEnvMeta();
                        // The name is exposed only when the thread has env metadata with
                        // SupportsUserTransaction true. A missing property counts as false, so
                        // both cases throw NameNotFoundException.
                        if (envMeta == null || !envMeta.getBooleanValue("SupportsUserTransaction", false)) {
                                throw new NameNotFoundException(
                                        JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND, name, null));
                        }
                        // The server object comes from this context's environment and must
                        // implement AgiHttpd, or the cast fails.
                        AgiHttpd server = (AgiHttpd) m_Env.get("SilverStream Server");
                        retObj = server.getUserTransaction();
                } else if (name.equals("HandleDelegate")) {
                        Class cls = null;
                        String handleDelegateClass = "com.syrorio.rt.ejb.AgoEJBHandleDelegate";
                        // The delegate class is loaded and initialized through the thread's
                        // context class loader, and each lookup creates a new instance.
                        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
                        try {
                                cls = Class.forName(handleDelegateClass, true, ldr);
                                retObj = (HandleDelegate) cls.newInstance();
                        } catch (Exception ex) {
                                ex.printStackTrace();
                                throw new NamingException(ex.getMessage());
                        }
                }

                // ORB - for CORBA client
                else if (name.equals("ORB")) {
                        // Returns at once, unlike the other branches, which go through retObj.
                        return AgoOrbSingleton.getOrbSingleton().getOrb();
                }
                // Not one of our own bindings so we pass it up to the super class to resolve.
                else {
                        retObj = super.lookup_Ex(name);
                }

                return retObj;

        }
}
