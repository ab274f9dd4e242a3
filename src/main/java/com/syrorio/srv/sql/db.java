package com.syrorio.srv.sql;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.dbEnv;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds nested transaction counting on top of AgConnection. m_xactionLvl is the current nesting
 * depth, and only the outermost start, commit or abort touches the connection.
 */
public class db extends AgConnection {

	protected int m_xactionLvl = 0;

/** 	Default ctor */
	public db() {
	}


/**************************************************************************/
/* Database Specific Setup Methods 										  */
/**************************************************************************/


/**
* 	Apply any database specific configuration/initialization for a new connection
*
* @exception	SQLException
*	If the call failed for some reason.
*/
	protected void dbPostConnectionInit() throws SQLException {
	}

/**
*	Connect to the database based on the field's already set
*
*	@param env  dbEnv info where information about the database is stored
*
*	@param verbose Controls whether connect prints info to logging
*
*	@exception	SQLException
*	If the call failed for some reason.
*
* 	@exception	JDBCDriverNotFound
*	If we can't find the driver specified.
*
* 	@exception MalformedDBEnvException
* 	If the db environment we are receiving is malformed.
*/
	protected void init(dbEnv env, boolean verbose) throws SQLException, JDBCDriverNotFound, MalformedDBEnvException {
		// connect() works from the fields already set, so the environment must be stored before it
		// is called.
		m_dbEnv = env;
		connect();
	}

	//-----------------------------------------------------------------------

/**
*	Transaction control methods
*/
	public void startTransaction() throws SQLException {
		// The post-increment means only the first start (0 -> 1) turns auto-commit off. Inner
		// starts only raise the count, so start, start leaves the level at 2 with one database
		// transaction.
		if (m_xactionLvl++ > 0)
			// Already intransaction
			return;
		try {
			m_dbConn.setAutoCommit(false);
		}
		catch (SQLException exSql) {
			// This failed, so reset the count
			// to handle problems when client
			// forgets to abort.
			log("Begin Transaction request failed : " + exSql.getMessage());
			// The level is reset to 0 instead of being decremented, so a later commit throws and a
			// later abort returns at once.
			m_xactionLvl = 0;
			throw exSql;
		}
	}


	public void commitTransaction() throws SQLException {
		// A commit without a matching start throws and leaves the level unchanged.
		if (m_xactionLvl <= 0)
			throw new SQLException("[com.syrorio.srv.sql.db] Incorrect transaction nesting, count = " + m_xactionLvl);
		else
		if (--m_xactionLvl > 0)
			// Not at outtermost txn boundry, so just decrement
			// refcount and return.
			return;

		// The level has just dropped to 0, so only the outermost commit reaches the database. For
		// example, with the level at 2, the first commit takes it to 1 and returns, and the second
		// takes it to 0 and commits.
		boolean commitFailed = false;
		try {
			m_dbConn.commit();

		} catch (SQLException ex1) {
			// For some reason, the commit failed, log the error,
			// roll back the transaction and then (re)throw the exception
			log("Commit Transaction request failed : " + ex1.getMessage());
			commitFailed = true;
			// The decrement above left the level at 0, and abortTransaction returns early at 0.
			// Setting it to 1 makes the rollback actually run.
			m_xactionLvl = 1;	// restore the level so abortTransaction rolls back
			abortTransaction();
			throw ex1;
		} finally {
			// Auto-commit is restored whether the commit succeeded or was rolled back; after a
			// failed commit, abortTransaction has already restored it.
			if (!commitFailed)
				m_dbConn.setAutoCommit(true);
		}
	}


