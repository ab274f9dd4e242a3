package com.syrorio.srv.sql.IBM.DB2;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlDMLGenerator;

/**
 * Generates ANSI SQL INSERT, SELECT, UPDATE and DELETE DML Statements based on table
 * meta data for IBM's DB2 Database.
 */
public class SqlDMLGenerator extends AgSqlDMLGenerator
{

	/**
	 * No auto-increment statement is generated for this database.
	 * 
	 * @param	tableMeta         - Table meta data.
	 * @param	whereClause			- where statement, excluding the WHERE clause.
	 * @return	always null.
	 */
	public String generateAutoIncrStmt( AgMetaData tableMeta, String whereClause, AgConnection dbConn )
	{
		// Returns null regardless of the arguments.
		return null;
	}

	/**
	 * Generates an INSERT statement.
	 * 
	 * @param	colNames:	Column names for insert.
	 * @param	colValues:	Column values for insert.
	 * @param	tableMeta		- Table meta data.
	 */
	public String generateInsertStmt( String[] colNames, String[] colValues, AgMetaData tableMeta )
	{
		String result = null;

		StringBuffer buf = new StringBuffer();
		buf.append( "INSERT INTO " );
		genTableIdentifier( buf, tableMeta.getUnnormalizedNameProperty() );
		buf.append( " ( " ); 

		String op = "";
		
		for( int i = 0; i < colNames.length; i++ )
		{
			buf.append( op );
			
			// When identifiers are quoted, the spelling stored in the table metadata is used,
			// matched case-insensitively. The caller's name is the fallback when no column
			// matches.
			if( m_quoteIdentifiers )
			{
				AgMetaData colMeta = tableMeta.findChildIgnoreCase( "COLUMN", "Name", colNames[i] );
				if( null == colMeta )
					genColumnIdentifier( buf, colNames[i] );
				else 
					genColumnIdentifier( buf, colMeta.getNameProperty() );
			}
			else
				genColumnIdentifier( buf, colNames[i] );
			
			op = ", ";
		}

		buf.append( ") VALUES (" );
		
		// colValues must hold at least one element. Values are appended verbatim, so they must
		// already be SQL literals, in the same order as colNames.
		buf.append( colValues[0] );
		
		for( int i = 1; i < colValues.length; i++ )
		{
			buf.append( ", " );
			buf.append( colValues[i] );
		}
		
		buf.append( " ) " );
		
		result = buf.toString();

		return result;
	}
}
