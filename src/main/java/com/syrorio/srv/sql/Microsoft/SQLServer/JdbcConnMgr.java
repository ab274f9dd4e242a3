/*
 * Decides whether a SQLException is terminal by matching its SQLState, then its numeric vendor
 * code, against the FatalVendorErrorCodes list under the platform metadata's INFORMATION child.
 */
package com.syrorio.srv.sql.Microsoft.SQLServer;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.srv.sql.AgJdbcConnMgr;

import java.sql.SQLException;

public class JdbcConnMgr extends AgJdbcConnMgr
{

    /* (non-Javadoc)
     * @see com.syrorio.srv.sql.AgJdbcConnMgr#isTerminalException(java.sql.SQLException, java.lang.Object)
     */
    public boolean isTerminalException( SQLException ex, Object obdbms )
    {
        boolean rc = false;
        // obdbms must be an AgiDBPlatform; any other object throws ClassCastException.
        AgiDBPlatform dbms = (AgiDBPlatform) obdbms;
        AgMetaData informationChild =
            dbms.getMeta().findChild( "INFORMATION", null, null );
        // Without an INFORMATION child or a code list, the answer stays false.
        if ( informationChild != null )
        {
            String[] VendorErrorCodes =
                informationChild.getStringArrayValue( "FatalVendorErrorCodes" );
    
            if ( VendorErrorCodes != null )
            {
                // first check the SQL State
                String errorCodeString = ex.getSQLState();
                rc = Misc.contains( VendorErrorCodes, errorCodeString );
    
                if ( !rc )
                {
                    // now test for a provider error code
                    int errorCode = ex.getErrorCode();
    
                    // The vendor code is compared as a decimal string, e.g. 123 becomes "123", so
                    // one list can hold both SQLState values and vendor numbers.
                    errorCodeString = String.valueOf( errorCode );
                    rc = Misc.contains( VendorErrorCodes, errorCodeString );
                }
            }
        }
        return rc;
    }
}
