/*
 * Tracks database tables that carry full-text search columns and keeps their indexes current with
 * one background thread. Callers mark a table dirty by name, which puts its item on a pending
 * list. The thread wakes on a timer or a notify, swaps the pending list into a work list and runs
 * each table's index update, taking forced items first. Each item's state is a small bit set
 * (dirty, indexing, deleted) that the mark methods move between, and waiters on an item are
 * released when its indexing ends. All state is static and lives between initialize and terminate;
 * state changes are also broadcast to other servers as invalidation notifications, and the thread
 * does indexing work only while FileNameFulcrum.gIsLocal is true.
 */
package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.ambry.DBXFailedToConnect;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiSilverServer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Runnable body is the indexer thread's loop. The instance monitor guards the three item lists
 * and is also the monitor that waitUp waits on and that wakeUp and the force paths notify.
 */
public class FullTextIndexer implements Runnable
{
	//# Full Text Search properties

	public static final	String	P_FULLTEXT_PRE		= "com.syrorio.srv.fulltextsearch.";

	public static final	String	P_DEBUG_LEVEL			= P_FULLTEXT_PRE + "debuglevel";
	public static final	String	P_MAXDB_CONN			= P_FULLTEXT_PRE + "maxConnections";
	/**
	 * Read as a boolean defaulting to true; true makes m_fullindex false, so tables loaded at
	 * startup are queued for partial indexing.
	 */
	public static final	String	P_REINDEX_OPT			= P_FULLTEXT_PRE + "nofullindex";
	public static final	String	P_NOINDEXONSEARCH_OPT	= P_FULLTEXT_PRE + "noindexonsearch";
	public static final	String	P_INDEXER_TIME			= P_FULLTEXT_PRE + "IndexerTime";
	public static final	String	P_MAX_SRCHROWS			= P_FULLTEXT_PRE + "MaxSearchRows";
	private static boolean			m_propchanged = false;
	
	public static final	String	I_ENGINE_NAME			= P_FULLTEXT_PRE + "Engine";

	/**
	 * Returns true only for the indexer-time property. Assumes initialize has run, since it reads
	 * m_server and, for the time property, calls m_indexer.
	 */
	public static boolean propertyChanged(String aProp) {
		// we do not respond to property changes for this
		if (aProp.equals(m_server.getProperties().getPropertyName(m_server, P_REINDEX_OPT))) {
			// Both startup options are read only in initialize, so a live change to them is
			// ignored here.
			return (false);
		}
		if (aProp.equals(m_server.getProperties().getPropertyName(m_server, P_NOINDEXONSEARCH_OPT))) {
			return (false);
		}

		if (aProp.equals(m_server.getProperties().getPropertyName(m_server, P_INDEXER_TIME))) {
			// The default is the current interval in minutes, so a missing value keeps it; a value
			// of 5 gives 5 * 60000 = 300000 ms.
			m_waitmilli = m_server.getProperties().getInteger(m_server, P_INDEXER_TIME, (m_waitmilli/60000)) * 60000;
			m_propchanged = true;
			// The flag makes waitUp treat this wake-up as a reason to wait again with the new
			// interval, not as a signal to index.
			m_indexer.wakeUp();
			return (true);
		}
		if (aProp.equals(m_server.getProperties().getPropertyName(m_server, P_MAX_SRCHROWS)))
		{
			maxSearchRows = m_server.getProperties().getInteger(m_server, P_MAX_SRCHROWS, maxSearchRows);
			// Only the Fulcrum engine is reinitialized after the row limit changes; for any other
			// engine only the field is updated.
			if ("Fulcrum".equals(AGC.getStringFromIni(I_ENGINE_NAME)))
			{
				FullTextFulcrum.reinitEngine();
			}
			return (false);
		}
		return (false);
	}
	
	/**
	 * Defaults used only when the matching property is absent at initialize.
	 */
	static int		maxConnects	= 20;
	static int		maxSearchRows = 0;
	public	static boolean	UseFulcrumHack	= false;

	private static int debuglevel = 0;
	static final int DBG_FTINDEXER	= 0x0001;
	static final int DBG_FTSEARCH	= 0x0002;
	static final int DBG_FTDBTR_1	= 0x0004;
	static final int DBG_FTDBTR_2	= 0x0008;
	/**
	 * DBG_FTDBTR is 0x0C, and isDebugLevel tests for any shared bit, so dbg_FTDBTR is on when
	 * either trace level is set.
	 */
	static final int DBG_FTDBTR		= DBG_FTDBTR_1 | DBG_FTDBTR_2;
	static final	int	DBG_FTIXPROC	= 0x0010;
	static final	int	DBG_FULCCONN	= 0x0020;
	static final	int	DBG_FTMFTEST	= 0x0040;

