package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

/** 
* Little class to hold some data about CLOB bind variables.
*/
class ClobBindVariable extends BindVariable
{
private java.sql.Clob m_value = null;

/****************************************************************************************
*
*	Constructor that loads the information about this bind variable
*
****************************************************************************************/
public ClobBindVariable(int pos, java.sql.Clob value, boolean isNull)
{
	super(pos, isNull);
	m_value = value;
}

/************************************************************************************//**
*
* Performs a bind for a PreparedStatement.
*
****************************************************************************************/
public void preparedBind(OraCursor cursor)
throws SQLException
{
    // A true result from setInputValue means failure. The null flag passed here is always false,
    // whatever isNull the constructor was given.
    if(cursor.setInputValue(m_pos, m_value, false))
        throw cursor.getException();
}
}
