/*
 * Default JDBC connection manager. Its pre-connect action does nothing. It treats an SQLException
 * as terminal when it matches an entry in the platform metadata's FatalVendorErrorCodes list. The
 * static lookup returns the platform's registered manager for a logical data source, or a new
 * default one.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;

import java.sql.SQLException;

public class AgJdbcConnMgr
  implements AgiJdbcConnMgr
{
  public void doPreConnectAction() throws SQLException
  {
  }

  /**
   * Each entry is either a bare code such as "100", matched exactly against the error code, or
   * "code,text". With "100,closed", error code 100 matches only if the message contains "closed".
   * Entries whose comma is first or last are skipped.
   */
  private boolean SQLExceptionMatch(SQLException ex, String[] VendorErrorCodes)
  {
    int errorCode = ex.getErrorCode();
    String errorCodeString = String.valueOf(errorCode);

    for (int looper = 0; looper < VendorErrorCodes.length; looper++)
    {
      int commaCH = 0;
      if ((commaCH = VendorErrorCodes[looper].indexOf(',')) >= 0)
      {
        if (commaCH > 0 &&
            commaCH < (VendorErrorCodes[looper].length() - 1))
        {
          String msg = VendorErrorCodes[looper].substring(commaCH + 1);
          String errCode = VendorErrorCodes[looper].substring(0, commaCH);
          if (errCode.equals(errorCodeString))
          {
            // have to match message...
            
            if (ex.getMessage() != null &&
                ex.getMessage().indexOf(msg) >= 0)
            {
              return true;
            }
          }
        }
      }
      else
      {
        if (VendorErrorCodes[looper].equals(errorCodeString))
        {
          return true;
        }
      }
    }

    return false;
  }

  public boolean isTerminalException(SQLException ex, Object obdbms)
  {
    boolean rc = false;
    AgiDBPlatform dbms = (AgiDBPlatform) obdbms;
    // Any missing piece (platform metadata, INFORMATION child or code list) means the exception is
    // not treated as terminal.
    AgMetaData platformMeta = dbms.getMeta();
    if (null != platformMeta)
    {
      AgMetaData info = platformMeta.findChild("INFORMATION", null, null);
      if (info != null)
      {
        String[] VendorErrorCodes = info.getStringArrayValue("FatalVendorErrorCodes");
        if (VendorErrorCodes != null)
        {
          rc = SQLExceptionMatch(ex, VendorErrorCodes);
        }
      }
    }
    return rc;
  }

  public static AgiJdbcConnMgr getJdbcConnMgr(String lds)
  {
    try
    {
      AgiJdbcConnMgr jcm = null;
      try
      {
        jcm = AgDBMSPlatformMgr.getDBPlatformMgr().getConnMgr(lds);
      }
      finally
      {
        // A null result is replaced with a default manager; if the lookup throws, the outer catch
        // returns a new default instead, so callers never get null.
        if (null == jcm)
        {
          jcm = new AgJdbcConnMgr();
        }
      }
      return jcm;
    }
    catch (Throwable e)
    {
      return new AgJdbcConnMgr();
    }
  }
}
