package com.syrorio.srv.resources;

import javax.servlet.ServletException;

/**
 * Has no message or cause. Only the type tells the caller the resource was missing.
 */
public class AgWarResourceNotFoundException
	extends ServletException
{

	public AgWarResourceNotFoundException(
	) 
	{
		super();

	} // end of default constructor

} // end
