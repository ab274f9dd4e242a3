/*
 * Checked exception that carries only the message passed to it.
 */
package com.syrorio.srv.resources;

public class UnknownResourceException extends java.lang.Exception
{
  public UnknownResourceException(String msg)
  {
    super(msg);
  }
}
