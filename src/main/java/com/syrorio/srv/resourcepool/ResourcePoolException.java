/*
 * Checked base exception that keeps its own message and root cause. getMessage returns the stored
 * message first, then the root cause's message, and otherwise null.
 */
package com.syrorio.srv.resourcepool;

public class ResourcePoolException extends Exception {

	public ResourcePoolException() {
	}

	public ResourcePoolException(Throwable root) {
		m_rootException = root;
	}

	public ResourcePoolException(String msg) {
		m_msg = msg;
	}

	public ResourcePoolException(String msg, Throwable root) {
		m_msg = msg;
		m_rootException = root;
	}

	public Throwable getRootException() {
		return (m_rootException);
	}

	public String getMessage() {
		if(null != m_msg) {
			return (m_msg);
		} else if (null != m_rootException) {
			return (m_rootException.getMessage());
		} else {
			return (null);
		}
	}

	/**
	 * The root is never passed to the superclass, so getCause returns null; callers must use
	 * getRootException instead.
	 */
	private Throwable m_rootException;

	private String m_msg;

}
