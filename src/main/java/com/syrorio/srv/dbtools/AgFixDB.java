/*
 * A command-line maintenance tool that connects to one catalog database, can analyze it through
 * AgDBCheck, and can repair its resource tables. main parses switches into static fields, builds a
 * dbEnv, and calls init, which opens the connection and caches whether the catalog holds
 * AgClusterEnv and which user-data name AgInfo maps it to. fixIt then runs the repairs in a fixed
 * order: pick a single root and delete competing roots and their trees, collapse duplicate
 * resources, drop webbase resources with no AgInfo entry, and purge unreferenced access-rights
 * rows. When the catalog holds AgClusterEnv and all databases are wanted, fixDB also repeats fixIt
 * on every other AgInfo database it selects.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance owns one connection (m_db) from init until close; init must run before any other
 * instance method, because they all read m_db or m_dbEnv.
 */
class AgFixDB
{
    static void dp(String s)
    {
        System.out.println(s);
    }

    boolean     m_verbose;

    void vdp(String s)
    {
        if ( m_verbose )
            dp(s);
    }

    AgConnection        m_db;
	dbEnv		         m_dbEnv;
    public AgFixDB()
    {
    }

	/**
	 * Restricts the metadata lookup in isSilverMasterCatalog to ordinary tables, so a view with
	 * the same name does not count.
	 */
	static final String[] g_tableTypes = { "TABLE" };

    private static final String s_DELETE_RESOURCE =
        "DELETE FROM AgResources WHERE Resource_SID=?";
    private static final String s_DELETE_CONTENT =
        "DELETE FROM AgContents WHERE Resource_SID=?";

    /**
     * Selects access-rights IDs that none of the five access columns (read, write, protect,
     * select, execute) of any AgResources row refers to.
     */
    private static final String s_QUERY_ORPHANED_ACCESS_RIGHTS =
        "SELECT AccessRightsID  from  AgAccessRights where" +
        " not exists (select ReadAccess from AgResources " +
        "where ReadAccess = AgAccessRights.AccessRightsID) " +
        "and not exists (select WriteAccess from AgResources " +
        "where WriteAccess =  AgAccessRights.AccessRightsID) " +
        "and not exists (select ProtectAccess from AgResources " +
        "where ProtectAccess =  AgAccessRights.AccessRightsID) " +
        "and not exists (select SelectAccess from AgResources " +
        "where SelectAccess =  AgAccessRights.AccessRightsID) " +
        "and not exists (select ExecuteAccess from AgResources " +
        "where ExecuteAccess =  AgAccessRights.AccessRightsID)";

    boolean     m_isSilverMaster;
    /**
     * Answers by asking the JDBC metadata whether a table named AgClusterEnv exists; any
     * SQLException is swallowed and yields false.
     */
    boolean     isSilverMasterCatalog()
    {
        boolean     stat = false;
        ResultSet rs = null;
        try
        {
            DatabaseMetaData dmd = m_db.getConnection().getMetaData();
            rs = dmd.getTables(null,null,"AgClusterEnv", g_tableTypes);
            if ( rs.next() )
                stat = true;
        }
        catch ( SQLException x )
        {
        }
        finally
        {
            if ( null != rs )
                try{ rs.close(); } catch ( Exception xx ) {}
        }
        return stat;
    }

    void close()
    {
        try
        {
            m_db.close();
        }
        catch ( Exception x )
        {
        }
    }

    String      m_userDataDBName;
	/**
	 * Resolves and caches the AgInfo value stored under this database's name. A missing entry ends
	 * the process with exit code 110. A value of "**" leaves the field null, so isShadowedDatabase
	 * stays false and the lookup is repeated on each call. A SQLException also leaves it null.
	 */
	String getUserDataDBName()
	{

    	if ( null == m_userDataDBName )
        {
            try
        	{
				Hashtable names = InfoHelper.getNames(m_db);
				
				String name = m_dbEnv.getDBName();
				
				String    userdb = (String) names.get(name);
				
				if ( null == userdb )
				{
				    dp("** Database name lookup is case sensitive.");
					dp("** No AgInfo entry found for : " + name);
					System.exit(110);
				}
				else if ( ! userdb.equals("**") )
				{
				    m_userDataDBName = userdb;
				}
			}
			catch ( SQLException x )
			{
			}
        }
    	return m_userDataDBName;
	}
	
