/*
 * Holds the settings of one deployed web application, all given once to the constructor and read
 * back through getters; nothing here changes them later. Other classes read from it:
 * AgoWarServletRequestDispatcher takes its server, servlet context and name, and
 * AgoWarServletExecutor reaches its resource references to set up a servlet invocation context.
 * Each getter returns the stored object itself, not a copy, and no argument is checked, so a null
 * passed in is simply returned as null.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiWarContentsHelper;
import com.syrorio.srv.compctx.AgResourceReferences;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgWarFilesystemHelper;
import com.syrorio.srv.resources.AgWarResourceCache;

import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Stores information about a particular web application.
 */
public class AgoWebApplication
{
	/**
	 * Server this application runs under; the request dispatcher hands it to its superclass.
	 */
	private httpd					m_server = null;

	// Web application unique name
     private String					m_webappName = null;

	// Servlet context
     private ServletContext			m_servletContext = null;

	// Maps from a path (e.g., "/disp/*") or extension (e.g., "*.jsp")
     private Map						m_urlPathMappings = null;
     private Map						m_urlExtensionMappings = null;

	// Maps from a path to a resource (no wildcards)
     private Map						m_urlExactMappings = null;

	// Maps from an aliased path (e.g. /WEB-INF/reallyprivate.jsp) to an
	// exact path (e.g. /WEB-INF/private.jsp)
     private Map						m_structureMappings = null;

	// List of welcome files (e.g., index.html)
     private String []					m_welcomeFiles = null;

	// Name of the default servlet
     private String					m_defaultServlet = null;

	// Global role names
     private List					m_globalRoleNames = null;

	// Descriptor-specific attributes
     private AgResourceReferences	m_resourceReferences = null;
     /**
      * Per-application helpers for cached WAR resources, WAR contents and the WAR on the file
      * system; only the constructor sets them.
      */
     private AgWarResourceCache		m_warResourceCache = null;
     private AgiWarContentsHelper	m_warContentsHelper = null;
     private AgWarFilesystemHelper	m_warFilesystemHelper = null;
     private String					m_compileClasspath = null;

	/**
	 * Stores every value unchanged; the four maps are raw types, so their key and value types are
	 * up to the caller and are not checked here.
	 */
	public AgoWebApplication(httpd					server,
							 String					webappName,
							 ServletContext			servletContext,

							 Map						urlPathMappings,
							 Map						urlExtensionMappings,

							 Map						urlExactMappings,
							 Map						structureMappings,

							 String []					welcomeFiles,
							 String						defaultServlet,

							 List						globalRoleNames,
							 AgResourceReferences		resourceReferences,

							 AgWarResourceCache			warResourceCache,
							 AgiWarContentsHelper		warContentsHelper,
							 AgWarFilesystemHelper		warFilesystemHelper,
							 String						compileClasspath)
	{
		m_server			  = server;
		m_webappName		  = webappName;
		m_servletContext	  = servletContext;

		m_urlPathMappings	  = urlPathMappings;
		m_urlExtensionMappings = urlExtensionMappings;

		m_urlExactMappings	  = urlExactMappings;
		m_structureMappings	  = structureMappings;

		m_welcomeFiles		  = welcomeFiles;
		m_defaultServlet	  = defaultServlet;

		m_globalRoleNames	  = globalRoleNames;
		m_resourceReferences  = resourceReferences;

		m_warResourceCache	  = warResourceCache;
		m_warContentsHelper   = warContentsHelper;
		m_warFilesystemHelper = warFilesystemHelper;
		m_compileClasspath	  = compileClasspath;
	}

	public httpd getServer()
	{
		return m_server;
	}

	public String getWebappName()
	{
		return m_webappName;
	}

	public ServletContext getServletContext()
	{
		// AgoWarServletRequestDispatcher casts this value to AgoWarServletContext, so a context of
		// any other type fails there with ClassCastException.
		return m_servletContext;
	}

	public Map getUrlPathMappings()
	{
		return m_urlPathMappings;
	}

	public Map getUrlExtensionMappings()
	{
		return m_urlExtensionMappings;
	}

	public Map getUrlExactMappings()
	{
		return m_urlExactMappings;
	}

	public Map getStructureMappings()
	{
		return m_structureMappings;
	}

	public String [] getWelcomeFiles()
	{
		// Returns the array itself, so a caller that writes into it changes the welcome list seen
		// by every other holder of this object.
		return m_welcomeFiles;
	}

	public String getDefaultServlet()
	{
		return m_defaultServlet;
	}

	public List getGlobalRoleNames()
	{
		return m_globalRoleNames;
	}

	public AgResourceReferences getResourceReferences()
	{
		// AgoWarServletExecutor reaches this through the servlet context's web application and
		// uses it to create the invocation context on a background servlet thread.
		return m_resourceReferences;
	}

	public AgWarResourceCache getWarResourceCache()
	{
		return m_warResourceCache;
	}

	public AgiWarContentsHelper getWarContentsHelper()
	{
		return m_warContentsHelper;
	}

	public AgWarFilesystemHelper getWarFilesystemHelper()
	{
		return m_warFilesystemHelper;
	}

	public String getCompileClasspath()
	{
		return m_compileClasspath;
	}
}
