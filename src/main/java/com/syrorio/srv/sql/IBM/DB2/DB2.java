package com.syrorio.srv.sql.IBM.DB2;

import com.syrorio.srv.sql.TypeNotSupportedException;

import java.sql.Types;

/**
 *	This class is a table of mostly static Integer => Strings
 * 	relating to IBM DB2 datatypes.
 * DB2 version 5 support only...
 */

class DB2 {

	/**
	 * Several Types values share one DB2 name: BIT maps to CHAR, TINYINT and BIGINT to INTEGER,
	 * and all binary types to BLOB.
	 */
	protected static final String s_CHAR = "CHAR";
	protected static final String s_VARCHAR = "VARCHAR";
	protected static final String s_LONGVARCHAR = "CLOB";
	protected static final String s_NUMERIC = "NUM";
	protected static final String s_DECIMAL = "DECIMAL";
	protected static final String s_BIT = "CHAR";
	protected static final String s_TINYINT = "INTEGER";
	protected static final String s_SMALLINT = "SMALLINT";
	protected static final String s_INTEGER = "INTEGER";
	protected static final String s_BIGINT = "INTEGER";
	protected static final String s_REAL = "REAL";
	protected static final String s_FLOAT = "FLOAT";
	protected static final String s_DOUBLE = "DOUBLE";
	protected static final String s_BINARY = "BLOB";
	protected static final String s_VARBINARY = "BLOB";
	protected static final String s_LONGVARBINARY = "BLOB";
	protected static final String s_DATE = "DATE";
	protected static final String s_TIME = "TIME";
	protected static final String s_TIMESTAMP = "TIMESTAMP";
	protected static final String s_OTHER = "OTHER";
	protected static final String s_BADTYPE = "*BAD TYPE VALUE*";


	/**
	 * 	Maps a java.sql.Types value to the DB2 type name.
	 * If a case statement is omitted, the default will be caught and the data type
	 * value will be displayed as 'bad'.
	 * @param javaSQLType  database data type (java.sql.Types integer value)
	 */
	public static String getDBSqlTypeMapping (int javaSQLType) {

		switch (javaSQLType) {
		case java.sql.Types.BIT :
			return s_BIT;
		case java.sql.Types.BINARY :
			return s_BINARY;
		case java.sql.Types.VARBINARY :
			return s_VARBINARY;
		case java.sql.Types.LONGVARBINARY :
			return s_LONGVARBINARY;
		case java.sql.Types.TINYINT :
			return s_TINYINT;
		case java.sql.Types.SMALLINT :
			return s_SMALLINT;
		case java.sql.Types.INTEGER :
			return s_INTEGER;
		case java.sql.Types.BIGINT :
			return s_BIGINT;
		case java.sql.Types.FLOAT :
			return s_FLOAT;
		case java.sql.Types.REAL :
			return s_REAL;
		case java.sql.Types.DOUBLE :
			return s_DOUBLE;
		case java.sql.Types.CHAR :
			return s_CHAR;
		case java.sql.Types.VARCHAR :
			return s_VARCHAR;
		case java.sql.Types.LONGVARCHAR :
			return s_LONGVARCHAR;
		case java.sql.Types.NUMERIC :
			return s_NUMERIC;
		case java.sql.Types.DECIMAL :
			return s_DECIMAL;
		case java.sql.Types.OTHER :
			return s_OTHER;
		case java.sql.Types.DATE :
			return s_DATE;
		case java.sql.Types.TIME :
			return s_TIME;
		case java.sql.Types.TIMESTAMP :
			return s_TIMESTAMP;
		// Types not listed here map to "*BAD TYPE VALUE*" rather than failing.
		default :
			return s_BADTYPE;
		}
	}

	public static String getDBSqlTypeMapping (Integer javaSQLType) {
		return getDBSqlTypeMapping(javaSQLType.intValue());
	}

