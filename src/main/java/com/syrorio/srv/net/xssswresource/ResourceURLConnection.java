package com.syrorio.srv.net.xssswresource;

import com.syrorio.srv.api.AgiWarContentsHelper;
import com.syrorio.srv.resources.AgWarResource;
import com.syrorio.srv.resources.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This class represents a connection to a AgWarResource as specified by the
 * URL.
 */
class ResourceURLConnection extends URLConnection {
	private URL m_url = null;
	private Handler m_handler = null;

	/**
	 * Creates a connection when given a URL and a handler.
	 */
	ResourceURLConnection(final URL url, final Handler handler) throws IOException {
		super(url);
		m_url = url;
		m_handler = handler;
	}

	/**
	 * Connects.
	 */
	@Override
	public void connect() throws IOException {

	}

	@Override
	public InputStream getInputStream() {

		Resource resource = m_handler.getResource();
		// Null once the lock was broken or released, so no stream is given.
		if (resource == null)
			return null;

		AgiWarContentsHelper warContentsHelper = ((AgWarResource)resource).getWarContentsHelper();

		String path = m_url.getFile();
		if (path == null)
			return null;
		int bang = path.indexOf("!");
		if (bang == -1)
			return null;
		// Skips the "!" and the slash after it, e.g. "/db/app.war!/WEB-INF/x.xml" gives
		// "WEB-INF/x.xml".
		path = path.substring(bang + 2);
		return warContentsHelper.getResourceAsStream(path);
	}

	/**
	 * Gets last modified time.
	 */
	@Override
	public long getLastModified() {

		Resource resource = m_handler.getResource();
		if(resource == null){
			// -1 marks the time as unknown once the resource is gone.
			return -1;
		}
		return ((AgWarResource)resource).getDeployedTime();


	}

	/**
	 * Gets Mime type.
	 */
	@Override
	public String getContentType() {

		Resource resource = m_handler.getResource();
		if (resource == null)
			return null;

		String path = m_url.getFile();
		if (path == null)
			return null;

		return ((AgWarResource)resource).getMimeType(path);
	}

	/**
	 * Gets content length.
	 */
	@Override
	public int getContentLength() {
		// The length is never known in advance, so -1 is always reported.
		return -1;
	}
}
