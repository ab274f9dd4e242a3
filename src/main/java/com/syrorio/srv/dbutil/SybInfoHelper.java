/*
 * Writes rows of the AgInfo table through Sybase JDBC connections: inserting a whole row, updating
 * its attributes, or replacing only the serialized schema. Methods that take credentials first
 * register the user and password with DBRegistry, then bind parameters in column order. How the
 * schema bytes travel depends on dbConn.getSybDriverVersion(): above 5 they are bound as a binary
 * stream; at 5 or below the row is written with a 0x00 placeholder and then selected again so a
 * driver text pointer can stream the bytes in. That text-pointer step uses the com.sybase.jdbc
 * classes below 5 and the com.sybase.jdbcx classes at exactly 5.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.rtsutil.DBMisc;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgResultSet;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * All methods are static; each returns true only when its INSERT or UPDATE reports exactly one
 * affected row.
 */
public class SybInfoHelper extends InfoHelper {

  /**
   * Binds all 17 columns, with DBSchema as the 17th parameter; used when there is no schema or
   * when the driver version is above 5.
   */
  private static final String s_INSERT_INFO =
              "INSERT INTO AgInfo" +
              " (Name, DataDB, UUID, Description, UP, JdbcURL, JdbcURLAttributes, JdbcDriver, DBDriver, DateCreated, DateModified, DefaultObject, MinConns, MaxConns, SchemaVersion, SchemaSize, DBSchema) " +
              " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" ;

   /**
    * Same 17 columns but only 16 parameters; DBSchema gets the literal 0x00 so the row holds a
    * value whose text pointer can be fetched afterwards.
    */
   private static final String s_INSERT_INFO1 =
              "INSERT INTO AgInfo" +
              " (Name, DataDB, UUID, Description, UP, JdbcURL, JdbcURLAttributes, JdbcDriver, DBDriver, DateCreated, DateModified, DefaultObject, MinConns, MaxConns, SchemaVersion, SchemaSize, DBSchema) " +
              " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0x00)"
             
    ;

    /**
     * The result is used only to obtain the text pointer of the DBSchema value just written.
     */
    private static final String s_SELECT_INFO = "SELECT DBSchema FROM AgInfo WHERE Name=?" ;
    
    /**
     * Eleven SET parameters plus Name in the WHERE clause, 12 in all; UUID, DateCreated,
     * SchemaVersion, MinConns and MaxConns keep their stored values.
     */
    private static final String s_UPDATE_INFO =
        "UPDATE AgInfo SET DataDB" +
        "=?, Description" +
        "=?, UP" +
        "=?, JdbcURL" +
        "=?, JdbcURLAttributes" +
        "=?, JdbcDriver" +
        "=?, DBDriver" +
        "=?, DateModified" +
        "=?, DefaultObject" +
        "=?, SchemaSize" +
        "=?, DBSchema" +
        "=?  WHERE Name=?";

     /**
      * Because DBSchema is set to the literal, Name in the WHERE clause becomes parameter 11.
      */
     private static final String s_UPDATE_INFO1 =
        "UPDATE AgInfo SET DataDB" +
        "=?, Description" +
        "=?, UP" +
        "=?, JdbcURL" +
        "=?, JdbcURLAttributes" +
        "=?, JdbcDriver" +
        "=?, DBDriver" +
        "=?, DateModified" +
        "=?, DefaultObject" +
        "=?, SchemaSize" +
        "=?, DBSchema" +
        "=0x00  WHERE Name=?";

    private static final String s_UPDATE_DBSCHEMA =
        "UPDATE AgInfo SET DateModified=?, SchemaSize=?, DBSchema=?  WHERE Name=?";

    /**
     * Three parameters only, so Name moves to position 3, which updateSchema mirrors when it
     * binds.
     */
    private static final String s_UPDATE_DBSCHEMA1 =
        "UPDATE AgInfo SET DateModified=?, SchemaSize=?, DBSchema=0x00  WHERE Name=?";
    
