/*
 * Holds a java.sql.Time for one parameter position and passes both to the statement's bindTime
 * when preparedBind runs.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;
import java.sql.Time;

class TimeBindVariable
	extends BindVariable
{
	private Time	m_value	= null;

	public TimeBindVariable(
		int		pos,
		Time	t
	)
	{
		super( pos );

		m_value = t;
	}

	public void preparedBind(
		AgOdbcPreparedStatement		pstmt
	)
		throws SQLException
	{
		pstmt.bindTime( m_pos, m_value );
	}
}
