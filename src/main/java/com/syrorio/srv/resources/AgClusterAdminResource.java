/*
 * Serves HTTP administration of the clustering configuration that lives in the webmaster database:
 * clusters and their servers, cache manager groups, load manager groups, dispatcher groups, the
 * cluster environment row and per-cluster or per-server properties. get reads an "action" request
 * parameter and routes to a read handler, each of which fills an AgMetaData tree from the database
 * and streams it back through metaReply. put (and post, which delegates to it) routes to a write
 * handler that parses an AgMetaData body from the request and inserts, modifies or deletes rows
 * according to a numeric State value. Every handler borrows a connection from the webmaster
 * webbase and releases it in a finally block. Most write handlers answer any failure other than an
 * HTTPException by wiping all cluster tables through cleanup.
 */
package com.syrorio.srv.resources;

import com.syrorio.orb.api.AgiORBPlatformMgr;
import com.syrorio.orb.api.AgiOrbPlatform;
import com.syrorio.orb.api.AgiOrbQuery;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.DBMisc;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.cluster.AgoCacheMgr;
import com.syrorio.srv.cluster.AgoCacheMgrGroup;
import com.syrorio.srv.cluster.AgoCluster;
import com.syrorio.srv.cluster.AgoClusterEnv;
import com.syrorio.srv.cluster.AgoServer;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dispatchermgr.AgoDispatcherMgr;
import com.syrorio.srv.dispatchermgr.AgoDispatcherMgrGroup;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.loadmgr.AgoLoadMgr;
import com.syrorio.srv.loadmgr.AgoLoadMgrGroup;
import com.syrorio.srv.sql.AgConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * AgClusterAdminResource - 
 * This class is a resource that is used to administer the clustering
 * configuration.
 *
 */
public class AgClusterAdminResource extends HTTPResource {

	/**
	 * Does nothing.
	 *
	 * @param root Resource root.
	 * @param url the url to unload.
	 * @param param extra arguments.
	 */
	public static void unloadResource(HTTPResource root, String url, Serializable param) { 	
	}
    /**
     * Does nothing (Array Version).
     * @param root   Resource root.
     * @param urls   string value array of urls to unload.
     * @param param  extra arguments.
     */
	public static void unloadResource(HTTPResource root, String urls[], Serializable param) { 	
	}
		
