/*
 * Handles the shell's trace command, which changes debug output in several server subsystems while
 * the server runs. execute picks a handler from args[1], and each handler reads its level or mode
 * from args[2] and, for ejb2, jdbc and connector, an optional target name from args[3]. The ejb2
 * and jndi handlers call static setDebug methods, jbrokertm sets a property on the transaction
 * manager's manageable, jdbc and connector set log levels on pool objects, and sql, client, agent
 * and classloader store a string in the server's properties through setStringValue. All messages
 * go to standard output through dp.
 */
package com.syrorio.srv.commandshell;

import com.syrorio.jbroker.api.admin.ManageableBase;
import com.syrorio.jts.core.TransactionManagerImpl;
import com.syrorio.rt.jndi.AgBaseCtx;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgAdminResource;
import com.syrorio.srv.trans.AgTransactionManager;

import java.util.Enumeration;

class traceCommand implements AgiCommand {

	/**
	 * Stores one server property and returns whether the store accepted it; the value is kept as
	 * given, with no parsing or range check.
	 */
	private boolean setStringValue(String name, String value)
    {
        httpd server = AgAdminResource.getAdminResource().getServer();
        DaemonProperties props = server.getProperties();
        // putValue gets the server as well as the name and value; a false result means nothing
        // changed, so the update step below is skipped.
        boolean accepted = props.putValue(server, name, value);
        if ( !accepted ) {
            dp( "new value '" + value + "' could not be saved to property '" + name + "'." );
        }
        else {
            // Only after a successful store are the server's local properties refreshed, so a
            // rejected value never reaches them.
            server.updateLocalProperties();
        }
        return accepted;
    }
	
	/**
	 * Sets the EJB 2.0 debug bitmask and an optional bean name; for example "trace ejb2 5 Foo"
	 * gives level 5 (1 + 4 from the help text) for bean Foo.
	 */
	void setEJB2Trace(String [] args) {

		int level = 0;
		String ejbBeanName = null;
		// A non-numeric level makes new Integer throw NumberFormatException, which is not caught
		// here, so neither setting changes.
		if ( args.length > 2 ) { level = ((Integer)new Integer( args[2] )).intValue(); }
		if ( args.length > 3 ) { ejbBeanName = args[3]; }

		// Both setters always run, so "trace ejb2" alone resets the level to 0 and the bean name
		// to null.
		AgoEJB2Debug.setDebug(level);
		AgoEJB2Debug.setDebugName(ejbBeanName);
	}

	/**
	 * Passes the mode letters from args[2] unchanged as the DebugModes property, for example
	 * "trace jbrokertm TX" sets "TX".
	 */
	private void setTransactionManagerTrace(String [] args) {

		// set the transaction manager trace.
		try {
			// The cast assumes the returned manager is a TransactionManagerImpl; a failed cast or
			// any other exception is caught below and only its stack trace is printed.
			TransactionManagerImpl tm = (TransactionManagerImpl) AgTransactionManager.getTransactionManager();
			ManageableBase manageable = tm.getManageable();
			String trace = "";
			// With no letters given, an empty string is sent as the mode string.
			if ( args.length > 2 ) { trace = args[2]; }
			dp( "setting jbrokertm trace to '" + trace + "'" );
			manageable.setProperty( "DebugModes", trace );
		}
		catch(Exception e ) { e.printStackTrace(); }
	}

	/**
	 * Any integer other than 0 turns JNDI tracing on; a missing level gives 0, and a non-numeric
	 * one throws NumberFormatException to the caller.
	 */
	private void setJndiTrace(String [] args) {
		// set the jndi trace level (0 turns tracing off).
		int level = 0;
		if ( args.length > 2 ) { level = ((Integer)new Integer( args[2] )).intValue(); }
		AgBaseCtx.setDebug(level);
	}

	/**
	 * Without args[2] this does nothing and prints nothing.
	 */
	private void setClassLoaderDebug(String [] args) {
		// set the classloader debug level.
		if ( args.length > 2 ) {
			String level = args[2];
			dp( "setting Classloader debug to '" + level + "'." );
			// The level is stored as the raw string from the command line.
			setStringValue("com.syrorio.srv.loader.debug",level);
		}
	}

