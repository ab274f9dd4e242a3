/*
 * Base for deferred parameter bindings, each keeping a parameter index and null flag; subclasses
 * override preparedBind for cursors or callableBind for callable statements, and any unoverridden
 * one throws SQLException.
 */
package com.syrorio.jdbc.oracle8;

import java.sql.SQLException;

abstract class BindVariable {

	public BindVariable(int pos, boolean isNull) 
	{
		m_pos = pos;
		m_isNull = isNull;
	}

	public void preparedBind(OraCursor cursor) throws SQLException
	{
		throw new SQLException("no implementation... " + this);
	}

	public void callableBind(CallableStatement stmt) throws SQLException
	{
		throw new SQLException("no implementation... " + this);
	}
	
// Variable declarations
	
	protected int m_pos = 0; 				// the parameter index
	protected boolean m_isNull =  false;	
}
