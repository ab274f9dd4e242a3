package com.syrorio.srv.dbtools;

import com.syrorio.des.impl.agentconverter.AgentConverter;
import com.syrorio.des.impl.build.Builder;
import com.syrorio.des.impl.desutil.MessageHandler;
import com.syrorio.des.impl.formconverter.FormConverter;
import com.syrorio.des.impl.jardirconverter.JarDirConverter;
import com.syrorio.des.impl.mdconversion.MDConverter;
import com.syrorio.des.impl.pageconverter.PageConverter;
import com.syrorio.des.impl.pagedirconverter.PageDirConverter;
import com.syrorio.des.impl.viewconverter.ViewConverter;
import com.syrorio.des.ui.designerbase.AgsDesigner;
import com.syrorio.rt.application.AgaApplication;
import com.syrorio.rt.application.AgsSubprogram;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.AtTimer;
import com.syrorio.rt.util.AtiTimerListener;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MDHelper;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Update existing metadata to work with the newer version
 * of the server and designer
 */

public class MDUpgrade extends AgsSubprogram implements AtiTimerListener
{
	
	public static void main( String[] argv )
	{
		AgaApplication.main( "com.syrorio.srv.dbtools.MDUpgrade", argv );
	}

	public String getTitle() { return ""; }

	protected void showSubprogramFrame( Frame frame )	{}

   	public void processArguments( String[] args )
	{
		// collect the -SS switches; the full argument list goes to getCmdLine
		for ( int ndx = 0; ndx < args.length; ndx++ )
		{
			String arg = args[ndx];
			// Each -SS switch is kept with a trailing space for the designer launch string.
			if ( StringMisc.startsWithIgnoreCase( arg, "-SS" ))
				{
				// save it to be passed to designer
				m_agSwitches = m_agSwitches + arg + " ";
				}
		}
		// d, e, L and M are read below with getSwitchString.
		m_cmdLine = AgoCmdLine.getCmdLine( args, "?hfvpajriwmsSbtW", "deLM" );
		processCmdLine( m_cmdLine );
	}

   	public void startSubprogram() throws Exception
	{
		// setup logging file
		try
		{
			// Opened in append mode with autoflush, so earlier runs are kept and each line reaches
			// the file when written.
			final FileWriter out = new FileWriter( m_logFile, true );
			m_logOut = new PrintWriter( new BufferedWriter( out ), true );
			m_messageHandler = new MessageHandler( new PrintWriter( System.out, true ), m_logOut );
		}
		catch ( final IOException ioe )
		{
			error( ioe, m_strMgr.buildMessage( 0, m_logFile, null ) );
			quit();
		}
		setMessageDisplay( m_messageHandler );

		// output start time into log file
		outputHeaderInfo();

		// Queue every entity first; the conversion itself is driven by the timer.
		processArgs( m_cmdLine );
		// The enumeration travels as the timer's user object. build() walks m_entities again from
		// the start, so no entities may be added after this point.
		new AtTimer( this, m_timerDelay, m_entities.elements() );
	}
	
	/**
	 * Converts one entity per tick. The timer is stopped during the conversion and restarted
	 * afterwards with m_timerDelay (250 ms unless -d is given), so conversions never overlap. Once
	 * the enumeration is exhausted, the build and optional shutdown run.
	 */
	public void timeExpired( AtTimer timer )
	{
		timer.stop();
		final Enumeration userObject = (Enumeration) timer.getUserObject();
		if ( userObject.hasMoreElements() )
		{
			convertNextEntity( userObject );
			timer.start( m_timerDelay );
		}
		else
		{
            endSubProgram();
		}
	}

