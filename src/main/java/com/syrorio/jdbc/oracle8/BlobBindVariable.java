/*
 * Binds a java.sql.Blob to a prepared cursor position; setInputValue returns true on failure, and
 * the cursor's exception is then thrown.
 */
package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

class BlobBindVariable extends BindVariable {

	public BlobBindVariable(int pos, java.sql.Blob value, boolean isNull)
	{
		super(pos, isNull);
		m_value = value;
	}

	public void preparedBind(OraCursor cursor) throws SQLException
	{
		if (cursor.setInputValue(m_pos, m_value, false))
			throw cursor.getException();
	}
	
// Variable declarations
	private java.sql.Blob m_value = null; 
}