	static boolean dbg_FTINDEXER	= false ;
	static boolean dbg_FTSEARCH	= false ;
	static boolean dbg_FTDBTR_1	= false ;
	static boolean dbg_FTDBTR_2	= false ;
	static boolean dbg_FTDBTR	= false ;
	static boolean dbg_FTIXPROC	= false ;
	static boolean dbg_FULCCONN	= false ;
	static boolean dbg_FTMFTEST	= false;

	/**
	 * For example, debuglevel 5 (0x1 | 0x4) turns on the indexer flag, trace level 1 and the
	 * combined trace flag.
	 */
	static boolean isDebugLevel(int checklevel)
	{
		return ((debuglevel & checklevel)!= 0);
	}

	/**
	 * Index states are bit flags combined with OR.
	 */
	static final	int		IST_OK			= 0x0000;
	static final	int		IST_DIRTY		= 0x0001;
	static final	int		IST_INDEX		= 0x0002;
	/**
	 * Value 3: the table changed again while it was being indexed, so it needs another pass after
	 * the current one.
	 */
	static final	int		IST_INDEX_DIRTY	= IST_INDEX | IST_DIRTY;
	/**
	 * Neither markItemDirty nor markItemIndexed changes this state, so a deleted item is never
	 * queued again.
	 */
	static final	int		IST_DELETE		= 0x0004;

	static final	private	int	DEFAULT_WAITMIN	= 15;

	/**
	 * Interval in milliseconds between indexer passes; a value of 0 makes Object.wait block until
	 * notified.
	 */
	private static int			m_waitmilli	= 0;
	/**
	 * The initializer is overwritten by initialize from the nofullindex property.
	 */
	private static boolean		m_fullindex	= true;
	static boolean				m_indexonsearch	= true;			// by default tables get indexed on search

	private static AgiHttpd		m_server	= null;			// the server loading
	private static boolean		m_running	= false;		// true if started & initialized
	private static boolean		m_indexloop	= false;		// toggle indexer loop

	private static AmbryThread	m_thread	= null;			// the running thread
	private static FullTextIndexer		m_indexer	= null;		// the runnable

	/**
	 * M_INITLOCK serializes initialize and terminate; M_RUNLOCK is where terminate waits for the
	 * thread's final notify.
	 */
	private static Object		M_INITLOCK	= new Object();	// init synchronize object
	private static Object		M_RUNLOCK	= new Object();	// run synchronize object
	
	/**
	 * Newly dirty items go to m_index_list while the thread drains m_index_work; run swaps the two
	 * when the work list is empty.
	 */
	private static Vector m_index_list	= null;
	private static Vector m_index_work	= null;
	/**
	 * Items queued by flush requests, taken before either regular list.
	 */
	private static Vector m_force_list	= null;

	private static AgFulcIndexer			m_FulcIndexer	= null;

	/**
	 * Maps the name from FullTextSearch.genFullTextName to its item.
	 */
	private static Hashtable	m_item_list	= null;

	/**
	 * Overwrites any item already stored under the key; tableAdd checks for one first.
	 */
	private static synchronized FullTextIndexerItem itemAdd(String aKey, FullTextSearch aFTirt, boolean aIsFT)
	{
		FullTextIndexerItem n_aft = new FullTextIndexerItem(aKey, aFTirt, aIsFT);
		m_item_list.put(aKey, n_aft);
		return n_aft;
	}
	private static synchronized FullTextIndexerItem itemFind(String aKey)
	{
		return (FullTextIndexerItem)m_item_list.get(aKey);
	}
	/**
	 * Unlinks the item from the map and the pending list only.
	 */
	private static synchronized void itemRemove(FullTextIndexerItem aFTit)
	{
		m_item_list.remove(aFTit.m_ftname);
		m_index_list.removeElement(aFTit);
	}

	/**
	 * Sets the state to IST_INDEX outright, dropping any dirty bit. It takes no lock itself;
	 * getItemToIndex calls it under the instance monitor. Notification failures are swallowed so
	 * they cannot block indexing.
	 */
	private FullTextIndexerItem markItemIndexing(FullTextIndexerItem item, boolean sendNotify)
	{
   			    item.m_index_state = IST_INDEX;
   			    if (sendNotify) {
   			        try
        			{
        				String[] params = new String[3];
        				params[0] = "indexing";
        				params[1] = item.m_database;
        				params[2] = item.m_tablename;
        				m_server.notifyInvalidation("/SilverStream/FullTextIndexer", params);
        			}
        			catch (Throwable T) {;}
        		}

		return item;
	}

