/*
 * Extends db for SQL Server. After a connection opens, it issues SET QUOTED_IDENTIFIER according
 * to the platform's QuoteIdentifiers option and raises the text size limit. It runs transactions
 * with explicit BEGIN, COMMIT and ROLLBACK TRANSACTION statements. The three transaction methods
 * share the inherited m_xactionLvl nesting counter: only the outermost start and the matching
 * final commit send SQL, while abort rolls back the whole nest at once. Each startTransaction must
 * be paired with commitTransaction or abortTransaction, since a commit at level 0 throws.
 */
package com.syrorio.srv.sql.Microsoft.SQLServer;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.db;

import java.sql.SQLException;
import java.sql.Statement;

public class AgDB extends db
{
    public static String s_SQL_MS_SQLSERVER_AGDB = "com.syrorio.srv.sql.Microsoft.SQLServer.AgDB";
    /**
     * Connection post jdbc connection initialization in order to apply the database options.
     * @see com.syrorio.srv.sql.db#dbPostConnectionInit()
     */
    protected void dbPostConnectionInit()
    throws SQLException
    {
        // Passes null because setDBOptions takes its settings from m_dbms rather than from its
        // argument.
        setDBOptions( null );
        return;
    }
    
    public void setDBOptions( AgMetaData options )
    throws SQLException
    {
        Statement dbstmt = null;
        try
        {
            // Without a platform object the quoting statement is skipped, but the text size is
            // still set.
            if ( null != m_dbms )
            {
                // Issue "set quoted_identifier" dbstmt if connection should allow for quoted identifiers
                boolean qid = m_dbms.getBooleanOption( "QuoteIdentifiers", false );
                String sql = (qid) ? "SET QUOTED_IDENTIFIER ON" : "SET QUOTED_IDENTIFIER OFF";

                dbstmt = m_dbConn.createStatement();
                dbstmt.executeUpdate( sql );
                dbstmt.close();
                // Cleared after closing so the finally block does not close it again if the next
                // createStatement fails.
                dbstmt = null;
            }

        // Set the size of text/ntext/image fields to get back the maximum allowed value.   
            dbstmt = m_dbConn.createStatement();
            // 2147483647 equals Integer.MAX_VALUE.
            dbstmt.executeUpdate( "set textsize 2147483647" );
            dbstmt.close();
        }
        finally
        {
            if ( null != dbstmt )
                dbstmt.close();
        }
        
        return;
    }
    
    public void startTransaction()
    throws SQLException
    {
        // Only the outermost call sends BEGIN TRANSACTION; nested calls just raise the counter,
        // e.g. three starts send one BEGIN and leave the level at 3.
        if ( 0 == m_xactionLvl )
        {
            Statement dbStmt = createStatement();
            try
            {
                dbStmt.execute( "BEGIN TRANSACTION" );
            }
            finally
            {
                // A failure to close the statement is logged rather than thrown, so it cannot
                // replace the outcome of the BEGIN.
                try
                {
                    dbStmt.close();
                }
                catch ( Exception x )
                {
                    log( new StringBuffer()
                                    .append( "[com.syrorio.srv.sql.Microsoft.SQLServer.AgDB] startTransaction :  Exception occurred while attempting to close statement : " )
                                    .append( x.getMessage() )
                                    .toString() );
                }
            }
        }
        
        // Reached only when BEGIN succeeded or was not needed, so a failed begin leaves the level
        // unchanged.
        m_xactionLvl++;
    }
    
    
    public void commitTransaction()
    throws SQLException
    {
        Statement dbStmt = null;
        // Committing at level 0 or below throws before any state changes.
        if ( m_xactionLvl == 0 )
        {
            throw new SQLException( "[com.syrorio.srv.sql.Microsoft.SQLServer.AgDB] Cannot 'Commit' because there is no 'Begin Transaction' scope" );
        }
        else if ( m_xactionLvl < 0 )
        {
            throw new SQLException( new StringBuffer()
                                            .append( "[com.syrorio.srv.sql.Microsoft.SQLServer.AgDB] Cannot 'Commit' - Bad transaction nesting, count = " )
                                            .append( m_xactionLvl )
                                            .toString() );
        }
        
        // Decrements first and sends COMMIT only when the outermost level is reached; e.g. at
        // level 2 the first commit just drops the level to 1.
        if ( --m_xactionLvl <= 0 )
        {
            try
            {
                dbStmt = createStatement();
                try
                {
                    dbStmt.execute( "COMMIT TRANSACTION" );
                }
                finally
                {
                    dbStmt.close();
                }
            }
            catch ( SQLException e )
            {
                log(new StringBuffer()
                                    .append( "Commit Transaction request failed : " )
                                    .append( e.getMessage() )
                                    .toString() );
                m_xactionLvl = 1;  // set to 1 to get the abort logic to properly execute...
                // abortTransaction sends ROLLBACK and resets the level to 0 before the original
                // exception is rethrown.
                abortTransaction();
                throw e;
            }
        }
        
        return;
    }
    
    public void abortTransaction()
    {
        Statement dbStmt = null;
        // A negative level throws an unchecked exception; at level 0 nothing is sent and the call
        // returns quietly.
        if ( m_xactionLvl < 0  )
        {
            throw new RuntimeException( "[+com.syrorio.srv.sql.Microsoft.SQLServer.AgDB] Incorrect transaction nesting, count = "
                                         + m_xactionLvl );
        }
        else if ( m_xactionLvl > 0  )
        {
            // The whole nest is discarded at once, and the counter is reset before ROLLBACK runs,
            // so it ends at 0 even if the rollback fails.
            m_xactionLvl = 0;
            try
            {
                dbStmt = createStatement();
                try
                {
                    dbStmt.execute( "ROLLBACK TRANSACTION" );
                }
                finally
                {
                    dbStmt.close();
                }
            }
            catch ( SQLException e )
            {
                log( new StringBuffer()
                                .append( "(MSSQLServer) Abort Transaction request failed : " )
                                .append( e.getMessage() )
                                .append( "\n\tThe Connection will be closed" )
                                .toString() );
                // After a failed rollback the connection is closed; neither that failure nor a
                // failed close is thrown, since this method declares no checked exception.
                try
                {
                    close();
                }
                catch ( SQLException ex )
                {
                    log( new StringBuffer()
                                    .append( "(MSSQLServer) Exception occurred while attempting to close database connection due to failure while in Aborting Transaction : " )
                                    .append( ex.getMessage() )
                                    .toString() );
                    SQLXPrint( "Unable to abort transaction", ex );
                }
            }
        }
        
        return;
    }
}  // End
