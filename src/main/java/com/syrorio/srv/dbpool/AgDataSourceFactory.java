package com.syrorio.srv.dbpool;

import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.XADataSource;

/**
 * User-callable factory class for providing AgDataSource objects to the
 * caller. The factory provides a number of static <code>create</code> methods
 * for AgDataSource instantiation, depending on specific needs and configuration
 * requirements.
 * <p>
 */
public class AgDataSourceFactory {
    
    /**
     * The constructor is private, so the class is never instantiated and is used only through its
     * static create methods.
     */
    private AgDataSourceFactory () {}

    /**
     * Private creation method. Public interface available through the static
     * methods offered by this class. A call to this method will result in a
     * new AgDataSource instance.
     * <p>
     *
     * @param env            <code>dbEnv</code> object containing the JDBC pooling
     *                       environment
     * @param minConnCount   Desired minimum connections in pool
     * @param maxConnCount   Maximum number of connections in pool
     * @param idleConnTimeout
     *                       Number of seconds for an idle connection to timeout
     * @param waitConnTimeout
     *                       Number of seconds before getConnection request times
     *                       out
     * @param logLevel       Logging level
     * @param isShutDown     true if the Data Source is in the shut down mode
     * @param isOptimizedXA  true if the XA pooling is in use
     * @return               An AgDataSource object instance
     * @throws               SQLException on bad parameters or system failure
     */
    private static AgDataSource createDataSource ( dbEnv env,
                                                   int minConnCount,
                                                   int maxConnCount,
                                                   int idleConnTimeout,
                                                   int waitConnTimeout,
                                                   int logLevel,
                                                   boolean isShutDown,
                                                   boolean isOptimizedXA )
    throws SQLException
    {
        // Every public factory except the deprecated one ends here, so the counts, timeouts, log
        // level and shut-down flag reach AgDataSource exactly as the caller gave them. This class
        // does no range checking of its own on any of them.
        return new AgDataSource( env,
                                 minConnCount,
                                 maxConnCount,
                                 idleConnTimeout,
                                 waitConnTimeout,
                                 logLevel,
                                 isShutDown,
                                 isOptimizedXA);
    }


    /**
     * Factory method for creating a JDBC driver based pool. <p>
     *
     * @param dbname          Logical name of the pooling environment
     * @param user            User name for the JDBC connections maintained in
     *                        the pool
     * @param password        Password for the JDBC connections
     * @param jdbcDriver      JDBC driver fully qualified class name
     * @param jdbcURL         JDBC URL for this pooling environment
     * @param jdbcAttr        Vendor specific attributes appended to the JDBC
     *                        Connection URL. May be null.
     * @param drvprops        JDBC driver Properties
     * @param minConnCount    Desired minimum connections in pool
     * @param maxConnCount    Maximum number of connections in pool
     * @param idleConnTimeout
     *                        Number of seconds for an idle connection to timeout
     * @param waitConnTimeout
     *                        Number of seconds before getConnection request times
     *                        out
     * @param isXA            true if connections must support XA
     * @param logLevel        Logging level
     * @param isShutDown      true if the Data Source is in the shut down mode
     * @return                An AgDataSource object instance.
     * @throws SQLException   on bad parameters or system failure.
     */
    public static AgDataSource createDriverBasedDataSource ( String dbname,
                                                             String user,
                                                             String password,
                                                             String jdbcDriver,
                                                             String jdbcURL,
                                                             String jdbcAttr,
                                                             Properties drvprops,
                                                             int minConnCount,
                                                             int maxConnCount,
                                                             int idleConnTimeout,
                                                             int waitConnTimeout,
                                                             boolean isXA,
                                                             int logLevel,
                                                             boolean isShutDown )
    throws SQLException
    {
        try {
            // The environment is built first, so a malformed driver, URL or attribute set fails
            // before any pool object exists. jdbcAttr may be null, as documented.
            dbEnv env = dbEnv.createDriverBased( dbname,
                                                 user,
                                                 password,
                                                 jdbcDriver,
                                                 jdbcURL,
                                                 jdbcAttr,
                                                 drvprops,
                                                 isXA );
            // Driver-based pools always pass false for XA pooling, even when isXA is true. isXA
            // only reaches the environment, never the pool.
            return createDataSource( env,
                                     minConnCount,
                                     maxConnCount,
                                     idleConnTimeout,
                                     waitConnTimeout,
                                     logLevel,
                                     isShutDown,
                                     false );
        }
        catch( MalformedDBEnvException e ){
            // MalformedDBEnvException is turned into SQLException so callers handle a single
            // checked type. Only the message is carried over and the original is not attached as a
            // cause. An SQLException thrown while building the AgDataSource passes through
            // unchanged.
            throw new SQLException( e.getMessage() );
        }
    }


