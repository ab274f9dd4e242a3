package com.syrorio.srv.sql.Oracle.Oracle;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgSqlDMLGenerator;
import com.syrorio.srv.sql.AgSqlSpecialColumn;

import java.sql.Connection;

/**
 * Oracle generator: auto value columns are filled from sequences, and outer joins use the (+)
 * marker in the WHERE clause.
 */
public class SqlDMLGenerator extends AgSqlDMLGenerator
{
	/**
	 * Construct insert statment String using an array of column 
	 * names and an array of column values (PreparedStatement format).
	 *
	 * @param colNames String array containing column names.
	 * @param colValues String array contain column values.
	 * @param tableMeta Table meta data
	 * @return String The generated SQL insert statement.
	 */
	public String generateInsertStmt(String[] colNames, String[] colValues, AgMetaData tableMeta)
	{
		String result = null;
		AgSqlSpecialColumn[] specialCols = null;
		StringBuffer buf = new StringBuffer();
		buf.append("INSERT INTO ");
	
		genTableIdentifier(buf, tableMeta.getUnnormalizedNameProperty());

		buf.append(" ( ");
		String op = "";
	
		// Build up columns and values for special columns with auto (sequence or object id)
		specialCols = buildSpecialColumns(tableMeta, specialCols);
	
		// Auto columns go first in the column list. The VALUES loop below uses the same flag test
		// and order, so the Nth auto column lines up with the Nth sequence value.
		if (null != specialCols)
		{
			int i = 0;
	
			for(i=0; i<specialCols.length; i++)
			{
				// flag bit 1 marks an auto value column
				if ((specialCols[i].getFlags() & 1) != 0)
				{
					buf.append(op);
					buf.append(specialCols[i].getName());
					op = ", ";
				}
			}
		}
	
		// colNames and colValues are matched by position, so both arrays must list the columns in
		// the same order.
		for (int i=0; i < colNames.length; i++)
		{
			buf.append(op);
			if (m_quoteIdentifiers)
			{
				// When quoting, the column name declared in the metadata is preferred over the
				// caller's spelling. Unknown names are used as given.
				AgMetaData colMeta = tableMeta.findChildIgnoreCase ("COLUMN", "Name",  colNames[i]);
				if (null != colMeta)
				{
					genColumnIdentifier (buf, colMeta.getNameProperty());
				}
				else
				{
					genColumnIdentifier (buf, colNames[i]);
				}
			}
			else
			{
				genColumnIdentifier (buf, colNames[i]);
			}
	
			op = ", ";
		} // end for()
	
		buf.append(") VALUES (");
		op = "";
	
		if (specialCols != null)
		{
			int i = 0;
	
			for(i=0; i<specialCols.length; i++)
			{
				if ((specialCols[i].getFlags() & 1) != 0)
				{
					// Auto value columns take the next value of their sequence.
					buf.append(op);
					buf.append(specialCols[i].getAutoName());
					buf.append(".NextVal");
					// The separator is written before every value that follows a sequence value.
					op = ", ";
				}
			}
		}
	
		for (int i=0; i < colValues.length; i++)
		{
			buf.append(op);
			buf.append(colValues[i]);
			op = ", ";
		} // end for()

		buf.append(" ) ");
		return buf.toString();
	} // end generateInsertStmt()
	
		
	/**
	 * In Oracle, sequences are used for the auto-increment implementation, so the
	 * current sequence value ("CurrVal") is read from DUAL after the 'INSERT' has
	 * been executed in the same session.
	 *
	 * Generate SQL statement to get last autoincr column value
	 *
	 * @param tableMeta meta data from which the special columns are built.
	 * @param whereClause not used by this implementation.
	 * @param dbConn not used by this implementation.
	 * @return String The generated SQL statement, or null if there is no auto increment column.
	 */
	public String generateAutoIncrStmt(AgMetaData tableMeta, String whereClause, Connection dbConn)
	{
		AgSqlSpecialColumn autoColumn = null;
		AgSqlSpecialColumn[] specialCols = null;
	
		// Build up columns and values for special columns with auto (sequence or object id)
		specialCols = buildSpecialColumns(tableMeta, specialCols);
		if (specialCols == null)
		{
			return null;
		}

		// Search for a column which is defined as auto increment type.
		for(int i=0; i<specialCols.length; i++)
		{
			// Only the first auto column is reported. Any later auto columns get no CurrVal
			// statement.
			if ((specialCols[i].getFlags() & 1) != 0)
			{
				autoColumn = specialCols[i];
				break;
			}
		}
		
		// no auto incr columns
		if (null == autoColumn) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		buf.append("SELECT ");
		buf.append(autoColumn.getAutoName());
		buf.append(".CurrVal FROM DUAL");

		return buf.toString();

	} 	// end generateAutoIncrStmt()
	
	

	/** 
	 * Method: generateNativeOuterJoinMeta()
	 * Create the native outer join information if it works for the driver. This class captures 
     * and reformats however does not try to do anything with what it is given... This is because
     * some drivers might only support this at the table level. For filters, these tables might 
     * occur in parts in the select list or not at all... (mix) Leave that to other classes.
	 * 
	 * This method gets the inputs for outer join list which have to be generated in a
	 * SQL statement.
	 * @param outerMetaInput Meta data contains information about the Matching Keys and
	 *   the join type for a relation.
	 * @return AgMetaData Clause built for native outer join syntax.
	 */
	public AgMetaData generateNativeOuterJoinMeta(AgMetaData outerMetaInput)
	{
		String sql = "";
		AgMetaData info = null;
		boolean bFirst = true;
        AgMetaData resultOuter = null;

		for (info = outerMetaInput.getFirstChild(); null != info; 
                                    info = info.getNextMetaData()) 
        {
		    String leftCol = info.getStringValue("LeftColumn");
		    String rightCol = info.getStringValue("RightColumn");

            if (bFirst) bFirst = false;
            else        sql += " AND ";

			// Each pair becomes "left = right (+)" and pairs are joined with AND, e.g. "A.ID =
			// B.AID (+)  AND A.X = B.Y (+) ". With no children the clause is empty.
			sql += leftCol + " = " + rightCol + " (+) ";
		}

        resultOuter = new AgMetaData();
        resultOuter.setType("OUTERJOIN");
        resultOuter.setProperty("WhereOuterSyntax", sql);
        // The outer join is expressed entirely in the WHERE clause, so the FROM part stays empty.
        resultOuter.setProperty("FromOuterSyntax", "");
		return(resultOuter);
	}
} // end class SqlDMLGenerator
