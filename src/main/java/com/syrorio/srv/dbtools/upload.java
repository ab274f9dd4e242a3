/*
 * Uploads a local file to a server URL, creates a directory or package there, deletes a resource,
 * or downloads its metadata to a file, as chosen by command-line switches. parseArgs stores every
 * switch in the static fields and then builds the target URL. main next installs a URL stream
 * handler factory that carries the login, then runs exactly one of delete, getMeta or put. Each of
 * those exits the process with status 1 on any exception, and main exits with 0 after it returns.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.shr.aghttp.AgoHttpURLConnection;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.net.URL;

/**
 * All state is held in static fields set by parseArgs and read by the request methods, so
 * parseArgs must run first.
 */
class upload {
	static boolean g_verbose = false;
	static boolean g_doDelete = false;
	static boolean g_doPost = false;
	static boolean g_getMeta = false;
	static boolean g_createDir = false;
	static String  g_unmodifiedSince = null;
	static String  g_host = "localhost";
	static String  g_db = null;
	static String  g_tableName = null;
	static String  g_file = null;
	static String  g_contentType = "text/plain";
	static String  g_url = null;
	static String  g_username = null;
	/**
	 * Defaults to an empty string rather than null and is handed to the login prompt as is.
	 */
	static String  g_password = "";
	static String  g_args = null;

	static void
	dp(String str)
	{
		System.out.println(str);
	}

	static void
	vdp(String str)
	{
		if (g_verbose) {
			System.out.println(str);
		}
	}

	static void
	makeUrlStr()
	{
		if (null == g_url) {
			g_url = "http://" + g_host;
		}
		if (null != g_db && !g_db.equalsIgnoreCase("Silvermaster")) {
			g_url = g_url + "/" + g_db;
		}
		if (null != g_tableName) {
			g_url = g_url + "/" + AGC.getEntitiesPath() + g_tableName;
			// This runs after all switches are read, so a table name replaces any content type
			// given by -t, -y, -p or -z.
			g_contentType = "text/plain;resource-class=com.syrorio.srv.resources.AgTableResource";
		}
		if (null != g_args) {
			// The argument string is appended with no separator, so it must carry its own leading
			// "?".
			g_url = g_url + g_args;
		}
		vdp("++ Setting URL to " + g_url);
	}

