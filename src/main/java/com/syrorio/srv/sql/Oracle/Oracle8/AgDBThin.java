/*
 * Specializes the db base class for Oracle connections in two ways. After a connection opens, it
 * may run ALTER SESSION SET OPTIMIZER_MODE using a value from the driver properties. It also
 * writes CLOB and BLOB values into one existing row. The LOB write selects the target columns FOR
 * UPDATE, turns NULL columns that should get data into empty LOBs and reselects, and sets to NULL
 * any column whose new value is null. It then copies each new value in chunks through
 * dbms_lob.write and cuts the stored LOB to the new length with dbms_lob.trim. It relies on the
 * inherited m_dbEnv and m_dbConn, and the select list and the read loop must walk the clob and
 * blob maps in the same order.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.srv.sql.db;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * AgDBThin extends class db for special query optimization purpose.
 */

public class AgDBThin extends db
{
   /**
    * Static, so the OPTIMIZER_MODE message is printed only by the first call that reaches it
    * during the class's lifetime, across all instances.
    */
   private static boolean showInfo = true;

   /**
    * Largest number of characters or bytes sent in one dbms_lob.write call. A 5000-character value
    * goes as 2048 at offset 1, 2048 at offset 2049 and 904 at offset 4097.
    */
   private static final long MAXBUFSIZE = 2*1024; //chunk size for each dbms_lob.write call

   //Prepare statement format of DBMS_LOB.WRITE API java call
   private static final String STR_CALL_DBMS_LOB_WRITE = "{ call dbms_lob.write(?, ?, ?, ?) }";
   /**
    * Takes a LOB locator and a new length. It runs after the writes so that an old value longer
    * than the new one loses its tail.
    */
   private static final String STR_CALL_DBMS_LOB_TRIM = "{ call dbms_lob.trim(?, ?) }";

   /**
    * The dbPostConnectionInit method sets the OPTIMIZER_MODE.
    * 
    * @throws SQLException  
    */
   protected void dbPostConnectionInit() throws SQLException
   {
      // Nothing is executed when there is no environment, no driver properties, or the
      // ORACLEOPTIMIZERMODE entry is missing or not a String.
      if (null != m_dbEnv)
      {
         Map props = m_dbEnv.getDriverProperties();
         if (null != props)
         {
            final String ORACLEOPTIMIZERMODE = "ORACLEOPTIMIZERMODE";
            Object connectionInit = props.get(ORACLEOPTIMIZERMODE);
            if ((null != connectionInit) && (connectionInit instanceof String)) 
            {
               // The property value is appended as is, not quoted or bound, so it must already be
               // valid OPTIMIZER_MODE text.
               String sqlStmt = "ALTER SESSION SET OPTIMIZER_MODE = " + (String)connectionInit;
               
               if (showInfo)
               {
                  showInfo = false;
                  System.out.println(
                     "com.syrorio.srv.sql.Oracle.Oracle8.AgDBThin:  set OPTIMIZER_MODE" +
                     " with command=" + sqlStmt);
               }

               try
               {
                  executeUpdate(sqlStmt);
               }
               catch (SQLException sqlerr)
               {
                  // The error is printed and then rethrown, so the caller still sees the failure.
                  sqlerr.printStackTrace();
                  throw sqlerr;
               }
            }
         }
      }
   }