	/**
	 * The item is queued only on the change from OK or INDEX, so an item already dirty is never
	 * added twice; for example, INDEX (2) becomes INDEX_DIRTY (3) and is queued once.
	 */
	private synchronized void markItemDirty(FullTextIndexerItem item, boolean sendNotify)
	{
		if (sendNotify) {
			try
			{
				String[] params = new String[3];
				// Tells other servers whether the pending reindex is partial or full.
				params[0] = (item.m_partial == true) ? "index-partial" : "index";
				params[1] = item.m_database;
				params[2] = item.m_tablename;
				m_server.notifyInvalidation("/SilverStream/FullTextIndexer", params);
			}
			catch (Throwable T) {;}
		}
		switch (item.m_index_state)
		{
		case IST_OK:
		case IST_INDEX:
			item.m_index_state |= IST_DIRTY;
			m_index_list.addElement(item);
			break;
		}
	}
	/**
	 * Clears the indexing state and wakes threads waiting on the item. INDEX_DIRTY drops back to
	 * DIRTY, leaving the item on the list it joined when it was re-dirtied. DELETE passes through
	 * unchanged.
	 */
	private synchronized void markItemIndexed(FullTextIndexerItem item, boolean sendNotify)
	{
		if (sendNotify) {
			try
			{
				String[] params = new String[3];
				params[0] = "indexed";
				params[1] = item.m_database;
				params[2] = item.m_tablename;
				m_server.notifyInvalidation("/SilverStream/FullTextIndexer", params);
			}
			catch (Throwable T) {;}
		}
		switch (item.m_index_state)
		{
		case IST_OK:
			item.m_index_state = IST_OK;
			break;
		case IST_DIRTY:
		case IST_INDEX:
			synchronized (item)
			{
				item.m_index_state = IST_OK;
				item.notifyAll();
			}
			break;
		case IST_INDEX_DIRTY:
			synchronized (item)
			{
				item.m_index_state = IST_DIRTY;
				item.notifyAll();
			}
		}
	}
	/**
	 * The lock order is instance monitor, then item. An item that is only dirty is unlinked from
	 * all three lists and deleted at once. Otherwise the item lock alone is taken: a running index
	 * is killed and awaited before the state becomes DELETE. Both locks are released between the
	 * two blocks, so the state can change in between.
	 */
	private void markItemDelete(FullTextIndexerItem item)
	{
		synchronized (this)
		{
			synchronized (item)
			{
				if (item.m_index_state == IST_DIRTY)
				{
					m_index_list.removeElement(item);
					m_index_work.removeElement(item);
					m_force_list.removeElement(item);
					item.m_index_state = IST_DELETE;
					return;
				}
			}
		}
		synchronized (item)
		{
			// True for both INDEX and INDEX_DIRTY.
			if ((item.m_index_state & IST_INDEX) == IST_INDEX)
			{
				item.m_fulltext.killIndexer();
				item.waitIndexed();
			}
			item.m_index_state = IST_DELETE;
		}
	}

	/**
	 * Returns the next item it has marked as indexing, or null. Forced items come first. An item
	 * that is not just dirty is never returned: one already indexing is reset to IST_INDEX and
	 * skipped, and any other goes through markItemIndexed, which releases its waiters. With
	 * desperately set, it returns null once the force list is empty, so that pass never touches
	 * the regular work list. Exceptions are logged and yield null.
	 */
	private synchronized FullTextIndexerItem getItemToIndex(boolean desperately)
	{
		// don't throw exceptions out of here, user will get an exception.
		try
		{
			FullTextIndexerItem item = null;
			while (true)	/* just continue marching till something happens */
			{
			    // forced items are handled first
				if (m_force_list.isEmpty() == false) {
				    item = (FullTextIndexerItem) m_force_list.elementAt(0);
					m_force_list.removeElementAt(0);
					if (item != null)
					{
						if (item.m_index_state == IST_DIRTY) {
							// dirty only: index it now
							return markItemIndexing(item, true);
						} else if ((item.m_index_state & IST_INDEX) != 0) {
							// already indexing: mark it and take the next one
							markItemIndexing(item, true);
						} else {
						    // clear flags to make sure the table
						    // is checked again.
						    markItemIndexed(item, true);
						}
					}
				} else if (desperately == true) {
					// if we're not checking the force list, exit.
					return (null);
				} else {
					// checking regular entry, check for at least one regular item.
					while (m_index_work.isEmpty() == false) {
					    // Items are drained from the front, in the order they were queued.
					    item = (FullTextIndexerItem)m_index_work.elementAt(0);
					    m_index_work.removeElementAt(0);
					    if (item != null) {
					        if (item.m_index_state == IST_DIRTY) {
					            return markItemIndexing(item, true);
					        } else if ((item.m_index_state & IST_INDEX) != 0) {
					            markItemIndexing(item, true);
					        } else {
					            markItemIndexed(item, true);
					        }
					    }
					}
					// The work list is empty, so the method falls through and returns null.
					break;
				}
			}
	    } catch (Exception E) {
	        if (dbg_FTINDEXER) ECHO("getForIndex() => "+E);
	    }
	    // return null if there is no item in the dirty
	    // item list to index.
		return (null);
	}