	/*
	 * A simplified version of getTypeString; null arguments are treated as -1.
	 */
	public static String getTypeString(Integer javaSqlType,
		Integer width, Integer scale)
		throws TypeNotSupportedException {

		// A null type falls to the default case and yields s_BADTYPE. A null width or scale means
		// none is given.
		int t = (null == javaSqlType)? -1 : javaSqlType.intValue();
		int w = (null == width)? -1 : width.intValue();
		int s = (null == scale)? -1 : scale.intValue();

		return getTypeString(t, w, s);
	}

	/*
	 * Returns the DB2 column type declaration for a java.sql.Types value,
	 * 	including width and scale where applicable.
	 */
	public static String getTypeString(int javaSqlType, int width, int scale)
		throws TypeNotSupportedException {

		boolean setLength = false;
		boolean setScale = false;
		String dtype = null;

		switch(javaSqlType) {

		case Types.BIT :
			dtype = s_BIT;
			break;

		case Types.TINYINT :
			dtype = s_TINYINT;
			break;

		case Types.SMALLINT :
			dtype = s_SMALLINT;
			break;

		case Types.INTEGER :
			dtype = s_INTEGER;
			break;

		case Types.BIGINT :
			// This path declares BIGINT as NUM(19), while getDBSqlTypeMapping reports INTEGER for it.
			dtype = s_NUMERIC + "(19)";
			break;

		case Types.FLOAT :
			dtype = s_FLOAT;
			if (width >= 0) {
				setLength = true;
			}
			break;

		case Types.REAL :
			dtype = s_REAL;
			break;

		case Types.DOUBLE :
			dtype = s_DOUBLE;
			break;

		case Types.BINARY :
			dtype = s_BINARY;
			setLength = true;
			break;

		case Types.VARBINARY :
			dtype = s_VARBINARY;
			setLength = true;
			// default width when none is given
			if (width <= 0)
				width = 32768;
			break;

		// The width is ignored and a fixed length is used, giving "BLOB(2147483646) NOT LOGGED".
		case Types.LONGVARBINARY :
			// DB2 max BLOB length
			StringBuffer buf = new StringBuffer();
			buf.append(s_LONGVARBINARY);
			buf.append("(2147483646) NOT LOGGED");
			dtype = buf.toString();

			break;


		case Types.CHAR :
			dtype = s_CHAR;
			// A width of -1 leaves the length off, giving plain "CHAR".
			if (-1 != width)
				setLength = true;
			break;

		case Types.VARCHAR :
			dtype = s_VARCHAR;
			setLength = true;
			break;

		case Types.LONGVARCHAR :
			// DB2 max CLOB length
			buf = new StringBuffer();
			buf.append(s_LONGVARCHAR);
			buf.append("(2147483646) NOT LOGGED");
			dtype = buf.toString();

			break;

		case Types.NUMERIC :
			dtype = s_NUMERIC;
			if (width >= 0)
				setLength = true;
			if (scale >= 0)
				setScale = true;
			break;

		case Types.DECIMAL :
			dtype = s_DECIMAL;
			if (width >= 0)
				setLength = true;
			if (scale >= 0)
				setScale = true;
			break;

		case Types.OTHER :
			dtype = s_OTHER;
			break;

		case Types.DATE :
			dtype = s_DATE;
			break;

		case Types.TIME :
			dtype = s_TIME;
			break;

		case Types.TIMESTAMP :
			dtype = s_TIMESTAMP;
			break;

		// An unknown type returns s_BADTYPE; TypeNotSupportedException is never thrown here.
		default :
			dtype = s_BADTYPE;

		}

		/*
		 * 	Format the value as type(width, scale) or type(width).
		 */

		if (setLength && setScale) {

			StringBuffer buf = new StringBuffer();
			buf.append(dtype);
			buf.append("(");
			buf.append(width);
			buf.append(", ");
			buf.append(scale);
			buf.append(")");
			dtype = buf.toString();

		} else
		if (setLength && (-1 != width)) {

			StringBuffer buf = new StringBuffer();
			buf.append(dtype);
			buf.append("(");
			buf.append(width);
			buf.append(")");
			dtype = buf.toString();
		}

		return dtype;
	}

	/**
	 * Minimum and maximum are both 5, so only version 5 is accepted.
	 */
	static int supportsMinVersion() { return 5; }
	static int supportsMaxVersion() { return 5; }
}
