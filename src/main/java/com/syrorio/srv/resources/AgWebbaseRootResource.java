/*
 * Serves a database root as an HTTP directory resource that runs administrative actions against
 * its webbase. A POST is first checked against the admin port and security level 2, and then
 * either handles one of four actions (sync schema, check schema, analyze table-list changes,
 * commit table-list changes) or is passed to the superclass. Schema sync clones the schema before
 * and after refreshing it, and creates entity resources only for tables and views that are new.
 * Table-list actions delegate to the AgWebbaseResource held in m_webbaseResource, which must be
 * set through setWebbaseResource first. In unload, a String parameter sent by the cluster selects
 * delete, schema refresh or index update, and a null parameter selects a plain unload.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.util.AgMetaIncludePropertyOnTypeFilter;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.api.AgiTableResourceCreator;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

public class AgWebbaseRootResource
extends AgDirectoryResource
implements AgiTableResourceCreator
{
	// Action values accepted by post
	public static String s_SYNC_SCHEMA="syncschema";
	public static String s_CHECK_SCHEMA="checkschema";
	public static String s_ANALYZE_TABLE_LIST_CHANGES="analyzetablelistchanges";
	public static String s_COMMIT_TABLE_LIST_CHANGES="committablelistchanges";

	/**
	 * Each attribute index holds -1 until the static initializer replaces it with the value
	 * returned by AttributeRegistry.registerAttribute.
	 */
	protected static int ATTR_SCHEMA_VERSION_MAJOR=-1;
	protected static int ATTR_SCHEMA_VERSION_MINOR=-1;
	
	protected static int ATTR_RESRC_VERSION_MAJOR=-1;
	protected static int ATTR_RESRC_VERSION_MINOR=-1;

	/**
	 * Registers the four integer attributes against this class when the class loads, so the
	 * indices above are set before any instance uses them.
	 */
	static
	{
		Attribute attribute=null;
		Class cls=null;

		try
        {
			// If the class lookup fails, the JVM exits with status 1, because no attribute can be
			// registered without a Class to register against.
			cls=Class.forName("com.syrorio.srv.resources.AgWebbaseRootResource");
		}
        catch (Exception ex)
        {
			ex.printStackTrace();
			System.exit(1);
		}

		/** Major Schema version. */
		attribute=new IntegerAttribute("_SchemaVerMajor", null, 2);
		ATTR_SCHEMA_VERSION_MAJOR=AttributeRegistry.registerAttribute(cls, attribute);

		/** Minor Schema version. */
		attribute=new IntegerAttribute("_SchemaVerMinor", null, 2);
		ATTR_SCHEMA_VERSION_MINOR=AttributeRegistry.registerAttribute(cls, attribute);

		/** Major Resource version. */
		attribute=new IntegerAttribute("VersionMajor", null, 2);
		ATTR_RESRC_VERSION_MAJOR=AttributeRegistry.registerAttribute(cls, attribute);

		/** Minor Resource version. */
		attribute=new IntegerAttribute("VersionMinor", null, 2);
		ATTR_RESRC_VERSION_MINOR=AttributeRegistry.registerAttribute(cls, attribute);
	}

	/**
	 * Wraps synchSchema and maps each failure to a 500 through handleException, each with its own
	 * message pair: SQL errors to 379/380, I/O errors to 381/382 and anything else to 383/384. The
	 * SQLException and IOException catches must come before the general Exception catch for the
	 * more specific messages to be reached. The method is synchronized on this resource, and
	 * synchSchema also locks the webbase schema monitor.
	 */
	synchronized private void syncDBSchema(
		Request request)
	throws HTTPException, ClientException
    {
		try
        {
			synchSchema();
		}
        catch (SQLException x)
        {
			handleException(request, 500, ResourcesRsrc.getIC(), 379, null, null, 380, null, null, x);
		}
        catch (IOException x)
        {
			handleException(request, 500, ResourcesRsrc.getIC(), 381, null, null, 382, null, null, x);
		}
        catch (Exception x)
        {
			handleException(request, 500, ResourcesRsrc.getIC(), 383, null, null, 384, null, null, x);
		}
	}

    /**
     * Synchronized Refreshing the Schema and the Resources
     */
    public void synchSchema()
    throws Exception
    {
        // The clone before the sync, the sync itself and the delta computation all run under the
        // schema monitor, so the before and after snapshots are taken with no other holder of that
        // monitor in between.
        synchronized(getWebbase().getDBSchemaMonitor())
        {
            // Both clones go through this filter, which is built from the DATABASE, TABLE and VIEW
            // types and the Name property, so the two snapshots can be compared name by name.
            AgMetaIncludePropertyOnTypeFilter  tableFilter = 
                new AgMetaIncludePropertyOnTypeFilter(g_schemaFilterTypes, g_schemaNameProperties);

            // Clone DBSchema before refreshing the schema
            AgMetaData origCopy = getWebbase().getDBSchema().clone( tableFilter);
            // The copy taken above has to exist before this call, because it is the only record of
            // which tables were known before the sync.
            getWebbase().syncDBSchema();
            
            // Place the newly found tables/views into schema
            AgMetaData schema = getWebbase().getDBSchema().clone(tableFilter);
            tableFilter=null; // no longer needed...aid in gc.

            // Compute deltas as to what is already created by parsing thru the 
            //   database versus what we are processing.
            AgMetaData m = schema.getFirstChild();
            // Removes every child whose name is also found in origCopy, so that only newly found
            // tables and views remain. The loop moves m forward before calling remove so that
            // removal does not break the iteration. Example: origCopy holds A and B, and after the
            // sync the schema holds A, B and C; A and B are removed and only C is left.
            while (null != m)
            {
                AgMetaData victim = m; // delayed removal
                m = m.getNextMetaData();
                if (null != DBDatabase.getTable(origCopy, victim.getNameProperty()))
                {
                    victim.remove();
                }
            }
            // Restarts from the first child that survived the removal pass.
            m=schema.getFirstChild();

            // If we have a table then ...
            if (null != m)
            {
                // The entities resource is looked up under the webbase root at
                // AGC.getEntitiesPath(), and only when at least one new table or view exists.
                AgEntitiesResource entitiesResrc = (AgEntitiesResource)
                    lookupResource(
                        (HTTPResource)getWebbase().getRootResource(),AGC.getEntitiesPath());

                // we'll create a resource for it.
                while (null != m)
                {
                    // One table resource is created for each remaining child, whether it came from
                    // a TABLE or a VIEW entry.
                    entitiesResrc.createTableResource(
                        m.getNameProperty());
                    m = m.getNextMetaData();
                }
            }

            // Tell the other cluster servers to invalidate this resource
            if (inServerCluster)
            {
                // Other cluster members are notified with a null action after the new resources
                // exist.
                getServer().notifyInvalidation(getURL(), null);
            }
        }
    }

    /**
     * PUT is always answered through handleException with status 405 (message 651), with "PUT" and
     * this URL as arguments. The method then returns null.
     */
    public Reply put(Request request)
	throws HTTPException, ClientException {
		handleException(request, 405, ResourcesRsrc
				.getIC(), 651,
				"PUT", getURL(), -1, null, null, null);
		return null;
	}

	public Reply post(Request request)
	throws HTTPException, ClientException {
		// action starts as "", so if parameter parsing fails and handleException returns, or if
		// the parameter is absent and getValue yields null, no action matches and the request goes
		// to super.post.
		String action = "", dbname = getIdentifier();
		Reply reply = null;

		if (isTrace()) {
			trace(new StringBuffer(
					"AgWebbaseRootResource::put - ").append(dbname).toString());
		}

		// Check if dba task
		checkAdminPort(request);
		// Both the admin-port check and the level-2 security check run before any parameter is
		// read, so every POST to this resource needs them, including POSTs that end up in
		// super.post.
		AgAdminResource.getAdminResource().checkSecurityHttp(request,
				2);

		try {
			AgRequestParameters params = AgRequestParameters
					.createParameters(request);
			action = params.getValue("action");
		}
		catch (URLDecoderException x) {
			handleException(request, 400, ResourcesRsrc
					.getIC(),
					391, dbname, null,
					-1, null, null, null);
		}
		catch (IOException x) {
			handleException(request, 500,
					ResourcesRsrc.getIC(),
					392, dbname, null,
					-1, null, null, null);
		}
		catch (Exception e)
		{
	        // Any other parsing failure is reported against the webmaster root resource, with
	        // message 604 built in the session locale.
	        handleException(
	            (HTTPResource)getWebmaster().getRootResource(),
	            request,
	            500,
	            ResourcesRsrc.getIC().buildMessage(
	                604,
	                request.getClient().getSession().getLocale(),
	                null,
	                null),
	            null,
	            e);
		}

		// An action outside the four recognised names is handed to super.post(request, false).
		// Names are compared without regard to case.
		if (!s_SYNC_SCHEMA.equalsIgnoreCase(action)
				&& !s_CHECK_SCHEMA.equalsIgnoreCase(action)
				&& !s_ANALYZE_TABLE_LIST_CHANGES.equalsIgnoreCase(action)
				&& !s_COMMIT_TABLE_LIST_CHANGES.equalsIgnoreCase(action))
			return super.post(request, false);

		// The continue response goes out only for recognised actions, before work that may take
		// some time.
		sendContinue(request);

		// After the local sync, the cluster is notified with s_SYNC_SCHEMA, which unload on a
		// receiving server turns into refreshSchema. Before that, synchSchema has already sent its
		// own invalidation with a null action.
		if (s_SYNC_SCHEMA.equalsIgnoreCase(action)) {
			syncDBSchema(request);

			if (inServerCluster) {
				getServer().notifyInvalidation(getURL(), s_SYNC_SCHEMA);
			}

			reply = request.makeReply(200);
			reply.setLocation(getURL());
			reply.setContent(ResourcesRsrc.getIC().buildMessage(
					394,
					request.getClient().getSession()
							.getLocale(), null, null));
		}
		else if (s_CHECK_SCHEMA.equalsIgnoreCase(action)) {
			try {
				// Each failure type gets a 500 with its own message pair: SQL errors 385/386, I/O
				// errors 387/388 and Ambry errors 389/390.
				getWebbase().checkDBSchema();
			}
			catch (SQLException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						385,
						null, null,
						386,
						null, null, x);
			}
			catch (IOException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						387,
						null, null,
						388,
						null, null, x);
			}
			catch (AmbryException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						389,
						null, null,
						390,
						null, null, x);
			}
			reply = request.makeReply(200);
			reply.setLocation(getURL());
			// Message 395 is built with the resource identifier as its argument.
			reply.setContent(ResourcesRsrc.getIC().buildMessage(
					395,
					request.getClient().getSession()
							.getLocale(), getIdentifier(), null));
		}
		else if (s_ANALYZE_TABLE_LIST_CHANGES.equalsIgnoreCase(action)) {
			// Delegate to webbase class to do the actual work
			boolean commit = false, changed = false;
			String commitText = null;

			// List of tables with name changes
			Vector invalidTables = new Vector();

			// List of table name patterns which can not be resolved
			Vector patternsNotResolved = new Vector();

			// List of removed table names
			Vector removedTableNames = new Vector();
			// List of removed table names patterns
			Vector removedTableNamePatterns = new Vector();
			// List of new table names
			Vector newTableNames = new Vector();
			// List of new table names patterns
			Vector newTableNamePatterns = new Vector();

			// Used for assigning database references to new tables
			Vector tables = new Vector(), views = new Vector();
			AgMetaData dbTablesInfo = null;
			// Result sent back to the client
			AgMetaData retMeta = new AgMetaData("DATABASE");

			int i = 0;
			String[] packedInvalidTables = null, packedPatternsNotResolved =
				null;
			String[] packedRemovedTableNames = null, packedRemovedTableNamePatterns =
				null;
			String[] packedNewTableNames = null,
					packedNewTableNamePatterns = null;


			// Commit happens only if the "commit" parameter equals "yes" exactly. The check is
			// case-sensitive, so commit=YES analyses without committing.
			try {
				// We expect a request parameter named 'commit'. If it is present we proceed
				// as if 'commitTableListChanges' request was given after analyze request
				AgRequestParameters agrequest = AgRequestParameters
						.createParameters(request);

				if ((null != agrequest)
						&& (null !=
						(commitText = agrequest.getValue(g_commitParam)))
						&& (commitText.equals(g_commitText)))
					commit = true;
			}
			catch (IOException e) {
				// Decoding or read failures while looking for the commit flag are reported as 400
				// (message 407 or 408).
				handleException(request, 400, ResourcesRsrc
						.getIC(), 407,
						null, null, -1, null, null, e);
			}
			catch (URLDecoderException e) {
				handleException(request, 400, ResourcesRsrc
						.getIC(),
						408, null,
						null, -1, null, null, e);
			}

			// Without an attached AgWebbaseResource these actions are refused with 403 and message
			// 715. That message is also printed first when client debugging is above 0.
			if (null == m_webbaseResource) {
				if (getServer().getClientDebug() > 0)
					dp(ResourcesRsrc.getIC().buildMessage(
							715, "",
							""));

				handleException(request, 403, ResourcesRsrc
						.getIC(),
						715, null,
						null, -1, null, null, null);
			}

			try {
				// parseDBTablesInfo reads the table information from the request.
				// analyzeTableListChanges fills the ten vectors passed to it and returns whether
				// anything differs.
				dbTablesInfo = m_webbaseResource.parseDBTablesInfo(request);
				changed = m_webbaseResource.analyzeTableListChanges(request,
						dbTablesInfo, tables, views, invalidTables,
						patternsNotResolved, removedTableNames,
						removedTableNamePatterns, newTableNames,
						newTableNamePatterns);
			}
			catch (SQLException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						401,
						null, null, -1, null, null, x);
			}
			catch (IOException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						402, null,
						null, -1, null, null, x);
			}
			catch (AmbryException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						403, null, null,
						-1, null, null, x);
			}

			// When nothing changed, no property is set and retMeta goes back as an empty DATABASE
			// node.
			if (changed) {

				// Convert vectors to string arrays and add to the return meta object
				if (newTableNames.size() > 0) {
					i = 0;
					packedNewTableNames = new String[newTableNames.size()];
					Enumeration newTablesEnum = newTableNames.elements();

					while (newTablesEnum.hasMoreElements()) {
						packedNewTableNames[i] = (String) newTablesEnum
								.nextElement();
						i++;
					}
					retMeta.setProperty("TableListNameAdditions",
							packedNewTableNames);
				}

				if (newTableNamePatterns.size() > 0) {
					i = 0;
					packedNewTableNamePatterns =
						new String[newTableNamePatterns.size()];
					Enumeration newPatternsEnum =
						newTableNamePatterns.elements();

					while (newPatternsEnum.hasMoreElements()) {
						packedNewTableNamePatterns[i] =
							(String) newPatternsEnum.nextElement();
						i++;
					}
					retMeta.setProperty("TableListNamePatternAdditions",
							packedNewTableNamePatterns);
				}

				// The invalid names are reported to the client whether or not a commit was
				// requested, and any of them blocks the commit below.
				if (invalidTables.size() > 0) {
					// Pack invalid table information into objects
					packedInvalidTables = new String[invalidTables.size()];
					i = 0;
					Enumeration invalidEnum = invalidTables.elements();

					while (invalidEnum.hasMoreElements()) {
						packedInvalidTables[i] =
							(String) invalidEnum.nextElement();
						i++;
					}
					retMeta.setProperty("InvalidTableNames",
							packedInvalidTables);
				}

				// Unresolved patterns are only reported; they do not block the commit.
				if (patternsNotResolved.size() > 0) {
					// Pack patterns not resolved information into objects
					packedPatternsNotResolved =
						new String[patternsNotResolved.size()];
					i = 0;
					Enumeration patternsEnum = patternsNotResolved.elements();

					while (patternsEnum.hasMoreElements()) {
						packedPatternsNotResolved[i] =
							(String) patternsEnum.nextElement();
						i++;
					}
					retMeta.setProperty("PatternsNotResolved",
							packedPatternsNotResolved);
				}

				if (removedTableNames.size() > 0) {
					packedRemovedTableNames =
						new String[removedTableNames.size()];
					i = 0;
					Enumeration removedEnum = removedTableNames.elements();

					while (removedEnum.hasMoreElements()) {
						packedRemovedTableNames[i] =
							(String) removedEnum.nextElement();
						i++;
					}
					retMeta.setProperty("TableListNameDeletions",
							packedRemovedTableNames);
				}

				if (removedTableNamePatterns.size() > 0) {
					packedRemovedTableNamePatterns =
						new String[removedTableNamePatterns.size()];
					i = 0;
					Enumeration removedEnum =
						removedTableNamePatterns.elements();

					while (removedEnum.hasMoreElements()) {
						packedRemovedTableNamePatterns[i] =
							(String) removedEnum.nextElement();
						i++;
					}
					retMeta.setProperty("TableListNamePatternDeletions",
							packedRemovedTableNamePatterns);
				}

				/* We will commit changes if requested and if there were no invalid table
				   names  */
				if (invalidTables.size() == 0 && commit) {
					try {
						m_webbaseResource.commitTableListChanges(request,
								dbTablesInfo, tables, views, invalidTables,
								removedTableNames, removedTableNamePatterns);
					}
					catch (SQLException x) {
						handleException(request,
								500, ResourcesRsrc
										.getIC(),
								404,
								null, null, -1, null, null, x);
					}
					catch (IOException x) {
						handleException(request,
								500, ResourcesRsrc
										.getIC(),
								405,
								null, null, -1, null, null, x);
					}
					catch (AmbryException x) {
						handleException(request,
								500, ResourcesRsrc
										.getIC(),
								406,
								null, null, -1, null, null, x);
					}
					if (inServerCluster) {
						getServer().notifyInvalidation(getURL(), null);
					}
				}
			}

			// Deliver the results to the client
			AgByteBuffer bb = streamMetaToByteBuffer(retMeta, 0, null, this,
					request, null);

			reply = request.makeReply(200);
			reply.setLocation(getURL());
			reply.setContentType(MimeType.APPLICATION_OCTET_STREAM);
			reply.setContent(bb);

		}
		else if (s_COMMIT_TABLE_LIST_CHANGES.equalsIgnoreCase(action)) {
			// Delegate to webbase class to do the actual work
			Vector tables = new Vector(), views = new Vector();

			// The analysis is repeated here, with null in place of the pattern and new-name
			// vectors, so only the lists that commitTableListChanges takes are collected.
			Vector invalidTables = new Vector();
			// List of removed table names
			Vector removedTableNames = new Vector();
			// List of removed table names patterns
			Vector removedTableNamePatterns = new Vector();

			boolean changed = false;
			AgMetaData dbTablesInfo = null;

			// This action has the same 403 guard as the analyze action, but without the debug
			// print.
			if (null == m_webbaseResource) {
				handleException(request, 403, ResourcesRsrc
						.getIC(),
						715, null,
						null, -1, null, null, null);
			}

			try {
				dbTablesInfo = m_webbaseResource.parseDBTablesInfo(request);
				changed = m_webbaseResource.analyzeTableListChanges(request,
						dbTablesInfo, tables, views, invalidTables, null,
						removedTableNames, removedTableNamePatterns, null,
						null);
			}
			catch (SQLException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						401,
						null, null, -1, null, null, x);
			}
			catch (IOException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						402, null,
						null, -1, null, null, x);
			}
			catch (AmbryException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						403, null, null,
						-1, null, null, x);
			}

			// When analysis finds no change, the reply is 200 with message 396 and nothing is
			// committed.
			if (false == changed) {
				reply = request.makeReply(200);
				reply.setLocation(getURL());
				reply.setContent(ResourcesRsrc.getIC().buildMessage(
						396,
						request.getClient().getSession()
								.getLocale(), null, null));
				return reply;
			}

			try {
				// Any invalid names found are passed to commitTableListChanges as they are, rather
				// than being checked at this point.
				m_webbaseResource.commitTableListChanges(request, dbTablesInfo,
						tables, views, invalidTables, removedTableNames,
						removedTableNamePatterns);
			}
			catch (SQLException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						404,
						null, null, -1, null, null, x);
			}
			catch (IOException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						405,
						null, null, -1, null, null, x);
			}
			catch (AmbryException x) {
				handleException(request, 500,
						ResourcesRsrc.getIC(),
						406,
						null, null, -1, null, null, x);
			}
			// A successful commit is answered with 200 and message 399.
			reply = request.makeReply(200);
			reply.setLocation(getURL());
			reply.setContent(ResourcesRsrc.getIC().buildMessage(
					399,
					request.getClient().getSession()
							.getLocale(), null, null));
		}
		else {
			// Sends 409 with message 393, built with the resource identifier.
			reply = request.makeReply(409);
			reply.setLocation(getURL());
			reply.setContent(ResourcesRsrc.getIC().buildMessage(
					393,
					request.getClient().getSession().getLocale(),
					getIdentifier(), null));
		}

		return reply;
	}

    /**
     * Turns off the extensible attribute, then, if a resource store is attached, asks the store
     * manager to shut down the store registered under this resource's identifier. The attached
     * store must be a SimpleResourceStore for the cast to succeed.
     */
    synchronized public void delete()
    {
		// Retract extensible property
		setBoolean(ATTR_EXTENSIBLE, false);

        // Shutdown the resrc store if there is one
        SimpleResourceStore store=(SimpleResourceStore)getResourceStore();
        if (null != store)
        {
            getServer().getResourceStoreManager().shutdownStore(getIdentifier());
        }
    }

	/**
	 * Unload this resource, or apply a cluster action to it.
	 *
	 * @param param null, or "delete", the sync schema action or an index update.
	 */
	public void unload(
		Serializable param)
	{
		// Shutdown db cleanly
		AmbryWebbase webbase = getWebbase();

		// webbase is captured before any branch runs, so the delete path can still shut it down
		// after the resources have been unloaded. A non-String parameter, or a String that matches
		// no branch, does nothing.
		if (null != param)
        {
			if (param instanceof String)
            {
				String lparam = (String)param;

				if (lparam.equals("delete"))
                {
                    // The webbase resource is unloaded and cleared first. webbase.shutdown sits in
                    // a finally block, so it runs even when super.unload throws. Failures are only
                    // logged through dp.
                    try
                    {
                        // We first unload the webbase resource
                        if (null != m_webbaseResource) { m_webbaseResource.unload(param); m_webbaseResource=null; }

                        // Unload the resources, then shut down the webbase.
                        try { super.unload(param); } catch (Exception x) 
                        { dp( "** AgWebbaseRootResource.delete failed on cluster invalidate : "+x.toString()); }
                        finally { webbase.shutdown(); }
                    }
                    catch (Exception x) { dp( "** Failed to delete clustered server db : "+x.toString()); }
				}
				else if(lparam.equals(AgWebbaseRootResource.s_SYNC_SCHEMA))
                {
                    // Refresh the schema since its already been updated in the database
                    try
                    {
                        // Only refreshes this server's copy of the schema; the database has
                        // already been changed by the server that sent the action.
                        getWebbase().refreshSchema();
                    }
                    catch(Exception x) { dp( "** Failed to sync clustered server db : "+x.toString()); }
                }
                else if (lparam.startsWith(g_indexUpdate))
                {
                    // Apply the index URL sent by the cluster
                    String newIndexURL = lparam.substring(g_indexUpdate.length());
                    // The text after the g_indexUpdate prefix becomes the new index URL, and an
                    // empty remainder clears the index. Example: g_indexUpdate followed by
                    // "/app/home" sets ATTR_INDEX to "/app/home".
                    if (newIndexURL.length() > 0)
                    {
                        setValue(ATTR_INDEX, newIndexURL);
                    }
                    else
                    {
                        setValue(ATTR_INDEX, null);
                    }
                }
			}
		}
		else
        {
            // This path performs the same ordered unload as delete, but without shutting down the
            // webbase, and it prints failures to standard output.
            try
            {
                // We first unload the webbase resource
                if (null != m_webbaseResource) { m_webbaseResource.unload(param); m_webbaseResource=null; }

                super.unload(param);
            }
            catch (Exception x) { System.out.println("**** Failed to unload Database Schema : " +x); }
        }
	}

	/**
	 * The analyze and commit actions in post answer 403 until this setter has run; unload sets the
	 * field back to null.
	 */
	void setWebbaseResource(
		AgWebbaseResource resrc)
	{
		m_webbaseResource = resrc;
	}
	/**
	 * Applies metaIn's security to each meta resource found under this identifier plus a name from
	 * AgMetaWebbasesResource.getMetaNames, skipping names that do not resolve. It then calls
	 * setSecurityOnHidden. Any exception is replaced by an AgoUnrecoverableSystemException with
	 * message 4.
	 */
	protected void copySecurityExpressions(AgMetaData metaIn, Vector vErrs)
	throws AgoUnrecoverableSystemException, AgoSecurityException
    {
		HTTPResource root = (HTTPResource)getWebbase().getRootResource();
		String[] names = AgMetaWebbasesResource.getMetaNames();

		try
        {
			for (int i = 0; i < names.length; i++)
            {
				HTTPResource resource=(HTTPResource)lookupResource(root, getIdentifier()+names[i]);
                if (resource != null)
                {
                    // Only the webmaster root's Classes resource gets a Read expression of "true";
                    // every other resource receives metaIn as given.
                    if (names[i].equals("/SilverStream/Classes/") &&
                        this.equals(getWebmaster().getRootResource()))
                    {
                      // When master access rights are present, they are rewritten in place with a
                      // "true" expression and applied, and then saveRAR, filled by copy, is set
                      // back as MasterAccessRights. Without master access rights, a clone is
                      // edited instead, so the caller's metaIn is not changed.
                      ResourceAccessRights mRAR = (ResourceAccessRights) metaIn.getProperty("MasterAccessRights");
                      if(mRAR != null)
                      {
                        ResourceAccessRights saveRAR = new ResourceAccessRights();
                        ( (ResourceAccessRights) mRAR).copy(saveRAR);

                        mRAR.setAccessID(0,0);
                        mRAR.setExpression("true",null,0);
                        resource.setSecurityExpressions(metaIn, false, vErrs);
                        metaIn.setProperty("MasterAccessRights", saveRAR);
                      }
                      else
                      {
                        AgMetaData metaClasses = (AgMetaData)metaIn.clone();
                        AgMetaData metaRead = metaClasses.findChild("EXPRESSION", "Name", "Read");
                        if(metaRead != null)
                        {
                          metaRead.setProperty("Expression", "true");
                          metaRead.setProperty("None", Boolean.TRUE);
                        }

                        resource.setSecurityExpressions(metaClasses, false, vErrs);
                      }
                    }
                    else
                    {
                      resource.setSecurityExpressions(metaIn, false, vErrs);
                    }
                }
			}
			setSecurityOnHidden(metaIn, vErrs);
		}
		catch (Exception e)
		{
			throw new AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(), 4, null, null);
		}
	}

	/**
	 * Set protect security on hidden meta resources
	 * @param metaIn
	 */
	private void setSecurityOnHidden(AgMetaData metaIn, Vector vErrs)
    {
		HTTPResource root = (HTTPResource)getWebbase().getRootResource();

		ArrayList names = new ArrayList(5);
		names.add("/SilverStream"); //NON-NLS
		names.add("/SilverStream/Meta"); //NON-NLS
		names.add("/SilverStream/Meta/Reports"); //NON-NLS
		names.add("/SilverStream/Meta/Agents"); //NON-NLS
		names.add("/SilverStream/Meta/Webbases"); //NON-NLS

		if (this.equals(getWebmaster().getRootResource()))
        {
			names.add("/SilverStream/Resources"); //NON-NLS
			names.add("/SilverStream/Resources/Resources"); //NON-NLS
			names.add("/SilverStream/Resources/Resources/App"); //NON-NLS
		}

		// ApplyToDescendents is set on the caller's metaIn before any clone is made, and it stays
		// false after this method returns.
		metaIn.setProperty("ApplyToDescendents", Boolean.FALSE);

		// Open read, execute and protect to everyone on the hidden resources
		ResourceAccessRights mRAR = (ResourceAccessRights)metaIn.getProperty("MasterAccessRights");
		ResourceAccessRights saveRAR = null;
		try
		{
			// The master access rights are changed in place through three
			// setAccessID/setExpression pairs with arguments 0, 4 and 2, each using "true". The
			// finally block puts the saved copy back even if applying the settings fails.
			if (mRAR != null)
			{
				saveRAR = new ResourceAccessRights();
				((ResourceAccessRights)mRAR).copy(saveRAR);
				mRAR.setAccessID(0,     0);
				mRAR.setExpression("true",null,0);
				mRAR.setAccessID(0,     4);
				mRAR.setExpression("true",null,4);
				mRAR.setAccessID(0,     2);
				mRAR.setExpression("true",null,2);
			}
			else
			{
				// metaIn is replaced by a clone, so edits to the Read, Execute and Protect
				// children leave the caller's object untouched. saveRAR stays null in this case,
				// so the finally block restores nothing.
				metaIn = (AgMetaData)metaIn.clone();
				AgMetaData metaExp = metaIn.findChild("EXPRESSION","Name","Read");
				if (metaExp != null)
				{
					metaExp.setProperty("Expression", "true");
					metaExp.setProperty("None", Boolean.TRUE);
				}
				metaExp = metaIn.findChild("EXPRESSION","Name","Execute");
				if (metaExp != null)
				{
					metaExp.setProperty("Expression", "true");
					metaExp.setProperty("None", Boolean.TRUE);
				}
				metaExp = metaIn.findChild("EXPRESSION","Name","Protect");
				if (metaExp != null)
				{
					metaExp.setProperty("Expression", "true");
					metaExp.setProperty("None", Boolean.TRUE);
				}
			}

			for (int i = 0; i < names.size(); i++)
			{
				HTTPResource resource = (HTTPResource)lookupResource(root, getIdentifier()+names.get(i));
				if (resource != null)
				{
					resource.setSecurityExpressions(metaIn, false, vErrs);
				}
			}
		}
		catch (Exception ignore) {
			// Errors are ignored here
		}
		finally
		{
			if (saveRAR != null )
				metaIn.setProperty("MasterAccessRights", saveRAR);
		}
	}

    public Object createTableResource(String tableName)
    throws AmbryInternalException
    {
        // Implements the AgiTableResourceCreator call by passing this resource and the table name
        // to AgTableResource.
        return AgTableResource.createTableResource(this, tableName);
    }

    public Object createVersionTableResource(AgMetaData tableSchema)
    throws AmbryInternalException
    {
        // Passes the webbase, not this resource, together with the given table schema.
        return AgTableResource.createVersionTableResource(getWebbase(), tableSchema);
    }

	// Do not allow DELETE of root
	synchronized public Reply delete(Request request) throws HTTPException, ClientException {
		// Deleting the resource at "/" is refused with 403 and message 705. Any other URL must
		// still pass the admin-port and level-2 security checks before super.delete runs.
		String url = getURL();
		if (url.equals("/"))
		{
			handleException(request, 403, ResourcesRsrc.getIC(), 705, null, null, -1, null, null, null);
		}

		// Check if dba task
		checkAdminPort(request);
		AgAdminResource.getAdminResource().checkSecurityHttp(request,2);

		return super.delete(request);
	}

	// ------------------- FIELDS -------------------

    // Types kept by the schema clone filter
    private final String[] g_schemaFilterTypes = {
        "DATABASE",
        "TABLE",
        "VIEW",
    };

    /**
     * The schema clones keep only the Name property, which is what the name comparison in
     * synchSchema uses.
     */
    private final String[] g_schemaNameProperties = {"Name"};

	// Used for storing webbase resource for the life of this meta folder resource
	private AgWebbaseResource m_webbaseResource;

	/**
	 * Together with g_commitText, this field means that only a parameter commit=yes, matched
	 * exactly, makes the analyze action commit.
	 */
	private static final String g_commitParam="commit";
	private static final String g_commitText="yes";
}
