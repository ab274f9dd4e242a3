/*
 * Holds one int bind value with its position, type code and null flag, and hands it either to a
 * cursor for a prepared statement or to a callable statement's input holder.
 */
package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

/** 
 *  Little class to hold some data about Integer bind variables.
 */
class IntBindVariable extends BindVariable
{
    private int m_value;
    private int  m_type;

    /****************************************************************************************
     *
     *  Constructor that loads the information about this bind variable
     *
     ****************************************************************************************/
    public IntBindVariable(int pos, int value, int type, boolean isNull)
    {
	super(pos, isNull);
	m_value = value;
	m_type = type;
    }

    /*******************************************************************************************
     *
     * override methods.
     *
     *******************************************************************************************/
    public void preparedBind(OraCursor cursor) throws SQLException
    {
	// setInputValue returns true on failure, and the cursor's stored exception is then thrown.
	if(cursor.setInputValue(m_pos, m_value, m_isNull)  )
            throw cursor.getException();
    }
    
    public void callableBind(CallableStatement stmt)
    throws SQLException
    {
                                        
        // Sets up the input slot for m_type, then stores the value and null flag in that slot's
        // holder, then sets the in indicator for the same position.
        stmt.initializeInput(m_pos, m_type);
        stmt.getInputHolder(m_pos).setValue(m_value, m_isNull);
        stmt.setInIndicator(m_pos);
    }
}
