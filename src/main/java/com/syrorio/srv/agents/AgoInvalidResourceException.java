/*
 * Checked exception carrying only a message, for an invalid resource.
 */
package com.syrorio.srv.agents;

public class AgoInvalidResourceException extends Exception {
   public AgoInvalidResourceException (String msg) {
      super(msg);
   }
}
