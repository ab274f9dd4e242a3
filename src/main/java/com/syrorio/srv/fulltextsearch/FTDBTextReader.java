/*
 * Serves the rows of one database table to a full-text indexer. Requests arrive either as native
 * callbacks or as a byte-stream message protocol handled by a background thread. The constructor
 * derives a column-type layout and two SQL statements from the owner's key and text columns, then
 * starts the thread and blocks until the run loop has initialized. Requests follow an
 * open/read/fetch order: ExpandOpen and ExpandRead walk the whole table, BrowseOpen and BrowseRead
 * look up one row by key values, and the Fetch methods read columns of the current row. Per-row
 * read state lives in fields shared by all Fetch methods, and termRow resets it whenever the
 * cursor moves.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * The message streams, their acknowledge flag and m_inProc are static, so every instance shares
 * one channel and one in-process setting; each constructor resets m_inProc to false for all of
 * them.
 */
public class FTDBTextReader implements Runnable
{
	public static final boolean DO_BINARY_BLOB_TYPE = true;

	public static final int BLOB_TYPE_UNKN = 0;
	public static final int BLOB_TYPE_PDF  = 1;
	public static final int BLOB_TYPE_HTML = 2;

	/**
	 * Bit flags or-ed together by term; for example a failed result-set close plus a failed
	 * browse-statement close gives 0x2 | 0x8 = 10.
	 */
	public static final int ERR_INPT_CLOSE = 0x0001;
	public static final int ERR_RSET_CLOSE = 0x0002;
	public static final int ERR_EXST_CLOSE = 0x0004;
	public static final int ERR_BRST_CLOSE = 0x0008;
	public static final int ERR_CONN_CLOSE = 0x0010;

	/**
	 * Fragments joined by genExpandSQL and genBrowseSQL; s_QUEST turns every key comparison into a
	 * JDBC parameter placeholder.
	 */
	public static final String s_SELECT = "SELECT ";
	public static final String s_COLSEP = ", ";
	public static final String s_FROM   = " FROM ";
	public static final String s_WHERE  = " WHERE ";
	public static final String s_QUEST  = "=?";
	public static final String s_AND    = " AND ";

    /**
     * Set to 2 when debug level 8 is on, else to 1 for level 4, else to 0; above 0 traces setup
     * and open calls, above 1 also traces every row, fetch and message.
     */
    protected int              m_debug;

    protected String           m_name;
    protected FullTextFulcrum  m_owner;
    protected boolean          m_hasBlob;
    protected boolean          m_isClob;
    protected boolean          m_isLongChar;
    protected String           m_expandSQL;
    protected int              m_expandCnt; // number of key columns
    protected String           m_browseSQL;
    protected int              m_browseCnt; // has blob:   1+keyCols
                                            // no   blob:   txtCols+keyCols

    protected AmbryWebbase     m_weBase;
    protected AgConnection     m_dbConn;
    protected Statement        m_exStmt;
    protected PreparedStatement m_brStmt;
    protected ResultSet        m_dbRset;
    /**
     * Read position inside m_dbIBuf; BrowseSeek moves it and FetchBinary advances it by each chunk
     * copied.
     */
    protected int              m_dbIpos;
    /**
     * Whole value of the current binary column, loaded once by FetchBinary and handed out in
     * chunks.
     */
    protected byte []          m_dbIBuf;
    protected InputStream      m_dbInpt;
    /**
     * Column that m_dbIBuf or m_dbInpt belongs to; a Fetch for another column drops both before
     * reading.
     */
    protected int              m_dbIcol;
    /**
     * Last value returned by FetchString, cached with its column in m_dbLcol; m_dbLBuf holds its
     * encoded bytes once run() builds them for MSG_SSTR_FETCH_STR.
     */
    protected String           m_dbLStr;
    protected byte []          m_dbLBuf;
    protected int              m_dbLcol;
    /**
     * Layout sent to the indexer on MSG_SSTR_FIND: 200+k for key column k, 0 for a plain text
     * column, or the 1-based text-column index of the blob.
     */
    protected int []           m_colTypes;

    /**
     * Messages collected by setError; the vector is created on the first error and only grows
     * afterwards.
     */
    protected Vector           m_errors;

    protected boolean          m_haveThread;
    protected Thread           m_thread;
    /**
     * Set by notifyStarted and cleared by kill, by notifyStopped and by MSG_SSTR_DONE; the run
     * loop continues only while it is true.
     */
    protected volatile boolean m_started;
    /**
     * True from notifyStarted until notifyStopped; waitStopped blocks while it is set.
     */
    protected volatile boolean m_running;
    /**
     * When true the Mem* helpers go through the native methods instead of the indexer's streams.
     */
    protected static boolean   m_inProc;

	public static final int MSG_SSTR_DONE			=  1; 
	public static final int MSG_SSTR_INDEX			=  2; 
	public static final int MSG_SSTR_FIND			=  3;
    public static final int MSG_SSTR_KEYDATASIZE    =  4;
	public static final int MSG_SSTR_FETCH_STR		= 10;
	public static final int MSG_SSTR_FETCH_BIN		= 11; 
	public static final int MSG_SSTR_FETCH_BTYPE    = 12; 
	public static final int MSG_SSTR_EXPAND_OPEN	= 20;
	public static final int MSG_SSTR_EXPAND_READ	= 21;
	public static final int MSG_SSTR_BROWSE_OPEN	= 30;	
	public static final int MSG_SSTR_BROWSE_READ	= 31;
	public static final int MSG_SSTR_BROWSE_SEEK	= 32;
	public static final int MSG_SSTR_PROC_INITERR	= 90;
	public static final int MSG_SSTR_PROC_STARTED	= 91; 
	public static final int MSG_SSTR_PING			= 92;
	public static final int MSG_SSTR_ACK			= 99;

    /**
    *  Native Methods
    */
    static private native String natGetKeyValue(int hkeys, int index);

    /**
     * Hand a value back to the native caller identified by cntx; FetchString2 and FetchBinary2
     * return the int these give back.
     */
    static private native int natReturnString(String value, int cntx);
    static private native int natReturnBinary(byte [] buf, int len, int cntx);

