/*
 * Records a parameter position and a type code but no value; preparedBind has the statement bind a
 * null of that type.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLException;

class NullBindVariable
	extends BindVariable
{
	private int m_type;

	public NullBindVariable( int pos, int type )
	{
		super( pos );

		m_type = type;
	}

	public void preparedBind( AgOdbcPreparedStatement pstmt )
		throws SQLException
	{
		pstmt.bindNull( m_pos, m_type );
	}
}
