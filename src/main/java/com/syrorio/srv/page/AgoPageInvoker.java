package com.syrorio.srv.page;

import com.syrorio.shr.http.HttpCacheControl;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.page.AgoPageWrapperException;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgoHttpReplyEvent;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.resources.AgDynamicPageResource;

import java.io.IOException;

/**
 * Page Invoker will do the page function that
 * manages the services of the page in temporally correct sequence.
 */

public class AgoPageInvoker {

	public static Reply invokePage(Request req, AgDynamicPageResource resource) throws Exception {

		HttpCacheControl CACHE_CONTROL_NOCACHE = null;
		HttpTokenList PRAGMA_NOCACHE = null;

		CACHE_CONTROL_NOCACHE = HttpFactory.makeCacheControl();
		CACHE_CONTROL_NOCACHE.setNoCache();

		String nocache[] = { "no-cache" };
		PRAGMA_NOCACHE = HttpFactory.makeStringList(nocache);


		AgpPage page = null;

		// Set the context classloader to the resource's classloader

		ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();
		ClassLoader cl = resource.getClassLoader();
		// Set before any page code runs; the outer finally restores the original loader even when
		// the page fails.
		Thread.currentThread().setContextClassLoader(cl);


		AgiSession sess = req.getClient().getSession();

		AgiServer server = sess.getAgiServer();

		String dbname = resource.getWebbase().getDBName();
		AgoHttpRequestEvent rqev = (AgoHttpRequestEvent) req.getServletRequest(server.getServletInvoker(), dbname);

		// The reply starts as 200; the page can change it through rpev.
		Reply rep = req.makeReply(200);
		AgoHttpReplyEvent rpev = (AgoHttpReplyEvent) rep.getServletResponse(req);

		try {

		/* get the session managed page instance */
			AgpPageManager pagemanager = (AgpPageManager) ((AgiSession) rqev.getSession()).getPageManager();
			page = pagemanager.getSessionManagedPage(resource);
				// Serializes requests that share this session-managed page instance.
				synchronized (page) {

				try {

					if (page != null) {

						// use the page's form data encoding for URL encoded form data
						String converter = page.getFormDataCharConverter();
						if (converter != null)
							rqev.setUrlEncoding(converter);

					}

					// default - don't allow caching
					rpev.setHeaderValue(Reply.H_CACHE_CONTROL, CACHE_CONTROL_NOCACHE);
					// An Expires value of 0 marks the reply as already expired.
					rpev.setHeaderValue(Reply.H_EXPIRES, HttpFactory.makeString("0"));

					// Pragma handler - HTTP 1.0 version of Cache-Control
					rpev.setHeaderValue(Reply.H_PRAGMA, PRAGMA_NOCACHE);

					// Output is buffered without limit until completeContent runs in the outer
					// finally.
					rpev.setBufferSizeInfinite(true);
					page.service(rqev, rpev);

				} catch (Exception e) {
					// Let the page handle its own internal exceptions.

					Exception ex = e;

					if (page != null) {

						if (ex instanceof AgoPageWrapperException) {
							// Unwrap so the page handles the underlying exception, not the
							// wrapper.
							ex = (Exception) ((AgoPageWrapperException) ex).getExceptionParent();
						}

						// An exception the page does not handle goes to the caller; both finally
						// blocks still run.
						if (!page.handlePageException(ex, rqev, rpev)) {
							throw ex; // let the caller handle it
						}
					}

				} finally {
					if (page != null) {
						// Runs after every service call, whether it succeeded or threw.
						page.afterService();
					}
				}

			}
		} finally {
			Thread.currentThread().setContextClassLoader(originalLoader);
			if (rpev != null) {
				try {
					// An IOException while completing is ignored, so the reply is still returned.
					rpev.completeContent();
				} catch (java.io.IOException ioe) {
				}
			}
		}

		return rpev.getReply();
	}
}