	/**
	 * Pull all arguments out of the command line.
	 */
	private void processCmdLine( AgoCmdLine cmdLine )
	{
		// check for error conditions
		if ( cmdLine.getArgCount() < 1 ||
			 cmdLine.hasSwitch('?') || cmdLine.hasSwitch( 'h' ) )
		{
			usage();
		}

		// determine what parts to run
		if ( cmdLine.hasSwitch( 'r' ) )
		{
			// -r only clears m_recompile; -b still forces a build of every group.
			m_recompile = false;
		}
		if ( cmdLine.hasSwitch( 'b' ) )
		{
			m_mustRecompile = true;
		}
		if ( cmdLine.hasSwitch( 'i' ) )
		{
			m_ignoreErrors = true;
		}
		if ( cmdLine.hasSwitch( 'S' ) )
		{
			m_shutdown = true;
		}
		if ( cmdLine.hasSwitch( 'w' ) )
		{
			// -w turns off both writing and recompiling. -b can still force a build.
			m_writeChanges = false;
			m_recompile = false;
		}
		if ( cmdLine.hasSwitch( 'W' ) )
		{
			m_forceWriteChanges = true;
		}

		// turn on metadata dumping if needed
		final String dumpSwitches = cmdLine.getSwitchString( 'M' );
		if ( dumpSwitches != null )
		{
			// u dumps metadata before conversion and c after; both letters may be given.
			if ( dumpSwitches.indexOf( (int)'u', 0 ) >= 0 )
			{
				m_dumpMetaData |= DUMP_UNCONVERTED;
			}
			if ( dumpSwitches.indexOf( (int)'c', 0 ) >= 0 )
			{
				m_dumpMetaData |= DUMP_CONVERTED;
			}
		}

		// get log file path if supplied
		m_logFile = cmdLine.getSwitchString( 'L' );
		if ( m_logFile == null )
		{
			m_logFile = "SilverUpgradeApp.log";
		}

		// get encoding of FDL file;
		m_encoding = cmdLine.getSwitchString( 'e' );
		if ( m_encoding == null )
		{
			m_encoding = System.getProperty("file.encoding", "iso-8859-1");
		}

		// get delay amount if supplied
		final String delayStr = cmdLine.getSwitchString( 'd' );
		if ( delayStr != null )
		{
			try
			{
				m_timerDelay = Integer.parseInt( delayStr );
				// A zero, negative or non-numeric delay is rejected, and usage() exits the
				// process.
				if ( m_timerDelay <= 0 )
				{
					throw new Exception();
				}
			}
			catch ( final Exception e )
			{
				error( m_strMgr.getString( 1 ) );
				usage();
			}
		}

		// configure for testing
		if ( cmdLine.hasSwitch('t') )
		{
			m_testing = true;
		}

		setTypesToUpgradeFromCmdLine( cmdLine );

		// what type of source
		if ( cmdLine.hasSwitch('m') )
		{
			// -m and -s cannot be combined.
			if ( cmdLine.hasSwitch('s') )
			{
				usage();
			}
			m_metaDataURL = true;
		}
		if ( cmdLine.hasSwitch('s') )
		{
			m_fileSysRoot = true;
		}
		// do all webbases
		if ( cmdLine.getArgCount() == 1 ) // just the server name
		{
			// A single argument is just the server name, so every webbase is processed. Further
			// arguments name the webbases to do.
			m_doServer = true;
		}
		else
		{
			m_doServer = false;
		}
	}

	private void processArgs( AgoCmdLine cmdLine )
	{
		if ( m_fileSysRoot )
		{
			doFileSystem( cmdLine.getArgString( 0 ) );
			return;
		}
		if ( m_metaDataURL )
		{
			doMetaDataURL( cmdLine.getArgString( 0 ) );
			return;
		}
		m_serverName = StringMisc.removeTrailingSlash( cmdLine.getNextArgString() );
		if ( checkServerUp( m_serverName ) )
		{
			if ( m_doServer )
			{
				doServer( m_serverName );
			}
			else
			{
				String arg;
				while ( ( arg = cmdLine.getNextArgString() ) != null )
				{
					doWebbase( m_serverName, arg );
				}
			}
		}
	}

	private void endSubProgram()
	{
		// Build before the footer so build errors and warnings are included in the printed totals.
		build();
		outputFooterInfo();
		if ( m_shutdown )
		{
			shutdownServer();
		}
		m_logOut.close();
		quit();
	}

	// check that the server is alive before starting
	private boolean checkServerUp( final String serverName )
	{
		try
		{
			final URL serverURL = new URL( serverName );
			// retry a few times before giving up
			final String[] args = new String[3];
			args[1] = Integer.toString( TRY_COUNT_MAX );
			args[2] = serverName;
			// Up to TRY_COUNT_MAX attempts one second apart, about ten seconds in all. Returning
			// from exists counts as up, whatever it returns; any exception counts as a failed
			// attempt. Message 23 gets the attempt number, the maximum and the server, e.g. "3",
			// "10", name.
			for ( int tryCount = 0; tryCount < TRY_COUNT_MAX; tryCount++ )
			{
				try
				{
					args[0] = Integer.toString( tryCount + 1 );
					displayMessage( m_strMgr.buildMessage( 23, args ) );
					AgoURLHelper.exists( serverURL );
					return true;
				}
				catch ( final Exception e )
				{
					try
					{
						Thread.sleep( 1000 );
					}
					catch ( final InterruptedException ie )
					{
					}
				}
			}
		}
		catch ( final Exception e )
		{
		}
		// A malformed server URL also ends up here.
		error( m_strMgr.buildMessage( 2, serverName, null ) );
		return false;
	}
	
	private boolean doLogin( final URL serverURL )
	{
		try
		{
			String serverName = "";
			int port = 0;

			serverName =  serverURL.getHost();
			// getPort gives -1 when the URL has no explicit port.
			port = serverURL.getPort();

			final AgiAdmServer server = AgAdmin.getServer( serverName, port );
			// A null server counts as a successful login.
			if ( server == null || 
				 server.loginUser() )
			{
				return true;
			}
			warning( m_strMgr.getString( 16 ) );
		}
		catch ( final Exception ex )
		{
			warning( ex, m_strMgr.getString( 17 ) );
		}
		return false;
	}
	
	private void outputHeaderInfo()
	{
		displayMessage( "===============================================================================" );
		displayMessage( m_strMgr.buildMessage( 21, formatTime( new Date() ), m_logFile ) );
	}

	private void outputFooterInfo()
	{
		final String[] args = { formatTime( new Date() ),
							Integer.toString( m_errCount ),
							Integer.toString( m_warnCount ) };
		displayMessage( "-------------------------------------------------------------------------------" );
		displayMessage( m_strMgr.buildMessage( 22, args ) );
	}

	private static final String formatTime( final Date date )
	{
		return m_dateFormat.format( date );
	}
	
