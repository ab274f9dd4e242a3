/*
 * Keeps an agent's metadata as a stored resource and keeps the server's live triggers, servlet
 * URLs and class loader in step with it. newContent parses uploaded metadata and records its
 * ClassName. It writes the metadata to the agent table, then replaces the old triggers, URLs and
 * loader with the new ones. m_meta holds the metadata in force and is shared by upload, delete,
 * read and invalidation. getContent rebuilds it from storage whenever it is null. In a server
 * cluster, upload and delete send an AgAgentInvalidator so that other nodes run
 * invalidateResource, which reloads the metadata or unloads the resource.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoServletHandlingException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.srv.agents.AgentTable;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.PvBusinessObject;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.cl.AgoClasspathLoader;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class AgAgentResource
    extends AgPresentationResource implements PviServletURLResource {

    /**
     * Name read from the server ini setting, falling back to "data" when the key is absent.
     */
    private final static String g_dataparam =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.DataParam", "data");
    /**
     * Metadata currently in force; null until getContent loads it or newContent installs it, and
     * reset to null by deleteContent and invalidateResource.
     */
    private AgMetaData m_meta = null;
    /**
     * Volatile so getClassLoader can read it without the lock; it is written under the lock in
     * createClassLoader and cleared by removeOldTriggers.
     */
    private volatile AgoClasspathLoader m_acl = null;

    /**
     * HTTP methods this resource accepts; the static block turns them into the _allowed list.
     */
    static String str_allow[] =
    { "GET", "HEAD", "OPTIONS", "PUT", "DELETE" };

    /**
     * Registry index of the "classname" attribute, used by getClassName and setClassName; holds -1
     * until the static block registers it.
     */
    protected static int ATTR_CLASSNAME;

    static {
        _allowed = HttpFactory.makeStringList(str_allow);
        ATTR_CLASSNAME = -1;
        Class cls = null;
        // If this class cannot be resolved, the stack trace is printed and the JVM exits with
        // status 0.
        try {
            cls = Class.forName("com.syrorio.srv.resources.AgAgentResource");
        } catch (Exception x) {
            x.printStackTrace();
            System.exit(0);
        }
        Attribute attr = new StringAttribute("classname", null, 2);
        ATTR_CLASSNAME = AttributeRegistry.registerAttribute(cls, attr);
    }

    public String getClassName() {
        // Returns null while no class name has been stored.
        return getString(ATTR_CLASSNAME, null);
    }

    public void setClassName(String val) {
        setValue(ATTR_CLASSNAME, val);
    }

    protected boolean agentDebug(int level) {
        // Higher server agent-debug settings enable more output: level 1 logs database writes, 2
        // and 3 log request and trigger activity.
        return (getServer().getAgentDebug() >= level);
    }


    public ClassLoader getClassLoader()
        throws AmbryException, AgoApiException
    {
        // The volatile field is read once into a local, so a concurrent reset by removeOldTriggers
        // cannot turn the checked value into null before it is returned; the result is null when
        // no loader can be built.
        ClassLoader loader = m_acl;

        if (loader == null) {

            loader = createClassLoader();

        } // if

        return (loader);

    } // getClassLoader()

    private synchronized ClassLoader createClassLoader()
        throws AgoApiException
    {

    // Re-tested under the lock so that concurrent callers that all saw null build only one loader.
    if (m_acl == null) {

            if (m_meta != null) {

                boolean f_active = m_meta.getBooleanValue("Active", true);
                int trigUsed = m_meta.getIntValue("TriggersUsed", 0);
                // A loader is only built for an active agent with at least one trigger; for
                // example, TriggersUsed 0, or no metadata loaded yet, leaves m_acl null and
                // returns null.
                if (f_active && (trigUsed > 0)) {

                    AgoClasspathLoader acl = null;

                    if (agentDebug(3)) {

                        dp("AgAgentResource: refreshing class loader "+getURL());

                    } // if

                    acl = new AgoClasspathLoader(this);
                    String[] jarFilesLst =
                            (String[])m_meta.getProperty("UsesJars");
                    // UsesJars is optional; when listed, the jar files are added to the loader.
                    if (jarFilesLst != null) {

                        acl.addJarFiles(jarFilesLst);

                    } // if

                    // the tree loader is rooted at the webbase root resource

                    HTTPResource root = (HTTPResource)getWebbase().getRootResource();
                    acl.addTreeLoader(root, null);

                    // Published only after jars and the tree loader are added, so lock-free
                    // readers of the volatile field never see a partly configured loader.
                    m_acl = acl;

                } // if

            } // if

        } // if

        return (m_acl);

    } // createClassLoader()


    protected synchronized void newContent(
        InputStream content, int contentLength,
        Hashtable params,
        AgiSession session) throws DBXception, IOException,
                                   InvalidResourceException,
                                   AgResourceException
    {
        AmbryWebbase wb = getWebbase();
        boolean success = false;
        content.available();
        int mysid = getSID();

        if (isTrace()) {
            trace("AgAgentResource: entering newContent " + getURL());
        }


        try {

            // A null result means the stream did not parse as metadata, which is reported as
            // message 285.
            AgMetaData agmdata = MetaDataParser.fromStreamNE(content);
            if (agmdata == null) {

                throw new DBXception(null, ResourcesRsrc.getIC(),
                                     285,
                                     null, null);
            }

            String name = agmdata.getStringValue("ClassName", null);
            if (name == null) {

                throw new DBXception(null, ResourcesRsrc.getIC(),
                                     286,
                                     null, null);

            } // if

            setClassName(name);

            //
            // Turn meta data in to an input stream
            //

            int options = 0;

            InputStream mdStream =
                MetaDataStreamer.toInputStream(agmdata, null, options);

            // TriggersUsed picks the stored agent type: for example 2 gives "BusObj", while 0
            // gives "NonTriggeredBusObj".
            int trigUsed = agmdata.getIntValue("TriggersUsed", 0);
            String agentType = "BusObj";
            if (trigUsed == 0) {

                agentType = "NonTriggeredBusObj";

            } // if

            //
            // Now write meta data into database
            //
            if (AgentTable.checkAgentExists(wb, mysid)) {

                // An existing row, keyed by the resource SID, is updated with type and metadata
                // only; a new row also stores the class name.
                success = AgentTable.updateAgent (wb,
                                                  mysid,
                                                  agentType,
                                                  mdStream);

            } else {

                success = AgentTable.insertAgent (wb,
                                                  mysid,
                                                  name,
                                                  agentType,
                                                  mdStream);
            }

            if (agentDebug(1)) {
                dp("AgAgentResource wrote to database success = "+success);
            }

            // A false result from the agent table is reported as message 293 with this URL.
            if (!success) {

                throw new DBXception(null, ResourcesRsrc.getIC(),
                                     293, getURL(), null);
            }

            // The length is recorded only once the database write has succeeded.
            m_contentLength = contentLength;
            //
            // unregister old triggers and get ready to load up
            // the newly submitted triggers
            //


            removeOldTriggers(m_meta, session);

            // Cached contents are flushed before the new triggers are registered, so later reads
            // go back to the newly stored content.
            flushContentsCache();
            flushCache();
            flushContentsCache();

            //
            // Activate a new trigger
            //

            registerNewTriggers(agmdata, session);

            // The old and new metadata are compared before m_meta is replaced; swapping these two
            // lines would pass the new metadata as both sides.
            synchServletURLs(m_meta, agmdata, session);
            m_meta = agmdata;

            if( inServerCluster ){
                    getServer().notifyInvalidation(getURL(), new AgAgentInvalidator());
            }

        } catch (AgoServletHandlingException esh) {

            // Servlet URL failures map to message 707; any other exception, including the
            // DBXceptions 285, 286 and 293 thrown above, is wrapped as the cause of a new
            // DBXception 289.
            throw new AgResourceException(esh, ResourcesRsrc.getIC(),
                                          707,
                                          esh.getMessage(), null);

        } catch (Exception e) {

            e.printStackTrace();

            throw new DBXception(e, ResourcesRsrc.getIC(),
                                 289,
                                 null, null);
        }

        if (isTrace()) {
            trace("AgAgentResource: leaving newContent " + getURL());
        }
    }


    protected synchronized void deleteContent(AgiSession session)
        throws AmbryException, AgResourceException{

        if (isTrace()) {
            trace("AgAgentResource: entering deleteContent " + getURL());
        }

        AmbryWebbase wb = getWebbase();
        String myURL = getURL();
        // The class name is captured before anything is removed, so it can name the agent in the
        // error raised if the database delete fails.
        String myName = getClassName();
        int mySid = getSID();


        //
        // unregister old triggers
        //

        removeOldTriggers(m_meta, session);

        try {

            // Passing null as the new metadata makes the syncher drop every servlet URL of the old
            // metadata.
            synchServletURLs(m_meta, null, session);

        } catch (AgoServletHandlingException esh) {

            throw new AgResourceException(esh, ResourcesRsrc.getIC(),
                                          708,
                                          esh.getMessage(), null);

        } // catch

        if (isTrace()) {
            trace("AgAgentResource: deleting " + myURL + " agentID " + mySid);
        }

        flushContentsCache();

        // Triggers and URLs are removed before the table row, so a failed delete (message 296)
        // leaves the row in place but with its triggers already gone.
        if (!AgentTable.deleteAgent (wb, mySid)) {

            throw new com.syrorio.srv.ambry.AmbryException(null,
                                                        ResourcesRsrc.getIC(),
                                                        296,
                                                        myName, null);

        }

        if(inServerCluster ){
            getServer().notifyInvalidation(getURL(), new AgAgentInvalidator());
        }

        // Cleared so that a later getContent parses the metadata again from storage.
        m_meta = null;

        if (isTrace()) {
            trace("AgAgentResource: deleted " + getURL());
        }


    } // deleteContent


    public synchronized InputStream getContent(AgiSession session)
        throws AmbryException {

        try {

            InputStream content = super.getContent(session);

            // Once metadata is loaded, the stored stream is returned as it is, without being
            // parsed again.
            if (m_meta != null) {

                return (content);

            }

            AgMetaData agmdata = MetaDataParser.fromStreamNE(content);
            // The stored stream is fully consumed by the parse, so it is closed here and a freshly
            // serialised stream is returned instead.
            content.close();

            if (agmdata == null) {

                throw new DBXception(null, ResourcesRsrc.getIC(),
                                     285,
                                     null, null);
            }

            m_meta = agmdata;

            String idName = getClassName();

            // The metadata's ClassName only fills an empty attribute; a class name already stored
            // is kept.
            if (idName == null) {

                String name = agmdata.getStringValue("ClassName", null);
                if (name == null) {

                    throw new DBXception(null, ResourcesRsrc.getIC(),
                                         286,
                                         null, null);

                } // if

                setClassName(name);

            }

            //
            // Turn meta data in to an input stream
            //

            int options = 0;

            return (MetaDataStreamer.toInputStream(agmdata, null, options));


        } catch (java.io.IOException e2) {

            // I/O failures while reading or closing are reported as message 183.
            throw new DBXception(e2, ResourcesRsrc.getIC(),
                                 183,
                                 null, null);
        }

    } // getContent


    protected void registerNewTriggers(AgMetaData agmdata, AgiSession session)
        throws DBXception {

        try {

            // A missing ClassName raises 286, which the catch below rewraps as 289 like any other
            // failure.
            String name = agmdata.getStringValue("ClassName", null);
            if (name == null) {

                throw new DBXception(null, ResourcesRsrc.getIC(),
                                     286,
                                     null, null);

            } // if

            setClassName(name);

            //
            // Get these meta data values
            //

            agmdata.getBooleanValue("Persistent", true);
            boolean f_active  = agmdata.getBooleanValue("Active", true);

            int trigUsed = agmdata.getIntValue("TriggersUsed", 0);
            // Registration happens only when Active (default true) holds and TriggersUsed is
            // positive, and it uses the webbase database name.
            if (f_active && (trigUsed > 0)) {

                if (agentDebug(3)) {
                    dp("adding new triggers:");
                }

                PvBusinessObject.register(agmdata,
                    getWebbase().getDBName(),
                    session);

            } // if


        } catch (Exception ei) {
            ei.printStackTrace();

            throw new DBXception(ei, ResourcesRsrc.getIC(),
                                 289,
                                 null, null);

        } // catch
    }



    //
    // Unregisters the triggers described by the old meta data
    // and releases the current class loader.
    //
    protected void removeOldTriggers(AgMetaData omdata, AgiSession session) {

        AmbryWebbase wb = getWebbase();
        String myName = getClassName();
        Vector oldTriggers = null;

        // Null metadata means there are no triggers to remove, but the class loader below is still
        // released.
        if (omdata != null) {

            oldTriggers = PvBusinessObject.getTriggers(omdata);

        } // if

        if (oldTriggers != null) {

            if (agentDebug(3)) {
                dp("removing old triggers:");
            } // if

            //
            // The older triggers must be unregistered
            //
            AgiServer server = session.getAgiServer();
            // Triggers are removed under the current class name attribute and the webbase database
            // name.
            PvBusinessObject.removeTriggers(
                    oldTriggers, server, myName, wb.getDBName());

        } // if

        //
        // The old class loader must be unloaded.
        //
        AgoBaseClassLoader oldloader = m_acl;
        // The field is cleared before the release, so the next getClassLoader call builds a fresh
        // loader from m_meta rather than reusing this one.
        m_acl = null;
        if (oldloader != null) {

            oldloader.releaseClassLoader();

        } // if

    } // removeOldTriggers()

    /**
     * Handles a cluster invalidation: it drops the old triggers and loader, flushes caches and
     * clears m_meta, then reloads the metadata through getContent. If metadata comes back,
     * triggers and servlet URLs are re-established from the old to the new state; if m_meta ends
     * up null, the resource is unloaded in the finally block.
     */
    public synchronized void invalidateResource(Serializable data) {

        if( agentDebug(3) ){
            dp("AgAgentResource: entering invalidateResource "+getURL()+" param is " + data);
        }

    AmbryWebbase wb = getWebbase();
        HTTPResource root = (HTTPResource)wb.getRootResource();
        AgiSession session = root.getServer().getSession();
        AgMetaData oldMeta = m_meta;

        // The null case is only logged; removeOldTriggers accepts null and then just releases the
        // loader.
        if( oldMeta == null ){
                getServer().errlog("invalidateResource: oldMeta is null!!!");
        }
        removeOldTriggers(oldMeta, session);
        try {
            flushContentsCache();
                flushCache();

               m_meta = null;

            try{
                        InputStream in = getContent(session); // Get content creates m_meta if not there
                if( null != in ){
                    in.close();
                }
                    }catch( DBXception dbe ){
                       // Unreadable persisted content leaves m_meta null,
                    // so the resource is unloaded below.
                    }

                    if (null != m_meta) {

                        registerNewTriggers(m_meta, session);

                        synchServletURLs( oldMeta, m_meta, session);

                    } // if
                } 
        catch( AgoServletHandlingException se ){
            // A servlet URL failure is logged, but m_meta stays set, so the resource is not
            // unloaded.
            getServer().errlog("Failed to invalidate resource : "+AgoException.getExceptionMessage(se));
        }
        catch( AmbryException | IOException e ){
            // On a storage or I/O failure, m_meta is cleared so that the finally block unloads the
            // resource.
            getServer().errlog("Failed to invalidate resource : " + e);
            m_meta = null;
        }
        finally {
            if (null == m_meta) {
                unload(data);
            }
        }
    }

    //
    // Public methods
    //


    // Rejects requests without an access mode
    //
    public synchronized Reply get(Request request)
    throws HTTPException {

        AgRequestParameters agrequest =
            processRequestParameters(request);
        String am = agrequest.getValue(
            com.syrorio.srv.resources.HTTPResource.g_accessMode);

        // A missing access mode is reported through handleException as status 400, with messages
        // 273 and 274.
        if( am == null ){
            handleException(request,
            400,
            ResourcesRsrc.getIC(),
            273,
            null,
            null,
            274,
            null, null, null);
        }

        return super.get(request);
    }


    /**
     * Writes the array length, then one line for each element with its index, to the debug output.
     */
    static void dumpStringArray(String []ar, String msg){
        int length = ar.length;

        dp("length of "+msg+"=" + length);

        for(int i=0; i<length; i++){
            dp("array["+i+"]="+ar[i]);
        }
    } // dumpStringArray



    /**
     * Looks for a TRIGGER child named AgiHttpListener, falling back to javax.servlet.Servlet. It
     * returns null when there is no metadata, no such trigger or no URL value. The array is cloned
     * so callers cannot change the one held by the metadata.
     */
    public static String [] getServletURLs(AgMetaData mdata){
        if( mdata == null ) {
            return null;
        }

        AgMetaData listener = mdata.findChild("TRIGGER", "Name", "AgiHttpListener");
        if( listener == null ){
            listener = mdata.findChild("TRIGGER", "Name", "javax.servlet.Servlet");
            if( listener == null ){ return null; }
        }

        String urls[]=listener.getStringArrayValue("URL");

        if( urls!=null ){ urls=(String[])urls.clone(); }

        return urls;
    } // getServletURLs

    /**
     * Uses the same trigger lookup as getServletURLs; a trigger found without an Active value
     * counts as active, while a missing metadata or trigger counts as inactive.
     */
    public static boolean isServletActive( AgMetaData md ){
        if( md == null ) return false;

        AgMetaData listener = md.findChild("TRIGGER", "Name", "AgiHttpListener");
        if( listener == null ){
            listener = md.findChild("TRIGGER", "Name", "javax.servlet.Servlet");
            if( listener == null ){ return false; }
        }

        return listener.getBooleanValue("Active", true);
    }

    public void synchServletURLs( AgMetaData ometa, AgMetaData nmeta, 
        AgiSession session )
        throws AgoServletHandlingException {
        // Passes this resource and its current class name; deleteContent calls it with null new
        // metadata, and invalidateResource calls it with the metadata before and after the reload.
        AgURLSyncher.synchServletURLs( this, ometa, nmeta, session, getClassName());
    }
    
    public String getServletResourceClassName(){
        // The class name comes from the ini setting, with AgServletResource as the default.
        return AGC.getStringFromIni("com.syrorio.srv.ambry.ResourceClass.Servlet", "com.syrorio.srv.resources.AgServletResource");
    }

    /**
     * Adapts the static helpers to the servlet URL resource interface so the syncher can query any
     * metadata.
     */
    public boolean isActive( AgMetaData md ){ return isServletActive( md); }
    public String []getURLs( AgMetaData md){ return getServletURLs(md); }

}
