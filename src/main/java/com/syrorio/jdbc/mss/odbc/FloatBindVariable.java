/*
 * Holds one float for a parameter position; preparedBind passes the position and value to the
 * statement's bindFloat.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class FloatBindVariable
	extends BindVariable
{
	private float m_value;

	public FloatBindVariable( int pos, float f )
	{
		super( pos );

		m_value = f;
	}

	public void preparedBind( AgOdbcPreparedStatement pstmt )
		throws SQLException
	{
		pstmt.bindFloat( m_pos, m_value );
	}
}
