package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

/**
 * This class extends BindVariable and implements
 * the management of String binds in both PreparedStatements
 * and CallableStatements
 */
class StringBindVariable extends BindVariable 
{
    private String m_value;
    private int m_type;

    /**
     * Constructor for StringBindVariable.
     * @param pos Position of the bind variable
     * @param value Value stored in the bind variable
     * @param type Type of the bind variable
     * @param isNull true if the bind variable is null
     */
    public StringBindVariable(int pos, String value, int type, boolean isNull) 
	{
        super(pos, isNull);
        m_value = value;
        m_type = type;
    }

    /**
     * Sets the bind variable in a PrepareStatement.
     * @param cursor Cursor belonging to the PrepareStatement
     */
    public void preparedBind(OraCursor cursor) throws SQLException 
	{
        // setInputValue returns true on failure, and the cursor then holds the exception to throw.
        if (cursor.setInputValue(m_pos, m_value, m_isNull))
        {
            throw cursor.getException();
        }
    }

    /**
     * Sets the bind variable in a CallableStatement.
     * @param stmt CallableStatement
     */
    public void callableBind(CallableStatement stmt) throws SQLException 
	{
        // The input holder is initialized for this position and type before it is fetched and
        // filled.
        stmt.initializeInput(m_pos, m_type);
		OraInput bind = stmt.getInputHolder(m_pos);
		// The null flag passed to the holder comes from the value itself, not from m_isNull.
		bind.setValue(m_value, m_value == null);
        // The indicator is set last, from the holder's external data type after the value is
        // stored.
        stmt.setAndCheckIndicator(m_pos, bind.getExternalDataType());
    }
}
