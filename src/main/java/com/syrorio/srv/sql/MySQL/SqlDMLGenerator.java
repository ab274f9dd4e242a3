package com.syrorio.srv.sql.MySQL;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlDMLGenerator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * MySQL form of the DML generator: it supplies the statements that read back an auto-increment
 * value and the current user.
 */
public
class SqlDMLGenerator
extends AgSqlDMLGenerator
{
     private boolean m_quoteIdentifiers;
     
    public SqlDMLGenerator()
    {
       super();
    }

    /**
     * Generate sql statement for retrieving last inserted
     * auto_inc identifier.  
     * The MySQL syntax is : 'select LAST_INSERT_ID() '
     */
    public 
    String generateAutoIncrStmt( AgMetaData tableMeta, String keywords, Connection dbConn )
    {
        String zType;
        
        // Find Identifier column in order to determine the
        // value of its AutoIncr property
        for( AgMetaData meta = (AgMetaData) tableMeta.getFirstChild(); 
        meta != null; 
        meta = (AgMetaData) meta.getNextMetaData() )
        {
            zType = meta.getType();
            if( zType.equalsIgnoreCase("COLUMN") )
            {
                boolean autoInc = meta.getBooleanValue( "_AutoInc", false );
                if( autoInc )
                {
                    return "select LAST_INSERT_ID()";
                }    
            }
        }
        // When no column has _AutoInc set, the result is an empty string, not null.
        return "";
    }

    /**
    * Generates sequence query statement to determine last inserted row 
    * (See AgSqlDMLGenerator.generateAutoIncrQueryStmt(String, String) for further info).
    * 
    * @ See AgSqlDMLGenerator.generateAutoIncrQueryStmt(String tableName, String owner)
    */
    public 
    String generateAutoIncrQueryStmt( String tableName, String owner ) 
    { 
        return null; 
    }

    /**
    * This method returns the column name of the auto_increment
    * column. 
    */
    public 
    String getAutoIncrColumn( String tableName, String owner, AgConnection dbConn ) 
    throws SQLException 
    {
        Statement dbStmt = null;
        ResultSet rs = null;
        String colName = null;
        String extra = null;
        
        try 
        {
            dbStmt = dbConn.createStatement();
            // The table name goes into the SQL text exactly as given, so it must already be a
            // valid MySQL table reference. The owner argument has no effect on the query.
            rs = dbStmt.executeQuery("describe "+tableName);
            
            while (rs.next()) 
            {
                colName = rs.getString("Field");
                extra = rs.getString("Extra");
                // The Extra value must equal AUTO_INCREMENT, ignoring case. A value that holds
                // more words than that does not match.
                if (extra != null && extra.equalsIgnoreCase("AUTO_INCREMENT")) 
                {
                    return colName;
                }
            }
        } 
        finally 
        {
            // The result set is closed before its statement. A SQLException from the query or from
            // a close reaches the caller.
            if (rs != null) 
               rs.close();
            if (dbStmt != null) 
               dbStmt.close();
        } 
        
        return null;
    }

    /**
    * Generate a SQL statement to return the user name of the currently logged
    * on user.
    */
    public 
    String generateUserNameStmt( String loginName ) 
    { 
        // The login name has no effect here. MySQL's USER() reports the user of the current
        // session.
        return "select user()"; 
    }

}
