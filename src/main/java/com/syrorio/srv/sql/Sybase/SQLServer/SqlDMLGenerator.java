package com.syrorio.srv.sql.Sybase.SQLServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgSqlDMLGenerator;
import com.syrorio.srv.sql.AgSqlSpecialColumn;

import java.sql.Connection;

/**
 *	SqlDMLGenerator is a concrete implementation of AgSqlDMLGenerator.
 *	This class provides Data Manipulation Language (DML) statement 
 *	generation for Sybase databases.
 */
public class SqlDMLGenerator extends AgSqlDMLGenerator
{
	/**
	 *	Generates the statement(s) given the context for finding
	 *	a unique, primary key value for a table that is recently affected
	 *	by an INSERT statement.
	 *	Sybase uses @@identity to find IDENTITY column values.
	 * 
	 *	@param tableMeta the meta table record containing the schema definition to generate from.
	 *	@param whereClause the where clause to use to uniquely find the item inserted
	 *	@param dbConn the database connection that was used for the original insert
	 */
	public String generateAutoIncrStmt(AgMetaData tableMeta, String whereClause, Connection dbConn)
	{
		AgSqlSpecialColumn autoColumn;
		AgSqlSpecialColumn[] specialCols = null;
		int i = 0;
		
		// A null result means the table has no special columns and therefore no identity value.
		specialCols = buildSpecialColumns(tableMeta, specialCols);

		if (null == specialCols)
		{
			return null;
		}

		for (i=0; i < specialCols.length; i++)
		{
			// Bit 1 of the flags marks the auto-increment column. The loop stops at the first
			// match.
			if((specialCols[i].getFlags() & 1) != 0)
			{	// Found the auto-increment column
				break;
			}
		}
		
		if (i >= specialCols.length)
		{	// implied: no autoincrement column was found.
			return null;
		}
		// @@identity holds the last identity value inserted in this session, so the query must run
		// on the connection that did the insert.
		return "SELECT @@identity";
	}
	
	/**
	 * 	Generates the statement used for finding which of 
	 *	a table's column is marked as an identity type.
	 * 
	 *	@param tableName		the table name.
	 *	@param owner		the table owner		
 	 *	@return a SQL query
	 */
	public String generateAutoIncrQueryStmt(String tableName, String owner)
	{
		StringBuffer buf = new StringBuffer();

		// Bit 128 of syscolumns.status marks the IDENTITY column. The table name and owner are
		// quote-escaped because they are inlined as literals.
		buf.append("select syscolumns.name from sysobjects, syscolumns");
		buf.append(" where object_name(sysobjects.id) = '");
		buf.append(escapeQuotes(tableName));
		buf.append("' and sysobjects.id = syscolumns.id");
		buf.append(" and user_name(uid) = '");
		buf.append(escapeQuotes(owner));
		buf.append("' and status & 128 = 128");
		
		return buf.toString();
	}


	
	/**
	 * 	Generates the statement used for finding the username(s).
	 *	dbo is to be part of the list of usernames.
	 * 
	 *	@param loginName	the user name.
	 *	<br>
	 *	@return a SQL query
	 */
	public String generateUserNameStmt(String loginName)
	{
		StringBuffer sb = new StringBuffer();

		// The sa login is matched ignoring case and maps to user id 1 (dbo) in any database, so no
		// login lookup is needed.
		if (loginName.equalsIgnoreCase("sa"))
		{
			sb.append(" select u.name from sysusers u");
			sb.append(" where u.uid = 1");		// always
			return sb.toString();
		}

		loginName = '\'' + escapeQuotes(loginName) + '\'';
		sb.append("select u.name from sysusers u, "
			+ "master" 
			+ ".dbo.syslogins l ");
		sb.append(" where u.suid = l.suid");
		sb.append(" and l.name = " + loginName);

		// The second half adds users reached through sysalternates aliases. UNION also drops
		// duplicate names.
		sb.append(" UNION");
		sb.append( " select u.name from sysusers u, sysalternates a, "
			+ "master" 
			+ ".dbo.syslogins l");

		sb.append(" where u.suid = a.altsuid");
		sb.append(" and a.suid = l.suid");
		sb.append(" and l.name = " + loginName);
		return sb.toString();
	}

	/**
	 *	Doubles single quotes so the value can be placed inside a SQL string literal.
	 */
	private static String escapeQuotes(String value)
	{
		return null == value ? null : value.replace("'", "''");
	}


	public AgMetaData generateNativeOuterJoinMeta( AgMetaData outerMetaInput )
	{
		String sql = "";
		boolean bFirst = true;

		for( AgMetaData info = outerMetaInput.getFirstChild(); null != info; info = info.getNextMetaData() )
		{
			String leftCol = info.getStringValue("LeftColumn");
			String rightCol = info.getStringValue("RightColumn");
			
			if( bFirst )
			{
				bFirst = false;
			}
			else
			{
				sql += " AND ";
			}
			// Each pair becomes "left *= right", joined with AND. With no children,
			// WhereOuterSyntax is an empty string.
			sql += leftCol + " *= " + rightCol;
		}

		// Make our outer join dictionary
		AgMetaData resultOuter = new AgMetaData();

		resultOuter.setType("OUTERJOIN");
		resultOuter.setProperty("WhereOuterSyntax", sql);
		// The join is expressed only in the WHERE clause, so the FROM part stays empty.
		resultOuter.setProperty("FromOuterSyntax", "");

		return resultOuter;
	}
}