	/**
	 * Webbases that fail to initialize or connect, or that look up as null, are skipped without
	 * notice.
	 */
	private static void loadTables(AgiHttpd aServer)
	{
		/* load all system webbases
		 */
		AmbryWebbase wbase;
		Enumeration wbnames = AgWebbaseMgr.getWebbaseMgr().getDBNames();
		while (wbnames.hasMoreElements())
		{
			String   wname   = (String)wbnames.nextElement();
			wbase = null;
			try
			{
				wbase = AgWebbaseMgr.lookup(wname);
			}
			catch (DBXFailedInitialization E)
			{
			}
			catch (DBXFailedToConnect E)
			{
			}

			if (wbase == null)
				continue;

			loadWebbaseTables(wbase, wname);
		}
	}

	/**
	 * Considers only TABLE children whose _UserEditable value is not false (a missing value counts
	 * as true) and whose table meta has a !TxtSrchCols entry. Each one is registered and marked
	 * dirty through tableIndex, partial unless full indexing was configured.
	 */
	public static void loadWebbaseTables(AmbryWebbase wbase, String wname)
	{
		/* enumerate throug all tables in webbase
		 */
		for (AgMetaData wmeta=wbase.getDBSchema().getFirstChild(); wmeta!=null; wmeta=wmeta.getNextMetaData())
		{
			if (wmeta.getType().equalsIgnoreCase("TABLE")==false)
				continue;

			if (wmeta.getBooleanValue("_UserEditable", true)==false)
				continue;

			AgMetaData tmeta = wbase.getTableMeta(wmeta.getNameProperty());

			// user might want to do full text indexing
			if (-1 != tmeta.getIndex("!TxtSrchCols"))
			{
				tableIndex(tmeta, wname, (m_fullindex == false));
			}
		}		
	}
	
	/**
	 * Uses the same table filter as loadWebbaseTables, but unregisters each table and stops its
	 * indexing.
	 */
	public static void removeWebbaseTables(AmbryWebbase wbase, String wname)
	{
		/* enumerate throug all tables in webbase
		 */
		for (AgMetaData wmeta=wbase.getDBSchema().getFirstChild(); wmeta!=null; wmeta=wmeta.getNextMetaData())
		{
			if (wmeta.getType().equalsIgnoreCase("TABLE")==false)
				continue;

			if (wmeta.getBooleanValue("_UserEditable", true)==false)
				continue;

			AgMetaData tmeta = wbase.getTableMeta(wmeta.getNameProperty());

			// user might want to do full text indexing
			if (-1 != tmeta.getIndex("!TxtSrchCols"))
			{
				tableRemove(tmeta, wname);
			}
		}		
	}