	public FTDBTextReader(FullTextFulcrum owner, String name)
	throws 
		DBXFailedInitialization,
		DBXFailedToConnect,
		SQLException
	{
        m_debug   = FullTextIndexer.isDebugLevel (8)?2:
                    FullTextIndexer.isDebugLevel (4)?1: 0;
        m_inProc  = false;
        m_owner   = owner;
        m_name    = name;
		m_hasBlob = false;
		m_isClob = false;
		m_isLongChar = false;
		m_colTypes= genColTypes(); // must be called before genExpandSQL
		// genExpandSQL and genBrowseSQL both read m_colTypes[m_expandCnt], the slot just past the
		// keys, so this count must be set before either runs.
		m_expandCnt=owner.m_keyCols.length;
		m_expandSQL=genExpandSQL();
		m_browseCnt=m_colTypes.length;
		m_browseSQL=genBrowseSQL();

		// Create database connection object
		m_weBase  = AgWebbaseMgr.lookup (owner.m_NaDatabase);
		// The connection is held for the reader's lifetime and goes back to the webbase only in
		// term(true).
		m_dbConn  = m_weBase.getDataConn();

		m_exStmt = null;
		m_brStmt = null;
		m_errors = null;

		// Without a thread, run() is never started by this constructor, so the message loop and
		// its start/stop handshake are skipped and term skips waitStopped.
		m_haveThread = !AGC.isMSVM;
		if (m_haveThread)
		{
			m_thread = new AmbryThread(this, "FTDBTextReader " + owner.m_NaDatabase + "::" + name);
			m_thread.start();
			// Blocks until run() has called MemInit and notifyStarted, so the message channel is
			// set up before the constructor returns.
			waitStarted ();
		}

		if (m_debug > 0) System.out.println ("*** FTDBTextReader::init(" + owner.m_NaDatabase + "::" + name + ")");
		if (m_debug > 0) System.out.println ("    connection:" + m_dbConn.getDBEnv ());
		if (m_debug > 0) System.out.println ("    expandCnt: " + m_expandCnt);
		if (m_debug > 0) System.out.println ("    browseCnt: " + m_browseCnt);
		if (m_debug > 0) System.out.println ("    ColTypes:  " + m_colTypes.length);
		if (m_debug > 0) System.out.println ("    hasBlob:   " + m_hasBlob);
		if (m_debug > 0) System.out.println ("    isClob:" + m_isClob);
		if (m_debug > 0) System.out.println ("    isLongChar:" + m_isLongChar);
		if (m_debug > 0) System.out.println ("    ExpandSQL: " + m_expandSQL);
		if (m_debug > 0) System.out.println ("    BrowseSQL: " + m_browseSQL);
		if (m_debug > 0) System.out.println ("    inProcess: " + m_inProc);
	}

	/**
	 * Takes the first text column that reports isBlob as the blob and copies its CLOB and
	 * long-char flags; later blob columns are ignored. Example: with two keys and the blob as the
	 * third text column the result is {200, 201, 3}; with two keys and two plain text columns it
	 * is {200, 201, 0, 0}.
	 */
	private int [] genColTypes()
	{
		int idx;
		int blobCol = -1;
		int [] types;
		FullTextSearchColumn [] cols = m_owner.m_txtCols;
		
		// Check if a Blob type exists
		for (int k=0; k<cols.length; k++)
		{
			if (!cols[k].isBlob()) continue;
			// Stored 1-based so that 0 can keep meaning a plain text column.
			blobCol = k+1;
			m_hasBlob = true;
			m_isLongChar = cols[k].isLongChar();
			m_isClob = cols[k].isClob();
			break;
		}

		// Determine size of column type array and allocate
		if (m_hasBlob)
			 types = new int[m_owner.m_keyCols.length+1];
		else types = new int[m_owner.m_keyCols.length + m_owner.m_txtCols.length];

		// Copy the key types
		idx = 0;
		cols = m_owner.m_keyCols;
		for (int k=0; k<cols.length; k++) types[idx++] = 200+k;

		// Copy the text types
		// 0 - Text
		// otherwise the 1-based index of the blob text column
		if (m_hasBlob)
			types[idx++] = blobCol;
		else
		{
			cols = m_owner.m_txtCols;
			for (int k=0; k<cols.length; k++)
				types[idx++] = 0;
		}

		return types;
	}

	/**
	 * Builds the table scan used by ExpandOpen: the blob column, if any, comes first, followed by
	 * every key column; without a blob only the keys are selected. For keys k0, k1 and blob t3 on
	 * table tab the text is "SELECT t3, k0, k1 FROM tab".
	 */
	private String genExpandSQL()
	{
		String tab = m_owner.m_tabName;
		FullTextSearchColumn [] keys = m_owner.m_keyCols;
		StringBuffer sb = new StringBuffer (s_SELECT);
	
		// Copy the text column
		// If there is a blob column insert it first
		if (m_hasBlob)
		{
			// Converts the 1-based blob index stored after the key slots back to a 0-based array
			// index.
			int txtIdx = m_colTypes[m_expandCnt] -  1;
			sb.append (m_owner.m_txtCols[txtIdx].dbname).append (s_COLSEP);
		}
		
		// Copy the key columns
		sb.append (keys[0].dbname);
		for (int i=1; i<m_expandCnt; i++)
			sb.append (s_COLSEP).append (keys[i].dbname);

		// Place the rest of the string together
		sb.append (s_FROM).append (tab);

		return sb.toString();
	}

	/**
	 * Builds the single-row lookup prepared by BrowseOpen: keys first, then only the blob or else
	 * every text column, filtered by one "=?" per key joined with AND. With the same columns it
	 * gives "SELECT k0, k1, t3 FROM tab WHERE k0=? AND k1=?", so here the blob is the last column,
	 * which BrowseSeek tests with col+1 == m_browseCnt.
	 */
	private String genBrowseSQL()
	{
		String tab = m_owner.m_tabName;
		StringBuffer sb = new StringBuffer (s_SELECT);

		// Copy the key columns
		FullTextSearchColumn [] keys = m_owner.m_keyCols;
		FullTextSearchColumn [] txts;
		sb.append (keys[0].dbname);
		for (int i=1; i<keys.length; i++) sb.append (s_COLSEP).append (keys[i].dbname);
		txts = m_owner.m_txtCols;
		
		// Copy the text columns
		if (m_hasBlob)
		{
			// Copy only the blob column
			int txtIdx = m_colTypes[m_expandCnt] -  1;
			sb.append (s_COLSEP).append (txts[txtIdx].dbname);
		}
		else for (int i=0; i<txts.length; i++) sb.append (s_COLSEP).append (txts[i].dbname);

		// Place the rest of the string together
		sb.append (s_FROM).append (tab).append (s_WHERE);
		keys = m_owner.m_keyCols;
		sb.append (keys[0].dbname).append (s_QUEST);
		for (int i=1; i<keys.length; i++)
			sb.append (s_AND).append (keys[i].dbname).append (s_QUEST);

		return sb.toString();
	}

	/**
	 * Appends to m_errors, creating the vector on first use.
	 */
	private void setError (String emsg)
	{
		if (m_errors == null) 
			m_errors = new Vector (1);
		if (m_errors != null)
			m_errors.addElement (emsg); 
	}

	public void SetError (int ecode)
	{
		setError ("Northwind Database Text Reader error: " + ecode);
	}

