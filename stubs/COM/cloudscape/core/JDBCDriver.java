/*
 * Stand-in for the Cloudscape embedded JDBC driver: Cloudscape's successor, Apache Derby, does the
 * work. URLs jdbc:cloudscape:<database>[;attributes] are handed to Derby's embedded driver as
 * jdbc:derby:<database>[;attributes].
 */
package COM.cloudscape.core;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class JDBCDriver implements Driver
{
    private static final String CLOUDSCAPE_PREFIX = "jdbc:cloudscape:";
    private static final String DERBY_PREFIX = "jdbc:derby:";

    static
    {
        try
        {
            DriverManager.registerDriver(new JDBCDriver());
        }
        catch (SQLException x)
        {
            throw new ExceptionInInitializerError(x);
        }
    }

    private static Driver derby() throws SQLException
    {
        try
        {
            return (Driver) Class.forName("org.apache.derby.jdbc.EmbeddedDriver").getDeclaredConstructor().newInstance();
        }
        catch (Exception x)
        {
            throw new SQLException("Apache Derby embedded driver not found", x);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
            return null;
        return derby().connect(DERBY_PREFIX + url.substring(CLOUDSCAPE_PREFIX.length()), info);
    }

    public boolean acceptsURL(String url)
    {
        return null != url && url.startsWith(CLOUDSCAPE_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
    {
        return derby().getPropertyInfo(DERBY_PREFIX + url.substring(CLOUDSCAPE_PREFIX.length()), info);
    }

    public int getMajorVersion()
    {
        return 10;
    }

    public int getMinorVersion()
    {
        return 16;
    }

    public boolean jdbcCompliant()
    {
        return true;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
