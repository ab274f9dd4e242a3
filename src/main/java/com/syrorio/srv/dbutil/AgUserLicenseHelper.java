/*
 * Static helpers that insert, delete and list license strings in the AgUserLicense table through
 * an AgConnection. Each call resets the static lastError to null and, on SQLException, reports it
 * to the connection, stores its text in lastError and passes it to traceSQLException. lastError is
 * shared by all calls, so it describes only the most recent one.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class AgUserLicenseHelper extends TableHelper {

  private static final
  String s_INSERT = "INSERT INTO AgUserLicense (LicenseString) VALUES (?)";

  private static final
  String s_SELECT = "SELECT LicenseString FROM AgUserLicense";

  private static final
  String s_DELETE = "DELETE FROM AgUserLicense WHERE LicenseString = ?";

  public static String lastError = null;

  public AgUserLicenseHelper()
  {
    super();
  }

  public String getHelperName()
  {
    return this.getClass().getName();
  }

  public static boolean putLicense (AgConnection dbConn, String licStr) {

    PreparedStatement dbstmt = null;
    boolean retval = false;

    try {
      lastError = null;
      dbstmt = dbConn.prepareStatement(s_INSERT);
      dbstmt.setString(1, licStr);
      // True only when exactly one row was inserted.
      if (1 == dbstmt.executeUpdate()) {
        retval = true;
      }
    } catch (SQLException x) {
      if (null != dbConn)
        dbConn.notifyError(x);
      lastError = x.toString();
      traceSQLException ("AgUserLicenseHelper::putLicense()", x);
      // The finally block still closes the statement after this return.
      return false;
    } finally {
      if (null != dbstmt)
        closeStatement(dbstmt, "putLicense");
    }
    return retval;
  }

  public static int delLicense (AgConnection dbConn, String licStr) {

    PreparedStatement dbstmt = null;
    int ndel = 0;

    try {
      lastError = null;
      dbstmt = dbConn.prepareStatement(s_DELETE);
      dbstmt.setString(1, licStr);
      // Counts every row whose LicenseString equals licStr exactly, so duplicates are all removed;
      // stays 0 if preparing or executing fails.
      ndel = dbstmt.executeUpdate();
    } catch (SQLException x) {
      if (null != dbConn)
        dbConn.notifyError(x);
      lastError = x.toString();
      traceSQLException ("AgUserLicenseHelper::delLicense()", x);
    } finally {
      if (null != dbstmt)
        closeStatement(dbstmt, "delLicense");
    }
    return ndel;
  }

  // Appends every stored license string to licVec and returns how many were read
  public static int getLicenses (AgConnection dbConn, Vector licVec) {

    PreparedStatement dbstmt = null;
    ResultSet rs = null;
    int nread = 0;

    try {
      lastError = null;
      dbstmt = dbConn.prepareStatement(s_SELECT);
      try {
        rs = dbstmt.executeQuery();
        while (rs.next()) {
          // If reading fails partway, strings already appended stay in licVec and the returned
          // count includes them.
          licVec.addElement(rs.getString(1));
          nread++;
        }
      } finally {
        if (null != rs)
          rs.close();
        dbstmt.close();
      }
    } catch (SQLException x) {
      if (null != dbConn)
        dbConn.notifyError(x);
      lastError = x.toString();
      traceSQLException ("AgUserLicenseHelper::getLicenses()", x);
    }
    return nread;
  }

  /**
   * Close failures are only traced; lastError is left unchanged and nothing is thrown.
   */
  private static void closeStatement(PreparedStatement dbstmt, String s)
  {
    try {
      dbstmt.close();
    } catch (SQLException x) {
      traceSQLException ("AgUserLicenseHelper::" + s + "()", x);
    }
  }
}
