/*
 * Sets up the resource tree of a newly booted database. It removes named resources along with
 * their security rows, their contents or agent record, and their ".class" companions. It registers
 * tables that already exist as resources under the Entities directory, and writes access-rights
 * expressions onto resources and, when asked, their whole subtrees. Errors go through edp, which
 * always prints to standard output and also appends to a log file once setLogging has named one;
 * the file is opened lazily and shared through static fields. setSecurity logs a failure and then
 * throws AgoException, which lets setDefaultSecurity stop after the first failure.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.dbutil.AgentHelper;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.resources.AgTableResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.sql.AgConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

//==============================================================================
// Insert bootstrap items into the database.
//------------------------------------------------------------------------------
public class BootStrapHelper 
{
	/**
	 * Log file name stored by setLogging; while it is null, edp writes only to standard output.
	 */
	static String       g_errorLogFileName;
	
	/**
	 * Opened by edp on first use with auto-flush on println, so each message reaches the file as
	 * soon as it is written.
	 */
	static PrintWriter  g_errorLog;
	
	/**
	 * Set when opening the log file fails, so later edp calls stop retrying and print only to
	 * standard output.
	 */
	static boolean      g_errorOpeningErrorLog;
	
	private static void dp(String s) 
	{
		System.out.println(s);
	}
	
	/**
	 * Returns true when there is nothing to delete, that is a null name or a missing file;
	 * otherwise returns the result of File.delete.
	 */
	public static boolean removeErrorLogFile(String logFile)
	{
		if (null != logFile)
		{
			File f = new File(logFile);
			if (f.exists())
				return f.delete();
		}
		
		return true;
	}
	
	public static void setLogging(String logFile)
	{
		// Only the name is stored here; the file is created by the first edp call, and a name set
		// after the writer is open has no effect because edp reuses that writer.
		g_errorLogFileName = logFile;
	}

	public static void edp(String msg, Throwable e)
	{
		// A null throwable logs nothing, not even msg.
		if (e == null)
			return;
		
		// msg and the stack trace are captured in memory so that edp receives them as one string.
		ByteBufferOutputStream bbo = new ByteBufferOutputStream();
		PrintStream ps = new PrintStream(bbo);
		ps.println(msg);
		e.printStackTrace(ps);
		edp(bbo.toString());
	
		// A SQLException's getNextException chain is separate from the cause chain that
		// printStackTrace prints, so each chained exception is logged on its own; the first one
		// was already logged above.
		if (e instanceof SQLException)
		{
			SQLException sqlEX = (SQLException) e;
			
			while ((sqlEX = sqlEX.getNextException()) != null)
			{
				ByteBufferOutputStream bboSQL = new ByteBufferOutputStream();
				PrintStream psSQL = new PrintStream(bboSQL);
				sqlEX.printStackTrace(psSQL);
				edp(bboSQL.toString());
			}
		}
	}
	
	public static void edp(String s) 
	{
		dp(s);
	
		// The file is written only when a name is set and no earlier attempt to open it failed.
		if (null != g_errorLogFileName && !g_errorOpeningErrorLog)
		{
			if (null == g_errorLog)
			{
				try 
				{
					// FileOutputStream without the append flag truncates an existing file, so each
					// run starts a fresh log.
					FileOutputStream fos = new FileOutputStream(g_errorLogFileName);
					g_errorLog = new PrintWriter(fos, true);
				} 
				catch (IOException x)
				{
					g_errorOpeningErrorLog = true;
					dp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_OPENING_ERROR_LOG, g_errorLogFileName, null));
					// s is not written to the file here, but dp has already printed it.
					return;
				}
			}
			g_errorLog.println(s);
		}
	}
	//--------------------------------------------------------------------------
	// Denies all access to an agent's database resource and class resource
	//--------------------------------------------------------------------------
	public static boolean setAgentRAR(AgConnection agConn, AgMetaData dbSchema, int dbSID, String className, String agentName) throws SQLException
	{
		// Access is denied first on dbSID, then on the resource named by className, and the method
		// returns false at the first step that fails. Only a failed setRAR is logged; a missing
		// AgAccessRights table or an unknown class name returns false silently.
		boolean status = true;
		
		try
		{
			//-------------------------------------------------------------------------
			// Get the metadata for AgAccessRights
			//-------------------------------------------------------------------------
			AgMetaData table = dbSchema.findChildIgnoreCase("TABLE", "Name", "AgAccessRights");
			// Without the AgAccessRights metadata no security row can be inserted.
			if (null == table)
				return false;

			if (!setRAR(agConn, dbSID, table))
			{
				 edp(SilvermasterRsrc.getString(SilvermasterRsrc.ERROR_INSERT_AGDBPING_ACCESS));
				 return false;
			}

			int sid = ResourceHelper.lookupResourceSID(agConn, className);
			// -1 is the lookup's not-found value.
			if (-1 == sid)
				return false;
				
			if (setRAR(agConn, sid, table))
				return status;
				
			edp(SilvermasterRsrc.getString(SilvermasterRsrc.ERROR_INSERT_AGDBPING_CLASS));
			return false;
		}
		catch (Exception x)
		{
			edp(SilvermasterRsrc.getString(SilvermasterRsrc.ERROR_SET_ACCESS_AGDBPING), x);
			status = false;
		}

		return status;
	}	
	
	
	static boolean removeSecurity(AgConnection agConn, int sid)
	{
		// Exceptions are swallowed and reported only as false; removeResource ignores this result.
		boolean stat = false;
		
		try
		{
			ResourceAccessRights rar = new ResourceAccessRights();
			ByteBufferOutputStream bout = new ByteBufferOutputStream();
			
			// The resource's current rights are loaded into rar, which is then passed to each
			// delete. The content written to bout is not used.
			ResourceHelper.getResource(agConn, sid, bout, rar);
			
			// read
			ResourceHelper.deleteResourceSecurity(agConn, sid, rar, 0);
			
			// write
			ResourceHelper.deleteResourceSecurity(agConn, sid, rar, 1);
			
			// protection
			ResourceHelper.deleteResourceSecurity(agConn, sid, rar, 2);
			
			stat = true;
		}
		catch (Exception x)
		{
		}
		return stat;
	}

	public static void removeResources(AgConnection agConn, String[] resources)
	{
		// Each name is removed on its own; removeResource catches its own exceptions, so a failing
		// name does not stop the others.
		if (null == resources)
			return;
			
		for (int i = 0; i < resources.length; i++)
		{
			removeResource(agConn, resources[i]);
		}
	}
	
	public static void removeResource(AgConnection agConn, String resource)
	{
		int sid = -1;
			
		try
		{
			// A name starting with "/" is looked up as a qualified path, otherwise as a plain
			// name. A null name throws here, the exception is caught, and sid stays -1, so nothing
			// is deleted.
			if (resource.startsWith("/"))
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, resource);
			else
				sid = ResourceHelper.lookupResourceSID(agConn, resource);
		}
		catch (Exception e)
		{
		}
			
		// The lookup is repeated after each deletion, so every resource that matches the name is
		// removed; the loop ends when the lookup returns -1 or any step throws. For example,
		// "dbping" removes dbping and then dbping.class.
		while (sid != -1)
		{
			try 
			{
				removeSecurity(agConn, sid);
				
				// After the resource row goes, an agent id is deleted as an agent; any other
				// resource has its stored contents deleted.
				ResourceHelper.deleteResource(agConn, sid);

				if (AgentHelper.checkAgentExists(agConn, sid))
					AgentHelper.deleteAgent(agConn, sid);
				else
					ContentHelper.deleteContents(agConn, sid);
				
				//
				// Delete the companion sub-resource, if it exists.
				//				
				sid = ResourceHelper.lookupResourceSID(agConn, resource + ".class");

				if (sid != -1)
				{
					removeSecurity(agConn, sid);
					
					ResourceHelper.deleteResource(agConn, sid);
					
					ContentHelper.deleteContents(agConn, sid);
				}

				// sid held the companion's id, so the main name is looked up again to decide
				// whether another pass is needed.
				if (resource.startsWith("/"))
					sid = ResourceHelper.lookupQualifiedResourceSID(agConn, resource);
				else
					sid = ResourceHelper.lookupResourceSID(agConn, resource);
			}
			catch (Exception e)
			{
				// Ending the loop on any failure stops it from retrying the same sid forever.
				sid = -1;
			}
		}
	}

	//--------------------------------------------------------------------------
	// Denies read, write and protection access to a resource
	//--------------------------------------------------------------------------
	public static boolean setRAR(AgConnection agConn, int sid, AgMetaData tableMeta)
	{
		// All three slots (read, write, protection) get the literal expression "false". The row is
		// written through insertResourceSecurity with tableMeta, the AgAccessRights metadata. A
		// false result or an exception is logged and returns false.
		boolean status = true;
		
		try
		{
			ResourceAccessRights rar = new ResourceAccessRights();
			
			rar.setExpression("false", null, 0);	// read
			rar.setExpression("false", null, 1);	// write
			rar.setExpression("false", null, 2);	// protection
			
			status = ResourceHelper.insertResourceSecurity(agConn, sid, rar, tableMeta);
			
			if (!status)
			{
				edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_INSERT_ACCESS_RIGHTS, Integer.toString(sid), null));
			}
		}
		catch (Exception x)
		{
			edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_SET_ACCESS_RIGHTS, x.getClass().getName(), x.getMessage()), x);
			status = false;
		}
		
		return status;
	}

	//--------------------------------------------------------------------------
	// Sets the read, write and protection access rights for a named resource
	//--------------------------------------------------------------------------
	public static boolean setRAR(AgConnection agConn, String resrc, Boolean read, Boolean write, Boolean protect, AgMetaData tableMeta)
	{
		boolean status = true;

		try
		{
			// resrc must be a fully qualified path, because only the qualified lookup is used.
			int sid = ResourceHelper.lookupQualifiedResourceSID(agConn, resrc);
			
			if (-1 == sid)
			{
				edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_SID_LOOKUP_FAILED, resrc, null));
				return false;
			}
						
			ResourceAccessRights rar = new ResourceAccessRights();
			
			// Each Boolean becomes the expression "true" or "false"; a null argument throws here,
			// and the catch below turns that into false.
			rar.setExpression(read.toString(), null, 0);
			rar.setExpression(write.toString(), null, 1);
			rar.setExpression(protect.toString(), null, 2);
			
			status = ResourceHelper.insertResourceSecurity(agConn, sid, rar, tableMeta);
			
			if (!status)
			{
				edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_INSERT_ACCESS_RIGHTS, Integer.toString(sid), null));
			}
		}
		catch (Exception x)
		{
			edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_SET_ACCESS_RIGHTS, x.getClass().getName(), x.getMessage()), x);
			status = false;
		}
		
		return status;
	}
	

	
	/**
	 * Tables whose entity resources setTableRAR makes read-only; names that are absent from
	 * dbSchema are skipped.
	 */
	static String[] g_tables = {
		"AgErrorLog",
		"AgGroupMembers",
		"AgLog",
		"AgTraceLog",
		"AgPrincipals",
	};
	
	/**
	 * Qualified prefix to which a table's name property is appended to form its entity resource
	 * path.
	 */
	static final String kEntitiesRoot = "/" + AGC.getEntitiesPath();

	public static boolean setTableRAR(AgConnection agConn, AgMetaData dbSchema) throws SQLException
	{
		// For each listed table found in dbSchema, the entity resource is set to read true, write
		// false and protection false. The method stops and returns false at the first failure;
		// tables handled before it keep their new rights.
		AgMetaData table = dbSchema.findChildIgnoreCase("TABLE", "Name", "AgAccessRights");
			
		for (int i = 0; i < g_tables.length; i++)
		{
			String name = g_tables[i];
			
			AgMetaData agTable = dbSchema.findChildIgnoreCase("TABLE", "Name", name);

			if (null == agTable)
				continue;
					
			boolean status = setRAR(agConn, kEntitiesRoot + agTable.getNameProperty(),
						Boolean.TRUE, Boolean.FALSE, Boolean.FALSE, table);
						
			if (!status)
			{
				edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_SETTING_ACCESS_RIGHTS_FOR_TABLE, 
					name, 
					null));
				return false;
			}
		}
		return true;
	}

	public static boolean forceBootStrapAgents(AgConnection agConn, String resrcRootDir, AgMetaData dbSchema, boolean bSetSecurity) throws SQLException
	{
		// Both ping names are removed as resources, and cleanupAgent runs for any agent id that
		// lookupAgentID still finds afterwards. SQLExceptions from these calls propagate to the
		// caller.
		int sid;
		
		//-------------------------------------------------------------------------
		// Delete the old DBPing resources
		//-------------------------------------------------------------------------
		
		removeResource(agConn, "dbping");
		sid = AgentHelper.lookupAgentID(agConn, "dbping");
		if (sid != -1)
			AgentHelper.cleanupAgent(agConn, sid);

		removeResource(agConn, "AgDBPing");
		sid = AgentHelper.lookupAgentID(agConn, "AgDBPing");
		if (sid != -1)
			AgentHelper.cleanupAgent(agConn, sid);
				
		//--------------------------------------------------------------------------
		// Set the resource access rights for the system tables
		//--------------------------------------------------------------------------
		if (bSetSecurity)
		{
			// With bSetSecurity false the method returns true without touching table rights.
			if (!setTableRAR(agConn, dbSchema))
			{
				edp("!!! failed to set RAR on all visible system tables");
				return false;
			}
		}
		return true;
	}
	
	private static AgTableResource createAgTableResource(String name)
	{
		AgTableResource tableResrc = null;
		
		// The resource is built with this name as its identifier, marked putable, and given a
		// text/plain content type.
		Hashtable defs = new Hashtable();
		defs.put("identifier", name);
		defs.put("putable",    Boolean.TRUE);
		defs.put("content-type", MimeType.TEXT_PLAIN);
		
		if (null != (tableResrc = new AgTableResource()))
			tableResrc.initialize(defs);
				 
		return tableResrc;
	}
	
	private static InputStream getPickledStream(HTTPResource resrc) throws IOException
	{
		// The resource is pickled into an in-memory buffer, and an input stream over those bytes
		// is returned for insertResource to read.
		ByteBufferOutputStream bout = new ByteBufferOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		
		resrc.pickle(dout);
		// dout is closed before the buffer is wrapped, so all pickled bytes are flushed into bout
		// first.
		dout.close();
		
						
		ByteBufferInputStream bin = new ByteBufferInputStream(bout);
		bout.close();
					
		return bin;
	} 
	
	public static void createResourcesForExistingTables(AgConnection agConn, AgMetaData dbSchema, boolean verbose) throws SQLException, IOException, DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException
	{
		// There are two passes. The first removes from the database's actual schema every object
		// that dbSchema also declares, unless that object has a nonzero _VisibleInDesigner. The
		// second registers each remaining TABLE. For example, if dbSchema declares AgLog with
		// _VisibleInDesigner 0 and the database also holds Orders, only Orders is registered.
		if (verbose) dp("=> Creating Resources for Existing Tables ...");
		
		//
		// Get all of the tables for the database that we are currently booting.
		//		
		AgMetaData actualSchema = PvDBMeta.getDatabaseSchema(agConn);
		
		//
		// for every meta data object in dbSchema
		//
		AgMetaData m = dbSchema.getFirstChild();
		while (m != null)
		{
			String type = m.getType();
			String name = m.getNameProperty();
			
			// Objects are matched by type and by name, ignoring case.
			AgMetaData victim = actualSchema.findChildIgnoreCase(type, "Name", name);
			
			if (victim != null)
			{
				// A missing attribute defaults to 0, so an undeclared object counts as hidden and
				// is not registered.
				int visible = m.getIntValue("_VisibleInDesigner", 0);
				if (visible == 0)
					victim.remove();
			}
			// victim belongs to actualSchema and m to dbSchema, so removing victim does not
			// disturb this walk.
			m = m.getNextMetaData();
			
		}
		
		
		//
		// Get the SID for the Entities directory.
		//
		if (actualSchema.getFirstChild() == null)
		{
			if (verbose) dp("++ No Existing Tables Found.");
			return;
		}
		
		int entitiesSID = ResourceHelper.lookupResourceSID(agConn, "Entities");
		if (-1 == entitiesSID)
		{
			if (verbose) dp("** No SID For Entities Resource");
			return;
		}
		
		//
		// Get the meta-data for AgResources.
		//
		AgMetaData infoTableMeta = dbSchema.findChildIgnoreCase("TABLE", "Name", "AgResources");

		//
		// for every table in actualSchema
		//
		m = actualSchema.getFirstChild();
		// Only TABLE entries not yet under Entities are registered; other types left in actualSchema
		// are stepped over. Each resource gets a freshly generated UUID.
		while (m != null)
		{
			String type = m.getType();
			if (!"TABLE".equalsIgnoreCase(type))
			{
				m = m.getNextMetaData();
				continue;
			}
			
			String name = m.getNameProperty();
			// This lookup is limited to children of Entities, so a table of the same name
			// elsewhere does not count as registered.
			if (-1 != ResourceHelper.lookupResourceSID(agConn, name, entitiesSID))
			{
				// registered by an earlier run (refresh mode)
				m = m.getNextMetaData();
				continue;
			}
				
			//
			// Create a table resource for this table.
			//
			AgTableResource resrc = createAgTableResource(name);
			InputStream in = getPickledStream(resrc);
				
			//
			// Create and insert the resource in the database.
			//				
			UUID uid = UUID.generate();
			
			// The row is written with the AgResources metadata, with Entities as its parent.
			ResourceHelper.insertResource(agConn, name, entitiesSID, uid, in, infoTableMeta);
			
			m = m.getNextMetaData();
		}
		
		if (verbose) dp("++ Existing Tables Resources created.");
	}
	
	public static void setSecurity(AgConnection agConn, int sid, ResourceAccessRights mRAR,
			AgMetaData metaTable, boolean bSelf, boolean bDescendants, boolean verbose) 
		throws AgoException
	{
		// The sid itself is given its own rights only when bSelf is set; its subtree is handled
		// only when bDescendants is set.
		if (bSelf)
		{
			try
			{
				// A fresh object filled from mRAR is inserted for each resource, leaving mRAR as
				// the template shared across the walk.
				ResourceAccessRights rar = new ResourceAccessRights();
				mRAR.copy(rar);
					
				// A false result is turned into an exception, so it is logged and rethrown like
				// any other failure.
				if (!ResourceHelper.insertResourceSecurity(agConn, sid, rar, metaTable))
					throw new IllegalStateException("insertResourceSecurity returned false for resource id: " + sid);
				if (verbose) dp("       Set security on resource id: " + sid);
			}
			catch (Exception e)
			{
				String err = SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_INSERT_ACCESS_RIGHTS, Integer.toString(sid), null);
				edp(err, e);
				throw new AgoException(e, err);
			}
		}
			
		// Children are visited depth first with both flags true, so the whole subtree gets mRAR.
		// The first failure is logged, thrown as AgoException and stops the walk; rows already
		// inserted stay.
		if (bDescendants)
		{
			Enumeration eList = null;
			try
			{
				eList = ResourceHelper.enumerateResources(agConn, sid);
			}
			catch (Exception e)
			{
				String err = SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_ENUMERATE_CHILDREN, Integer.toString(sid), null);
				edp(err, e);
				throw new AgoException(e, err);
			}
																				
			while (eList.hasMoreElements())
			{
				// Each element is an Integer resource id.
				int child = ((Integer) eList.nextElement()).intValue();
			
				setSecurity(agConn, child, mRAR, metaTable, true, true, verbose);
			}
		}
	}

	//--------------------------------------------------------------------------
	// Applies the default access rights to the standard server resources
	//--------------------------------------------------------------------------
	public static boolean setDefaultSecurity(AgConnection agConn, AgMetaData dbSchema, boolean verbose) throws SQLException
	{
		// Builds three rights templates. rar1 limits write and protection to Administrators and
		// sets no read expression; rar2 limits all three slots to Administrators. rar3 lets
		// Administrators and Developers read but only Administrators write or protect. The
		// expressions are set with a BootStrapGetData built from the administrator user; if any
		// expression fails, no rights are applied and the method returns false.
		boolean bOK = true;
		
		ResourceAccessRights rar1 = new ResourceAccessRights();
		ResourceAccessRights rar2 = new ResourceAccessRights();
		ResourceAccessRights rar3 = new ResourceAccessRights();
		
		String expr1 = "userID() userin (groupID('Administrators'))";
		String expr2 = "userID() userin (groupID('Administrators'),groupID('Developers'))";
		
		//
		// We need this table meta data to create the security row later
		//
		AgMetaData metaTable = DBDatabase.getTable(dbSchema, "AgAccessRights");
				
		//
		// Get some user data
		//
		AgUser admin = AgUser.getUser("administrator", agConn, dbSchema);
		BootStrapGetData bsGetData = new BootStrapGetData(agConn, dbSchema, admin);
		
		try
		{
			//
			// Index 0 is read, 1 is write, 2 is protection
			//
			rar1.setExpression(expr1, null, bsGetData, 1);			
			rar1.setExpression(expr1, null, bsGetData, 2);
			
			rar2.setExpression(expr1, null, bsGetData, 0);
			rar2.setExpression(expr1, null, bsGetData, 1);
			rar2.setExpression(expr1, null, bsGetData, 2);

			rar3.setExpression(expr2, null, bsGetData, 0);
			rar3.setExpression(expr1, null, bsGetData, 1);
			rar3.setExpression(expr1, null, bsGetData, 2);
		}
		catch (Exception e)
		{
			bOK = false;
			edp(SilvermasterRsrc.getIC().buildMessage(SilvermasterRsrc.ERROR_SECURE_SERVER, e.getClass().getName(), e.getMessage()), e);
		}
		
		if (bOK)
		{
			// Resources are handled in a fixed order. Only AgoException is caught, and setSecurity
			// has already logged it; an exception from a lookup or from getRootSID goes to the
			// caller.
			try
			{
				int sid;
				
				//
				// Root
				//
				sid = ResourceHelper.getRootSID(agConn);
				// Only the root itself gets rar1, not its descendants, so each subtree below
				// receives its rights explicitly.
				setSecurity(agConn, sid, rar1, metaTable, true, false, verbose);
				
				//
				// /SilverStream/Classes
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Classes");
				setSecurity(agConn, sid, rar1, metaTable, true, true, verbose);
	
				//
				// /SilverStream/Pages
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Pages");
				// The directory gets rar1 while its contents get rar2, split across two calls
				// through the bSelf and bDescendants flags. Meta/Tables, Meta/Forms, Meta/Views
				// and Meta/Agents/Types follow the same pattern.
				setSecurity(agConn, sid, rar1, metaTable, true, false, verbose);
				//
				// Pages/* Resources are restricted to Administrators
				//
				setSecurity(agConn, sid, rar2, metaTable, false, true, verbose);

				//
				// /SilverStream/ObjectStore
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/ObjectStore");
				setSecurity(agConn, sid, rar1, metaTable, true, true, verbose);
	
				//
				// Administration Directories
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Administration");
				setSecurity(agConn, sid, rar2, metaTable, true, false, verbose);
	
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/DirectoryListSecurity");
				setSecurity(agConn, sid, rar3, metaTable, true, false, verbose);
	
				//
				// Security Directory
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Security");
				setSecurity(agConn, sid, rar2, metaTable, true, false, verbose);
				
				//
				// /SilverStream/Meta/Tables
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Meta/Tables");
				setSecurity(agConn, sid, rar1, metaTable, true, false, verbose);
				//
				// /SilverStream/Meta/Tables/* Resources are restricted to Administrators
				//
				setSecurity(agConn, sid, rar2, metaTable, false, true, verbose);

				//
				// /SilverStream/Meta/Forms
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Meta/Forms");
				setSecurity(agConn, sid, rar1, metaTable, true, false, verbose);
				//
				// /SilverStream/Meta/Forms/* Resources are restricted to Administrators
				//
				setSecurity(agConn, sid, rar2, metaTable, false, true, verbose);
					
				//
				// /SilverStream/Meta/Views
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Meta/Views");
				setSecurity(agConn, sid, rar1, metaTable, true, false, verbose);
				//
				// /SilverStream/Meta/Views/* Resources are restricted to Administrators
				//
				setSecurity(agConn, sid, rar2, metaTable, false, true, verbose);

				//
				// /SilverStream/Meta/Agents/Types
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Meta/Agents/Types");
				setSecurity(agConn, sid, rar1, metaTable, true, false, verbose);
				//
				// /SilverStream/Meta/Agents/Types/* Resources are restricted to Administrators
				//
				setSecurity(agConn, sid, rar2, metaTable, false, true, verbose);

				//
				// /SilverStream/Meta/Entities
				//
				sid = ResourceHelper.lookupQualifiedResourceSID(agConn, "/SilverStream/Meta/Entities");
				//
				// Only the descendants are restricted to Administrators;
				// the directory itself is left unchanged.
				//
				setSecurity(agConn, sid, rar2, metaTable, false, true, verbose);
			}
			catch (AgoException e)
			{
				//
				// Error already logged
				//
				bOK = false;
			}
		}
		return bOK;
	}
	
}
