/*
 * Bridges a table's full-text indexing and searching to a native engine through JNI; the native
 * library is loaded when the class is first initialized. The session handle and the collection
 * handle live in long fields, and initSession or initCollection open them lazily before any native
 * work. createIndexTable writes ten style descriptor files into a style directory. Eight come from
 * fixed text arrays and two are built from the table's key and text columns. It then opens the
 * collection from those files and deletes the directory. query and match are synchronized and
 * share the search handle field, which query hands to a result object that pages and closes it
 * through searchGetResult and searchClose.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class FullTextVerity extends FullTextSearch {

	// Native Interface Fields

	private boolean	natDebug	= false;
	/**
	 * True once natInit has succeeded; initSession and initCollection skip natInit while it is
	 * set, and finalize and killIndeces clear it when the session ends.
	 */
	private boolean	natInited	= false;
	private long	natSession	= 0;
	/**
	 * initCollection treats zero as "no collection open" and calls natOpenCollect in that case.
	 */
	private long	natCollect	= 0;
	/**
	 * query zeroes this before natSearch, passes its value to the new result object afterwards,
	 * and zeroes it again so the handle is held only by that result.
	 */
	private long	natSrcHdl	= 0;
	/**
	 * These three error fields are only read in this class, by printLastError.
	 */
	private int		natErrCode	= 0;
	private int		natErrType	= 0;
	private String	natErrMsg	= null;

	// Verity Index Parameters

	private String	m_vdkHome	= null;	// VDKHOME directory
	/**
	 * Absolute path of m_styleDir, cached by initialize; createStyleFile builds each file name
	 * from it with a backslash separator.
	 */
	private String	m_stylePath	= null;	// temporary style directory
	private File	m_styleDir	= null;	//   "       "     "

	/**
	 * Ends the native session when the object is collected, after the superclass finalizer has
	 * run.
	 */
	public void finalize() throws Throwable {
		super.finalize();
		natTerm();
		natInited = false;
	}

	/**
	 * Delegates to the superclass and, only when that succeeds, caches the style directory path
	 * used by createStyleFile.
	 */
	public boolean initialize(		AgMetaData	tableMeta,
									String		dataSrc,
									dbEnv		dbenv) throws FullTextSearchException {
		ECHO("initialize");
		if (super.initialize(tableMeta,dataSrc,dbenv)) {
			m_stylePath = m_styleDir.getAbsolutePath();
			return true;
		}
		return false;
	}

	/**
	 * Order matters: data directory, then native session, then style files, then the collection is
	 * opened from those files, and only afterwards is the style directory removed. The initial
	 * natInited value in res is replaced by natOpenCollect's result.
	 */
	public boolean createIndexTable() throws FullTextSearchException {
		boolean res = natInited;
		ECHO("createIndexTable");
		if (! initDataDirectory()) throw Error("Initializing FullTextSearch data directory");
		if (! initSession()) throw Error("Connection to FullTextSearch engine failed");
		ECHO("+   create style files");
		m_styleDir.mkdirs();
		// Each call writes style.<ext>; dft and vgw are generated from the column lists, the rest
		// are the fixed arrays declared below.
		createStyleFile("ddd",contDDD);
		createStyleFile("dft",genContDFT());
		createStyleFile("did",contDID);
		createStyleFile("ngm",contNGM);
		createStyleFile("pdd",contPDD);
		createStyleFile("prm",contPRM);
		createStyleFile("sid",contSID);
		createStyleFile("ufl",contUFL);
		createStyleFile("vgw",genContVGW());
		createStyleFile("wld",contWLD);
		ECHO("+   open colleciton");
		res = natOpenCollect();
		// The style directory is removed both from Java and through the native side once the
		// collection has been opened.
		killDirectory(m_styleDir);
		natKillDir(m_styleDir.getAbsolutePath());
		return res;
	}

	public boolean removeIndexTable() throws FullTextSearchException {
		ECHO("removeIndexTable");
		return killIndeces();
	}

	/**
	 * Makes sure the collection is open, throwing if it cannot be; otherwise it returns the false
	 * held in res.
	 */
	public boolean updateIndexTable(boolean isPart) throws FullTextSearchException {
		boolean res = false;
		ECHO("updateIndexTable");
		if (! initCollection()) throw Error("Connection to FullTextSearch engine failed");
		return res;
	}

	/**
	 * Returns null when the collection cannot be opened, when natSearch fails, or when the search
	 * has no hits; otherwise the result is already positioned on its first row.
	 */
	public synchronized FullTextSearchResult query(String s) throws FullTextSearchException {
		FullTextSearchResultVerity result = null;
		ensureTableIsIndexed();
		if (initCollection()) {
			natSrcHdl = 0;
			if (natSearch(s)) {
				boolean bHave = false;
				result = new FullTextSearchResultVerity(this,natSrcHdl);
				try {
					// The first row is read here so an empty hit list can be told apart. A
					// SQLException closes the result and is passed to the caller.
					bHave = result.next();
				} catch(SQLException e) {
					result.close();
					natSrcHdl = 0;
					throw Error("Reading FullTextSearch result failed: "+e);
				}
				// An empty hit list is turned into null, so callers never get an empty result
				// object.
				if (! bHave) {
					result.close();
					result = null;
				}
			}
			natSrcHdl = 0;
		}
		return result;
	}

	/**
	 * Returns false without calling the native matcher when the collection cannot be opened; an
	 * empty keyColumns array throws ArrayIndexOutOfBoundsException at keyColumns[0].
	 */
	public synchronized boolean match(String s,String[] keyColumns) throws FullTextSearchException {
		boolean result = false;
		ensureTableIsIndexed();
		if (initCollection()) {
			//
			//  Join the key columns into a single comma-separated string
			//  for the native matcher.
			//
			String keys = keyColumns[0];
			// Example: {"ID","REV"} becomes "ID,REV"; a single column is passed unchanged.
			for (int i=1; i < keyColumns.length; i++) {
				keys = keys + "," + keyColumns[i];
			}
			result = natMatch(s,keys);
		}
		return result;
	}

	/**
	 * Package-level bridge to natResult, fetching count rows starting at start for an open search
	 * handle.
	 */
	final String[] searchGetResult(long search,int start,int count) {
		return natResult(search,start,count);
	}

	/**
	 * Package-level bridge that releases a search handle through natCloseSearch.
	 */
	final void searchClose(long search) {
		natCloseSearch(search);
	}

	final void printLastError() {
		ECHO("errcode: "+natErrCode+" type: "+natErrType+" Msg: "+natErrMsg);
	}

	/**
	 * Appends a newline and writes the bytes in the platform default charset; the stream is
	 * neither flushed nor closed here.
	 */
	static void writeLine(OutputStream os,String s) throws IOException {
		s = s + "\n";
		byte[] b = s.getBytes();
		os.write(b);
	}

	/**
	 * A failed natInit leaves natInited false, so the next call tries again.
	 */
	private boolean initSession() {
		if (! natInited) {
			natInited = natInit();
		}
		return natInited;
	}

	/**
	 * When natCollect is zero after a successful init, the result is natOpenCollect's return
	 * value. Otherwise it is whether the session was already up on entry.
	 */
	private boolean initCollection() {
		boolean result = natInited;
		if (! natInited) {
			natInited = natInit();
		}
		if (natInited && (natCollect == 0)) {
			result = natOpenCollect();
		}
		return result;
	}

	private synchronized boolean initDataDirectory() {
		return false;
	}

	/**
	 * Returns true whether or not a session was open.
	 */
	private synchronized boolean killIndeces() {
		boolean res = true;
		if (natInited) {
			// natInited is cleared when natTerm succeeds. This method reports true either way.
			natInited = ! natTerm();
		}
		return res;
	}

	/**
	 * Built once and cached, so column lists changed after the first call are not reflected.
	 */
	private String[] contDFT = null;
	private String[] genContDFT() {
		if (contDFT == null) {
			// Five fixed lines plus two per key column and two per text column. With 2 keys and 3
			// text columns that is 5+4+6=15 slots, all filled by the loops below.
			String[] arr = new String[5 + (2*m_keyCols.length) + (2*m_txtCols.length)];
			int aix = 0, cix = 0;
			arr[aix++] = "$control: 1";
			arr[aix++] = "dft:";
			arr[aix++] = "{";
			for (cix=0; cix < m_keyCols.length; cix++) {
				arr[aix++] = "field: "+m_keyCols[cix].name;
				arr[aix++] = "constant: \",\"";
			}
			// Every text column but the last is followed by a comma constant. The last one gets a
			// newline constant so each record ends its line, and an empty text-column list makes
			// m_txtCols[0] throw.
			for (cix=0; cix < m_txtCols.length - 1; cix++) {
				arr[aix++] = "field: "+m_txtCols[cix].name;
				arr[aix++] = "constant: \",\"";
			}
			arr[aix++] = "field: "+m_txtCols[cix].name;
			arr[aix++] = "constant: \"\\n\"";
			arr[aix++] = "}";
			arr[aix++] = "$$";
			contDFT = arr;
		}
		return contDFT;
	}

	private String[] contVGW = null;
	private String[] genContVGW() {
		if (contVGW == null) {
			// Eleven fixed lines plus one /gwkey line per key column; with 2 keys the nine lines
			// before the loop, two key lines and the closing two make 13.
			String[] arr = new String[11 + m_keyCols.length];
			int aix = 0, cix = 0;
			arr[aix++] = "#";
			arr[aix++] = "#";
			arr[aix++] = "$control: 1";
			arr[aix++] = "gateway:";
			arr[aix++] = "{";
			arr[aix++] = "\tdda:\t\t\"DLL:vgw_odbc:VgwDbms\"";
			// The user and password from getUser and getPass are written in plain text into
			// style.vgw, which createIndexTable deletes after opening the collection.
			arr[aix++] = "\tuser:\t\t\""+getUser()+"/"+getPass()+"\"";
			arr[aix++] = "\ttable:\t\tdocuments";
			arr[aix++] = "\t/gwtable =\t"+m_tabName;
			for (cix=0; cix < m_keyCols.length; cix++) {
				arr[aix++] = "\t/gwkey   =  "+m_keyCols[cix].name;
			}
			arr[aix++] = "}";
			arr[aix++] = "$$";
			contVGW = arr;
		}
		return contVGW;
	}

	/**
	 * An IOException is only logged, so createIndexTable carries on to the next file and to
	 * opening the collection.
	 */
	private void createStyleFile(String ext,String[] cont) {
		try {
			FileOutputStream fileOut = new FileOutputStream(m_stylePath+"\\style."+ext);
			PrintStream out = new PrintStream(fileOut);
			for (int i=0; i < cont.length; i++) {
				out.println(cont[i]);
			}
			out.flush();
			fileOut.close();
		} catch (IOException e) {
			ECHO("createStyleFile() "+e);
		}
	}

	/**
	 * Writes one block per table row, a "VdkVgwKey: " line holding the key values joined by commas
	 * followed by "<<EOD>>". For example a row (7, "A") gives "VdkVgwKey: 7,A".
	 */
	private void genKeyList(String fileName) {
		FileOutputStream		fileOut	= null;
		PrintStream				out		= null;
		AmbryWebbase	webbase	= null;
		AgConnection			dbconn	= null;
		PreparedStatement		stmt	= null;
		ResultSet				rslt	= null;
		int						ncols	= m_keyCols.length;
		try {
			fileOut = new FileOutputStream(fileName);
			out = new PrintStream(fileOut);
			dbconn = webbase.getConnection();
			if (dbconn == null) return;
		} catch (Exception e) {
			ECHO("genKeyList-1: "+e);
e.printStackTrace();
			if (fileOut != null) { try { fileOut.close(); } catch (IOException ex) {} }
			return;
		}
		try {
			String SQLStr = "SELECT "+genKeyColList()+" FROM "+m_tabName;
			stmt = dbconn.prepareStatement(SQLStr);
			rslt = stmt.executeQuery();
			while (rslt.next()) {
				out.print("VdkVgwKey: ");
				// Key values are read by position, 1 through ncols, with no comma after the last
				// one.
				for (int i=0; i < ncols; i++) {
					out.print(rslt.getString(i+1));
					if (i < ncols-1) out.print(",");
				}
				out.println();
				out.println("<<EOD>>");
			}
			rslt.close();
		} catch (SQLException e) {
			ECHO("genKeyList-2: "+e);
		} finally {
			// The statement, connection and file are released here whether the loop finished or a
			// SQLException stopped it.
			if (stmt != null) { try { stmt.close(); } catch (SQLException ex) {} }
			webbase.releaseConnection(dbconn);
			out.flush();
			try { fileOut.close(); } catch (IOException ex) {}
		}
	}

	// Native Interface Methods

	private native boolean	natKillDir(		String	dirPath);
	/**
	 * These are implemented in the library loaded by the static block below; search and collection
	 * handles cross the boundary as long values.
	 */
	private native boolean	natInit();
	private native boolean	natOpenCollect();
	private native boolean	natUpdate(		String	path);
	private native boolean	natSearch(		String	query);
	private native boolean	natMatch(		String	text,String keys);
	private native String[]	natResult(		long	search,int start,int count);
	private native void		natCloseCollect();
	private native void		natCloseSearch(	long	search);
	private native boolean	natTerm();

	// Data Members

	String[] contDDD = {
		"#",
		"# Document Dataset Descriptor",
		"#",
		"$control: 1",
		"$include style.prm",
		"$subst: 1",
		"descriptor:",
		"  /collection = yes",
		"{",
		"  # Header information for partition management",
		"  data-table:\t_df",
		"    /num-records = 1",
		"    /max-records = 1",
		"  {",
		"    worm:\t\t_DBVERSION\ttext",
		"    fixwidth:\t_DDDSTAMP\t4 date",
		"    varwidth:\t_DOCIDX\t\t_dv",
		"    fixwidth:\t_PARTDESC\t32 text",
		"    constant:\t_FtrCfg\t\ttext \"${DOC-FEATURES:}\"",
		"    constant:\t_SumCfg\t\ttext \"${DOC-SUMMARIES:}\"",
		"    fixwidth:\t_SPARE1\t\t16 text",
		"    fixwidth:\t_SPARE2\t\t4 signed-integer",
		"  }",
		"  # Required internal fields per document",
		"  data-table:\t_df",
		"    /offset = 64",
		"  {",
		"    autoval:\t_STYLE\t\tsirepath",
		"    fixwidth:\t_DOCID\t\t4 unsigned-integer",
		"    fixwidth:\t_SECURITY\t4 unsigned-integer",
		"      /minmax = yes",
		"    fixwidth:\t_INDEX_DATE\t4 date",
		"      /minmax = yes",
		"  }",
		"$ifdef DOC-FEATURES",
		"  # Optional feature vector per document ",
		"  data-table:\t_dg",
		"  {",
		"    varwidth:\tVDKFEATURES\t_dh",
		"      /_implied_size ",
		"  }",
		"$endif",
		"$ifdef DOC-SUMMARIES",
		"  # Optional generated summary per document",
		"  data-table:\t_di",
		"  {",
		"    varwidth:\tVDKSUMMARY\t_dj",
		"      /_implied_size ",
		"  }",
		"$endif ",
		"$include style.ufl",
		"}",
		"$$"
	};

	/**
	 * Written verbatim as style.did; like the other fixed arrays it uses $include style.prm, so
	 * style.prm must sit in the same directory, which createIndexTable ensures.
	 */
	String[] contDID = {
		"#",
		"# style.did - document index descriptor",
		"#",
		"$control: 1",
		"$include style.prm",
		"$subst: 1",
		"descriptor:",
		"{",
		"  # Header information for partition management",
		"  data-table:\t_ih",
		"    /num-records = 1",
		"    /max-records = 1",
		"  {",
		"    worm:\t_DBVERSION\ttext",
		"    fixwidth:\t_DDDSTAMP\t4 date",
		"    fixwidth:\t_DIDSTAMP\t4 date",
		"",
		"    constant:\tTypes\t\ttext \"Word Zone Attr\"",
		"    constant:\tConfig\t\ttext \"$IDX-CONFIG\"",
		"    constant:\tWord\t\ttext \"$WORD-IDXOPTS\"",
		"    constant:\tZone\t\ttext \"$ZONE-IDXOPTS\"",
		"    constant:\tAttr\t\ttext \"$ATTR-IDXOPTS\"",
		"    constant:\tTSPARE1\t\ttext \"\"",
		"    constant:\tTSPARE2\t\ttext \"\"",
		"    constant:\tTSPARE3\t\ttext \"\"",
		"  }",
		"",
		"  # The Actual full text index data",
		"  data-table:\t_if",
		"  {",
		"    varwidth:\tFWTEXT\t\t_iw",
		"      /_implied_size",
		"    varwidth:\tFWDATA\t\t_iv",
		"      /_implied_size",
		"      /_hexdata = yes",
		"    fixwidth:\tFWENCODE\t1 unsigned-integer",
		"    fixwidth:\tFWFREQ\t\t2 unsigned-integer",
		"  }",
		"",
		"  # The Btree for fast word lookup",
		"  data-table:\t_xb",
		"  {",
		"    fixwidth:\tFWBTREE\t\t3 text",
		"  }",
		"",
		"  # The accelerator for lookup by Stem",
		"  data-table:\t_xs",
		"  {",
		"    fixwidth:\tSTEMDEX\t\t3 unsigned-integer",
		"  }",
		"",
		"  # The accelerator for lookup by Soundex",
		"  data-table:\t_xx",
		"  {",
		"    fixwidth:\tSOUNDEX\t\t3 unsigned-integer",
		"  }",
		"",
		"  # Optional value per instance for instance qualifcation during search",
		"  data-table:\t_qf",
		"  {",
		"    varwidth:\tQualify\t\t_qv",
		"      /_implied_size",
		"  }",
		"",
		"  # Optional value per instance for instance returned when highlighting",
		"  data-table:\t_lf",
		"  {",
		"    varwidth:\tLocation\t_lv",
		"      /_implied_size",
		"  }",
		"",
		"",
		"  # Optional count of words per document for normalized Many",
		"  data-table:\t_im",
		"  {",
		"    fixwidth:\tNUMWORDS\t2 unsigned-integer",
		"  }",
		"}",
		"$$"
	};

	/**
	 * Written verbatim as style.ngm by createIndexTable.
	 */
	String[] contNGM = {
		"#",
		"# Ngram Index Descriptor",
		"#",
		"$control: 1",
		"descriptor:",
		"{",
		"  data-table:\t_df",
		"    /num-records=1",
		"    /max-records=1",
		"  {",
		"    # Header information for partition management",
		"    worm:\t_DBVERSION \ttext",
		"    fixwidth:\t_NGMSTAMP\t4  date",
		"    fixwidth:\t_WLDSTAMP\t4  date",
		"    fixwidth:   _WLDREV\t\t4  signed-integer ",
		"    ",
		"    fixwidth:\t_SPARE1\t    \t16 text",
		"    fixwidth:\t_SPARE2\t     \t4 signed-integer",
		"  }",
		"",
		"",
		"  # accelerated index and text ",
		"  data-table:\tng1",
		"  {",
		"    fixwidth:  NGRAMLEV1\t3 text  ",
		"  }",
		"  data-table:  ng2",
		"  {",
		"    fixwidth: NGRAMLEV2\t\t3 text",
		"  }",
		"  data-table:  ng3",
		"  {",
		"    fixwidth: NGRAMTEXT\t\t3 text",
		"  }",
		"",
		"  # instance vectors",
		"  data-table:\tngv",
		"  {",
		"    varwidth:\tNGRAMRECS    ngr",
		"    fixwidth:   NGRAMRECS_OF \t4 unsigned-integer",
		"    fixwidth:   NGRAMRECS_SZ \t3 unsigned-integer",
		"    ",
		"    varwidth:   NGRAMINFO    ngi",
		"    fixwidth:   NGRAMINFO_OF \t4 unsigned-integer",
		"    fixwidth:   NGRAMINFO_SZ \t3 unsigned-integer",
		"  }",
		"}",
		"$$"
	};

	/**
	 * Written verbatim as style.pdd by createIndexTable.
	 */
	String[] contPDD = {
		"$control: 1",
		"descriptor:",
		"{",
		"  data-table:\tpdh",
		"    /num-records = 1",
		"    /max-records = 1",
		"  {",
		"    # Header information",
		"    worm:\t_DBVERSION\ttext",
		"    worm:\t_PDD_REVISION\tunsigned-integer",
		"    fixwidth:\t_PDD_IDENTIFIER\t16 text",
		"    fixwidth:\t_PDD_LANGUAGE\t64 text",
		"    varwidth:\t_VdkFilterVersion\tpdi",
		"    fixwidth:\t_SPARE1\t\t4 signed-integer",
		"    fixwidth:\t_SPARE2\t\t4 signed-integer",
		"    fixwidth:\t_SPARE3\t\t4 signed-integer",
		"    fixwidth:\t_SPARE4\t\t4 signed-integer",
		"    fixwidth:\t_SPARE5\t\t16 text",
		"  }",
		"  data-table:\tpd1",
		"  {",
		"    varwidth:\t_PDD_PARTNAME\tpd2",
		"      /indexed = yes",
		"  }",
		"  data-table:\tpdf",
		"  {",
		"    varwidth:\t_PDD_PARTPATH\tpdv",
		"    fixwidth:\t_PDD_NUMDOCS\t2 unsigned-integer",
		"    varwidth:\t_PDD_DOCIDX\tpdv",
		"      /_hexdata = yes",
		"    varwidth:\t_PDD_VALID\tpdv",
		"",
		"    fixwidth:\t_SPARE6\t\t4 signed-integer",
		"    fixwidth:\t_SPARE7\t\t4 signed-integer",
		"    fixwidth:\t_SPARE8\t\t4 signed-integer",
		"    fixwidth:\t_SPARE9\t\t4 signed-integer",
		"  }",
		"}",
		"$$"
	};

	/**
	 * Supplies the $define values that style.ddd, style.did and style.wld include. The lines
	 * starting with # are alternative settings left inactive.
	 */
	String[] contPRM = {
		"#",
		"# style.prm - collection schema parameters",
		"#",
		"$define\tIDX-CONFIG\t\"WCT\"",
		"#$define IDX-CONFIG\t\"PSW Many\"",
		"$define\tWORD-IDXOPTS\t\"Stemdex Casedex\"",
		"$define\tZONE-IDXOPTS\t\"\"",
		"$define\tATTR-IDXOPTS\t\"Casedex\"",
		"#$define DOC-FEATURES    \"TF\"",
		"#$define DOC-SUMMARIES   \"XS MaxSents 3 MaxBytes 500\"",
		"#$define DOC-SUMMARIES   \"LS MaxSents 4 MaxBytes 500\"",
		"#$define DOC-SUMMARIES   \"LB MaxBytes 150\""
	};

	/**
	 * Written verbatim as style.sid by createIndexTable.
	 */
	String[] contSID = {
		"#",
		"# System Topic Index Descriptor",
		"#",
		"$control: 1",
		"descriptor:",
		"  /packed = yes",
		"{",
		"  data-table:\txif",
		"    /offset = 0",
		"    /num-records = 1",
		"    /max-records = 1",
		"  {",
		"    worm:\t_DBVERSION   text",
		"    fixwidth:\tTOPSTAMP_MAJ 4 date",
		"    fixwidth:\tTOPSTAMP_MIN 4 date",
		"    fixwidth:\tTOPTYPE      2 signed-integer",
		"    fixwidth:\t_DIDSTAMP    4 date",
		"    fixwidth:\tNUMDOCS      4 signed-integer",
		"    fixwidth:\tPARTNAME    10 text",
		"",
		"    fixwidth:\t_SPARE1\t    16 text",
		"    fixwidth:\t_SPARE2\t     4 signed-integer",
		"  }",
		"  data-table:\txif",
		"    /offset = 64",
		"  {",
		"    fixwidth:\tSTAMP\t2 signed-integer",
		"    fixwidth:\tFLAG\t2 unsigned-integer",
		"    varwidth:\tTINV\txiv",
		"  }",
		"}",
		"$$"
	};

	/**
	 * Included by style.ddd through $include style.ufl; it declares the VdkVgwKey field whose name
	 * genKeyList writes before each key line.
	 */
	String[] contUFL = {
		"#",
		"# style.ufl - user fields",
		"#",
		"data-table:\t_dk",
		"{",
		"\tdispatch:\tDOC",
		"\tvarwidth:\tDOC_FN\t\t_dl",
		"}",
		"data-table: dkf",
		"{",
		"\tvarwidth: VdkVgwKey dkv",
		"\t/indexed = yes",
		"\t/minmax = yes",
		"}"
	};

	/**
	 * Written verbatim as style.wld and, like style.did, pulls its option strings from style.prm.
	 */
	String[] contWLD = {
		"#",
		"# style.wld - word list descriptor",
		"#",
		"$control: 1",
		"$include style.prm",
		"$subst: 1",
		"descriptor:",
		"{",
		"  data-table:\t_ph",
		"    /num-records = 1",
		"    /max-records = 1",
		"  {",
		"    worm:\t_DBVERSION\ttext",
		"    fixwidth:\t_DDDSTAMP\t4 date",
		"    fixwidth:\t_DIDSTAMP\t4 date",
		"",
		"    constant:\tTypes\t\ttext \"Word Zone Attr\"",
		"    constant:\tConfig\t\ttext \"$IDX-CONFIG\"",
		"    constant:\tWord\t\ttext \"$WORD-IDXOPTS\"",
		"    constant:\tZone\t\ttext \"$ZONE-IDXOPTS\"",
		"    constant:\tAttr\t\ttext \"$ATTR-IDXOPTS\"",
		"    constant:\tTSPARE1\t\ttext \"\"",
		"    constant:\tTSPARE2\t\ttext \"\"",
		"    constant:\tTSPARE3\t\ttext \"\"",
		"  }",
		"",
		"  # This is the table of parts covered by spanning wordlist  \t",
		"  data-table:\t_pp",
		"  {",
		"    fixwidth:\tPARTNUM     4 unsigned-integer",
		"  }",
		"",
		"  # The Actual full text index data",
		"  data-table:\t_pf",
		"  {",
		"    varwidth:\tFWTEXT\t\t_pw",
		"      /_implied_size",
		"    varwidth:\tFWDATA\t\t_pv",
		"      /_implied_size",
		"    fixwidth:\tFWENCODE\t1 unsigned-integer",
		"    fixwidth:\tFWFREQ\t\t2 unsigned-integer",
		"  }",
		"",
		"  # The Btree for fast word lookup",
		"  data-table:\t_pb",
		"  {",
		"    fixwidth:\tFWBTREE\t\t3 text",
		"  }",
		"",
		"  # The accelerator for lookup by Stem",
		"  data-table:\t_ps",
		"  {",
		"    fixwidth:\tSTEMDEX\t\t4 unsigned-integer",
		"  }",
		"",
		"  # The accelerator for lookup by Soundex",
		"  data-table:\t_px",
		"  {",
		"    fixwidth:\tSOUNDEX\t\t4 unsigned-integer",
		"  }",
		"}",
		"$$"
	};

	// Native Library Loader Block

	static {
		// Runs at class initialization; if the library cannot be found, loading the class fails
		// with UnsatisfiedLinkError before any instance exists.
		System.loadLibrary("agftver");
	}

	// Exception Creator

	private FullTextSearchException Error(String s) {
		// Only builds the exception; callers throw it themselves with throw Error(...).
		return new FullTextSearchException(s);
	}

}
