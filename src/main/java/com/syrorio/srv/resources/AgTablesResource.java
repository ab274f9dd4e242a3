/*
 * Serves the set of all database tables as an HTTP resource. GET streams the database schema
 * metadata, with each table filtered by the caller's access rights and extended with profile
 * nodes. PUT and POST parse a metadata body and apply each top-level node as a table create, alter
 * or delete, or as a user-metadata merge. Conditional headers are compared with a last-modified
 * time that is set on first read and truncated to whole seconds. The class is also the stream
 * filter for its own GET output: hints chosen during a request decide which nodes okToEmitNode
 * lets through, and this shared instance state is why get and put are synchronized.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryTableException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.MDUtil;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The &quot;<b>_tables</b>&quot; resource. This resource 
 * represents all of the tables in the database. 
 */
public class AgTablesResource extends AgDirectoryResource implements AgiMetaStreamFilter {
	/**
	 * Entities resource SID, looked up on the first call to getEntitiesSID and reused after that.
	 */
	Integer m_entitiesSID;
	/**
	 * Overwritten by each GET with the calling client's session.
	 */
	AgiSession m_session;

    @Override
    public int getAccessType() {
        return 15;
    }

    @Override
	public long getLastModified() {
        // -1 means no modification time is recorded yet; marking the resource modified and
        // refreshing the cached headers records one, and the second read returns it.
        long lmt = super.getLastModified();
		if (-1 == lmt) {
			markModified();
			updateCachedHeaders();
			lmt = super.getLastModified();
		}
		return lmt;
	}
	
    @Override
	public int checkIfModifiedSince(Request request) {
    	long ims = request.getIfModifiedSince();
    	long cmt = getLastModified();
    	// Truncated to whole seconds because the header carries second precision: 12345 ms becomes
    	// 12000, so a header equal to the sent time still compares as not modified.
    	cmt -= cmt % 1000;
		// A negative header value means the header is absent (0). Otherwise 1 only when a known
		// positive time is not later than the header, else 2.
		if (ims >= 0)
			return ((cmt > 0) && (cmt <= ims)) ? 1 : 2;
		return 0;
	}

    @Override
	public int checkIfUnmodifiedSince(Request request) {
    	long iums = request.getIfUnmodifiedSince();
    	long cmt = getLastModified();
    	cmt -= cmt % 1000;
		// Mirrors checkIfModifiedSince: 0 when the header is absent, 1 when a known positive time
		// is later than the header, else 2.
		if (iums >= 0)
			return ((cmt > 0) && (cmt > iums)) ? 1 : 2;
		return 0;
	}
	
	/**
     * Handles an HTTP &quot;HEAD&quot; request.
     *
     * @throws HTTPException
     *
     */
    public Reply head(Request request) throws HTTPException {
    	// Refreshes the cached headers before the security and validator checks, so the checks
    	// below compare against current values.
    	updateCachedHeaders();
		checkSecurityHttp(request, 1);
    	// Order of checks: If-Match failure gives 412, If-None-Match or If-Modified-Since hits
    	// give 304, and If-Unmodified-Since failure gives 412. Only when none of these fire does a
    	// 200 with default headers go out, and no body is built.
    	if (checkIfMatch(request) == 1) {
			Reply r = request.makeReply(412);
			r.setContent(ResourcesRsrc.getIC().getString(536,request.getClient().getSession().getDialectcode()));
			return r;
		}
    	if (checkIfNoneMatch(request) == 1) {
			return createDefaultReply(request, 304);
    	}
    	if (checkIfModifiedSince(request) == 1) {
			return createDefaultReply(request, 304);
    	}
    	if (checkIfUnmodifiedSince(request) == 1) {
 			Reply r = request.makeReply(412);
			r.setContent(ResourcesRsrc.getIC().getString(536,request.getClient().getSession().getDialectcode()));
			return r;
	   }
		return createDefaultReply(request, 200);
    }
 	
