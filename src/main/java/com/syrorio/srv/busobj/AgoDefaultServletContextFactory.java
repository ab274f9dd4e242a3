/*
 * Lazily creates one shared AgoServletContext from the first server passed. Later calls return
 * that same context whatever server they pass, and synchronization keeps concurrent first calls to
 * a single creation.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.http.httpd;

public class AgoDefaultServletContextFactory
{
    
    private static AgoServletContext m_servletContext = null;

    
    public static synchronized AgoServletContext getDefaultServletContext(httpd server)
    {
	if (m_servletContext == null)
	{ 
	    m_servletContext = new AgoServletContext(server);
	}
	return m_servletContext;
    }

}