	/**
	 * Aborts the whole nesting at any depth, not just one level. It throws only if the count is
	 * negative and is a no-op at 0.
	 */
	public void abortTransaction() {
		if (m_xactionLvl < 0)
			throw new RuntimeException("[com.syrorio.srv.sql.db] Incorrect transaction nesting, count = " + m_xactionLvl);
		else
		if (m_xactionLvl == 0)
			return;

		// The count is cleared before the rollback, so it is 0 afterwards even if the rollback or
		// close fails.
		m_xactionLvl = 0;
		try {
			try {
				m_dbConn.rollback();
			}
			catch (SQLException ex) {
				// The rollback failed on this connection, so close the connection.
				log("Abort Transaction request failed : " + ex.getMessage() + "\n\tThe Connection will be closed");
				try {
					// A connection whose rollback failed is closed rather than reused with the
					// transaction state unknown.
					close();
				}
				catch (SQLException exSql) {
					SQLXPrint("Unable to abort transaction", exSql);
				}
			}
		} finally {
			try {
				// Failures here are swallowed so that the abort never throws an SQLException,
				// including after the connection was closed above.
				if (m_dbConn != null)
					m_dbConn.setAutoCommit(true);
			} catch (SQLException ex) { }
		}
	}


	/**
	 * Returns 0 when no transaction is open, otherwise the nesting depth.
	 */
	public int inTransactionCount() {
		return m_xactionLvl;
	}


/**************************************************************************/
/* Database Meta Data Methods											  */
/**************************************************************************/

/**
*	Returns a Vector of supported table types.  PvDBMeta.getSupportedTableTypes
*
*	@see PvDBMeta#getSupportedTableTypes()
*
*  @return Vector
*    A Vector of supported table types.
*/
	public Vector getSupportedTableTypes() {
		return PvDBMeta.getSupportedTableTypes(this);
	}

/**
*	Returns a list of table names filtered upon params.  PvDBMeta.getTableList
*
*	@see PvDBMeta#getTableList(Connection,String[],String,String,Vector)
*
* 	@param tabletypes Table types to include. (null = all)
* 	@param owner Pattern for owner names to retrieve. (null = all)
* 	@param filter Vector of full Qualified Table Names
*
* 	@return  A Vector of table names.
*
*  @exception	SQLException
*	If the call failed for some reason.
*/
	public Vector getTableNames(String[] tabletypes,String owner,Vector filter) throws SQLException {
		return PvDBMeta.getTableList(this,tabletypes,owner,null,filter);
	}

/**
*	Returns a list of table names.  PvDBMeta.getTableNames
*
*	@see PvDBMeta#getTableNames(Connection,String,String,Vector)
*
* 	@param sname Schema name pattern
* 	@param filter Vector of full Qualified Table Names
*
*  @return A Vector of table names.
*
*  @exception	SQLException
*	If the call failed for some reason.
*/
	public Vector getTableNames(String sname,Vector filter) throws SQLException {
		return PvDBMeta.getTableNames(this,sname,null,filter);
	}

/**
*	Returns a list of view names.  PvDBMeta.getViewNames
*
*	@see PvDBMeta#getViewNames(Connection,String,String,Vector)
*
*	@param sname Schema name pattern
* 	@param filter Vector of full Qualified Table Names
*
*  @return A vector of view names.
*
*  @exception	SQLException
*	If the call failed for some reason.
*/
	public Vector getViewNames(String sname,Vector filter) throws SQLException {
		return PvDBMeta.getViewNames(this,sname,null,filter);
	}

/**
*	Get the AgMetaData filled in based on the primary keys for the table meta data passed in, PvDBMeta.getPrimaryKey
*
*	@param dbTable The table to get primary key information for.
*	@param userMapName The user map name.
*
*	@return The primary key metadata
*
*	@exception	SQLException
*	If the call failed for some reason.
*/
	public AgMetaData getPrimaryKey(AgMetaData dbTable, String userMapName)
		throws SQLException {
		return PvDBMeta.getPrimaryKey(this, dbTable, userMapName);
	}

/**
*	Get the AgMetaData filled in based on the foreign keys for the table meta data passed in, PvDBMeta.getForeignKeys
*
*	@see PvDBMeta#getForeignKeys(Connection,AgMetaData,AgMetaData,String)
*
*	@param dbTable The table to get foreign key information for.
*	@param meta The AgMetaData that contains tables.  (full database meta data to work w/)
*	@param userMapName The user map name.
*
*	@return The foreign key metadata as a vector of AgMetaData objects.
*
*	@exception SQLException
*	If the call failed for some reason.
*/
	public Vector getForeignKeys(AgMetaData dbTable, AgMetaData meta, String userMapName)
			throws SQLException {
		return PvDBMeta.getForeignKeys(this, dbTable, meta, userMapName);
	}

/**
*	Get the AgMetaData for a given table within a database.  It can be either a table, view or ect type object.
*	PvDBMeta.getTableSchema, PvDBMeta.getNormalizedDBObject
*
*	@see PvDBMeta#getTableSchema(Connection,String,String,AgMetaData)
*	@see PvDBMeta#getNormalizedDBObject(Connection,String,String,String,AgMetaData)
*
*	@param owner The owner in which the table or object resides.
*	@param tableName The table or object to be described.
*	@param type The type of object being described.
*	@param dbSchema The AgMetaData that contains the database information.
*
*	@return The AgMetaData child object for this table or object
*
*	@exception SQLException
*	If the call failed for some reason.
*/
	public AgMetaData getTableMeta(String owner,String tableName,String type,AgMetaData dbSchema)
		throws SQLException {
		AgMetaData meta = null;
		// The type is compared ignoring case. Only "TABLE" goes to getTableSchema; every other
		// value, null included, goes to getNormalizedDBObject.
		if ("TABLE".equalsIgnoreCase(type))
			meta = PvDBMeta.getTableSchema(this,owner,tableName,dbSchema);
		else
			meta = PvDBMeta.getNormalizedDBObject(this,owner,tableName,type,dbSchema);
		return meta;
	}

/**
*	Get the AgMetaData for a given table within a database, PvDBMeta.getTableSchema
*
*	@see PvDBMeta#getTableSchema(Connection,String,String,AgMetaData)
*
*	@param owner The owner in which the table or object resides.
*	@param tableName The table or object to be described.
*	@param dbSchema The AgMetaData that contains the database information.
*
*	@return The AgMetaData child object for this table or object
*
*	@exception SQLException
*	If the call failed for some reason.
*/
	public AgMetaData getTableMeta(String owner,String tableName,AgMetaData dbSchema)
			throws SQLException {
		return PvDBMeta.getTableSchema(this,owner,tableName,dbSchema);
	}

/**
*	Get the AgMetaData for a view, PvDBMeta.getViewSchema
*
*	@see PvDBMeta#getViewSchema(Connection,String,String,AgMetaData)
*
*	@param owner The owner in which the view resides.
*	@param viewName The name of the view.
*	@param dbSchema The AgMetaData that contains the database information.
*
*	@return The AgMetaData child view object.
*
*	@exception	SQLException
*	If the call failed for some reason.
*/
	public AgMetaData getViewMeta(String owner,String viewName, AgMetaData dbSchema)
		 throws SQLException {
		return PvDBMeta.getViewSchema(this,owner,viewName,dbSchema);
	}

/**
* 	Gets a total database meta data.  PvDBMeta.getDatabaseSchema
*
*	@see PvDBMeta#getDatabaseSchema(Connection,Vector,Vector)
*
*	@param table A Vector of table names to add to a database schema.
*	@param views A Vector of view names to add to a database schema.
*
*	@return An AgMetaData *DATABASE object which has all table children and views.
*
*	@exception	SQLException
* 	If the call failed for some reason.
*/
	public AgMetaData getDatabaseMeta(Vector table,Vector views)
			throws SQLException {
		return PvDBMeta.getDatabaseSchema(this,table,views);
	}

/**
* Get the AgMetaData for the whole database.
*/
	public AgMetaData getDatabaseMeta()
		throws SQLException {
		return PvDBMeta.getDatabaseSchema(this);
	}

/**
* Returns a hash table containing database related properties.
* This implementation returns null.
*/
	public Hashtable getDatabaseProperties() throws SQLException {
		// Callers must handle a null result.
		return null ;
	}
}