	private void setTypesToUpgradeFromCmdLine( final AgoCmdLine cmdLine )
	{
		int ndx = 0;

		// clear current upgrade types.  If none are set then set all of
		// the upgrade types
		for ( ndx = 0; ndx < m_upgradeTypes.length; ndx++ )
		{
			m_upgradeTypes[ndx] = 0;
		}

		ndx = 0;
		if ( cmdLine.hasSwitch('j') ) { m_upgradeTypes[ndx++] = JARS; }
		// Entities are queued and converted in the order the switches are checked here, not the
		// order they appear on the command line.
		if ( cmdLine.hasSwitch('v') ) { m_upgradeTypes[ndx++] = 2; } // views
		if ( cmdLine.hasSwitch('f') ) { m_upgradeTypes[ndx++] = 1; } // forms
		// -p selects two types: page directories, then page source. They are kept in that order so
		// build() sees PAGES before type 4. With every switch given, j, v, f, p and a fill exactly
		// the six slots of m_upgradeTypes.
		if ( cmdLine.hasSwitch('p') ) { m_upgradeTypes[ndx++] = PAGES;
										m_upgradeTypes[ndx++] = 4; } // pages
		if ( cmdLine.hasSwitch('a') ) { m_upgradeTypes[ndx++] = 3; } // agents

		// With no type switch, use the default order from TYPE_LIST. Slots left at 0 are skipped
		// in doWebbase.
		if ( ndx == 0 )
		{
			for ( ndx = 0; ndx < TYPE_LIST.length; ndx++ )
			{
				m_upgradeTypes[ndx] = TYPE_LIST[ndx];
			}
		}
	}
	
	/**
	 * Add an entity to the list to be operated upon.  Entity
	 * is the name of the object to operate on.  Webbase name
	 * is the name of the webbase the object belongs to.
	 *
	 * @param type type of the entity
	 * @param entity item to operate on
	 * @param webbase webbase with entity in it
	 */
	private void addEntity( final int type, String entity, String webbase )
	{
		m_entities.addElement( new Entity( type, entity, webbase ) );
	}
	
	private void usage()
	{	
		System.err.println( m_strMgr.getString( 20 ) );
		System.exit( -1 );
	}

	/**
	 * Get the list of webbases on the server and look for any entities
	 * which may exist within each of them.
	 *
	 * @param server the server URL
	 */
	private void doServer( String server )
	{
		AgMetaData list = null;
		try
		{
			list = getDatabasesListMetaData( server );
		}
		catch ( final Exception exx )
		{
			error( "couldn't get list of databases on " + server );
			return;
		}
		AgMetaData e = list.getFirstChild();
		while ( e != null )
		{
			doWebbase( server, e.getStringValue( "Name" ) );
			e = e.getNextMetaData();
		};
	}

	private String getTypeName( final int type )
	{
		int strId;
		switch ( type )
		{
			case JARS:
				strId = 39;
				break;
			case 1: // forms
				strId = 41;
				break;
			case 2: // views
				strId = 40;
				break;
			case 3: // agents
				strId = 42;
				break;
			case PAGES:
				strId = 38;
				break;
			case 4: // page source
				strId = 37;
				break;
			default:
				strId = 43;
				break;
		}
		return m_strMgr.getString( strId );
	}
		
	private void doWebbase( String server, String db )
	{
		// Make sure it is a valid database
		String webbaseURLStr = server + "/" + db + "/";
		displayMessage( m_strMgr.buildMessage( 26, webbaseURLStr, null ) );
		try
		{
			URL webbaseURL = new URL( webbaseURLStr );
			try
			{
				// A security exception leads to one login and one more check. Any other failure,
				// including a malformed URL, skips this webbase.
				if ( !AgoURLHelper.exists( webbaseURL ) )
				{
					error( m_strMgr.buildMessage( 3, webbaseURLStr, null ) );
					return;
				}
			}
			catch ( final AgoSecurityException se )
			{
				// do a login attempt
				if ( !doLogin( webbaseURL ) )
				{
					error( m_strMgr.buildMessage( 4, webbaseURLStr, null ) );
					return;
				}
				// try again after logging in
				if ( !AgoURLHelper.exists( webbaseURL ) )
				{
					error( m_strMgr.buildMessage( 3, webbaseURLStr, null ) );
					return;
				}
			}
		}
		catch ( final Exception dbException )
		{
			error( dbException, m_strMgr.buildMessage( 5, webbaseURLStr, null ) );
			return;
		}

		// if there is a SilverStream/Objectstore/Applets/ then delete it
		try
		{
			// Existence is checked with a trailing slash, but the delete uses the name without
			// one. A failed delete is only a warning.
			URL url = new URL( webbaseURLStr + "SilverStream/Objectstore/Applets/" );
			if ( AgoURLHelper.exists( url ) )
			{
				url = new URL( webbaseURLStr + "SilverStream/Objectstore/Applets" );
				AgoURLHelper.deleteURL( url );
				displayMessage( m_strMgr.getString( 34 ) );
			}
		}
		catch ( final Exception e )
		{
			// probably can't delete it
			warning( e, m_strMgr.getString( 18 ) );
		}
	
		// Types are listed in m_upgradeTypes order, which fixes the order entities are queued.
		for ( int i = 0; i < m_upgradeTypes.length; i++ )
		{
			if ( m_upgradeTypes[i] != 0 )
			{
				getEntitiesOfType( webbaseURLStr, m_upgradeTypes[i] );
			}
		}
	}

