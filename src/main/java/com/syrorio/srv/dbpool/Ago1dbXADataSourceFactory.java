package com.syrorio.srv.dbpool;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Ago1dbXADataSourceFactory creates DataSource objects by delegating to
 * AgoDataSourceFactory.
 *
 */
public class Ago1dbXADataSourceFactory {
    private final static String m_defaultDBDriver = "com.syrorio.srv.sql.db";

    /**
     * Details
     * createDataSource will make an XADataSource for com.syrorio.db.db.
     * 
     * @param dataSourceName The name to register this datasource as. This name 
     *                       is used by your program to access this datasource.
     *                       In order for your program to use this DataSource 
     *                       you create a InitialContext and then call the 
     *                       lookup method specify the name of the DataSource 
     *                       you want to use and return the DataSource.
     *                       Lookup returns a object which needs to be cast into
     *                       a datasource.
     * @param jdbcDriverClassName
     *                    The JDBC driver to use which should be 
     *                    com.syrorio.db.db
     * @param jdbcUrl
     *                    The Base JDBC URL you are using to create your 
     *                    connection. For example 
     *                    jdbc:db:tcp:localhost:2900 if you 
     *                    are using TCP/IP on your LAN. If you are using local 
     *                    only you could use jdbc:db:local 
     *                    instead.
     * @param userName    This is the default user name to use if one is not 
     *                    supplied on the connection request.
     * @param password    This is the default password to use if one is not 
     *                    supplied on the connection request.
     * @param initConnCount
     *                    This is the initial number of connections to 
     *                    establish to the com.syrorio.db.db.
     * @param maxConnCount
     *                    This is the initial maximum number of connections to 
     *                    open to the com.syrorio.db.db. This 
     *                    provides a theoretical high water mark. You can set 
     *                    up the DataSource to only open 3 connections but set
     *                    the high water mark to allow up to 30 connections to 
     *                    be created on an as needed basis if there is a high 
     *                    workload.
     * @param namedPoolCount
     *                    This is how many named pools of connections you need.
     *                    Named pools are outside of the regular connection
     *                    pool. These pools allow a connection to be 
     *                    explicitly named for use only by a transaction with 
     *                    that name. You can have multiple pools based on this 
     *                    number.
     * @param namedPoolMaxSize
     *                    This is the maximum number of connections initially 
     *                    allowed in each name pool.
     * @return            Base initialized XADataSource.
     */
    public static DataSource createDataSource
        (String dataSourceName, 
         String jdbcDriverClassName, 
         String jdbcUrl,
         String userName, 
         String password, 
         int initConnCount, 
         int maxConnCount, 
         int namedPoolCount, 
         int namedPoolMaxSize)

        throws SQLException {
    
        // Every argument is passed through unchanged, so names, URL and counts are checked, if at
        // all, by AgoDataSourceFactory. The declared return type is DataSource, so XA-specific use
        // needs a cast by the caller.
        return AgoDataSourceFactory.createDataSource
            (dataSourceName,                        // Data Store name
             jdbcDriverClassName,                   // com.syrorio.db.db
             jdbcUrl,                               // jdbc:db:tcp:localhost:2900/mydb
             userName,                              // My User Name
             password,                              // My Password
             initConnCount,                         // initial connection count
             maxConnCount,                          // max number of connections to open
             namedPoolCount,                        // Number of named pools in the Data Store
             namedPoolMaxSize);                     // max number of connections open to for each named pool
    }

    /**
     * Same as the full form without named pool arguments. Named pool settings are whatever this
     * AgoDataSourceFactory overload applies.
     */
    public static DataSource createDataSource
        (String dataSourceName, 
        String jdbcDriverClassName, 
        String jdbcUrl, 
        String userName, 
        String password, 
        int initConnCount, 
        int maxConnCount)

        throws SQLException {
    
        return AgoDataSourceFactory.createDataSource
            (dataSourceName,                        // Data Store name
             jdbcDriverClassName,                   // com.syrorio.db.db
             jdbcUrl,                               // jdbc:db:tcp:localhost:2900/mydb
             userName,                              // My User Name
             password,                              // My Password
             initConnCount,                         // initial connection count
             maxConnCount);                         // max number of connections to open
    }

    /**
     * Credentials only. Initial and maximum connection counts and named pools are all left to
     * AgoDataSourceFactory's defaults for this overload.
     */
    public static DataSource createDataSource
        (String dataSourceName, 
        String jdbcDriverClassName, 
        String jdbcUrl, 
        String userName, 
        String password)

        throws SQLException {
    
        return AgoDataSourceFactory.createDataSource
            (dataSourceName,                        // Data Store name
             jdbcDriverClassName,                   // com.syrorio.db.db
             jdbcUrl,                               // jdbc:db:tcp:localhost:2900/mydb
             userName,                              // My User Name
             password);                             // My Password
    }
}
