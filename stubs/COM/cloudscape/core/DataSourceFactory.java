/*
 * Stand-in for the Cloudscape data source factory: Cloudscape's successor, Apache Derby, does the
 * work. Hands out Derby's embedded pooled and XA data sources.
 */
package COM.cloudscape.core;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;
import org.apache.derby.jdbc.EmbeddedXADataSource;

public class DataSourceFactory
{
    public static ConnectionPoolDataSource getConnectionPoolDataSource()
    {
        return new EmbeddedConnectionPoolDataSource();
    }

    public static XADataSource getXADataSource()
    {
        return new EmbeddedXADataSource();
    }
}
