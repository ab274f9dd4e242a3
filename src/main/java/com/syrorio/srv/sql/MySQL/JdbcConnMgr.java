/*
 * Decides whether a SQLException counts as terminal for a MySQL connection by matching it against
 * a list of error codes held in the platform metadata.
 */
package com.syrorio.srv.sql.MySQL;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.srv.sql.AgJdbcConnMgr;

import java.sql.SQLException;

public class JdbcConnMgr extends AgJdbcConnMgr
{
    public boolean isTerminalException(SQLException ex, Object dbmsObject)
    {
    	boolean rc = false;
    	AgiDBPlatform dbms = (AgiDBPlatform)dbmsObject;

		// The list lives in the INFORMATION child of the platform metadata; if that child or the
		// FatalVendorErrorCodes list is missing, the result stays false.
		AgMetaData informationChild = 
			dbms.getMeta().findChild("INFORMATION", null, null);
		
		if (informationChild != null)
		{
			String[] VendorErrorCodes;
			VendorErrorCodes = informationChild.getStringArrayValue("FatalVendorErrorCodes");
			
	    	if (VendorErrorCodes != null)
	    	{
	    		// The value matched against the list is the exception's SQLState string.
	    		String errorCodeString = ex.getSQLState();
	    		
				rc = Misc.contains(VendorErrorCodes, errorCodeString);
	        } 
		}

		return rc;
    }
}