	/**
	 * Forgets all per-row fetch state and closes any open column stream; it runs before every
	 * cursor move so nothing from the previous row is returned.
	 */
	private void termRow ()
	{
		m_dbLStr = null;
		m_dbLBuf = null;
		m_dbIpos = 0;
		m_dbLcol = 0;

		m_dbIBuf = null;
		if (m_dbInpt != null) try { m_dbInpt.close(); } catch (Throwable T) {}
		m_dbInpt = null;
		m_dbIcol = 0;
	}

	/**
	*  Destroys the text reader
	*/
	public void kill() 
	{
		// Clearing m_started first makes the run loop stop after its current message and keeps it
		// from reporting the resulting stream error.
		m_started = false;
		term (true);
	}

	/**
	*  Closes the open result set and statements, and the database
	*  connection too when bConn is set
	*/
	public int term (boolean bConn) 
	{
		// Each close is tried on its own, so one failure does not stop the others; failures are
		// reported as a bitmask through the return value and setError. Passing false keeps the
		// connection and the message thread for the next ExpandOpen or BrowseOpen.
		int err = 0;
		termRow ();

		if (m_dbRset != null) try { m_dbRset.close(); } catch (Throwable T) { err |= ERR_RSET_CLOSE; }
		m_dbRset = null;

		if (m_exStmt != null) try { m_exStmt.close(); } catch (Throwable T) { err |= ERR_EXST_CLOSE; }
		m_exStmt = null;

		if (m_brStmt != null) try { m_brStmt.close(); } catch (Throwable T) { err |= ERR_BRST_CLOSE; }
		m_brStmt = null;

		if (bConn)
		{
			// Ends the channel, then waits until run() has left its loop before the connection
			// goes back to the webbase.
			if (m_haveThread) { MemTerm (); waitStopped (); }
			if (m_dbConn != null)
			{ 
				try { m_weBase.releaseDataConn(m_dbConn); } catch(Throwable T) { err |= ERR_CONN_CLOSE; }
				m_dbConn = null;
				if (m_debug > 1) System.out.println ("*** FTDBTextReader::term(" + m_owner.m_NaDatabase + "::" + m_name + ")");
			}
		}

		if (err != 0) setError ("FTDBTextReader-term " + err);
		return err;
	}

	/**
	*   Returns the total size of the keys returned when the index.
	*   If the total size is not known in advance returns -1.
	*/
	public int keyDataSize() 
	throws 
		Exception
	{
		// Sums the declared maximum lengths of the key columns, for example 10 and 4 give 14; a
		// single -1 makes the total unknown and is returned at once.
		FullTextSearchColumn [] cols = m_owner.m_keyCols;
		int total = 0;

		for (int i=0; i<cols.length; i++)
		{
			if (cols[i].maxlen == -1) return -1;
			total += cols[i].maxlen;
		}
		return total;
	}
	
