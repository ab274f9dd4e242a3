/*
 * Raised when a server handler cannot be initialized or cloned. Each constructor passes its
 * arguments unchanged to AgoException: a message, a cause with a message, or a resource manager
 * message number, optionally with a cause and two arguments.
 */
package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

public class ServerHandlerInitException extends AgoException
{
	public ServerHandlerInitException (String msg)
	{
		super(msg);
	}

	public ServerHandlerInitException (Throwable parent, String message)
	{
		super(parent, message);
	}

	public ServerHandlerInitException(AgoRsrcMgr rm, int msgnum)
	{
		super(rm, msgnum);
	}

	public ServerHandlerInitException(Throwable parent, AgoRsrcMgr rm, int msgnum, String a1, String a2)
	{
		super(parent, rm, msgnum, a1, a2);
	}
}
