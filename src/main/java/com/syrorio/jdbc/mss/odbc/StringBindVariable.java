/*
 * Holds a string with a type code and a scale for one parameter position; preparedBind passes the
 * position, type, scale and string to the statement's bindChar.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class StringBindVariable
	extends BindVariable
{
	private String	m_value;
	private int		m_type;
	private int		m_scale;

	public StringBindVariable(
		int					pos,
		int					type,
		int					scale,
		String				s
	)
	{
		super( pos );

		m_value = s;
		m_type = type;
		m_scale = scale;
	}

	public void preparedBind(
		AgOdbcPreparedStatement		pstmt
	)
		throws SQLException
	{
		pstmt.bindChar( m_pos, m_type, m_scale, m_value );
	}
}
