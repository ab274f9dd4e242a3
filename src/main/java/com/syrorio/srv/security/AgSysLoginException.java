package com.syrorio.srv.security;

import javax.security.auth.login.LoginException;

/**
 * This is the security exception sub-class that returns a generic system
 * unknown error condition that could be returned to the client.  The client
 * should disregard this information and replace with an authentication
 * failure exception with the same context message.
 *
 */

public class AgSysLoginException extends LoginException
{
  /**
   * Constructor for system exceptions with no associated message.
   *
   */

  public AgSysLoginException()
  {
    super();
  }


  /**
   * Constructor for the system exception.
   *
   * @param sysMsg a system exception message; not suitable for sending to client
   */

  public AgSysLoginException(String sysMsg)
  {
    // The message is meant for server-side use. By the class contract, the client substitutes an
    // authentication failure carrying the same context message.
    super(sysMsg);
  }
}