	private void getEntitiesOfType( final String webbaseURLStr, final int type )
	{
		getEntitiesOfType( webbaseURLStr, type, webbaseURLStr + PATH_LIST[getTypeIndex(type)] );
	}

	private void getEntitiesOfType( final String webbaseURLStr, final int type, final String objPathURLStr )
	{
		// Jar and page directories are queued as a single entity for the whole collection. Other
		// types get one entity per listed object, named by its full URL.
		if ( type == JARS || type == PAGES )
		{
			// no listings for these
			addEntity( type, objPathURLStr, webbaseURLStr );
		}
		else
		{
			try
			{
				final AgMetaData list = getMetaDataObjectsFromURLStr( objPathURLStr );
				AgMetaData e = list.getFirstChild();
				while ( e != null )
				{
					final String objectName = e.getStringValue( "Name" );
					// skip over java forms housed in archives and template file
					if ( type == 3 ) // agents
					{
						String contentType = e.getStringValue( "Content-Type" );
						// walk the agents of package subdirs instead of upgrading the dir itself
						if ( contentType != null )
						{
							contentType = ContentType.getBasicType( contentType );
							if ( "text/x-silver-package".equals( contentType ) )
							{
								getEntitiesOfType( webbaseURLStr, type, objPathURLStr + objectName + "/" );
								e = e.getNextMetaData();
								continue;
							}
						}
					}
					else if ( objectName.equalsIgnoreCase( "_template_.html" ) )
					{
						// skip file
						e = e.getNextMetaData();
						continue;
					}
					String urlStr = objPathURLStr + objectName;
					addEntity( type, urlStr, webbaseURLStr );
					e = e.getNextMetaData();
				};
			}
			catch ( final Exception e2 )
			{
				error( e2, m_strMgr.buildMessage( 6, webbaseURLStr, null ) );
			}
		}
	}
	
	/**
	 * Run the build for the different object types.  This includes jar dirs,
	 * forms, views, agents, and pages.  
	 */
	private void build()
	{
		final Enumeration enumeration = m_entities.elements();
		if ( !enumeration.hasMoreElements() )
		{
			return;
		}

		if ( m_mustRecompile || m_recompile )
		{
			// nextEntity is always read one entity ahead of the group being examined.
			Entity nextEntity = enumeration.hasMoreElements() ? (Entity)enumeration.nextElement() : null;
			Entity entity = nextEntity;
			String webbaseURLStr = null;
			boolean build_pages = false;
			while ( entity != null )
			{
				webbaseURLStr = entity.getWebbase();
				try
				{
					final URL webbaseURL = new URL( webbaseURLStr );
					// One Builder per webbase, shared by all of that webbase's type groups.
					final Builder builder = new Builder( webbaseURL, null, m_messageHandler, null, m_ignoreErrors );
					while ( entity != null &&
						    entity.getWebbase().equals( webbaseURLStr ) )
					{
						final int type = entity.getType();
						// get all entities of the same type from the same webbase and see
						// if they needs to be built
						boolean changed = (entity.isChanged() || m_mustRecompile);
						// Consume every following entity with the same webbase and type, so one
						// build covers the whole group. This relies on m_entities being filled
						// webbase by webbase, and type by type in m_upgradeTypes order. The loop
						// leaves nextEntity on the first entity of the next group, or on null at
						// the end.
						while ( ( nextEntity = enumeration.hasMoreElements() ? (Entity)enumeration.nextElement() : null ) != null &&
								 nextEntity.getWebbase().equals( webbaseURLStr ) &&
								 nextEntity.getType() == type )
						{
							changed = ( changed || nextEntity.isChanged() );
						}

						if ( type == PAGES && changed )
						{
							build_pages = true;
						}
						// Page source is rebuilt whenever an earlier page directory group changed,
						// even if no page itself changed. This only works because PAGES is queued
						// before type 4, both in TYPE_LIST and for the -p switch. build_pages is
						// never cleared, so it also applies to later webbases.
						if ( type == 4 && build_pages ) // page source
						{
							changed = true;
						}
						// Type 0 is never queued by doWebbase. JARS and PAGES groups only feed
						// build_pages and are never built themselves.
						if ( type != 0 && type != JARS && type != PAGES && changed )
						{
							final String typeStr = getTypeName( type );
							try
							{
								displayMessage( "-------------------------------------------------------------------------------" );
								displayMessage( m_strMgr.buildMessage( 35, webbaseURLStr + typeStr, null ) );
								
								// give the builder the messagehandler so it can return
								// the results of the build.
								m_messageHandler.resetErrorWarningCounts();
								builder.resetStatus();
								
								// package names are not replaced during an upgrade
								builder.build( type, false );
								m_errCount += m_messageHandler.getErrorCount();
								m_warnCount += m_messageHandler.getWarningCount();
							}
							catch ( final Exception e )
							{
								error( e, m_strMgr.buildMessage( 7, typeStr, typeStr ) );
							}
						}
						// Continue with the entity that ended the inner loop, which starts the
						// next group.
						entity = nextEntity;
					}
				}
				catch ( final MalformedURLException e )
				{
					error( m_strMgr.buildMessage( 11, webbaseURLStr, null ) );
				}
			}
		}
	}

