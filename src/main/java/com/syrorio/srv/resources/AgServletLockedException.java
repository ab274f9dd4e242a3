/*
 * Checked exception that carries only a message and can be constructed only within this package.
 */
package com.syrorio.srv.resources;

public class AgServletLockedException extends Exception
{
	AgServletLockedException(String msg) 
	{
		super(msg);
	}
}
