/*
 * Checked exception carrying only a message, for an unknown resource.
 */
package com.syrorio.srv.agents;

public class AgoUnknownResourceException extends Exception {
   public AgoUnknownResourceException (String msg) {
      super(msg);
   }
}