    /**
     * Factory method for creating a ConnectionPoolDataSource based pool. <p>
     *
     * @param dbname          Logical name of the pooling environment
     * @param user            User name for the JDBC connections maintained in the
     *                        pool
     * @param password        Password for the JDBC connections
     * @param dataSource      ConnectionPoolDataSource vendor implementation object
     *                        instance
     * @param dataSourceProps ConnectionPoolDataSource low-level configuration
     *                        Properties
     * @param minConnCount    Desired minimum connections in pool
     * @param maxConnCount    Maximum number of connections in pool
     * @param idleConnTimeout Number of seconds for an idle connection to timeout
     * @param waitConnTimeout Number of seconds before getConnection request times
     *                        out
     * @param isXA            true if connections must support XA
     * @param logLevel        Logging level
     * @param isShutDown      true if the Data Source is in the shut down mode
     * @return                An AgDataSource object instance.
     * @throws SQLException   on bad parameters or system failure.
     */
    public static AgDataSource createCPDSBasedDataSource ( String dbname,
                                                           String user,
                                                           String password,
                                                           ConnectionPoolDataSource dataSource,
                                                           Properties dataSourceProps,
                                                           int minConnCount,
                                                           int maxConnCount,
                                                           int idleConnTimeout,
                                                           int waitConnTimeout,
                                                           boolean isXA,
                                                           int logLevel,
                                                           boolean isShutDown )
    throws SQLException
    {
        try {
            // The vendor ConnectionPoolDataSource and its properties go to the environment as
            // given; nothing is copied or checked here.
            dbEnv env = dbEnv.createCPDSBased( dbname,
                                               user,
                                               password,
                                               dataSource,
                                               dataSourceProps,
                                               isXA );
            // As with the driver-based factory, XA pooling is never enabled on this path. isXA
            // affects only the environment.
            return createDataSource( env,
                                     minConnCount,
                                     maxConnCount,
                                     idleConnTimeout,
                                     waitConnTimeout,
                                     logLevel,
                                     isShutDown,
                                     false );
        }
        catch( MalformedDBEnvException e ){
            // Environment errors are reported as SQLException with the original message only.
            throw new SQLException( e.getMessage() );
        }
    }


    /**
     * Factory method for creating an XADataSource based pool. <p>
     *
     * @param dbname          Logical name of the pooling environment
     * @param user            User name for the JDBC connections maintained in the
     *                        pool
     * @param password        Password for the JDBC connections
     * @param dataSource      XADataSource vendor implementation object instance
     * @param dataSourceProps XADataSource low-level configuration Properties
     * @param minConnCount    Desired minimum connections in pool
     * @param maxConnCount    Maximum number of connections in pool
     * @param idleConnTimeout Number of seconds for an idle connection to timeout
     * @param waitConnTimeout Number of seconds before getConnection request times
     *                        out
     * @param isXA            true if connections must support XA
     * @param logLevel        Logging level
     * @param isShutDown      true if the Data Source is in the shut down mode
     * @param isXAPooling     true if XA Pooling of connections must be used
     * @return                An AgDataSource object instance
     * @throws SQLException   on bad parameters or system failure.
     */
    public static AgDataSource createXADSBasedDataSource ( String dbname,
                                                           String user,
                                                           String password,
                                                           XADataSource dataSource,
                                                           Properties dataSourceProps,
                                                           int minConnCount,
                                                           int maxConnCount,
                                                           int idleConnTimeout,
                                                           int waitConnTimeout,
                                                           boolean isXA,
                                                           int logLevel,
                                                           boolean isShutDown,
                                                           boolean isXAPooling )
    throws SQLException
    {
        try {
            // The vendor XADataSource and its properties go to the environment as given, together
            // with isXA.
            dbEnv env = dbEnv.createXADSBased( dbname,
                                               user,
                                               password,
                                               dataSource,
                                               dataSourceProps,
                                               isXA );
            // Only this factory and the properties-based LDS factory let the caller turn on XA
            // pooling. isXAPooling is passed independently of isXA, so any combination of the two
            // is accepted here.
            return createDataSource( env,
                                     minConnCount,
                                     maxConnCount,
                                     idleConnTimeout,
                                     waitConnTimeout,
                                     logLevel,
                                     isShutDown,
                                     isXAPooling );
        }
        catch( MalformedDBEnvException e ){
            // Environment errors are reported as SQLException with the original message only.
            throw new SQLException( e.getMessage() );
        }
    }


