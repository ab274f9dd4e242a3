package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.UUID;

import java.sql.Timestamp;

/**
 * Settings for one database: identity, JDBC connection details, pool limits, credentials and
 * schema meta data.
 */
public 
class AgInfo
{
	/**
	 * Constants which specify types of classpath:
	 * FLOATING_CP  - a floating classpath
	 * CONNECTOR_CP - an attached connector classpath
	 */
	public static final String FLOATING_CP  = "**FLOATING_CP**";
	/**
	 * Marker strings naming the kinds of classpath. Nothing in this class reads them.
	 */
	public static final String CONNECTOR_CP = "**CONNECTOR_CP**";
	/**
	 * Database information.
	 */
	String    m_dbname;
	UUID      m_uuid;
	String    m_description;
	String    m_dataDB;
	String    m_jdbcURL;
	String    m_jdbcURLAttributes;
	String    m_ldsKey;
	String    m_dbDriver;
	Timestamp m_dateCreated;
	Timestamp m_dateModified;
	int       m_defaultObject;
	String    m_schemaVersion;
	int       m_schemaSize;
	AgMetaData  m_dbSchema;
	String    m_user;
	String    m_password;
	int       m_minConns;
	int       m_maxConns;

	/**
	 * AgInfo constructor.
	 * @param   dbname    the name of the database.
	 * @param			uuid			the UUID of the database.
	 * @param			desc			a description of the database.
	 * @param			dataDB		a database type string.
	 * @param     jdbcURL   a JDBC url string.
	 * @param     jdbcURLAttr attributes for the JDBC URL.
	 * @param     ldsKey    a Logical Data Source key string.
	 * @param			dbDriver	a JDBC driver class string.
	 * @param			dateCreated		a Timestamp for the date this database was created.
	 * @param			dateModified	a Timestamp for the last modifications to this database.
	 * @param			defaultObject	a default object.
	 * @param			minConns	the minimum number of connections to keep in the pool, if a database pool is used.
	 * @param			maxConns	the maximum number of connections to keep in the pool, if a database pool is used.
	 * @param			schemaVersion         the version of this schema.
	 * @param     schemaSize            the size of the schema.
	 * @param     dbSchema  a Object containing the schema information.
	 * @param     user			the username for logging into this database.
	 * @param     password	the password for logging into this database.
	 */
	public
	AgInfo
	(
		String dbname,
		UUID uuid,
		String desc,
		String dataDB,
		String jdbcURL,
		String jdbcURLAttr,
		String ldsKey,
		String dbDriver,
		Timestamp dateCreated,
		Timestamp dateModified,
		int defaultObject,
		int minConns,
		int maxConns,
		String schemaVersion,
		int schemaSize,
		AgMetaData dbSchema,
		String user,
		String password
	)
	{
		/*
		 * Assign values.
		 */
		m_dbname      = dbname;
		m_uuid        = uuid;
		m_dataDB      = dataDB;
		m_description = desc;
		m_jdbcURL     = jdbcURL;
		m_jdbcURLAttributes = jdbcURLAttr;
		m_ldsKey      = ldsKey;
		m_dbDriver    = dbDriver;
		m_dateCreated = dateCreated;
		m_dateModified = dateModified;
		m_defaultObject = defaultObject;
		m_minConns    = minConns;
		m_maxConns    = maxConns;

		m_schemaVersion = schemaVersion;
		m_schemaSize    = schemaSize;
		m_dbSchema      = dbSchema;
		m_user        = user;
		m_password    = password;
	}
	/**
	 * Database information from a name, a type and schema meta data.
	 */
	public
	AgInfo
	(
		String dbname,
		String type,
		AgMetaData poolMeta
	)
	{
		// Only name, schema, type, version "1.0" and a fresh UUID are set here. All other strings
		// stay null, and the numbers stay 0, including the minimum and maximum connection counts.
		m_dbname = dbname;
		m_dbSchema = poolMeta;
		m_schemaVersion = "1.0";
		m_dataDB = type;
		/*
		 * Generate a UUID
		 */
		m_uuid = UUID.generate();
	}
	/**
	 * Return the database name.
	 */
	public String
	getName()
	{
		return m_dbname;
	}
	/**
	 * Return the database UUID.
	 */
	public UUID
	getUUID()
	{
		return m_uuid;
	}
	/**
	 * Return the database type.
	 */
	public String
	getDataDB()
	{
		return m_dataDB;
	}
	/**
	 * Return the description.
	 */
	public String
	getDescription()
	{
		return m_description;
	}
	/**
	 * Return the JDBC URL.
	 */
	public String
	getJdbcURL()
	{
		return m_jdbcURL;
	}
	/**
	 * Get the JDBC attributes.
	 */
	public String getJdbcURLAttributes()
	{
		return m_jdbcURLAttributes;
	}
	/**
	 * Return the Logical Data Source key.
	 */
	public String
	getLogicalDataSourceKey()
	{
		return m_ldsKey;
	}
	/**
	 * Return the JDBC database driver.
	 */
	public String
	getDBDriver()
	{
		return m_dbDriver;
	}
	/**
	 * Return the date of the creation of this database.
	 */
	public Timestamp
	getDateCreated()
	{
		return m_dateCreated;
	}
	/**
	 * Return the date of the last modification to the database.
	 */
	public Timestamp
	getDateModified()
	{
		return m_dateModified;
	}
	/**
	 * Return the default object for this database.
	 */
	public int
	getDefaultObject()
	{
		return m_defaultObject;
	}
	/**
	 * Return the schema version of this database.
	 */
	public String
	getSchemaVersion()
	{
		return m_schemaVersion;
	}
	/**
	 * Return the size of the database schema.
	 */
	public int
	getSchemaSize()
	{
		return m_schemaSize;
	}
	/**
	 * Return the minimum number of connections for this database.
	 */
	public int
	getMinConns()
	{
		return m_minConns;
	}
	/**
	 * Return the maximum number of connections for this database.
	 */
	public int
	getMaxConns()
	{
		return m_maxConns;
	}
	/**
	 * Return the user name for this database.
	 */
	public String
	getUser()
	{
		return m_user;
	}
	/**
	 * Return the password for this database.
	 */
	public String
	getPassword()
	{
		return m_password;
	}
	/**
	 * Return the database schema for this database and release the
	 * reference held here.
	 */
	public AgMetaData
	getDBSchema()
	{
		// Ownership of the schema passes to the caller. A second call returns null until
		// setDBSchema stores one again.
		AgMetaData ret = m_dbSchema;
		m_dbSchema = null;
		return ret;
	}
	/**
	 * Set the database schema for this database.
	 */
	public void
	setDBSchema(AgMetaData schema)
	{
		m_dbSchema = schema;
	}
	/**
	 * Set the database schema size for this database.
	 */
	public void
	setSchemaSize(int size)
	{
		m_schemaSize = size;
	}
	/**
	 * Set the JDBC URL.
	 */
	public void
	setJdbcURL(String newURL)
	{
		m_jdbcURL = newURL;
	}
	/**
	 * Set the database name.
	 */
	public void
	setName(String newName)
	{
		m_dbname = newName;
	}
	/**
	 * Set the data database type.
	 */
	public void
	setDataDB(String newDataDB)
	{
		m_dataDB = newDataDB;
	}
	/**
	 * Set the minimum number of connections for this database.
	 */
	public void
	setMinConns(int min)
	{
		m_minConns = min;
	}
	/**
	 * Set the maximum number of connections for this database.
	 */
	public void
	setMaxConns(int max)
	{
		m_maxConns = max;
	}
	/**
	 * Create a new database environment based on this database information.
	 */
	public dbEnv
	getDBEnv() throws MalformedDBEnvException
	{
		// Passes the stored credentials and connection strings as they are. For an instance from
		// the short constructor, everything except the name is null. Creation failures propagate
		// as MalformedDBEnvException.
		return dbEnv.create(m_dbname, m_user, m_password, m_ldsKey, m_jdbcURL, m_dbDriver, m_jdbcURLAttributes);
	}
	public void
	dump()
	{
		System.out.println("++ dbname\t\t: " + m_dbname);
		System.out.println("++ uuid\t\t\t: " + m_uuid);
		System.out.println("++ description\t\t: " + m_description);
		System.out.println("++ dataDB\t\t: " + m_dataDB);
		System.out.println("++ jdbcURL\t\t: " + m_jdbcURL);
		System.out.println("++ jdbcURLAttributes\t: " + m_jdbcURLAttributes);
		System.out.println("++ lds Key\t\t: " + m_ldsKey);
		System.out.println("++ dbDriver\t\t: " + m_dbDriver);
		System.out.println("++ dateCreated\t\t: " + m_dateCreated);
		System.out.println("++ dateModified\t\t: " + m_dateModified);
		System.out.println("++ defaultObject\t: " + m_defaultObject);
		System.out.println("++ schemaVersion\t: " + m_schemaVersion);
		System.out.println("++ schemaSize\t\t: " + m_schemaSize);
		// Prints null once getDBSchema has handed the schema out.
		System.out.println("++ dbSchema\t\t: " + m_dbSchema);
		System.out.println("++ user\t\t\t: " + m_user);
		// The password itself is never printed. A null password prints as null, so the output
		// still shows whether one is set.
		System.out.println("++ password\t\t: " + (null == m_password ? null : "*****"));
		System.out.println("++ minConns\t\t: " + m_minConns);
		System.out.println("++ maxConns\t\t: " + m_maxConns);
	}
}