  /**
   * Inserts one row from explicit values; returns false without touching the table when
   * DBRegistry.addDBUserPass refuses the name.
   */
  public static boolean insert (AgConnection dbConn, String dbname, String dataDB, UUID uuid, String desc,
                         String jdbcURL, String jdbcURLAttr, String jdbcDriver, String dbDriver,
                         Timestamp dateCreated, int defaultObject, int minConns, int maxConns,
                         String schemaVersion, AgMetaData dbSchema, String user, String password)
          throws SQLException, IOException
  {
    int status = 0;
    ByteBufferInputStream bin=null;
    com.sybase.jdbcx.SybResultSet rs4=null;
    com.sybase.jdbc.SybResultSet rs=null;
    
    try {

      // Registration happens before any SQL; any exception from it is rewrapped as an IOException
      // that keeps only the message.
      if (!DBRegistry.addDBUserPass(dbname, user, password)) {
          return false;
      }
    } catch (Exception e) {
         throw new IOException(e.getMessage());
    }

    // The UP column stores what encodeUP returns for the pair, not the raw user and password.
    String up = encodeUP(user, password);
    PreparedStatement dbstmt;

    // Read once and reused to pick the SQL text, to decide whether the stream is bound, and to
    // choose which Sybase result-set classes to cast to.
    int version = dbConn.getSybDriverVersion();
    if (null != dbSchema) {
      // drivers up to version 5 insert a placeholder and write the
      // schema afterwards through a text pointer
      if (version <= 5) {
          dbstmt = dbConn.prepareStatement (s_INSERT_INFO1);
      }
      else {
          dbstmt = dbConn.prepareStatement (s_INSERT_INFO);
      }
    }
    else {
      dbstmt = dbConn.prepareStatement (s_INSERT_INFO);
    }
    try { // ensure Prepared Statement is closed
      // col advances with every bind, so the order of setter calls must match the column list in
      // the SQL text.
      int col = 1;
      dbstmt.setString (col++, dbname);
      dbstmt.setString (col++, dataDB);
      dbstmt.setString (col++, uuid.toString());
      dbstmt.setString (col++, desc);
      dbstmt.setString (col++, up);
      dbstmt.setString (col++, jdbcURL);
      dbstmt.setString (col++, jdbcURLAttr);
      dbstmt.setString (col++, jdbcDriver);
      dbstmt.setString (col++, dbDriver);
      // use the given Create Date, or now if none
      if (null == dateCreated)
          dateCreated = DBMisc.getTimeStamp(null);
      // The same timestamp fills DateCreated and DateModified, so a new row starts out unmodified.
      dbstmt.setTimestamp (col++, dateCreated);
      dbstmt.setTimestamp (col++, dateCreated);
      dbstmt.setInt (col++, defaultObject);
      dbstmt.setInt (col++, minConns);
      dbstmt.setInt (col++, maxConns);

      // Set NULL into the SchemaVersion field if we don't have a version.
      if (null == schemaVersion)
          dbstmt.setNull (col++, Types.VARCHAR);
      else
          dbstmt.setString (col++, schemaVersion);

      // size stays 0 when there is no schema; that 0 goes into SchemaSize and also skips the
      // text-pointer step below.
      int size = 0;
      if (null == dbSchema) {
        dbstmt.setInt(col++, size);
        dbstmt.setNull (col++, Types.LONGVARBINARY);
      }
      else {
        // Serialized once; bin is kept for the later text-pointer write on older drivers, so
        // nothing else may read it before then.
        AgByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(dbSchema,null,0);
        bin = new ByteBufferInputStream (bytebuf);
        size  = bin.size();
        dbstmt.setInt(col++, size);
        // At version 5 or below, s_INSERT_INFO1 has no 17th parameter, so nothing more is bound;
        // for version 4, col reaches 17 after 16 binds.
        if (version > 5) {
            dbstmt.setBinaryStream(col++, bin, size);
        }
      }
      status = dbstmt.executeUpdate();

      // Runs only for older drivers, a one-row insert and a non-empty schema; with an empty schema
      // the 0x00 placeholder stays in place.
      if (version <= 5 && 1 == status && size != 0) {
        // -- Reset the prepared statments
        dbstmt.close();
        // dbstmt is reassigned to the select after the insert statement is closed, so the finally
        // block closes the select.
        dbstmt = dbConn.prepareStatement (s_SELECT_INFO);
        dbstmt.setString(1, dbname);

       // Below 5 the com.sybase.jdbc types are used, while exactly 5 uses com.sybase.jdbcx; both
       // casts rely on dbConn returning an AgResultSet that wraps the driver result set.
       if (version < 5) {
        AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
        rs = (com.sybase.jdbc.SybResultSet) agRs.getWrappedResultSet();
        if (rs.next()) {
            com.sybase.jdbc.TextPointer tp = rs.getTextPtr(1);
            // Streams the serialized schema through the placeholder's pointer; if the select finds
            // no row, nothing is written and status remains 1.
            tp.sendData(bin, true);
        }
       }
       else {
        AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
        rs4 = (com.sybase.jdbcx.SybResultSet) agRs.getWrappedResultSet();
        if (rs4.next()) {
            com.sybase.jdbcx.TextPointer tp = rs4.getSybTextPointer(1);
            tp.sendData(bin, true);
        }
       }

      }
    } catch (SQLException x) {
      // Reports the failure on the connection, removes the registration added above so the
      // credentials are not left registered, and rethrows the original exception.
      if (dbConn != null) {
         dbConn.notifyError(x);
      }
      try { DBRegistry.delDBUserPass (dbname); } catch (Exception e) {}
      throw x;
    } catch (IOException x) {
      try { DBRegistry.delDBUserPass(dbname); } catch (Exception e) {}
      throw x;
    } finally {
      // Closes whichever result set was opened and the current statement, which is the select if
      // it replaced the insert.
      if (rs4 != null) rs4.close();
      if (rs != null) rs.close();
      dbstmt.close();
    }
      
    return (1 == status);

  }

