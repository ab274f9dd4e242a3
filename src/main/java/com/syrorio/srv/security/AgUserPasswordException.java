package com.syrorio.srv.security;

/**
 * This is the class that handles exceptions raised by the password authentication
 * methods.
 *
 */

public class AgUserPasswordException extends Exception
{
  public boolean isSysError;
  public String sysErrorMsg;


  /**
   * Constructor for the user password change system exception.
   *
   */

  public AgUserPasswordException()
  {
    super();

    isSysError = false;
    sysErrorMsg = null;
  }


  /**
   * Constructor for the user password change exception when internal error.
   *
   * @param sysMsg a system exception message; not suitable for sending to client
   */

  public AgUserPasswordException(String sysMsg)
  {
    super();

    // isSysError separates internal failures from ordinary password errors. sysErrorMsg is for the
    // server side, never the client.
    isSysError = true;
    sysErrorMsg = sysMsg;
  }
}
