/*
 * Command-line tool that copies a database schema between a live database and a file. main seeds
 * credentials from DBRegistry, parseArgs fills static fields from the switches and initialises
 * AgDBMSPlatformMgr from a profiles file, then a dbEnv built from those fields is passed to a new
 * instance through reset. Upload runs through putDBSchema with a file name, then putDBSchema with
 * a stream, then InfoHelper.updateSchema. Download runs through getDBSchema, InfoHelper.getSchema
 * and MetaDataStreamer. Each schema method turns any failure into an AgoException naming the call.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class AgDBInfo extends AgDBBase
{
	private static boolean g_verbose = false;  
	private static boolean g_uploadSchema = false;
	
	AgDBInfo()
	{
		super();		
	}
	
	public void init()
	{
	}
	
	/**
	 * Returns false without writing anything when InfoHelper finds no schema. A null dbname falls
	 * back to the name in the connected environment, and a null fname gives dbname plus .sdl, so
	 * with neither set and a database named sales the output goes to sales.sdl.
	 */
	public boolean getDBSchema(String dbname, String fname) throws AgoException
	{
		boolean status = false;
		try
		{
			if (null == dbname)
				dbname = m_db.getDBEnv().getDBName();
			AgMetaData meta = InfoHelper.getSchema(m_db, dbname);
			if (null != meta)
			{
				String file = (null == fname) ? dbname+".sdl" : fname;  
				MetaDataStreamer.toFile(meta, file, null, 65536);
				status = true;
			}
			return status;
		}
		catch (Exception x)
		{
			throw new AgoException(x, "getDBSchema("+fname+") failed");
		}		
	}
	
	/**
	 * InfoHelper.updateSchema always gets a ByteBufferInputStream: one passed in is used as is,
	 * and any other stream is first wrapped through an AgByteBuffer. The helper's result is
	 * returned unchanged.
	 */
	public boolean putDBSchema(String target, InputStream in) throws AgoException
	{
		ByteBufferInputStream bin = null;
		try
		{
			if (in instanceof ByteBufferInputStream)
				bin = (ByteBufferInputStream) in;
			else
			{
				AgByteBuffer bytebuf = new AgByteBuffer(in);
				bin = new ByteBufferInputStream(bytebuf);
			}
			return InfoHelper.updateSchema(m_db, target, bin);
			
		}
		catch (Exception x)
		{
			throw new AgoException(x, "putDBSchema("+target+") failed");   			
		}				
	}
	
	/**
	 * Opens the named file, delegates to the stream overload and closes the file in the finally
	 * block whether or not the upload succeeds; a missing file surfaces as an AgoException.
	 */
	public boolean putDBSchema(String target, String fname) throws AgoException
	{
		try
		{
			//
			// we want to read this file in as a simple byte buffer for fast access later.  
			//
			File file = new File(fname);
			FileInputStream fin = new FileInputStream(file);			
			try
			{
				return putDBSchema(target, fin);
			}
			finally
			{
				fin.close();
			}
		}
		catch (Exception x)
		{
			throw new AgoException(x, "putDBSchema("+target+") failed");   			
		}						
	}
	
	
	//////////////////////////////  C O M M A N D   L I N E ////////////////////////////   	

	private static String g_db;
	private static String g_file;
	private static String g_user;
	private static String g_passwd;
	private static String g_jdbcURL;
	private static String g_ldsKey;
	private static String g_dbDriver;
	private static String g_dbName;
	private static String g_profiles;

	static void usage()
	{
		dp("");
		dp("======================================================");		
		dp("Usage :");
		dp("\t-v               - verbose");
		dp("\t-g               - download schema from db <default action>");
		dp("\t-u               - upload schema (from file) to db");
		dp("\t-d <datasource>  - use this database as source");
		dp("\t-f < file name>   - use this file (input or output)");
		dp("\t-r <db Driver>   - Ag Database Driver class or null");
		dp("\t-D <lds Key>     - Logical Data Source Key - used to look up JDBC Driver");                                  
		dp("\t-L <JDBC db URL> - JDBC DB Driver Specific URL");                                  
		dp("\t-N <db name>     - look up this database name or default to -d ");                                  
		dp("\t-U <user>        - user account to login");                                  
		dp("\t-P <password>    - pass word for user account");                                  
		dp("\t-p <db profiles> - DB Platform Profiles");
		dp("======================================================");
		
	}
	/**
	 * Starts true and nothing here clears it, so -g changes nothing and main runs a download after
	 * any upload.
	 */
	private static boolean g_getSchema = true;
	/**
	 * Switches in the first string given to AgoCmdLine take no value and those in the second take
	 * one. The checks run after all switches are read and exit with distinct codes: 0 after help,
	 * 101 without -d, 102 for -u without -f, 103 without -p, and 104 when the profiles file does
	 * not exist.
	 */
	static void parseArgs(String args[])
	{
		String str = null;
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?guv", "dfrDLNUPp");
		if (cmdline.hasSwitch('?'))
		{
			usage();
           	System.exit(0);
		}
		if (cmdline.hasSwitch('v'))
		{
			g_verbose = true;
			dp("-v=verbose on");
		}

		if (cmdline.hasSwitch('g'))
		{
			g_getSchema = true; 
			dp("-g=get Schema");
		}
		if (cmdline.hasSwitch('u'))
		{
			g_uploadSchema = true; 
			dp("-u=upload Schema");
		}

		if (null != (str = cmdline.getSwitchString('d')))	
		{
			g_db = str; 
			dp("-d="+g_db);
		}
		if (null != (str = cmdline.getSwitchString('f')))	
		{
			g_file = str; 
			dp("-f="+g_file);
		}
		if (null != (str = cmdline.getSwitchString('L')))	
		{
			g_jdbcURL = str; 
			dp("-L="+g_jdbcURL);
		}
		if (null != (str = cmdline.getSwitchString('D')))	
		{
			g_ldsKey = str; 
			dp("-D="+g_ldsKey);
		}
		if (null != (str = cmdline.getSwitchString('r')))	
		{
			g_dbDriver = str; 
			dp("-r="+g_dbDriver);
		}
		if (null != (str = cmdline.getSwitchString('U')))	
		{
			g_user = str; 
			dp("-U="+g_user);
		}
		if (null != (str = cmdline.getSwitchString('P')))	
		{
			g_passwd = str; 
			// The password value itself is not echoed.
			dp("-P=****");
		}
		if (null != (str = cmdline.getSwitchString('N')))	
		{
			g_dbName = str; 
			dp("-N="+g_dbName);
		}
		if (null != (str = cmdline.getSwitchString('p')))	
		{
			g_profiles = str; 
			dp("-p="+g_profiles);
		}

		
		if (null == g_db)
		{
			dp("** Must Specify Database!");
			usage();
			System.exit(101);
		}
		
		if (g_uploadSchema && (null == g_file))
		{
			dp("** Must Specify File For Saving!");
			usage();
			System.exit(102);
		}

		//
		// if no profiles and file not present - then warn and exit
		//
	    if (null == g_profiles)
	    {
        	dp("** Must specify database platform profiles file");
        	System.exit(103);
	    }    	
    	File file = new File(g_profiles);
    	if (!file.exists(  ))
    	{
        	dp("** Could not find database platform profile file : "+g_profiles);
        	System.exit(104);
    	}

		// initialize the DB Platform manager - who we use to manually retrieve
		// various DB platform specifics.
        AgDBMSPlatformMgr.initialize(g_profiles);
                        		
	}
	
	/**
	 * User and password defaults come from DBRegistry before parsing, so -U and -P only override
	 * them. The -d value names the environment and is the upload target, while -N, when given,
	 * picks the database whose schema is downloaded. Any exception is printed with its stack trace
	 * and ends the process with code 1.
	 */
	public static void main(String[] args) 
	{
		try
		{
			// make sure the registry is initialized
			DBRegistry.initialize();
			g_user = DBRegistry.getDefaultUser();
			g_passwd = DBRegistry.getDefaultPwd();
			parseArgs(args);
			dbEnv env = dbEnv.create(g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, g_dbDriver, null);
			AgDBInfo info = new AgDBInfo();				
			info.reset(env, g_verbose);
			
			// Upload comes before download, so with -u both steps use the -f file: it is read
			// first and then written with the downloaded schema.
			if (g_uploadSchema)
			{
				info.putDBSchema(g_db, g_file);
			}
			if (g_getSchema)
			{
				info.getDBSchema(g_dbName, g_file);
			}
			info.close();
			
		}
		catch (Exception x)
		{
			dp("** Exception - "+x.getClass().getName()+" : "+x.getMessage());
			x.printStackTrace();
			System.exit(1);
		}
	}

		
}
