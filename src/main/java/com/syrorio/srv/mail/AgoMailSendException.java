/*
 * Signals mail-sending failures as an AgoInternetClientException that carries a numeric message
 * id, an optional cause and up to two text arguments; every constructor ends in the superclass
 * four-argument constructor, which gets null for any part left out.
 */
package com.syrorio.srv.mail;

/**
 * Mail send exceptions
 * @see AgoMailSend
 */
public class AgoMailSendException extends AgoInternetClientException
{  
  public AgoMailSendException(int messageid)
  {
	// The null literal binds to the (Throwable, int) overload, because an int parameter cannot
	// take null, so the cause is simply absent.
	this(null, messageid);
  }
  
  public AgoMailSendException(int messageid, String arg1)
  {
	this(null, messageid, arg1, null);
  }
  
  public AgoMailSendException(int messageid, String arg1, String arg2)
  {
	this(null, messageid, arg1, arg2);
  }
  
  public AgoMailSendException(Throwable previousexception, int messageid)
  {
	super(previousexception, messageid, null, null);
  }
  
  public AgoMailSendException(Throwable previousexception, int messageid, String arg1)
  {
	super(previousexception, messageid, arg1, null);
  }
  
  public AgoMailSendException(Throwable previousexception, int messageid, String arg1, String arg2)
  {
	super(previousexception, messageid, arg1, arg2);
  }
}