	private void convertNextEntity( final Enumeration enumeration )
	{
		final Entity entity = (Entity)enumeration.nextElement();
		final int type = entity.getType();
		final String name = entity.getName();
		try
		{
			final URL url = new URL( name );
			final String[] parts = AgoURLHelper.splitWebbaseURL( url );
			// Print a section header only when the type differs from the previous entity's.
			// m_lastEntityType starts at 0, which no queued entity has, so the first entity always
			// gets a header.
			if ( m_lastEntityType != type )
			{
				displayMessage( "-------------------------------------------------------------------------------" );
				displayMessage( m_strMgr.buildMessage( 27,
										               parts[0] + "/" + parts[1] + "/" + getTypeName(type), null ) );
				m_lastEntityType = type;
			}

			if ( type == JARS || type == PAGES )
			{
				try
				{
					AgMetaData list = getMetaDataObjectsFromURLStr( name );
					// Converter args are the directory URL, the write flag, the -SS switches and
					// the FDL encoding. doMetaDataURL passes only the first three, and designer
					// types pass null.
					Object[] args = new Object[4];
					args[0] = name; // store the package (page dir or jar dir)
					args[1] = Boolean.valueOf(m_writeChanges);
					args[2] = m_agSwitches;

					args[3] = m_encoding; 

					boolean somethingChanged = upgradeURLMetaData( url, list, type, args, name );
					entity.setChanged( somethingChanged );
				}
				catch ( final Exception e1 )
				{
					error( e1, m_strMgr.buildMessage( 9, name, null ) );
				}
			}
			else
			{
				boolean somethingChanged = doStrURL( name, type, null, name );
				entity.setChanged( somethingChanged );
			}
		}
		catch ( final Exception e ) // URL constructor
		{
			error( e, m_strMgr.buildMessage( 8, name, null ) );
		}
	}
	
	private void doMetaDataURL( String s )
	{
		try
		{
			final URL url = new URL( s );
			final URL serverURL = AgoURLHelper.getServerURL( url );
			if ( !checkServerUp( serverURL.toString() ) )
			{
				return;
			}
			final int type = getMetaDataTypeFromURLStr( s );
			// Only single objects can be upgraded from a metadata URL. Directories and
			// unrecognised URLs are refused.
			if ( type == 0 || type == JARS || type == PAGES )
			{
				error( m_strMgr.buildMessage( 12, s, null ) );
			}
			else
			{
				Object[] args = new Object[3];
				args[0] = s;
				args[1] = Boolean.valueOf(m_writeChanges);
				args[2] = m_agSwitches;

				doURL( url, type, args, s );
			}
		}
		catch( final Exception e )
		{
			error( e, m_strMgr.buildMessage( 8, s, null ) );
		}
	}
	
	/**
	 * Upgrade a permanent object (ie. form, view, etc).  If the object has
	 * a runonly property set then warn about old versions.  
	 *
	 * @param urlStr URL for the permanent object
	 * @param type type of metadata associated with the string
	 * @param args arguments to be passed to the type specific upgrade code
	 * @param description optional string to print out in log prior to upgrade message.
	 * @return true if something was upgraded, false for nothing
	 */
	private boolean doStrURL( String urlStr, int type, Object[] args, String description ) throws Exception
	{
		return doURL( new URL( urlStr ), type, args, description );
	}

	/**
	 * Upgrade a permanent object (ie. form, view, etc).  If the object has
	 * a runonly property set then warn about old versions.  
	 *
	 * @param u URL for the permanent object
	 * @param type type of metadata associated with the string
	 * @param args arguments to be passed to the type specific upgrade code
	 * @return true if something was upgraded, false for nothing
	 */
	private boolean doURL( URL u, int type, Object[] args, String description ) throws Exception
	{
		try
		{
			return upgradeURLMetaData( u, getMetaData( u ), type, args, description );
		}
		catch ( final AgoSecurityException e )
		{
			error( m_strMgr.getString( 15 ) );
			return false;
		}
    }

	/**
	 * Upgrade the supplied metadata and report in the log whether it changed.
	 *
	 * @param u url for metadata
	 * @param md metadata to be upgraded
	 * @param type type of metadata associated with the string
	 * @param args arguments to be passed to the type specific upgrade code
	 * @param description string to print out in log prior to upgrade message
	 * @return true if something was upgraded, false for nothing
	 */
	private boolean upgradeURLMetaData( URL u, AgMetaData md, int type, Object[] args, String description ) throws Exception
	{
		displayMessage( "-------------------------------------------------------------------------------" );
		displayMessage( m_strMgr.buildMessage( 27, description, null ) );
		final boolean mdChanged = upgradeMetaData( u, md, type, args );
		if ( mdChanged )
		{
			if ( m_writeChanges || m_forceWriteChanges )
			{
				displayMessage( "    " + m_strMgr.getString( 31 ) );
			}
			else
			{
				displayMessage( "    " + m_strMgr.getString( 32 ) );
			}
		}
		else
		{
			displayMessage( "    " + m_strMgr.getString( 33 ) );
		}
		return mdChanged;
	}

