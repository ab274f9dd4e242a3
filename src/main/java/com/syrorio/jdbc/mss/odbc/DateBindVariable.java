/*
 * Keeps a java.sql.Date with its position and, on preparedBind, hands both to the statement's
 * bindDate method.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.Date;
import java.sql.SQLException;

class DateBindVariable extends BindVariable {
	private Date m_value = null;
	
	public DateBindVariable(int pos, Date value) {
		super(pos);
		m_value = value;
	}
	
	public void preparedBind(AgOdbcPreparedStatement pstmt) throws SQLException {
		pstmt.bindDate(m_pos, m_value);
	}

}
