/*
 * SQL warning that can also carry a result value in a package-visible field, so a call that warns
 * can still hand back what it fetched.
 */
package com.syrorio.jdbc.mss.odbc;

import java.sql.SQLWarning;

public class AgOdbcSQLWarning extends SQLWarning
{
    Object	value;

    public AgOdbcSQLWarning(String reason, String SQLState, int vendorCode)
    {
	super(reason, SQLState, vendorCode);
    }
    
    public AgOdbcSQLWarning(String reason, String SQLState)
    {
	super(reason, SQLState);
    }
    
   public AgOdbcSQLWarning(String reason)
    {
	super(reason);
    }
    
    public AgOdbcSQLWarning()
    {
	super();
    }

}
