/*
 * Builds SQL text for Microsoft Access from AgMetaData descriptions: UPDATE and INSERT statements
 * from parallel column and value arrays, a SELECT MAX query for the first auto-increment column,
 * and outer-join FROM clauses in either ODBC escape form or plain form. Every table and column
 * name passes through genIdentifierString. That method adds backtick quoting only after
 * setDMLGeneratorOptions has read QuoteIdentifiers, so options must be set before generating
 * statements for quoting to apply. The two outer-join builders walk an ordered list of join
 * descriptions and count each table or alias in a Hashtable through addOuterTable. For a repeated
 * table they invent a fresh alias with buildOuterAlias and requalify its join column with
 * rebuildColumnName, then return the clause and that Hashtable in an OUTERJOIN metadata node.
 */
package com.syrorio.srv.sql.Microsoft.Access;

import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.StringMisc;

import java.sql.Connection;
import java.util.Hashtable;

public class SqlDMLGenerator implements AgiSqlDMLGenerator
{
    private static final String kNull             = "";
    private static final String kCommaSpace       = ", ";
    private static final String kSpace            = " ";
    private static final String kLeftOuterJoin    = " LEFT OUTER JOIN ";
    private static final String kOn               = " ON ";
    private static final String kEq               = " = ";
    private static final String kWhere            = " WHERE ";
    private static final String kUpdate           = " UPDATE ";
    private static final String kSet              = " SET ";
    /**
     * State codes for the outer-join builders: INDEPENDENTOUTER starts a new join group, while
     * NESTEDOUTER extends the previous group because its left side is the previous entry's right
     * side.
     */
    private static final int    INDEPENDENTOUTER  = 1;
    private static final int    NESTEDOUTER       = 2;
    
    /**
     * Defaults to false, so identifiers are emitted bare until setDMLGeneratorOptions turns
     * quoting on.
     */
    private boolean m_quoteIdentifiers;
    