	/**
     * Handles an HTTP &quot;GET&quot; request.
     *
     * @throws HTTPException
     *
     */
    public synchronized Reply get(Request request) throws HTTPException {
    	// Conditional outcomes are decided here, but the reply is returned only after the body is
    	// built, so a 304 or 412 still runs the security checks and the schema streaming below.
    	Reply validatedReply = null;
    	if (checkIfModifiedSince(request) == 1) {
			validatedReply = createDefaultReply(request, 304);
    	} else {
    		if (checkIfUnmodifiedSince(request) == 1) {
    			validatedReply = request.makeReply(412);
    			validatedReply.setContent(ResourcesRsrc.getIC().getString(536,request.getClient().getSession().getDialectcode()));
    		}
   		}
		String accessMode = null;
		String format = null;
		int metaflags = 0;

		AmbryWebbase webbase = getWebbase();
		AgiMetaStreamFilter filter = this;
		AgMetaData profile = webbase.getProfile();
		
		// m_hints is instance state, so it is reset on every call; otherwise a previous names-only
		// request would carry over into this one.
		setDefaultMode();
		checkForceLogOn();
		checkSecurityHttp(request, 1);
		checkDirectoryListSecurity(request);
		try {
			AgRequestParameters agrequest = processRequestParameters(request);
			if (null == agrequest)
			{
			} else {
				// Text mode sets 0x10000 and XML mode sets 0x40000; both fall inside the 0x50000
				// mask tested when the content type is chosen.
				accessMode = agrequest.getValue(g_accessMode);
				if (g_accessModeText.equalsIgnoreCase(accessMode)) {
					metaflags |= 0x10000;
				} else {
					if (g_accessModeXML.equalsIgnoreCase(accessMode)) {
						metaflags |= 0x40000;
					}
				}
				// names-only switches to the names-only emitter and limits properties to Name;
				// xyzzy drops the filter so every node is streamed.
				format = agrequest.getValue("format");
				if (null != format) {
					if (format.equalsIgnoreCase("names-only")) {
						setNamesOnlyMode();
					} else if (format.equalsIgnoreCase("xyzzy")) {
						filter = null;
					}
				}
				// Sets the instance-wide flag that put reads; any value other than a
				// case-insensitive "true" clears it.
				String dumpMeta = agrequest.getValue("dumpmeta");
				if (null != dumpMeta) {
					m_debugDumpMeta = Boolean.valueOf(dumpMeta).booleanValue();
				}
			}
		} catch (Exception ee) 
		{
		}
		m_session = request.getClient().getSession(); 
		AgMetaData retMeta = null;
		// subset-info-only returns just a DATABASE node carrying the schema's table-name pattern
		// and list, where present, streamed with no filter.
		if (null != format && format.equalsIgnoreCase("subset-info-only")) {
			AgMetaData dbSchema = webbase.getDBSchema();
			AgMetaData  subsetInfoMeta = new AgMetaData("DATABASE");
			String[] namePatterns = dbSchema.getStringArrayValue("TableNamePattern");
			if (null != namePatterns) {
				subsetInfoMeta.setProperty("TableNamePattern", namePatterns);
			}
			String[] nameList = dbSchema.getStringArrayValue("TableNameList");
			if (null != nameList) {
				subsetInfoMeta.setProperty("TableNameList", nameList);
			}
			retMeta = subsetInfoMeta;
			filter = null;
		} else {
			// Foreign-key nodes are shifted to peer level and each table is stamped with
			// AccessRights. INFORMATION, RESTRICTIONS and SUPPORTED profile children are then
			// appended, and INFORMATION also gets the webbase's letter-case flags.
			AgMetaData cloneMeta = webbase.getDBSchema().clone(this);
			DBMDUtil.shiftFKeyMetaAsPeers(cloneMeta);
			AgMetaData accessFilteredMeta = filterTableMeta(request, cloneMeta);
			AgMetaData profileChild = null == profile ? null :
				profile.findChild ("INFORMATION", null, null);
			if (null != profileChild) {
				AgMetaData infoChild = (AgMetaData)profileChild.clone();
				infoChild.setValue ("LowerCase", new Boolean (webbase.getLower()));
				infoChild.setValue ("UpperCase", new Boolean (webbase.getUpper()));
				accessFilteredMeta.addChild (infoChild);
			}
			profileChild = null == profile ? null :
				profile.findChild ("RESTRICTIONS", null, null);
			if (null != profileChild) {
				accessFilteredMeta.addChild ((AgMetaData)profileChild.clone());
			}
			profileChild = null == profile ? null :
				profile.findChild ("SUPPORTED", null, null);
			if (null != profileChild) {
				accessFilteredMeta.addChild ((AgMetaData)profileChild.clone());
			}
			retMeta = accessFilteredMeta;
		}
		// The body is streamed even when a conditional reply is returned in its place.
		AgByteBuffer bb = streamMetaToByteBuffer(retMeta, metaflags, filter,
				(HTTPResource) webbase.getRootResource(), request,
				"Non-System Tables Data");
		
		if(validatedReply != null){
			return validatedReply;
		}
		
		Reply reply = createDefaultReply(request, 200);
		// Text or XML mode gives text/plain; with neither flag the content goes out as
		// octet-stream.
		reply.setContentType((0 != (metaflags & 0x50000)) ?
				MimeType.TEXT_PLAIN : MimeType.APPLICATION_OCTET_STREAM);

		reply.setContent(bb);
		reply.setLastModified(getLastModified());
		return reply;
    }
    
