package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgiParentedException;

import java.util.Locale;

/**
 * An exception that signals a problem setting up the environment to run
 * user code.
 *
 */

class EnvironmentSetupException extends Exception implements AgiParentedException
	{

/**
 * The parent exception.
 */

private Exception m_exception = null;	// Parent exception


/**
 * constructor
 *
 * @param ex parent exception.
 */

   public EnvironmentSetupException(Exception ex)
	{
	// A null parent is allowed. getExceptionParent then returns null, which ends parent-chain
	// walks such as the one in ErrorLogResource.get.
	m_exception = ex;
	}


/**
 * Returns the parent exception.
 *
 * @return the parent exception.
 */

   public Throwable getExceptionParent()
	{
	return m_exception;
	}

	public String getMessage(Locale locale)
	{
		// Fixed text: the locale argument is ignored.
		return "Unable to setup environment for running user code.";
	}
	}
