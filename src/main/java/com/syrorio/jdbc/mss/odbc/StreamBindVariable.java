/*
 * Holds an input stream with its length, data type and stream type for one parameter position;
 * preparedBind forwards all of them to bindStream. The stream is kept by reference and is not read
 * here.
 */
package com.syrorio.jdbc.mss.odbc;

import java.io.InputStream;
import java.sql.SQLException;

class StreamBindVariable
	extends BindVariable
{
	private InputStream	m_is;
	private int			m_len;
	private int			m_dataType;
	private int			m_streamType;

	public StreamBindVariable(
		int				pos,
		InputStream		is,
		int				len,
		int				dataType,
		int				streamType
	)
	{
		super( pos );

		m_is	 		= is;
		m_len			= len;
		m_dataType		= dataType;
		m_streamType	= streamType;
	}

	public void preparedBind(
		AgOdbcPreparedStatement		pstmt
	)
		throws SQLException
	{
		pstmt.bindStream( m_pos, m_is, m_len, m_dataType, m_streamType );
	}
}