	/* (non-Javadoc)
	 * @see com.syrorio.srv.http.HTTPResource#get(com.syrorio.srv.http.Request)
	 */
	public Reply get(Request request) throws HTTPException {		
		Reply reply = null;
												
		// The security check runs before any parameter is parsed, so a caller who fails it never
		// reaches the action dispatch below.
		checkSecurityHttp(request, 1, 2);

		//parse URL.....get params
		AgRequestParameters agrequest = processRequestParameters(request);
								
		// The action parameter alone selects the handler; the remaining parameters are left for
		// the handler to read from agrequest.
		String actionStr = agrequest.getValue("action");
				
		// A request without an action gets a 400 reply carried inside an HTTPException rather than
		// being returned, so no handler runs.
		if (actionStr == null) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().buildMessage(748, request.getClient().getSession().getLocale(), null, null));
			throw new HTTPException( error);			
		}
		
		// Action names are compared ignoring case, so "GETALL" and "getall" both reach getAll;
		// each branch assigns reply exactly once.
		if (actionStr.equalsIgnoreCase("getAll")) {
			reply = this.getAll(request, agrequest);
		}
		else {
			if (actionStr.equalsIgnoreCase("getCmGroup")) {
				reply = this.getCacheManagerGroups(request, agrequest);
			} 
			else {
				if (actionStr.equalsIgnoreCase("getLmGroup")) {
					reply = this.getLoadManagerGroups(request, agrequest);
				} 
				else {
					if (actionStr.equalsIgnoreCase("getDpGroup")) {
						reply = this.getDispatcherGroups(request, agrequest);
					} 
					else {
						if (actionStr.equalsIgnoreCase("getCluster")) {
							reply = this.getClusters(request, agrequest);
						} 
						else {
							if (actionStr.equalsIgnoreCase("getClusterProps")) {
								reply = this.getClusterProps(request, agrequest);
							} 
							else {
								if (actionStr.equalsIgnoreCase("getClusterEnv")) {
									reply = this.getClusterEnv(request, agrequest);
								} 
								else {
									// Any action string not matched above ends here with a 400
									// whose message is built with the unrecognised action string
									// as its argument.
									Reply error = request.makeReply(400);
									error.setContent(ResourcesRsrc.getIC().buildMessage(437, request.getClient().getSession().getLocale(),actionStr, null));
									throw new HTTPException(error);
								}
							}
						}
					}
				}
			}
		}				
		return reply;		
	}
	
    /* (non-Javadoc)
	 * @see com.syrorio.srv.http.HTTPResource#post(com.syrorio.srv.http.Request)
	 */
	public Reply post(Request request) throws HTTPException, ClientException {
		// POST and PUT share one path, so both need put's security check and accept the same set
		// of write actions.
		return put(request);
	}
	
	/* (non-Javadoc)
	 * @see com.syrorio.srv.http.HTTPResource#put(com.syrorio.srv.http.Request)
	 */
	public Reply put(Request request) throws HTTPException, ClientException{
		Reply reply = null;
		
		// Read access in get and write access here call checkSecurityHttp with different
		// arguments; this check happens before the request body is touched.
		checkSecurityHttp(request, 2, 2);		
				
		// Get the params
		AgRequestParameters agrequest = processRequestParameters(request);
		
		// Unlike get, a missing action here is reported with getString and the session dialect
		// code instead of buildMessage with the locale.
		String actionStr = agrequest.getValue("action");
		
		if (actionStr == null) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(438, request.getClient().getSession().getDialectcode()));
			throw new HTTPException( error);			
		}


		if (actionStr.equalsIgnoreCase("setCluster")) {
			// Each write branch sends a continue response before calling its handler; most
			// handlers then read the request body through getMetaDataFromRequest.
			sendContinue(request);
			reply = this.setCluster(request, agrequest);
		}
		else {
			if (actionStr.equalsIgnoreCase("setCmGroup")) {
				sendContinue(request);
				reply = this.setCacheManagerGroups(request, agrequest);
			} 
			else {
				if (actionStr.equalsIgnoreCase("setLmGroup")) {
					sendContinue(request);
					reply = this.setLoadManagerGroups(request, agrequest);
				} 
				else {
					if (actionStr.equalsIgnoreCase("setDpGroup")) {
						sendContinue(request);
						reply = this.setDispatcherGroups(request, agrequest);
					} 
					else {
						if (actionStr.equalsIgnoreCase("setClusterEnv")) {
							sendContinue(request);
							reply = this.setClusterEnv(request, agrequest);
						} 
						else {
							// The shutdown action does not read a body; setShutdown asks the
							// serving httpd to shut the cluster down and then replies.
							if (actionStr.equalsIgnoreCase("shutdown")) {
								sendContinue(request);
								reply = this.setShutdown(request, agrequest);
							} 
							else {
								if (actionStr.equalsIgnoreCase("setClusterProps")) {
									sendContinue(request);
									reply = this.setClusterProps(request, agrequest);
								} 
								else {
									Reply error = request.makeReply(400);
									error.setContent(ResourcesRsrc.getIC().buildMessage(437, request.getClient().getSession().getLocale(),actionStr, null));
									throw new HTTPException(error);
								} 
							} 
						}
					}
				}
			}
		}
		return reply;
	}
	
	/**
	 * 
	 * @param request
	 * @param agrequest
	 * @return
	 */
	public Reply getAll(Request request, AgRequestParameters agrequest) 
	throws HTTPException {
		
				
		Enumeration e;
		AgConnection dbConn = null;
		// root starts as an empty node; it is replaced by the environment's metadata when an
		// environment row exists, so every later appendTail chains onto whichever node root holds.
		AgMetaData root= new AgMetaData();
		AgMetaData metadata; 
		AgoCluster cluster;
		AgoClusterEnv clusterEnv;
		AgoCacheMgrGroup group;
		AgoLoadMgrGroup lgroup;
		AgoDispatcherMgrGroup dgroup;
		Hashtable ht;
		// The same webmaster webbase supplies the connection here and takes it back in the finally
		// block, whichever way the method exits.
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
			
		try {
            // get connection
			dbConn = webmaster.getConnection();
			
			// get Env data
			clusterEnv= AgoClusterEnv.lookup(dbConn);
			// With no environment row the result still carries clusters and groups, appended to
			// the empty root created above.
			if (null != clusterEnv){
				metadata = clusterEnv.getMetaData();
				root= metadata;			
				}
            // for each cluster, get metadata and append to root metadata
			ht = AgoCluster.lookup(dbConn, true);
			e = ht.elements();
			while (e.hasMoreElements()) {
				cluster = (AgoCluster)e.nextElement();
				// Clusters need the connection to build their metadata, while the group objects
				// below build theirs without it.
				metadata = cluster.getMetaData(dbConn);
				root.appendTail(metadata);
				}
            // for each cache mgr group, get metadata and append to root metadata
			ht = AgoCacheMgrGroup.lookup(dbConn, true);
			e = ht.elements();
			while (e.hasMoreElements()) {
				group = (AgoCacheMgrGroup)e.nextElement();
				metadata = group.getMetaData();
				root.appendTail(metadata);				
				}
            // for each load mgr group, get metadata and append to root metadata
			ht = AgoLoadMgrGroup.lookup(dbConn, true);
			e = ht.elements();
			while (e.hasMoreElements()) {
				lgroup = (AgoLoadMgrGroup)e.nextElement();
				metadata = lgroup.getMetaData();
				root.appendTail(metadata);				
				}
            // for each dispatcher mgr group, get metadata and append to root metadata
			ht = AgoDispatcherMgrGroup.lookup(dbConn, true);
			e = ht.elements();
			while (e.hasMoreElements()) {
				dgroup = (AgoDispatcherMgrGroup)e.nextElement();
				metadata = dgroup.getMetaData();
				root.appendTail(metadata);				
				}				

		} catch (Exception x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);			
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		
		// This text is used only if streaming the collected tree fails inside metaReply.
		String msg = "Failed to Stream All Clustering Info";
		return metaReply(request,root,agrequest,msg);
	}

    /**
     * get a cachemgr group
     * @param request
     * @param agrequest
     * @return
     * @throws HTTPException
     */
	private Reply getCacheManagerGroups(Request request, AgRequestParameters agrequest) throws HTTPException {

			
		AgConnection dbConn = null;
		AgMetaData meta = null;	
		
		// With no name parameter every cache manager group is returned; with a name, only that
		// group, or an empty node if the lookup finds none.
		String groupName = agrequest.getValue(this.g_name);
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {	
			dbConn = webmaster.getConnection();
			if (groupName == null) {
				meta = new AgMetaData();				
                // lookup with true returns a Hashtable whose values are the group objects; their
                // enumeration order follows the Hashtable, not insertion.
                Enumeration enumeration = AgoCacheMgrGroup.lookup(dbConn, true).elements();
                while (enumeration.hasMoreElements()) {
                    AgoCacheMgrGroup g = (AgoCacheMgrGroup) enumeration.nextElement();
                    meta.appendTail(g.getMetaData());
                }
            }
			else {
				AgoCacheMgrGroup g = AgoCacheMgrGroup.lookup(dbConn, groupName);
				// An unknown group name is not an error: the caller receives an empty metadata
				// node and a 200 reply.
				meta = (g == null) ? new AgMetaData() : g.getMetaData();
            }
		}
		catch (SQLException x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		// The group name is appended even when it is null, producing the text "null" in the
		// failure message.
		String msg = new StringBuffer().append("Failed to Stream Cache Manager Group Info for group ").append(groupName).toString();
		return metaReply(request, meta, agrequest,msg);
	}

    /**
     * get a loadmgr group
     * @param request
     * @param agrequest
     * @return
     * @throws HTTPException
     */
	private Reply getLoadManagerGroups(Request request, AgRequestParameters agrequest) throws HTTPException {

			
		AgConnection dbConn = null;
		AgMetaData meta = null;	
		
		// Same shape as getCacheManagerGroups: null name lists all load manager groups, a name
		// selects one or yields an empty node.
		String name = agrequest.getValue(this.g_name);
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {			
			dbConn = webmaster.getConnection();
			if (name == null) {
				meta = new AgMetaData();
                Enumeration enumeration = AgoLoadMgrGroup.lookup(dbConn, true).elements();
                while (enumeration.hasMoreElements()) {
                    AgoLoadMgrGroup g = (AgoLoadMgrGroup) enumeration.nextElement();
                    meta.appendTail(g.getMetaData());
                }
            }
			else {
				AgoLoadMgrGroup g = AgoLoadMgrGroup.lookup(dbConn, name);
				meta = (g == null) ? new AgMetaData() : g.getMetaData();
            }
		}
		catch (Exception x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		String msg = new StringBuffer().append("Failed to Stream Load Manager Group Info for group ").append(name).toString();
		return metaReply(request, meta, agrequest,msg);
	}

    /**
     * get a dispatcher mgr group
     * @param request
     * @param agrequest
     * @return
     * @throws HTTPException
     */
	private Reply getDispatcherGroups(Request request, AgRequestParameters agrequest) throws HTTPException {

			
		AgConnection dbConn = null;
		AgMetaData meta = null;	
		
		// Null name streams every dispatcher group; a name selects one group, and an unknown one
		// yields an empty node.
		String name = agrequest.getValue(this.g_name);
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {			
			dbConn = webmaster.getConnection();
			if (name == null) {
				meta = new AgMetaData();
                Enumeration enumeration = AgoDispatcherMgrGroup.lookup(dbConn, true).elements();
                while (enumeration.hasMoreElements()) {
                    AgoDispatcherMgrGroup g = (AgoDispatcherMgrGroup) enumeration.nextElement();
                    meta.appendTail(g.getMetaData());
                }
            }
			else {
				AgoDispatcherMgrGroup g = AgoDispatcherMgrGroup.lookup(dbConn, name);
				meta = (g == null) ? new AgMetaData() : g.getMetaData();
            } 
		}
		catch (Exception x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException(error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		String msg = new StringBuffer().append("Failed to Stream Load Manager Group Info for ").append(name).toString();
		return metaReply(request, meta, agrequest,msg);
	}

	/**
	 * get named cluster.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	private Reply getClusters(Request request, AgRequestParameters agrequest) throws HTTPException {

		
		AgConnection dbConn = null;
		AgMetaData meta = null;	
		
		// A missing name streams every cluster, each built with the open connection; a named
		// cluster that is not found yields an empty node.
		String clusterName = agrequest.getValue(this.g_name);
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {				
			dbConn = webmaster.getConnection();
			if (clusterName == null) {
				meta = new AgMetaData();
				AgoCluster.lookup(dbConn, true);
                Enumeration enumeration = AgoCluster.lookup(dbConn, true).elements();
                while (enumeration.hasMoreElements()) {
					AgoCluster cluster = (AgoCluster) enumeration.nextElement();
					meta.appendTail(cluster.getMetaData(dbConn));
                }
            }
			else {
				AgoCluster cluster = AgoCluster.lookup(dbConn, clusterName);
				// The cluster metadata is built while the connection is still open, before the
				// finally block releases it.
				meta = (cluster == null) ? new AgMetaData() : cluster.getMetaData(dbConn);
            }
		} 
		catch (SQLException x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (dbConn != null) {
				webmaster.releaseConnection(dbConn); 
			}
		}
		String msg = new StringBuffer().append("Failed to Stream Cluster Info for ").append(clusterName).toString();
		return metaReply(request, meta, agrequest,msg);
	}

	private Reply getClusterProps(Request request, AgRequestParameters agrequest) throws HTTPException {
		
		// clusterId is mandatory; its absence is a 400 before any database work starts.
		String clusterIDParam = agrequest.getValue("clusterId");
		
		if (clusterIDParam == null) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(589, request.getClient().getSession().getDialectcode()));
			throw new HTTPException( error);
		}
		
		// A non-numeric clusterId raises NumberFormatException from parseInt, which is not among
		// the exceptions caught in this method.
		int clusterID = Integer.parseInt(clusterIDParam);
		String serverName = agrequest.getValue("serverName");
		boolean clusterLevel = false;
		
		// Without serverName the cluster-wide properties are read, stored under the key
		// "_SHARED_"; with it, the name is lowercased so it matches the lowercase key written by
		// saveProperties.
		if (null == serverName) {
			serverName = "_SHARED_";
			clusterLevel = true;
		}
		else {
			serverName = serverName.toLowerCase();
		}
		
		AgConnection dbConn = null;
		AgMetaData meta = null;	
		PropertiesHelper ph;
		AgMetaData prop;
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {				
			dbConn = webmaster.getConnection();
			// When no helper exists for this cluster and server, meta stays null and is handed to
			// metaReply unchanged.
			ph = PropertiesHelper.lookup(dbConn, clusterID, serverName);
			if (null != ph) {
				if (clusterLevel) {
					meta = ph.getClusterPropertiesMeta();
				}
				else {
					
					// Server-level reads combine the stored server properties with the properties
					// of the daemon answering this request, then add a computed Protocols
					// property.
					meta = ph.getClusterServerPropertiesMeta();
					httpd server = (httpd)request.getClient().getServer();
					DaemonProperties props = server.getProperties();
					//append the props from the file to the meta
					meta =  PropertiesHelper.mergeStoredAndLocalProperties(meta, props);
					
					// The Protocols entry is built as a Property node with Name and Value keys,
					// the same shape preProcessLdapMeta and getOrbKeyProp read.
					prop = new AgMetaData("Property");
					prop.setValue("Name","Protocols");
					// getProtocols receives the merged metadata, so its answer can depend on both
					// stored and local properties.
					prop.setValue("Value",AgoServer.getProtocols(dbConn, clusterID, serverName, meta));
					meta.appendTail(prop);
		        }
	        }
		}
		catch (SQLException x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		} 
		catch (IOException x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		} finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);
			}
		}
		String msg = "Failed to Stream per-Cluster properties";
		return metaReply(request, meta, agrequest,msg);
	}

	/**
	 * get cluster environment type vars.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	private Reply getClusterEnv(Request request, AgRequestParameters agrequest) throws HTTPException {

			
		AgConnection dbConn = null;
		AgMetaData meta = null;					
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {				
			dbConn = webmaster.getConnection();
			AgoClusterEnv clusterEnv = AgoClusterEnv.lookup(dbConn);
			// The environment is a single lookup; when none is stored the reply is an empty node
			// rather than an error.
			meta = (clusterEnv == null)? new AgMetaData() : clusterEnv.getMetaData();
		} 
		catch (SQLException x) {
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		String msg = "Failed to Stream Cluster Environment Info";
		return metaReply(request, meta, agrequest,msg);		
	}

	/**
     * Parse meta data from HTTP request & return
     * @return agmetaData
     */
     private AgMetaData getMetaDataFromRequest(Request request) throws HTTPException {	
		 
		 // Parses the whole request input stream as one AgMetaData tree; every set handler calls
		 // this before opening its database connection.
		 AgMetaData meta = null;
         try {
        	InputStream in = request.getInputStream();
        	meta = MetaDataParser.fromStreamNE(in);
        	if (meta == null) {
        		// A body that parses to null is reported through handleException with status 400;
        		// an IOException while reading is reported with status 500.
        		this.handleException(request, 400, ResourcesRsrc.getIC(), 561, null, null, -1, null, null, null);
        	}
         } catch (IOException x) {
        	this.handleException(request, 500, ResourcesRsrc.getIC(), 562, null, null, -1, null, null, x);
         }
         
		 return meta;
	}

	/**
	 * Empties every clustering table: environment, clusters, servers, cache managers and their
	 * groups, dispatcher managers and their groups, load managers and their groups. The set
	 * handlers call it after any non-HTTP exception, so a failed write leaves no clustering rows
	 * at all rather than a partial set.
	 */
	public static void cleanup(AgConnection dbConn) {
		System.out.println("......cluster update failed...starting cluster cleanup");
		// Each table is deleted in its own call, so a failure on one table is printed and the next
		// delete still runs.
		cleanupClusterUnit(dbConn, "delete from AgClusterEnv");
		cleanupClusterUnit(dbConn, "delete from AgCluster");
		cleanupClusterUnit(dbConn, "delete from AgServer");
		cleanupClusterUnit(dbConn, "delete from AgCacheMgr");
		cleanupClusterUnit(dbConn, "delete from AgCacheMgrGroup");
		cleanupClusterUnit(dbConn, "delete from AgDispatcherMgr");
		cleanupClusterUnit(dbConn, "delete from AgDispatcherMgrGrp");
		cleanupClusterUnit(dbConn, "delete from AgLoadMgr");
		cleanupClusterUnit(dbConn, "delete from AgLoadMgrGroup");
		System.out.println("......cluster cleanup done");
	}

	/**
	 * Runs one unconditional delete statement; any exception, including one from a null
	 * connection, is printed and swallowed so the caller never sees it.
	 */
	private static void cleanupClusterUnit(AgConnection dbConn, String deleteStr) {
		PreparedStatement dbStmt = null;
		try {
			dbStmt = dbConn.prepareStatement(deleteStr);
			dbStmt.executeUpdate();
		} 
		catch (Exception x) {
			x.printStackTrace();
		}
		finally {
			// The statement is closed whether or not the delete succeeded; a failure while closing
			// is also only printed.
			if (null != dbStmt) {
				try {
					dbStmt.close();							
				} 
				catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
	}


	/**
	 * Streams meta into a byte buffer and wraps it in a 200 reply; exceptionMsg becomes the body
	 * of a 400 if streaming throws IOException.
	 */
	Reply metaReply(Request request, AgMetaData meta, AgRequestParameters agrequest, String exceptionMsg) throws HTTPException {
	       
		String s;
		int flags = 0;
		boolean textMode = false;

		// Text mode is chosen when the access mode parameter equals the text access mode ignoring
		// case; it both sets the streamer flag and selects text/plain as the content type.
		s = agrequest.getValue(HTTPResource.g_accessMode);		               
		if (null != s && s.equalsIgnoreCase(HTTPResource.g_accessModeText)) {
			textMode = true;
            // The flag is ORed into an otherwise zero flags value, so text mode is the only option
            // this method ever passes to the streamer.
            flags |= 0x10000;
		}
		
		AgByteBuffer byteBuffer = null;
		try {
			byteBuffer = MetaDataStreamer.toByteBuffer(meta, null, flags);

		} catch (IOException x) {
			Reply error = request.makeReply(400);
			error.setContent(exceptionMsg);
			throw new HTTPException( error);			
		}
		Reply reply = request.makeReply(200);
		// Binary output is labelled application/octet-stream; text mode output is labelled
		// text/plain.
		reply.setContentType(textMode? MimeType.TEXT_PLAIN : MimeType.APPLICATION_OCTET_STREAM);
		reply.setContent(byteBuffer);

		return reply;
	}
	
	/**
	 * Builds the 200 reply used by the write handlers; the Location header points back at the
	 * request URL, and a null message leaves the body unset.
	 */
	Reply makeOKReply(Request request, String msg) throws HTTPException {
		
		Reply reply = request.makeReply(200);												
		reply.setLocation(request.getURL().toString());			
		
		if (null != msg) {
			reply.setContent(msg);
		}
		return reply;
	}
	

	/**
	 * set named Cluster.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	public Reply setCluster(Request request, AgRequestParameters agrequest) throws HTTPException {

		// The body is parsed before the connection is taken, so a malformed body is reported
		// without touching the database.
		AgMetaData clusterMeta = this.getMetaDataFromRequest(request);
		Reply reply = null;
				
		AgConnection dbConn = null;
		AgMetaData meta, serverMeta;
		String clusterName, serverHost;
		int state, serverPort, serverWeight, clusterID;
		AgoCluster cluster;

		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {								
			dbConn = webmaster.getConnection();
			// A missing State yields -1, which matches none of 1, 2 or 3 and ends in the 400 error
			// branch.
			state = clusterMeta.getIntValue("State", -1);
			clusterName = clusterMeta.getNameProperty();			

			// state: 1 = add, 2 = delete, 3 = modify
			if (1 == state) {
				// Adding a cluster needs an extra write check through the admin resource on top of
				// the one put already made.
				AgAdminResource.getAdminResource().checkSecurityHttp(request, 2);
				// The table metadata for AgCluster is passed to create so the new cluster row can
				// be built from it.
				meta = webmaster.getTableMeta("AgCluster");
				cluster = AgoCluster.create(dbConn, clusterName, meta);
				// Each child of the cluster node describes one server; a missing Port becomes -1
				// and a missing ServerWeight becomes 1 before being added to the cluster.
				serverMeta = clusterMeta.getFirstChild();				
				while (null != serverMeta) {
					
					serverHost = serverMeta.getStringValue("Host", null);
		            serverPort = serverMeta.getIntValue("Port", -1);
		            serverWeight = serverMeta.getIntValue("ServerWeight", 1);
					cluster.add(dbConn,serverHost, serverPort, serverWeight);
					serverMeta = serverMeta.getNextMetaData();
		        }
				
				//build add message
				String msg = ResourcesRsrc.getIC().buildMessage(564, request.getClient().getSession().getLocale(), clusterName, null);				
				reply = makeOKReply(request, msg);				
			} 
			else if (3 == state) {
				
				// Modification changes the cluster's server list only, as driven by each child's
				// own State; the message is built from the cluster name taken above.
				doModifyCluster(dbConn, clusterMeta, request);
				String msg = ResourcesRsrc.getIC().buildMessage(576, request.getClient().getSession().getLocale(), clusterName, null);				
				reply = makeOKReply(request, msg);
			}
			else {
				if (2 == state) {
					// Deletion is by Id, not by name; a missing Id passes -1 to delete.
					clusterID = clusterMeta.getIntValue("Id", -1);
					AgoCluster.delete(dbConn, clusterID);
					
					try {
						// After the cluster rows are deleted, this resource's security rights are
						// removed from the webbase; failures there are printed and do not change
						// the success reply.
						ResourceAccessRights rar = this.getAccess();					
						if (rar != null) {
							this.getWebbase().removeSecurityRights(this.getResourceSID(),rar);
						}	
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					String msg = ResourcesRsrc.getIC().buildMessage(565, request.getClient().getSession().getLocale(), clusterName, null);								
					reply = makeOKReply(request, msg);
					
				} else {
					Reply error = request.makeReply(400);
					error.setContent(ResourcesRsrc.getIC().getString(563));
					throw new HTTPException( error);
				}
			}
		}
		catch (HTTPException e) {
			throw e;
		}
		catch (Exception x) {
			// Every other failure prints its trace, empties all clustering tables and then returns
			// a 400 with the exception message.
			x.printStackTrace();
			// need to clean up cluster tables
			cleanup(dbConn);
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		return reply;
	}
	
	/**
	 * Applies per-server changes to an existing cluster; the cluster node must carry an Id, and
	 * each child server node carries its own State.
	 */
	private void doModifyCluster(AgConnection dbConn, AgMetaData clusterMeta, Request request) throws HTTPException, SQLException {
		
		AgMetaData serverMeta;
		int clusterID, state, port, weight;
		String host;

		clusterID = clusterMeta.getIntValue("Id", -1);
		// Without an Id nothing is changed; the 400 is raised before the first child is read.
		if (-1 == clusterID) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(574));
			throw new HTTPException( error);
		}
		serverMeta = clusterMeta.getFirstChild();
		while (null != serverMeta) {
			// Children are processed one at a time, so an invalid State on a later child throws
			// after earlier children have already been inserted or deleted.
			state = serverMeta.getIntValue("State", -1);
						
			if (state < 1 || state > 3) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(572));
				throw new HTTPException( error);
			}
			// State 3 on a single server is rejected with its own message, separate from the
			// out-of-range message above.
			if (3 == state) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(575));
				throw new HTTPException( error);				
			}
			host = serverMeta.getStringValue("Host", null);
            port = serverMeta.getIntValue("Port", -1);
            weight = serverMeta.getIntValue("ServerWeight", 1);
			
			// A server object is built from the same defaults as in setCluster: Port -1 and
			// ServerWeight 1 when absent.
			AgoServer server = new AgoServer(clusterID, host, port, weight);							
			if (1 == state) {
				server.insert(dbConn);
				try {	
					// A new server also gets its properties helper created; any exception from
					// that step is ignored, so the inserted row stays.
					PropertiesHelper.getPropertiesHelper(dbConn, clusterID, server.getName());
				} catch (Exception e) {}
			}else{
				if (2 == state) {
					server.delete(dbConn);
					
					try {
						// Deleting a server also deletes its stored properties, again ignoring any
						// exception from that step.
						PropertiesHelper.deleteProperties(dbConn, clusterID, server.getName());
					} catch (Exception e) {}
				}
			}
			serverMeta = serverMeta.getNextMetaData();
        }		
	}

	/**
	 * set cacheMgrGroups to headnode db.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	private Reply setCacheManagerGroups(Request request, AgRequestParameters agrequest) throws HTTPException {

		// Same state protocol as setCluster: 1 creates the group with its cache managers, 3
		// delegates to doModifyCacheMgr, 2 deletes by Id, anything else is a 400.
		AgMetaData cmGroupMeta = this.getMetaDataFromRequest(request);
		Reply reply = null;
				
		AgConnection dbConn = null;
		AgMetaData meta, cmgrMeta;
		String cmGroupName,cmgrHost;
		int state, cmgrPort, cmGroupID;
		AgoCacheMgrGroup cmGroup;

		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {				
			dbConn = webmaster.getConnection();
			state = cmGroupMeta.getIntValue("State", -1);
			cmGroupName = cmGroupMeta.getNameProperty();
			
			if (1 == state) {

				meta = webmaster.getTableMeta("AgCacheMgrGroup");
				cmGroup = AgoCacheMgrGroup.create(dbConn, cmGroupName, meta);
				// Each child is one cache manager with Host and Port; a missing Port becomes -1.
				cmgrMeta = cmGroupMeta.getFirstChild();
				while (null != cmgrMeta) {
					cmgrHost = cmgrMeta.getStringValue("Host",null);
			   		cmgrPort = cmgrMeta.getIntValue("Port", -1);
			   		cmGroup.add(dbConn,cmgrHost,cmgrPort);
			   		cmgrMeta = cmgrMeta.getNextMetaData();
					}
				String msg = ResourcesRsrc.getIC().buildMessage(566, request.getClient().getSession().getLocale(), cmGroupName, null);								
				reply = makeOKReply(request, msg);
			} 
			else { 
				if (3 == state) {
					doModifyCacheMgr(dbConn, cmGroupMeta, request);
					String msg = ResourcesRsrc.getIC().buildMessage(577, request.getClient().getSession().getLocale(), cmGroupName, null);
					reply = makeOKReply(request, msg);
				}
				else {
					if (2 == state) {
						// Deletion takes the group Id from the body; a missing Id passes -1.
						cmGroupID = cmGroupMeta.getIntValue("Id", -1);
						AgoCacheMgrGroup.delete(dbConn,cmGroupID);
						String msg = ResourcesRsrc.getIC().buildMessage(567, request.getClient().getSession().getLocale(), cmGroupName, null);
						reply = makeOKReply(request, msg);
					}
					else {
						Reply error = request.makeReply(400);
						error.setContent(ResourcesRsrc.getIC().getString(563));
						throw new HTTPException( error);
					}
				}
			}
		}
		catch (HTTPException e) {
			// Validation errors skip the cleanup; any other exception below wipes every clustering
			// table before replying 400.
			throw e;
		}
		catch (Exception x) {
			// need to clean up cluster tables
			cleanup(dbConn);
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		return reply;
	}
	/**
	 * Inserts or deletes individual cache managers of an existing group; the group Id is required
	 * and each child is handled by its own State.
	 */
	private void doModifyCacheMgr(AgConnection dbConn, AgMetaData cmGroupMeta, Request request) throws HTTPException, SQLException {
	
		AgMetaData cmgrMeta;
		String cmgrHost;
		int groupID, state, cmgrPort;
		AgoCacheMgr cmgr;
	
		groupID = cmGroupMeta.getIntValue("Id", -1);
		if (-1 == groupID) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(571));
			throw new HTTPException( error);								
		}
		
		//for each cachemgr, insert or delete it according to its state
		cmgrMeta = cmGroupMeta.getFirstChild();
		while (null != cmgrMeta) {
			state = cmgrMeta.getIntValue("State", -1);
	 		// Only 1 (insert) and 2 (delete) are accepted per cache manager; 3 and out-of-range
	 		// values throw, leaving earlier children already applied.
	 		if (state < 1 || state > 3) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(572));
				throw new HTTPException( error);
			}
			if (3 == state) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(573));
				throw new HTTPException( error);									
			}
			cmgrHost = cmgrMeta.getStringValue("Host", null);
			cmgrPort = cmgrMeta.getIntValue("Port", -1);
			// The cache manager object is identified by group Id, host and port, and is built
			// before the State decides insert or delete.
			cmgr= new AgoCacheMgr(groupID, cmgrHost, cmgrPort);
			if (1 == state) {
					cmgr.insert(dbConn);
				}
			else {
				if (2 == state) {
						cmgr.delete(dbConn);
					}
				}
			cmgrMeta = cmgrMeta.getNextMetaData();
			}		
	}

	/**
	 * set loadmgrGroups to headnode db.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	private Reply setLoadManagerGroups(Request request, AgRequestParameters agrequest) throws HTTPException {

		// State 1 creates the group tied to a dispatcher group, 3 delegates to doModifyLoadMgr, 2
		// deletes by Id, others give 400.
		AgMetaData lmGroupMeta = this.getMetaDataFromRequest(request);
		Reply reply = null;
				
		AgConnection dbConn = null;
		AgMetaData meta, lmgrMeta;
		String lmGroupName,lmgrHost;
		int state, lmgrPort, lmgrDispatcherGroupID, lmGroupID;
		AgoLoadMgrGroup lmGroup;
		AgoLoadMgr lmgr;
		Hashtable dispatchers;
		
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {				
			dbConn = webmaster.getConnection();
			state = lmGroupMeta.getIntValue("State", -1);
			lmGroupName = lmGroupMeta.getNameProperty();
			
			if (1 == state) {
				meta = webmaster.getTableMeta("AgLoadMgrGroup");
				// A new load manager group must name its DispatcherGroupID; without it the request
				// fails before any row is created.
				lmgrDispatcherGroupID = lmGroupMeta.getIntValue("DispatcherGroupID", -1);
				if (lmgrDispatcherGroupID == -1) {
					Reply error = request.makeReply(400);
					error.setContent(ResourcesRsrc.getIC().getString(563));
					throw new HTTPException( error);
				}

				lmGroup = AgoLoadMgrGroup.create(dbConn, lmGroupName, lmgrDispatcherGroupID, meta);
				// The dispatchers of that group are looked up once and written into the property
				// file of every load manager in the new group.
				dispatchers = AgoDispatcherMgr.lookup(dbConn,lmgrDispatcherGroupID);
				lmgrMeta = lmGroupMeta.getFirstChild();
				while (null != lmgrMeta) {
					lmgrHost = lmgrMeta.getStringValue("Host",null);
					// A missing Port falls back to the default port value given here, not -1 as
					// for cache managers.
					lmgrPort = lmgrMeta.getIntValue("Port", 54891);
					// For each load manager the order is: add the row, register it with LB,
					// initialise its property file for the port, then append the dispatchers; a
					// failure midway leaves later steps undone and triggers the table cleanup.
					lmgr = lmGroup.add(dbConn, lmgrHost, lmgrPort);
					lmgr.registerWithLB();
					lmgr.initPropFile(lmgrPort);
					lmgr.addDispatchersToPropFile(dispatchers);
					lmgrMeta = lmgrMeta.getNextMetaData();
				}
				
				String msg = ResourcesRsrc.getIC().buildMessage(578, request.getClient().getSession().getLocale(), lmGroupName, null);								
				reply = makeOKReply(request, msg);
			}
			else {
				if (3 == state) {
					doModifyLoadMgr(dbConn, lmGroupMeta, request);
					String msg = ResourcesRsrc.getIC().buildMessage(586, request.getClient().getSession().getLocale(), lmGroupName, null);
					reply = makeOKReply(request, msg);
				}
				else {
					if (2 == state) {
						lmGroupID = lmGroupMeta.getIntValue("Id", -1);
						AgoLoadMgrGroup.delete(dbConn,lmGroupID);
						String msg = ResourcesRsrc.getIC().buildMessage(579, request.getClient().getSession().getLocale(), lmGroupName, null);		
						reply = makeOKReply(request, msg);
					} 
					else {
						Reply error = request.makeReply(400);
						error.setContent(ResourcesRsrc.getIC().getString(563));						
						throw new HTTPException( error);
					}
				}
			}
		}
		catch (HTTPException e) {
			// HTTPException from the validation above or from doModifyLoadMgr passes through
			// without cleanup.
			throw e;
		}
		catch (Exception x) {
			// need to clean up cluster tables
			cleanup(dbConn);
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		return reply;
	}
	/**
	 * Inserts or deletes load managers of an existing group; both the group Id and its
	 * DispatcherGroupID are required, and the dispatcher list is fetched once for all children.
	 */
	private void doModifyLoadMgr(AgConnection dbConn, AgMetaData lmGroupMeta, Request request) throws HTTPException, SQLException, RemoteException, MalformedURLException, NotBoundException, IOException {

		AgMetaData lmgrMeta;
		String lmgrHost;
		String oldhost;
		int groupID, state, lmgrPort, lmgrDispatcherGroupID, oldport;
		AgoLoadMgr lmgr, oldlmgr;
		Hashtable dispatchers;
		
		groupID = lmGroupMeta.getIntValue("Id", -1);
		if (-1 == groupID) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(587));
			throw new HTTPException( error);								
		}
		lmgrDispatcherGroupID = lmGroupMeta.getIntValue("DispatcherGroupID", -1);
		if (lmgrDispatcherGroupID == -1) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(563));
			throw new HTTPException( error);
		}
		dispatchers = AgoDispatcherMgr.lookup(dbConn,lmgrDispatcherGroupID);
		
		//for each loadmgr, insert or delete it according to its state
		lmgrMeta = lmGroupMeta.getFirstChild();
		while (null != lmgrMeta) {
			state = lmgrMeta.getIntValue("State", -1);
			if (state < 1 || state > 3) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(572));
				throw new HTTPException( error);
			}
			// Only states 1 and 2 are processed per load manager; 3 is rejected with its own
			// message.
			if (3 == state) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(583));
				throw new HTTPException( error);									
			}
			lmgrHost = lmgrMeta.getStringValue("Host", null);
			lmgrPort = lmgrMeta.getIntValue("Port", 54891);
			// OldHost and OldPort describe where the manager ran before; OldPort defaults to 0,
			// which the condition below treats as not supplied.
			oldhost = lmgrMeta.getStringValue("OldHost", null);
			oldport = lmgrMeta.getIntValue("OldPort", 0);

			// This branch is taken only when the host is unchanged and a non-zero OldPort differs
			// from Port. Example: Host h, OldHost h, Port 6000, OldPort 5000 inserts the row for
			// h:6000, then registers the manager built for h:5000 and initialises its property
			// file with 6000.
			if (lmgrHost.equalsIgnoreCase(oldhost) && oldport != 0 && oldport != lmgrPort) {
				oldlmgr= new AgoLoadMgr(groupID, lmgrHost, oldport);
				lmgr = new AgoLoadMgr(groupID, lmgrHost, lmgrPort);
                if (1 == state) {
					lmgr.insert(dbConn);
					oldlmgr.registerWithLB();
					oldlmgr.initPropFile(lmgrPort);
					oldlmgr.addDispatchersToPropFile(dispatchers);
				}
				else if (2 == state) {
					lmgr.delete(dbConn);
				}
			}
			else {
				// Otherwise the manager is handled at its current port alone: inserted,
				// registered, given a property file and the dispatcher list, or deleted.
				lmgr = new AgoLoadMgr(groupID, lmgrHost, lmgrPort);
				if (1 == state) {
					lmgr.insert(dbConn);
					lmgr.registerWithLB();
					lmgr.initPropFile(lmgrPort);
					lmgr.addDispatchersToPropFile(dispatchers);
				}
				else if (2 == state) {
					lmgr.delete(dbConn);
				}
			}
			lmgrMeta = lmgrMeta.getNextMetaData();
		}
	}

	/**
	 * set dispatcher groups to headnode db.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	public Reply setDispatcherGroups(Request request, AgRequestParameters agrequest) throws HTTPException {

		// State 1 creates the group and each dispatcher manager, 3 delegates to
		// doModifyDispatcherMgr, 2 deletes by Id, others give 400.
		AgMetaData dpGroupMeta = this.getMetaDataFromRequest(request);
		Reply reply = null;
				
		AgConnection dbConn = null;
		AgMetaData meta, dpmgrMeta;
		String dpGroupName,dpmgrHost;
		int state, dpGroupID;
		AgoDispatcherMgrGroup dpGroup;
		AgoDispatcherMgr dpmgr;
		
		int dpmgrRegistry, dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin;
		int dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin;
		int dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin;

        AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		
		try {				
			dbConn = webmaster.getConnection();
			state = dpGroupMeta.getIntValue("State", -1);
			dpGroupName = dpGroupMeta.getNameProperty();
			
			if (1 == state) {

				meta = webmaster.getTableMeta("AgDispatcherMgrGrp");
				dpGroup = AgoDispatcherMgrGroup.create(dbConn, dpGroupName, meta);
				dpmgrMeta = dpGroupMeta.getFirstChild();
				while (null != dpmgrMeta) {
					dpmgrHost = dpmgrMeta.getStringValue("Host",null);
			   		// Each dispatcher has a registry port and nine HTTP/HTTPS ports (runtime,
			   		// design, administration for each of three families); every family has its own
			   		// default when a key is missing.
			   		dpmgrRegistry = dpmgrMeta.getIntValue("Port", 54891);
			   		dpmgrPort_rt = dpmgrMeta.getIntValue("HTTPPortRuntime", 54892);
			   		dpmgrPort_des = dpmgrMeta.getIntValue("HTTPPortDesign", 54892);
			   		dpmgrPort_admin = dpmgrMeta.getIntValue("HTTPPortAdministration", 54892);

			   		dpmgrHTTPSPort_rsa_rt = dpmgrMeta.getIntValue("HTTPSPortRuntime", 54893);
			   		dpmgrHTTPSPort_rsa_des = dpmgrMeta.getIntValue("HTTPSPortDesign", 54893);
			   		dpmgrHTTPSPort_rsa_admin = dpmgrMeta.getIntValue("HTTPSPortAdministration", 54893);

			   		dpmgrHTTPSPort_dsa_rt = dpmgrMeta.getIntValue("HTTPSDPortRuntime", 54894);
			   		dpmgrHTTPSPort_dsa_des = dpmgrMeta.getIntValue("HTTPSDPortDesign", 54894);
			   		dpmgrHTTPSPort_dsa_admin = dpmgrMeta.getIntValue("HTTPSDPortAdministration", 54894);

			   		// The row is added first; the remote dispatcher is then looked up at host and
			   		// registry port, and only after that is its property file written with all ten
			   		// ports.
			   		dpmgr = dpGroup.add(dbConn, dpmgrHost, dpmgrRegistry, 
							dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
							dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
							dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
					dpmgr.lookupRemoteDispatcher(dpmgrHost, dpmgrRegistry);
					dpmgr.initPropFile(
							dpmgrRegistry, 
							dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
							dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
							dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
			   		dpmgrMeta = dpmgrMeta.getNextMetaData();
			   	}
				String msg = ResourcesRsrc.getIC().buildMessage(580, request.getClient().getSession().getLocale(), dpGroupName, null);
				reply = makeOKReply(request, msg);
			} 
			else {
				if (3 == state) {
					doModifyDispatcherMgr(dbConn, dpGroupMeta, request);
					String msg = ResourcesRsrc.getIC().buildMessage(585, request.getClient().getSession().getLocale(), dpGroupName, null);
					reply = makeOKReply(request, msg);
				}
				else {
					if (2 == state) {
						dpGroupID = dpGroupMeta.getIntValue("Id", -1);
						AgoDispatcherMgrGroup.delete(dbConn,dpGroupID);
						String msg = ResourcesRsrc.getIC().buildMessage(581, request.getClient().getSession().getLocale(), dpGroupName, null);
						reply = makeOKReply(request, msg);
					}
					else {
						Reply error = request.makeReply(400);
						error.setContent(ResourcesRsrc.getIC().getString(563));
						throw new HTTPException( error);
					}
				}
			}
		}
		catch (HTTPException e) {
			// HTTPException passes through; any other exception wipes all clustering tables before
			// the 400 reply.
			throw e;
		}
		catch (Exception x) {
			// need to clean up cluster tables
			cleanup(dbConn);
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		return reply;
	}
	
	/**
	 * Inserts or deletes dispatcher managers of an existing group; the group Id is required, and
	 * each child carries its own State and port set.
	 */
	private void doModifyDispatcherMgr(AgConnection dbConn, AgMetaData dpGroupMeta, Request request) throws HTTPException, SQLException, RemoteException, MalformedURLException, NotBoundException, IOException{
		
		AgMetaData dpmgrMeta;
		String dpmgrHost, dpmgrOldHost;
		int groupID, state;
		int dpmgrRegistry, dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin, dpmgrOldRegistry;
		int dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin;
		int dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin;
		AgoDispatcherMgr dpmgr, olddpmgr;
		
		groupID = dpGroupMeta.getIntValue("Id", -1);
		if (-1 == groupID) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(571));
			throw new HTTPException( error);								
		}
		
		//for each dispatcher mgr, insert or delete it according to its state
		dpmgrMeta = dpGroupMeta.getFirstChild();
		while (null != dpmgrMeta) {
			state = dpmgrMeta.getIntValue("State", -1);
			// Out-of-range states and state 3 are rejected per child, after earlier children have
			// already been applied.
			if (state < 1 || state > 3) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(572));
				throw new HTTPException( error);
			}
			if (3 == state) {
				Reply error = request.makeReply(400);
				error.setContent(ResourcesRsrc.getIC().getString(584));
				throw new HTTPException( error);
			}
			
			dpmgrHost = dpmgrMeta.getStringValue("Host", null);
			dpmgrOldHost = dpmgrMeta.getStringValue("OldHost", null);

			dpmgrRegistry = dpmgrMeta.getIntValue("Port", 54891);
			// A missing OldPort yields 0, which disables the port-change branch below.
			dpmgrOldRegistry = dpmgrMeta.getIntValue("OldPort", 0);

	   		dpmgrPort_rt = dpmgrMeta.getIntValue("HTTPPortRuntime", 54892);
	   		dpmgrPort_des = dpmgrMeta.getIntValue("HTTPPortDesign", 54892);
	   		dpmgrPort_admin = dpmgrMeta.getIntValue("HTTPPortAdministration", 54892);

	   		dpmgrHTTPSPort_rsa_rt = dpmgrMeta.getIntValue("HTTPSPortRuntime", 54893);
	   		dpmgrHTTPSPort_rsa_des = dpmgrMeta.getIntValue("HTTPSPortDesign", 54893);
	   		dpmgrHTTPSPort_rsa_admin = dpmgrMeta.getIntValue("HTTPSPortAdministration", 54893);

	   		dpmgrHTTPSPort_dsa_rt = dpmgrMeta.getIntValue("HTTPSDPortRuntime", 54894);
	   		dpmgrHTTPSPort_dsa_des = dpmgrMeta.getIntValue("HTTPSDPortDesign", 54894);
	   		dpmgrHTTPSPort_dsa_admin = dpmgrMeta.getIntValue("HTTPSDPortAdministration", 54894);

			// Taken only when the host is unchanged and a non-zero old registry port differs from
			// the new one. Example: Port 7000, OldPort 6000 inserts the row with registry 7000,
			// looks up the dispatcher at registry 6000 and writes its property file with registry
			// 7000.
			if (dpmgrHost.equalsIgnoreCase(dpmgrOldHost) && dpmgrOldRegistry != 0 && dpmgrOldRegistry != dpmgrRegistry) {
				olddpmgr= new AgoDispatcherMgr(groupID, dpmgrHost, dpmgrOldRegistry, 
						dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
						dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
						dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
				dpmgr = new AgoDispatcherMgr(groupID, dpmgrHost, dpmgrRegistry, 						
						dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
						dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
						dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
                if (1 == state) {
					dpmgr.insert(dbConn); 
					olddpmgr.lookupRemoteDispatcher(dpmgrHost, dpmgrOldRegistry);
					olddpmgr.initPropFile(
							dpmgrRegistry, 
							dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
							dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
							dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
				}
				else if (2 == state) {
					dpmgr.delete(dbConn);
				}				
			}
			else {
				// Without a registry port change, insert, remote lookup and property file all use
				// the current registry port.
				dpmgr = new AgoDispatcherMgr(groupID, dpmgrHost, dpmgrRegistry, 
						dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
						dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
						dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
				if (1 == state) {
					dpmgr.insert(dbConn);
					dpmgr.lookupRemoteDispatcher(dpmgrHost, dpmgrRegistry);
					dpmgr.initPropFile(
							dpmgrRegistry, 
							dpmgrPort_rt, dpmgrPort_des, dpmgrPort_admin,
							dpmgrHTTPSPort_rsa_rt, dpmgrHTTPSPort_rsa_des, dpmgrHTTPSPort_rsa_admin,
							dpmgrHTTPSPort_dsa_rt, dpmgrHTTPSPort_dsa_des, dpmgrHTTPSPort_dsa_admin);
				}
				else if (2 == state) {
					dpmgr.delete(dbConn);
				}
			}
			dpmgrMeta = dpmgrMeta.getNextMetaData();
		}		
	}

	/**
	 * set cluster environment type vars to headnode db.
	 * @param request
	 * @param agrequest
	 * @return
	 */
	public Reply setClusterEnv(Request request, AgRequestParameters agrequest) throws HTTPException {
		
		// States follow the same numbering: 1 saves a new environment row, 3 deletes then saves, 2
		// deletes.
		AgMetaData clusterEnvMeta = this.getMetaDataFromRequest(request);
		Reply reply = null;
				
		AgConnection dbConn = null;
		int state;
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();

		
		try {
			dbConn = webmaster.getConnection();			
			state = clusterEnvMeta.getIntValue("State", -1);
					
			if (1 == state) {				
				updateClusterEnv(dbConn, clusterEnvMeta);
				String msg = ResourcesRsrc.getIC().getString(568);
				reply = makeOKReply(request, msg);
			} 
			else {
				if (3 == state) {
					// re-add transaction, should only be one env row, so delete and add
					AgoClusterEnv.delete(dbConn);
					updateClusterEnv(dbConn, clusterEnvMeta);	
					String msg = ResourcesRsrc.getIC().getString(570);
					reply = makeOKReply(request, msg);
				}
				else {
					if (2 == state) {
						AgoClusterEnv.delete(dbConn);
						String msg = ResourcesRsrc.getIC().getString(569);
						reply = makeOKReply(request, msg);
					} 
					else {
						Reply error = request.makeReply(400);
						error.setContent(ResourcesRsrc.getIC().getString(563));
						throw new HTTPException( error);
					}
				}
			}
		}
		catch (HTTPException e) {
			throw e;
		}
		catch (Exception x) {
			// need to clean up cluster tables
			cleanup(dbConn);
			// Any non-HTTP failure here also empties every clustering table, not just the
			// environment.
			Reply error = request.makeReply(400);
			error.setContent(x.getMessage());
			throw new HTTPException( error);
		}
		finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);			
			}
		}
		return reply;
	}

	/**
	 * Builds the single environment row from the body; missing names become null and missing Ids
	 * become -1, and all six values are saved as given.
	 */
	private void updateClusterEnv(AgConnection dbConn, AgMetaData clusterEnvMeta) throws SQLException {
		
		String cluster,cmGroup,lmGroup;
		int clusterID, cmGroupID, lmGroupID;
		AgoClusterEnv clusterEnv;
		
		cluster = clusterEnvMeta.getStringValue("ActiveCluster", null);
		clusterID = clusterEnvMeta.getIntValue("ClusterID", -1);
		cmGroup = clusterEnvMeta.getStringValue("CacheMgrGroup", null);
		cmGroupID = clusterEnvMeta.getIntValue("CacheMgrGroupID", -1);
		lmGroup = clusterEnvMeta.getStringValue("LoadMgrGroup", null);
		lmGroupID = clusterEnvMeta.getIntValue("LoadMgrGroupID", -1);
				
		clusterEnv = new AgoClusterEnv(cluster, clusterID, cmGroup, cmGroupID, lmGroup, lmGroupID);
		
		clusterEnv.save(dbConn);				
	}

	/**
	 * The shutdown request is issued to the serving httpd before the reply is built, so the reply
	 * only reports that the call returned.
	 */
	private Reply setShutdown(Request request, AgRequestParameters agrequest) throws HTTPException {
		
        httpd server = (httpd) request.getClient().getServer();
		server.clusterShutdown();	
			Reply reply = request.makeReply(200);
		
			reply.addPragma("no-cache");			
			reply.setNoCache(null);
			reply.setContent(ResourcesRsrc.getIC().getString(582, request.getClient().getSession().getLocale()));
		return reply;
	}

	private Reply setClusterProps(Request request, AgRequestParameters agrequest) throws HTTPException {
		
		// The body is parsed before clusterId is checked, so a malformed body is reported even
		// when clusterId is also missing.
		AgMetaData propsMeta = this.getMetaDataFromRequest(request);
		String clusterIDParam = agrequest.getValue("clusterId");
				
		String serverName = agrequest.getValue("serverName");
		Reply reply;
		
		if (clusterIDParam == null) {
			Reply error = request.makeReply(400);
			error.setContent(ResourcesRsrc.getIC().getString(589, request.getClient().getSession().getDialectcode()));
			throw new HTTPException( error);
		}
		
		// A non-numeric clusterId makes parseInt throw NumberFormatException, which is not caught
		// in this method.
		int clusterID = Integer.parseInt(clusterIDParam);
		
		reply = null;
		try {
			// A null serverName is passed through unchanged; saveProperties decides from it
			// whether the properties are cluster-wide or server-specific.
			saveProperties(request, clusterID, serverName, propsMeta);
		} catch (IOException x) {
			// Save failures are reported through the target resource's handleException with status
			// 500 and the same message for both exception types.
			request.getTargetResource().handleException(request, 500, ResourcesRsrc.getIC(), 590, null, null, -1, null, null, x);
			} 
		catch (SQLException x) {
			request.getTargetResource().handleException(request, 500, ResourcesRsrc.getIC(), 590, null, null, -1, null, null, x);
		}
		
		// The 200 reply is marked no-cache and carries a fixed localised message looked up with
		// the session dialect code.
		reply = request.makeReply(200);
		reply.addPragma("no-cache");

		reply.setContent(ResourcesRsrc.getIC().getString(441, request.getClient().getSession().getDialectcode()));

		return(reply);
	}
	
    /**
     * Saves properties for a cluster (serverName null) or for one server, then applies them to
     * this server's daemon properties; only the cluster-wide path notifies invalidation.
     */
    protected void saveProperties(Request request, int clusterID, String serverName, AgMetaData inProps) throws SQLException, IOException {
                    
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		AgConnection dbConn = null;
		PropertiesHelper ph;
		Timestamp dateCreated;
		AgMetaData clusterProps;
		Properties props;
		
		try {	
			dbConn = webmaster.getConnection();
			// One timestamp is taken before the branch and recorded with whichever properties
			// helper is saved.
			dateCreated = DBMisc.getTimeStamp(null);
			if (null == serverName) {	
				
				// preprocess meta-data to encode passwords, disable users groups and vice versa.
				preProcessLdapMeta(inProps);
				
				// Cluster-wide properties use "_SHARED_" as their server key, the same key
				// getClusterProps reads when no serverName is given.
				serverName = "_SHARED_";
				
				// strip out the interesting props...
				clusterProps = PropertiesHelper.getClusterPropsMeta(inProps);
				ph = new PropertiesHelper(clusterID, serverName, clusterProps, dateCreated, null);
		        ph.saveClusterProperties(dbConn);	
				// apply the props locally and notify invalidation
				props = clusterProps.getProperties();
				this.setServerProperties(props);
                // The invalidator carries the same Properties that were just applied here, and
                // invalidateResource below applies them on receipt.
                this.getServer().notifyInvalidation(this.getURL(), new AgClusterAdminResourceInvalidator(props));
			}
			else {
				// Server names are stored in lowercase so that getClusterProps, which also
				// lowercases, finds the same row.
				serverName = serverName.toLowerCase();
				// strip out the interesting props...
				AgMetaData clusterSrvProps = PropertiesHelper.getClusterServerPropsMeta(inProps);
				
				ph = new PropertiesHelper(clusterID, serverName, clusterSrvProps, dateCreated, null);
				ph.saveClusterServerProperties(dbConn); 
				
				String orbkeyValue = null;
				// When the incoming properties carry an orb key, the orb configuration file is
				// rewritten for that key after the server properties are saved.
				if (null != (orbkeyValue = getOrbKeyProp(inProps))) {
					httpd server = (httpd)request.getClient().getServer();
					changeOrbKey(server, orbkeyValue);
				}
				
				// Server-specific properties are applied to this daemon only; unlike the
				// cluster-wide path, no invalidation is sent.
				props = clusterSrvProps.getProperties();
				this.setServerProperties(props);				
			}

		} 
        catch (SQLException e) {
			throw e;
		} finally {
			if (null != dbConn) {
				webmaster.releaseConnection(dbConn);
			}
		}		
	}
	
	/**
	 * This method does a bit of pre-processing and data manipulation on the meta-data structure.<p>
	 * Specifically,<ol><li>encodes LDAP connection password properties
	 * <li>clears the user groups attribute whenever a group users attribute is set, and vice versa</ol>
	 * 
	 * @param inProps AgMetaData generated by streaming in the request
	 */
	private void preProcessLdapMeta(AgMetaData inProps) {
		
		// Walks the direct children of the properties node; each child is expected to carry a Name
		// string, read without a null check.
		AgMetaData meta = inProps.getFirstChild();
		String property, value;
		while (null != meta) {
			
			property = meta.getStringValue("Name");
			
			// Password properties for each LDAP connection are replaced in place by the value
			// returned from InfoHelper.encodeUP, so the encoded form is what gets stored.
			if (property.startsWith("com.syrorio.srv.LDAPConnectionPassword.")) {

				value = meta.getStringValue("Value");				
				value = InfoHelper.encodeUP("", value);
								
				//update meta
				meta.setValue("Value", value);
			}
			else if (property.startsWith("com.syrorio.srv.LDAPGroupUsersAttr.")) {
				value =  meta.getStringValue("Value");
				// A non-empty group-users attribute for an LDAP server blanks that server's
				// user-groups attribute. Example: LDAPGroupUsersAttr.dir1 = "member" sets
				// LDAPUserGroupsAttr.dir1 to the empty string.
				if (value != null && value.length() > 0) {					
					String ldapServer = property.substring("com.syrorio.srv.LDAPGroupUsersAttr.".length());
					String relProp = "com.syrorio.srv.LDAPUserGroupsAttr." + ldapServer;		
					AgMetaData relMeta = inProps.findChild("Property", "Name", relProp);
					if (relMeta != null) {
						relMeta.setValue("Value", "");
					}
					else {
						// When the related property is absent, a new Property child with an empty
						// Value is added, so the blanked attribute is still saved.
						relMeta = inProps.addChild();
						relMeta.setType("Property");
						relMeta.setValue("Name", relProp);
						relMeta.setValue("Value", "");
					}
				}				
			}
			else if (property.startsWith("com.syrorio.srv.LDAPUserGroupsAttr.")) {
				value =  meta.getStringValue("Value");
				// The mirror rule: a non-empty user-groups attribute blanks the matching
				// group-users attribute, found or added in the same way.
				if (value != null && value.length() > 0) {					
					String ldapServer = property.substring("com.syrorio.srv.LDAPUserGroupsAttr.".length());
					String relProp = "com.syrorio.srv.LDAPGroupUsersAttr." + ldapServer;		
					AgMetaData relMeta = inProps.findChild("Property", "Name", relProp);
					if (relMeta != null) {
						relMeta.setValue("Value", "");
					}
					else {
						relMeta = inProps.addChild();
						relMeta.setType("Property");
						relMeta.setValue("Name", relProp);
						relMeta.setValue("Value", "");
					}
				}				
			}

			// Advancing uses the sibling chain, so only direct children of inProps are examined.
			meta = meta.getNextMetaData();
		}		
	}
	
	
	/**
	 * utility code to get the orbkey prop out of AgMetaData stream.
	 * first, get AgMetaData root
	 * for each child node(property)
	 *     if (node == property)
	 *         if "name" == "com.syrorio.orb.orbkey"
	 *             return "value"
	 *  if in no property....return null
	 */
	private String getOrbKeyProp(AgMetaData newProps) {
		String propName, type;
		String propValue = null;
		// Returns the Value of the first Property child whose Name equals com.syrorio.orb.orbkey,
		// ignoring case. Returns null when there is none.
		for(AgMetaData meta = newProps.getFirstChild(); null != meta; meta = meta.getNextMetaData()) {
			type = meta.getType();
			
			// Children of any other type are skipped, and the name comparison ignores case.
			if (type.equals("Property")) {
				propName = meta.getStringValue("Name");
				if (propName.equalsIgnoreCase("com.syrorio.orb.orbkey")) {
					propValue = meta.getStringValue("Value");
					return(propValue);
				}
			}
		}
		return(propValue);		
    }
	
	/**
	 * Replaces the orb configuration file with two lines: the orb key, then the stub class file
	 * name reported by that orb platform's query object.
	 */
	private void changeOrbKey(httpd server, String orbkeyValue) throws IOException {

        //rewrite AgOrbs.conf file
        String agOrbsConfFilename = AGC.getResourcesPath("AgOrbs.conf");
        File agorbFile = new File(agOrbsConfFilename);
        // Failure to delete or create the file only prints a warning; the FileOutputStream below
        // still opens the path and truncates any existing content.
        if (false == agorbFile.delete()) {
            System.out.println(new StringBuffer()
					.append("warning: AgAdminResource.changeOrbKey could not delete the '")
				    .append(agOrbsConfFilename)
				    .append("' file.")
				    .toString());
        }
        agorbFile = new File(agOrbsConfFilename);
        if (false == agorbFile.createNewFile()) {
            System.out.println(new StringBuffer()
					.append("warning: AgAdminResource.changeOrbKey could not create the '")
				    .append(agOrbsConfFilename)
				    .append("' file.")
				    .toString());
        }
        FileOutputStream fout = new FileOutputStream(agorbFile);
        // The PrintStream flushes on each println, so the key line reaches the file before the
        // platform lookup runs.
        PrintStream out = new PrintStream(fout, true);
        out.println(orbkeyValue);
        try {
            AgiORBPlatformMgr orbmgr = server.getOrbPlatformMgr();
            AgiOrbPlatform orb = orbmgr.getPlatform(orbkeyValue);
            AgiOrbQuery orbq = orb.getOrbQuery();
            out.println(orbq.getStubClassFileName());
		} catch (OrbNotSupportedException x) {
            System.out.println(new StringBuffer()
					.append("warning: AgAdminResource.changeOrbKey get the orb platform interface for orb ")
				    .append(orbkeyValue)
				    .toString());
            out.println("");
        }
        out.close();
        fout.close();
    }

    /**
     * Invalidate the specified resource.
     *
     * @param param serializable parameters needed by this resource upon invalidation
     */
    public void invalidateResource(Serializable param) {
        
        // Only an AgClusterAdminResourceInvalidator is acted on; a null or other parameter leaves
        // the properties unchanged.
        if (null != param && param instanceof AgClusterAdminResourceInvalidator) {
            try {
                this.getServer().getProperties();
                Properties props = ((AgClusterAdminResourceInvalidator) param).getProperties();
                this.setServerProperties(props);
            }
            catch (Throwable e) {
                this.getServer().errlog("Error invalidating cluster admin resource : " + AgoException.getExceptionMessage(e));
            }
        }
    }

    /**
     * Update the server's properties
     *
     * @param props the properties
     */
    private void setServerProperties(Properties props) {

        // Copies each entry into the daemon properties through putValue with this server; entries
        // absent from props keep their existing values.
        DaemonProperties serverProps = this.getServer().getProperties();
        for (Iterator iter = props.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry prop = (Map.Entry) iter.next();
            serverProps.putValue(this.getServer(), (String) prop.getKey(), (String) prop.getValue());
        }

    }
}