   /**
    * <p>The dbPostUpdateBlobClob method is final handling for LOB field.</p>
    * <p>The LOB contents are written through dbms_lob.write and trimmed
    * with dbms_lob.trim on the row selected for update.</p>
    * 
    * @param targetTableName  name of target table updating in
    * @param whereClause      update criteria
    * @param whereClauseValues   values for replaceable blanks in whereClause
    * @param clobs      map of clob fields
    * @param blobs      map of blob fields
    * @param reserved   unused
    * 
    * @throws SQLException 
    */
   public void dbPostUpdateBlobClob(
      final String targetTableName,
      final String whereClause,
      final Object[] whereClauseValues,
      final Map clobs,
      final Map blobs,
      final Object reserved)
      throws SQLException
   {
      // Starts empty so the first column name gets no leading comma, and later names are joined
      // with ",".
      String separator = "";
      PreparedStatement stmt = null;

      // With both maps null or empty the method does nothing and never touches the connection.
      if ((null != clobs && clobs.size() > 0) ||
          (null != blobs && blobs.size() > 0))
      {
         try 
         {
            // With a clob map keyed NOTE and a blob map keyed IMG this builds "select NOTE,IMG
            // from T where <whereClause> for update". Map keys must therefore be column names, and
            // the where clause supplies any ? placeholders.
            StringBuffer selectSQL = new StringBuffer("select ");
            if (null != clobs)
            {
               Set clobSet = clobs.entrySet();
               Iterator clobIter = clobSet.iterator();
               while (clobIter.hasNext())
               {
                  Map.Entry item = (Map.Entry)clobIter.next();
                  String columnName = (String)item.getKey();
                  selectSQL.append(separator);
                  separator = ",";
                  selectSQL.append(columnName);
               }
            }
            if (null != blobs)
            {
               Set blobSet = blobs.entrySet();
               Iterator blobIter = blobSet.iterator();
               while (blobIter.hasNext())
               {
                  Map.Entry item = (Map.Entry)blobIter.next();
                  String columnName = (String)item.getKey();
                  selectSQL.append(separator);
                  separator = ",";
                  selectSQL.append(columnName);
               }
            }
            selectSQL.append(" from ");
            selectSQL.append(targetTableName);
            selectSQL.append(" where ");
            selectSQL.append(whereClause);
            // FOR UPDATE locks the selected row and yields LOB locators that the dbms_lob calls
            // below write through.
            selectSQL.append(" for update");
            stmt = m_dbConn.prepareStatement(selectSQL.toString(),
               ResultSet.TYPE_SCROLL_INSENSITIVE,
               ResultSet.CONCUR_UPDATABLE);

            // whereClauseValues must be non-null. Element i fills placeholder i+1, and the same
            // array is reused by every UPDATE issued below.
            for (int looper = 0; looper < whereClauseValues.length; looper++)
            {
               stmt.setObject(looper + 1, whereClauseValues[looper]);
            }

            // At most two passes run. The first may turn NULL columns into empty LOBs and set
            // tryAgain, and the second reselects the row to get locators for those empty LOBs. The
            // loop stops after the second pass even if tryAgain is set again.
            int iMaxLoops = 2;
            boolean tryAgain = false;
            do
            {
               tryAgain = false;

               ResultSet rs = null;
               try {
                  rs = stmt.executeQuery();
                  if (rs.next())
                  {
                     // Result columns are numbered from 1 in select-list order, clobs first and
                     // then blobs. looper therefore advances once per map entry, whether or not
                     // that column is written.
                     int looper = 1;
                     if (null != clobs)
                     {
                        Set clobSet = clobs.entrySet();
                        Iterator clobIter = clobSet.iterator();
                        while (clobIter.hasNext())
                        {
                           boolean updateThisField = true;
                           Map.Entry item = (Map.Entry)clobIter.next();
                           Clob clb = (Clob)item.getValue();
                           Clob clbOldValue = rs.getClob(looper);
                           // wasNull marks a SQL NULL column. When the new value is also null
                           // there is nothing to change.
                           if (rs.wasNull())
                           {
                              if (null == clb)
                              {
                                 updateThisField = false;
                              }
                              else
                              {
                                 // initialize the column with an empty LOB and reselect
                                 tryAgain = true;
                                 String columnName = (String)item.getKey();
                                 String updateSQL = "update " +
                                    targetTableName + " set " + columnName + " = EMPTY_CLOB()" +
                                    " where " + whereClause;
                                 // The column is skipped on this pass. The raised tryAgain blocks
                                 // updateRow and causes a reselect, where the column now has an
                                 // empty LOB locator that can be written.
                                 AgDB.updateWhere(m_dbConn, updateSQL, whereClauseValues);
                                 updateThisField = false;
                              }
                           }
                           else if (null == clb)
                           {
                              // A non-NULL column with a null new value is cleared by a separate
                              // UPDATE rather than by writing an empty value.
                              String columnName = (String)item.getKey();
                              String updateSQL = "update " +
                                 targetTableName + " set " + columnName + " = NULL" +
                                 " where " + whereClause;
                              AgDB.updateWhere(m_dbConn, updateSQL, whereClauseValues);
                              updateThisField = false;
                           }

                           if (updateThisField && (null != clb))
                           {
                              // Values longer than Integer.MAX_VALUE are refused with an
                              // SQLException before any chunk of this column is written.
                              if ((long)Integer.MAX_VALUE < clb.length())
                              {
                                 String msg = "Clob value length(" +
                                    clb.length() +
                                    ") exceeds max length(" +
                                    Integer.MAX_VALUE +
                                    ")";
                                 throw new SQLException(msg);
                              }

                              String lobBuffer = null;
                              long clobLength = clb.length();
                              // Offsets for both dbms_lob and JDBC LOB access start at 1, not 0.
                              long offset = 1;
                              long clobSize = 0;

                              // One callable statement serves every chunk of this column and is
                              // closed in finally, even when a write fails partway.
                              CallableStatement callStmt = m_dbConn.prepareCall(STR_CALL_DBMS_LOB_WRITE);
                              try
                              {
                                 while (clobLength > 0)
                                 {
                                    clobSize = Math.min(clobLength, MAXBUFSIZE);
                                    lobBuffer = (String)clb.getSubString(offset, (int)clobSize);

                                    // The selected locator goes in as IN OUT parameter 1, followed
                                    // by amount, offset and buffer, in the order of
                                    // dbms_lob.write(lob, amount, offset, buffer).
                                    callStmt.setClob(1, clbOldValue);
                                    callStmt.registerOutParameter(1, Types.CLOB);
                                    callStmt.setLong(2, clobSize);
                                    callStmt.setLong(3, offset);
                                    callStmt.setString(4, lobBuffer);
                                    callStmt.execute();
                                    clobLength -= clobSize;
                                    offset += clobSize;
                                 }
                              }
                              finally
                              {
                                 if (null != callStmt)
                                 {
                                    callStmt.close();
                                 }
                              }
                              // Trimming to the new length drops any tail left from a longer old
                              // value. For example, an old value of 8000 characters overwritten
                              // with 5000 keeps only the first 5000.
                              CallableStatement csTrim = m_dbConn.prepareCall(STR_CALL_DBMS_LOB_TRIM);
                              try
                              {
                                 csTrim.setClob(1, clbOldValue);
                                 csTrim.registerOutParameter(1, Types.CLOB);
                                 // For a CLOB this length is in characters, the same unit as the
                                 // write offsets.
                                 csTrim.setLong(2, clb.length());
                                 csTrim.execute();
                              }
                              finally
                              {
                                 if (null != csTrim)
                                 {
                                    csTrim.close();
                                 }
                              }
                           }
                           looper++;
                        }
                     }

                     if (null != blobs)
                     {
                        Set blobSet = blobs.entrySet();
                        Iterator blobIter = blobSet.iterator();
                        while (blobIter.hasNext())
                        {
                           boolean updateThisField = true;
                           Map.Entry item = (Map.Entry)blobIter.next();
                           Blob blb = (Blob)item.getValue();
                           // The blob columns follow the clob columns in the row, so looper
                           // continues from where the clob loop stopped. Each blob is handled
                           // exactly as in the clob loop, using EMPTY_BLOB() and lengths in bytes.
                           Blob blbOldValue = rs.getBlob(looper);
                           if (rs.wasNull())
                           {
                              if (null == blb)
                              {
                                 updateThisField = false;
                              }
                              else
                              {
                                 // initialize the column with an empty LOB and reselect
                                 tryAgain = true;
                                 String columnName = (String)item.getKey();
                                 String updateSQL = "update " +
                                    targetTableName + " set " + columnName + " = EMPTY_BLOB()" +
                                    " where " + whereClause;
                                 // As with clobs, the new empty BLOB is written only on the
                                 // reselect pass.
                                 AgDB.updateWhere(m_dbConn, updateSQL, whereClauseValues);
                                 updateThisField = false;
                              }
                           }
                           else if (null == blb)
                           {
                              String columnName = (String)item.getKey();
                              String updateSQL = "update " +
                                 targetTableName + " set " + columnName + " = NULL" +
                                 " where " + whereClause;
                              AgDB.updateWhere(m_dbConn, updateSQL, whereClauseValues);
                              updateThisField = false;
                           }

                           if (updateThisField && (null != blb))
                           {
                              if ((long)Integer.MAX_VALUE < blb.length())
                              {
                                 String msg = "Blob value length(" +
                                    blb.length() +
                                    ") exceeds max length(" +
                                    Integer.MAX_VALUE +
                                    ")";
                                 throw new SQLException(msg);
                              }

                              byte[] blobBuffer = null;
                              long blobLength = blb.length();
                              long offset = 1;
                              long blobSize = 0;
                              
                              CallableStatement callStmt = m_dbConn.prepareCall(STR_CALL_DBMS_LOB_WRITE);
                              try
                              {
                                 while (blobLength > 0)
                                 {
                                    blobSize = Math.min(blobLength, MAXBUFSIZE);
                                    // Each chunk is up to 2048 bytes taken from the new value,
                                    // starting at offset.
                                    blobBuffer = (byte[])blb.getBytes(offset, (int)blobSize);

                                    callStmt.setBlob(1, blbOldValue);
                                    callStmt.registerOutParameter(1, Types.BLOB);
                                    callStmt.setLong(2, blobSize);
                                    callStmt.setLong(3, offset);
                                    callStmt.setBytes(4, blobBuffer);
  
                                    callStmt.execute();
                                    blobLength -= blobSize;
                                    offset += blobSize;
                                 }
                              }
                              finally
                              {
                                 if (null != callStmt)
                                 {
                                    callStmt.close();
                                 }
                              }
                              CallableStatement csTrim = m_dbConn.prepareCall(STR_CALL_DBMS_LOB_TRIM);
                              try
                              {
                                 csTrim.setBlob(1, blbOldValue);
                                 csTrim.registerOutParameter(1, Types.BLOB);
                                 // The length is in bytes here, which cuts off any remainder of a
                                 // longer old BLOB.
                                 csTrim.setLong(2, blb.length());
                                 csTrim.execute();
                              }
                              finally
                              {
                                 if (null != csTrim)
                                 {
                                    csTrim.close();
                                 }
                              }
                           }
                           looper++;
                        }
                     }

                     // updateRow is sent only on a pass where no column was newly initialized. No
                     // result-set column is changed through update methods here, since the LOB
                     // content already went through dbms_lob.
                     if (false == tryAgain)
                     {
                        rs.updateRow();
                     }
                  }
                  else
                  {
                     // Finding no matching row is an error. If several rows match, only the first
                     // returned is written.
                     StringBuffer msg = new StringBuffer();
                     msg.append("Blob/Clob update failed, target row in table(");
                     msg.append(targetTableName);
                     msg.append(") not found by criteria(");
                     msg.append(whereClause);
                     msg.append(")");
                     throw new SQLException(msg.toString());
                  }
               }
               finally 
               {
                  if (null != rs)
                  {
                     // Closed on every pass, so the reselect opens a fresh result set from the
                     // same prepared statement.
                     rs.close();
                  }
               }
            } 
            while (tryAgain && --iMaxLoops > 0);
         }
         finally 
         {
            if (null != stmt)
            {
               // Runs on every path, including the exceptions thrown for an oversize value or a
               // missing row.
               stmt.close();
            }
         }
      }
   }

}
