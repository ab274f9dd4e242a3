/*
 * Returns a fixed query for the current database user name, whatever login name is given.
 */
package com.syrorio.srv.sql.Microsoft.SQLServer.SQLServer7;

public class SqlDMLGenerator extends com.syrorio.srv.sql.Microsoft.SQLServer.SqlDMLGenerator
{
    public String generateUserNameStmt(String loginName)
    {
        return "select user_name()";
    }
}