	/**
	 * Returns whether the indexer is running. A call while it is already running skips setup but
	 * still runs loadTables, which marks every searchable table dirty again. m_running is set
	 * before the remaining setup steps, so the catch block must reset it on failure.
	 */
	public static boolean initialize(AgiHttpd aServer, int aDebug, boolean aUseFlsngHack)
	{
		if (dbg_FTINDEXER) ECHO("Initializing ...");
			synchronized (M_INITLOCK)
			{
				try
				{
					if (!m_running)
					{
						debuglevel = aServer.getProperties().getInteger(aServer, P_DEBUG_LEVEL, 0);
						maxConnects	= aServer.getProperties().getInteger(aServer, P_MAXDB_CONN,	  maxConnects);
						maxSearchRows	= aServer.getProperties().getInteger(aServer, P_MAX_SRCHROWS,	  maxSearchRows);
						dbg_FTINDEXER = isDebugLevel(DBG_FTINDEXER);
						dbg_FTSEARCH  = isDebugLevel(DBG_FTSEARCH);
						dbg_FTDBTR_1  = isDebugLevel(DBG_FTDBTR_1);
						dbg_FTDBTR_2  = isDebugLevel(DBG_FTDBTR_2);
						dbg_FTDBTR    = isDebugLevel(DBG_FTDBTR);
						dbg_FTIXPROC  = isDebugLevel(DBG_FTIXPROC);
						dbg_FULCCONN  = isDebugLevel(DBG_FULCCONN);
						dbg_FTMFTEST  = isDebugLevel(DBG_FTMFTEST);
						UseFulcrumHack = aUseFlsngHack;
						m_server = aServer;
						m_running = true;
						/* some initialization stuff */
						m_item_list = new Hashtable(13);
						m_index_list=  new Vector();
						m_index_work=  new Vector();
						m_force_list= new Vector();
						m_indexer	= new FullTextIndexer();
						m_waitmilli = aServer.getProperties().getInteger(aServer, P_INDEXER_TIME, DEFAULT_WAITMIN) * 60000;
						// The defaults give m_fullindex false (partial indexing) and
						// m_indexonsearch true.
						m_fullindex = !aServer.getProperties().getBoolean(aServer, P_REINDEX_OPT, true);
						m_indexonsearch = !aServer.getProperties().getBoolean(aServer, P_NOINDEXONSEARCH_OPT, false);
						
						/* initialize the FileNameFulcrum real quick.
						 */
						if ("Fulcrum".equals(AGC.getStringFromIni(I_ENGINE_NAME)))
						{
							FileNameFulcrum.initialize(((AgiSilverServer)aServer).getName());
						}
						
						/* create the indexer thread
						 */

						m_thread = new AmbryThread(m_indexer, "Full-Text-Indexer");
						m_thread.markIdle("Idle");

						m_indexloop = true;

						// The thread starts before the tables are loaded, so the first items are
						// queued while it is already waiting.
						m_thread.start();

						//load up the ingest indexer ...
						try
						{
							// A failure to start the external indexer process is ignored and
							// initialization continues.
							getIndexer();
						}
						catch (Throwable t)
						{
						}
						System.err.println("FullText Indexer version: "+FileNameFulcrum.getVersion());
					}
				}
				catch (Exception E)
				{
					/* free everything we could have allocated */
					m_server	= null;
					// With m_running false, loadTables is skipped and a later initialize can try
					// again.
					m_running	= false;
					m_indexloop	= false;

					m_item_list = null;
					m_index_list=  null;
					m_index_work=  null;
					m_force_list= null;
					m_thread	= null;
					if (dbg_FTINDEXER) { ECHO("Initialize failed: "+E);  E.printStackTrace();}
					System.err.println("Warning: FullText Indexer start error: "+E);
				}
				if (m_running)
				{
					// Runs under the init lock, so terminate cannot clear the lists while tables
					// are being registered.
					loadTables(aServer);
				}
			}
		if (dbg_FTINDEXER) ECHO("Initialized: "+m_running+"  time: "+(m_waitmilli/60000)+"  eng: "+ AGC.getStringFromIni(I_ENGINE_NAME)+"  idx: "+((m_fullindex)?"full":"partial"));
		return m_running;
	}

	/**
	 * Stops the loop and blocks until run notifies M_RUNLOCK. terminate holds M_RUNLOCK until its
	 * wait releases it, so the closing notify from a thread still in its loop cannot fire too
	 * early. The finally block clears all state, so the method returns false unless cleanup itself
	 * throws.
	 */
	public static boolean terminate()
	{
		if (dbg_FTINDEXER) ECHO("Terminating ...");
		synchronized (M_INITLOCK)
		{
			try
			{
				if (m_running)
				{
					synchronized (M_RUNLOCK)
					{
						if (dbg_FTINDEXER) ECHO("Stopping Indexer Thread ...");
						/* tell the indexing thread to stop */
						m_indexloop = false;
						/* awake indexer thread for termination consideration */
						m_indexer.wakeUp();
						// An interrupt ends the wait and cleanup proceeds anyway.
						try {M_RUNLOCK.wait();} catch (InterruptedException E) {}
					}
				}
				if (dbg_FTINDEXER) ECHO("Stopping Fulcrum Indexer Thread ...");
				if (m_FulcIndexer != null)
				{
					m_FulcIndexer.shutDown();
					m_FulcIndexer = null;
				}
			}
			finally
			{
				m_FulcIndexer	= null;

				m_item_list = null;
				m_index_list=  null;
				m_index_work=  null;
				m_force_list= null;
				m_thread	= null;
				m_indexer	= null;
				m_indexloop	= false;

				m_running	= false;
				m_server	= null;
				/* free the FileNameFulcrum */
				FileNameFulcrum.terminate();

				FullTextSearch.shutdown();
			}
        }
		if (dbg_FTINDEXER) ECHO("Terminated ? "+ (m_running == false));
		return m_running;
	}

