/*
 * Walks the caller's array of listener names in order without copying it, so changes made to that
 * array show through.
 */
package com.syrorio.srv.busobj;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An implementation of Enumeration that returns a list
 * of listener names.
 */
class ListenerNameEnumeration implements Enumeration
{
	private String names[];
	private int i = -1;

	ListenerNameEnumeration(String values[])
	{
	    names = values;
	    i = 0;
	}

	public boolean hasMoreElements()
	{    
		return (i < names.length);
	}

	public Object nextElement()
	{
		try
		{
			// Reading past the end turns the index error into NoSuchElementException; the index is
			// still advanced.
			return names[i ++];
		}
		catch (ArrayIndexOutOfBoundsException x)
		{
			throw new NoSuchElementException();
		}
	}
}
