package com.syrorio.srv.resources;

/**
 * An exception thrown (actually runtime exception) when an Initializer class is having a problem.
 *
 */

public class HolderInitException extends RuntimeException
	{
	/**
	 * Constructs an exception with a specified message.
	 *
	 * @param  message	 The exception message.
	 */
	public HolderInitException(String message)
		{
		// Unchecked, so it passes through methods that do not declare it.
		super(message);
		}
	}
