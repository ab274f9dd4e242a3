package com.syrorio.srv.sql.Sybase.SQLAnywhere;

import com.syrorio.srv.sql.TypeNotSupportedException;

/**
 This class represents the Sybase SQLAnywhere specific data types and
 contains other Sybase SQLAnywhere specific information.
 Classes that inherit from this class must conform to the syntax
 as defined for Sybase SQLAnyWhere.
 */
class SQLAnywhere
{
	// object information
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_CHAR = "CHAR";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_VARCHAR = "VARCHAR";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_LONGVARCHAR = "LONG VARCHAR";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_NUMERIC = "NUMERIC";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_DECIMAL = "DECIMAL";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_BIT = "BIT";		
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_TINYINT = "TINYINT";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_SMALLINT = "SMALLINT";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_INTEGER = "INTEGER";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_BIGINT = "BIGINT";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_REAL = "REAL";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_FLOAT = "FLOAT";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_DOUBLE = "DOUBLE";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_BINARY = "BINARY";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_VARBINARY = "LONG BINARY";
	/** Sybase SQL Anywhere supported SQL data type */
	protected static final String s_LONGVARBINARY = "LONG BINARY";

	/**
	 * These types use the same names as the Java SQL types. s_BADTYPE is returned by
	 * getDBSqlTypeMapping for unknown codes, while getTypeString throws instead.
	 */
	protected static final String s_DATE = "DATE";
	protected static final String s_TIME = "TIME";
	protected static final String s_TIMESTAMP = "TIMESTAMP";
	protected static final String s_OTHER = "OTHER";
	protected static final String s_BADTYPE = "*BAD TYPE VALUE*";

	/**
	 * The constructor.
	 */
	SQLAnywhere()
	{
		super();
	}

	/**
	* Used, internally, to map Java SQL Types to the Sybase
	* SQLAnywhere DataBase Types.
	* @param javaSQLType - the Java SQL type.
	* @return - the mapped SQLAnywhere data base SQL type.
	*/
	public static String getDBSqlTypeMapping(int javaSQLType)
	{
		String sqlType = null;

		// This never returns null; an unmapped code yields s_BADTYPE.
		switch (javaSQLType)
		{
			case java.sql.Types.CHAR: sqlType = s_CHAR; break;
			case java.sql.Types.VARCHAR: sqlType = s_VARCHAR; break;
			case java.sql.Types.LONGVARCHAR: sqlType = s_LONGVARCHAR; break;
			case java.sql.Types.NUMERIC: sqlType = s_NUMERIC; break;
			case java.sql.Types.DECIMAL: sqlType = s_DECIMAL; break;
			case java.sql.Types.BIT: sqlType = s_BIT; break;
			case java.sql.Types.TINYINT: sqlType = s_TINYINT; break;
			case java.sql.Types.SMALLINT: sqlType = s_SMALLINT; break;
			case java.sql.Types.INTEGER: sqlType = s_INTEGER; break;
			case java.sql.Types.BIGINT: sqlType = s_BIGINT; break;
			case java.sql.Types.REAL: sqlType = s_REAL; break;
			case java.sql.Types.FLOAT: sqlType = s_FLOAT; break;
			case java.sql.Types.DOUBLE: sqlType = s_DOUBLE; break;
			case java.sql.Types.BINARY: sqlType = s_BINARY; break;
			case java.sql.Types.VARBINARY: sqlType = s_VARBINARY; break;
			case java.sql.Types.LONGVARBINARY: sqlType = s_LONGVARBINARY; break;
			case java.sql.Types.DATE: sqlType = s_DATE; break;
			case java.sql.Types.TIME: sqlType = s_TIME; break;
			case java.sql.Types.TIMESTAMP: sqlType = s_TIMESTAMP; break;
			case java.sql.Types.OTHER: sqlType = s_OTHER; break;
			default:
				sqlType = s_BADTYPE;
		}

		return sqlType;
	}

	/**
	* Used, internally, to map Java SQL Types to the Sybase
	* SQLAnywhere DataBase Types.
	* @param javaSQLType - the Java SQL type.
	* @return - the mapped SQLAnywhere data base SQL type.
	*/
	public static String getDBSqlTypeMapping(Integer javaSQLType)
	{
		// A null javaSQLType throws NullPointerException, unlike the Integer overload of
		// getTypeString.
		return getDBSqlTypeMapping(javaSQLType.intValue());
	}

