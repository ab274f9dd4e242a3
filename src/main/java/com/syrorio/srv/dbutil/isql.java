/*
 * Runs an interactive SQL shell against one database connection. main loads registry defaults,
 * lets command-line switches override them, builds a dbEnv, then calls init before run, because
 * init is the only place the connection is opened. run reads multi-line requests from standard
 * input and routes them: "use" reconnects through setDatabase, "select" goes to executeQuery, and
 * anything else goes to executeUpdate. All console output from print and println is also copied to
 * the optional output file, while dp and vdp write only to the console.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class isql 
{
	// ============================================================
	AgConnection		m_db;
	/**
	 * Passed to AgConnectionFactory.create in init and setDatabase, so calling setVerbose after
	 * init only affects later reconnects.
	 */
	boolean				m_verbose;
	String				m_outFile;
	/**
	 * Stays null when no output file was given; fprint and fprintln check for this before writing.
	 */
	PrintStream			m_fout;
	/**
	 * Shared across calls to getRequest, which clears it before collecting each new request.
	 */
	StringBuffer		m_buf = new StringBuffer();

	// ============================================================
	public isql()                    
	{
			// do nothing.
	}
	public isql(boolean verbose)                    
	{
		m_verbose = verbose;
	}
	public void init(dbEnv env, String outFile) 
			throws 
					com.syrorio.db.api.DBNotSupportedException,
					java.lang.InstantiationException,
					java.lang.IllegalAccessException,
							MalformedDBEnvException,
							java.io.IOException,
					java.sql.SQLException,
						JDBCDriverNotFound
	{
		m_db = AgConnectionFactory.create(env, m_verbose);
		if (null != outFile)
		{
			m_outFile = outFile;
			// FileOutputStream creates or truncates the named file, and throws an IOException if
			// it cannot be opened.
			m_fout = new PrintStream(new FileOutputStream(outFile));
		}
	}
	
	///-------------------------------------------------------------
	/// sets the database name, then creates a new connection with 
	/// the new db name, closing the old connection.
	///-------------------------------------------------------------
	public void setDatabase(String dbname) 
		throws
			com.syrorio.db.api.DBNotSupportedException,
			java.lang.InstantiationException,
			java.lang.IllegalAccessException, 
			MalformedDBEnvException,
			SQLException,
			JDBCDriverNotFound
	{

		//-----------------------------------------------------
		// build a new database environment, with the new 
		// database name
		//-----------------------------------------------------
		dbEnv newEnv = dbEnv.createDBEnv(m_db.getDBEnv());
		newEnv.setDBName(dbname);
		
		//-----------------------------------------------------
		// now close the old connection and open a new one
		//-----------------------------------------------------
		// If create throws, m_db keeps the current connection object, so it is never left null.
		AgConnection newDb = AgConnectionFactory.create(newEnv, m_verbose);
		m_db.close();
		m_db = newDb;
	}

	// ============================================================
	public void 		setVerbose(boolean ver)	{	m_verbose = ver;}

	// ============================================================
	public void  fprint(String s)
	{
		if (null != m_fout)
			m_fout.print(s);
	}
	public void  fprintln(String s)
	{
		if (null != m_fout)
			m_fout.println(s);
	}
	/**
	 * Writes to the console first and then to the file, so prompts such as "-> " also appear in
	 * the file transcript.
	 */
	public void  print(String s)
	{
		System.out.print(s);
		fprint(s);
	}
	public void  println(String s)
	{
		System.out.println(s);
		fprintln(s);
	}

	// ============================================================
	public void 	flush()
	{		// flush all of the output streams.
		System.out.flush();
		if (null != m_fout)
			m_fout.flush();
	}
		
	// ============================================================
	public void executeQuery(String theSQL)
	{
		Statement 	dbStmt	= null;
		ResultSet 	rs 		= null;

		try
		{
			try
			{
				dbStmt = m_db.createStatement();
				// A null result set is reported as a failed query rather than passed to
				// printResults.
				if (null == (rs = dbStmt.executeQuery(theSQL)))
					println("** Query Failed");
				else
					printResults(rs);
			}
			finally
			{
					// The result set is closed before its statement, and any SQLException thrown
					// while closing reaches the catch blocks below.
					if (null != rs)
						rs.close();
					if (null != dbStmt)
						dbStmt.close();
			}
		}
		catch(SQLException sqlX) 
		{
			if(m_db != null) 
				m_db.notifyError(sqlX);
			println("** SQLException on Query: "+sqlX.getMessage());
		}
		catch(Exception x)
		{
			println("** Exception on Query: "+x.getMessage());
		}
	}	
	// ============================================================
	public void executeUpdate(String theSQL)
	{
		try 
		{
			int count;
			// A positive row count counts as success. Zero or a negative count prints "** Update
			// Failed" unless the text starts with drop or create; for example, "delete from t
			// where 1=0" affects 0 rows and is reported as failed.
			if ((count = m_db.executeUpdate(theSQL)) > 0)
			{
				// success...
			}
			else
			{
				// if not dropping or creating, then indicate
				// failure of this update if no rows have
				// been affected or < 0 was returned.
				theSQL = theSQL.toLowerCase();
				// The prefix test runs on the untrimmed lowercased text, so a statement that
				// begins with a space does not match "drop" or "create".
				if (   theSQL.startsWith("drop") == false
						&& theSQL.startsWith("create") == false)
					println("** Update Failed");
			}
		}
		catch(SQLException sqlX)
		{
			if(m_db != null)
				m_db.notifyError(sqlX);
			println("** SQLException on Update: "+sqlX.getMessage());
		}
		catch(Exception x)
		{
			println("** Exception on Update: "+x.getMessage());
		}
	}
	// ============================================================
	public int printColumnHeaders(ResultSet rs)
			throws SQLException
	{
			// Builds the underline row in parallel with the labels; each label is matched by the
			// same number of '=' characters.
			StringBuffer 	buf 							= new StringBuffer();
			ResultSetMetaData rsmd 						= rs.getMetaData();
			int						numCols 					= rsmd.getColumnCount();

			for (int i=1; i<=numCols; ++i)
			{
					if (i>1)
					{
						print(", ");
						buf.append(", ");
					}
					String s = rsmd.getColumnLabel(i);
					print(s);
					// For labels "ID" and "NAME", the console shows "ID, NAME" followed by "==,
					// ====".
					for (int j=s.length(); j>0; j--)
						buf.append('=');
			}
			println("");
			println(buf.toString());
			return numCols;
	}
	public void printResults(ResultSet rs)
			throws SQLException
	{
		int numCols = printColumnHeaders(rs);
		while(rs.next())
		{
			boolean printComma = false;
			for(int i=1; i<=numCols; ++i, printComma = true)
			{
					String s = rs.getString(i);
					if (i > 1)
						print(", ");
					// SQL NULL prints as nothing, so a NULL column and an empty-string column look
					// the same in the output.
					if (rs.wasNull())
						print("");
					else
						print(s);
			}
			println("");
		}
	}

	// ============================================================
	public String getRequest() throws java.io.IOException
	{
			// read the input request.
			DataInputStream in 			= new DataInputStream(System.in);

			println("");
			
			// Cleared here so that text from the previous request cannot carry over.
			m_buf.setLength(0);
			do
			{
				print("-> ");
				String line = in.readLine();

				// end of input is treated like "quit"
				if (null == line)
					return "quit";
		
				// "go" must be the whole line (any case, no surrounding spaces). For example, the
				// lines "select *", "from t", "go" return "select * from t ".
				if (line.equalsIgnoreCase("go"))
				{
					fprintln("go");
					return m_buf.toString();
				}
				// A "quit" line discards any text already buffered for this request.
				if (line.equalsIgnoreCase("quit"))
				{
					fprintln("quit");
					return "quit";
				}
	
				// The trailing space keeps words on adjacent lines from running together, so every
				// non-empty request ends with a space.
				m_buf.append(line);
				m_buf.append(" ");
				
				fprintln(line);			
			}
			while(true);
	}

	// ============================================================
	/**	=========================================================
	 * Reads requests and executes them until "quit" is entered.
	 */
	public void run()
			throws SQLException,IOException, JDBCDriverNotFound
	{
		do
		{
			String req	 	= getRequest();
			// Only the literal "quit" from getRequest ends the loop. An empty request ("go" on the
			// first line) is sent to executeUpdate.
			if (req.equalsIgnoreCase("quit"))
				break;

			// Routing uses a lowercased copy while the original text is executed. The database
			// name is taken from the original text, so its case is kept.
			String temp = req.toLowerCase();
			// Routing tests the untrimmed lowercased text. For "use sales ", idx is 3, the
			// substring is "sales ", and trimming gives "sales".
			if (temp.startsWith("use"))
			{
				//-------------------------------------------
				// get the name into g_db...
				//-------------------------------------------
				int idx			= temp.indexOf(' ');
				if (-1 == idx)
					println("** Must Specify Database name");
				else
				{
						idx++;
						// The static g_db is overwritten, so it records the name last requested by
						// "use" and not only the value given with -d.
						g_db = req.substring(idx);
						g_db = g_db.trim();
						try
						{
								//-----------------------------------
								// create new connection..
								//-----------------------------------
								dp("** resetting database to "
									+g_db);
								setDatabase(g_db);
						}
						catch(SQLException x)
						{
							println("** Failed to connect"
								+" to database : "+g_db);
							x.printStackTrace();
						}
						catch(Exception x)
						{
							println("** Unexpected Exception : "
								+x.getClass().getName()+" : "
								+x.getMessage()+
								" while connecting to database : "+g_db);
							x.printStackTrace();
						}
				}
			}
			else if (temp.trim().startsWith("select"))
			{
				vdp("++ Executing : "+req+"\n");
				executeQuery(req);
			}
			else
			{
				// Statements that are neither "use" nor "select", including DDL, go through
				// executeUpdate and its row-count check.
				vdp("++ Executing : "+req+"\n");
				executeUpdate(req);
			}
		}
		while(true);
	}
	
	// ============================================================
	//  static variables/methods
	// ============================================================
		static boolean			g_verbose;
		/**
		 * Set by -d and later replaced by each "use" request in run.
		 */
		static String 			g_db;
		static String 			g_dbDriver;
		static String	 		g_user;
		static String	 		g_passwd;
		static String			g_jdbcURL;
		static String			g_jdbcURLAttr;
		static String			g_jdbcDriver;
		static String			g_outFile;
		static String			g_platformsMeta;
	
		/**
		 * Passed as the LDS key argument of dbEnv.create; it stays null unless -K is given.
		 */
		private static String 	g_ldsKey = null;
	
	public static void dp(String s) {System.out.println(s);}
	/**
	 * Depends on the static g_verbose set by -v, not on an instance's m_verbose.
	 */
	public static void vdp(String s){if (g_verbose) System.out.println(s);}
	
	private static void usage()
	{
		dp("");
		dp("==============================================================");
		dp("Usage :");
		dp("\t-?                   - print this help message");
		dp("\t-v                   - verbose");
		dp("\t-d <datasource>      - database source");
		dp("\t-f <filename>        - send output to this file");
		dp("\t-A <Jdbc attributes> - Jdbc attributes (driver specific)");
		dp("\t-D <db Driver>       - database driver");
		dp("\t-J <Jdbc Driver>     - Jdbc DB Driver (qualified class)");
		dp("\t-K <LDS key>\t \t   - Logical Data Source Key");
		dp("\t-L <Jdbc db URL>     - Jdbc DB Driver Specific URL");
		dp("\t-U <user>            - db user account");
		dp("\t-P <password>        - db account pass word");
		dp("\t-p <platform meta>   - db platform AgMetaData file");
		dp("==============================================================");
	}
	static void parseArgs(String[] args)
	{
		// With no arguments the method returns before the required-switch checks, so g_db and
		// g_platformsMeta stay null and AgDBMSPlatformMgr.initialize is not called.
		if (args.length <= 0)
			return;
			
		AgoCmdLine			cmdline
								= AgoCmdLine.getCmdLine( args, "?v", "dfpAJLDUPK");
		String 				str;

		if (cmdline.hasSwitch('v'))
		{
			g_verbose = true;
			dp("-d=verbose on");
		}
		if (null != (str = cmdline.getSwitchString('d')))
		{
			g_db = str;
			dp("-d="+str);
		}
		if (null != (str = cmdline.getSwitchString('f')))
		{
			g_outFile = str;
			dp("-f="+str);
		}
		if (null != (str = cmdline.getSwitchString('p')))
		{
			g_platformsMeta = str;
			dp("-p="+str);
		}
		if (null != (str = cmdline.getSwitchString('D')))
		{
			g_dbDriver = str;
			dp("-D="+str);
		}
		if (null != (str = cmdline.getSwitchString('U')))
		{
			g_user = str;
			dp("-U="+str);
		}
		if (null != (str = cmdline.getSwitchString('P')))
		{
			g_passwd = str;
			// the password itself is not echoed
			dp("-P=********");
		}
		if (null != (str = cmdline.getSwitchString('A')))
		{
			g_jdbcURLAttr = str;
			dp("-A="+str);
		}
		if (null != (str = cmdline.getSwitchString('J')))
		{
			g_jdbcDriver = str;
			dp("-J="+str);
		}
		if (null != (str = cmdline.getSwitchString('K')))
		{
			g_ldsKey = str;
			dp("-K="+g_ldsKey);
		}
		if (null != (str = cmdline.getSwitchString('L')))
		{
			g_jdbcURL = str;
			dp("-L="+str);
		}
		// Help is handled only after every switch has been read and echoed, and it exits with
		// status 0. Status 1 means no database was given and status 2 means no platform file was
		// given.
		if (cmdline.hasSwitch('?'))
		{
			usage();
			System.exit(0);
		}
		if (null == g_db)
		{
			dp("** Must Specify Database");
			usage();
			System.exit(1);
		}
		if (null == g_platformsMeta)
		{
			dp("** Must Specify Database Platforms AgMetaData file");
			usage();
			System.exit(2);
		}
		// Reached only after both required values have been checked.
		AgDBMSPlatformMgr.initialize(g_platformsMeta);
	}

	// ============================================================
	public static void main(String[] args)
	{
		String str		= null;
		String temp		= null;

		try
		{
			// Registry defaults are loaded before parseArgs, so -U and -P override the default
			// user and password.
			AGC.initFromApplication(null, null, args);
			DBRegistry.initialize();
			g_user			= DBRegistry.getDefaultUser();
			g_passwd		= DBRegistry.getDefaultPwd();

			// parse the command line arguments.
			parseArgs(args);
			dbEnv env;

			env = dbEnv.create(
				g_db,
				g_user, 
				g_passwd,
				g_ldsKey,	// LDS Key
				g_jdbcURL,
				g_dbDriver,
				g_jdbcURLAttr);
			// The JDBC driver is set on the environment only when -J was given.
			if (null != g_jdbcDriver)
				env.setJdbcDriver(g_jdbcDriver);
			
			isql sqlEngine = new isql(g_verbose);
			sqlEngine.init(env, g_outFile);
			sqlEngine.run();
		}
		catch(java.io.IOException x)
		{
			// Only a message is printed here; other exceptions also print a stack trace.
			dp("IOException occurred - exiting...");
		}
		catch(Exception x)
		{
			dp("** Unexpected Exception : "
				+x.getClass().getName()+" : "
				+x.getMessage());
			x.printStackTrace();
		}
	}
}