    /**
     * Factory method for creating a pool from a Logical Data Source (LDS)
     * object. <p>
     *
     * @param dbname          Logical name of the pooling environment
     * @param user            User name for the JDBC connections maintained in the
     *                        pool
     * @param password        Password for the JDBC connections
     * @param jdbcURL         JDBC URL for this pooling environment
     * @param dbDriver        database driver name
     * @param jdbcAttr        Vendor specific attributes appended to the JDBC
     *                        Connection URL
     * @param ldsKey          key to LDS store
     * @param minConnCount    Desired minimum connections in pool
     * @param maxConnCount    Maximum number of connections in pool
     * @param idleConnTimeout Number of seconds for an idle connection to timeout
     * @param waitConnTimeout Number of seconds before getConnection request times
     *                        out
     * @param isXA            true if connections must support XA
     * @param logLevel        Logging level
     * @param isShutDown      true if the Data Source is in the shut down mode
     * @return A AgDataSource object instance.
     * @throws SQLException on bad parameters or system failure.
     */
    public static AgDataSource createLDSBasedDataSource ( String dbname,
                                                          String user,
                                                          String password,
                                                          String jdbcURL,
                                                          String dbDriver,
                                                          String jdbcAttr,
                                                          String ldsKey,
                                                          int minConnCount,
                                                          int maxConnCount,
                                                          int idleConnTimeout,
                                                          int waitConnTimeout,
                                                          boolean isXA,
                                                          int logLevel,
                                                          boolean isShutDown )
    throws SQLException
    {
        try {
            // The argument order here differs from this method's own parameter order: ldsKey comes
            // first, then URL, driver and attributes. All four are Strings, so a reordering
            // mistake would still compile and silently swap values.
            dbEnv env = dbEnv.createLDSBased( dbname,
                                              user,
                                              password,
                                              ldsKey,
                                              jdbcURL,
                                              dbDriver,
                                              jdbcAttr,
                                              isXA );
            // XA pooling is always off for this LDS variant, whatever isXA says.
            return createDataSource( env,
                                     minConnCount,
                                     maxConnCount,
                                     idleConnTimeout,
                                     waitConnTimeout,
                                     logLevel,
                                     isShutDown,
                                     false );
        }
        catch( MalformedDBEnvException e ){
            // Environment errors are reported as SQLException with the original message only.
            throw new SQLException(  e.getMessage() );
        }
    }