	/**
	 * Upgrade the metadata at the supplied URL, either through the type's
	 * designer or through the type's converter class.
	 *
	 * @param url url for metadata
	 * @param md metadata to be upgraded
	 * @param type type of metadata associated with the string
	 * @param args arguments to be passed to the type specific upgrade code
	 * @return true if something was upgraded, false for nothing
	 */
	private boolean upgradeMetaData( URL url,
									 AgMetaData md,
									 int type,
									 Object[] args) throws Exception
	{
        boolean result = false;
		URL webbaseURL = AgoURLHelper.getWebbaseURL( url );
		String itemPath = webbaseURL.toString();
		String item = AgoURLHelper.getUrlName( url );
		int currentMetaDataVer = 0;

		String designerClassName = null;

		AgMetaData tmpMeta = md;
		if ( (m_dumpMetaData & DUMP_UNCONVERTED) != 0 )
		{
			String contents;
			if ( tmpMeta != null )
			{
				AgByteBuffer buffer = MetaDataStreamer.toByteBuffer( tmpMeta, null, 65536 );
				contents = buffer.toString();
			}
			else
			{
				contents = m_strMgr.getString( 28 );
			}
			displayMessage( m_strMgr.buildMessage( 29, url.toString(), null ) );
			displayMessage( contents );
		}

		// set up for designer processing if needed
		if ( type == 1 ) // forms
		{
			designerClassName = "com.syrorio.des.ui.formdesigner.AgsFormDesigner";
			currentMetaDataVer = FormConverter.CURRENT_VERSION;
		}
		else if ( type == 2 ) // views
		{
			designerClassName = "com.syrorio.des.ui.viewdesigner.AgsViewDesigner";
			currentMetaDataVer = ViewConverter.CURRENT_VERSION;
		}
		else if ( type == 3 ) // agents
		{
			// Agents are opened from their own directory rather than the webbase root.
			itemPath = AgoURLHelper.getUrlDirectory( url );
			designerClassName = "com.syrorio.des.ui.agentdesigner.AgsAgentDesigner";
			currentMetaDataVer = AgentConverter.CURRENT_VERSION;
		}
		else if ( type == 4 ) // page source
		{
			designerClassName =  "com.syrorio.des.ui.pagedesigner.AgsPageDesigner";
			currentMetaDataVer = PageConverter.CURRENT_VERSION;
		}
		else if ( type == JARS )
		{
			currentMetaDataVer = JarDirConverter.CURRENT_VERSION;
		}
		else if ( type == PAGES )
		{
			currentMetaDataVer = PageDirConverter.CURRENT_VERSION;
		}

		// RunOnly objects are never converted or saved. They only get a warning when their
		// metadata version is below the current version for their type.
		if ( tmpMeta != null &&
			 tmpMeta.getBooleanValue( "RunOnly", false ) )
		{
			// show warning if less then the version we are expected
			if ( MDHelper.getMetaDataVersion( tmpMeta ) < currentMetaDataVer )
			{
				warning( m_strMgr.buildMessage( 19, url.toString(), null ) );
			}
		}
		else
		{
			// Counts are reset before the upgrade and added in finally, so each object's errors
			// and warnings reach the totals once, even when the upgrade throws.
			try
			{
				// clear the last error and warning count
				m_messageHandler.resetErrorWarningCounts();
				// Forms, views, agents and page source are upgraded by launching their designer
				// without a console. JARS and PAGES have no designer, so they go through
				// MDConverter with the class taken from converterClasses.
				if ( designerClassName != null )
				{
					// Every -SS switch in m_agSwitches already ends with a space, so the string
					// can be prefixed directly.
					m_designer = (AgsDesigner)AgaApplication.app().launch( designerClassName,
														 ( m_agSwitches + "-h -SS_NOCONSOLE " + itemPath + " " + item ),
														 m_messageHandler );

					// see if something was upgraded
					result = m_designer.getMetaDataUpgradeStatus();
					// Save when the designer upgraded something and writing is on, or always under
					// -W, even if nothing changed.
					if ( ( result &&
						 m_writeChanges ) ||
						 m_forceWriteChanges )
					{
						try
						{
							m_designer.doSaveWithOptionalCompile( false );
						}
						catch ( Exception e )
						{
							// Close the designer before rethrowing so a failed save does not leave
							// it open. The finally block still adds the counts.
							m_designer.quitDesigner();
							throw e;
						}
					}
					
					m_designer.quitDesigner();
				}
				else
				{
					result = MDConverter.upgrade( md,
												  converterClasses[getTypeIndex(type)],
												  args,
												  m_messageHandler );
				}
			}
			finally
			{
				// add on any errors and warnings that we ran into
				m_errCount += m_messageHandler.getErrorCount();
				m_warnCount += m_messageHandler.getWarningCount();
			}
		}

		if ( (m_dumpMetaData & DUMP_CONVERTED) != 0 )
		{
			// Re-read without the cache, because the copy cached by getMetaData is the one from
			// before conversion. If the designer did the work under -w, nothing was saved, so
			// there is nothing new to show.
			if ( m_writeChanges || designerClassName == null )
			{
				tmpMeta = getMetaDataBypassCache( url );
				AgByteBuffer buffer = MetaDataStreamer.toByteBuffer( tmpMeta, null, 65536 );
				String contents = buffer.toString();
				displayMessage( m_strMgr.buildMessage( 30, url.toString(), null ) );
				displayMessage( contents );
			}
			else
			{
				// give them a clue why it may not be there
				displayMessage( "AgMetaData converted by designer and not available to SilverUpgradeApp due to -w switch." );
			}
		}
		return result;
	}

