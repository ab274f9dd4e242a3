package com.syrorio.srv.sql.IBM.DB2;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.srv.sql.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AgDB extends db {

/**
 * 	returning true means that this code ignores an insert row count
 *
 * 	return true if we want to ignore an insert row count.
 */
	public boolean checkInsertRowCount(int cnt) {
		// Always true, so insert, update and delete row counts are never checked against DB2.
		return true;
	}
	/**
	 * 	returning true means that this code ignores an update row count
	 *
	 * 	return true if we want to ignore an update row count.
	 */
	public boolean checkUpdateRowCount(int cnt) {
		return true;
	}
	/**
	 * 	returning true means that this code ignores a delete row count
	 *
	 * 	return true if we want to ignore a delete row count.
	 */
	public boolean checkDeleteRowCount(int cnt) {
		return true;
	}

/***********************************************************/
	private boolean checkTableExists(String table) throws SQLException {
		String tabletype[] = { "TABLE" };
		DatabaseMetaData dbmd = null;
		ResultSet tables = null;
		boolean result = false;

		try {
			dbmd = m_dbConn.getMetaData();
			// The schema pattern "%" matches every schema, so a table of this name under any owner
			// counts as existing.
			tables = dbmd.getTables(null, "%", table, tabletype);
			while (tables.next()){
				// The table name is passed as a pattern, and '_' or '%' in it can match other
				// names. Column 3 (TABLE_NAME) is therefore compared exactly, ignoring case.
				if (table.equalsIgnoreCase(tables.getString(3)) ) {
					result = true;
					break;
				}
			}
		} catch (SQLException x) {
			throw x;
		} finally {
			if (tables != null)
				tables.close();
			tables = null;
			dbmd = null;
		}

		return result;
	}

/***********************************************************/
	private String genTriggerName (String tablename) {
		// Example: "Z0ORDERS" gives the trigger name "Y0ORDERS".
		StringBuffer sbuf = new StringBuffer(tablename);
		/*
		 * The trigger name is the sequence table name
		 * 	with its first character replaced by 'Y'.
		 */
		sbuf.setCharAt(0, 'Y');
		return (sbuf.toString()).toUpperCase();
	}
/***********************************************************/

	public void dbPostCreateTable (AgMetaData tableMeta, Object notused) throws SQLException {

		String autoIncColName = null;
		String table = tableMeta.getNameProperty();

		if (null == table)
			throw new SQLException("** S3 w/IBM DB2 - Must supply Table name for trigger creation");

		AgMetaData column;

		/*
		 * Check if the tablespec includes any columns
		 * 	that are auto-numbered.
		 */
		for (column = tableMeta.getFirstChild();
			null != column;
			column = column.getNextMetaData()) {
			if (DBMDUtil.isColumnMeta(column)) {
				// A column counts as auto-increment if _AutoInc is a positive int or boolean true.
				// Only the first such column gets a sequence and trigger.
				int autoInc = column.getIntValue("_AutoInc", -1);
				boolean boolInc = column.getBooleanValue("_AutoInc", false);
				if ((autoInc != -1 && autoInc > 0) || boolInc) {
					autoIncColName = column.getNameProperty();
					break;
				}
			}
		}

		// column is null only when the loop ran to the end without finding an auto-increment
		// column.
		if (null == column) // no auto-increment columns
			return;

		/*
		 * We need to create an auto-increment sequence table
		 * 	to be used in a trigger.
		 * We will use the value of the column's _AutoName
		 *		property as the sequence table name, if present.
		 * If the _AutoName property is not present, we will generate one.
		 * The sequence table name is cut to 18 chars.
		 */

		String triggerTable = column.getStringValue("_AutoName", null);
		Statement dbStmt = null;

		/*
		 * Allocate a DB2 statement
		 */
		dbStmt = m_dbConn.createStatement();

		try {
		StringBuffer sbuf = null;

		if (null == triggerTable) { // we need to generate it

			// Example: table ORDERS gives "ZZORDERS", truncated to 18 characters. The second
			// character is then replaced by a digit: "Z0ORDERS", "Z1ORDERS", and so on.
			sbuf = new StringBuffer("ZZ");
			sbuf.append(table);	// append the table name

			/*
			 * max table name length is 18 characters
			 */
			int len = sbuf.length();
			if (len > 18)
				sbuf.setLength(18);

			// try digits 0..9 as second character until an unused name is found
			for (int counter = 0; counter < 10; counter++) {

				String sCounter = Integer.toString(counter);
				sbuf.setCharAt(1, sCounter.charAt(0));
				String seqName = (sbuf.toString()).toUpperCase();

				// Save trigger table/sequence name
				column.setProperty("_AutoName", seqName);
				triggerTable = seqName;

				if (!checkTableExists(seqName)){
					break;
				}
			}
		} else {
			/*
			 * max table name length is 18 characters
			 */
			sbuf = new StringBuffer(triggerTable);
			int len = sbuf.length();
			if (len > 18)
				sbuf.setLength(18);
			// A supplied _AutoName is also cut to 18 characters and uppercased, and the result is
			// written back to the column metadata.
			triggerTable = (sbuf.toString()).toUpperCase();

			column.setProperty("_AutoName", triggerTable);
		}

		/*
		 * If the table (as derived above)
		 * 	exists in this database, drop it.
		 */
		if (checkTableExists(triggerTable)) {
			// Any existing table of this name is dropped, whatever it contains, before the
			// sequence table is recreated.
			String dropTableSQL = new StringBuffer()
				.append("DROP TABLE ")
				.append(triggerTable)
				.toString();
			try {
				dbStmt.executeUpdate(dropTableSQL);
			} catch (SQLException x) {
				throw new SQLException("** S3 w/IBM DB2 - Failed to drop existing SEQUENCER table : " + x);
			}
		}
		} finally {
			dbStmt.close();
		}

		/*
		 * Create the sequence table needed to hold auto-inc values
		 */
		String createTableSQL = new StringBuffer()
			.append("CREATE TABLE ")
			.append(triggerTable)
			.append(" (ID INTEGER NOT NULL, SEQ INTEGER NOT NULL WITH DEFAULT 0, PRIMARY KEY(ID))")
			.toString();

		/*
		 * Allocate a new statement
		 */
		dbStmt = m_dbConn.createStatement();

		try {
			try {
				dbStmt.executeUpdate(createTableSQL);
			} catch (SQLException x) {
				throw new SQLException("** S3 w/IBM DB2 - Failed to create SEQUENCER table : " + x);
			}

			/*
			 * Insert the one row of sequence/auto-inc values
			 */
			dbStmt.executeUpdate( new StringBuffer()
				.append("INSERT INTO ")
				.append(triggerTable)
				.append(" (ID) VALUES (1)")
				.toString() );

			// The insert above created the single row ID=1 with SEQ defaulting to 0.
			String triggerName = genTriggerName(triggerTable);

			String createTriggerSQL;
			/*
			 * The single sequence row is identified by ID=1 (primary key).
			 * After each insert the trigger sets the auto-inc column of rows
			 *	where it is 0 to the next sequence value and advances the sequence.
			 */
			createTriggerSQL = new StringBuffer()
				.append("CREATE TRIGGER ")
				.append(triggerName)
				.append(" AFTER INSERT ON ")
				.append(table)
				.append(" FOR EACH ROW MODE DB2SQL BEGIN ATOMIC ")
				.append("update ")
				.append(table)
				.append(" set ")
				.append(autoIncColName)
				.append(" = (select SEQ + 1 from ")
				.append(triggerTable)
				.append(" where ID=1) where ")
				.append(autoIncColName)
				.append(" = 0; ")
				.append("update ")
				.append(triggerTable)
				.append(" set SEQ = SEQ+1 where ID=1; ")
				.append("END")
				.toString();

			dbStmt.executeUpdate(createTriggerSQL);

			/*
			 * If we made it through the above we created a sequence table and trigger,
			 *	update the metadata in memory.
			 */

			/*
			 * first we create a child SEQTABLE object with all
			 *	of it's children
			 */
			AgMetaData seqTableMeta = new AgMetaData("SEQTABLE");
			// Metadata is added only after the table, row and trigger were all created.
			// dbPostDropTable and excludeSeqTables find these SEQTABLE and SEQTRIGGER children by
			// type.
			tableMeta.appendTail(seqTableMeta);
			seqTableMeta.setProperty("Name", triggerTable);
			seqTableMeta.setProperty("_Comments", "Sequence table for auto-increment trigger");
			seqTableMeta.setProperty("_VisibleInDesigner", Boolean.FALSE);
			seqTableMeta.setProperty("_UserEditable", Boolean.FALSE);

			/* create the column objects for the sequence table */
			AgMetaData m = new AgMetaData("COLUMN");
			seqTableMeta.appendTail(m);
			m.setProperty("Name", "ID");
			m.setProperty("_ColType", "INTEGER");
			m.setProperty("_NotNull", Boolean.TRUE);

			m = new AgMetaData("COLUMN");
			seqTableMeta.appendTail(m);
			m.setProperty("Name", "SEQ");
			m.setProperty("_ColType", "INTEGER");
			m.setProperty("_NotNull", Boolean.TRUE);

			/* a primary key definition for the sequence table */
			m = new AgMetaData("PRIMARYKEY");
			seqTableMeta.appendTail(m);
			m.setProperty("_Columns", "ID");

			/*
			 * Build the SEQTRIGGER NODE
			 */
			AgMetaData seqTriggerMeta = new AgMetaData("SEQTRIGGER");
			tableMeta.appendTail(seqTriggerMeta);
			seqTriggerMeta.setProperty("Name", triggerName);
			seqTriggerMeta.setProperty("_Comments",
				"Sequence trigger for auto-increment column");
			seqTriggerMeta.setProperty("_TriggerSql", createTriggerSQL);
			seqTriggerMeta.setProperty("_VisibleInDesigner", Boolean.FALSE);
			seqTriggerMeta.setProperty("_UserEditable", Boolean.FALSE);
		} finally {
			if (dbStmt != null)
				dbStmt.close();
		}
	}

	/*
	* Drops the sequence trigger and sequence table recorded in the
	* 	table's metadata.  Drop failures are ignored.
	*/
	public void dbPostDropTable(AgMetaData metaTable, Object notused) throws SQLException {

		String seqTable = null;
		String triggerName = null;

		if (null == metaTable)
			return;

		// first snag the name of this table's sequence table...
		for (AgMetaData seqTabMeta = metaTable.getFirstChild();
			null != seqTabMeta;
			seqTabMeta = seqTabMeta.getNextMetaData()) {

			String type = seqTabMeta.getType();
			if (null != type && "SEQTABLE".equalsIgnoreCase(type)) {
				seqTable = seqTabMeta.getNameProperty();
				break;

			}
		}

		// grab the trigger name too...
		for (AgMetaData seqTrigMeta = metaTable.getFirstChild();
			null != seqTrigMeta;
			seqTrigMeta = seqTrigMeta.getNextMetaData()) {

			String type = seqTrigMeta.getType();
			if (null != type && "SEQTRIGGER".equalsIgnoreCase(type)) {
				triggerName = seqTrigMeta.getNameProperty();
				break;

			}
		}

		// Without a recorded SEQTABLE nothing is dropped, even if a trigger name was found.
		if (null == seqTable)
			return;

		Statement dbStmt = null;

		try {
			dbStmt = m_dbConn.createStatement();
			if (null != triggerName) {
				// The trigger, which refers to the sequence table, is dropped first. Errors are
				// ignored so that objects already missing do not fail the drop.
				try {
					String dropTriggerSQL = new StringBuffer()
						.append("DROP TRIGGER ")
						.append(triggerName)
						.toString();
					dbStmt.executeUpdate(dropTriggerSQL);
				} catch (SQLException x) {
				}
			}

			try {
				String dropTableSQL = new StringBuffer()
					.append("DROP TABLE ")
					.append(seqTable)
					.toString();
				dbStmt.executeUpdate(dropTableSQL);
			} catch (SQLException x) {
			}
		} finally  {
			if (null != dbStmt)
				dbStmt.close();
		}
	}

	/**
	 * 	Remove from the database schema the TABLE entries that match
	 * 	the SEQTABLE names recorded in the cached schema.
	 * 	Names are matched ignoring case.
	 */
	public void excludeSeqTables(AgMetaData cachedSchema, AgMetaData dbSchema) {

		// Only the first SEQTABLE child of each table is looked up. Removing the matching TABLE
		// entries keeps sequence tables out of the user table list.
		for (AgMetaData metaTable = cachedSchema.getFirstChild();
			null != metaTable;
			metaTable = metaTable.getNextMetaData()) { // scan tspec schema

			String seqTable = null;
			for (AgMetaData seqTabMeta = metaTable.getFirstChild();
				null != seqTabMeta;
				seqTabMeta = seqTabMeta.getNextMetaData()) {

				String type = seqTabMeta.getType();
				if (null != type && "SEQTABLE".equalsIgnoreCase(type)) {
					seqTable = seqTabMeta.getNameProperty();
					break;

				}
			}

			if (null == seqTable)
				continue;

			/*
			 * Find the matching table spec in the database schema
			 * 	findChildIgnoreCase for case-less name matching.
			 */
			AgMetaData m = dbSchema.findChildIgnoreCase(
				"TABLE", "Name", seqTable);
			if (null != m)
				m.remove();
		}
	}
}
