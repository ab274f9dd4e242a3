package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srv.ambry.AmbryException;

/**
 * Exception for agent errors. Every constructor passes its arguments straight to AmbryException.
 */
public class AgentException extends AmbryException {
   public AgentException(String arg) {
      super(arg);
   }
   public AgentException () {
      super();
   }

   /**
    * Constructs an AgentException containing a source exception
    * and additional message parameters.
    * @param source Source exception
    * @param arg Additional message parameters
    */
   public AgentException (Throwable source, String arg) {
      // arg is handed on as given, together with the source exception.
      super (source, arg);
   }

   /**
    * Identify a resource entry to the exception.
    * @param rm Resource manager for the message text.
    * @param e Message ID.
    */
   public AgentException(AgoRsrcMgr rm, int e) {
      // There is no source exception and no substitution arguments. The text comes only from
      // message id e in rm.
      this (null, rm, e, null, null);
   }

   /**
    * Constructs an AgentException containing a source exception,
    * Resource ID, and additional message subsituation parameters.
    * @param source Source exception
    * @param rm Resource manager for the message text.
    * @param e Message ID.
    * @param a1 additional message token substitution argument.
    * @param a2 additional message token substitution argument.
    */
   public AgentException(Throwable source, AgoRsrcMgr rm, int e,
                         String a1, String a2) {
      super(source, rm, e, a1, a2);
   }
}
