package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

/** 
 * Little class to hold some data about Double bind variables.
 */
class DoubleBindVariable extends BindVariable
{
    private double m_value;
    /**
     * The SQL type is used only by callableBind. preparedBind does not pass it.
     */
    private int  m_type;

    /****************************************************************************************
     *
     *  Constructor that loads the information about this bind variable
     *
     ****************************************************************************************/
    public DoubleBindVariable(int pos, double value, int type, boolean isNull)
    {
	super(pos, isNull);
	m_value = value;
	m_type = type;
    }

    /****************************************************************************************
     *
     *  Performs a bind for a PreparedStatement.
     *
     ****************************************************************************************/
    public void preparedBind(OraCursor cursor) throws SQLException
    {
	// A true result from setInputValue means failure.
	if(cursor.setInputValue(m_pos, m_value, m_isNull) )
            throw cursor.getException();
    }
    
    /****************************************************************************************
     *
     *  Performs a bind for a CallableStatement (method overriding).
     *
     ****************************************************************************************/
    public void callableBind(CallableStatement stmt)
    throws SQLException
    {
                                        
        // Order matters: the input slot is initialized for the type first, then it receives the
        // value and null flag, and only then is it marked as an input.
        stmt.initializeInput(m_pos, m_type);
        stmt.getInputHolder(m_pos).setValue(m_value, m_isNull);
        stmt.setInIndicator(m_pos);
    }
}
