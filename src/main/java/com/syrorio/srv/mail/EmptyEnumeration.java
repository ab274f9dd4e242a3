package com.syrorio.srv.mail;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class provides a no-content, i.e., empty, object that
 * responds correctly to methods on the standard Java Enumeration
 * interface methods. Calling hasMoreElements always returns
 * false.
 */
public class EmptyEnumeration implements Enumeration
{
	/**
	 * This method always returns false because it has no contents as this is
	 * an empty enumeration object.
	 * @return Boolean false.
	 */
	public boolean hasMoreElements() { return false; }

	/**
	 * This method always throws an exception because this empty
	 * enumeration object contains no elements, never returning them.
	 * @throws NoSuchElementException Always.
	 */
	public Object nextElement() { throw new NoSuchElementException(); }
}
