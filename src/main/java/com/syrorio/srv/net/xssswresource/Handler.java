/*
 * Resolves a URL of the form /db/path!/entry to a WAR resource in the named database's resource
 * tree, locks it for this handler, and returns a ResourceURLConnection that reads the resource
 * back through getResource. m_resource holds the locked resource until a lock break clears it or
 * releaseResource or finalization unlocks it. URL, cast and database failures reach the caller as
 * IOExceptions built from XSSSWRsrc messages.
 */
package com.syrorio.srv.net.xssswresource;

import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.resources.AgWarResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourceLocker;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler implements ResourceLocker {
	private Resource m_resource = null;
	private String m_resourcePath = null;

	/**
	 * Makes a connection.
	 */
	@Override
	public URLConnection openConnection(final URL url) throws IOException {

		String file = url.getFile();

		// remove the "!" suffix; it is required.

		int bang = -1;
		bang = file.indexOf("!");

		// The part after "!" names the entry inside the resource and is read later by the
		// connection, so only the part before it is resolved here.
		if (bang == -1)
			throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.INVALID_URL, url.toString(), null));

		file = file.substring(0, bang);

		// parse the database name.
		int slash = -1;
		// Searching from index 1 skips the leading slash: "/shop/app.war" gives slash 5 and db
		// "shop".
		slash = file.indexOf("/", 1);

		if (slash == -1)
			throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.INVALID_URL, url.toString(), null));

		final String db = file.substring(1, slash);
		try {
			AmbryWebbase wb = AgWebbaseMgr.lookup(db);
			HTTPResource root = (HTTPResource)wb.getRootResource();
			// The full path, including the database segment, is looked up from the root, and a
			// failure of either cast becomes PROTOCOL_NOT_SUPPORTED.
			m_resource = (AgWarResource) HTTPResource.lookupResource(root, file);
			if(!m_resource.lock(this)){
				throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.RESOURCE_LOCK_FAILED, file, null));
			}
			m_resourcePath = file;
		} catch (ClassCastException ex) {
			throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.PROTOCOL_NOT_SUPPORTED, file, null));
		} catch (DBXFailedInitialization ex) {
			throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.DATABASE_ERROR, file, ex.getMessage()));
		} catch (DBXFailedToConnect ex) {
			throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.DATABASE_ERROR, file, ex.getMessage()));
		} catch (AmbryInternalException ex) {
			throw new IOException(XSSSWRsrc.getIC().buildMessage(XSSSWRsrc.DATABASE_ERROR, file, ex.getMessage()));
		}
		return new ResourceURLConnection(url, this);
	}

	/**
	 * Gets resource.
	 */
	Resource getResource() {
		return m_resource;
	}

	public synchronized void notifyResourceLockBreak(Resource resource) {
		// Keeps a path already recorded by openConnection and fills it from the resource only if
		// none was set.
		if(m_resourcePath == null)
			m_resourcePath = ((AgWarResource)resource).getURL();
		m_resource = null;
	}

	/**
	 * Releases resource.
	 */
	protected synchronized void releaseResource() {
		// The null check lets release run after a lock break, or twice, without unlocking again.
		if (m_resource != null) {
			m_resource.unlock(this);
			m_resource = null;
		}
	}

	/**
	 * Finalizes object.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (m_resource != null)
			m_resource.unlock(this);
	}
}
