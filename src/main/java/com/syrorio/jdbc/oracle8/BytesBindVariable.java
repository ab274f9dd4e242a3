/*
 * Holds a byte array parameter for either a prepared cursor, which also receives the null and
 * ascii flags, or a callable statement.
 */
package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

class BytesBindVariable extends BindVariable {

	public BytesBindVariable(int pos, byte[] value, int type, boolean isNull, boolean ascii)
	{
		super(pos, isNull);
		m_value = value;
		m_ascii = ascii;
		m_type = type;
	}
	public void preparedBind(OraCursor cursor) throws SQLException
	{
		// setInputValue returns true on failure.
		if (cursor.setInputValue(m_pos, m_value, m_isNull, m_ascii))
			throw cursor.getException();
	}

	public void callableBind(CallableStatement stmt) throws SQLException
	{
		stmt.initializeInput(m_pos, m_type);
		OraInput bind = stmt.getInputHolder(m_pos);
		// On the callable path, the null flag comes from whether the array is null rather than
		// from m_isNull. The indicator is then set from the holder's external data type.
		bind.setValue(m_value, m_value == null);
		stmt.setAndCheckIndicator(m_pos, bind.getExternalDataType());
	}

// Variable declarations
	
	private byte[] m_value = null;
	private boolean m_ascii = false; 
	private int m_type;
}
