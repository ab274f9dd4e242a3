/*
 * Holds a java.sql.Timestamp for one parameter position; preparedBind passes the position and
 * timestamp to the statement's bindTimestamp.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;
import java.sql.Timestamp;

class TimestampBindVariable
	extends BindVariable
{
	private Timestamp	m_value	= null;

	public TimestampBindVariable(
		int			pos,
		Timestamp	ts
	)
	{
		super( pos );

		m_value	= ts;
	}

	public void preparedBind(
		AgOdbcPreparedStatement		pstmt
	)
		throws SQLException
	{
		pstmt.bindTimestamp( m_pos, m_value );
	}
}
