/*
 * Keeps a byte array, its position and a type code, and on preparedBind passes all three to the
 * statement's bindBinary.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class BytesBindVariable extends BindVariable {
	private byte[] m_value = null;
	private int m_type;

	
	public BytesBindVariable(int pos, int type, byte[] value) {
		super(pos);
		m_value = value;
		m_type = type;
	}
	
	public void preparedBind(AgOdbcPreparedStatement pstmt) throws SQLException {
		pstmt.bindBinary(m_pos, m_type, m_value);
	}

}