	// cache retrieved meta to avoid retrieving multiple time
	private AgMetaData getMetaData( URL u )
			throws MalformedMetaDataException, AgoException, IOException
	{
		// Only the most recent URL is cached. Asking again for the same URL returns the same
		// object without fetching it again.
		if ( !u.equals( m_lastURL ) )
		{
			m_lastMeta = getMetaDataBypassCache( u );
			m_lastURL = u;
		}

		return m_lastMeta;
	}

	private AgMetaData getMetaDataBypassCache( URL u )
				throws MalformedMetaDataException, AgoException, IOException
	{
		AgMetaData meta = null;
		// an object answers with its metadata when asked for it with an access mode
		u = new URL( u + "?accessMode=binary" );
		try
		{
			meta = MetaDataParser.fromURL( u );
		}
		catch ( final AgoSecurityException se )
		{
			// After a security failure, log in and try exactly once more. The login result is
			// ignored, so a second failure propagates to the caller.
			doLogin( u );
			meta = MetaDataParser.fromURL( u );
		}
		return meta;
	}

	// get the list of webbases from the root URL
	private AgMetaData getDatabasesListMetaData( String server )
			throws MalformedMetaDataException, AgoException, IOException, MalformedURLException
	{
		return getMetaDataObjectsFromURLStr( server + "/SilverStream/Meta/Webbases/" );
	}

	private AgMetaData getMetaDataObjectsFromURLStr( String url )
			throws MalformedURLException, MalformedMetaDataException, AgoException, IOException
	{
		// a directory answers with its listing as metadata when asked for it
		return getMetaDataObjectsFromURL( new URL( url + "?accessMode=binary" ) );
	}

	private AgMetaData getMetaDataObjectsFromURL( URL url )
			throws MalformedMetaDataException, AgoException, IOException
	{
		AgMetaData list = new AgMetaData();
		try
		{
			MetaDataParser.fromURL( url, list );
		}
		catch( final AgoSecurityException e )
		{
			// Same single retry after a login as in getMetaDataBypassCache.
			doLogin( url );
			MetaDataParser.fromURL( url, list );
		}
		return list;
	}
	// decide what type of data this URL represents
	private int getMetaDataTypeFromURLStr( String urlStr )
	{
		int type = 0;

		final String s = urlStr.toLowerCase();
		// The URL is lowercased, and each check requires the pattern after position 0. The first
		// match wins, and an unmatched URL gives 0.
		if ( s.indexOf( "/meta/forms/" ) > 0 )
		{
			type = 1; // forms
		}
		else if ( s.indexOf( "/meta/views/" ) > 0 )
		{
			type = 2; // views
		}
		else if ( s.indexOf( "/pages/" ) > 0 )
		{
			// A URL ending in /pages/ is a page directory; anything below it is page source.
			if ( s.endsWith( "/pages/" ) )
			{
				type = PAGES;
			}
			else
			{
				type = 4; // page source
			}
		}
		else if ( s.indexOf( "/meta/agents/types/" ) > 0 )
		{
			type = 3; // agents
		}
		else if ( s.indexOf( "/objectstore/classes/jars/" ) > 0 )
		{
			type = JARS;
		}

		return type;
	}

	/**
	 * Maps a type code to its slot in TYPE_LIST, which is also its slot in converterClasses and
	 * PATH_LIST, so the three arrays must stay in the same order. For example, PAGES is slot 4,
	 * which selects PageDirConverter and SilverStream/Pages/. Callers pass only codes listed in
	 * TYPE_LIST.
	 */
	private int getTypeIndex( final int type )
	{
		for ( int i = 0; i < TYPE_LIST.length; i++ )
		{
			if ( TYPE_LIST[i] == type )
			{
				return i;
			}
		}

		Assert.condition( "Unknown type " + type );
		return UNKNOWN;
	}

	private void doFileSystem( String s )
	{
		final File f = new File(s);
		// Anything that is not a directory is reported and the process exits.
		if ( !f.isDirectory() )
		{
			error( m_strMgr.buildMessage( 13, s, null ) );
			System.exit(-1);
		}
		
		doDirectory( f );
	}
	
	/**
	 * Files in a directory are handled before its subdirectories. Only names ending in .fdl, in
	 * any case, are upgraded, and always as forms.
	 */
	private void doDirectory( final File d )
	{
		// process the files first, then recurse into the subdirectories
		final String[] files = d.list();
		for ( int i = 0; i < files.length; i++ )
		{
			File f = new File( d, files[i] );
			if ( !f.isDirectory() )
			{
				final String fs = f.toString();
				final String s = fs.substring(fs.lastIndexOf('.')+1);
				if ( s.equalsIgnoreCase("fdl") )
				{
					final URL fu = AGC.buildUrlFromFile( f );
					if ( fu == null )
					{
						error( m_strMgr.buildMessage( 14, f.toString(), null ) );
					}
					else
					{
						try
						{
							doURL( fu, 1, null, fs ); // forms; null -> no args 
						}
						catch ( final Exception e )
						{
							error( e, m_strMgr.buildMessage( 8, f.toString(), null ) );
						}
					}
				}
			}
		}
		
		for ( int i = 0; i < files.length; i++ )
		{
			File f = new File( d, files[i] );
			if ( f.isDirectory() )
			{
				doDirectory( f );
			}
		}
	}
	
