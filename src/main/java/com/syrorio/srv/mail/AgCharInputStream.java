package com.syrorio.srv.mail;

/**
 * This interface describes a source of characters read one at a time.
 */
public interface AgCharInputStream
{
	/**
	 * Reads a single character from the underlying source.
	 *
	 * @return  character read from the underlying source.
	 */
	public abstract int read();
}// end AgCharInputStream//
