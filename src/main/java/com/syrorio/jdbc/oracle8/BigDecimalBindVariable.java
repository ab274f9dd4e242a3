/*
 * Holds a BigDecimal parameter and its SQL type for a CallableStatement. The input slot is
 * initialized with the type, the holder gets the value and null flag, and then the indicator is
 * set.
 */
package com.syrorio.jdbc.oracle8;

import java.math.BigDecimal;
import java.sql.SQLException;

class BigDecimalBindVariable extends BindVariable
{
	public BigDecimalBindVariable(int pos, BigDecimal value, int type, boolean isNull)
	{
		super(pos, isNull);
		m_value = value;
		m_type = type;
	}

	public void callableBind(CallableStatement stmt) throws SQLException
	{
		stmt.initializeInput(m_pos, m_type);
		stmt.getInputHolder(m_pos).setValue(m_value, m_isNull);
		stmt.setInIndicator(m_pos);
	}

// Variable declarations

	private BigDecimal m_value = null;
	private int m_type;
}