	private void setAgentDebug(String [] args) {
		// set the agent debug level.
		if ( args.length > 2 ) {
			String level = args[2];
			dp( "setting Agent debug to '" + level + "'." );
			setStringValue("com.syrorio.srv.agent.debug", level);
		}
	}

	private void setClientDebug(String [] args) {
		// set the client debug level.
		if ( args.length > 2 ) {
			String level = args[2];
			dp( "setting Client debug to '" + level + "'." );
			setStringValue("com.syrorio.srv.client.debug", level);
		}
	}

	private void setSQLDebug(String [] args) {
		// set the SQL debug level 
		if ( args.length > 2 ) {
			String level = args[2];
			dp( "setting SQL debug to '" + level + "'." );
			setStringValue("com.syrorio.srv.sql.debug",level);
		}
	}
	
	/**
	 * Sets the JDBC log level on one named pool or database, or, when no name is given, on every
	 * configured pool and database; with only "trace jdbc" nothing happens.
	 */
	private void setJdbcTrace(String [] args) {
		// set the jdbc trace level (0-3).
		int level = 0;
		if ( args.length > 2 ) { 
			// The name is resolved before the level is parsed, so an unknown name is reported even
			// when the level is also invalid.
			if ( args.length > 3 ) { 
				String name = args[3];
				AgDataSource ds = null;
				// A pool with this name wins; the database lookup below runs only when no pool
				// matches.
				ds = (AgDataSource) AgJDBCPoolSystemManager.getJDBCPoolSystemManager().lookupFactory(name);
				// For a database, the log level is set on its connection set, cast to the same
				// data source type as a pool.
				if( null == ds ) {
					AmbryWebbase webbase = null;
					webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);
					if( null != webbase ) {
						ds = (AgDataSource) webbase.getConnectionSet();
					}
				}
				// Neither a pool nor a database matched, so the command stops without changing
				// anything.
				if( null == ds ) {
					dp( "Connection pool or database with the specified name is not found." );
					return;
				}
				// A bad level is reported and nothing is changed.
				try {
					level = ((Integer)new Integer( args[2] )).intValue(); 
				}
				catch( NumberFormatException e ) {
					dp( "Invalid command: tracing level should be a number.");
					return;
				}
				ds.setLogLevel( level );
				return;
			}
			// Parsed once before either loop, so a bad number changes no pool at all.
			try {
				level = ((Integer)new Integer( args[2] )).intValue(); 
			}
			catch( NumberFormatException e ) {
				dp( "Invalid command: tracing level should be a number.");
				return;
			}
			// apply to all configured pools
			AgDataSource ds = null;
			// getFactories may return null, which is treated as no pools.
			Enumeration e = AgJDBCPoolSystemManager.getJDBCPoolSystemManager().getFactories();
			if ( null != e ) {
				while ( e.hasMoreElements() ) {
						ds = (AgDataSource) e.nextElement();
						ds.setLogLevel(level);
				} 
			}
			// apply to all configured databases
			e = AgWebbaseMgr.getWebbaseMgr().getDatabases();
			if ( null != e ) {
				while ( e.hasMoreElements() ) {
						AmbryWebbase webbase = (AmbryWebbase) e.nextElement();
						ds = (AgDataSource) webbase.getConnectionSet();
						ds.setLogLevel(level);
				} 
			}
		}
	}
	
	/**
	 * Same flow as setJdbcTrace, but only connector pools are searched and there is no database
	 * fallback.
	 */
	private void setConnectorTrace(String [] args) {
		// set the trace level (0-3).
		int level = 0;
		if ( args.length > 2 ) { 
			if ( args.length > 3 ) { 
				String name = args[3];
				AgConnectionManager cm = null;
				// An unknown pool name stops the command before the level is parsed.
				cm = (AgConnectionManager) AgConnectorPoolSystemManager.getConnectorPoolSystemManager().lookupFactory(name);
				if( null == cm ) {
					dp( "Connection pool or database with the specified name is not found.");
					return;
				}
				// A bad level is reported and the named pool keeps its old level.
				try {
					level = ((Integer)new Integer( args[2] )).intValue(); 
				}
				catch( NumberFormatException e ) {
					dp( "Invalid command: tracing level should be a number.");
					return;
				}
				cm.setLogLevel( level );				
				return;
			}
			try {
				level = ((Integer)new Integer( args[2] )).intValue(); 
			}
			catch( NumberFormatException e ) {
				dp( "Invalid command: tracing level should be a number.");
				return;
			}
			// apply to all configured pools
			AgConnectionManager cm = null;
			// A null enumeration is treated as no pools.
			Enumeration e = AgConnectorPoolSystemManager.getConnectorPoolSystemManager().getFactories();
			if ( null != e ) {
				while ( e.hasMoreElements() ) {
						cm = (AgConnectionManager) e.nextElement();
						cm.setLogLevel(level);
				} 
			}
		}
	}
	
	
	/**
	 * With fewer than two arguments or an unknown subcommand nothing runs and nothing is printed;
	 * matching is case-sensitive.
	 */
	public void execute(String [] args) {
		boolean verbose = false;
		if ( args.length > 1 ) {
			if ( args[1].equals("jbrokertm") ) {
				setTransactionManagerTrace(args);
			}
			else if ( args[1].equals("ejb2") ) {
				setEJB2Trace(args);
			}
			else if ( args[1].equals("jndi") ) {
				setJndiTrace(args);
			}
			else if ( args[1].equals("jdbc") ) {	
				setJdbcTrace(args);
			}
			else if ( args[1].equals("sql") ) {	
				setSQLDebug(args);
			}
			else if ( args[1].equals("client") ) {	
				setClientDebug(args);
			}
			else if ( args[1].equals("agent") ) {	
				setAgentDebug(args);
			}
			else if ( args[1].equals("classloader") ) {	
				setClassLoaderDebug(args);
			}
			else if ( args[1].equals("connector") ) {
				setConnectorTrace(args);
			}
		}
		return;
	}

	/**
	 * Padded to 15 characters so the dash in getHelp lines up with other commands' summaries.
	 */
	public String getName() { return("trace          "); }

	public String getHelp(String [] args) {
		return(getName() + " - " + "enable debug tracing");
	}

	/**
	 * The help topic comes from args[2], one place later than in execute, matching the "help trace
	 * COMMAND" form named in the general text.
	 */
	public String getExtendedHelp(String [] args) {
		String val = null;
		if ( args.length > 2 ) {
			String cmd = args[2];
			if ( cmd.equals("jbrokertm") ) { 
				val = "\n" +
					  "  To enable Transaction Manager tracing use the following command:\n\n" +
					  "    trace jbrokertm [JTtXRLW]\n" +
					  "      J - enable trace for TransactionService method calls.\n" +
					  "      T - enable trace for TransactionManager method calls.\n" +
					  "      t - show the stack trace for every call to JTS begin/commit/rollback/\n" +
					  "          suspend/resume/setrollbackonly methods.  This tells you what\n" +
					  "          caused the transaction to be changed.\n" +
					  "      X - enable trace for Transaction method calls.\n" +
					  "      R - enable trace for Recovery.\n" +
					  "      L - enable trace for LogManager.\n" +
					  "      W - enable trace for Warnings."; 
			}
			else if ( cmd.equals("ejb2") ) {
				val = "\n" +
					  "  To enable EJB 2.0 container debug tracing use the following command:\n\n" +
					  "    trace ejb2 bitmask [ejbBeanName]\n" +
					  "      bitmask - the following numbers can be added together to get the desired\n" +
					  "                bitmask value:\n" +
					  "        1 - enable Persistence Manager tracing (database i/o occurs here).\n" +
					  "        2 - enable Transaction control tracing.\n" +
					  "        4 - enable Exception tracing.\n" +
					  "        8 - enable Security tracing.\n" +
					  "       16- enable Persistence Manager metadata tracing.\n" +
					  "    You can optionally specify the name of the EJB bean to enable tracing for.";
			}
			else if ( cmd.equals("jndi") ) {
				val = "\n" +
					  "  To enable JNDI tracing use the following command:\n\n" +
					  "    trace jndi [level]\n" +
					  "      0 - turn off jndi tracing.\n" +
					  "      any other value - turn on jndi tracing.";
			}
			else if ( cmd.equals("jdbc") ) {
				val = "\n" +
					  "  To enable JDBC connection pool tracing use the following command:\n" +
					  "    trace jdbc [level [pool name|database name]]\n" +
					  "      level - trace level:\n" +
					  "\n" +
					  "        0 - turn off tracing.\n" +
					  "        1 - info about properties and connection requests.\n" +
					  "        2 - level 1 plus detailed pool manager output.\n" +
					  "        3 - level 2 plus exceptions stack traces and driver logging.\n" +
					  "      pool name - connection pool name.\n" +
					  "      database name - name of the application server database.\n" +
					  "      If pool or database name is not specified set log level on all currently configured JDBC pools and databases.";
			}
			else if ( cmd.equals("connector") ) {
				val = "\n" +
					  "  To enable Connector connection pool tracing use the following command:\n" +
					  "    trace connector [level [pool name]]\n" +
					  "      level - trace level:\n" +
					  "\n" +
					  "        0 - turn off tracing.\n" +
					  "        1 - info about properties and connection requests.\n" +
					  "        2 - level 1 plus detailed pool manager output.\n" +
					  "        3 - level 2 plus exceptions stack traces and resource adapter logging.\n" +
					  "      pool name - connection pool name.\n" +
					  "      If pool name is not specified set log level on all currently configured connector pools.";
			}
			else if ( cmd.equals("sql") ) {
				val = "\n" +
					  "  To enable SQL debug use the following command:\n\n" +
					  "    trace sql level \n" +
					  "      level - SQL debug level\n" +
					  "  The new SQL debug level will be saved in the httpd.props file."; 
			}
			else if ( cmd.equals("client") ) {
				val = "\n" +
					  "  To enable Client debug use the following command:\n\n" +
					  "    trace client level \n" +
					  "      level - Client debug level\n" +
					  "  The new Client debug level will be saved in the httpd.props file."; 
			}
			else if ( cmd.equals("agent") ) {
				val = "\n" +
					  "  To enable Agent debug use the following command:\n\n" +
					  "    trace agent level \n" +
					  "      level - Agent debug level\n" +
					  "  The new Agent debug level will be saved in the httpd.props file."; 
			}
			else if ( cmd.equals("classloader") ) {
				val = "\n" +
					  "  To enable Classloader debug use the following command:\n\n" +
					  "    trace classloader level \n" +
					  "      level - Classloader debug level\n" +
					  "  The new Classloader debug level will be saved in the httpd.props file."; 
			}
		}
		// Reached when no topic is given or it matches no subcommand, so the general list of
		// subcommands is shown.
		if ( val == null ) { 
			val = "\n" + getHelp(args) + "\n" +
				  "The trace command can be used to enable debug tracing for various modules.\n" +
				  "trace is available for the following commands:" +
				  "\n\njbrokertm   - enable Transaction Manager tracing." +
				  "\nejb2        - enable EJB 2.0 container debug tracing." +
				  "\njndi        - enable JNDI tracing." +
				  "\njdbc        - enable JDBC connection pool tracing." +
				  "\nconnector   - enable Connector connection pool tracing." +
				  "\nsql         - enable SQL debug." +
				  "\nclient      - enable Client debug." +
				  "\nagent       - enable Agent debug." +
				  "\nclassloader - enable Classloader debug." +
				  "\n" +
				  "\nTo get help on any one of these commands enter 'help trace COMMAND' where" +
				  "\nCOMMAND is one of the above command names.";
		}
		return(val);
	}

	/**
	 * Writes one line to standard output.
	 */
	private void dp( String m ) {
		System.out.println( m );
	}
}
