/*
 * Loads, starts and stops the deployable objects stored in a database, and connects their trigger
 * metadata to the server's event sources. Each database-wide routine gets agent SIDs from
 * AgentTable, resolves each SID to a URL and then to a resource under the database root, and acts
 * on the resource by its runtime type. When one entry fails, it is logged and the loop continues.
 * Trigger handling runs through a flat Vector built by getTriggers, which addTriggers,
 * removeTriggers and dumpTriggers must read back in the same order.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.srv.agents.AgentTable;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiMailAccount;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.management.AgiStateManagement;
import com.syrorio.srv.resources.AgAgentResource;
import com.syrorio.srv.resources.AgEarResource;
import com.syrorio.srv.resources.AgEjbJarResource;
import com.syrorio.srv.resources.AgFileResource;
import com.syrorio.srv.resources.AgRARResource;
import com.syrorio.srv.resources.AgWarResource;
import com.syrorio.srv.resources.HTTPResource;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class PvBusinessObject
{
	/**
	 * Gates every dp message. It is false by default, so no debug output appears until something
	 * sets this package-visible flag.
	 */
	static boolean m_debug=false;
	//
	// Business object resources found in the database are initialized
	// in this class.
	//

	/**
	 * Instantiate all business objects from this database.
	 *
	 * @param wb			database to search.
	 */
	public static void 	initializeBusObjs( AmbryWebbase wb )
	{
		// Makes two full sweeps over the same SIDs. The first registers agent triggers,
		// initializes EJB jars and gives EARs their first-pass init, so the second sweep
		// initializes WARs and finishes EARs only after every jar in the database has been
		// processed.
		initializeBusObjs( wb, false );
		initializeBusObjs( wb, true );
	}

	/**
	 * Instantiate all business objects from this database.
	 *
	 * @param wb			database to search.
	 */
	private static void initializeBusObjs( AmbryWebbase wb, boolean pass2 )
	{
		Enumeration	sids = AgentTable.enumerateAgents( wb );
		// Declared outside the loop so the catch block can name the failing entry; while it is
		// still null, the SID is printed instead.
		String url=null; // to protect exception
		while(sids.hasMoreElements() )
		{
			Integer sid = (Integer)sids.nextElement();
			try
			{
				url = wb.getURLForSID( sid, false );
				// A SID with no URL is reported and skipped rather than treated as a failure.
				if (url==null)
				{
					System.out.println("initializeBusObjs: Could not get url for Business Object sid " +sid+" from db: "+wb.getDBName() );
					continue;
				}
				// The URL is resolved relative to the database root resource. The cast to
				// AgFileResource sends a resource of any other type to the catch block below.
				HTTPResource root = (HTTPResource)wb.getRootResource();
				AgFileResource rsrc = (AgFileResource)
				HTTPResource.lookupResource( root, url );
				
				{
					AgiSession session = rsrc.getServer().getSession();
					InputStream in = rsrc.getContent( session);
					// The stored content is parsed into metadata once per pass, and every branch
					// below receives it.
					AgMetaData meta = MetaDataParser.fromStreamNE( in );
					in.close();
					
					// A resource that matches no branch in the current pass is read but otherwise
					// left untouched.
					if(pass2)
					{
						if(rsrc instanceof AgWarResource)
						{
							((AgWarResource)rsrc).initWar( meta );
						}
						else if(rsrc instanceof AgEarResource)
						{
							((AgEarResource)rsrc).initResource( meta, pass2 );
						}
					}
					else
					{
						// For agents, only their active triggers are registered, through register,
						// using the session of the server behind the database root rather than the
						// resource's own server.
						if( rsrc instanceof AgAgentResource )
						{
							httpd d = (httpd)((HTTPResource)wb.getRootResource()).getServer();
							register( meta, wb.getDBName(), d.getSession() );
						}
						else if(rsrc instanceof AgEjbJarResource)
						{
							((AgEjbJarResource)rsrc).initEJB( meta );
						}
						else if(rsrc instanceof AgEarResource)
						{
							((AgEarResource)rsrc).initResource( meta, pass2 );
						}
					}
				}
			}
			catch( Throwable x )
			{
				// Catching Throwable keeps one broken entry from stopping the sweep. The message
				// names the entry by its URL, or by its SID when no URL was obtained.
				if ( url == null )
					url = sid.toString();
				// Both directory prefixes come from ini settings with built-in defaults, and they
				// are used only to shorten the logged name.
				String agentdir =
					AGC.getStringFromIni( "com.syrorio.srv.ambry.Location.Agents",
						"SilverStream/Meta/Agents/Types/" );
				String jardir = AGC.getStringFromIni(
					"com.syrorio.srv.ambry.Location.JarObjects",
					"SilverStream/Objectstore/Jars/" );

				if ( url.startsWith( agentdir ) )
				{
					// Strips the agent prefix, so a URL made of that prefix plus Orders is logged
					// as Orders.
					String busObjName = url.substring( agentdir.length() );
					System.out.println( "initializeBusObjs: Could not instantiate business object \"" +
						busObjName + "\" in db " + wb.getDBName() + ": " );
				}
				else if ( url.startsWith( jardir ) )
				{
					// remove leading path and convert slashes to dots.
					String busObjName = url.substring( jardir.length() ).replace('/','.');
					// For example, a URL made of the jar prefix plus x/y/Z.jar is logged as
					// x.y.Z.jar.
					System.out.println( "initializeBusObjs: Could not initialize resources in EJB JAR / WAR \"" +
						busObjName + "\" in db " + wb.getDBName() + ": " );
				}
				else
				{
					System.out.println( "initializeBusObjs: Could not instantiate object \"" +
						url + "\" in db " + wb.getDBName() + ": " );
				}

				x.printStackTrace();
			}
		}
	}

	public static void 	initializeResourceAdapters( AmbryWebbase wb )
	{
		// Only SIDs of the RAR kind are enumerated, and only adapters that report themselves as
		// standalone are started.
		Enumeration	sids = AgentTable.enumerateAgents( wb, "RAR" );
		String url=null; // to protect exception
		while(sids.hasMoreElements() )
		{
			Integer sid = (Integer)sids.nextElement();
			try
			{
				url = wb.getURLForSID( sid, false );
				if (url==null)
				{
					System.out.println("initializeResourceAdapter: Could not get url for resource adapter sid " +sid+" from db: "+wb.getDBName() );
					continue;
				}
				HTTPResource root = (HTTPResource)wb.getRootResource();
				AgFileResource rsrc = (AgFileResource)
				HTTPResource.lookupResource( root, url );
				
				// A resource of another type throws ClassCastException here, which the catch block
				// reports like any other failure.
				AgRARResource rar = (AgRARResource)rsrc;
				if(rar.isStandalone())
					rar.start();
			}
			catch( Throwable x )
			{
				if ( url == null )
					url = sid.toString();
					
				System.out.println( "initializeResourceAdapters: Could not instantiate object \"" +
						url + "\" in db " + wb.getDBName() + ": " );

				x.printStackTrace();
			}
		}
	}

	/**
	 * Stop all business objects in this database.
	 *
	 * @param wb			database to search.
	 */
	public static void stopApplications( AmbryWebbase wb )
	{
		// Every SID is visited, but only resources implementing AgiStateManagement are stopped;
		// others are skipped without a message, and a failing stop is logged before the loop moves
		// on.
		Enumeration sids = AgentTable.enumerateAgents( wb );
		String url=null; // to protect exception
		while(sids.hasMoreElements() )
		{
			Integer sid = (Integer)sids.nextElement();
			try
			{
				url = wb.getURLForSID( sid, false );
				if (url==null)
				{
					System.out.println("stopApplications: Could not get URL for business object sid " +sid+" from db: "+wb.getDBName() );

					continue;
				}
				HTTPResource root = (HTTPResource)wb.getRootResource();
				AgFileResource resource =  (AgFileResource)
					HTTPResource.lookupResource( root, url );
	
				{
					if ( resource instanceof AgiStateManagement )
					((AgiStateManagement)resource).stop();
				}
			}
			catch( Throwable x )
			{
				if ( url == null )
					url = sid.toString();

				System.out.println( "stopApplications: Could not stop applications at " +
					url + " in db " + wb.getDBName() + ": " );

				x.printStackTrace();
			}

		}
	}
	/**
	 * Returns the listeners for each object class as a metadata structure.
	 *
	 * @param server			the container for the databases
	 * @param name			triggertype like AgiTableListener;
	 * @param dbName			databases from which to list all triggers. Also optionally used in combination with arg
	 * @param arg				optional name of AgiTable (if name is AgiTableListener) or AgiMailAccount (if name is AgiMailListener)
	 */
	public static AgMetaData getListeners(AgiServer server, String name, String dbName, String arg)throws IllegalArgumentException
	{
		AgMetaData meta = null;
		// Data-source listings return at once. A null arg lists every listener for dbName; an arg
		// equal to updatable, in any letter case, selects the updatable listing, and any other arg
		// selects the non-updatable one.
		if("AgiDataSourceListener".equals(name))
		{
			AgiDataSourceEventProducer dsp=server.getDataSourceEventProducer();
			if(arg==null)
				return dsp.listAsMeta(dbName);
			return dsp.listAsMeta(dbName,("updatable".equalsIgnoreCase(arg)));
		}
		// Each remaining name maps to the producer that holds its listeners; an unrecognized name
		// matches no branch and yields null.
		if("AgiScheduledListener".equals(name))
		{
			meta = server.getScheduler().listAsMeta(dbName);
		}
		else if("AgiServerListener".equals(name))
		{
			meta = server.listAsMeta(dbName);
		}
		else if("AgiInvokedListener".equals(name))
		{
			meta = server.getInvoker().listAsMeta(dbName);
		}
		else if("AgiHttpListener".equals(name) || "Servlet".equals(name))
		{
			meta = server.getServletInvoker().listAsMeta(dbName);
		}
		else if("AgiClusterListener".equals(name))
		{
			meta = server.getClusterProducer().listAsMeta(dbName);
		}
		else if("AgiMailListener".equals(name))
		{
			// Mail listings need an account name in arg; without one the result stays null.
			if(arg!=null)
				meta=server.getMailAccount(arg).listAsMeta(dbName);
		}
		else if("AgiTableListener".equals(name))
		{
			// Table listings need both the database name and a table name in arg; if either is
			// missing, null is returned.
			if(arg!=null && dbName!=null)
			{
				meta=server.getDatabase(dbName).getTable(arg).listAsMeta(dbName);
			}
		}
		
		return meta;
	}
	
	/**
	 * Parse metadata and return all of the active triggers in a Vector.
	 *
	 * @param meta			the metadata of the agent we're processing
	 */
	public static Vector getTriggers(AgMetaData meta)
	{
		// Returns null, not an empty Vector, both for null metadata and when no child trigger is
		// active.
		if(meta==null)
			return null;
			
		Vector result=null;
		// Walks only the direct children of meta. Children of any other type are ignored, and a
		// missing Active value counts as inactive.
		for(AgMetaData child=meta.getFirstChild();child!=null;child=child.getNextMetaData())
		{
			if( child.getType().equals("TRIGGER") )
			{
				String name = child.getStringValue( "Name" );
				boolean active = child.getBooleanValue( "Active",false );
				if(active)
				{
					if(result==null)
						result=new Vector(10);
					// Layout example: an active table trigger on Orders followed by an active
					// server trigger gives [AgiTableListener, Orders, AgiServerListener]. A mail
					// trigger adds its PopUser, and a scheduled trigger adds three values: the
					// schedule array, the start date and the stop date.
					result.addElement(name);
			
					if(name.equals("AgiTableListener"))
						result.addElement(child.getStringValue("TableName"));
			        
					if(name.equals("AgiMailListener"))
						result.addElement(child.getStringValue("PopUser"));
			    
					if(name.equals("AgiScheduledListener"))
					{
						result.addElement(child.getStringArrayValue("Schedule"));
						result.addElement(child.getStringValue("StartDate"));
						result.addElement(child.getStringValue("StopDate"));
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Use the triggers Vector to remove listeners.
	 *
	 * @param triggers		the vector of triggers we're going to remove
	 *
	 * @param server			the container for the databases
	 * @param cName			the Class name of the listener
	 * @param dbName			the database the listener will be registered for
	 */
	public static void removeTriggers(Vector triggers, AgiServer server, String cName, String dbName)
	{
		// Any null argument makes this call a no-op.
		if(triggers==null || cName==null || dbName==null)
			return;
	        
		dp("removing Triggers");
		
		Enumeration enumeration = triggers.elements();
		while( enumeration.hasMoreElements() )
		{
			Object o=enumeration.nextElement();
			if( "AgiScheduledListener".equals( o ) )
			{
				dp("Removing a scheduled listener");
				// The scheduled values are read only to move past them, because the scheduler
				// removes listeners by class name and database alone.
				String[] schedule=(String[])enumeration.nextElement();
				String startDate=(String)enumeration.nextElement();
				String stopDate=(String)enumeration.nextElement();
				
				server.getScheduler().removeListener(cName,dbName);				
			}
			else if( "AgiMailListener".equals( o ) )
			{
				String mailUser=(String)enumeration.nextElement();
				dp("Removing a mail listener for "+mailUser);
	        
				// A missing mail account, database or table is skipped, so removing a trigger
				// whose target no longer exists does nothing.
				AgiMailAccount m=server.getMailAccount(mailUser);
				if(m!=null)
					m.removeListener(cName,dbName);				
			}	
			else if( "AgiTableListener".equals( o ) )
			{
				String table=(String)enumeration.nextElement();
				dp("Removing a table listener for "+table);
	        
				AgiDatabase dbp=server.getDatabase(dbName);
				AgiTable t=dbp==null?null:dbp.getTable(table);
				if(t!=null)
					t.removeListener(cName,dbName);				
			}	
			else if( "AgiServerListener".equals( o ) )
			{ 
				dp("Removing a server listener");
				
				server.removeListener(cName, dbName); 
			}	
			else if( "AgiInvokedListener".equals( o ) )
			{ 
				dp("Removing an invoked listener");
				server.getInvoker().removeListener(cName, dbName); 
			}	
			else if( "AgiDataSourceListener".equals( o ) )
			{ 
				dp("Removing a data source listener");
				server.getDataSourceEventProducer().removeListener(cName, dbName); 
			}	
			else if( "AgiHttpListener".equals( o ) || "Servlet".equals( o ) )
			{ 
				dp("Removing a servlet listener");
				server.getServletInvoker().removeListener(cName, dbName); 
			}	
			else if( "AgiClusterListener".equals( o ) )
			{ 
				dp("Removing a cluster listener");
				server.getClusterProducer().removeListener(cName, dbName); 
			}	
			else
				dp("Removing an unknown trigger: "+o);
			}
	}
	
	
	/**
	 * Use the triggers Vector to add listeners.
	 *
	 * @param triggers		the vector of triggers we're going to add
	 * @param name			the Class name of the listener
	 * @param db			the database the listener will be registered for
	 * @param persistent	   yes or no for persistent 
	 * @param server			the container for the databases
	 */
	private static void addTriggers(Vector triggers, String name, String db, boolean persistent, AgiServer server)
	{
		// Uses the same null guard and element layout as removeTriggers. Each listener is added
		// with the persistent flag, and scheduled triggers pass their schedule and date range to
		// the scheduler.
		if(triggers==null || name==null || db==null)
			return;
			
		dp("adding Triggers");
		
		Enumeration enumeration = triggers.elements();
		while( enumeration.hasMoreElements() )
		{
			Object o=enumeration.nextElement();
			if( "AgiScheduledListener".equals( o ) )
			{
				dp("That's a scheduled listener");
				String[] schedule=(String[])enumeration.nextElement();
				String startDate=(String)enumeration.nextElement();
				String stopDate=(String)enumeration.nextElement();
				
				server.getScheduler().addScheduledListener(name,db, persistent, schedule,startDate,stopDate);				
			}
			else if( "AgiMailListener".equals( o ) )
			{
				String mailUser=(String)enumeration.nextElement();
				dp("That's a mail listener for "+mailUser);
	        
				AgiMailAccount m=server.getMailAccount(mailUser);
				if(m!=null)
					m.addListener(name,db,persistent);				
			}	
			else if( "AgiTableListener".equals( o ) )
			{
				String table=(String)enumeration.nextElement();
				dp("That's a table listener for "+table);
	        
				// Nothing is added when the database or the table is not found.
				AgiDatabase dbp=server.getDatabase(db);
				if(dbp!=null)
				{
					AgiTable t=dbp.getTable(table);
					if(t!=null)
						t.addListener(name,db,persistent);				
				}
			}	
			else if( "AgiServerListener".equals( o ) )
			{ 
				dp("That's a server listener");
				
				server.addListener(name, db, persistent ); 
			}	
			else if( "AgiInvokedListener".equals( o ) )
			{ 
				dp("That's an invoked listener");
				server.getInvoker().addListener(name, db, persistent); 
			}	
			else if( "AgiDataSourceListener".equals( o ) )
			{ 
				dp("That's a data source listener");
				server.getDataSourceEventProducer().addListener(name, db, persistent); 
			}	
			else if( "AgiHttpListener".equals( o ) || "Servlet".equals( o ) )
			{ 
				dp("That's a servlet listener");
				server.getServletInvoker().addListener(name, db, persistent); 
			}	
			else if( "AgiClusterListener".equals( o ) )
			{ 
				dp("That's a cluster listener");
				server.getClusterProducer().addListener(name, db, persistent); 
			}	
			else
				dp("Tried adding an unknown trigger: "+o);
			}
	}

	public static void register( AgMetaData meta,String db, AgiSession session )
	{
		// A missing ClassName gives null, which makes addTriggers return without adding anything.
		// Active defaults to true and Persistent to false, so metadata without those keys
		// registers non-persistent listeners.
		String name 		= meta.getStringValue( "ClassName", null );
		boolean persistent 	= meta.getBooleanValue( "Persistent",false);
		boolean enabled 	= meta.getBooleanValue( "Active", true );
		if ( enabled )
		{
			// Only active trigger entries reach addTriggers, so an agent with none adds no
			// listeners.
			Vector newTriggers = getTriggers( meta );
			if ( newTriggers != null )
			{
				PvBusinessObject.addTriggers( newTriggers, name, db, persistent, session.getAgiServer() );
			}
		}
	}
	
	
	/**
	 * Allows us to have internal debug messages with a single flag.
	 *
	 * @param msg			the debug message
	 */
	private static void dp(String msg)
	{
		if(m_debug)
		{
			System.out.println(msg);
		}
	}
	
	
	/**
	 * Walks the same layout as removeTriggers, consuming the extra values of scheduled, mail and
	 * table entries so the next name is read correctly. All output goes through dp, so nothing
	 * prints unless m_debug is set.
	 */
	public static void dumpTriggers(Vector triggers)
	{
		if(triggers==null)
		{
			dp("triggers are null");
			return;
		}

		dp("triggers are: ");
		Enumeration enumeration = triggers.elements();
		while( enumeration.hasMoreElements() )
		{
			Object o=enumeration.nextElement();
			if( "AgiScheduledListener".equals( o ) )
			{
				String[] schedule=(String[])enumeration.nextElement();
				String startDate=(String)enumeration.nextElement();
				String stopDate=(String)enumeration.nextElement();
				dp("Scheduled");
			}
			else if( "AgiMailListener".equals( o ) )
			{
				String mailUser=(String)enumeration.nextElement();
				dp("Mail for "+mailUser);
			}	
			else if( "AgiTableListener".equals( o ) )
			{
				String table=(String)enumeration.nextElement();
				dp("Table for "+table);
			}	
			else if( "AgiServerListener".equals( o ) )
			{ 
				dp("Server");
			}	
			else if( "AgiInvokedListener".equals( o ) )
			{ 
				dp("Invoked");
			}	
			else if( "AgiUserContentListener".equals( o ) )
			{ 
				dp("UserContent");
			}	
			else if( "AgiDataSourceListener".equals( o ) )
			{ 
				dp("DataSource");
			}	
			else if( "AgiHttpListener".equals( o ) || "Servlet".equals( o ) )
			{ 
				dp("Servlet");
			}	
			else if( "AgiClusterListener".equals( o ) )
			{ 
				dp("Cluster");
			}	
			else
				dp("Unknown");
		}
	}
}
