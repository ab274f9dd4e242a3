package com.syrorio.srv.dbpool;

import com.syrorio.srv.connector.PvMCFConfigHelper;
import com.syrorio.srv.rm.AgLogger;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import javax.sql.CommonDataSource;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

/**
 * One face for the two kinds of connection sources the pool adapters use: a
 * ConnectionPoolDataSource hands out PooledConnections, an XADataSource hands
 * out XAConnections.
 */
public class AgUnifiedDataSource {

	private ConnectionPoolDataSource m_cpds;
	private XADataSource m_xads;
	private AgLogger m_logger;

	public AgUnifiedDataSource(ConnectionPoolDataSource cpds, AgLogger logger) {
		m_cpds = cpds;
		m_logger = logger;
	}

	public AgUnifiedDataSource(XADataSource xads, AgLogger logger) {
		m_xads = xads;
		m_logger = logger;
	}

	private CommonDataSource getSource() {
		return null != m_cpds ? (CommonDataSource) m_cpds : m_xads;
	}

	/**
	 * Passes each property to the data source's setter of that name.
	 *
	 * @exception SQLException when a property has no setter or the setter fails.
	 */
	public void configure(Properties props) throws SQLException {
		if (null == props)
			return;
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			try {
				PvMCFConfigHelper.setProperty(getSource(), name, props.getProperty(name));
			} catch (Exception ex) {
				m_logger.log(AgLogger.LOGGING_LOW, "(exception) configuring data source property " + name + ": " + ex);
				throw new SQLException(DbPoolRsrc.getString(DbPoolRsrc.DBPOOL_ERORR_CONFIGURING_DATASOURCE) + " " + name + ": " + ex);
			}
		}
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		m_logger.log(AgLogger.LOGGING_MEDIUM, "getting pooled connection for user " + user);
		if (null != m_cpds)
			return m_cpds.getPooledConnection(user, password);
		return m_xads.getXAConnection(user, password);
	}

	public PrintWriter getLogWriter() throws SQLException {
		return getSource().getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		getSource().setLogWriter(out);
	}

	public int getLoginTimeout() throws SQLException {
		return getSource().getLoginTimeout();
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		getSource().setLoginTimeout(seconds);
	}
}