    /**
     * Factory method for creating a pool from a Logical Data Source (LDS) key
     * and a set of data source properties. <p>
     *
     * @param dbname          Logical name of the pooling environment
     * @param user            User name for the JDBC connections maintained in the
     *                        pool
     * @param password        Password for the JDBC connections
     * @param ldsKey          key to LDS store
     * @param dataSourceProps connection properties
     * @param minConnCount    Desired minimum connections in pool
     * @param maxConnCount    Maximum number of connections in pool
     * @param idleConnTimeout Number of seconds for an idle connection to timeout
     * @param waitConnTimeout Number of seconds before getConnection request times
     *                        out
     * @param isXA            true if connections must support XA
     * @param logLevel        Logging level
     * @param isShutDown      true if the Data Source is in the shut down mode
     * @param isXAPooling     true if XA Pooling of connections must be used
     * @return                A AgDataSource object instance
     * @throws SQLException   on bad parameters or system failure
     */
    public static AgDataSource createLDSBasedDataSource ( String dbname,
                                                          String user,
                                                          String password,
                                                          String ldsKey,
                                                          Properties dataSourceProps,
                                                          int minConnCount,
                                                          int maxConnCount,
                                                          int idleConnTimeout,
                                                          int waitConnTimeout,
                                                          boolean isXA,
                                                          int logLevel,
                                                          boolean isShutDown,
                                                          boolean isXAPooling)
    throws SQLException
    {
        try {
            // This overload differs from the other createLDSBasedDataSource by taking Properties
            // and an isXAPooling flag. The environment receives the properties instead of a URL,
            // driver and attributes.
            dbEnv env = dbEnv.createLDSBased( dbname,
                                              user,
                                              password,
                                              ldsKey,
                                              dataSourceProps,
                                              isXA );
            // Unlike the other LDS variant, the caller's isXAPooling flag is passed through.
            return createDataSource( env,
                                     minConnCount,
                                     maxConnCount,
                                     idleConnTimeout,
                                     waitConnTimeout,
                                     logLevel,
                                     isShutDown,
                                     isXAPooling );
        }
        catch( MalformedDBEnvException e ) {
            // Environment errors are reported as SQLException with the original message only.
            throw new SQLException( e.getMessage() );
        }
    }


    /**
     * Deprecated method for creating and configuring data source factories.
     *
     * @param dbname          Logical name of the pooling environment
     * @param user            User name for the JDBC connections maintained in the
     *                        pool
     * @param password        Password for the JDBC connections
     * @param jdbcURL         JDBC URL for this pooling environment
     * @param jdbcDriver      JDBC driver fully qualified class name
     * @param dbDriver        database driver name (not used)
     * @param initConnCount   Desired number of physical connections in the pool on
     *                        startup
     * @param maxConnCount    Maximum number of connections in one sub-pool
     * @param maxSupoolsCount maximum number of additional sub-pools
     * @param maxSupoolSize   maximum size of a sub-pool
     * @return                A AgDataSource object instance
     * @throws SQLException   on bad parameters or system failure
     */
    public static AgDataSource createDeprecatedDataSource (
                            String dbname,                 //  1 Logical DB name
                            String user,                   //  2 User name for connections
                            String password,               //  3 Password for connections
                            String jdbcURL,                //  4 JDBC Connection URL for the database
                            String jdbcDriver,             //  5 JDBC Driver to be used with pooling
                            String dbDriver,               //  6 DB Driver name (not used)
                            int    initConnCount,          //  7 Desired connections in pool
                            int    maxConnCount,           //  8 Max connections in pool
                            int    maxSupoolsCount,        //  9 Max number of additional sub-pools
                            int    maxSupoolSize           // 10 Max size of a sub-pool
                            )
    throws SQLException
    {
        try {
            // The deprecated path always builds a driver-based environment with null attributes,
            // null driver properties and XA set to true, whatever the caller needs. dbDriver is
            // accepted but never used.
            dbEnv env = dbEnv.createDriverBased( dbname,
                                                 user,
                                                 password,
                                                 jdbcDriver,
                                                 jdbcURL,
                                                 null,
                                                 null,
                                                 true );
            // This bypasses createDataSource. The sub-pool limits go to AgDeprecatedDataSource,
            // and there is no idle or wait timeout, log level or shut-down flag to configure.
            return new AgDeprecatedDataSource( env,
                                               initConnCount,
                                               maxConnCount,
                                               maxSupoolsCount,
                                               maxSupoolSize );
        }
        catch (MalformedDBEnvException ex) {
            // Environment errors are reported as SQLException with the original message only.
            throw new SQLException( ex.getMessage() );
        }
    }

}
