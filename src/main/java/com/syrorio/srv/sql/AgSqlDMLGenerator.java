/*
 * Builds SQL text for a table described by an AgMetaData node: INSERT and UPDATE statements from
 * parallel column and value arrays, a max() query over the first auto-increment column, and
 * outer-join FROM clauses in ODBC escape or native form. Table and column names in INSERT and
 * UPDATE pass through genIdentifierString, whose quoting depends on flags set by
 * setDMLGeneratorOptions, so that call must come first for quoting to apply. Both outer-join
 * builders share addOuterTable, buildOuterAlias and rebuildColumnName: a per-call Hashtable counts
 * how often each alias or table name has been seen, and later joins that reuse a name get a fresh
 * alias that is also written into their join columns. buildSpecialColumns scans column children
 * for auto-increment and LOB columns, and generateAutoIncrStmt uses its result.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.SQLInfo;

import java.sql.Connection;
import java.sql.Types;
import java.util.Hashtable;

public class AgSqlDMLGenerator implements AgiSqlDMLGenerator {

    protected static final String s_blanks        = "  ";
    protected static final String s_and           = " AND ";
    protected static final String s_null          = "";
    protected static final String s_comma         = ", ";
    protected static final String s_newline       = "\n";
    protected static final String s_question      = "?";
    /**
     * Joins "=" to the placeholder, giving "=?", the form an UPDATE value needs because
     * generateUpdateStmt writes no operator of its own.
     */
    protected static final String s_equalsAndQuestion = "=" + s_question;

    protected static final String s_values        = ") VALUES (";
    protected static final String s_leftParen     = " ( ";
    protected static final String s_rightParen    = " ) ";

    protected static final String s_space         = " ";
    protected static final String s_commaAndSpace = ", ";

    protected static final String s_leftouterjoin = " LEFT OUTER JOIN ";
    protected static final String s_on            = " ON ";
    protected static final String s_eq            = " = ";
    protected static final String s_where         = " WHERE ";
    protected static final String s_from          = " FROM ";
    protected static final String s_select        = " SELECT ";
    protected static final String s_update        = " UPDATE ";
    protected static final String s_set           = " SET ";

    /**
     * Sequence name given to an auto-increment column whose metadata has no _AutoName value.
     */
    protected static final String DEFAULT_SEQUENCE= "AgSequence";

    /**
     * Join states used by the outer-join builders: INDEPENDENTOUTER starts a new join group,
     * NESTEDOUTER extends the group built by the previous join.
     */
    protected static final int INDEPENDENTOUTER = 1;
    protected static final int NESTEDOUTER      = 2;

    protected boolean      m_verbose = false;
    /**
     * Private copy of the options passed to setDMLGeneratorOptions; null until that call.
     */
    protected AgMetaData m_options;
    /**
     * When true, identifiers not already starting with a double quote are wrapped in double
     * quotes.
     */
    protected boolean      m_quoteIdentifiers;
    protected boolean      m_preserveIdentifiersCase;

    /**
     * Writes a debug line to standard output.
     */
    protected static void dp(String s)
    {
	System.out.println(s);
    }

    public void setVerbose(boolean flag)
    {
	m_verbose = flag;
    }
    
    /**
     * Given a table, a list of column names and the values of the columns,
     * build a DML insert statement that looks like this:
     *   insert into tablename (fieldnames) values (fieldvalues)
     *
     */
    public String generateInsertStmt(String[] colNames, String[] colValues,
				     AgMetaData tableMeta)
    {
	String result = null;

	StringBuffer buf = new StringBuffer();
	
	buf.append("INSERT INTO ");
	
	genTableIdentifier(buf, tableMeta.getUnnormalizedNameProperty());

	buf.append(s_leftParen);

	String op = "";
	// op is empty before the first name and a comma afterwards, so the column list has no leading
	// or trailing separator.
	for (int i = 0; i < colNames.length; i++)
	{
	    buf.append(op);
	    genColumnIdentifier(buf, colNames[i]);
	    op = s_comma;
	}

	buf.append(s_values);

	// Values are appended verbatim, so callers pass literals or placeholders; an empty colValues
	// array throws ArrayIndexOutOfBoundsException here, and the lengths of the two arrays are not
	// compared.
	buf.append(colValues[0]);
	for (int x = 1; x < colValues.length; x++)
	{
	    buf.append(s_comma);
	    buf.append(colValues[x]);
	}

	buf.append(s_rightParen);

	result = buf.toString();

	return result;
    }

    /**
     * Builds an Update String that looks like this:
     * "UPDATE tablename SET
     * columnname = value, columnname2 = value, columnname3 = value"
     *
     */    
    public String generateUpdateStmt(String[] colNames, String[] colValues,
				     AgMetaData tableMeta,
				     String whereClause)
    {
	StringBuffer buf = new StringBuffer();

	String op = "";

	buf.append(s_update);

	genTableIdentifier(buf, tableMeta.getUnnormalizedNameProperty());

	buf.append(s_set);	
	// Each value is appended directly after its column name with no operator, so it must carry its
	// own: colValues of "=?" for columns a and b gives " UPDATE T SET a=?, b=?"; colValues needs
	// at least as many entries as colNames.
	for (int i = 0; i < colNames.length; i++)
	{
	    buf.append(op);

	    genColumnIdentifier(buf, colNames[i]);

	    buf.append(colValues[i]);

	    op = s_comma;
	}

	// Only null suppresses the WHERE clause here; an empty string still appends " WHERE ".
	if (whereClause != null)
	{
	    buf.append(s_where);
	    buf.append(whereClause);
	}

	return buf.toString();
    }

    /**
     * Builds query used to extract the largest auto-increment value from 
     * the table.  If there are no auto-increment columns in the table,
     * return null.
     */
    public String generateAutoIncrStmt(AgMetaData tableMeta,
				       String whereClause,
				       Connection dbConn)
    {
	int i = 0;

	AgSqlSpecialColumn[] specialCols = null;

	// Starts from null so the result holds only this table's special columns; a null result means
	// the table has none.
	specialCols = buildSpecialColumns(tableMeta,
					     specialCols);
    
	if (specialCols == null)
	    return null;

	StringBuffer buf = new StringBuffer();

	buf.append(s_select + "max(");

	// Only the first auto-increment column is used; the loop breaks on it, so i stays below the
	// array length only when one was found.
	for (i = 0; i < specialCols.length; i++)
	{
	    if ((specialCols[i].getFlags()  & 
		 AgSqlSpecialColumn.AUTO_INCREMENT) != 0)
	    {
		buf.append(specialCols[i].getName());

		break;
	    }
	}
	if (i >= specialCols.length)
	    return null;

	// For column ID in table Orders this yields " SELECT max(ID )  FROM Orders"; the column and
	// table names are appended as stored, without genIdentifierString.
	buf.append(s_rightParen + s_from);

	buf.append(tableMeta.getUnnormalizedNameProperty());

	// Both a null and an empty whereClause omit the WHERE clause.
	if (null != whereClause && !"".equals(whereClause))
	{
	    buf.append(s_where);
	    buf.append(whereClause);
	}

	return buf.toString();
    }

    /**
     * Build the FROM clause for outer joins using the ODBC escape syntax.
     * This routine 'remembers' the state of consecutive objects in the list:
     * a join whose left side matches the previous right side is nested,
     * any other join starts a new independent outer join.
     *
     * Will generate nested outer joins:
     *     {oj  table1 LEFT OUTER JOIN table2 ON column1 = column2, table3}
     */
    public AgMetaData generateODBCOuterJoinMeta(
       AgMetaData outerMetaInput)
    {
	// rightColPrev and alias2Prev hold the previous join's right column and alias as read from
	// metadata, before any renaming, and decide whether the next join nests.
	boolean bFirst          = true;
	String rightColPrev = "";
	String alias2Prev   = "";
	String sql          = "";

	// Counts occurrences per alias, or per table name when the alias is a single space; the table
	// is also returned under OuterTables.
	Hashtable outerTbls = new Hashtable(5);

        for (AgMetaData info = outerMetaInput.getFirstChild();
	     null != info;
	     info = info.getNextMetaData()) {

	    String leftTbl   = info.getStringValue("LeftTable");
	    String alias1    = info.getStringValue("LeftAlias");
	    String leftCol   = info.getStringValue("LeftColumn");
	    String rightTbl  = info.getStringValue("RightTable");
	    String alias2    = info.getStringValue("RightAlias");
	    String rightCol  = info.getStringValue("RightColumn");

	    // Both sides are counted before any alias is built, so a name seen in an earlier join
	    // already has a count above zero and buildOuterAlias renames it.
	    addOuterTable(leftTbl,  alias1, outerTbls);
	    addOuterTable(rightTbl, alias2, outerTbls);

	    int state;

	    // Example: joins A a (a.id = b.id) to B b, then B b (b.id = c.x) to C c; the second has
	    // leftCol b.id and alias1 b matching the previous right side, so it nests into "{oj {oj A
	    // a LEFT OUTER JOIN B b ON a.id = b.id} LEFT OUTER JOIN C c ON b.id = c.x}".
	    if (bFirst)
		state = INDEPENDENTOUTER;
	    else if (rightColPrev.equals(leftCol) &&
		     alias2Prev.equals(alias1))
		state = NESTEDOUTER;
	    else {
		// unrelated to the previous join: start a new independent outer join
		state = INDEPENDENTOUTER;
		sql = sql + s_comma;
	    }

	    switch (state)
	    {
		case INDEPENDENTOUTER:

		    // The first join keeps its given aliases; later independent joins rename any side
		    // whose name was already counted and rewrite that side's column qualifier to match.
		    if (!bFirst) {
			String leftAlias  = buildOuterAlias(leftTbl, alias1, outerTbls);
			String rightAlias = buildOuterAlias(rightTbl, alias2, outerTbls);
			if (null != leftAlias) {
			    leftCol = rebuildColumnName(leftAlias, leftTbl, alias1, leftCol);
			    alias1 = leftAlias;
			}

			if (null != rightAlias) {
			    rightCol = rebuildColumnName(rightAlias, rightTbl, alias2, rightCol);
			    alias2 = rightAlias;
			}
		    }
		    bFirst = false;
		    sql = sql + "{oj " + leftTbl + s_space + alias1 + 
			           s_leftouterjoin + rightTbl + s_space + alias2 + s_on +
			           leftCol + s_eq + rightCol + "}";
		    break;
		case NESTEDOUTER:
		{
		    String rightAlias = buildOuterAlias(rightTbl, alias2, outerTbls);

		    if (null != rightAlias) {
			rightCol = rebuildColumnName(rightAlias, rightTbl, alias2, rightCol);
			alias2 = rightAlias;
		    }

		    // Nesting wraps everything built so far, including earlier comma-separated groups, in
		    // a new {oj ...} escape.
		    String sql1 = "{oj " + sql;
		    sql               = sql1       + s_leftouterjoin + rightTbl +
			s_space + alias2 + s_on +
			leftCol + s_eq + rightCol + "}";
		    break;
		}
	    }

	    // Reads back the unrenamed metadata values, so the next comparison never sees a generated
	    // alias.
	    alias2Prev   = info.getStringValue("RightAlias");
	    rightColPrev = info.getStringValue("RightColumn");
	}

	AgMetaData resultOuter = new AgMetaData();

	resultOuter.setType("OUTERJOIN");

	// WhereOuterSyntax is empty in this method because the join conditions are carried in the FROM
	// text.
	resultOuter.setProperty("FromOuterSyntax", sql);
	resultOuter.setProperty("WhereOuterSyntax", "");
	resultOuter.setProperty("OuterTables", outerTbls);
    
	return resultOuter;
    }


    /**
     * Build the FROM clause for nested outer joins, including physical information.
     * This routine 'remembers' the state of consecutive objects in the list.
     * Will generate nested outer joins in the FROM clause:
     *     table1 LEFT OUTER JOIN table2 ON column1 = column2 LEFT OUTER JOIN table3
     */
    public AgMetaData generateNativeOuterJoinMeta(
	AgMetaData outerMetaInput
	)

    {
	// Same state machine as generateODBCOuterJoinMeta, but emits plain LEFT OUTER JOIN text
	// without {oj} braces; a nested join is simply appended, giving "A a LEFT OUTER JOIN B b ON
	// a.id = b.id LEFT OUTER JOIN C c ON b.id = c.x" for the example there.
	boolean bFirst          = true;
	String rightColPrev = "";
	String alias2Prev   = "";
	String sql          = "";

	Hashtable outerTbls = new Hashtable(5);

        for (AgMetaData info = outerMetaInput.getFirstChild();
	     null != info;
	     info = info.getNextMetaData()) {

	    String leftTbl   = info.getStringValue("LeftTable");
	    String alias1    = info.getStringValue("LeftAlias");
	    String leftCol   = info.getStringValue("LeftColumn");
	    String rightTbl  = info.getStringValue("RightTable");
	    String alias2    = info.getStringValue("RightAlias");
	    String rightCol  = info.getStringValue("RightColumn");

	    addOuterTable(leftTbl, alias1, outerTbls);
	    addOuterTable(rightTbl, alias2, outerTbls);

	    int state;

	    if (bFirst)
		state = INDEPENDENTOUTER;
	    else if (rightColPrev.equals(leftCol) &&
		     alias2Prev.equals(alias1))
		state = NESTEDOUTER;
	    else {
		// unrelated to the previous join: start a new independent outer join
		state = INDEPENDENTOUTER;
		// Independent groups are separated by a comma, producing a comma-joined FROM list.
		sql = sql + s_comma;
	    }

	    switch (state)
	    {
		case INDEPENDENTOUTER:

		    if (!bFirst) {
			String leftAlias  = buildOuterAlias(leftTbl, alias1, outerTbls);
			String rightAlias = buildOuterAlias(rightTbl, alias2, outerTbls);

			if (null != leftAlias) {
			    leftCol = rebuildColumnName(leftAlias, leftTbl, alias1, leftCol);
			    alias1 = leftAlias;
			}

			if (null != rightAlias) {
			    rightCol = rebuildColumnName(rightAlias, rightTbl, alias2, rightCol);
			    alias2 = rightAlias;
			}
		    }
		    bFirst = false;
		    sql += leftTbl           + s_space + alias1 +
			s_leftouterjoin + rightTbl + s_space + alias2 + s_on +
			leftCol + s_eq + rightCol;
		    break;
		case NESTEDOUTER:
		{
		    String rightAlias = buildOuterAlias(rightTbl, alias2, outerTbls);
		    if (null != rightAlias) {
			rightCol = rebuildColumnName(rightAlias, rightTbl, alias2, rightCol);
			alias2 = rightAlias;
		    }

		    sql += s_leftouterjoin + rightTbl +
			s_space + alias2  + s_on +
			leftCol + s_eq + rightCol;
		    break;
		}
	    }

	    alias2Prev = info.getStringValue("RightAlias");
	    rightColPrev = info.getStringValue("RightColumn");

	}

	AgMetaData resultOuter = new AgMetaData();

	resultOuter.setType("OUTERJOIN");

	resultOuter.setProperty("FromOuterSyntax", sql);
	resultOuter.setProperty("WhereOuterSyntax", "");
	resultOuter.setProperty("OuterTables", outerTbls);
    
	return resultOuter;
    }

    /**
     * Query used to extract the last inserted row id; none by default.
     */
    public String generateAutoIncrQueryStmt(String tableName,
					    String tableOwner)
    {
	// Returns null here; callers must treat null as no such query.
	return null;
    }

    public AgSqlSpecialColumn[] buildSpecialColumns(
		     AgMetaData     tableMeta,
		     AgSqlSpecialColumn[] specialCols)
    {
	// Appends to specialCols, which may be null, one entry per matching COLUMN child; the array
	// grows by one per match, and null comes back if nothing matched and none was passed in.
	for (AgMetaData meta = tableMeta.getFirstChild();
	     null != meta;
	     meta = meta.getNextMetaData()
	     )
	{
	    String mType = meta.getType();

	    if (mType.equalsIgnoreCase("COLUMN"))
	    {
		String typeString = meta.getStringValue("_ColType", "");

		int dataType = SQLInfo.getJavaSQLTypeFromSQLString(typeString);

		// _AutoInc is read both as an int and as a boolean; a positive number or true marks the
		// column auto-increment, and because this test comes first an auto-increment LOB column is
		// flagged only AUTO_INCREMENT.
		int autoInc = meta.getIntValue("_AutoInc", -1);

		boolean boolInc = meta.getBooleanValue("_AutoInc", false);
	    
		if ((autoInc != -1 && autoInc > 0) || boolInc == true)
		{
		    String name = meta.getUnnormalizedNameProperty();

		    String autoName = meta.getStringValue("_AutoName", null);

		    if (autoName == null)
			autoName = DEFAULT_SEQUENCE;

		    specialCols = AgSqlSpecialColumn.growArray(specialCols, 1);

		    AgSqlSpecialColumn specialCol =
		    new AgSqlSpecialColumn(
			name, AgSqlSpecialColumn.AUTO_INCREMENT, autoName);

		    specialCols[specialCols.length - 1] = specialCol;
		}

		else if (dataType == Types.CLOB || dataType == Types.BLOB)
		{
		    // CLOB and BLOB columns get the matching flag and no sequence name.
		    String name = meta.getUnnormalizedNameProperty();

		    specialCols = AgSqlSpecialColumn.growArray(specialCols, 1);

		    AgSqlSpecialColumn specialCol =
		    new AgSqlSpecialColumn(
			name,
			(dataType == Types.CLOB) ?
			 AgSqlSpecialColumn.CLOB : 
			 AgSqlSpecialColumn.BLOB,
			null);

		    specialCols[specialCols.length - 1] = specialCol;
		}
	    }
	}
	return specialCols;
    }

    public void addOuterTable(String tblName, String tblAlias,
			      Hashtable tbls)
    {
	// A tblAlias of a single space means no alias, so the table name is the key instead.
	Integer counter;
	if (! " ".equals(tblAlias))
	    counter = (Integer) tbls.get(tblAlias);
	else
	    counter = (Integer) tbls.get(tblName);

	    int count;
	// The first sighting stores 0 and each repeat adds 1, so a name seen three times holds 2.
	if (null == counter)
	    count = 0;
	else
	    count = counter.intValue() + 1;

	if (!" ".equals(tblAlias))
	    tbls.put(tblAlias, new Integer(count));
	else
	    tbls.put(tblName, new Integer(count));
    }

     public String buildOuterAlias(String tblName, String tblAlias,
				   Hashtable tbls)
    {
	String name;

	if (! " ".equals(tblAlias))
	    name = tblAlias;
	else
	    name = tblName;

	Integer counter = (Integer) tbls.get(name);

	// Returns null for a name seen only once; otherwise the name with characters removed by
	// StringMisc.removeBadCharacters, then '_' and the current time in milliseconds plus the
	// count.
	if (null != counter &&
	    0    != counter.intValue())
	{
	    name = StringMisc.removeBadCharacters(name, "") + '_' +
		   (System.currentTimeMillis() + counter.intValue());
	}
	else
	    name = null;

	return name;
     }

    public String rebuildColumnName(String alias,
				    String tblName,
				    String tblAlias,
				    String colName)

    {
	// Splits at the last dot and keeps the dot in name, so colName b.id with tblAlias b and alias
	// b_7 becomes b_7.id; the qualifier must match the alias, when one is given, or the table
	// name, and a column without a dot is returned unchanged.
	final int dot = colName.lastIndexOf('.');

	if (-1 != dot) {
	    String qual = colName.substring(0, dot);
	    String name = colName.substring(dot);

	    if ((! " ".equals(tblAlias) &&
		  tblAlias.equals(qual))
		 || tblName.equals(qual))
		colName = alias + name;
	}
	return colName;
    }        

    public String generateUserNameStmt(String loginName)
    {
	// Returns null here.
	return null;
    }

    public void setDMLGeneratorOptions(AgMetaData options)
    {
	// The options are cloned, so later changes to the caller's object do not affect generation;
	// quoting is reset to false before the copy is read.
	m_options                 = (AgMetaData)options.clone();
	m_quoteIdentifiers        = false;
	if (null != m_options) {
	    m_quoteIdentifiers        = m_options.getBooleanValue("QuoteIdentifiers",        false);
	    m_preserveIdentifiersCase = m_options.getBooleanValue("PreserveIdentifiersCase", false);
	}
    }

    public void genIdentifierString(StringBuffer buf,
				    String identifier)
    {
	// An identifier already starting with a double quote is left as is; with quoting on, an empty
	// identifier throws StringIndexOutOfBoundsException.
	if ((m_quoteIdentifiers)  && '"' != identifier.charAt(0))
	{
	    buf.append("\"");
	    buf.append(identifier);
	    buf.append("\"");
	}
	else
	{
	    buf.append(identifier);
	}
    }

    protected final void genTableIdentifier(StringBuffer buf,
			  String table)
    {
	genIdentifierString(buf, table);
    }

    protected final void genColumnIdentifier(StringBuffer buf,
			   String column)
    {
	genIdentifierString(buf, column);
    }

    protected void genAlterPreamble(StringBuffer buf,
				  String table)
    {
	// Clears buf first, so whatever it held is discarded and it ends with "ALTER TABLE " plus the
	// table identifier.
	buf.setLength(0);
	buf.append("ALTER TABLE ");
	genTableIdentifier(buf, table);
    }
}
