package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgoBusObjHolderStats;
import com.syrorio.srv.api.AgoBusObjsStats;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to manage entries in class/object cache. 
 */

public class ObjectHolder {

	/**
	 * Statistics for each database using this holder.
	 * Key is the db name.
	 * Value is the AgiStatistics object  for that dbname.
	 */
	public Hashtable			m_stats;

	protected Vector				m_objects;
	protected String				m_name = "";
	static private Vector			m_holders;
	static private ObjectHolderEntryFactory m_factory = null;	
	static  {

		//Get Factory
		Class factoryClass = null;
		try {
			// The factory class is loaded by name, so it needs a public no-argument constructor.
			// If loading fails, the error is printed and m_factory stays null.
			factoryClass = Class.forName( "com.syrorio.srv.busobj.PvObjectHolderEntryFactory");
			m_factory = (ObjectHolderEntryFactory) factoryClass.newInstance();

		} catch (Exception e) {
			System.out.println("Unable to instatiate object holder factory: " + e);
		}
		
		//Create a list to manage the other lists
		m_holders = new Vector(61);
	}

	public ObjectHolder( String name ) {
		this(name, 30);
		m_stats = new Hashtable();
	}

	public ObjectHolder(String name, int initialCapacity) {
		m_objects = new Vector(initialCapacity);
		m_name = name;
		// Every holder registers itself in the shared static list. Nothing in this class ever
		// removes it.
		m_holders.addElement(this);
		m_stats = new Hashtable();
	}
	
	static public Enumeration holders() {
		return m_holders.elements();
	}
	
	/**
	 * Lock order is m_holders, then each holder's m_objects, then its m_stats.
	 */
	static public void removeDatabaseFromAllHolders(String db) {
		synchronized(m_holders) {
			Enumeration enumHolders = m_holders.elements();
			while(enumHolders.hasMoreElements()) {
				ObjectHolder list = (ObjectHolder)enumHolders.nextElement();
				list.removeDatabase(db);
 			}
		}
	}
	
	/**
	 * Results are keyed by holder name, so a later holder with the same name overwrites an earlier
	 * one. Holders with no matching entry add nothing.
	 */
	static public void getObjectAgiStatistics(String name, String dbname, Hashtable outStatistics) {
		synchronized(m_holders) {
			Enumeration enumHolders = m_holders.elements();
			while(enumHolders.hasMoreElements()) {
				ObjectHolder list = (ObjectHolder)enumHolders.nextElement();
				AgiStatistics s = list.getAgiStatistics(name, dbname);
				if (null != s)
					outStatistics.put(list.m_name, s);
 			}
		}
	}
//-----------------------------------------------------------------------
//	public methods
//-----------------------------------------------------------------------				
	public Enumeration elements() {
		return ((Vector)m_objects.clone()).elements();
	}

	public int size() {
		return m_objects.size();
	}

	/**
	 * The per-database statistics are created before the entry is added. The private add skips
	 * them if removeDatabase has dropped them meanwhile.
	 */
	public boolean add( String name, String dbname, boolean persistent ) {
		// Get the statistics for this database. Create them if they haven't been created.
		// Create and put them into the hashtable
		synchronized(m_stats) {
			if ( !m_stats.containsKey( dbname )) {
				// The statistics name is "dbname:name", for example "sales:Order".
				AgoStatistics statistics = new AgoStatistics( dbname + ":" + name, 
								"statistics for an object holder" + dbname + ":" + name,
								AgoBusObjHolderStats.getDescriptor() );
				m_stats.put( dbname, statistics);
			}
		}
			
		// A new entry is built even when an equal one is already held. The private add uses
		// equals() to reject it.
		ObjectHolderEntry entry =  m_factory.getEntry( name, dbname, persistent);
		return add( entry, dbname );		
	}
	