    /**
     * Walks the top-level children of metaIn in place and sets each one's AccessRights to a sum of
     * bits 1, 2, 4 and 8, one bit per access slot. A bit is added when that slot's access ID is
     * not positive, or when the security check for that bit passes. For example, slot 0 open, slot
     * 1 restricted and denied, and slots 2 and 3 open gives 1+4+8=13. Any exception gives 0, and a
     * denied slot 0 strips the table's child nodes. The method returns metaIn itself.
     */
    public AgMetaData filterTableMeta(Request request, AgMetaData metaIn) {
		AmbryWebbase webbase = getWebbase();
		Client client = request.getClient();
		AgiSession session = client.getSession();
    	ResourceAccessRights rar = new ResourceAccessRights ();
    	OutputStream out = new ByteBufferOutputStream ();
		String name = null;
		int SID = -1;
    	
		AgMetaData m = metaIn.getFirstChild();
			while (null != m) {
			  name = (String)m.getProperty("Name");
		      int access = 0;
	          try {
	        	// Fills rar with the named table's rights, looked up under the entities resource.
	        	SID = webbase.getResource( name, getEntitiesSID().intValue(), out, rar);
	        	
		        if (rar != null) {
			     if (rar.getAccessID(0) > 0) {
				  if (getWebbase().checkResourceSecurity( rar, 1))
					access++;
				  else {
					//remove all the table body information from the metadata
					AgMetaData tableBody = m.getFirstChild();
					while(tableBody != null) {
					   // The next sibling is fetched before remove, so the walk goes on after the
					   // current node is detached.
					   AgMetaData tempBody = tableBody.getNextMetaData();
					   tableBody.remove();
					   tableBody = tempBody;
					}
				  }
				 }
				 else access++;
				 if (rar.getAccessID(1) > 0) {
				  if (getWebbase().checkResourceSecurity( rar, 2))
					access+=2;
				 } 
				 else access +=2;
				 if (rar.getAccessID(2) > 0) {
				  if (getWebbase().checkResourceSecurity( rar, 4))
					access+=4;
				 } 
				 else access +=4;
				 if (rar.getAccessID(3) > 0) {
					  if (getWebbase().checkResourceSecurity( rar, 8))
						access+=8;
				 }
				 else access +=8;
			}
			else access = 15;
		}
		catch (IOException x) {
		    // Any failure while looking up or checking rights leaves the table with AccessRights
		    // 0.
		    access = 0;
		}
		catch (SQLException x) {
		    access = 0;
		}
		catch (Exception x) {
		    access = 0;
		}
			   m.setValue( "AccessRights", access);
			   m = m.getNextMetaData();
		}
			return metaIn;
    }
    	