	/**
	 * Builds a column type clause, where -1 in width or scale means not given. For example
	 * DECIMAL, 10, 2 gives "DECIMAL(10, 2)"; VARCHAR, 30, -1 gives "VARCHAR(30)"; an unknown code
	 * throws TypeNotSupportedException.
	 */
	public static String getTypeString(int javaSqlType, int width, int scale)
		throws TypeNotSupportedException
	{
		boolean setLength = false;
		boolean setScale = false;
		String dtype = null;

		switch (javaSqlType)
		{
			case java.sql.Types.BIT:
				dtype = s_BIT;
				break;
			case java.sql.Types.TINYINT:
				dtype = s_TINYINT;
				break;
			// BIGINT is created as NUMERIC(20) whatever width is passed. Twenty digits hold any
			// signed 64-bit value.
			case java.sql.Types.BIGINT:
				dtype = s_NUMERIC;
				width = 20;
				setLength = true;
				break;
			case java.sql.Types.LONGVARBINARY:
				dtype = s_LONGVARBINARY;
				break;		
			// VARBINARY maps to LONG BINARY, the same as LONGVARBINARY, so it never takes a
			// length.
			case java.sql.Types.VARBINARY:
				dtype = s_VARBINARY;
				break;		
			case java.sql.Types.BINARY:
				dtype = s_BINARY;
				setLength = true;
				break;		
			case java.sql.Types.LONGVARCHAR:
				dtype = s_LONGVARCHAR;
				break;
			case java.sql.Types.CHAR:
				dtype = s_CHAR;
				// CHAR takes a length unless width is -1.
				if (-1 != width)
					setLength = true;
				break;
			case java.sql.Types.NUMERIC:
				dtype = s_NUMERIC;
				// Width and scale are set independently. A scale without a width adds nothing, so
				// NUMERIC, -1, 2 gives "NUMERIC".
				if (width >= 0)
					setLength = true;
				if (scale >= 0)
					setScale = true;
				break;
			case java.sql.Types.DECIMAL:
				dtype = s_DECIMAL;
				if (width >= 0)
					setLength = true;
				if (scale >= 0)
					setScale = true;
				break;
			case java.sql.Types.INTEGER:
				dtype = s_INTEGER;
				break;
			case java.sql.Types.SMALLINT:
				dtype = s_SMALLINT;
				break;
			case java.sql.Types.FLOAT:
				dtype = s_FLOAT;
				if (width >= 0)
					setLength = true;
				break;
			case java.sql.Types.REAL:
				dtype = s_REAL;
				break;
			case java.sql.Types.DOUBLE:
				dtype = s_DOUBLE;
				break;
			case java.sql.Types.VARCHAR:
				dtype = s_VARCHAR;
				// VARCHAR always asks for a length, but with width -1 it is emitted bare.
				setLength = true;
				break;
			case java.sql.Types.DATE:
				dtype = s_DATE;
				break;
			case java.sql.Types.TIME:
				dtype = s_TIME;
				break;
			case java.sql.Types.TIMESTAMP:
				dtype = s_TIMESTAMP;
				break;
			case java.sql.Types.OTHER:
				dtype = s_OTHER;
				break;

			default:
				throw new TypeNotSupportedException("Unknown Type : " + javaSqlType);
		}

		// Scale is written only together with a length. The bare-length form still requires width
		// other than -1.
		if (setLength && setScale)
		{
			StringBuffer buf = new StringBuffer();
			buf.append(dtype).append("(").append(width).append(", ").append(scale).append(")");
			dtype = buf.toString();
		}
		else if (setLength && -1 != width)
		{
			StringBuffer buf = new StringBuffer();
			buf.append(dtype).append("(").append(width).append(")");
			dtype = buf.toString();
		}

		return dtype;
	}

	public static String getTypeString(Integer javaSqlType, Integer width, Integer scale)
		throws TypeNotSupportedException
	{
		// Missing values become -1. A null type then reaches the default branch and throws
		// TypeNotSupportedException.
		int t = (null == javaSqlType ? -1 : javaSqlType.intValue());
		int w = (null == width ? -1 : width.intValue());
		int s = (null == scale ? -1 : scale.intValue());

		return getTypeString(t, w, s);
	}

	/**
	 * The minimum and maximum are both 5, so the supported range is the single value 5.
	 */
	static int supportsMinVersion()
	{
		return 5;
	}

	static int supportsMaxVersion()
	{
		return 5;
	}
}
