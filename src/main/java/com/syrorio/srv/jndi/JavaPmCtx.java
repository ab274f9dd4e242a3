package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.srv.api.AgiHttpd;

import javax.naming.NamingException;

/**
 * JavaPmCtx - context that resolves the TransactionManager binding.
 */
public class JavaPmCtx extends AgCtx {

  protected Object lookup_Ex(String name) throws NamingException {

    // Need to handle the various bindings...
    Object retObj = null;

    // Only TransactionManager is resolved here, from the server object in the environment. Other
    // names go to the superclass.
    if (name.equals("TransactionManager")) {
      AgiHttpd server = (AgiHttpd) m_Env.get("SilverStream Server");
      retObj = server.getTransactionManager();
    } else {
      retObj = super.lookup_Ex(name);
    }

    return retObj;
  }
}
