/*
 * Unchecked factory failure that either carries its own message or wraps a root cause whose
 * message it reports instead.
 */
package com.syrorio.srv.rm;

public class ConnectionFactoryException extends RuntimeException {

	private Throwable m_root;
	
	public ConnectionFactoryException(String msg) {
		super(msg);
	}

	public ConnectionFactoryException(Throwable root) {
		m_root = root;
	}

	public String getMessage() {
		if (null != m_root)
			return m_root.getMessage();
		return super.getMessage();
	}
}
