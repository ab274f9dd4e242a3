/*
 * Exception type whose two constructors pass a message, and optionally a cause, to AmbryException.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.ambry.AmbryException;

public class PvMailException extends AmbryException 
{
	public PvMailException(String reason)
	{
		super(reason);
	}

	public PvMailException(Throwable parent, String message)
	{
		super(parent, message);
	}
}