    /**
     * Resolves the table name to the database's letter case through a pooled connection, which is
     * released in finally; on SQLException the schema's own name is kept. It then creates the
     * table resource under entities and passes the create flag through to it.
     */
    void createTable(AgEntitiesResource entitiesResrc, AgMetaData tableSchema, boolean create)
			throws AmbryTableException, AmbryInternalException {
    	AgTableResource tableResrc = null;
		AmbryWebbase wb = getWebbase();
		AgConnection dbConn = null;
		String tableName = tableSchema.getNameProperty();
		try {
			dbConn = wb.getConnection();
			tableName = PvDBMeta.getCasedName(dbConn, tableName);
		} catch(SQLException x) {
			//ignore
		} finally {
			if (null != dbConn) {
				wb.releaseConnection(dbConn);
			}
		}
		tableResrc = entitiesResrc.createTableResource(tableName);
		tableResrc.createDBTable(tableSchema, create);
	}
	
	void alterTable(AgTableResource tableResrc, AgMetaData newTableSchema, Vector xMsgs)
			throws AmbryTableException, AmbryInternalException {
		tableResrc.alterDBTable(newTableSchema, xMsgs);
	}
	
	void deleteTable(AgTableResource tableResrc, AgMetaData tableSchema)
			throws AmbryTableException, AmbryInternalException {
		tableResrc.deleteTable(tableSchema, false);
	}
	
	/**
	 * RELSLAYOUT nodes get State Replace before the merge. SQL and IO failures become
	 * AmbryTableException, each with its own message code.
	 */
	void processUserMeta(AgMetaData meta)
			throws AmbryTableException {
		String objName = meta.getNameProperty();
	
		try {
			if ("RELSLAYOUT".equalsIgnoreCase(meta.getType())) {
				meta.setValue("State", AgMetaData.g_Replace);
			}
			getWebbase().dbSchemaMerge(meta, true);
		} catch (SQLException x) {
			throw new AmbryTableException(x, ResourcesRsrc.getIC(), 542, null, null);
		} catch (IOException x) {
			throw new AmbryTableException(x, ResourcesRsrc.getIC(), 543, null, null);
		}
	}
	
	
	
	void processSystemMeta(AgEntitiesResource entitiesResrc, AgMetaData tableMeta, Vector xMsgs)
			throws AmbryTableException, AmbryInternalException {
		AgTableResource tableResrc = null;
		AgMetaData m;

		int state = -1;
		
		// A node with no state (-1) is ignored.
		if (-1 == (state = MDUtil.getState(tableMeta))) {
			return;
		}
		String tableName = tableMeta.getNameProperty();
		if (null != (m = getWebbase().getTableMeta(tableName))) {
			// The table already exists: an add is rejected, and meta that
			// differs only in user properties is merged as user meta.
			if (1 == state) {
				xMsgs.addElement(ResourcesRsrc.getIC().buildMessage(546, tableName, null));
				return;
			}
			// Merged as user meta only when the difference holds only user properties and the
			// incoming node does not drop an existing !TxtSrchCols property.
			AgMetaData diff = DBMDUtil.subtract(tableMeta, m);
			if (MDUtil.hasOnlyUserProps(diff) &&
			    (null == m.getProperty ("!TxtSrchCols") ||
			    null != tableMeta.getProperty ("!TxtSrchCols"))) {
				  processUserMeta(tableMeta);
				  return;
			}
		}
		try {
			// A lookup failure is treated the same as a missing table resource.
			tableResrc = (AgTableResource)lookupResource(entitiesResrc, "/"+tableName);
		} catch (AmbryInternalException x) {
			tableResrc = null;
		}
		if (null == tableResrc) {
			// tableresource for tableName not found
			// only process if Add
			if (1 == state) {
				createTable(entitiesResrc, tableMeta, true);
			}
			return;
		}
		// tableResrc does exist, process it
		if (3 == state) {
			// Make sure table is not a VIEW
			if ("VIEW".equalsIgnoreCase(tableMeta.getType())) {
				xMsgs.addElement(ResourcesRsrc.getIC().buildMessage(548, tableName, null));
				return;
			}
			// Reject a primary key whose state is 3 or 1
			m = tableMeta.findChild("PRIMARYKEY", null, null, false);
			if (null != m) {
				int pkeyState = MDUtil.getState(m);
				if ((pkeyState == 3) || 
				    (pkeyState == 1) ) {
					xMsgs.addElement(ResourcesRsrc.getIC().buildMessage(547, tableName, null));
					return;
				}
			}
			// State 3 alters an existing table, unless it is a VIEW or its primary key is marked 3
			// or 1. State 2 deletes it unless it is a VIEW, and any other state is recorded as an
			// error message.
			alterTable(tableResrc, tableMeta, xMsgs);
		} else if (2 == state) {
			// Make sure table is not a VIEW
			if ("VIEW".equalsIgnoreCase(tableMeta.getType())) {
				xMsgs.addElement(ResourcesRsrc.getIC().buildMessage(548, tableName, null));
			} else {
				deleteTable(tableResrc, tableMeta);
			}
		} else {
			xMsgs.addElement(ResourcesRsrc.getIC().buildMessage(549, tableName, Integer.toString(state)));
			return;
		}
	}
	