    boolean     m_doAll;
	/**
	 * The connection must be created first, because the AgClusterEnv check and the AgInfo name
	 * lookup both query it; the lookup may end the process before the flags are stored.
	 */
	public void init(dbEnv env, boolean doAll, boolean verbose)
			throws MalformedDBEnvException,
		           DBNotSupportedException,
		           InstantiationException,
		           IllegalAccessException,
		           SQLException,
		           JDBCDriverNotFound
	{
		m_dbEnv = env;
        m_db = AgConnectionFactory.create(env, false);
        m_isSilverMaster = isSilverMasterCatalog();
		getUserDataDBName();
        m_doAll = doAll;
        m_verbose = verbose;
	}

	public boolean isShadowedDatabase()
	{
	    return null != m_userDataDBName;
	}
	
    /**
     * Resource and content rows are deleted in separate try blocks, so a failure on the resource
     * row still lets the content rows go; each failure is only printed.
     */
    public void deleteResource(int sid)
    {
		try
		{
            ResourceHelper.deleteResource(m_db, sid);
		}
		catch ( Exception x )
		{
		    dp("*** deleteResource(" + sid + ") Failed for resource : " 
			   + x.getClass().getName() + " : " + x);
		}

		try
		{
		    ContentHelper.deleteContents(m_db, sid);
		}
		catch ( Exception x )
		{
		    dp("*** deleteResource(" + sid + ") Failed for contents : " 
			   + x.getClass().getName() + " : " + x);
		}
	}

    /**
     * Runs the delete statement for node and each node below it (the resources' SIDs).
     */
    private static void deleteTreeRows(PreparedStatement pstmt, AgMetaData node) throws SQLException
    {
        // A node without a SID property yields -1 and issues no delete, but its children are still
        // walked; this lets a list container such as the roots node be passed in.
        int sid = node.getIntValue("SID",-1);
        if ( -1 != sid )
        {
            pstmt.setInt(1, sid);
            pstmt.executeUpdate();
        }
        for (AgMetaData m = node.getFirstChild(); null != m; m = m.getNextMetaData())
            deleteTreeRows(pstmt, m);
    }

    /**
     * Runs two full passes over the same tree: first resource rows, then content rows, each with
     * one prepared statement reused for every node. A SQLException stops the current pass
     * silently, but the content pass still runs after a failed resource pass.
     */
    public void deleteResourceTree(AgMetaData root)
    {
        PreparedStatement   pstmt = null;

		// delete all associated resources (shortcuts and things with a parent)
        try
        {
            pstmt = m_db.prepareStatement(s_DELETE_RESOURCE);

			// delete this resource tree
			deleteTreeRows(pstmt, root);

		}
        catch ( SQLException x )
        {
        }
        finally
        {
            if ( null != pstmt )
               try{ pstmt.close(); } catch ( Exception xx ) {}
            pstmt = null;
        }

		// delete all associated contents (non shortcut only)
		pstmt = null;

        try
        {
            pstmt = m_db.prepareStatement(s_DELETE_CONTENT);

			// delete this resource tree
			deleteTreeRows(pstmt, root);
		}
        catch ( SQLException x )
        {
        }
        finally
        {
            if ( null != pstmt )
               try{ pstmt.close(); } catch ( Exception xx ) {}
        }

    }

	/**
	 * Always returns true; individual failures are only printed by deleteResource.
	 */
	public boolean deleteResources(Vector victimSIDs)
	{
	    Enumeration e = victimSIDs.elements();
		while ( e.hasMoreElements() )
		{
		    Integer sid = (Integer) e.nextElement();
		    vdp(" ++ deleting resource SID = " + sid);
		    deleteResource(sid.intValue());
		}
		return true;
	}