	/**
	 * Returns true when the entry was added and false when an equal entry was already present.
	 */
	private boolean add( ObjectHolderEntry entry, String dbname) {
		boolean found = false;
		synchronized ( m_objects ) {
			if ( m_objects.contains( entry ) )
				found = false;
			else
			{
				m_objects.addElement( entry );
				found = true;
				
				// increment the statistics
				AgiStatistics statistics = (AgiStatistics)m_stats.get( dbname );
				if ( null != statistics ) {
					statistics.inc( AgoBusObjHolderStats.BUSCLASS_ACTIVE );
					statistics.inc( AgoBusObjHolderStats.BUSCLASS_ADD );
				}

				AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( dbname );
				webbase.incTriggerStatistic( AgoBusObjsStats.BUSCLASS_ACTIVE);
				webbase.incTriggerStatistic( AgoBusObjsStats.BUSCLASS_ADD);
				
			}
		}
		return found;
	}

	public Object get( String name, String dbname	) {
		ObjectHolderEntry	ohe;
		synchronized ( m_objects ) {
			// The first matching entry wins. The result is null when nothing matches.
			for ( Enumeration e = m_objects.elements(); e.hasMoreElements(); ) {
				ohe = (ObjectHolderEntry)e.nextElement();

				if ( ohe.matchNameAndDB( name, dbname ) )
					return ohe.getObject();
			}
		}
		return null;
	}	
	
	public ObjectHolderEntry getObjectHolderEntry( String name, String dbname ) {
		ObjectHolderEntry	ohe;
		synchronized (m_objects) {
			for (Enumeration e = m_objects.elements(); e.hasMoreElements();) {
				ohe = (ObjectHolderEntry) e.nextElement();

				if (ohe.matchNameAndDB(name, dbname))
					return ohe;
			}
		}
		return null;
	}

	/**
	 * This method gets the name, statistic index and dbname. 
	 * If the object has the name, mark the statistic
	 */
	public void incStatistic( int index, String name, String dbname ) {
		ObjectHolderEntry	ohe;
		synchronized (m_objects) {
			for ( Enumeration e = m_objects.elements()	; e.hasMoreElements()	; ) {
				ohe = (ObjectHolderEntry) e.nextElement();

				// Only the first matching entry is incremented.
				if ( ohe.matchNameAndDB( name, dbname ) ) {
					ohe.incStatistic( index );
					break;
				}
			}
		}
	}

	/**
	 * This method gets the statistics index and dbname. 
	 * It marks the statistic index to the given webbase.
	 */
	public void incStatistic( int index, String dbname ) {
		// Nothing is counted once removeDatabase has dropped the statistics for dbname.
		AgiStatistics statistics = (AgiStatistics)m_stats.get( dbname );
		if ( null != statistics )
			statistics.inc( index );	
	}
	
	public boolean remove( String name, String dbname  ) {
		boolean removed = false;
		synchronized(m_objects) {
			AgiStatistics statistics = (AgiStatistics)m_stats.get( dbname );

			// Walking backwards keeps unvisited indices valid after removeElementAt. Every match
			// is removed, and each removal adjusts the counters once.
			for (int i=m_objects.size()-1; i >= 0; i--) {
				ObjectHolderEntry ohe = (ObjectHolderEntry)m_objects.elementAt(i);
				if ( ohe.matchNameAndDB( name, dbname ) ) {
					m_objects.removeElementAt( i );
					ohe.release();
					removed = true;
				
					// The statistics may already be gone if removeDatabase dropped this database.
					if ( null != statistics ) {
						statistics.dec( AgoBusObjHolderStats.BUSCLASS_ACTIVE );
						statistics.inc( AgoBusObjHolderStats.BUSCLASS_REMOVE );
					}
				
					AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( dbname );
					webbase.decTriggerStatistic( AgoBusObjsStats.BUSCLASS_ACTIVE);
					webbase.incTriggerStatistic( AgoBusObjsStats.BUSCLASS_REMOVE);
				}

			}
		}
		return removed;
	}

