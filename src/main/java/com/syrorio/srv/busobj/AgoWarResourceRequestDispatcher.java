/*
 * Dispatcher whose target is a resource named by a resolver. dispatch() builds a new filter chain
 * from the web application and the resolver and passes the request and reply down it, with false
 * as the third argument.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.resources.AgWarResolver;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class AgoWarResourceRequestDispatcher extends AgoWarRequestDispatcher {

	/**
	 * The resolver's resource name becomes the servlet path, which forward sets on the request
	 * when the dispatcher is not looked up by name.
	 */
	public AgoWarResourceRequestDispatcher(AgoWebApplication webApplication, AgWarResolver resolver, boolean isLookupByName) {
		super(webApplication.getServer(),resolver.getResourceName(),webApplication.getServletContext(),isLookupByName);
		m_webApplication = webApplication;
		m_resolver = resolver;
	}

	private AgoWebApplication m_webApplication = null;
	private AgWarResolver m_resolver = null;

	protected void dispatch(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		String resourceName = m_resolver.getResourceName();
		if (webappDebug(2)) {
			dp("dispatch(): Dispatching to resource " + resourceName + " in " + m_webApplication.getWebappName());
		}
		if (resourceName != null && (resourceName.charAt(0) == '/')) {
			resourceName = resourceName.substring(1);
		}

		// a new filter chain for the target resource
		AgoFilterChain chain = new AgoFilterChain(m_webApplication, null, m_resolver);

		chain.doFilter(request,response,false);

	}

	/**
	 * Prefixes the class name so messages read like the "Class.method()" form the base class
	 * prints.
	 */
	private static void dp(String string) {
		System.out.println("AgoWarResourceRequestDispatcher." + string);
	}
}