	/**
	 * dups maps each parent to a table of child vectors; each vector is treated as one group of
	 * same-named duplicates.
	 */
	public void removeDuplicateResources(Hashtable dups)
	{
	    int		cnt = 0;
		Enumeration	de = dups.elements();
		while ( de.hasMoreElements() )
		{
            Hashtable children = (Hashtable) de.nextElement();
            Enumeration ce = children.elements();
            while ( ce.hasMoreElements() )
            {
                Vector v = (Vector) ce.nextElement();
                // The first element of each vector is dropped before the scan, so it is neither
                // kept nor deleted.
                v.removeElementAt(0);

                // keep the highest SID
                int keeper = -1;
				Integer	keeperSID = null;
                Vector victims = new Vector();
                Enumeration ve = v.elements();
                while ( ve.hasMoreElements() )
				{
				    AgMetaData m = (AgMetaData) ve.nextElement();
                    Integer	SID = (Integer) m.getProperty("SID");
					int	sid = SID.intValue();
					// Keeps the highest SID and deletes the rest: for SIDs 12, 40 and 7, keeper
					// ends at 40 and victims become 12 and 7.
					if ( sid > keeper )
					{
					    keeper = sid;
						keeperSID = SID;
					}
                    victims.addElement(SID);
					cnt++;
				}
                // Removing the keeper after the loop works because every SID, including the
                // keeper, was added to victims; an empty vector leaves keeperSID null, and nothing
                // is removed or deleted.
                victims.removeElement(keeperSID);
				deleteResources(victims);
			}
		}
    }

    /**
     * Only direct children of rootSID are examined. The first UTF string of each Attributes stream
     * is read as a class name, and an IOException from that read is thrown to the caller.
     */
    public boolean fixDBResources(int rootSID)
		throws SQLException, IOException
    {
		Vector victims = new Vector();

		Hashtable dbnames = InfoHelper.getNames(m_db);

		AgMetaData resources = AgResource.fetchChildrenResources(m_db, rootSID);

		// delete all webbase resources that do not have an entry
		// in AgInfo

		AgMetaData m = resources.getFirstChild();
		while ( null != m )
		{
			ByteBufferInputStream bin =
				(ByteBufferInputStream) m.getProperty("Attributes");
			DataInputStream din = new DataInputStream(bin);

			String clsname = din.readUTF();
			if ( clsname.equals("com.syrorio.srv.resources.AgWebbaseResource") )
			{
				// A webbase resource whose name is not a key in the AgInfo table is treated as
				// orphaned; the name lookup is case-sensitive because it uses Hashtable.get.
				Object obj = dbnames.get(m.getNameProperty());
				if ( null == obj )
				{
					// queue up for deletion
					victims.addElement(m);
				}
			}
			m = m.getNextMetaData();
		}
		// delete all queued up victims
		Enumeration e = victims.elements();
		// Deletion starts only after the whole child list has been scanned, so the scan never sees
		// a list changed by its own deletes.
		while ( e.hasMoreElements() )
		{
			m = (AgMetaData) e.nextElement();
			Integer	sid = (Integer)m.getProperty("SID");
			boolean stat =
				ResourceHelper.deleteResource(m_db,sid.intValue());
			if ( !stat )
			{
				dp("** failed to delete orphaned webbase resource : "
				    + AgResource.getResourceIdentifier(m));
			}
		}
		return true;
	}

    public boolean deleteOrphanedAccessRights()
        throws SQLException
    {
	    PreparedStatement   dbstmt = null;
		int		            status = 0;
        ResultSet rs = null;
        Vector vIDs = new Vector();
		try {
			// All IDs are read and the query statement is closed before any delete runs, so no
			// result set is open while rows are removed.
			dbstmt = m_db.prepareStatement(s_QUERY_ORPHANED_ACCESS_RIGHTS);
			rs = dbstmt.executeQuery();
			while ( rs.next() ) {
			    vIDs.addElement(new Integer(rs.getInt(1)));
			}
			dbstmt.close();
			dbstmt = null;
	
			for ( int i = 0; i < vIDs.size(); i++ )
			{
				int	    id = ((Integer) vIDs.elementAt(i)).intValue();
				boolean stat = ResourceAccessRights.deleteResourceSecurity(m_db, id);
				if ( !stat )
				{
				    dp("** failed to delete orphaned access rights entry : " + id);
				}
			}
		} finally {
			if (null != dbstmt)
				dbstmt.close();
		}
		return 1 == status;
	}

