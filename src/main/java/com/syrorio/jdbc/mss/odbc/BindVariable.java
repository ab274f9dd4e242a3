/*
 * Base for a positioned value that preparedBind later binds onto a prepared statement.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

abstract class BindVariable {
	
	protected int m_pos=0;
	
	public BindVariable(int pos) {
		m_pos=pos;
	}

	public abstract void preparedBind(AgOdbcPreparedStatement pstmt) throws SQLException;
}
