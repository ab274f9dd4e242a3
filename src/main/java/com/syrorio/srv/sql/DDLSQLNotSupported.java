package com.syrorio.srv.sql;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Resource message making. Used to encapsulate a reference to a
 * resource bundle which contains a resource
 * to be displayed for the exception.
 */

public class DDLSQLNotSupported
	extends AgoException {

	public DDLSQLNotSupported() {
		super();
	}

	/**
	 * Message only, no cause.
	 */
	public DDLSQLNotSupported(String message) {
		this(null, message);
	}

	public DDLSQLNotSupported(Throwable parent, String message) {
		super(parent, message);
	}

	/**
	 * The cause and both message arguments are null.
	 */
	public DDLSQLNotSupported(AgoRsrcMgr IC, int msgId) {
		this(null, IC, msgId, null, null);
	}

	public DDLSQLNotSupported(Throwable e, AgoRsrcMgr IC, int msgId, String arg1, String arg2) {
		super(e, IC, msgId, arg1, arg2);
	}
}
