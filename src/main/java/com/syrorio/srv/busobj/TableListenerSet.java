/*
 * Maps table names to their saved TableEventProgress and keeps the database they belong to, for
 * trigger processing.
 */
package com.syrorio.srv.busobj;

import com.syrorio.srv.api.AgiDatabase;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 
 * Records the database and the table names with their TableEventProgress,
 * when processing trigger events.
 *
 */

public class TableListenerSet {

	Hashtable m_hashtable = new Hashtable();
	/**
	 * Placeholder for tables added but not yet saved; getProgess on such a table fails the cast,
	 * so progress must be saved first, and an unknown name returns null.
	 */
	static Integer emptyValue = new Integer(-1);
	AgiDatabase m_db = null;

	public void addTable(String name) {
		m_hashtable.put(name, emptyValue);
	}

	public Enumeration getTableNames() {
		return m_hashtable.keys();
	}

	public void saveProgess(String tableName,TableEventProgress progress) {
		m_hashtable.put(tableName,progress);
	}

	public TableEventProgress getProgess(String tableName) {
		return (TableEventProgress)m_hashtable.get(tableName);
	}

	public void setDatabase(AgiDatabase db) {
		m_db = db;
	}

	public AgiDatabase getDatabase() {
		return m_db;
	}
}
