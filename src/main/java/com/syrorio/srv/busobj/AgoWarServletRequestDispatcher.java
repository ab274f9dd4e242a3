package com.syrorio.srv.busobj;

import com.syrorio.srv.resources.AgWarResolver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * An implementation of RequestDispatcher which handles dispatching
 * to a servlet that is part of a WAR file.
 */
public class AgoWarServletRequestDispatcher extends AgoWarRequestDispatcher
{

	private AgoWebApplication	m_webApplication = null;
	private String				m_servletPath = null;
	private AgWarResolver		m_resolver = null;
	private AgoWarServletContext m_context = null;

	/**
	 * The dispatcher always targets the servlet context of the given web application and uses the
	 * resolver for the filter chain.
	 */
	public AgoWarServletRequestDispatcher(AgoWebApplication webApplication,
										  String uriPath, String servletPath,
										  String pathInfo, AgWarResolver resolver,
										  boolean isLookupByName)
	{
		super(webApplication.getServer(), uriPath, servletPath, pathInfo, webApplication.getServletContext(), isLookupByName);
		m_webApplication = webApplication;
		m_context = (AgoWarServletContext)webApplication.getServletContext();
		m_servletPath = servletPath;
		m_resolver = resolver;
	}

	protected void dispatch(ServletRequest request, 
							ServletResponse response)
		throws ServletException, IOException
	{
		if (webappDebug(2))
			dp("dispatch(): Dispatching to servlet " + m_servletPath + " in " + m_webApplication.getWebappName());

		Thread thread = Thread.currentThread();

		/*
		 * Set the ClassLoader of the servlet context as the ClassLoader
		 * of the current thread so that classes are loaded through it.
		 * Save the old ClassLoader so that it can be restored at the
		 * end of the call.
		 */
		ClassLoader savedClassLoader = thread.getContextClassLoader();

		try
		{
			// Classes loaded by the servlet and its filters resolve through the web application's
			// loader, not the server's.
			ClassLoader contextClassLoader = m_context.getClassLoader();
			thread.setContextClassLoader(contextClassLoader);

			AgoFilterChain chain = new AgoFilterChain(m_webApplication, null, m_resolver);
			chain.doFilter(request, response, false);
		}
        finally
        {
			// Restored in finally, so a thrown ServletException or IOException does not leave the
			// thread on the web application's loader.
			thread.setContextClassLoader(savedClassLoader);
        }
	}

	/*
	 * Debug output helper
	 */ 
	private static void dp(String msg)
	{
		System.out.println("AgoWarServletRequestDispatcher." + msg);
	}
}
