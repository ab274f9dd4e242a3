/*
 * Holds an int and a type code for one parameter position; preparedBind hands the position, type
 * and value to bindInt.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class IntBindVariable
	extends BindVariable
{
	private int m_value;
	private int m_type;

	public IntBindVariable( int pos, int type, int i )
	{
		super( pos );

		m_value = i;
		m_type = type;
	}

	public void preparedBind( AgOdbcPreparedStatement pstmt )
		throws SQLException
	{
		pstmt.bindInt( m_pos, m_type, m_value );
	}
}