	/**
	 * Blocks until the named table's pending index work finishes. It does nothing when the indexer
	 * is not running or the table is unknown. Only states with the dirty or indexing bit (mask
	 * 0x3) trigger a request: the local server queues a forced index, and any other server
	 * broadcasts a force-index notification.
	 */
	public static void tableIndexFlush(String aFTname)
	{
		if (m_running)
		{
            FullTextIndexerItem item = null;
            try
            {
                item = itemFind(aFTname);
                if (item != null) {
    			    synchronized(m_indexer) {
    			        if (0 != (item.m_index_state & IST_INDEX_DIRTY))
    					{
							// index locally, otherwise ask the other servers to force it
							if (FileNameFulcrum.gIsLocal)
							{
								m_force_list.addElement(item);
								m_indexer.notify();
							}
							else
							{
								String[] params = new String[3];
								params[0] = "force-index";
								params[1] = item.m_database;
								params[2] = item.m_tablename;
								m_server.notifyInvalidation("/SilverStream/FullTextIndexer", params);
							}
    					}
    				}
    				// Waits outside the indexer monitor because markItemIndexed, which wakes the
    				// item's waiters, needs that monitor.
    				item.waitIndexed();
    				return;
                }
                if (dbg_FTINDEXER) ECHO("tableIndexFlush("+aFTname+") => NOT FOUND");
            }
            catch (Exception E)
            {
                if (dbg_FTINDEXER) ECHO("tableIndexFlush("+aFTname+") => "+E);
            }
		}
	}

	public static void tableIndex(AgMetaData aTable, String dataSource)
	{ tableIndex(aTable, dataSource, false); }
	/*
		* This method just marks the table dirty so indexer knows to
		* update it the index, and set a flag that matters only when
		* the table is being indexed (not dirty)
		*
		* @param aTable	- the caller's AgMetaData object representing GEM Table Meta
		* @param aPartl	- true tells the table should be reindexed but if the
		*		  full indexing is specified for DB that value will be ignored,
		*		  false tells the table should be reindexed regardless of the
		*		  full indexing is specified or not.
		*
		*/
	public static void tableIndex(AgMetaData aTable, String dataSource, boolean aPartl)
	{
		String ftname = null;
		if (m_running && aTable != null)
		{
            try
            {
				// This key must match the one tableAdd and the other methods build from the same
				// data source and table name.
				ftname = FullTextSearch.genFullTextName(dataSource, aTable.getStringValue("Name", null));
                FullTextIndexerItem ftItem = itemFind(ftname);
                if (ftItem != null)	/* item is in the list */
				{
					// if the item is NOT indexing then use the
					// new partial flag. Otherwise we don't change it.
					if (ftItem.m_index_state == IST_OK)
					{
						// An idle item takes the requested mode. A busy one only upgrades to full:
						// a full index already pending stays full when a partial request arrives.
						ftItem.m_partial = aPartl;
					}
					else
					{
						// if a full index request then
						//   mark for full reindexing.
						if (!aPartl)
						{
							ftItem.m_partial = false;
						}
					}
                }
                else	/* item isn't in the list yet */
				{
					// tableAdd returns only a boolean, so the item is looked up again; it is null
					// if creation failed.
					tableAdd(aTable, dataSource, aPartl);
					ftItem = itemFind(ftname);
                }
                if (ftItem!= null) {
                    // Also broadcasts the dirty state, with its partial flag, to other servers.
                    m_indexer.markItemDirty(ftItem, true);
                    if (dbg_FTINDEXER) ECHO("tableIndex("+ftname+","+aPartl+") => maked dirty");
                } else {
                    if (dbg_FTINDEXER) ECHO("tableIndex("+ftname+") => NOT FOUND");
                }
            }
            catch (Exception E)
            {
                if (dbg_FTINDEXER) ECHO("tableIndex("+ftname+") => "+E);
            }
		}
	}
		
