/*
 * Signals POP3 client failures the same way: a numeric message id, an optional cause and up to two
 * text arguments, all passed on to AgoInternetClientException, with null filled in for any part
 * left out.
 */
package com.syrorio.srv.mail;

/**
 * POP3 client sending exceptions
 * @see AgoPOP3Client
 */
public class AgoPOP3ClientException extends AgoInternetClientException
{
  public AgoPOP3ClientException(int messageid)
  {
	this(null, messageid);
  }
  
  public AgoPOP3ClientException(int messageid, String arg1)
  {
	// AgoPOP3Client uses this form to pass the server's last reply line as the one argument, so
	// the reply text stays with the error.
	this(null, messageid, arg1, null);
  }
  
  public AgoPOP3ClientException(int messageid, String arg1, String arg2)
  {
	this(null, messageid, arg1, arg2);
  }
  
  public AgoPOP3ClientException(Throwable previousexception, int messageid)
  {
	super(previousexception, messageid, null, null);
  }
  
  public AgoPOP3ClientException(Throwable previousexception, int messageid, String arg1)
  {
	super(previousexception, messageid, arg1, null);
  }
  
  public AgoPOP3ClientException(Throwable previousexception, int messageid, String arg1, String arg2)
  {
	super(previousexception, messageid, arg1, arg2);
  }
}
