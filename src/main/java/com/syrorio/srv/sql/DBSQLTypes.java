/*
 * Builds and caches metadata listing the SQL data types offered, and adjusts column metadata whose
 * type is UUID. getSupportedDBTypeMeta lazily builds one DBDataTypes node holding a DataType child
 * for each code in g_javaSQLTypes, in array order, followed by a UUID entry that carries a class
 * name. The normalization helpers treat a UUID column as CHAR of width 32.
 */
package com.syrorio.srv.sql;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.SQLInfo;

import java.sql.Types;

/**
 * Command used to create a SQLTypes MetaData.
 *
 */

public class DBSQLTypes {
	private DBSQLTypes() {
	}

	//java.sql.Types integer values
	public static int[]
		g_javaSQLTypes = {
			Types.BIT,
			Types.TINYINT,
			Types.SMALLINT,
			Types.INTEGER,
			Types.BIGINT,
			Types.FLOAT,
			Types.REAL,
			Types.DOUBLE,
			Types.NUMERIC,
			Types.DECIMAL,
			Types.CHAR,
			Types.VARCHAR,
			Types.LONGVARCHAR,
			Types.DATE,
			Types.TIME,
			Types.TIMESTAMP,
			Types.BINARY,
			Types.VARBINARY,
			Types.LONGVARBINARY,
			Types.OTHER,
			Types.BLOB,
			Types.CLOB
		};

	public static AgMetaData g_supportedSQLTypes;

	public static AgMetaData createDBTypeMetaData(String typeName, int sqlType) {
		AgMetaData m = new AgMetaData();
		m.setType("DataType");
		m.setValue("Name", typeName);
		m.setValue("SQLType", SQLInfo.getSQLType(sqlType));

		return m;
	}

	/**
	 * Synchronized so that concurrent first calls build the list only once. Every caller receives
	 * the same shared instance, so changes made to it are seen by all callers.
	 */
	public static synchronized AgMetaData getSupportedDBTypeMeta() {
		if (null == g_supportedSQLTypes) {
			g_supportedSQLTypes = new AgMetaData();
			g_supportedSQLTypes.setType("DBDataTypes");

			for (int i = 0; i < g_javaSQLTypes.length; ++i) {
				AgMetaData m = createDBTypeMetaData(SQLInfo.getSQLTypeString(g_javaSQLTypes[i]), g_javaSQLTypes[i]);
				g_supportedSQLTypes.appendTail(m);
			}

			//Add UUID
			AgMetaData m = new AgMetaData();
			m.setType("DataType");
			m.setValue("Name", "UUID");

			//the constant type value used for UUID
			m.setValue("SQLType", new Integer(1234567));
			m.setValue("ClassName", "com.syrorio.rt.util.UUID");
			g_supportedSQLTypes.appendTail(m);
		}

		return g_supportedSQLTypes;
	}

	/**
	 * The match is case-insensitive, so a column typed "uuid" also yields "CHAR". Any other type
	 * is returned unchanged, and null is returned when _ColType is absent.
	 */
	public static String getNormalizedSQLType(AgMetaData column) {
		String colType = column.getStringValue("_ColType", null);

		if (null != colType && "UUID".equalsIgnoreCase(colType)) {
			colType = ("CHAR");
		}

		return colType;
	}

	/**
	 * A UUID column always yields 32, whatever its stored _Width. Other columns yield their stored
	 * _Width, or -1 when it is absent.
	 */
	public static int getNormalizedSQLWidth(AgMetaData column) {
		int width = column.getIntValue("_Width", -1);
		String colType = column.getStringValue("_ColType", null);

		if (null != colType && "UUID".equalsIgnoreCase(colType)) {
			width = 32;
		}

		return width;
	}

	/**
	 * Leaves _ColType untouched and fills in _Width with Misc.ONE only when a UUID column has
	 * none. getNormalizedSQLWidth still reports 32 for such a column.
	 */
	public static void normalizedSQLType(AgMetaData column) {
		String colType = column.getStringValue("_ColType", null);

		if (null != colType && "UUID".equalsIgnoreCase(colType)) {
			int width = column.getIntValue("_Width", -1);
			if (-1 == width)
				column.setValue("_Width", Misc.ONE);
		}
	}
	
}
