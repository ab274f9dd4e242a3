/*
 * Stores a double with its position; preparedBind forwards both to the prepared statement's
 * bindDouble call.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class DoubleBindVariable extends BindVariable {
	private double m_value;
	
	public DoubleBindVariable(int pos, double value) {
		super(pos);
		m_value = value;
	}
	
	public void preparedBind(AgOdbcPreparedStatement pstmt) throws SQLException {
		pstmt.bindDouble(m_pos, m_value);
	}
	
}