	public boolean removeDatabase( String dbname  ) {
		boolean removed = false;
		synchronized(m_objects) {
			for (int i=m_objects.size()-1; i >= 0; i--) {
				ObjectHolderEntry ohe = (ObjectHolderEntry)m_objects.elementAt(i);
				if ( ohe.matchDatabase( dbname ) ) {
					m_objects.removeElementAt( i );
					ohe.release();
					removed = true;
				}
			}
		}
		// Taken only after the m_objects lock has been released, so the two steps are not atomic
		// together.
		synchronized(m_stats) {
			AgiStatistics statistics = (AgiStatistics)m_stats.get( dbname );
			if ( null != statistics ) {
				// The statistics object is marked unavailable before it is dropped from the table.
				statistics.markOwnerObjectUnavailable();
				m_stats.remove( dbname);
			}
		}
		
		return removed;
	}

	public AgMetaData listAsMeta( String whereclause ) {
		AgMetaData	list = new AgMetaData();
		list.setType( "List" );
		ObjectHolderEntry	ohe;
		AgMetaData			meta;
		synchronized ( m_objects ) {
		for ( Enumeration e = m_objects.elements(); e.hasMoreElements(); ) {
			ohe = (ObjectHolderEntry)e.nextElement();
			// A null whereclause lists entries of every database.
			if ( whereclause == null || ohe.matchDatabase(whereclause) ) {
				meta = new AgMetaData();
				meta.setType( "AGENT");
				meta.setProperty( "Name", ohe.getName() );
				meta.setProperty( "_DbName", ohe.getDatabase() );
				list.addChild(meta);
			}
		}
		}

		return list;
	}

	public String[] getNames(String whereclause) {
		synchronized ( m_objects ) {
			// The array is sized to all entries, so slots past the last match stay null. For
			// example, 5 entries with 2 matches give length 5 with 3 trailing nulls.
			String[] names = new String[m_objects.size()];
			int idx = 0;
			ObjectHolderEntry ohe;
			for ( Enumeration e = m_objects.elements();e.hasMoreElements()	;	) {
				ohe = (ObjectHolderEntry) e.nextElement();
				if ( ohe.matchDatabase( whereclause ) )
					names[idx++] = ohe.getName();
			}
			return names;
		}
	}
		

	/**
	 * This method gets the statistic object for the given database.
	 * If that statistics are not available, return null
	 */
	public AgiStatistics getAgiStatistics( String dbname ) {
		return (AgiStatistics)m_stats.get( dbname );
	}


	/**
	 * This method gets the statistic object for the given class and database.
	 * If that entry is not available, return null
	 */
	public AgiStatistics getAgiStatistics( String classname, String dbname ) {
		ObjectHolderEntry	ohe;
		synchronized (m_objects) {
			for (Enumeration e = m_objects.elements(); e.hasMoreElements();) {
				ohe = (ObjectHolderEntry) e.nextElement();

				if (ohe.matchNameAndDB(classname, dbname))
					return ohe.getAgiStatistics();
			}
		}
		return null;
	}


	static public void dp( String s ) {
		System.out.println( s );		
	}

	public void dump( PrintStream out )	{
		// The header and the entry lines both go to out.
		synchronized ( m_objects ) {
		out.println("ObjectHolder " + m_name + " has " + m_objects.size() + " entries:");
		for (int i = 0; i < m_objects.size(); i++) {
			ObjectHolderEntry ohe = (ObjectHolderEntry)m_objects.elementAt(i);
			out.println("m_objects[" + i + "]=" + ohe.getDatabase()
			+ ":" + ohe.getName());
		}
		}
	}
	
	static public void dumpAllHolders( PrintStream out) {
		synchronized(m_holders){
			Enumeration enumHolders = m_holders.elements();
			while(enumHolders.hasMoreElements()) {
				ObjectHolder list = (ObjectHolder)enumHolders.nextElement();
				list.dump( out );
			}
		}
	}
}
