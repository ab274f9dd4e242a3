/*
 * Writes CLOB and BLOB values into one existing row. It selects that row's LOB columns FOR UPDATE
 * NOWAIT, then walks the updatable result set column by column and streams each new value in.
 * Where a column is NULL but a value is given, updateWhere first sets the column to EMPTY_CLOB()
 * or EMPTY_BLOB(), and the row is selected again. Where a column holds data but the new value is
 * null, updateWhere sets it to NULL. The select list and the update loop both iterate clobs and
 * then blobs over the same unmodified maps, so column positions line up.
 */
package com.syrorio.srv.sql.Oracle.Oracle8;

import com.syrorio.srv.sql.db;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AgDB extends db
{
	/**
	 * Update Blob or Clob fields of a row with data coming from io streams.
	 * Null LOB columns are first initialized with EMPTY_CLOB()/EMPTY_BLOB()
	 * and the row is selected again.
	 */
	public void dbPostUpdateBlobClob(String targetTableName, String whereClause, 
		Object[] whereClauseValues, Map clobs, Map blobs, Object reserved) throws SQLException
	{
		String separator = "";
		PreparedStatement stmt = null; 
		
		// If both maps are null or empty, nothing is prepared or run.
		if ((clobs != null && clobs.size()>0) || (blobs != null && blobs.size()>0))
		{
			// Select the clob/blob columns of the target row for update
			try 
			{
				StringBuffer selectSQL = new StringBuffer("select ");

				if (clobs != null)
				{
					Set clobSet = clobs.entrySet();
					Iterator clobIter = clobSet.iterator();
					while(clobIter.hasNext())
					{
						Map.Entry item = (Map.Entry)clobIter.next();
						String columnName = (String)item.getKey();
						// The separator is shared across both loops, so the blob columns continue
						// the same comma-separated list after the clob columns.
						selectSQL.append(separator);
						separator = ",";
						selectSQL.append(columnName);
					}
				}
				if (blobs != null)
				{
					Set blobSet = blobs.entrySet();
					Iterator blobIter = blobSet.iterator();
					while(blobIter.hasNext())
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
				// NOWAIT makes the select fail at once, rather than block, if another session
				// holds a lock on the row.
				selectSQL.append(" for update nowait");
				stmt = m_dbConn.prepareStatement(selectSQL.toString());
				// Values bind in order to the placeholders of whereClause; updateWhere later binds
				// the same values to the same clause.
				for (int looper=0; looper < whereClauseValues.length; looper++)
				{
					stmt.setObject(looper+1, whereClauseValues[looper]);
				}
				
				boolean tryAgain = false;
				// The do-while loop runs at most twice: the first pass runs, --iMaxLoops gives 1
				// so a retry is allowed, and after the second pass it gives 0 and the loop stops
				// even if tryAgain is still set.
				int iMaxLoops = 2; // sometimes 2 executes are needed to initialize LOBS
				
				do
				{
					tryAgain = false;
					ResultSet rs = null;
					try
					{
						rs = stmt.executeQuery();
						if (rs.next())
						{
							// The JDBC column index starts at 1 and advances for every entry,
							// matching the order of the select list.
							int looper = 1;
							
							if (clobs != null)
							{
								Set clobSet = clobs.entrySet();
								Iterator clobIter = clobSet.iterator();
								while(clobIter.hasNext())
								{
									boolean updateThisField = true;
									Map.Entry item = (Map.Entry)clobIter.next();
									Clob clb = (Clob)item.getValue();
									// The LOB is read only so that wasNull can tell whether the
									// column is SQL NULL.
									rs.getClob(looper);
	
									if (rs.wasNull())
									{
										if (clb != null)
										{
											// A NULL column cannot take a stream, so it is first
											// set to an empty LOB and the row is selected again on
											// the next pass.
											tryAgain = true;
											String columnName = (String)item.getKey();
											String updateSQL = new StringBuffer().append("update ")
											.append(targetTableName).append(" set ").append(columnName)
											.append(" = EMPTY_CLOB() where ").append(whereClause).toString();
											updateWhere(m_dbConn, updateSQL, whereClauseValues);
										}
										updateThisField = false;
									}
									else if (clb == null)
									{
										String columnName = (String)item.getKey();
										String updateSQL = new StringBuffer().append("update ")
										.append(targetTableName).append(" set ").append(columnName)
										.append(" = NULL where ").append(whereClause).toString();
										updateWhere(m_dbConn, updateSQL, whereClauseValues);
										updateThisField = false;
									}
									if (updateThisField && clb != null)
									{
										// length() returns a long, but the stream update takes an
										// int, so longer values are rejected before the cast.
										if (Integer.MAX_VALUE < clb.length())
										{
											throw new SQLException(new StringBuffer().append(
												"Clob value length(")
												.append(clb.length())
												.append(") exceeds max length(")
												.append(Integer.MAX_VALUE).append(")").toString());						
										}
										Reader rdr = clb.getCharacterStream();
										rs.updateCharacterStream(looper, rdr, (int)(clb.length()));
									}
									looper++;
								}
							}
							if (blobs != null)
							{
								Set blobSet = blobs.entrySet();
								Iterator blobIter = blobSet.iterator();
								while(blobIter.hasNext())
								{
									boolean updateThisField = true;
									Map.Entry item = (Map.Entry)blobIter.next();
									Blob blb = (Blob)item.getValue();
									
									rs.getBlob(looper);
									if (rs.wasNull())
									{
										if (blb != null)
										{
											tryAgain = true;
											String columnName = (String)item.getKey();
											String updateSQL = new StringBuffer().append("update ")
												.append(targetTableName).append(" set ").append(columnName)
												.append(" = EMPTY_BLOB() where ").append(whereClause).toString();
											updateWhere(m_dbConn, updateSQL, whereClauseValues);
										}
										updateThisField = false;
									}
									else if (blb == null)
									{
										String columnName = (String)item.getKey();
										String updateSQL = new StringBuffer().append("update ")
											.append(targetTableName).append(" set ").append(columnName)
											.append(" = NULL where ").append(whereClause).toString();
										updateWhere(m_dbConn, updateSQL, whereClauseValues);
										updateThisField = false;
									}
									if (updateThisField && blb != null)
									{
										if (Integer.MAX_VALUE < blb.length())
										{
											throw new SQLException(new StringBuffer().append(
												"Blob value length(")
												.append(blb.length())
												.append(") exceeds max length(")
												.append(Integer.MAX_VALUE).append(")").toString());						
										}
										InputStream iostr = blb.getBinaryStream();
										rs.updateBinaryStream(looper, iostr, (int)(blb.length()));
									}
									looper++;
								}
							}
							// If any column was just initialized, the row is not updated on this
							// pass; the next pass selects it again and stages all the streams
							// anew.
							if (!tryAgain)
							{
								rs.updateRow();
							}
						}
						else
						{
							// When no row matches, the exception ends the loop after the finally
							// block closes the result set.
							throw new SQLException(new StringBuffer().append(
								"Blob/Clob update failed, target row in table(")
								.append(targetTableName).append(") not found by criteria(")
								.append(whereClause).append(")").toString());
						}
					}
					finally
					{
						if (rs != null)
						{
							// Closing each pass's result set lets the retry run a fresh query on
							// the same statement.
							rs.close();
						}
					}
				}while(tryAgain && (--iMaxLoops > 0));
			}
			finally
			{
				if (stmt != null)
				{
					stmt.close();
				}
			}
		}
	}

	/**
	 * Runs updateSQL with whereClauseValues bound to its parameters in order, and closes the
	 * statement whether or not the update succeeds. AgDBThin runs its updates through it too.
	 */
	static void updateWhere(Connection conn, String updateSQL, Object[] whereClauseValues) throws SQLException
	{
		// The statement is closed in the finally block even when binding or executing throws.
		PreparedStatement updateStmt = conn.prepareStatement(updateSQL);
		try
		{
			for (int updatelooper=0; updatelooper < whereClauseValues.length; updatelooper++)
			{
				updateStmt.setObject(updatelooper+1, whereClauseValues[updatelooper]);
			}
			updateStmt.execute();
		}
		finally
		{
			updateStmt.close();
		}
	}
}