    /**
     * Catches every exception, prints it, and returns true; it returns false only when the root
     * check fails.
     */
    public boolean fixIt()
    {
        Vector victims = new Vector();
		AgMetaData root = null;
        AgMetaData orphans = null;

        dp("");
        dp("==> Fixing Database " + m_dbEnv.getDBName() + " As Required...");
        
		// find the root resource. It must have a name that
		// matches the database name. If not, we must choose
		// one and delete the others

		try
		{
			AgMetaData	roots = AgResource.getAllMetaDataResources(m_db);

			int	cnt = roots.getChildEntryCount();
		
			if ( 0 == cnt )
			{
			    dp(" ** Database is corrupted : no root resource found!");
			    dp(" ** Cannot fix using this tool.");
			    return false;
			}
            // The expected root name is the user-data name from AgInfo when one was cached,
            // otherwise the database's own name.
            String rootName = null == m_userDataDBName ? m_dbEnv.getDBName()
			                                           : m_userDataDBName;
			if ( 1 == cnt )
			{
				root = roots.getFirstChild();
				String name = root.getNameProperty();
				// With a single root, names are compared without regard to case; a mismatch is
				// reported, and nothing is changed.
				if ( ! rootName.equalsIgnoreCase(name) )
				{
				    dp(" ** root resource found does not match specified root");
					dp("    - specified : " + rootName);
					dp("    - actual    : " + name);
				    dp(" ** Cannot fix using this tool.");
					return false;
				}
			}
			else						// multiple roots in this database!
			{
                int curRootSID = -1;
				dp(" ** Checking multiple root resource objects :");
				AgMetaData	m = roots.getFirstChild();
                int         i = 1;
				while ( null != m )
				{
				    dp("\t" + (i++) + ". " + AgResource.getResourceIdentifier(m));
					String name = m.getNameProperty();
					// Exact and case-insensitive matches are treated alike: whichever matching
					// root has the highest SID wins, e.g. roots with SIDs 3 and 9 named "Sales"
					// and "SALES" leave SID 9 as root.
					if ( rootName.equals(name) )
					{
					    int	    sid = m.getIntValue("SID",-1);
					    if (
                                (null == root)
                                // choose the one we come accross with the highest SID
                                || (sid > curRootSID)
                           )
                        {
                            root = m;
                            curRootSID = sid;
						}
					}
					else if ( rootName.equalsIgnoreCase(name) )
					{
					    int	    sid = m.getIntValue("SID",-1);
					    if (
                                (null == root)
                                // choose the one we come accross with the highest SID
                                || (sid > curRootSID)
                           )
                        {
                            root = m;
                            curRootSID = sid;
						}
                    }
                    else if ( name.equalsIgnoreCase("xxxOraphanedResources") )
                    {
                        orphans = m;
                    }

					m = m.getNextMetaData();
				}

				if ( null == root )
				{
				    dp(" ** Multiple root resources found, but none match the specified root.");
				    dp(" ** Cannot fix using this tool.");
					return false;
				}

				// at this point all children of other roots
				// and not the proper root itself are orphaned.

                // remove all resources and their children from the root list
                // and remove orphaned resource tree.

				root.remove();
                if ( null != orphans )
                    orphans.remove();
                
                dp("=> removing extra roots and their descendants");
				deleteResourceTree(roots);
                
                if ( null != orphans )
                {
                    dp("=> removing orphaned resources");
				    deleteResourceTree(orphans);
                }
			}

			// ok, this is fun...we need to eliminate all duplicate resources
			// that have the same name and parent...
			Hashtable	dups = AgResource.fetchDuplicateResources(m_db);
			// Duplicates are removed before the webbase check so the later checks see one resource
			// per name and parent.
			if ( dups.size() > 0 )
			{
			    dp("=> removing duplicate resources");
				// returns pairs of parents->children lists of duplicate children
				removeDuplicateResources(dups);
			}

			// root is non-null here, since both branches above return unless a root was found.
			fixDBResources(root.getIntValue("SID",-1));

			deleteOrphanedAccessRights();
		}
        catch ( Exception x )
        {
			dp("*** Failed to fix database due to " + x.getClass().getName()
			   + " : " + x);
        }
		return true;
    }