	/**
	 * Set by a GET with dumpmeta; when true, put dumps the raw parsed metadata.
	 */
	boolean m_debugDumpMeta;
	/**
     * Handles an HTTP &quot;PUT&quot; request.
     *
     * @throws HTTPException
     *
     */
    public synchronized Reply put(Request request) throws HTTPException, ClientException {
	    // Parses the body as metadata and handles each top-level node on its own. System nodes go
	    // to processSystemMeta and all others to processUserMeta. Table and internal errors are
	    // collected per node instead of stopping the loop. Any collected error gives a 500 with
	    // the messages joined by newlines; otherwise the resource is marked modified and a 200 is
	    // returned.
	    AgEntitiesResource entitiesResrc = null;
		AgMetaData meta = null;
		if (isTrace()) trace("AgTablesResource: put");
		if (checkIfUnmodifiedSince(request) == 1) 
		{
			handleException(request, 412, ResourcesRsrc.getIC(), 536, null, null, -1, null, null, null);
		}
    	checkDesignPort(request);
		checkForceLogOn();
		HTTPResource rootResrc = (HTTPResource) getWebbase().getRootResource();
		
		
		sendContinue(request);
		
		try {
			InputStream in = request.getInputStream();
			meta = MetaDataParser.fromStreamNE(in);

			if (null == meta) { // Empty MetaData ! No Nodes !!
				handleException(request, 400, ResourcesRsrc.getIC(), 518, null, null, 519, null, null, null);
			}
			entitiesResrc = (AgEntitiesResource)lookupResource(rootResrc, AGC.getEntitiesPath());
		} catch (IOException ioX) {
			handleException(request, 400, ResourcesRsrc.getIC(), 520, null, null, 521, null, null, ioX);
		} catch (AmbryInternalException x) {
			handleException(request, 400, ResourcesRsrc.getIC(), 522, null, null, 523, null, null, x);
		}
		if (m_debugDumpMeta) {
    		dp("------------> Raw meta on put");
			meta.DEBUGDump();
    		dp("<------------");
		}
		AmbryWebbase webbase = getWebbase();
		AgMetaData schema = null == webbase ? null : webbase.getDBSchema();
		// Moves foreign-key nodes under their tables, the opposite direction from get, using the
		// current schema.
		DBMDUtil.shiftFKeyMetaAsChildren(meta, schema);
		Vector xVector = new Vector();
		meta = meta.getFirstChild();
		int state = 0;
		while(null != meta) {
			AgMetaData curMeta = meta;
			meta = meta.getNextMetaData(); // get next first, just incase of exception
			AgTableResource tblResrc = null; 
			// Nodes with no state are skipped.
			if (-1 == (state = MDUtil.getState(curMeta))) {
				continue;
			}
			try {
				String name = curMeta.getNameProperty();
				// A table node that is not an add must find its existing resource putable and
				// allowed bit 2; new tables and non-table nodes are checked against this resource
				// instead.
				if (DBMDUtil.isTableMeta(curMeta) && state != 1) {
					tblResrc = (AgTableResource)lookupResource(entitiesResrc, name);	
					//Table exists and we didn't get an exception, so check Security
					if(tblResrc != null) {
						tblResrc.checkPutable(request);
						tblResrc.checkSecurityHttp(request, 2);
					} else {
						checkSecurityHttp(request, 2);
					}
				} else {
					checkSecurityHttp(request, 2);
				}
				
				if (MDUtil.isDBMeta(curMeta)) {
					processSystemMeta(entitiesResrc,curMeta,xVector);
				} else {
					processUserMeta(curMeta);
				}
			
				//set the rights of the new table
				//if the security is enabled
				ResourceAccessRights parentRar = getAccess ();
				// A newly added table gets a copy of this resource's rights, written to its SID. A
				// failure to write them, or any exception, becomes a 400.
				if(DBMDUtil.isTableMeta(curMeta) && state == 1){
					if(tblResrc == null) {
						if(parentRar != null){
						    try{
						        ResourceAccessRights newRar = new ResourceAccessRights ();
						        parentRar.copy (newRar);
						        int newTableSID = getWebbase().lookupResourceSID(name, getEntitiesSID());
						        if(!getWebbase().setSecurityRights( newTableSID, newRar)){
									handleException(request, 400, ResourcesRsrc.getIC(), 537, null, null, 538, null, null, null );
								}
						        setAccess (newRar);
						    }
						    catch(IOException e){
								handleException(request, 400, ResourcesRsrc.getIC(), 524, null, null, -1, null, null, e);
						    }
						    catch(SQLException e){
								handleException(request, 400, ResourcesRsrc.getIC(), 524, null, null, -1, null, null, e);
						    }
						    catch(AgoException e){
								handleException(request, 400, ResourcesRsrc.getIC(), 524, null, null, -1, null, null, e);
						    }
						    catch(Exception e){
								handleException(request, 400, ResourcesRsrc.getIC(), 524, null, null, -1, null, null, e);
						    }
						}
					}
				}
			} catch (AmbryTableException x) {
				xVector.addElement(x.toString());
			} catch (AmbryInternalException x) {
				xVector.addElement(x.toString());
			}
		}
		// In a cluster, the server is notified that this URL is invalidated, whether or not errors
		// occurred.
		if (inServerCluster) {
			getServer().notifyInvalidation( getURL(), null );
		}
		Reply reply;
		if (xVector.size() > 0) {
			reply = request.makeReply(500);
			reply.setLocation( getURL() );
			String msg = null;
			Enumeration e = xVector.elements();
			while (e.hasMoreElements()) {
				if (null != msg) {
					msg = msg + "\n" + (String)e.nextElement();
				} else {
					msg = (String)e.nextElement();
				}
			}
			reply.setContent(ResourcesRsrc.getIC().buildMessage(550, msg, null));
		} else {
			// Only a fully successful put bumps the modification time, so later conditional
			// requests see the change.
			markModified();
			reply = request.makeReply(200);
			reply.setLocation( getURL() );
			reply.setLastModified( getLastModified() );
			reply.setContent(ResourcesRsrc.getString(551));
		}
		return reply;
	}
    