	public static boolean tableAdd(AgMetaData aTable, String dataSource)
	{ return tableAdd(aTable, dataSource, false);  }
	/**
	 * Synchronized on the class so the check-then-add is atomic among tableAdd callers. Returns
	 * true only when a new item was created and stored; an existing key or a null from
	 * createFromMeta gives false.
	 */
	public static synchronized boolean tableAdd(AgMetaData aTable, String dataSource, boolean aPartl)
	{
		boolean result = false;
		String ftname = null;
		if (m_running && aTable != null)
		{
            try
            {
				ftname = FullTextSearch.genFullTextName(dataSource, aTable.getStringValue("Name", null));
                if (null== itemFind(ftname))
                {
					FullTextSearch ftirt = null;
					ftirt= FullTextSearch.createFromMeta(aTable, dataSource);
					if (ftirt != null)
					{
						result = (null != itemAdd(ftname, ftirt, aPartl));
					}
                }
            }
            catch (Exception E)
            {
				if (dbg_FTINDEXER) ECHO("tableAdd("+ftname+") => "+E);
            }
		}
		if (dbg_FTINDEXER) ECHO("tableAdd("+ftname+","+((aPartl)?"partial":"full")+") => "+result);
		return (result);
	}

	public static void tableRemove(AgMetaData aTable, String dataSource)
	{
		String ftname = null;
		if (m_running && aTable != null)
		{
            try
            {
				ftname = FullTextSearch.genFullTextName(dataSource, aTable.getStringValue("Name", null));
                FullTextIndexerItem ftItem = itemFind(ftname);
                if (ftItem!=null)	/* found/managing table */
				{
					/* mark for delete and remove managed file */
					m_indexer.markItemDelete(ftItem);
					// The delete runs first so any running index is stopped before the item leaves
					// the map.
					itemRemove(ftItem);
                }
            }
            catch (Exception E)
            {
				if (dbg_FTINDEXER) ECHO("tableRemove("+ftname+") => "+E);
            }
		}
	}
	
	/**
	 * Applies the same partial-flag rule as tableIndex and broadcasts. It does not check m_running
	 * and does not register unknown tables.
	 */
	public static void tableMarkDirty(String webbase, String tablename, boolean partial) {
		String ftName = FullTextSearch.genFullTextName(webbase, tablename);
		FullTextIndexerItem ftItem = itemFind(ftName);
        if (ftItem != null) {	/* item is in the list */
			if (ftItem.m_index_state == IST_OK) {
				ftItem.m_partial = partial;
			} else if (!partial) {
				ftItem.m_partial = false;
			}
			m_indexer.markItemDirty(ftItem, true);
			if (dbg_FTINDEXER) ECHO("tableMarkDirty("+ftName+") => marked dirty " + (partial ? "(partial)" : "(FULL-REINDEX)"));
        } else {
			if (dbg_FTINDEXER) ECHO("tableMarkDirty("+ftName+") => not found");
        }
	}

	/**
	 * Same as tableMarkDirty, but sends no broadcast.
	 */
	public static void cacheMarkDirty(String webbase, String tablename, boolean partial) {
		String ftName = FullTextSearch.genFullTextName(webbase, tablename);
		FullTextIndexerItem ftItem = itemFind(ftName);
        if (ftItem != null) {	/* item is in the list */
			if (ftItem.m_index_state == IST_OK) {
				ftItem.m_partial = partial;
			} else if (!partial) {
				ftItem.m_partial = false;
			}
    		m_indexer.markItemDirty(ftItem, false);
			if (dbg_FTINDEXER) ECHO("cacheMarkDirty("+ftName+") => marked dirty");
        } else {
			if (dbg_FTINDEXER) ECHO("cacheMarkDirty("+ftName+") => not found");
        }
	}

	/**
	 * Finishes the item's state change without a broadcast, releasing any threads waiting on it.
	 */
	public static void cacheMarkIndexed(String webbase, String tablename) {
		String ftName = FullTextSearch.genFullTextName(webbase, tablename);
		FullTextIndexerItem ftItem = itemFind(ftName);
        if (ftItem != null) {	/* item is in the list */
    		m_indexer.markItemIndexed(ftItem, false);
			if (dbg_FTINDEXER) ECHO("cacheMarkIndexed("+ftName+") => marked indexed");
        } else {
			if (dbg_FTINDEXER) ECHO("cacheMarkIndexed("+ftName+") => not found");
        }
	}

	/**
	 * Queues a forced index only on the local server; unknown tables are ignored.
	 */
	public static void cacheForceIndex(String webbase, String tablename) {
		String ftName = FullTextSearch.genFullTextName(webbase, tablename);
		FullTextIndexerItem ftItem = itemFind(ftName);
        if (ftItem != null && FileNameFulcrum.gIsLocal) {	/* item is in the list */
    		synchronized(m_indexer) {
				m_force_list.addElement(ftItem);
				m_indexer.notify();
    		}
			ECHO("cacheForceIndex("+ftName+") => not found");
        }
	}