	static void
	parseArgs(String args[])
	{
		AgoCmdLine  cmdline;
		String      str;
		/*
		 * Parse the command line.
		 */
		cmdline = AgoCmdLine.getCmdLine (args, "?mvzsypDP", "dfhtuTZUW");
		/*
		 * Check the switches.
		 */
		if (cmdline.hasSwitch ('m')) {
			g_getMeta = true;
			dp ("-m=get");
		}
		if (cmdline.hasSwitch ('v')) {
			g_verbose = true;
			dp ("-v=verbose on");
		}
		if (cmdline.hasSwitch ('y')) {
			g_createDir = true;
			g_contentType = "text/x-silver-dir;resource-class=com.syrorio.srv.resources.AgDirectoryResource";
			dp ("-y=create directory");
		}
		if (cmdline.hasSwitch ('p')) {
			g_createDir = true;
			// When both -y and -p are given, this later assignment decides the content type.
			g_contentType = "text/x-silver-package;resource-class=com.syrorio.srv.resources.AgDirectoryResource";
			dp ("-p=create package");
		}
		if (cmdline.hasSwitch ('s')) {
			g_args="?user=dba&passwd=PASSWORD&jdbcurl=jdbc:ff-sybase:%2f%2fdbhost.example:4444%2fsybsqldb&jdbcdriver=connect.sybase.SybaseDriver";
			dp ("-s=set ConnectForward Args");
		}
		if (cmdline.hasSwitch ('z')) {
			g_contentType = "text/plain;resource-class=com.syrorio.srv.resources.AgWebbaseResource";
			dp ("-z=content type set to\n\t'text/plain;resource-class=com.syrorio.srv.resources.AgTableResource'");
		}
		if (cmdline.hasSwitch ('D')) {
			g_doDelete = true;
			dp ("-D=Delete on");
		}
		if (cmdline.hasSwitch ('P')) {
			g_doPost = true;
			dp ("-P=POST");
		}
		/*
		 * Get the switch args.
		 */
		str = cmdline.getSwitchString ('d');
		if (null != str) {
			g_db = str;
			dp ("-d="+g_db);
		}
		str = cmdline.getSwitchString ('U');
		if (null != str) {
			g_username = str;
			dp ("-U="+g_username);
		}
		str = cmdline.getSwitchString ('W');
		if (null != str) {
			g_password = str;
			dp ("-W=*****");
		}
		str = cmdline.getSwitchString ('h');
		if (null != str) {
			g_host = str;
			dp ("-h="+g_host);
		}
		str = cmdline.getSwitchString ('f');
		if (null != str) {
			g_file = str;
			dp ("-f="+g_file);
		}
		str = cmdline.getSwitchString ('t');
		if (null != str) {
			// Read after the boolean switches, so an explicit -t replaces the types set by -y, -p
			// or -z.
			g_contentType = str;
			dp ("-t="+g_contentType);
		}
		str = cmdline.getSwitchString ('u');
		if (null != str) {
			g_url = str;
			dp ("-u="+g_url);
		}
		str = cmdline.getSwitchString ('T');
		if (null != str) {
			g_tableName = str;
			dp ("-T="+g_tableName);
		}
		str = cmdline.getSwitchString ('Z');
		if (null != str) {
			g_unmodifiedSince = str;
			dp ("-Z="+g_unmodifiedSince);
		}
		/*
		 * Check for help request.
		 */
		if (cmdline.hasSwitch ('?')) {
			dp ("Usage : {-v|-d <db>|-u <url>|-f < file>|-e <entity>|-h <host>|-t <type>|-Z <Date>}\n" +
					"\t-m            - get specified Meta URL\n" +
					"\t-v            - verbose\n" +
					"\t-D            - Delete the specified resource\n" +
					"\t-s            - set switches for ConnectForward\n" +
					"\t-z            - specify database type\n" +
					"\t-y            - create directory (make the specified URL a directory)\n" +
					"\t-p            - create package (make the specified URL a package)\n" +
					"\t-d <db>       - use this database as source\n" +
					"\t-u <url>      - the URL\n" +
					"\t-f < file>     - file source/destination\n" +
					"\t-T <Table>    - Table name\n" +
					"\t-h <host>     - destination host of URL\n" +
					"\t-t <type>     - Content-Type\n" +
					"\t-Z <Date>     - Date String of the form 'Fri, 7 Feb 1997 17:16:14 GMT'\n" +
					"\t-?            - print this message\n"
			);
			// Help exits here, before the required-argument check below can report a missing file.
			System.exit(1);
		}

		// A file is needed only for a plain upload; delete, metadata fetch and directory creation
		// proceed without one.
		if (null == g_file && !g_doDelete && !g_getMeta && !g_createDir) {
			dp ("** Must specify upload File");
			System.exit(1);
		}
		/*
		 * If no url given, build up the string
		 */
		if (null == g_url || null != g_args) {
			// With -u and no -s this is skipped, so -d and -T are then ignored and the table
			// content type is never set; with both -u and -s, the database, table and arguments
			// are appended to the given URL.
			makeUrlStr();
		}
	}