    /**
     * POST is handled exactly like PUT.
     */
    public synchronized Reply post(Request request) throws HTTPException, ClientException {
    	return put(request);
    }

	/**
	 * Emit-mode bits: 1 is the default, and 3 adds bit 2, which okToEmitNode uses to select the
	 * names-only emitter.
	 */
	private int m_hints = 1;

	private final void setDefaultMode() {
		m_hints = 1;
	}
	
	private final static String [] g_namesOnly = {
		"Name"
	};
	private final void setNamesOnlyMode() {
		m_hints = 3;
		setPropList(g_namesOnly);
	}
	
	// AgiMetaStreamFilter
	public int getHints() {
		return m_hints;
	}

	/**
	 * Hides TABLE and VIEW nodes whose _VisibleInDesigner is anything other than 1, with a missing
	 * value counting as 1; every other node type passes.
	 */
	private boolean defaultEmitter(AgMetaData meta) {
		AgMetaData m = meta;
		String type = m.getType();
		boolean bReturn = true;
		if ("TABLE".equalsIgnoreCase (type) ||
			"VIEW".equalsIgnoreCase (type)) {
			if (1 != m.getIntValue ("_VisibleInDesigner", 1)) {
				// VISIBLE==1 is the default
				bReturn = false;
			}
		}
		return bReturn;
	}
	/**
	 * Applies the same visibility rule to DATABASE, TABLE and VIEW nodes, passes the three profile
	 * node types, and drops every other type.
	 */
	private boolean namesOnlyEmitter(AgMetaData meta) {
		AgMetaData m = meta;
		String type = m.getType();
		boolean bReturn = true;
		if ("DATABASE".equalsIgnoreCase (type) ||
			"TABLE".equalsIgnoreCase (type) ||
			"VIEW".equalsIgnoreCase (type)) {
			if (1 != m.getIntValue ("_VisibleInDesigner", 1)) {
				// VISIBLE==1 is the default
				bReturn = false;
			}
		} else if ("INFORMATION".equalsIgnoreCase (type) ||
			"RESTRICTIONS".equalsIgnoreCase (type) ||
			"SUPPORTED".equalsIgnoreCase (type)) {
			// system nodes are ok to emit
		} else {
			// all other nodes are not emitted
			bReturn = false;
		}
		return bReturn;
	}
	public boolean okToEmitNode(AgMetaData meta) {
		return 0 != (m_hints & 2) ?
			namesOnlyEmitter(meta) : defaultEmitter(meta);
	}