	private void shutdownServer()
	{
		// m_serverName is only set in server mode, so -s and -m runs never request a shutdown.
		if ( m_serverName != null )
		{
			displayMessage( m_strMgr.buildMessage( 36, m_serverName, null ) );
			try
			{
				final String ambryAdministration =
					AGC.getStringFromIni( "com.syrorio.srv.ambry.Location.Admin",
								 		  "SilverStream/Administration" );
				final URL url = new URL( m_serverName + "/" + ambryAdministration + "?action=shutdown" );
				// just send something in case this URL needs info
				final InputStream dummy = new StringBufferInputStream( " " );
				AgoUpload.put( url, dummy, "text/plain", 1 );
			}
			catch ( final Exception e )
			{
				error( e, m_strMgr.buildMessage( 10, m_serverName, null ) );
			}
		}
	}

	private void error( final Exception e, final String msg )
	{
		error( msg );
		if ( m_messageHandler != null )
		{
			m_messageHandler.displayError( e );
		}
		else
		{
			System.err.println( e );
		}
	}

	/**
	 * Before the message handler exists, messages go to System.err. The error count grows either
	 * way.
	 */
	private void error( final String msg )
	{
		if ( m_messageHandler != null )
		{
			m_messageHandler.displayError( msg );
		}
		else
		{
			System.err.println( m_strMgr.buildMessage( 24, msg, null ) );
		}
		m_errCount++;
	}

	private void warning( final Exception e, final String msg )
	{
		warning( msg );
		if ( m_messageHandler != null )
		{
			m_messageHandler.displayWarning( e );
		}
		else
		{
			System.err.println( e );
		}
	}

	/**
	 * Same fallback as error, counting warnings.
	 */
	private void warning( final String msg )
	{
		if ( m_messageHandler != null )
		{
			m_messageHandler.displayWarning( msg );
		}
		else
		{
			System.err.println( m_strMgr.buildMessage( 25, msg, null ) );
		}
		m_warnCount++;
	}
	
    //
    // message mgr for this class
    //
    AgoRsrcMgr m_strMgr = MDUpgradeStrs.getIC();

	/**
	 * Filled webbase by webbase, and type by type within each webbase; build() depends on this
	 * grouping.
	 */
	private Vector m_entities = new Vector();
	private int m_lastEntityType;
	
	// milliseconds
	private int m_timerDelay = 250;

	private AgoCmdLine m_cmdLine;
	private String m_agSwitches = "";
	
	// what type of encoding for fdl file
	private String m_encoding;

	// type of source
	private boolean m_metaDataURL;
	private boolean m_fileSysRoot;

	private String m_serverName;
	private boolean m_doServer;

	// what to build
	private boolean m_writeChanges = true;
	private boolean m_forceWriteChanges;
	private boolean m_recompile = true;
	private boolean m_mustRecompile;
	private boolean m_ignoreErrors = false;


	// add up counts from MessageHandler
	private int m_errCount;
	private int m_warnCount;

	// output the metadata flags
	private static final int DUMP_UNCONVERTED = 1;
	private static final int DUMP_CONVERTED = 2;
	private int m_dumpMetaData = 0;

	// shutdown the server
	private boolean m_shutdown;

	// log file name and object for writing to it
	private String m_logFile;
	private PrintWriter m_logOut;

	private boolean m_testing;
	
	// for designer based conversions
	private AgsDesigner m_designer;
	private MessageHandler m_messageHandler;

	// for non-designer based conversions
	private URL m_lastURL;
	private AgMetaData m_lastMeta;

	// catch everything
	private static final int UNKNOWN = -1;

	// jar dirs
	private static final int JARS = -2;

	// page dirs
	private static final int PAGES = -3;

	// order these is the default order to upgrade:
	// jar dirs, views, forms, agents, page dirs, page source
	private static int[] TYPE_LIST = { JARS,
									 2,
									 1,
									 3,
									 PAGES,
									 4 };

	// the actual classes
	private static String[] converterClasses =
		{ "com.syrorio.des.impl.jardirconverter.JarDirConverter",
		  "com.syrorio.des.impl.viewconverter.ViewConverter",
		  "com.syrorio.des.impl.formconverter.FormConverter",
		  "com.syrorio.des.impl.agentconverter.AgentConverter",
		  "com.syrorio.des.impl.pagedirconverter.PageDirConverter",
		  "com.syrorio.des.impl.pageconverter.PageConverter"
		};

	// the colls to get the entities to be converted
	private static String[] PATH_LIST =
		{ "SilverStream/Classes/Jars/",
		  "SilverStream/Meta/Views/",
		  "SilverStream/Meta/Forms/",
		  "SilverStream/Meta/Agents/Types/",
		  "SilverStream/Pages/",
		  "SilverStream/Pages/"
		};

	//  which types to upgrade
	private int[] m_upgradeTypes = new int[TYPE_LIST.length];
	
	/**
	 * With the one-second sleep, about ten seconds of retries.
	 */
	private static final int TRY_COUNT_MAX = 10;
	
	/**
	 * SHORT date and time in the default zone, used for the log header and footer.
	 */
	private static DateFormat m_dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
	static
	{
		m_dateFormat.setTimeZone( TimeZone.getDefault() );
	}
}