  /**
   * Same flow as the explicit-argument insert, with values read from info; it also stores the
   * schema size on info, and it reports a failed cleanup differently.
   */
  public static boolean insert (AgConnection dbConn, AgInfo info)
          throws SQLException, IOException
  {
    int status = 0;

    String dbname = info.getName ();
    ByteBufferInputStream bin=null;
    com.sybase.jdbcx.SybResultSet rs4 =null;
    com.sybase.jdbc.SybResultSet rs=null;
    
    try {

      if (!DBRegistry.addDBUserPass(dbname, info.getUser(), info.getPassword())) {
          return false;
      }
    } catch (Exception e) {
         throw new IOException(e.getMessage());
    }

    String up = encodeUP(info.getUser(), info.getPassword());

    AgMetaData dbSchema = info.getDBSchema();
    PreparedStatement dbstmt;

    int version = dbConn.getSybDriverVersion();
    if (null != dbSchema) {
      // drivers up to version 5 insert a placeholder and write the
      // schema afterwards through a text pointer
      if (version <= 5) {
          dbstmt = dbConn.prepareStatement (s_INSERT_INFO1);
      }
      else {
          dbstmt = dbConn.prepareStatement (s_INSERT_INFO);
      }
    }
    else {
      dbstmt = dbConn.prepareStatement (s_INSERT_INFO);
    }
    try { // ensure Prepared Statement is closed
      int col = 1;
      dbstmt.setString (col++, dbname);
      dbstmt.setString (col++, info.getDataDB());
      dbstmt.setString (col++, info.getUUID().toString());
      dbstmt.setString (col++, info.getDescription());
      dbstmt.setString (col++, up);
      dbstmt.setString (col++, info.getJdbcURL());
      dbstmt.setString (col++, info.getJdbcURLAttributes());
      // The JdbcDriver column receives info's logical data source key.
      dbstmt.setString (col++, info.getLogicalDataSourceKey());
      dbstmt.setString (col++, info.getDBDriver());
      // use the Create Date in the Virtual Object
      Timestamp dateCreated = info.getDateCreated();
      if (null == dateCreated)
          dateCreated = DBMisc.getTimeStamp(null);
      dbstmt.setTimestamp (col++, dateCreated);
      dbstmt.setTimestamp (col++, dateCreated);
      dbstmt.setInt (col++, info.getDefaultObject());
      dbstmt.setInt (col++, info.getMinConns());
      dbstmt.setInt (col++, info.getMaxConns());

      String schemaVer = info.getSchemaVersion();
              // Set NULL into the SchemaVersion field if we don't have a version.
      if (null == schemaVer)
          dbstmt.setNull (col++, Types.VARCHAR);
      else
          dbstmt.setString (col++, schemaVer);

      int size = 0;
      if (null == dbSchema) {
        dbstmt.setInt(col++, size);
        dbstmt.setNull (col++, Types.LONGVARBINARY);
      }
      else {
        AgByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(dbSchema,null,0);
        bin = new ByteBufferInputStream (bytebuf);
        size  = bin.size();
        dbstmt.setInt(col++, size);
        if (version > 5) {
             dbstmt.setBinaryStream(col++, bin, size);
        }
      }
      // Recorded on info before the insert runs, so it is set even if executeUpdate throws.
      info.setSchemaSize (size);
      
      status = dbstmt.executeUpdate();
      if (version <= 5 && 1 == status && size != 0) {
       // -- Reset the prepared statments
       dbstmt.close();
       dbstmt = dbConn.prepareStatement (s_SELECT_INFO);
       dbstmt.setString(1, dbname);

       if (version < 5) {
        AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
        rs = (com.sybase.jdbc.SybResultSet) agRs.getWrappedResultSet();
        if (rs.next()) {
            com.sybase.jdbc.TextPointer tp = rs.getTextPtr(1);
            tp.sendData(bin, true);
        }
       }
       else {
        AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
        rs4 = (com.sybase.jdbcx.SybResultSet) agRs.getWrappedResultSet();
        if (rs4.next()) {
            com.sybase.jdbcx.TextPointer tp = rs4.getSybTextPointer(1);
            tp.sendData(bin, true);
        }
       }


       }

    } catch (SQLException x) {
      if (dbConn != null) {
         dbConn.notifyError(x);
      }
      // If removing the registration itself fails, an IOException with that message is thrown in
      // place of x.
      try { DBRegistry.delDBUserPass (dbname); } catch (Exception e) {
          throw new IOException(e.getMessage());
      }
      throw x;
    } catch (IOException x) {
      try { DBRegistry.delDBUserPass(dbname); } catch (Exception e) {}
      throw x;
    } finally {
      if (rs4 != null) rs4.close();
      if (rs != null)rs.close();
      dbstmt.close();
    }
      
    return (1 == status);

  }