	public static void
	put()
	{
		try {
			URL                   url = new URL(g_url);
			AgoHttpURLConnection  uc  = (AgoHttpURLConnection) url.openConnection();
			OutputStream          out;
			InputStream           in, fin;
                        int                   status;
			String                msg;

			/*
			 * Set up the connection.
			 */
			if (g_doPost) {
				// -P switches the upload verb to POST; otherwise PUT is used.
				uc.setOutputMethod("POST");
			}
			else {
				uc.setOutputMethod("PUT");
			}
			if (null != g_contentType) {
				// The method, content type and header are all set here, before the output stream
				// is requested below.
				uc.setContentType(g_contentType);
			}
			if (null != g_unmodifiedSince) {
				uc.setHeaderField("If-Unmodified-Since", g_unmodifiedSince);
			}
			/*
			 * get output stream
			 */
			out = uc.getOutputStream();
			/*
			 * open up the source
			 */
			if (g_createDir) {
				// Directory and package creation send the three-byte body "dir" in place of file
				// contents.
				fin = new StringBufferInputStream("dir");
			}
			else {
				fin = new FileInputStream(g_file);
			}
			/*
			 * write out file
			 */
			StreamHelper.copyOut (fin, out);
			// The request body is closed before the response is read below.
			fin.close();
			out.close();
			/*
			 * Receive the response from the server
			 */
			/*
			 * Get the input stream and write it out
			 */
			in = uc.getInputStream();
			msg = StreamHelper.getString(in);
			in.close();
                        // The status is read only after the whole response body has been consumed
                        // into msg.
                        status = uc.getStatus();
			dp("==> Returned status = " + status);
			if (null != msg) {
				dp("==> Message returned :\n\t" + msg);
			}

		}
		catch (Exception x) {
			dp("** Unexpected Exception : " + 
						x.getClass().getName() +
						" : " + x.getMessage());
			System.exit(1);
		}
	}

	public static void
	delete()
	{
		try {
			URL                   url = new URL(g_url);
			AgoHttpURLConnection  uc  = (AgoHttpURLConnection) url.openConnection();
			OutputStream          out;
			InputStream           in;
                        int                   status;
			String                msg;

			/*
			 * Set up the connection.
			 */
			uc.setOutputMethod("DELETE");

			/*
			 * Send a bogus stream
			 */
			out = uc.getOutputStream();
			PrintStream pout = new PrintStream(out);
			// The DELETE request carries a single text line as its body, written and closed before
			// the response is read.
			pout.println("bogus");
			pout.flush();
			out.close();

			/*
			 * Receive the response from the server
			 */
			/*
			 * Get the input stream and write it out
			 */
			in = uc.getInputStream();
			msg = StreamHelper.getString(in);
			in.close();
                        status = uc.getStatus();
			dp("==> Returned status = " + status);
			if (null != msg) {
				dp("==> Message returned :\n\t" + msg);
			}

		}
		catch (Exception x) {
			dp("** Unexpected Exception : " + 
						x.getClass().getName() +
						" : " + x.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Make a request for the meta data, and get it written to a file
	 */
	public static void
	getMeta()
	{
		AgMetaData m;
		if (null == g_file) {
			// Without -f, the metadata is written to this fixed file name in the working
			// directory.
			g_file = "xxx.mdl";
		}
		try {
			URL    url = new URL(g_url);
			m = MetaDataParser.fromURL(url);
			MetaDataStreamer.toFile (m, g_file, null, 0x10000);
		}
		catch (Exception x) {
			dp("** Unexpected Exception : " + 
						x.getClass().getName() +
						" : " + x.getMessage());
			System.exit(1);
		}
	}

	public static void
	main(String args[])
	{
		// Parsing comes first because it fixes g_url and may exit on help or a missing argument.
		parseArgs(args);
		/*
		 * Set up the stream handler.
		 */
		PvLoginPrompt         login;
		AgoURLStreamHandlerFactory  urlFactory;
		login = new PvLoginPrompt (g_username, g_password);
		urlFactory = new AgoURLStreamHandlerFactory();
		urlFactory.setUserLogin (login);
		// The factory is installed before delete, getMeta or put creates its URL, so the username
		// and password reach every connection they open.
		AGC.setURLStreamHandlerFactory (urlFactory);
		/*
		 * Do the Delete, Get or Put
		 */
		if (g_doDelete) {
			dp ("Deleting : " + g_url);
			delete();
		}
		else if (g_getMeta) {
			dp ("Getting from : " + g_url);
			getMeta();
		}
		else {
			dp ("Putting to : " + g_url);
			put();
		}
		// Reached only when the chosen action did not already exit with status 1.
		System.exit(0);
	}
}