    public SqlDMLGenerator()
    {
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#genIdentifierString(StringBuffer, String)
     */
    public void genIdentifierString( StringBuffer buf, String identifier )
    {
        // With quoting on, Orders becomes `Orders`; only in that case is the first character read,
        // so the identifier must then be non-null and non-empty.
        if (    m_quoteIdentifiers
             && ('`' != identifier.charAt(0))  // don't add additional quotes if it's already quoted
           )
        {
            buf.append( '`' );
            buf.append( identifier );
            buf.append( '`' );
        }
        else
            buf.append( identifier );

        return;
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateUpdateStmt
     */
    public String generateUpdateStmt( String[] colNames, String[] colValues, AgMetaData tableMeta, String whereClause )
    {
        StringBuffer buf = new StringBuffer();
        // op starts empty and becomes a comma after the first pair, so separators fall only
        // between assignments.
        String op = kNull;

        buf.append( kUpdate );
        genIdentifierString( buf, tableMeta.getUnnormalizedNameProperty() );

        buf.append( kSet );
        for (int i = 0; i < colNames.length; i++)
        {
            buf.append( op );
            genIdentifierString( buf, colNames[i] );
            // The value text is appended straight after the column name with nothing in between,
            // so each colValues entry carries its own assignment text; e.g. names {A, B}, values
            // {" = 1", " = 2"} and where "ID = 3" give " UPDATE T SET A = 1, B = 2 WHERE ID = 3".
            // colValues must be at least as long as colNames.
            buf.append( colValues[i] );

            op = kCommaSpace;
        }

        // A null whereClause leaves the statement without a WHERE, so it applies to every row.
        if (null != whereClause)
        {
            buf.append( kWhere );
            buf.append( whereClause );
        }

        return buf.toString();
    }
    
    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateInsertStmt
     */
    public String generateInsertStmt( String[] colNames, String[] colValues, AgMetaData tableMeta )
    {
        StringBuffer buf = new StringBuffer();

        buf.append( "INSERT INTO " );
        genIdentifierString( buf, tableMeta.getUnnormalizedNameProperty() );

        buf.append( '(' );
        // Both arrays are indexed at 0 unconditionally, so each needs at least one entry; values
        // are spliced verbatim, e.g. names {A, B} and values {1, 'x'} give INSERT INTO T(A, B)
        // VALUES (1, 'x').
        genIdentifierString( buf, colNames[0] );
        for (int i = 1; i < colNames.length; i++)
        {
            buf.append( kCommaSpace );
            genIdentifierString( buf, colNames[i] );
        }
        buf.append( ") VALUES (" );
        buf.append( colValues[0] );
        for (int i = 1; i < colValues.length; i++)
        {
            buf.append( kCommaSpace );
            buf.append( colValues[i] );
        }
        buf.append( ')' );

        return buf.toString();
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateAutoIncrStmt
     */
    public String generateAutoIncrStmt( AgMetaData tableMeta, String whereClause, Connection dbConn )
    {
        // Scans the table's child nodes in order and returns at the first COLUMN node flagged
        // _AutoInc, e.g. SELECT MAX(ID) FROM Orders; the empty string at the end means no such
        // column exists.
        AgMetaData meta = tableMeta.getFirstChild();
        for (; null != meta; meta = meta.getNextMetaData())
        {
            String type = meta.getType();
            if (!type.equalsIgnoreCase( "COLUMN" ))
                continue;

            boolean autoInc = meta.getBooleanValue( "_AutoInc", false );
            if (autoInc)
            {
                StringBuffer buf = new StringBuffer();
                buf.append( "SELECT MAX(" );
                genIdentifierString( buf, meta.getUnnormalizedNameProperty() );
                buf.append( ") FROM ");
                genIdentifierString( buf, tableMeta.getUnnormalizedNameProperty() );
                return buf.toString();
            }
        }

        return "";
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateAutoIncrQueryStmt
     */
    public String generateAutoIncrQueryStmt( String tableName, String owner )
    {
        return null;
    }    

    public void setDMLGeneratorOptions( AgMetaData options )
    {
        // A null options node keeps the current quoting setting; otherwise a missing
        // QuoteIdentifiers value resets quoting to false.
        if (null != options)
            m_quoteIdentifiers = options.getBooleanValue( "QuoteIdentifiers", false );

        return;
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateUserNameStmt
     */
    public String generateUserNameStmt( String loginName )
    {
        return null;
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateODBCOuterJoinMeta(AgMetaData)
     */
    public AgMetaData generateODBCOuterJoinMeta( AgMetaData outerMetaInput )
    {
        // Microsoft Access-specific implementation
        //
        //
        boolean bFirst       = true;
        // rightColPrev and alias2Prev hold the previous entry's right side for the nesting test;
        // sql accumulates the clause and stays empty when the input has no children.
        String rightColPrev = kNull;
        String alias2Prev    = kNull;
        String sql           = kNull;
        // Maps each alias, or the table name when the alias is a single space, to an occurrence
        // count that starts at 0; it is handed back as OuterTables.
        Hashtable outerTbls = new Hashtable( 5 );

        AgMetaData info = outerMetaInput.getFirstChild();
        for (; null != info; info = info.getNextMetaData())
        {
            // NOTE:  One assumption here for the correct generation of the ODBC outer-join
            // SQL statement is that the input list MUST be in correct order.
            // We need to be able to walk the list and easily construct a
            // correct Linked List of columns.
            //
            
            String leftTbl = info.getStringValue( "LeftTable" );
            String alias1 = info.getStringValue( "LeftAlias" );
            String leftCol = info.getStringValue( "LeftColumn" );

            String rightTbl = info.getStringValue( "RightTable" );
            String alias2 = info.getStringValue( "RightAlias" );
            String rightCol = info.getStringValue( "RightColumn" );
            
            // Both sides are counted before any renaming, so a table's first appearance has count
            // 0 and keeps its alias, while later appearances reach 1 or more.
            addOuterTable( leftTbl, alias1, outerTbls );
            addOuterTable( rightTbl, alias2, outerTbls );
            
            int state = 0;
            // An entry nests when its left column and alias equal the previous entry's right
            // column and alias, e.g. right side b / b.y followed by left side b / b.y; any other
            // later entry starts a new group after a comma.
            if (bFirst)
                state = INDEPENDENTOUTER;
            else if ( rightColPrev.equals( leftCol ) && alias2Prev.equals( alias1 ) )
                state = NESTEDOUTER;
            else
            {
                state = INDEPENDENTOUTER;
                sql += kCommaSpace;
            }

            // Generate the correct ODBC/Jdbc outer join SQL syntax
            switch( state )
            {
                case INDEPENDENTOUTER:
                    // Renaming applies only to groups after the first: a table already counted
                    // gets a generated alias, and its join column's qualifier is rewritten to
                    // match.
                    if (!bFirst)
                    {
                        String leftAlias = buildOuterAlias( leftTbl, alias1, outerTbls );
                        String rightAlias = buildOuterAlias( rightTbl, alias2, outerTbls );
                        
                        if (leftAlias != null)
                        {
                            leftCol = rebuildColumnName( leftAlias, leftTbl, alias1, leftCol );
                            alias1 = leftAlias;
                        }
                        
                        if (rightAlias != null)
                        {
                            rightCol = rebuildColumnName( rightAlias, rightTbl, alias2, rightCol );
                            alias2 = rightAlias;
                        }
                    }
                    
                    bFirst = false;
                    // Each independent group gets its own ODBC {oj ...} escape.
                    sql += "{oj " + leftTbl + kSpace + alias1 + kLeftOuterJoin + rightTbl + kSpace + alias2 +
                           kOn + leftCol + kEq + rightCol + "}";
                    break;

                case NESTEDOUTER:
                    String rightAlias = buildOuterAlias( rightTbl, alias2, outerTbls );
                    
                    if (rightAlias != null)
                    {
                        rightCol = rebuildColumnName( rightAlias, rightTbl, alias2, rightCol );
                        alias2 = rightAlias;
                    }
                    
                    // A nested join wraps everything built so far in a new escape, so a chain of
                    // two entries gives {oj {oj A a LEFT OUTER JOIN B b ON ...} LEFT OUTER JOIN C
                    // c ON ...}; only the right side can be renamed because the left side is the
                    // previous right side.
                    sql = "{oj " + sql + kLeftOuterJoin + rightTbl + kSpace + alias2 + kOn + leftCol + kEq + rightCol + "}";
                    break;
            }
            
            // Reread from the input rather than taken from the renamed locals, so the next nesting
            // test compares against the original alias and column.
            alias2Prev    = info.getStringValue( "RightAlias" );
            rightColPrev = info.getStringValue( "RightColumn" );
        }
        
        // Build return object
        AgMetaData resultOuter = new AgMetaData();
        resultOuter.setType( "OUTERJOIN" );
        // Join conditions travel inside the FROM text as ON clauses, so the WHERE part is always
        // empty.
        resultOuter.setProperty( "FromOuterSyntax", sql );
        resultOuter.setProperty( "WhereOuterSyntax", kNull );
        resultOuter.setProperty( "OuterTables", outerTbls );
        
        return resultOuter;
    }

    /*
     * @see com.syrorio.db.api.AgiSqlDMLGenerator#generateNativeOuterJoinMeta(AgMetaData)
     */
    public AgMetaData generateNativeOuterJoinMeta( AgMetaData outerMetaInput )
    {
        // Microsoft Access-specific implementation - same as the ODBC syntax without the {oj } escapes
        //
        //
        boolean bFirst      = true;
        // Same walk, counting and state tests as generateODBCOuterJoinMeta; only the emitted text
        // differs.
        String rightColPrev = kNull;
        String alias2Prev   = kNull;
        String sql          = kNull;
        Hashtable outerTbls = new Hashtable( 5 );

        AgMetaData info = outerMetaInput.getFirstChild();
        for (; null != info; info = info.getNextMetaData())
        {
            // NOTE:  One assumption here for the correct generation of the outer-join
            // SQL statement is that the input list MUST be in correct order.
            // We need to be able to walk the list and easily construct a
            // correct Linked List of columns.
            //
            
            String leftTbl = info.getStringValue( "LeftTable" );
            String alias1 = info.getStringValue( "LeftAlias" );
            String leftCol = info.getStringValue( "LeftColumn" );

            String rightTbl = info.getStringValue( "RightTable" );
            String alias2 = info.getStringValue( "RightAlias" );
            String rightCol = info.getStringValue( "RightColumn" );
            
            addOuterTable( leftTbl, alias1, outerTbls );
            addOuterTable( rightTbl, alias2, outerTbls );
            
            int state = 0;
            if (bFirst)
                state = INDEPENDENTOUTER;
            else if ( rightColPrev.equals( leftCol ) && alias2Prev.equals( alias1 ) )
                state = NESTEDOUTER;
            else
            {
                state = INDEPENDENTOUTER;
                sql += kCommaSpace;
            }
            
            // Generate the native outer join SQL syntax
            switch( state )
            {
                case INDEPENDENTOUTER:
                    if (!bFirst)
                    {
                        String leftAlias = buildOuterAlias( leftTbl, alias1, outerTbls );
                        String rightAlias = buildOuterAlias( rightTbl, alias2, outerTbls );
                        
                        if (leftAlias != null)
                        {
                            leftCol = rebuildColumnName( leftAlias, leftTbl, alias1, leftCol );
                            alias1 = leftAlias;
                        }
                        
                        if (rightAlias != null)
                        {
                            rightCol = rebuildColumnName( rightAlias, rightTbl, alias2, rightCol );
                            alias2 = rightAlias;
                        }
                    }
                    
                    bFirst = false;
                    // Independent groups are plain text separated by commas, with no {oj} escape.
                    sql += leftTbl + kSpace + alias1 + kLeftOuterJoin + rightTbl + kSpace + alias2 +
                           kOn + leftCol + kEq + rightCol;
                    break;

                case NESTEDOUTER:
                    String rightAlias = buildOuterAlias( rightTbl, alias2, outerTbls );
                    
                    if (rightAlias != null)
                    {
                        rightCol = rebuildColumnName( rightAlias, rightTbl, alias2, rightCol );
                        alias2 = rightAlias;
                    }
                    
                    // A nested join is appended to the end rather than wrapping the text, e.g. A a
                    // LEFT OUTER JOIN B b ON a.x = b.y LEFT OUTER JOIN C c ON b.z = c.z.
                    sql += kLeftOuterJoin + rightTbl + kSpace + alias2 + kOn + leftCol + kEq + rightCol;
                    break;
            }
            
            alias2Prev    = info.getStringValue( "RightAlias" );
            rightColPrev = info.getStringValue( "RightColumn" );
        }
        
        // Build return object
        AgMetaData resultOuter = new AgMetaData();
        resultOuter.setType( "OUTERJOIN" );
        resultOuter.setProperty( "FromOuterSyntax", sql );
        resultOuter.setProperty( "WhereOuterSyntax", kNull );
        resultOuter.setProperty( "OuterTables", outerTbls );
        
        return resultOuter;
    }

    /**
     * Increments the count for the alias, or for the table name when the alias is a single space;
     * the first call for a key stores 0, the second 1, and so on.
     */
    private void addOuterTable( String tblName, String tblAlias, Hashtable tbls )
    {
        Integer counter = null;
        
        if (!kSpace.equals( tblAlias ) )
            counter =  (Integer) tbls.get( tblAlias );
        else
            counter =  (Integer) tbls.get( tblName );
            
        int count = ( null == counter ? 0 : counter.intValue() + 1 );
        
        if (!kSpace.equals( tblAlias ) )
            tbls.put( tblAlias, new Integer( count ) );
        else
            tbls.put( tblName, new Integer( count ) );

        return;
    }
    
    /**
     * Returns null when the key's count is missing or 0, meaning no renaming is needed. Otherwise
     * it returns the name passed through StringMisc.removeBadCharacters, an underscore, and the
     * current time in milliseconds plus the count, e.g. count 1 at time 1000 gives Orders_1001.
     * The key is chosen as in addOuterTable.
     */
    private String buildOuterAlias( String tblName, String tblAlias, Hashtable tbls )
    {
        String name = kNull;
        if (!kSpace.equals( tblAlias ) )
            name = tblAlias;
        else
            name =  tblName;
            
        Integer counter =  (Integer) tbls.get( name );
        if (    null == counter
             || 0 == counter.intValue()
           )
        {
            // We have either a null or 0 count for current name.
            return null;
        }
        else
            name = StringMisc.removeBadCharacters( name, kNull ) + '_' + ( System.currentTimeMillis() + counter.intValue() );

        return name;
    }
    
    /**
     * Replaces the qualifier before the last dot with alias when it matches the table alias
     * (unless that is a single space) or the table name; the kept part includes the dot, so
     * Orders.ID with alias Orders_1001 becomes Orders_1001.ID, and an unqualified or unmatched
     * column is returned unchanged.
     */
    private String rebuildColumnName( String alias, String tblName, String tblAlias, String colName )
    {
        int dot = colName.lastIndexOf( '.' );
        if (-1 != dot)
        {
            // Splitting at the last dot lets the qualifier contain dots, e.g. dbo.Orders.ID splits
            // into dbo.Orders and .ID.
            String   qual = colName.substring( 0, dot ),
                     name = colName.substring( dot );
            
            if ((!kSpace.equals( tblAlias ) && tblAlias.equals( qual ) ) || tblName.equals( qual ))
                colName = alias + name;
        }
        
        return colName;
    }
}