	/**
	 * Builds a dbEnv from the AgInfo row for dbname, with user and password decoded from the UP
	 * column and the JdbcDriver column passed as the data-source key. It returns null when no row
	 * matches. The statement is prepared outside the try, so a failure there is thrown without
	 * reaching the finally block.
	 */
	dbEnv getBEnv(String dbname)
		throws SQLException, MalformedDBEnvException
	{
		dbEnv		env = null;
		ResultSet rs = null;

		PreparedStatement dbStmt =
			m_db.prepareStatement(kQueryDBEnv);
		try
		{
			dbStmt.setString(1,dbname);
			rs = dbStmt.executeQuery();
			if ( rs.next() )
			{
				String url = rs.getString(1);
				String ldsKey = rs.getString(2);
				String ups = rs.getString(3);

				String[] UP = InfoHelper.decodeUP(ups);
				
				env = dbEnv.create(dbname, UP[0], UP[1], ldsKey, url, null, null);
			}
		}
		finally
		{
			if ( rs != null )
				try { rs.close(); } catch ( Exception x ) {}
			if ( dbStmt != null )
				try { dbStmt.close(); } catch ( Exception x ) {}
		}
		return env;
	}

	static final String		kQueryDBEnv =
		"SELECT JdbcURL, JdbcDriver, UP FROM AgInfo WHERE Name=?";

    public void fixDB()
    {
        fixIt();
		// Other databases are processed only for an AgClusterEnv catalog and when -x was not
		// given.
		if ( m_isSilverMaster && m_doAll )
		{
			// need to get all other databases and try to fix them too
			try
			{
				Hashtable names = InfoHelper.getNames(m_db);

				// trim the current manager
				names.remove(m_dbEnv.getDBName());

                if ( null != m_userDataDBName )
					names.remove(m_userDataDBName);

				// remove all shadowed databases
				Vector	victims = new Vector();
				// Each non-"**" value is itself used as a key to remove, so a database whose name
				// appears as some entry's value is skipped; in {A→"**", B→"**", C→"B"}, B and C
				// are removed, leaving A.
				Enumeration e = names.elements();
				while ( e.hasMoreElements() )
				{
				    String	userdb = (String) e.nextElement();
					// don't do shadowed databases
					if ( ! userdb.equals("**") )
						victims.addElement(userdb);
				}
				// remove shadows
				e = victims.elements();
				while ( e.hasMoreElements() )
				{
				    String userdb = (String) e.nextElement();
					names.remove(userdb);
				}

				e = names.keys();
				while ( e.hasMoreElements() )
				{
				    String dbname = (String) e.nextElement();

					dbEnv	env = getBEnv(dbname);

					// Each other database gets its own instance and connection, created with doAll
					// false, so the loop never recurses into further catalogs.
					AgFixDB	fixDB = new AgFixDB();
					fixDB.init(env, false, m_verbose);
					fixDB.fixIt();
					fixDB.close();
					fixDB = null;
				}
			}
			catch ( Exception x )
			{
			    dp("** " + x.toString() + " occurred while attempting" +
				   " to fix up other databases");
				dp("** Failed to fix up other databases known to" +
				   " Silvermaster cataloge");
			}
		}
    }
    
    public void analyzeDB()
    {
        AgDBCheck.analyzeDB(m_db, m_isSilverMaster);
    }

    /**
     * Defaults: no analysis, no forced fix, and fixing all cataloged databases unless -x clears
     * g_doAll.
     */
    private static boolean  g_verbose = false;
    private static boolean  g_analyze = false;
    private static boolean  g_fixDB = false;
    private static boolean  g_doAll = true;

    private static String g_db;
    private static String g_user;
    private static String g_passwd;
    private static String g_jdbcURL;
    private static String g_ldsKey;
    private static String g_profiles;
    
