/*
 * Lazily creates a single resource manager for this package's messages, and getString looks up a
 * message by its code through it.
 */
package com.syrorio.srv.sql;

import com.syrorio.rt.util.AgoRsrcMgr;

public class SqlRsrc {
	static public final int SQL_JDBC_CONN_FAIL  = 0;

	private static AgoRsrcMgr m_IC = null;

	public static String getString(int code) {
		return getIC().getString(code);
	}

	public static AgoRsrcMgr getIC() {
		if (null == m_IC)
			m_IC = new AgoRsrcMgr("com/syrorio/srv/sql/", "SqlRsrc%1.123");

		return m_IC;
	}

}