	/**
	*   ExpandOpen is used to retrieve the documents text and primary keys.
	*/
	public boolean ExpandOpen()
	throws 
		Exception
	{
		// Drops any previous cursor and statements first, then runs the full-table query; errors
		// are recorded with setError and reported as false.
		if (m_debug > 0) System.out.print ("*** FTDBTextReader::ExpandOpen => ");
		try
		{
			term(false);
			m_exStmt = m_dbConn.createStatement();
			m_dbRset = m_exStmt.executeQuery(m_expandSQL);
			if (m_debug > 0) System.out.println ("Ok");
			return true;
		}
		catch (Throwable T)
		{
			if (m_debug > 0) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return false;
	}

	/**
	*   ExpandRead is used to move to the next record in the expand set.
	*/
	public boolean ExpandRead()
	throws 
		Exception
	{
		// Advances the scan cursor; at the end the result set is closed and nulled, so a further
		// call returns false through the error path until ExpandOpen runs again.
		if (m_debug > 1) System.out.print ("*** FTDBTextReader::ExpandRead => ");
		try
		{
			// Cleanup blob reference
			termRow ();

			if (!m_dbRset.next())
			{
				m_dbRset.close();
				m_dbRset = null;
				if (m_debug > 1) System.out.println ("Ok (done)");
				return false;
			}
			if (m_debug > 1) System.out.println ("Ok");
			return true;
		}
		catch (Throwable T)
		{
			if (m_debug > 1) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return false;
	}

	/**
	 * col is 0-based and maps to JDBC column col+1. Asking for a column other than the one whose
	 * binary data is open discards that data; asking again for the cached column returns the
	 * string without touching the result set.
	 */
	public String FetchString(int col)
	throws 
		Exception
	{
		String retstr = null;
		try
		{
			/**
			*  Fetch the string.  
			*  The last string fetched is always remembered to help prevent multiple fetches
			*/
			if (m_dbIBuf!= null || m_dbInpt != null)
			{ 
				if (m_dbIcol != col)
				{
					if (m_dbInpt != null) try { m_dbInpt.close(); } catch (Throwable T) {}
					m_dbInpt = null; 
					m_dbIBuf = null;
					m_dbIpos = 0;
					m_dbIcol = 0;
				}
			}

			if (m_dbLStr == null || m_dbLcol != col)
			{
				m_dbLStr = AgConvert.toString(m_dbRset.getObject(col+1));
				// Cleared so run() re-encodes the new value before paging it out.
				m_dbLBuf = null;
				m_dbLcol = col;
			}
			retstr = m_dbLStr;
		}
		catch (Throwable T)
		{
			if (m_debug > 1) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return retstr;
	}

	/**
	 * Passes the cached string, from character offset jofs on, to the native caller; a null or
	 * empty value returns 0 without a callback. For "abcdef" and jofs 2 the native side receives
	 * "cdef".
	 */
	public int FetchString2(int col, int cntx, int jofs)
	throws 
		Exception
	{
		if (m_debug > 1) System.out.println ("*** FTDBTextReader::FetchStr2(" + col + "," + jofs + ") => ");
		String retstr = FetchString(col);
		if (retstr != null && retstr.length() > 0)
		{
			try
			{
				if (jofs > 0) retstr = retstr.substring(jofs);
				if (m_debug > 1) System.out.println ("OK[" + retstr + "]");
				return natReturnString(retstr, cntx);
			}
			catch (Throwable T)
			{
				if (m_debug > 1) System.out.println ("ERROR " + T);
				setError (T.toString());
			}
		}
		if (m_debug > 1) System.out.println ("OK[NULL]");
		return 0;
	}

	/**
	 * The first call for a column encodes the whole string value to UTF-8 in memory. Each call
	 * then fills retbuf from that stream and returns the byte count. Once the stream is drained
	 * the call returns -1 and closes it, so the next call starts over from the first byte.
	 */
	public int FetchUTF8(int col, byte [] retbuf) throws Exception {
		int nread = -1;

		if (m_debug > 1) System.out.print ("*** FTDBTextReader::FetchUTF8(" + col + ") => ");
		try
		{
			/**
			*  Fetch the column as a UTF-8 encoded block of data.
			*/

			// If the last request was for another column then close
			// the last block
			if (m_dbIBuf != null || m_dbInpt != null)
			{ 
				if (m_dbIcol != col)
				{
					if (m_dbInpt != null) try { m_dbInpt.close(); } catch (Throwable T) {}
					m_dbInpt = null;
					m_dbIBuf = null;
					m_dbIpos = 0;
					m_dbIcol = 0;
				}
			}
			
			if (m_dbInpt == null) {
				String s = m_dbRset.getString(col+1);
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				OutputStreamWriter os = new OutputStreamWriter(bs, "UTF8");
				os.write(s, 0, s.length());
				os.close();
				m_dbInpt = new ByteArrayInputStream(bs.toByteArray());
				m_dbIcol = col;
			}

			if (m_dbInpt != null)
			{
				nread = m_dbInpt.read(retbuf);
				if (-1 == nread)
				{
					m_dbInpt.close();
					m_dbInpt = null;
				}
				if (m_debug > 1) System.out.println ("Ok (" + nread + ")");
			}
		}
		catch (Throwable T)
		{
			if (m_dbInpt != null)
			{
				try { m_dbInpt.close(); } catch (Throwable TX) {}
				m_dbInpt = null;
				m_dbIcol = 0;
			}
			if (m_debug > 1) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return nread;
	}

	/**
	 * Loads the whole column once into m_dbIBuf, using the CLOB ASCII stream, the ASCII stream or
	 * the binary stream according to the blob flags, then copies from m_dbIpos. Example: a 10-byte
	 * value read with a 4-byte array returns 4, 4, 2 and then -1. A null retarr only loads the
	 * value and returns 0, which BrowseSeek relies on.
	 */
	public int FetchBinary(int col, byte [] retarr)
	throws 
		Exception
	{
		int nread  = -1;
		int rdpos  = -1;

		if (m_debug > 1) System.out.print ("*** FTDBTextReader::FetchBin => ");
		try
		{
			/**
			*  Fetch a binary block of data.  
			*/

			// If the last request was for another column then close
			// the last block
			if (m_dbIBuf != null || m_dbInpt != null)
			{ 
				if (m_dbIcol != col)
				{
					if (m_dbInpt != null) try { m_dbInpt.close(); } catch (Throwable T) {}
					m_dbInpt = null; 
					m_dbIBuf = null;
					m_dbIpos = 0;
					m_dbIcol = 0;
				}
			}

			if (m_dbInpt == null && m_dbIBuf == null)
			{
				/**
				*  Caution here using generic JDBC code.
				*/
				if (m_isClob)
				{ 
					m_dbInpt = m_dbRset.getClob(col+1).getAsciiStream();
				} 
				else if (m_isLongChar)
				{ 
					m_dbInpt = m_dbRset.getAsciiStream(col+1);
				} 
				else
				{ 
					m_dbInpt = m_dbRset.getBinaryStream(col+1);
				}
				m_dbIcol = col;
			}
	
			// Read the entire input stream here if it has not been done before
			if (m_dbInpt != null)
			{
				// After this the stream is closed and m_dbIBuf alone holds the data, so later
				// calls for the same column skip the database.
				m_dbIBuf = StreamHelper.readFully (m_dbInpt);
				m_dbIpos = 0;
				m_dbInpt.close();
				m_dbInpt = null;
			}
			
			// Perform the transfer here as it is safe
			// to call any number of times
			if (m_dbIBuf != null)
			{
				nread = m_dbIBuf.length - m_dbIpos;
				rdpos = m_dbIpos; // Used for debugging message
				if (retarr == null) // no buffer: only load the data
				{
					nread = 0;
				}
				else
				{
					if (nread > retarr.length) nread = retarr.length;
					if (nread > 0)
					{
						System.arraycopy (m_dbIBuf, m_dbIpos, retarr, 0, nread);
						m_dbIpos += nread;
					}
					else
					{
						// Marks the end of the value; the buffer is kept, so BrowseSeek can move
						// back into it.
						nread = -1;
					}
				}
				if (m_debug > 1) System.out.println ("Ok (read " + nread + " from " + rdpos + ")");
			}
		}
		catch (Throwable T)
		{
			if (m_dbInpt != null)
			{
				try { m_dbInpt.close(); } catch (Throwable TX) {}
				m_dbInpt = null;
				m_dbIBuf = null;
				m_dbIpos = 0;
				m_dbIcol = 0;
			}
			if (m_debug > 1) { System.out.println ("ERROR " + T); T.printStackTrace(); }
			setError (T.toString());
		}
		return nread;
	}


	/**
	 * Reads up to cnt bytes through FetchBinary and, when any came back, passes them to the native
	 * caller and returns its result; 0 or -1 from FetchBinary is returned as is.
	 */
	public int FetchBinary2(int col, int cntx, int cnt)
	throws 
		Exception
	{
		int nread = -1;
		if (m_debug > 1) System.out.println ("*** FTDBTextReader::FetchBin2(" + cntx + ", "+ cnt+" => ");
		try
		{
			byte [] retarr = new byte[cnt];
			nread = FetchBinary(col, retarr);
			if (nread > 0) nread = natReturnBinary(retarr, nread, cntx);
		}
		catch (Throwable T)
		{
			if (m_debug > 1) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return nread;
	}

	/**
	 * Opens a separate stream on the column, inspects only its first bytes and closes it in the
	 * finally block. A signature starting with '%' selects PDF. An HTML comment, doctype or html
	 * tag selects HTML, and so do a null stream and an empty value. Anything else stays unknown.
	 */
	public int FetchBlobType(int col) 
	throws 
		Exception
	{
		int rtype = BLOB_TYPE_UNKN;

		if (m_debug > 1) System.out.print ("*** FTDBTextReader::FetchBlobType => ");
		try
		{
			if (m_dbInpt != null)
			{
				if (m_dbIcol != col)
				{
					try { m_dbInpt.close(); } catch (Throwable TX) {}
					m_dbInpt = null;
					m_dbIcol = 0;
				}
			}

			/**
			*  Caution here using generic JDBC code.
			*/
			if (m_isClob)
			{ 
				m_dbInpt = m_dbRset.getClob(col+1).getAsciiStream();
			} 
			else if (m_isLongChar)
			{ 
				m_dbInpt = m_dbRset.getAsciiStream(col+1);
			} 
			else
			{ 
				m_dbInpt = m_dbRset.getBinaryStream(col+1);
			}
			m_dbIcol = col;
		
			if (m_dbInpt == null)
			{
				rtype = BLOB_TYPE_HTML;
			}
			else
			{
				int c0;
				c0 = m_dbInpt.read();
				if (0x25 == c0) // '%'
				{
					if (0x50 == m_dbInpt.read())
					{
						if (0x44 == m_dbInpt.read())
						{
							if (0x46 == m_dbInpt.read())
							{
								if (0x2D == m_dbInpt.read())
								{
									rtype = BLOB_TYPE_PDF;
								}
							}
						}
					}
				}
				else if (0x3C == c0) // <
				{
					if (m_debug > 1) System.out.print ("<");
					switch (m_dbInpt.read())
					{
						case 0x21: // !
							if (m_debug > 1) System.out.print ("!");
							switch (m_dbInpt.read())
							{
								case 0x2D: // -
									if (m_debug > 1) System.out.print ("-");
									if (0x2D == m_dbInpt.read())
									{
										rtype = BLOB_TYPE_HTML;
									}
									break;
	
								case 0x44: // D
								case 0x64: // d
									if (m_debug > 1) System.out.print ("D");
									c0 = m_dbInpt.read();
									if (0x4F != c0 && 0x6F != c0) break; // O o
									c0 = m_dbInpt.read();
									if (0x43 != c0 && 0x63 != c0) break; // C c
									c0 = m_dbInpt.read();
									if (0x54 != c0 && 0x74 != c0) break; // T t
									c0 = m_dbInpt.read();
									if (0x59 != c0 && 0x79 != c0) break; // Y y
									c0 = m_dbInpt.read();
									if (0x50 != c0 && 0x70 != c0) break; // P p
									c0 = m_dbInpt.read();
									if (0x45 != c0 && 0x65 != c0) break; // E e
									rtype = BLOB_TYPE_HTML;
									break;
	
								default:
									if (m_debug > 1)  System.out.print ("?"); 
									break;
	
							}
							break;
	
						// This branch compares each letter in upper case only.
						case 0x44: // D
							c0 = m_dbInpt.read();
							if (0x4F == c0) // O
							 {
								c0 = m_dbInpt.read();
								if (0x43 == c0) // C
								 {
									c0 = m_dbInpt.read();
									if (0x54 == c0) // T
									 {
										c0 = m_dbInpt.read();
										if (0x59 == c0) // Y
										 {
											c0 = m_dbInpt.read();
											if (0x50 == c0) // P
											{
												c0 = m_dbInpt.read();
												if (0x45 == c0) // E
												{
													rtype = BLOB_TYPE_HTML;
												}
											}
										}
									}
								}
							}
							break;
	
						case 0x48: // H
						case 0x68: // h
							if (m_debug > 1) System.out.print ("H");
							c0 = m_dbInpt.read();
							if (0x54 != c0 && 0x74 != c0) break; // T t
							c0 = m_dbInpt.read();
							if (0x4D != c0 && 0x6D != c0) break; // M m
							c0 = m_dbInpt.read();
							if (0x4C != c0 && 0x6C != c0) break; // L l
							c0 = m_dbInpt.read();
							if (0x3E == c0) rtype = BLOB_TYPE_HTML; // >
							break;
	
						default:
							if (m_debug > 1) System.out.print ("?");
							break;
					}
	
				}
				else if (-1 == c0) // end of stream
				{
					rtype = BLOB_TYPE_HTML;
				}
				else
				{
					if (m_debug > 1) System.out.print (c0);
				}
			}
		} 
		catch (Throwable T)
		{
			if (m_debug > 1) { System.out.println ("ERROR " + T); T.printStackTrace(); }
			setError (T.toString());
		}
		finally
		{
			if (m_dbInpt != null)
			{
				try { m_dbInpt.close(); } catch (Throwable TX) {}
				m_dbInpt = null;
				m_dbIcol = 0;
				m_dbIpos = 0;
			}
		}
		if (m_debug > 1) System.out.println ("Ok (" + rtype + ")");
		return rtype;
	}

	/**
	 * Prepares the keyed lookup once; BrowseRead then rebinds and reruns it for each key set.
	 */
	public boolean BrowseOpen()
	throws 
		Exception
	{
		if (m_debug > 0) System.out.print ("*** FTDBTextReader::BrowseOpen => ");
		try
		{
			term (false);
			m_brStmt = m_dbConn.prepareStatement(m_browseSQL);
			if (m_debug > 0) System.out.println ("Ok");
			return true;
		}
		catch (Throwable T)
		{
			if (m_debug > 0) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return false;
	}

	/**
	 * Acts only on the blob column of a browse row, and only when the position would change. It
	 * loads the value if needed and moves m_dbIpos so the next FetchBinary starts there. An offset
	 * outside the value leaves the position as it was and still returns true; other columns are a
	 * no-op returning true.
	 */
	public boolean BrowseSeek(int col, int ofs)
	throws 
		Exception
	{
		boolean retval = true;
		if (m_hasBlob && col+1 == m_browseCnt && m_dbIpos != ofs)
		{
			// FetchBinary returns 0 only when it loaded the value with no buffer given, so any
			// other result means nothing was loaded.
			if (m_dbIBuf == null) retval = 0 == FetchBinary(col, null);
			if (retval)
			{
				if (0 <= ofs && ofs < m_dbIBuf.length)
					m_dbIpos = ofs;
			}
		}
		if (m_debug > 1) System.out.println ("*** FTDBTextReader::BrowseSeek(" + ofs + ") => " + retval);
		return retval;
	}

	/**
	 * Binds one string per key column, converted by that column's SQL type, runs the lookup and
	 * leaves the cursor on the first matching row for the Fetch methods. Only the first
	 * m_expandCnt entries of keys are read. A value that does not parse, such as "12a" for an
	 * INTEGER key, ends in setError and false.
	 */
	public boolean BrowseRead(String [] keys)
	throws 
		Exception
	{
		if (m_debug > 1) System.out.print ("*** FTDBTextReader::BrowseRead => ");
		try
		{
			int i;
			boolean haveResult = false;

			// Drops the previous row's fetch state and result set before the statement is run
			// again.
			termRow ();
			if (m_dbRset != null)
			{
				m_dbRset.close();
				m_dbRset = null;
			}
			for (i=0; i<m_expandCnt; i++)
			{
				if (m_debug > 1) System.out.print ("<" + keys[i] + ">[" + m_owner.m_keyCols[i].getType() + "] ");
				switch (m_owner.m_keyCols[i].getType())
				{
					case Types.DECIMAL:
					case Types.NUMERIC:
						if (m_debug > 1) System.out.print ("NUM(" + keys[i] +")");
						m_brStmt.setObject (i+1, new BigDecimal(keys[i]));
						break;

					case Types.BIT:
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						if (m_debug > 1) System.out.print ("INT(" + Integer.parseInt(keys[i]) + ")");
						m_brStmt.setInt(i+1, Integer.parseInt(keys[i])); 
						break;

					case Types.BIGINT:
						if (m_debug > 1) System.out.print ("LNG(" + Long.parseLong(keys[i]) + ")");
						m_brStmt.setLong(i+1, Long.parseLong(keys[i])); 
						break;

					case Types.REAL:
					case Types.FLOAT:
						if (m_debug > 1) System.out.print ("FLT(" + Float.valueOf(keys[i]) + ")");
						m_brStmt.setObject(i+1, Float.valueOf(keys[i])); 
						break;

					case Types.DOUBLE:
						if (m_debug > 1) System.out.print ("DBL(" + Double.valueOf(keys[i]) + ")");
						m_brStmt.setObject(i+1, Double.valueOf(keys[i])); 
						break;

					case Types.DATE:
						/**
						 * The passed in string must be in the JDBC format of "yyyy-mm-dd"
						 */
						if (m_debug > 1) System.out.print ("DAT(" + keys[i] + ")");
						m_brStmt.setDate(i+1, Date.valueOf(keys[i]));
						break;

					case Types.TIME:
						if (m_debug > 1) System.out.print ("TIM(" + keys[i] + ")");
						// Time.valueOf expects hh:mm:ss.
						m_brStmt.setTime(i+1, Time.valueOf(keys[i]));
						break;

					case Types.TIMESTAMP:
						if (m_debug > 1) System.out.print ("TSM(" + keys[i] + ")");
						// Timestamp.valueOf expects yyyy-mm-dd hh:mm:ss with optional fractional
						// seconds.
						m_brStmt.setTimestamp(i+1, Timestamp.valueOf(keys[i]));
						break;

					// Character keys and any other types are bound as plain strings.
					default:
						if (m_debug > 1) System.out.print ("DFT(" + keys[i] + ")");
						m_brStmt.setString (i+1, keys[i]);
						break;
				}
			}
			m_dbRset = m_brStmt.executeQuery ();
			if (m_dbRset != null) haveResult = m_dbRset.next ();
			if (m_debug > 1) System.out.println ("Ok (" + haveResult + ")");
			return haveResult;
		}
		catch (Throwable T)
		{
			if (m_debug > 1) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return false;
	}

	/**
	 * Same binding as the String[] overload, but each key value is fetched from the native side by
	 * handle and index instead of being passed in.
	 */
	public boolean BrowseRead(int hkeys)
	throws 
		Exception
	{
		if (m_debug > 1) System.out.print ("*** FTDBTextReader::BrowseRead => ");
		try
		{
			int i;
			String keys;
			boolean haveResult = false;

			termRow ();
			if (m_dbRset != null)
			{
				m_dbRset.close();
				m_dbRset = null;
			}
			for (i=0; i<m_expandCnt; i++)
			{
				keys = natGetKeyValue (hkeys, i);
				if (m_debug > 1) System.out.print ("<" + keys + ">[" + m_owner.m_keyCols[i].getType() + "] ");
				switch (m_owner.m_keyCols[i].getType())
				{
					case Types.DECIMAL:
					case Types.NUMERIC:
						if (m_debug > 1) System.out.print ("NUM(" + keys +")");
						m_brStmt.setObject(i+1, new BigDecimal(keys));
						break;

					case Types.BIT:
					case Types.TINYINT:
					case Types.SMALLINT:
					case Types.INTEGER:
						if (m_debug > 1) System.out.print ("INT(" + Integer.parseInt(keys) + ")");
						m_brStmt.setInt(i+1, Integer.parseInt(keys)); 
						break;

					case Types.BIGINT:
						if (m_debug > 1) System.out.print ("LNG(" + Long.parseLong(keys) + ")");
						m_brStmt.setLong(i+1, Long.parseLong(keys)); 
						break;

					case Types.REAL:
					case Types.FLOAT:
						if (m_debug > 1) System.out.print ("FLT(" + Float.valueOf(keys) + ")");
						m_brStmt.setObject(i+1, Float.valueOf(keys)); 
						break;

					case Types.DOUBLE:
						if (m_debug > 1) System.out.print ("DBL(" + Double.valueOf(keys) + ")");
						m_brStmt.setObject(i+1, Double.valueOf(keys)); 
						break;

					case Types.DATE:
						/**
						 * The passed in string must be in the JDBC format of "yyyy-mm-dd"
						 */
						if (m_debug > 1) System.out.print ("DAT(" + keys + ")");
						m_brStmt.setDate(i+1, Date.valueOf(keys));
						break;

					case Types.TIME:
						if (m_debug > 1) System.out.print ("TIM(" + keys + ")");
						m_brStmt.setTime(i+1, Time.valueOf(keys));
						break;

					case Types.TIMESTAMP:
						if (m_debug > 1) System.out.print ("TSM(" + keys + ")");
						m_brStmt.setTimestamp(i+1, Timestamp.valueOf(keys));
						break;

					default:
						if (m_debug > 1) System.out.print ("DFT(" + keys + ")");
						m_brStmt.setString (i+1, keys);
						break;
				}
			}
			m_dbRset = m_brStmt.executeQuery ();
			if (m_dbRset != null) haveResult = m_dbRset.next ();
			if (m_debug > 1) System.out.println ("Ok (" + haveResult + ")");
			return haveResult;
		}
		catch (Throwable T)
		{
			if (m_debug > 1) System.out.println ("ERROR " + T);
			setError (T.toString());
		}
		return false;
	}

	// ** M E S S A G E   P R O C E S S I N G
	private void reportError (String msg)
	{
		System.err.println("\n+++ FTDBTextReader Error: " + msg);
	}

	private void debugPrint (String msg)
	{
		System.err.println("+++ FTDBTextReader: " + msg);
	}


	/**
	 * Waits once for notifyStarted; since run sets m_started under this same lock, a thread that
	 * has already started is seen here without waiting.
	 */
	private synchronized void waitStarted ()
	{
		if (!m_started)
		try 
		{ 
			wait (); 
		} 
		catch (Throwable T) 
		{}
	}

	private synchronized void notifyStarted ()
	{
		m_running = true;
		m_started = true;
		notify ();
	}


	/**
	 * Loops until notifyStopped clears m_running; an interrupt restores the interrupt flag and
	 * returns without waiting further.
	 */
	private synchronized void waitStopped ()
	{
		while (m_running)
		try 
		{ 
			wait (); 
		} 
		catch (InterruptedException T) 
		{ Thread.currentThread ().interrupt (); return; }
	}

	/**
	 * notifyAll wakes both the term and VALIDATE_INDEX callers that may be waiting.
	 */
	private synchronized void notifyStopped ()
	{
		m_started = false;
		m_running = false;
		notifyAll ();
	}


	static native private int natMemInit (byte [] name);
	static native private int natMemTerm ();
	static native private int natMemReadByte () throws Exception;
	static native private int natMemReadInt () throws Exception;
	static native private byte [] natMemReadByteArr () throws Exception;
	static native private int natMemWriteByte (int value) throws Exception;
	static native private int natMemWriteInt (int value) throws Exception;
	static native private int natMemWriteByteArr (byte [] arr, int ofs, int max) throws Exception;

	static private OutputStream mMemOut = null;
	static private InputStream  mMemInp = null;
	/**
	 * True while this side may write, that is after MemInit or after MemOverWait has received the
	 * peer's acknowledge byte; MemOverSend clears it.
	 */
	static private boolean mMemAck;

	// Sends the index request to the indexer and waits until the reader stops
	void VALIDATE_INDEX (String tabname, boolean isPart)
		throws FullTextSearchException
	{
		try
		{
			if (m_debug > 1) System.out.println ("SEND - MSG_SSTR_INDEX(" + tabname + "," + isPart + "," + m_name + ")");
			MemWriteByte (MSG_SSTR_INDEX);
			MemWriteString (FullTextFulcrum.getTransTable());
			MemWriteString (tabname);
			MemWriteByte (isPart?1:0);
			MemWriteString (m_name);
			// The acknowledge byte hands the turn to the indexer; this thread then blocks in
			// waitStopped until run() leaves its loop after MSG_SSTR_DONE or a channel error.
			MemOverSend ();
			waitStopped ();
		}
		catch (Exception e)
		{
			// Any failure, including a refused write, is rethrown as search exception 27.
			throw FullTextSearch.FTSException(27, e.toString());
		}
	}

	/**
	 * In process, success means the native init returned 0; out of process, the indexer's streams
	 * are adopted and writing is allowed from the start.
	 */
	private boolean MemInit (byte [] name) 
	{
		if (m_inProc) return 0 == natMemInit (name);

		try
		{
			// Out of process: talk over the indexer's streams
			mMemOut = FullTextIndexer.getIndexer ().getOutputStream ();
			mMemInp = FullTextIndexer.getIndexer ().getInputStream ();
			mMemAck = true;
			return true;
		}
		catch (Throwable e)
		{
			reportError ("MemInit " + e.toString());
			setError (e.toString());
		}
		return false;
	}

	/**
	 * Ends this side's turn: the acknowledge byte is flushed with everything written before it,
	 * and further writes are refused until MemOverWait sees the peer's acknowledge.
	 */
	private int MemOverSend () throws Exception
	{
		if (!m_inProc)
		{
			mMemOut.write (MSG_SSTR_ACK);
			mMemOut.flush ();
			mMemAck = false;
		}
		return 0;
	}

	/**
	 * Any byte other than the acknowledge, including end of stream, raises search exception 28 and
	 * ends the run loop.
	 */
	private int MemOverWait () throws Exception
	{
		if (!m_inProc)
		{
			if (MSG_SSTR_ACK != mMemInp.read ()) throw FullTextSearch.FTSException(28);
			mMemAck = true;
		}
		return 0;
	}

	static private int MemTerm ()
	{
		if (m_inProc) return natMemTerm ();
		return 0;
	}

	/**
	 * End of stream raises exception 30, which makes the run loop stop.
	 */
	static private int MemReadByte () throws Exception
	{
		if (m_inProc) return natMemReadByte ();
		int rd = mMemInp.read ();
		if (rd == -1) throw FullTextSearch.FTSException(30);
		return rd;
	}

	// Reads a little-endian int
	static private int MemReadInt () throws Exception
	{
		if (m_inProc) return natMemReadInt ();
		// Each byte is masked into its place: bytes 0x01, 0x02, 0x00, 0x00 give 0x0201, which is
		// 513.
		int v = 0xff & mMemInp.read () | 0xff00 & mMemInp.read () << 8 | 0xff0000 & mMemInp.read () << 16
				| ~0xffffff & mMemInp.read () << 24;
		return v;
	}

	/**
	 * Reads a length prefix, then keeps reading until that many bytes have arrived, so short reads
	 * from the stream are joined; an early end of stream raises exception 30.
	 */
	static private byte [] MemReadByteArr () throws Exception
	{
		if (m_inProc) return natMemReadByteArr ();
		int len = MemReadInt ();
		byte [] buf = new byte[len];
		for (int n = 0, rd; n < len; n += rd)
			if (-1 == (rd = mMemInp.read (buf, n, len - n)))
				 throw FullTextSearch.FTSException(30);
		return buf;
	}

	/**
	 * Writing while the turn belongs to the peer raises exception 29.
	 */
	static private int MemWriteByte (int v) throws Exception
	{
		if (m_inProc) return natMemWriteByte (v);
		if (!mMemAck) throw FullTextSearch.FTSException(29);
		mMemOut.write (v);
		return 0;
	}

	// Writes a little-endian int
	static private int MemWriteInt (int v) throws Exception
	{
		if (m_inProc) return natMemWriteInt (v);
		if (!mMemAck) throw FullTextSearch.FTSException(29);
		// 513 is written as 0x01, 0x02, 0x00, 0x00, the order MemReadInt expects.
		mMemOut.write (0xff & v);
		mMemOut.write (0xff & v >> 8);
		mMemOut.write (0xff & v >> 16);
		mMemOut.write (0xff & v >> 24);
		return 0;
	}

	/**
	 * Sends the string as a length-prefixed byte array, in UTF-8 when the owner reports UTF-8 and
	 * otherwise in the platform charset; null is sent as length 0. In process nothing is written.
	 */
	static private int MemWriteString (String str) throws Exception
	{
		if (m_inProc) return 0;
		if (str == null) return MemWriteInt (0);
		byte [] arr = FullTextFulcrum.fulcrumIsUsingUTF8 ()?str.getBytes("UTF-8"):str.getBytes();
		return MemWriteByteArr (arr, 0, arr.length);
	}

	/**
	 * Sends min(arr.length - ofs, max) bytes from ofs after a length prefix; for a 10-byte array
	 * with ofs 4 and max 3 it writes length 3 and bytes 4 to 6. MSG_SSTR_FETCH_STR pages through
	 * the encoded string this way.
	 */
	static private int MemWriteByteArr (byte [] arr, int ofs, int max) throws Exception
	{
		if (m_inProc) return natMemWriteByteArr (arr, ofs, max);
		if (arr == null) return MemWriteInt (0);
		int len = arr.length - ofs;
		if (len > max) len = max;
		MemWriteInt (len);
		if (len > 0) mMemOut.write (arr, ofs, len);
		return 0;
	}

	/**
	 * Each pass reads one message code and replies in a fixed pattern: the request arguments are
	 * read, MemOverWait takes the indexer's acknowledge, the reply is written and MemOverSend
	 * returns the turn. The loop ends on MSG_SSTR_DONE, on kill, or on any exception, which also
	 * ends the channel. notifyStopped then releases any waiters.
	 */
	public void run () 
	{
		boolean m_run;
		int msg = -1;

		if (m_debug > 1) debugPrint ("RUN enter");
		// If MemInit fails, the start is still signalled so the constructor returns, but the loop
		// body is skipped.
		m_run = MemInit (m_name.getBytes());
		notifyStarted ();
		if (m_debug > 1) debugPrint ("RUN start");

		while (m_started && m_run)
		{
			try
			{
				msg = -1;
				msg = MemReadByte();
				switch (msg)
				{
					case MSG_SSTR_DONE:
					{
						if (m_debug > 1) debugPrint ("DONE");
						MemOverWait ();
						MemTerm ();
						m_started = false;
					} break;

					case MSG_SSTR_FIND:
					{
						if (m_debug > 1) debugPrint ("MSG_SSTR_FIND");
						int idx = 0;
						byte [] strbytes = MemReadByteArr ();
						String name = FullTextFulcrum.fulcrumIsUsingUTF8 ()?new String(strbytes, "UTF-8"):new String(strbytes);
						// A lookup happens only when the request names this reader, compared
						// without case; any other name is answered with idx 0 and no layout.
						if (m_name.equalsIgnoreCase (name))
						{
							idx = FullTextFulcrum.FTDBTR_findX(name, 0);
						}
						if (m_debug > 1) debugPrint ("   name(" + name + " == " + m_name + ") idx(" + idx + ")");
						MemOverWait ();
						MemWriteInt (idx);
						// A found reader follows idx with the expand count, the browse count and
						// one type per browse column.
						if (idx > 0)
						{
							if (m_debug > 1) debugPrint ("   exp(" + m_expandCnt + ") bro(" + m_browseCnt + ")");
							MemWriteInt (m_expandCnt);
							MemWriteInt (m_browseCnt);
							for (int i=0; i<m_browseCnt; i++)
								MemWriteInt (m_colTypes[i]);
						}
						MemOverSend ();
					} break;

                    case MSG_SSTR_KEYDATASIZE:
                    {
                        if (m_debug > 1) debugPrint  ("KeyDataSize");
                        MemOverWait ();
                        MemWriteInt (keyDataSize());
                        MemOverSend ();
                    } break;

					case MSG_SSTR_FETCH_STR:
					{
						int col = MemReadInt ();
						int ofs = MemReadInt ();
						int max = MemReadInt ();
						String str = FetchString (col);
						// Encodes the value once per column and row; later requests with a larger
						// ofs reuse these bytes.
						if (str != null && m_dbLBuf == null) 
						{
							m_dbLBuf = FullTextFulcrum.fulcrumIsUsingUTF8 ()?str.getBytes("UTF-8"):str.getBytes();
						}
						if (m_debug > 1) debugPrint ("FetchStr(" + col + "," + ofs + "," + max + ") => " + str);
						MemOverWait ();
						// A null value is answered with length 0.
						if (str == null)
							 MemWriteInt (0);
						else MemWriteByteArr (m_dbLBuf, ofs, max);
						MemOverSend ();
					} break;

					case MSG_SSTR_FETCH_BIN: 
					{
						int nrd;
						int col = MemReadInt ();
						int ofs = MemReadInt ();
						int max = MemReadInt ();
						// At the end of the value FetchBinary returns -1, so MemWriteByteArr sends
						// length -1 with no data bytes.
						byte [] arr = new byte[max];
						MemOverWait ();
						nrd = FetchBinary (col, arr);
						if (m_debug > 1) debugPrint ("FetchBin(" + col + "," + ofs + "," + max + ") => " + nrd);
						MemWriteByteArr (arr, 0, nrd);
						MemOverSend ();
					} break;

					case MSG_SSTR_FETCH_BTYPE:
					{
						if (m_debug > 1) debugPrint ("FetchBType");
						int col = MemReadInt ();
						MemOverWait ();
						MemWriteInt (FetchBlobType (col));
						MemOverSend ();
					} break;

					case MSG_SSTR_EXPAND_OPEN:
					{
						if (m_debug > 1) debugPrint ("ExpandOpen");
						MemOverWait ();
						MemWriteByte (ExpandOpen ()?1:0);
						MemOverSend ();
					} break;

					case MSG_SSTR_EXPAND_READ:
					{
						if (m_debug > 1) debugPrint ("ExpandRead");
						MemOverWait ();
						MemWriteByte (ExpandRead ()?1:0);
						MemOverSend ();
					} break;

					case MSG_SSTR_BROWSE_OPEN:
					{
						if (m_debug > 1) debugPrint ("BrowseOpen");
						MemOverWait ();
						MemWriteByte (BrowseOpen ()?1:0);
						MemOverSend ();
					} break;

					case MSG_SSTR_BROWSE_READ: 
					{
						int cnt = MemReadInt ();
						if (m_debug > 1) debugPrint ("BrowseRead(" + cnt + ")");
						// Keys are read before the acknowledge, in the UTF-8 or platform charset
						// that MemWriteString uses.
						String [] keys = new String[cnt];
						if (FullTextFulcrum.fulcrumIsUsingUTF8 ())
						{
							for (int i=0; i<cnt; i++) keys[i] = new String(MemReadByteArr (), "UTF-8");
						}
						else 
						{
							for (int i=0; i<cnt; i++) keys[i] = new String(MemReadByteArr ());
						}
						if (m_debug > 1) debugPrint ("BrowseRead(" + cnt + ") (" + keys[0] + "," + (cnt>1?keys[1]:"")); 
						MemOverWait ();
						MemWriteByte (BrowseRead (keys)?1:0);
						MemOverSend ();
					} break;

					case MSG_SSTR_BROWSE_SEEK: 
					{
						int col = MemReadInt ();
						int ofs = MemReadInt ();
						if (m_debug > 1) debugPrint ("BrowseSeek(" + col + "," + ofs + ")");
						MemOverWait ();
						MemWriteByte (BrowseSeek (col, ofs)?1:0);
						MemOverSend ();
					} break;

					default:
					{
						if (m_debug > 1) debugPrint ("Invalid Message " + msg);
					} break;
				}
				if (m_debug > 1) debugPrint ("Message " + msg + " Done");
			}
			catch (Throwable T)
			{
				if (m_debug > 1) T.printStackTrace();
				// The reported number is the message code plus 100, for example 111 for a failed
				// MSG_SSTR_FETCH_BIN or 99 when reading the code itself failed; nothing is printed
				// when kill has already cleared m_started.
				if (m_started && m_run) reportError (" " + (msg + 100) + " " + T.toString());
				MemTerm ();
				m_run = false;
			}
		}
		if (m_debug > 1) debugPrint ("RUN stop");
		notifyStopped ();
		if (m_debug > 1) debugPrint ("RUN exit");
	}
}
