/*
 * An event handed to a data source listener, which holds the query result as a raw JDBC result set
 * (optionally with its database, connection and statement), as an AgiDataSource, or as prebuilt
 * AgMetaData. setDataSource and setDataSourceMeta throw IllegalArgumentException when another form
 * is already held. getDataSourceMeta turns whichever form is present into metadata holding a
 * wrapped data source, and ownership of the JDBC objects moves to that data source. executeSQL
 * fills the result-set form, and close or finalize releases whatever the event still owns.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiDataUpdateRequestFactory;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.ambry.AgSQLResultSetDataSource;
import com.syrorio.srv.ambry.AmbryDataSourcePassthru;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.sql.AgConnection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class AgoDataSourceEvent extends AgoInvokedEvent implements DataSourceResult
{

    // Instance data

    private Serializable        m_result                    = null;
    private ResultSet           m_resultSet                 = null;
    /**
     * The connection is returned to m_db only when both fields are non-null, and the four-argument
     * setResultSet sets both together.
     */
    private Connection          m_conn                      = null;
    private AgiDatabase         m_db                        = null;
    private Statement           m_statement                 = null;
    private AgiDataUpdateRequestFactory m_dataUpdateRequestFactory = null;
    private AgiDataSource       m_dataSource                = null;
    private AgMetaData          m_dsMeta                    = null;
    /**
     * The context class loader is passed to the AmbryDataSourcePassthru wrapper built in
     * getDataSourceMeta.
     */
    private ClassLoader         m_ctxLoader                 = null;


    public AgoDataSourceEvent(AgiDataSourceEventProducer o, 
			      String db, 
			      AgiSession s, 
			      ClassLoader ctxLoader,
			      Serializable p)
    {
	super(o, db, s, p);
	m_ctxLoader = ctxLoader;
    }


    /**
     * Replaces only the result set and leaves m_conn, m_db and m_statement as they were.
     */
    public void setResultSet(ResultSet rs) 
    { 
	m_resultSet = rs; 
    }

    /**
     * The recorded objects are later closed and released by releaseHeldResultSet or internalClose,
     * or are handed to the data source built in getDataSourceMeta.
     */
    public void setResultSet(ResultSet rs, AgiDatabase db, Connection c, Statement st) 
    { 
	m_resultSet = rs; 
	m_conn = c;
    	m_db = db;
	m_statement = st;
    }

    public void setDataUpdateRequestFactory(AgiDataUpdateRequestFactory f)
    {
	m_dataUpdateRequestFactory = f;
    }
 

    public ResultSet getResultSet()
    { 
	return m_resultSet; 
    }
    
    public Connection getConnection()
    { 
	return m_conn; 
    }
    
    public AgiDatabase getDSRDatabase()
    { 
	return m_db; 
    }
    
    public Statement getStatement()
    { 
	return m_statement; 
    }
    
    public AgiDataUpdateRequestFactory getDataUpdateRequestFactory()
    { 
	return m_dataUpdateRequestFactory; 
    }
    
    public void executeSQL(String dbname, String s)
	throws AgoApiException 
    {
	AgiDatabase db = getServer().getDatabase(dbname);
	executeSQL(db, s);
    }

    public void executeSQL(AgiDatabase db, String s)
	throws AgoApiException 
    {
	Connection conn = null;
	PreparedStatement stmt = null;
	ResultSet rs = null;
	
	// A result set kept from an earlier call is closed and its connection released first.
	releaseHeldResultSet();
	try 
	{
	    conn = db.getConnection(true);
	
	    if (conn == null)
		throw new AgoSystemDatabaseException(null, AgentsRsrc.getIC(), 46);
	
	    stmt = conn.prepareStatement(s);
	    rs = stmt.executeQuery();
	    // The locals are nulled once the event owns the objects, so the finally block does not
	    // close the open result set. On success the connection stays held until getDataSourceMeta
	    // or close.
	    setResultSet(rs, db, conn, stmt);
	    rs = null;
	    stmt = null;
	    conn = null;
	}
	catch (SQLException sqlX)
	{
	    // The wrapper carries the driver error code, command code 'S' and row key "0". The finally
	    // block then closes the statement and releases the connection.
	    AgoSystemDatabaseException ex = new AgoSystemDatabaseException(sqlX, null);
	    ex.setErrorCode(sqlX.getErrorCode());
	    ex.setCommandCode( 'S' );
	    ex.setRowKey("0");
	    if (conn != null && conn instanceof AgConnection)
	    {
		AgConnection dbConn = (AgConnection)conn;
		dbConn.notifyError(sqlX);
	    }
	    throw ex;
	}
	finally
	{
	    if (rs != null)
	    {
		try 
		{
		    rs.close();
		}
		catch (SQLException sqlX) 
		{
		    //ignored
		}
	    }
	    if (stmt != null)
	    {
		try 
		{
		    stmt.close();
		}
		catch (SQLException sqlX) 
		{
		    //ignored
		}
	    }
	    if (conn != null)
	    {
		db.releaseConnection(conn);
	    }
	}
    }
    
    /**
     * Closes the result set, then the statement, then releases the connection, ignoring close
     * failures. It clears all four fields so a repeat call does nothing. A result set stored
     * without a database is closed, but no connection is released.
     */
    private void releaseHeldResultSet()
    {
	if (m_resultSet != null)
	{
	    try { m_resultSet.close(); } catch (SQLException ignore) { }
	}
	if (m_statement != null)
	{
	    try { m_statement.close(); } catch (SQLException ignore) { }
	}
	if (m_conn != null && m_db != null)
	    m_db.releaseConnection(m_conn);
	m_resultSet = null;
	m_statement = null;
	m_conn = null;
	m_db = null;
    }
    
    public void setDataSource(AgaData agaData)
    {
	// No good if previously set.
	if (m_dsMeta == null && m_resultSet == null && m_dataSource == null)
	    m_dataSource = agaData.detachDataSource();
	else
	    throw new IllegalArgumentException(AgentsRsrc.getIC().getString(54));
    }
    
    public void setDataSource(AgiDataSource dataSource)
    {
	// No good if previously set.
	if (m_dsMeta == null && m_resultSet == null)
	    m_dataSource = dataSource;
	else
	    throw new IllegalArgumentException(AgentsRsrc.getIC().getString(54));
    }
    
    public void setDataSourceMeta(AgMetaData dsMeta)
    {
	// No good if previously set.
	if (m_dataSource == null && m_resultSet == null)
	    m_dsMeta = dsMeta;
	else
	    throw new IllegalArgumentException(AgentsRsrc.getIC().getString(54));
    }

    public AgiDataSource getDataSource()
    {
	return m_dataSource;
    }
    
    public AgMetaData getDataSourceMeta()
	throws AgoSystemDatabaseException
    {
	// Metadata is built once, and later calls return the same object. m_dataSource is cleared so
	// internalClose will not close a data source that the metadata now owns.
	if (m_dsMeta == null)
	{
	    AgiDataSource dataSource = m_dataSource;
	    m_dataSource = null;
	    if (dataSource == null)
	    {
		AgSQLResultSetDataSource rsds = null;
		// With no data source, result set or metadata, the method returns null.
		if (m_resultSet == null)
		    return null;
		if (m_conn == null) 
		{
		    rsds = new AgSQLResultSetDataSource(m_resultSet);
		}
		else 
		{
		    rsds = new AgSQLResultSetDataSource(m_db, m_conn, m_statement, m_resultSet);
		}
		if (m_dataUpdateRequestFactory != null) 
		{
		    rsds.setDataUpdateRequestFactory(m_dataUpdateRequestFactory);
		}
		// The fields are cleared because the new data source now owns these JDBC objects, which
		// keeps internalClose from closing them again.
		m_db = null;
		m_conn = null;
		m_statement = null;
		m_resultSet = null;
	    
		dataSource = rsds;
	    }    
	    // Every data source, whether supplied or built here, is wrapped with the context class
	    // loader and stored under the property "DataSource".
	    dataSource = new AmbryDataSourcePassthru(dataSource, m_ctxLoader);
	
	    m_dsMeta = new AgMetaData();
	    m_dsMeta.setProperty("DataSource", dataSource);
	}
	
	return m_dsMeta;
    }
    
    public void close()
    {
	internalClose();
    }
    
    public void finalize() throws Throwable
    {
	// If super.finalize throws, internalClose is skipped.
	super.finalize();
	internalClose();
    }
    
    private void internalClose()
    {
	// Each field is cleared only after its close succeeds, so a failed close leaves the field set
	// for a later close call to retry.
	if (m_dataSource != null)
	{
	    try 
	    {
		m_dataSource.close();
		m_dataSource = null;
	    }
	    catch (Exception ignore) 
	    {
	    }
	}
	if (m_resultSet != null)
	{
	    try 
	    {
		m_resultSet.close();
		m_resultSet = null;
	    }
	    catch (SQLException ignore)
	    {
		// Ignored
	    }
	}
	if (m_statement != null)
	{
	    try 
	    {
		m_statement.close();
		m_statement = null;
	    }
	    catch (SQLException ignore)
	    {
		// Ignored
	    }
	}
	if (m_conn != null && m_db != null)
	{
	    m_db.releaseConnection(m_conn);
	    m_conn = null;
	    m_db = null;
	}
    }
}