	/**
	 * Sets IST_INDEX directly, without taking the instance monitor and without a broadcast.
	 */
	public static void cacheMarkIndexing(String webbase, String tablename) {
		String ftName = FullTextSearch.genFullTextName(webbase, tablename);
		FullTextIndexerItem ftItem = itemFind(ftName);
        if (ftItem != null) {	/* item is in the list */
    		m_indexer.markItemIndexing(ftItem, false);
			if (dbg_FTINDEXER) ECHO("cacheMarkIndexing("+ftName+")");
        } else {
			if (dbg_FTINDEXER) ECHO("cacheMarkIndexing("+ftName+") => not found");
        }
	}

	/**
	 * Ends on a timeout or a notify. A wake caused only by a property change is consumed and the
	 * wait restarts. Returns false only if wait throws, and run ignores the result. If the loop
	 * flag is already false, it returns at once.
	 */
	private synchronized boolean waitUp()
	{
		boolean waitAgain = true;
		while (waitAgain == true && m_indexloop)
		{
			try	{ this.wait(m_waitmilli); }
			catch (Exception E)
			{
				if (dbg_FTINDEXER) ECHO("waitUp - "+E);
				return false;
			}
			if (m_propchanged){
				if (dbg_FTINDEXER) ECHO("WakeUp for propChange");
				m_propchanged = false;
			}
			else
				waitAgain = false;
		}
		return true;
	}
	/**
	 * Wakes one thread waiting on this monitor, which is the indexer thread inside waitUp.
	 */
	private synchronized boolean wakeUp()
	{
		try
		{
			this.notify();
			return true;
		}
		catch (Exception E)
		{
			if (dbg_FTINDEXER) ECHO("wakeUp - "+E);
		}
		return false;
	}

	/**
	 * Each pass waits, swaps in pending work, then indexes items until none is left or the loop
	 * flag drops. It notifies M_RUNLOCK on exit so terminate can finish.
	 */
	public void run()
	{
		boolean force = false;
		if (dbg_FTINDEXER) ECHO("Started");
		while (m_indexloop)
		{
			// block, with possibility of wakeup before loop control variable is set false to terminate.
			waitUp();
			// only the local server does the indexing
			if (FileNameFulcrum.gIsLocal == false) continue;

			// The other servers keep waking on schedule but index nothing.
			m_thread.markBusy("Indexing tables");
			/* search FTIrts to index */

			/* once the work list is drained, swap in the pending list.
			 */
			synchronized(this)
			{
				// Swapping only when the work list is empty lets new dirty marks collect on a
				// fresh list while the current batch drains.
				if (m_index_work.isEmpty())
				{
					Vector v_temp = m_index_work;
					m_index_work = m_index_list;
					m_index_list = v_temp;
				}
				// Set once per pass; while it is true, this pass handles only forced items.
				force = (m_force_list.isEmpty() == false);
			}
			FullTextIndexerItem item;
			while ((m_indexloop) &&
				   (null != (item=getItemToIndex(force))))
			{
				if (dbg_FTINDEXER) ECHO("Indexing "+item.m_ftname);
				m_thread.markBusy("Indexing table"+item.m_ftname);
				try
				{
					// Failures are caught so one bad table does not stop the loop.
					item.m_fulltext.updateIndexTable(item.m_partial);
				}
				catch (FullTextSearchException | RuntimeException FTSE)
				{
					if (dbg_FTINDEXER) ECHO("Indexing table "+item.m_ftname+" failed: "+FTSE);
				}
				// Always runs, so waiters are released, and an item re-dirtied during indexing
				// stays dirty for a later pass.
				markItemIndexed(item, true);
			}
		}
		if (dbg_FTINDEXER) ECHO("Stopped");
		synchronized (M_RUNLOCK) {M_RUNLOCK.notify();}
	}

	static void ECHO(String s)
	{
		System.out.println("-<FT-INDEXER>- "+s);
		System.out.flush();
	}

	/**
	 * Creates the external indexer wrapper once and reuses it until terminate shuts it down.
	 */
	static Process getIndexer()
	{
		if (m_FulcIndexer == null)
		{
			m_FulcIndexer = new AgFulcIndexer(dbg_FTIXPROC);
		}
		return (m_FulcIndexer.getProcess());
	}

	/**
	 * Builds a fresh FullTextSearch from the table metadata, separate from the registered items;
	 * lookup errors propagate to the caller.
	 */
	public static FullTextSearch getFTSInstance(String dbname, String tabname) throws Exception
	{
		AmbryWebbase webbase = AgWebbaseMgr.lookup(dbname);
		AgMetaData tabMeta = webbase.getTableMeta(tabname);
														
		return FullTextSearch.createFromMeta(tabMeta, dbname);
	}
}
