/*
 * Builds SQL Server query text for the DML layer: a statement that reads back the last identity
 * value, a catalog query for a table's columns whose status has bit 128 set, a query that maps a
 * login name to database user names, and a where-clause outer join written with the *= operator.
 * Each method only returns text or meta data and runs nothing itself, and user-supplied names have
 * their single quotes doubled before being placed inside SQL literals.
 */
package com.syrorio.srv.sql.Microsoft.SQLServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgSqlDMLGenerator;
import com.syrorio.srv.sql.AgSqlSpecialColumn;

import java.sql.Connection;

public class SqlDMLGenerator extends AgSqlDMLGenerator
{
	public SqlDMLGenerator()
	{
	}


	//-----------------------------------------------------------------
	// Interface
	//-----------------------------------------------------------------

	public String generateAutoIncrStmt( AgMetaData parent, String index, Connection dbConn )
	{
		AgSqlSpecialColumn autoColumn = null;
		AgSqlSpecialColumn[] specialCols = null;
		int i = 0;

		//-------------------------------------------------------
		// Does this Database Connection support AutoIncrements?
		// If not, we're done.
		//-------------------------------------------------------
		specialCols = buildSpecialColumns( parent, specialCols );
		// A null array from buildSpecialColumns ends the lookup with no statement; otherwise the
		// loop below stops at the first column whose flags have bit 1 set, and i reaching the
		// array length means no such column exists.
		if ( specialCols == null )
		return( null );

		//-------------------------------------------------------
		// Look through the AgSqlSpecialColumns, find the
		// the Auto Increment Column (flag bit 1)
		//-------------------------------------------------------
		for ( i = 0; i < specialCols.length; i++ )
		if ( (specialCols[i].getFlags() & 1) != 0 )
			break;

		//-------------------------------------------------------
		// If an Auto Column isn't found, we're done.
		//-------------------------------------------------------
		if ( i >= specialCols.length )
			return( null );
		else
			return("SELECT @@identity");
	}

	//-----------------------------------------------------------------
	// Interface
	//-----------------------------------------------------------------

	public String generateAutoIncrQueryStmt( String tabName, String owner )
	{
		StringBuffer buf = new StringBuffer();

		buf.append( "select syscolumns.name from sysobjects, syscolumns where " );
		buf.append( "object_name(sysobjects.id) = '" );
		// Doubling each single quote keeps the value inside the literal, so ab'c becomes 'ab''c';
		// a null name or owner becomes the text null through String.valueOf.
		buf.append( String.valueOf( tabName ).replace( "'", "''" ) );
		buf.append( "' and sysobjects.id = syscolumns.id and user_name(uid) = '" );
		buf.append( String.valueOf( owner ).replace( "'", "''" ) );
		buf.append( "'" );
		buf.append( " and syscolumns.status & 128 = 128" );

		return( buf.toString() );
	}

	//-----------------------------------------------------------------
	// Interface
	//-----------------------------------------------------------------

	public String generateUserNameStmt( String loginName )
	{
		StringBuffer sb = new StringBuffer();

		// loginName must not be null, since equalsIgnoreCase is called on it, and the sa match
		// ignores case.
		if (loginName.equalsIgnoreCase("sa"))		// SA has special uid
		{
			sb.append( " select u.name from sysusers u" );
			sb.append( " where u.uid = 1" );
		}
		else		// non-SA, server native account
		{
			// Quoted once and reused in both halves of the UNION, which return users mapped
			// directly to the login and users reached through sysalternates.
			loginName = '\'' + loginName.replace( "'", "''" ) + '\'';

			sb.append( "select u.name from sysusers u, master.dbo.syslogins l " );
			sb.append( " where u.suid = l.suid" );
			sb.append( " and l.name = "+loginName );
			sb.append( " UNION" );
			sb.append( " select u.name from sysusers u, sysalternates a, master.dbo.syslogins l" );
			sb.append( " where u.suid = a.altsuid" );
			sb.append( " and a.suid = l.suid" );
			sb.append( " and l.name = "+loginName );
		}

		return( sb.toString() );
	}


	public AgMetaData generateNativeOuterJoinMeta( AgMetaData outerMetaInput )
	{
		String sql = "";
		boolean bFirst = true;
		for ( AgMetaData info = outerMetaInput.getFirstChild();
			null != info; info = info.getNextMetaData() )
		{
			String leftCol = info.getStringValue( "LeftColumn" );
			String rightCol = info.getStringValue( "RightColumn" );

			// The separator goes before every pair but the first, so children (a.x, b.y) and (c.z,
			// d.w) give a.x *= b.y AND c.z *= d.w; with no children the text stays empty.
			if ( bFirst )
				bFirst = false;
			else
				sql += " AND ";

			sql += leftCol + " *= " + rightCol;
		}

		AgMetaData resultOuter = new AgMetaData();
		resultOuter.setType( "OUTERJOIN" );
		resultOuter.setProperty( "WhereOuterSyntax", sql );
		resultOuter.setProperty( "FromOuterSyntax", "" );

		return resultOuter;
	}
}
