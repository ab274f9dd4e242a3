/*
 * Exception for SMTP sending errors, carrying an integer message id, up to two text arguments and
 * an optional cause. Constructors without a cause pass null for it and missing arguments are
 * filled with null, so every form ends in the four-argument base constructor.
 */
package com.syrorio.srv.mail;

public class AgoSMTPSenderException extends AgoInternetClientException
{
	public AgoSMTPSenderException(int messageid)
	{
		this(null, messageid);
	}
	public AgoSMTPSenderException(int messageid, String arg1)
	{
		this(null, messageid, arg1, null);
	}
	public AgoSMTPSenderException(int messageid, String arg1, String arg2)
	{
		this(null, messageid, arg1, arg2);
	}

	public AgoSMTPSenderException(Throwable previousexception, int messageid)
	{
		super(previousexception, messageid, null, null);
	}
	public AgoSMTPSenderException(Throwable previousexception, int messageid, String arg1)
	{
		super(previousexception, messageid, arg1, null);
	}
	public AgoSMTPSenderException(Throwable previousexception, int messageid, String arg1, String arg2)
	{
		super(previousexception, messageid, arg1, arg2);
	}
}