 /**
  * update of AgInfo table with the Virtual Object's attributes
  */
  public static boolean updateInfo (AgConnection dbConn, AgInfo info)
          throws SQLException, IOException
  {
    // Passes info's fields in the long overload's parameter order, with the logical data source
    // key as jdbcDriver; UUID, SchemaVersion and the connection limits are not passed.
    return (updateInfo(dbConn, info.getName(), info.getDataDB(), info.getDescription(),
                      info.getJdbcURL(), info.getJdbcURLAttributes(),
                      info.getLogicalDataSourceKey(),
                      info.getDBDriver(), info.getDefaultObject(), info.getDBSchema(),
                      info.getUser(), info.getPassword()));
  }

  /**
   * returns true for Success, false for Failure
   */
  public static boolean updateInfo (AgConnection dbConn, String dbname, String dataDB, String desc,
                                    String jdbcURL, String jdbcURLAttr, String jdbcDriver,
                                    String dbDriver, int defaultObject, AgMetaData dbSchema,
                                    String user, String password)
          throws SQLException, IOException
  {
    int status = 0;
    com.sybase.jdbcx.SybResultSet rs4=null;
    com.sybase.jdbc.SybResultSet rs=null;
    ByteBufferInputStream bin = null;
    // Plain statement used only for the textsize session settings; it stays null unless the
    // text-pointer path starts, which the finally block checks.
    Statement dbStmt = null;

    try {
      if (!DBRegistry.addDBUserPass(dbname, user, password)) {
          return false;
      }
   } catch (Exception e) {
       throw new IOException (e.getMessage());
   }

    String upStr = encodeUP(user, password);

     PreparedStatement dbstmt;
     // drivers up to version 5 write the schema afterwards through a text pointer

     int version = dbConn.getSybDriverVersion();
     if (null != dbSchema) {
         if (version <= 5) {
             dbstmt = dbConn.prepareStatement (s_UPDATE_INFO1);
         }
         else {
             dbstmt = dbConn.prepareStatement (s_UPDATE_INFO);
         }
     }
     else {
         dbstmt = dbConn.prepareStatement (s_UPDATE_INFO);
     }

     try {  // ensure Prepared Statement is closed
         int col = 1;
         dbstmt.setString (col++, dataDB);
         dbstmt.setString (col++, desc);
         dbstmt.setString (col++, upStr);
         dbstmt.setString (col++, jdbcURL);
         dbstmt.setString (col++, jdbcURLAttr);
         dbstmt.setString (col++, jdbcDriver);
         dbstmt.setString (col++, dbDriver);
         // DateModified is set to now on each call; DateCreated is not part of this update.
         Timestamp dateModified = DBMisc.getTimeStamp(null);
         dbstmt.setTimestamp (col++, dateModified);
         dbstmt.setInt (col++, defaultObject);

         int size = 0;
         if (null == dbSchema) {
           dbstmt.setInt(col++, size);
           dbstmt.setNull (col++, Types.LONGVARBINARY);
         }
         else {
           AgByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(dbSchema,null,0);
           bin = new ByteBufferInputStream (bytebuf);
           size  = bin.size();
           dbstmt.setInt(col++, size);
           if (version > 5) {
               dbstmt.setBinaryStream(col++, bin, size);
           }
         }
         // Name is bound last for the WHERE clause: at 11 with s_UPDATE_INFO1, or at 12 with
         // s_UPDATE_INFO.
         dbstmt.setString (col++, dbname);

         status = dbstmt.executeUpdate();
         if (version <= 5 && 1 == status && size != 0) {
             // -- Reset the prepared statments
             dbstmt.close();


             dbStmt = dbConn.createStatement();
             // Limits returned text to 1 byte so selecting DBSchema fetches the pointer without
             // pulling the whole value; the limit is raised to Integer.MAX_VALUE before sendData.
             dbStmt.executeUpdate("set textsize 1");
             dbstmt = dbConn.prepareStatement (s_SELECT_INFO);
             dbstmt.setString(1, dbname);

             if (version < 5) {
                 AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
                 rs = (com.sybase.jdbc.SybResultSet) agRs.getWrappedResultSet();
                 if (rs.next()) {
                     com.sybase.jdbc.TextPointer tp = rs.getTextPtr(1);
                     dbStmt.executeUpdate("set textsize 2147483647");
                     tp.sendData(bin, true);
                 }
                 else {
                     // Restored even when no row matched, so the session is not left at a 1-byte
                     // limit.
                     dbStmt.executeUpdate("set textsize 2147483647");
                 }
             }
             else {
                 AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
                 rs4 = (com.sybase.jdbcx.SybResultSet) agRs.getWrappedResultSet();
                 if (rs4.next()) {
                     com.sybase.jdbcx.TextPointer tp = rs4.getSybTextPointer(1);
                     dbStmt.executeUpdate("set textsize 2147483647");
                     tp.sendData(bin, true);
                 }
                 else {
                     dbStmt.executeUpdate("set textsize 2147483647");
                 }

             }
         }
   } finally {
       if(rs4 != null)rs4.close();
       if (rs != null) rs.close();
       dbstmt.close();
       if (dbStmt != null) {
            // Restores the text size again in case an exception skipped the earlier resets; a
            // failure here is ignored so the statement still gets closed.
            try { dbStmt.executeUpdate("set textsize 2147483647"); } catch (SQLException e) {}
            dbStmt.close();
        }
   }
         
   return (1 == status);

  }

