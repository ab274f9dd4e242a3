/*
 * Builds Oracle INSERT text, a query for the last generated key, and outer-join syntax from table
 * metadata. Special columns from buildSpecialColumns lead both the column list and the value list
 * in the same order, followed by the caller's names and values, so position i in one list matches
 * position i in the other. Auto-increment values come from the column's sequence: NextVal in the
 * insert and CurrVal afterwards.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgSqlDMLGenerator;
import com.syrorio.srv.sql.AgSqlSpecialColumn;

import java.sql.Connection;

public class SqlDMLGenerator extends AgSqlDMLGenerator
{

    /**
     * colValues are appended verbatim, so they must already be SQL literals or expressions.
     * Nothing checks that colNames and colValues have the same length.
     */
    public String generateInsertStmt(String colNames[], String colValues[], AgMetaData tableMeta)
    {
	String result = null;
        AgSqlSpecialColumn[] specialCols = null;         //  used to signal a special column (like a clob or autoincr)
        StringBuffer buf = new StringBuffer();
	String op;
	int i;

        buf.append("INSERT INTO ");
	genTableIdentifier(buf, tableMeta.getUnnormalizedNameProperty());
        buf.append(" ( ");

        op = "";
	specialCols = buildSpecialColumns( tableMeta, specialCols );
	if (null != specialCols)
	{
	    for (i=0; i<specialCols.length; i++)
	    {
		// only autoincr, blob and clob columns (flags 1, 2, 4)
		if ((specialCols[i].getFlags() & 7) != 0)
		{
		    buf.append(op);
		    buf.append(specialCols[i].getName());
		    op = ", ";
		}
	    }
	}

        for (i=0; i<colNames.length; i++)
        {
            buf.append(op);
	    // With quoting on, the name is matched case-insensitively against COLUMN children and the
	    // metadata's own spelling is used, since quoted Oracle identifiers are case-sensitive.
	    // Names with no match pass through as given.
	    if( m_quoteIdentifiers )
	    {
		AgMetaData colMeta = tableMeta.findChildIgnoreCase( "COLUMN", "Name", colNames[i] );
		if( null != colMeta )
		    genColumnIdentifier(buf, colMeta.getNameProperty());
		else
		    genColumnIdentifier(buf, colNames[i]);
	    }
	    else
		genColumnIdentifier(buf, colNames[i]);

            op = ", ";
        }

        op = "";
        buf.append(") VALUES (");

        if ( specialCols != null )
        {
            for (i=0; i<specialCols.length; i++)
            {
                // autoincr column
                if (( specialCols[i].getFlags() & 1) != 0)
                {
                    buf.append(op);
                    buf.append(specialCols[i].getAutoName());
                    buf.append(".NextVal");
                    op = ", ";
                }
                // blob column
                else if (( specialCols[i].getFlags() & 2) != 0)
                {
                    buf.append(op);
                    buf.append("Empty_Blob()");
                    op = ", ";
                }
                // clob column
                else if (( specialCols[i].getFlags() & 4) != 0)
                {
                    buf.append(op);
                    buf.append("Empty_Clob()");
                    op = ", ";
                }
            }
        }

	for (i=0; i<colValues.length; i++)
	{
	    buf.append(op);
	    buf.append(colValues[i]);
            op = ", ";
        }
        buf.append(" ) ");

	return buf.toString();
    }

    /**
     * Returns null when the table has no special columns, or none flagged auto-increment.
     * Otherwise it selects CurrVal of the first such column's sequence from DUAL, which in Oracle
     * gives the value last drawn by NextVal in the same session.
     */
    public String generateAutoIncrStmt(AgMetaData tableMeta, String whereClause, Connection dbConn)
    {
        AgSqlSpecialColumn autoColumn = null;
        AgSqlSpecialColumn[] specialCols = null;	

	specialCols = buildSpecialColumns( tableMeta , specialCols);
	if (specialCols == null)
	{
	    return null;
	}

        for (int i=0; i<specialCols.length; i++)
        {
            if (( specialCols[i].getFlags() & 1) != 0)
            {
                autoColumn = specialCols[i];
                break;
            }
        }

	if (null == autoColumn)
	    return null;

        StringBuffer buf = new StringBuffer();
	buf.append("SELECT ");
	buf.append(autoColumn.getAutoName());
	buf.append(".CurrVal FROM DUAL");
	return buf.toString();
    }

    /**
     * Joins each child's LeftColumn = RightColumn pair with AND and marks the right side with
     * Oracle's (+) operator. Pairs (A.x, B.x) and (A.y, B.y) give "A.x = B.x (+)  AND A.y = B.y
     * (+) ", and no children give an empty string. FromOuterSyntax stays empty because this form
     * needs no change to FROM.
     */
    public AgMetaData generateNativeOuterJoinMeta(AgMetaData outerMetaInput) {
        String sql = "" ;
        boolean bFirst = true ;
        for (AgMetaData info = outerMetaInput.getFirstChild(); null != info; info = info.getNextMetaData()) {
	    String leftCol = info.getStringValue("LeftColumn");
            String rightCol = info.getStringValue("RightColumn");
            if (bFirst)
                bFirst = false ;
            else
                sql += " AND " ;    
            sql += leftCol + " = " + rightCol + " (+) " ;
        }
        AgMetaData resultOuter = new AgMetaData() ;
        resultOuter.setType( "OUTERJOIN" ) ;
        resultOuter.setProperty("WhereOuterSyntax", sql) ;
        resultOuter.setProperty("FromOuterSyntax", "" ) ;
        return resultOuter ;
    }

}
