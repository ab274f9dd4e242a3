package com.syrorio.srv.resources;

/**
 * A class representing the state when the ssl transport is required
 */
public class SSLTransportRequiredException extends java.lang.Exception
{

  /**
   * Constructor
   */
  public SSLTransportRequiredException()
  {
    // With no detail message, getMessage returns null.
    super();
  }

  /**
   * Constructor
   * @param msg Detail message
   */
  public SSLTransportRequiredException( String msg )
  {
    super(msg);
  }

}