	static void usage()
	{
		dp("");
		dp("======================================================");
		dp("= Analyze/fixup the database for duplicate roots,    =");
		dp("= orphaned databases, and orphaned resources. If     =");
		dp("= this is the Silvermaster catalog database, the     =");
		dp("= default is to fix all other cataloged databases    =");
		dp("= unless specified.                                  =");
		dp("======================================================");
		dp("");
		dp("Usage : <default == fix database only>");
		dp("");
		dp("\t-v                - verbose");
		dp("\t-a                - analyze database only");
		dp("\t-f                - analyze and fix database as required");
		dp("\t-x                - do not fix cataloged databases if this");
		dp("\t                    is the SilverMaster catalog");
		dp("\t-d <datasource>   - use this database as source");
		dp("\t-J <lds Key>      - Logical Data Source Key - used to look up JDBC Driver");
		dp("\t-L <jdbc db URL>  - jdbc DB Driver Specific URL");
		dp("\t-U <user>         - user account to login");
		dp("\t-P <password>     - pass word for user account");
		dp("\t-D <profile file> - platform profiles file");
		dp("======================================================");
		dp("");
	}

    /**
     * Switches ?, v, a, f and x take no value; d, J, L, U, P and D take one. Help exits with 0. A
     * missing -d exits with 1, a missing -D with 2, a profiles file that does not exist with 3,
     * and a missing -J with 4. The profiles file is loaded before the -J check.
     */
    static void parseArgs(String[] args)
    {
		AGC.initFromApplication(null,null,args);
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?vafx","dJLUPD");

		if ( cmdline.hasSwitch('?') )
		{
			usage();
			System.exit(0);
	    }
		if ( cmdline.hasSwitch('v') )
		{
		    g_verbose = true;
			dp("-v=verbose on");
		}
        if ( cmdline.hasSwitch('a') )
        {
            g_analyze = true;
            dp("-a=analyze database resources");
        }
		if ( cmdline.hasSwitch('f') )
        {
            g_fixDB = true;
            dp("-f=analyze and fix database as required");
        }
        if ( cmdline.hasSwitch('x') )
        {
            g_doAll = false;
            dp("-x=do not fix other databases");
        }
		String str;
		if ( null != (str = cmdline.getSwitchString('d')) )
		{
		    g_db = str;
			dp("-d=" + g_db);
		}
		if ( null != (str = cmdline.getSwitchString('L')) )
		{
		    g_jdbcURL = str;
			dp("-L=" + g_jdbcURL);
		}
		if ( null != (str = cmdline.getSwitchString('J')))
		{
			g_ldsKey = str;
			dp("-J=" + g_ldsKey);
		}
		if ( null != (str = cmdline.getSwitchString('U')) )
		{
		    g_user = str;
			dp("-U=" + g_user);
		}
		if ( null != (str = cmdline.getSwitchString('P')) )
		{
		    g_passwd = str;
			// never echo the password itself
			dp("-P=********");
		}
		if ( null != (str = cmdline.getSwitchString('D')) )
		{
		    g_profiles = str;
			dp("-D=" + g_profiles);
		}
		if ( null == g_db )
		{
		    dp("** Must Specify Database!");
			usage();
			System.exit(1);
		}
		if ( null == g_profiles )
		{
		    dp("** Must specify Database Profiles file");
			usage();
			System.exit(2);
		}

		// The platform manager is initialized only after the file is confirmed to exist, so a
		// missing file ends the process with its own message.
		File file = new File(g_profiles);
		if ( ! file.exists() )
		{
		    dp("** Could not find database platform profile file : " + g_profiles);
			System.exit(3);
		}
		AgDBMSPlatformMgr.initialize(g_profiles);

		if ( null == g_ldsKey )
		{
			dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
			usage();
			System.exit(4);
		}
	}

    public static void main(String[] args)
    {
		try
		{
			// force registration of DB drivers
            DBRegistry.initialize();
            
            parseArgs(args);

			AgResource.setVerbose(g_verbose);
			
			// -U, -P and -L are optional and may be passed to dbEnv.create as null.
			dbEnv	env = dbEnv.create(g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, null, null);

			AgFixDB fixDB = new AgFixDB();
			
			fixDB.init(env, g_doAll, g_verbose);
			
			// Mode table: no -a or -f means fix only; -a alone means analyze only; -f (with or
			// without -a) means analyze and then fix.
			if ( g_analyze || g_fixDB )
			    fixDB.analyzeDB();
			
			if ( g_fixDB || ! g_analyze )
			    fixDB.fixDB();
		}
		catch ( Exception x )
		{
			dp("** Exception - " + x.getClass().getName()
			   + " : " + x.getMessage());
			x.printStackTrace();
		}
    }
}
