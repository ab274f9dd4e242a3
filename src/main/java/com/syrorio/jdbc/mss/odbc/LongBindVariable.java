/*
 * Holds one long for a parameter position; preparedBind passes the position and value to the
 * statement's bindLong.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class LongBindVariable
	extends BindVariable
{
	private long m_value;

	public LongBindVariable( int pos, long l )
	{
		super( pos );

		m_value = l;
	}

	public void preparedBind( AgOdbcPreparedStatement pstmt )
		throws SQLException
	{
		pstmt.bindLong( m_pos, m_value );
	}
}