  /**
   * update the dbSchema
   * returns true for Success, false for Failure
   */
  public static boolean updateSchema (AgConnection dbConn, String dbname, ByteBufferInputStream bin)
          throws SQLException, IOException
  {
    int status = 0;
    com.sybase.jdbcx.SybResultSet rs4=null;
    com.sybase.jdbc.SybResultSet rs=null;
    Statement dbStmt = null;

    int version = dbConn.getSybDriverVersion();
     PreparedStatement dbstmt;
           if (null != bin) {
             
               if (version <= 5) {
                   dbstmt = dbConn.prepareStatement (s_UPDATE_DBSCHEMA1);
               }
               else {
                   dbstmt = dbConn.prepareStatement (s_UPDATE_DBSCHEMA);
               }
           }
           else {
               dbstmt = dbConn.prepareStatement (s_UPDATE_DBSCHEMA);
           }

      try  {  // ensure Prepared Statement is closed
          Timestamp dateModified = DBMisc.getTimeStamp(null);
          dbstmt.setTimestamp(1, dateModified);

          int size = 0;
          // With no stream the four-parameter form is used, leaving SchemaSize 0 and DBSchema
          // NULL.
          if (null == bin) {
              dbstmt.setInt(2, size);
              dbstmt.setNull (3, Types.LONGVARBINARY);
              dbstmt.setString(4, dbname);
          }
          else {
            size = bin.size();
            dbstmt.setInt(2, size);
            // Positions follow the SQL text: above 5 the stream is bound at 3 and the name at 4;
            // at 5 or below the name is bound at 3 because DBSchema is the literal.
            if (version > 5) {
                dbstmt.setBinaryStream(3, bin, size);
                dbstmt.setString(4, dbname);
            }
            else {
                dbstmt.setString(3, dbname);
            }

          }
            status = dbstmt.executeUpdate();

           if (version <= 5 && 1 == status && size != 0) {
               // -- Reset the prepared statments
               dbstmt.close();

               dbStmt = dbConn.createStatement();
               // Same textsize handling as in updateInfo: 1 byte while fetching the pointer,
               // restored before streaming.
               dbStmt.executeUpdate("set textsize 1");
               dbstmt = dbConn.prepareStatement (s_SELECT_INFO);
               dbstmt.setString(1, dbname);

              if (version < 5) {
                   AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
                   rs = (com.sybase.jdbc.SybResultSet) agRs.getWrappedResultSet();
                   if (rs.next()) {
                       com.sybase.jdbc.TextPointer tp = rs.getTextPtr(1);
                       dbStmt.executeUpdate("set textsize 2147483647");
                       tp.sendData(bin, true);
                   }
                   else {
                       dbStmt.executeUpdate("set textsize 2147483647");
                   }
              }
              else {
                   AgResultSet agRs = (AgResultSet) dbstmt.executeQuery();
                   rs4 = (com.sybase.jdbcx.SybResultSet) agRs.getWrappedResultSet();
                   if (rs4.next()) {
                       com.sybase.jdbcx.TextPointer tp = rs4.getSybTextPointer(1);
                       dbStmt.executeUpdate("set textsize 2147483647");
                       tp.sendData(bin, true);
                   }
                   else {
                       dbStmt.executeUpdate("set textsize 2147483647");
                   }
               }


           }

      } finally {
          if(rs4 != null)rs4.close();
          if (rs != null)rs.close();
          dbstmt.close();
          if (dbStmt != null) {
               try { dbStmt.executeUpdate("set textsize 2147483647"); } catch (SQLException e) {}
               dbStmt.close();
           }
      }
        
        // True only when exactly one row matched, so an unknown name yields false.
        return (1 == status);
    }

}