	/**
	 * Uses the MasterAccessRights object carried in metaIn when present, otherwise the meta
	 * itself; both paths pass this resource's SID and access type to the webbase.
	 */
	protected boolean setSecurityMeta (int rsrcID, AgMetaData metaIn, ResourceAccessRights newRAR)  throws SQLException {
		boolean bRet = false;

		ResourceAccessRights mRAR = (ResourceAccessRights)metaIn.getProperty("MasterAccessRights");
		if(mRAR == null) {
			bRet = getWebbase().setTableSecurityMeta(getResourceSID(), metaIn, newRAR, getAccessType());
		}
		else {	
			bRet = getWebbase().setTableSecurityRAR(getResourceSID(), mRAR, newRAR, getAccessType());
		}

		return bRet;
	}
	
	/**
	 * Applies metaIn's security expressions to each TABLE in the schema, collecting errors in
	 * vErrs. A table without a resource aborts with an unrecoverable error, and an entities lookup
	 * failure is rethrown as the same type.
	 */
	protected void copySecurityExpressions(AgMetaData metaIn, Vector vErrs) throws AgoUnrecoverableSystemException, AgoSecurityException {
		try {
			AgEntitiesResource entitiesResrc = (AgEntitiesResource)lookupResource((HTTPResource) getWebbase().getRootResource(), AGC.getEntitiesPath());
			AgMetaData schema = getWebbase().getDBSchema().clone(this);
			AgMetaData m = new AgMetaData();
			for (m = schema.getFirstChild(); m != null; m=m.getNextMetaData()) {
				String t = m.getType();
				if (t != null && t.equals("TABLE")) {
					String rname = (String) m.getProperty("Name");
					AgTableResource resource = (AgTableResource)
						lookupResource(entitiesResrc, rname);
					if (resource == null) throw new AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(), 17, rname, null);
					resource.setSecurityExpressions(metaIn, false, vErrs);
				}
			}
		}
		catch(AmbryInternalException e) {
			throw new AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(), 4, null, null);
		}
	} 
	
	private Integer getEntitiesSID() throws AmbryInternalException {
		// The SID is read from the entities resource's ATTR_SID value once and then served from
		// the cache.
		if (null == m_entitiesSID) {
			Resource resrc = lookupResource((HTTPResource) getWebbase().getRootResource(), AGC.getEntitiesPath());
			m_entitiesSID = (Integer)resrc.getValue(ATTR_SID, null);
		}
		return m_entitiesSID;
	}

	public void unload(Serializable param) {
		try {
			// Unloading refreshes the webbase's schema; SQL and IO failures are ignored.
			getWebbase().refreshSchema();
		} catch (SQLException x) {
		} catch (IOException x) {
		}
		return;
	}
}
