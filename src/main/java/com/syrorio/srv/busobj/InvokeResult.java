package com.syrorio.srv.busobj;

import com.syrorio.shr.mime.MimeType;

import java.io.Serializable;

/**
 * Contains the results of a servlet, JSP, CGI, or DSO invocation.
 */
public interface InvokeResult
{
	/**
	 * Returns a serializable version of the result.
	 */
	Serializable getResult();
	
    /**
     * Return the MIME type of the results.
     */
    MimeType getResultMimeType();
	
	/**
	 * The ClassLoader associated with the service invocation.
	 * @return ClassLoader
	 */
	ClassLoader getClassLoader();
}
