/*
 * Signals that a named value's object could not be moved off a dirty loader; obj must be non-null.
 */
package com.syrorio.srv.cl;

import com.syrorio.rt.util.AgoApplicationException;

public class AgoClassReloadedException extends AgoApplicationException
{
	public AgoClassReloadedException(Throwable parent, String valuename, Object obj)
	{
		super(parent, com.syrorio.srv.cl.ClRsrc.getIC(), 0,
			valuename, obj.getClass().getName());
	}
}
