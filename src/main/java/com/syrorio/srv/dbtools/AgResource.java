/*
 * Reports on and exports the AgResources table of a database. main reads the options and connects.
 * It then lists names that occur more than once under the same parent, ignoring case, and writes
 * every resource to a file as a metadata tree. The tree is built from groups keyed by parent SID:
 * each root, a row whose SID equals its parent SID, takes its descendants out of that table, and
 * whatever is left goes under one synthetic orphan node. Several helpers change the tables they
 * are given, so each table can be walked only once.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AgResource
{
	/**
	 * Name of the synthetic node that collects resources not reachable from any root; that node
	 * gets SID and PID 0.
	 */
	final static String		kOrphanedRootName = "xxxOraphanedResources";

	private static final String s_QUERY_CHILDREN 			= "SELECT Resource_SID, Resource_Name, Attributes FROM AgResources WHERE Parent_SID=?";
	/**
	 * Root rows are the ones that are their own parent.
	 */
	private static final String s_QUERY_ROOT_RESRCS 		= "SELECT Resource_SID, Resource_Name FROM AgResources WHERE Resource_SID=Parent_SID";
	/**
	 * Both grouping queries sort by Parent_SID first because the fetch loops start a new group
	 * only when the parent SID differs from the previous row; the duplicate query then sorts by
	 * name within each parent.
	 */
	private static final String s_QUERY_ALL_RESRCS_BY_PID 	= "SELECT Parent_SID, Resource_SID, Resource_Name FROM AgResources ORDER BY Parent_SID, Resource_SID";
	private static final String s_QUERY_DUP_RESRCS_BY_PID 	= "SELECT Parent_SID, Resource_SID, Resource_Name FROM AgResources ORDER BY Parent_SID, Resource_Name";
	/**
	 * Option values filled by parseArgs and read by main; g_outFile is given a default in
	 * parseArgs when -f is absent.
	 */
	private static boolean 	g_verbose	= false;
	private static String 	g_db;
	private static String  	g_user;
	private static String  	g_passwd;
	private static String  	g_jdbcURL		= null;
	private static String  	g_ldsKey		= null;
	private static String  	g_profiles;
	private static String  	g_outFile		= null;

	private static void dp(String s)
	{
		System.out.println(s);
	}
	private static void vdp(String s)
	{
		if (g_verbose)
			System.out.println(s);
	}

	/**
	 * Turn on/off verbose console output.
	 */
	public static void setVerbose(boolean verbose)
	{
		g_verbose	= verbose;
	}

	/**
	 * Returns a "unique" string for the resource represented by the specified
	 * Metadata object.
	 */
	public static String getResourceIdentifier(AgMetaData meta)
	{
		// Joins name, SID and PID with backslashes. For Name docs, SID 12 and PID 3 the result is
		// docs\12\3, and missing properties show as *??* or -1.
		return meta.getStringValue("Name", "*??*") + "\\" + meta.getStringValue("SID", "-1")
						+ "\\" + meta.getStringValue("PID", "-1");
	}

	/**
	 * Gets the child resources of the specified parent from the database.
	 *
	 * @param	dbConn	database connection.
	 * @param	pid		SID of the parent resource.
	 * @returns	a meta-data container whose children are meta-data objects representing
	 * 			the child resources of the parent, including their attributes.
	 */
	public static AgMetaData fetchChildrenResources(AgConnection dbConn, int pid)
			throws SQLException, java.io.IOException
	{
		// Each row becomes one child of the returned container, in result-set order. Its PID is
		// set to the pid argument, and its attributes are a ByteBufferInputStream over the
		// AgByteBuffer built from column 3. The statement and result set are closed even when
		// reading fails.
		AgMetaData		container	= new AgMetaData();

		PreparedStatement 	dbStmt = null;
		ResultSet			rs = null;

		vdp("==> Retrieving all Root Resources...");

		try
		{
			dbStmt = dbConn.prepareStatement(s_QUERY_CHILDREN);
			dbStmt.setInt(1, pid);
			rs = dbStmt.executeQuery();
			while (rs.next())
			{
				Integer				sid		= new Integer((int) rs.getInt(1));
				String				name	= rs.getString(2);
				// buffer the attribute stream
				InputStream 		in		= rs.getBinaryStream(3);
				AgByteBuffer 		bytebuf = new AgByteBuffer(in);
				ByteBufferInputStream	bin 	= new ByteBufferInputStream(bytebuf);
				
				AgMetaData m = new AgMetaData();

				 m.setProperty("Name", name);
				 m.setProperty("SID", sid);
				 m.setProperty("PID", new Integer(pid));
				 m.setProperty("Attributes", bin);

				 container.appendTail(m);
			}
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (null != dbStmt)
			{
				dbStmt.close();
			}
		}
		return container;
	}	

	public static AgMetaData fetchRootResources(AgConnection dbConn)
			throws SQLException
	{
		// Returns a flat container with one childless node per root row, in query order;
		// getAllMetaDataResources uses these nodes only for their SIDs.
		AgMetaData		allRoots		= new AgMetaData();

		Statement 		dbStmt = null;
		ResultSet		rs = null;

		vdp("==> Retrieving all Root Resources...");

		try
		{
			dbStmt = dbConn.createStatement();

			rs = dbStmt.executeQuery(s_QUERY_ROOT_RESRCS);

			while (rs.next())
			{
				Integer		sid		= new Integer((int) rs.getInt(1));
				String		name	= rs.getString(2);

				vdp(" +> Found Root Resource : " + name + "\\" + sid);

				AgMetaData m = new AgMetaData();

				 m.setProperty("Name", name);
				 m.setProperty("SID", sid);
				 m.setProperty("PID", sid);				//	 root's pid is itself

				 allRoots.appendTail(m);
			}
			if (rs != null)
			{
				rs.close();
			}
			rs = null;
		}
		finally
		{
			if (null != dbStmt)
			{
				dbStmt.close();
			}
		}
		return allRoots;
	}
	/**
	 * Gets all the resources from the specified database and returns them
	 * as a hashtable, indexed by the resource's parent-id.
	 *
	 * @param	dbConn	database connection.
	 *
	 * @returns	a hashtable, indexed by resource.Parent_SID.  Each entry in the
	 * 			hashtable is itself a hashtable, indexed by the
	 * 			<code>resource.Resource_SID</code> of the resource.
	 *			The elements of this table are <code>AgMetaData</code> objects.
	 */
	public static Hashtable fetchAllResourcesByPID(AgConnection dbConn)
			throws SQLException
	{
		Statement 		dbStmt = null;
		ResultSet		rs = null;
		Hashtable		resources		= new Hashtable();

		vdp("==> Retrieving all resources");

		try
		{
			dbStmt = dbConn.createStatement();

			rs = dbStmt.executeQuery(s_QUERY_ALL_RESRCS_BY_PID);

			// Rows arrive sorted by Parent_SID, so a change of PID starts a new group. Rows (1,1),
			// (1,5) and (5,7) as (parent, SID) give {1:{1,5}, 5:{7}}; the root row lands in its
			// own group because its PID equals its SID.
			int 	prevPID		= -1;
			Hashtable	children	= null;
			int		cnt				= 0;

			while (rs.next())
			{
				int			currPID		= rs.getInt(1);
				
				Integer		pid			= new Integer((int)currPID);
				Integer		sid			= new Integer((int) rs.getInt(2));
				
				String		name		= rs.getString(3);

				AgMetaData m = new AgMetaData();

				 m.setProperty("Name", name);
				 m.setProperty("SID", sid);
				 m.setProperty("PID", pid);

				 vdp(" +> fetched " + getResourceIdentifier(m));

				 if (prevPID != currPID)
				 {
					children = new Hashtable();
					resources.put(pid, children);
					prevPID	= currPID;
				 }

				 // Within a group, entries are keyed by SID, so each parent's table holds one
				 // entry per distinct SID.
				 children.put(sid, m);
				 ++cnt;
			}
			vdp(" ++ fetched " + cnt + " resources\n\n");
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (null != dbStmt)
			{
				dbStmt.close();
			}
		}
		return resources;
	}
	/**
	 * Queries all the resources of the specified database and returns a list of
	 * all resources with duplicate names.
	 *
	 * @param	dbConn	database connection.
	 *
	 * @returns	a hashtable indexed by the resource's parent-id.  Each element is a
	 * 			hashtable indexed by the lower case resource name, whose elements are
	 * 			Vectors holding the lower case name followed by the
	 * 			<code>AgMetaData</code> objects of the resources sharing that name.
	 */
	public static Hashtable fetchDuplicateResources(AgConnection dbConn)
			throws SQLException
	{
		Statement 		dbStmt = null;
		ResultSet		rs = null;
		Hashtable		resources		= new Hashtable();

		vdp("==> Retrieving all resources");

		try
		{
			dbStmt = dbConn.createStatement();

			rs = dbStmt.executeQuery(s_QUERY_DUP_RESRCS_BY_PID);

			// Grouping by parent works as in fetchAllResourcesByPID and depends on the sort by
			// Parent_SID.
			int 	prevPID		= -1;
			Hashtable	children	= null;
			Vector		v;

			String		key;
			AgMetaData	m;

			while (rs.next())
			{
				int	currPID		= rs.getInt(1);
				Integer pid			= new Integer(currPID);
				Integer sid			= new Integer((int) rs.getInt(2));
				String	name		= rs.getString(3);

				m = new AgMetaData();

				 m.setProperty("Name", name);
				 m.setProperty("SID", sid);
				 m.setProperty("PID", pid);

				 if (prevPID != currPID)
				 {
					children = new Hashtable();
					resources.put(pid, children);
					prevPID	= currPID;
				 }

				 // Names are compared in lower case, so Foo and foo under the same parent share
				 // one Vector. Element 0 of that Vector is the lower-case key and the AgMetaData
				 // entries follow, for example ["foo", Foo, foo].
				 key = name.toLowerCase();
				 v	= (Vector) children.get(key);
				 if (null == v)
				 {
					v	= new Vector();
					v.addElement(key);
					children.put(key, v);
				 }
				 v.addElement(m);
			}

			// now strip off those with only 1 entry
			Vector		victims 	= new Vector();

			Enumeration	re	= resources.elements();
			Enumeration	ce, ke;

			while (re.hasMoreElements() )
			{
				// victims is reused for each parent. Names are collected during the scan and
				// removed only after it, so a parent's table does not change while it is being
				// enumerated.
				victims.setSize(0);

				children	= (Hashtable) re.nextElement();

				ce	= children.elements();

				while (ce.hasMoreElements() )
				{
					v = (Vector) ce.nextElement();
					// A size of 2 means the key plus a single resource, so the name is not
					// duplicated.
					if (2 == v.size() )
						victims.addElement(v.firstElement() );
				}
				ke	= victims.elements();
				while (ke.hasMoreElements() )
					children.remove(ke.nextElement() );
			}
			// Parents with no duplicates are left out of the result.
			resources.values().removeIf(c -> ((Hashtable) c).isEmpty());
		}
		finally
		{
			if (rs != null)
			{
				rs.close();
			}
			if (null != dbStmt)
			{
				dbStmt.close();
			}
		}
		return resources;
	}

	/**
	 * Prints the identifier of every resource in a duplicate table, then the total count. It
	 * removes the name key from each Vector, so afterwards the table no longer has the layout
	 * prettyPrintDuplicates reads.
	 */
	static void printDups(Hashtable dups)
	{
		int 		cnt	= 0;
		Enumeration	de = dups.elements();
		Enumeration	ce, ve;
		Vector		v;
		Hashtable	children;

		while (de.hasMoreElements() )
		{
			children = (Hashtable) de.nextElement();

			ce = children.elements();
			while (ce.hasMoreElements() )
			{
				v	= (Vector) ce.nextElement();
				v.removeElementAt(0);
				ve = v.elements();
				while (ve.hasMoreElements() )
				{
					dp(getResourceIdentifier
										((AgMetaData) ve.nextElement() ) );
					++cnt;
				}
			}
		}
		dp("\n==> duplicate cnt : " + cnt);
	}
	/**
	 * Prints one line per duplicated name with the number of resources sharing it, which is the
	 * Vector size minus the key; ["foo", m1, m2] prints 2 and foo. fetchDuplicateResources drops
	 * parents without duplicates, so a non-empty table from it always has at least one duplicate.
	 */
	static void prettyPrintDuplicates(Hashtable dups, PrintStream out)
	{
		int 		cnt;
		int	 total	= 0;

		if (dups.size() > 0 )
		{
			out.println("\tCount\t Resource Identifier");
			out.println("\t-----\t -------------------");
		}
		else
			out.println("-- No Duplicate Resources Found --");

		String		name;
		
		Enumeration	de = dups.elements();
		Enumeration	ce;
		Hashtable	children;

		while (de.hasMoreElements() )
		{
			children = (Hashtable) de.nextElement();

			ce = children.elements();
			while (ce.hasMoreElements() )
			{
				Vector v	= (Vector) ce.nextElement();
				name = (String) v.firstElement();
				cnt = v.size() - 1;
				total += cnt;

				out.println("\t" + cnt + "\t " + name);
			}
		}
		if (total > 0)
		{
			out.println("\t-----\t -------------");
			out.println("\t" + total + "\t Total");
		}
	}

	/**
	 * Returns null when rootPID has no group or the root row is missing from it. Taking the root
	 * out of its own group first keeps buildMetaDataTree from appending the root under itself.
	 */
	public static AgMetaData genMetaDataTree(Hashtable resources, Integer rootPID)
	{
		Hashtable children  = (Hashtable) resources.get(rootPID);

		if (null == children)
			return null;

		AgMetaData	rootMeta = (AgMetaData) children.remove(rootPID);

		if (null == rootMeta)
			return null;

		buildMetaDataTree(resources, rootMeta, rootPID);
		return rootMeta;
	}
	/**
	 * Takes PID's group out of resources before walking it, so each group is attached at most
	 * once. The children are appended under parentNode, and each is then expanded by its own SID.
	 * With {1:{5:a}, 5:{7:b}} and PID 1, a goes under the root and b under a, and both groups
	 * leave the table. Groups never reached stay behind for createOrphanedResourcesTree.
	 */
	static void buildMetaDataTree(Hashtable resources, AgMetaData parentNode,
										Integer PID)
	{
		Hashtable children  = (Hashtable) resources.remove(PID);
		Enumeration e;
		AgMetaData m;

		if (null == children)
			return;

		e	= children.elements();
		while (e.hasMoreElements() )
		{
			m	= (AgMetaData) e.nextElement();
			parentNode.appendTail(m);
		}
		children.clear();
		children = null;
		
		m = parentNode.getFirstChild();

		while (null != m)
		{
			Integer	sid	= (Integer) m.getProperty("SID");
			buildMetaDataTree(resources, m, sid);
			m = m.getNextMetaData();
		}
	}
	/**
	 * Returns an AgMetaData tree representing all the orphaned resources
	 * in the specified hashtable.
	 *
	 * @param resources the resources table returned by calls to
	 * 		<code>fetchAllResourcesByPID</code>
	 *
	 * @returns root of the 'orphaned' resources tree
	 */
	static AgMetaData createOrphanedResourcesTree(Hashtable resources)
	{
		// Every entry of every remaining group becomes a direct child of the orphan node, without
		// its parent links being rebuilt, and the table is emptied afterwards.
		AgMetaData orphanedRoot = new AgMetaData();

		orphanedRoot.setProperty("Name", kOrphanedRootName);

		Integer zero = new Integer(0);

		orphanedRoot.setProperty("SID", zero);
		orphanedRoot.setProperty("PID", zero);
		
		AgMetaData m;
		Enumeration	re, ce;
		Hashtable children;

		re	= resources.elements();
		while (re.hasMoreElements() )
		{
			children	= (Hashtable) re.nextElement();
			ce	= children.elements();
			while (ce.hasMoreElements() )
			{
				m = (AgMetaData) ce.nextElement();
				orphanedRoot.appendTail(m);
			}
			children.clear();
			children = null;
		}
		resources.clear();

		return orphanedRoot;
	}
	public static AgMetaData getAllMetaDataResources(AgConnection dbConn)
				throws SQLException
	{
		// Resources are grouped first and the roots fetched separately. Each root's tree consumes
		// its groups from resources, so after the loop only groups whose parent is not reached
		// from any root remain, and those go under the orphan node.
		Hashtable	resources	= fetchAllResourcesByPID(dbConn);
		AgMetaData	roots		= fetchRootResources(dbConn);
		AgMetaData	trees		= new AgMetaData();
		AgMetaData root			= roots.getFirstChild();
		Integer	rootSID;
		AgMetaData tree;

		while (null != root)
		{
			rootSID	= (Integer) root.getProperty("SID");

			tree	= genMetaDataTree(resources, rootSID);
			trees.appendTail(tree);
			root = root.getNextMetaData();
		}
		// The orphan node is added only when something is left over, so a database without orphans
		// yields exactly one tree per root.
		if (resources.size() > 0)
		{
			AgMetaData orphans = createOrphanedResourcesTree(resources);
			trees.appendTail(orphans);
		}
		return trees;
	}
	/**
	 * Returns false instead of throwing. A failure while fetching, building or writing is printed
	 * here, and the caller chooses the exit status.
	 */
	public static boolean saveMetaDataResources(AgConnection dbConn, String file)
	{
		try
		{
			AgMetaData meta	= getAllMetaDataResources(dbConn);
			MetaDataStreamer.toFile(meta, file);

			return true;
		}
		catch (IOException x)
		{
			dp("** IOException while saving resource tree to file : " + x);
		}
		catch (Exception x)
		{
			dp("** Exception " + x.getClass().getName() +
							" occurred while saving resource tree to file : " + x);
		}
		return false;
	}
	static void usage()
	{
		dp("");
		dp("======================================================");
		dp("Usage : <default == fix database only>");
		dp("\t-v                - verbose");
		dp("\t-d <datasource>   - use this database as source");
		dp("\t-D <lds Key>      - Logical Data Source Key - used to look up JDBC Driver");
		dp("\t-L <jdbc db URL>  - jdbc DB Driver Specific URL");
		dp("\t-U <user>         - user account to login");
		dp("\t-P <password>     - pass word for user account");
		dp("\t-p <profile file> - platform profiles file");
		dp("\t-f <output file>  - save to this file");
		dp("======================================================");
	}

	/**
	 * The -? switch is handled first and exits with 0 before any other check. Required are -d
	 * (exit 1), -p naming an existing file (exit 2 or 3) and -D (exit 4). The platform manager is
	 * initialized from the profiles file before the -D check, and -L, -U and -P may stay unset.
	 */
	static void parseArgs(String[] args)
	{
		AGC.initFromApplication(null, null, args);

		String				str;
		AgoCmdLine			cmdline = AgoCmdLine.getCmdLine(args, "?v", "dDLUPpf");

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

		if (null != (str = cmdline.getSwitchString('d')) )
		{
			g_db = str;
			dp("-d="+g_db);
		}
		if (null != (str = cmdline.getSwitchString('L')) ) {
			g_jdbcURL = str;
			dp("-L="+g_jdbcURL);
		}
		if (null != (str = cmdline.getSwitchString('D')) ) {
			g_ldsKey = str;
			dp("-D="+g_ldsKey);
		}
		if (null != (str = cmdline.getSwitchString('U')) )
		{
			g_user = str;
			dp("-U="+g_user);
		}

		if (null != (str = cmdline.getSwitchString('P')) )
		{
			g_passwd = str;
			dp("-P=******");
		}

		if ( null != (str = cmdline.getSwitchString('p')))
		{
			g_profiles = str;
			dp("-p="+g_profiles);
		}

		if (null != (str = cmdline.getSwitchString('f')) )
		{
			g_outFile = str;
			dp("-f="+g_outFile);
		}

		if (null == g_db)
		{
			dp("** Must Specify Database!");
			usage();
			System.exit(1);
		}

		if (null == g_profiles)
		{
			dp("** Must specify Database Profiles file");
			usage();
			System.exit(2);
		}
		File file	= new File(g_profiles);

		if (!file.exists())
		{
			dp("** Could not find database platform profile file : " + g_profiles);
			System.exit(3);
		}
		AgDBMSPlatformMgr.initialize(g_profiles);

		if(null == g_outFile )
			g_outFile = g_db + ".mdl";

		if (null == g_ldsKey)
		{
			dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
			usage();
			System.exit(4);
		}
	}

	public static void main(String args[])
	{
		parseArgs(args);

		try
		{
			// The JDBC URL, user and password are null when their switches were absent, and the
			// driver and URL attributes are passed as null.
			dbEnv env	= dbEnv.create(g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, null, null);
		
			AgConnection agConn = AgConnectionFactory.create(env, false);

			// The duplicate report is printed before the tree is exported, so it appears even when
			// saving fails; a failed save and any exception both end with status 520.
			Hashtable dups = fetchDuplicateResources(agConn);
				
			prettyPrintDuplicates(dups, System.out);

			// The resource tree goes to -f's file (the database name plus ".mdl" without -f).
			if (!saveMetaDataResources(agConn, g_outFile))
				System.exit(520);

			System.exit(0);
		}
		catch (Exception x)
		{
			dp("** " + x.toString());
			System.exit(520);
		}
	}
}
