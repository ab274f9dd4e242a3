package com.syrorio.srv.page;

import com.syrorio.srv.busobj.AgoServletRequestDispatcher;
import com.syrorio.srv.resources.AgDynamicPageResource;
import com.syrorio.srv.resources.AgPageURLResource;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Dispatcher for dynamic page and page URL resources; it rejects include.
 */
public class AgoPageRequestDispatcher extends AgoServletRequestDispatcher {

	public AgoPageRequestDispatcher(final AgDynamicPageResource rsrc, final String uripath) {
		super(rsrc, uripath);
	}
	public AgoPageRequestDispatcher(final AgPageURLResource rsrc, final String uripath) {
		super(rsrc, uripath);
	}

	/**
	 * Process an include on a page. Includes are not supported for pages.
	 *
	 * @param servletReq  the original <code>ServletRequest</code>
		* object of the calling servlet page.
	 * @param servletResp  the original <code>ServletResponse</code>
		* object of the calling servlet page.
	 * @exception ServletException  always, since includes are not
		* supported for pages.
	 * @exception IOException  declared by the overridden method.
	 */
	@Override
	public void include(final ServletRequest servletReq, final ServletResponse servletResp) throws ServletException, IOException {
		// Every include on a page fails here, so callers cannot use include for page resources.
		throw new ServletException("Method include() not supported for pages");
	}
}
