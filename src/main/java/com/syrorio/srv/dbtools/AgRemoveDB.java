/*
 * Removes a database's registration from the command line. parseArgs fills the static option
 * fields and sets up the platform manager from the properties file. main then builds a boot
 * environment and connects to the master database. It deletes the database's info entry and any
 * separate system database entry, then deletes the database's resource entry under the root
 * resource. Each failure ends the process through System.exit with its own status code, so main
 * reads the static fields only after parseArgs has returned.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.srv.dbboot.AgBootEnv;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

public class AgRemoveDB 
{
	/**
	 * Option values set by parseArgs and read by main; null means the switch was not given, and
	 * g_verbose decides whether vdp prints anything.
	 */
	static		boolean		g_verbose	= false;
	static		String		g_dbname	= (String)null;
	static		String		g_pwd		= (String)null;
	static		String		g_user		= (String)null;
	static		String		g_httpSvrID	= (String)null;
	static		String		g_propsFile	= (String)null;

	private static void dp(String s)
	{
		System.out.println(s);
	}
	private static void vdp(String s)
	{
		if (g_verbose)
			System.out.println(s);
	}
	private static void usage()
	{
		dp("");
		dp("=============================================================");
		dp("Usage :");
		dp("\t-v                       - Verbose output");
		dp("\t-p <Properties file>     - Server properties file");
		dp("\t-d <Database>            - Drop this database");
		dp("\t-U <DB User>             - DB User name");
		dp("\t-P <DB Password>         - DB User password");
		dp("\t-S <Server ID>           - Server ID <default = 'http-server'>");
		dp("\t-?                       - print this message");
		dp("=============================================================");
	}

	/**
	 * Each recognised option is echoed as it is read, with the password masked. -? is handled
	 * (exit 0) before the required -d (exit 1) and -p (exit 2) are checked, so -? still succeeds
	 * when the required options are missing.
	 */
	static void parseArgs(String[] args)
	{
		AGC.initFromApplication(null, null, args);

		String				str;
		// '?' and 'v' are tested here as plain switches, while d, p, U, P and S are read as values
		// through getSwitchString.
		AgoCmdLine			cmdline = AgoCmdLine.getCmdLine(args, "?v", "dpUPS");

		if (cmdline.hasSwitch('v'))
		{
			g_verbose = true;
			dp("-v=verbose on");
		}

		if (null != (str = cmdline.getSwitchString('d')) )
		{
			g_dbname = str;
			dp("-d="+g_dbname);
		}
		if ( null != (str = cmdline.getSwitchString('p')))
		{
			g_propsFile = str;
			dp("-p="+g_propsFile);
		}

		if (null != (str = cmdline.getSwitchString('U')) )
		{
			g_user = str;
			dp("-U="+g_user);
		}

		if (null != (str = cmdline.getSwitchString('P')) )
		{
			g_pwd = str;
			dp("-P=******");
		}

		if (null != (str = cmdline.getSwitchString('S')) )
		{
			g_httpSvrID = str;
			dp("-S="+g_httpSvrID);
		}

		if (cmdline.hasSwitch('?'))
		{
			usage();
			System.exit(0);
		}

		if (null == g_dbname)
		{
			dp("** Must specify Database");
			usage();
			System.exit(1);
		}

		if (null == g_propsFile)
		{
			dp("** Must specify Property file");
			usage();
			System.exit(2);
		}		

		// need to initialize the database manager so that it can find all the jdbc info about databases
		try
		{
			FileInputStream		fin	= new FileInputStream(g_propsFile);
			Properties			props = new Properties();

			try
			{
				props.load(fin);
			}
			finally
			{
				// Closes the stream even when load throws; that IOException then reaches the outer
				// catch, which exits with status 10.
				fin.close();
			}

			// The properties file must name the database platform profile under this key; without
			// it the tool exits with status 3 before the platform manager is initialized.
			String	dbPlatformMeta	= props.getProperty("http-server.com.syrorio.db.dbplatforms");
			if (null == dbPlatformMeta)
			{
				dp("** Could not find database platform profile file in props file");
				System.exit(3);
			}
			AgDBMSPlatformMgr.initialize(dbPlatformMeta);
		}
		catch (IOException x)
		{
			dp("** Failed to initialize Platform Manager : " + x.toString());
			System.exit(10);
		}
	}


	public static void main(String args[])
	{
		parseArgs(args);

		vdp("\n================================================");
		vdp("=> Removing Database : " + g_dbname);
		vdp("================================================\n");

		try
		{
			// The AgBootEnv class is used to encapsulate the database information
			// from the startup config file
			AgBootEnv  bootEnv         = AgBootEnv.createBootEnv(g_httpSvrID, g_propsFile);
			// retrieve the SilverMaster database name
			String     silvermaster    = bootEnv.getSilverMaster();
			// Create a database environment.  Note that dbEnv simply encapsulates
			//   JDBC database information.
			if (g_user == null || g_pwd == null)
			{
				dp("Need Silvermaster database username and password. Please use -U and -P.");
				System.exit(101);
			}
			// Apart from user and password, every connection detail comes from the boot
			// environment built from the -S and -p values.
			dbEnv	env		= dbEnv.create(silvermaster, g_user, g_pwd,
								bootEnv.getLogicalDataSourceKey(), bootEnv.getJdbcURL(), bootEnv.getDBDriver(), bootEnv.getJdbcURLAttr());

			vdp("==> silvermaseter dbEnv = " + env);

			AgConnection dbConn = AgConnectionFactory.create(env, false);

			vdp("==> removing db entry : " + g_dbname);
			
			// ok to ignore return value
			InfoHelper.deleteInfoEntry(dbConn, g_dbname);

			// remove separate system db entry if one exists
			Hashtable	sysProps;
			String		sysDBName;
			// Looked up by the name of the database being removed; when a table comes back, its
			// "Name" value names the system database whose info entry is deleted as well.
			if (null != (sysProps = InfoHelper.getSysDBEnvInfo(dbConn, g_dbname)) )
			{
				sysDBName = (String)sysProps.get("Name");

				vdp("==> removing separate Ag System db entry : " + sysDBName);

				// We could check for errors here
				InfoHelper.deleteInfoEntry(dbConn, sysDBName);
			}

			int	rootSID;
			// A root SID of -1 ends the run with status 2, the same status parseArgs uses for a
			// missing properties file, and the resource entry is left in place.
			if ( -1 == (rootSID = ResourceHelper.getRootSID(dbConn)) )
				System.exit(2);

			vdp("==> removing resource entry for : " + g_dbname);

			int		dbSID;
			
			// it is okay for us to ignore an error here
			if ( -1 == (dbSID = ResourceHelper.lookupResourceSID(dbConn, g_dbname, rootSID)) )
			{
				System.exit(0);
			}			

			ResourceHelper.deleteResource(dbConn, dbSID);

			dp("Cleanup Completed. All references to database " + g_dbname + " have been removed!!");

			System.exit(0);
		}
		catch (SQLException x)
		{
			dp("** SQLException occurred : " + x);
			System.exit(500);
		}
		catch (Exception x)
		{
			dp("** Exception : " + x.getClass().getName() + " : " + x);
			System.exit(520);
		}
	}
}
