/*
 * Manages an enterprise archive kept as an agent row. newContent parses uploaded metadata,
 * terminates the running children, stores the re-serialized metadata in the agent table and starts
 * again; deleteContent terminates the children and removes the row. Starting builds a chain of
 * class loaders (utility jars, application connectors, EJBs, then one loader per WAR), hands each
 * child its loader, and starts the RAR, EJB and WAR children found under the jar-objects path.
 * Stop and terminate visit WARs before EJBs. The field stateManagementEventType gates all of these
 * calls, and metadata and child-name lists are cached in fields that invalidation and termination
 * clear.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.srv.agents.AgentTable;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.cl.AgoJ2EEClassLoader;
import com.syrorio.srv.cl.AgoJSPFSClassLoader;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.management.AgiStateManagement;
import com.syrorio.srv.management.AgoStateManagementException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * newContent, deleteContent, get and invalidateResource are synchronized on the instance; start,
 * stop, terminate and initResource are not declared synchronized but share the same cached fields
 * and state field.
 */
public class AgEarResource extends AgFileResource implements AgiStateManagement {
    /**
     * Filled by getServer on its first call; later calls return it without asking the superclass.
     */
    private httpd m_server = null;
    /**
     * Parsed archive metadata; null means getMetaData must parse the stored content again. Every
     * assignment in this class except initResource also clears m_warParentLoader, so the class
     * loader chain is rebuilt for the new metadata.
     */
    private AgMetaData m_meta = null;
    /**
     * Filled on first use by getRootResource; it is the base under which lookupResource resolves
     * child names.
     */
    private Resource m_rootResource = null;
    /**
     * This and the next two fields cache child names read from metadata. They are kept until
     * terminate or invalidateResource clears them. Null also stands for "no children of this
     * type", so an archive with no WARs rescans the metadata on every call.
     */
    private java.util.List m_warResourceNames = null;
    private java.util.List m_ejbResourceNames = null;
    private java.util.List m_rarResourceNames = null;
    /**
     * Parent for every WAR loader, set by createClassLoaders only when the archive has WARs. A
     * non-null value also tells createClassLoaders that the chain already exists, so it returns at
     * once.
     */
    private ClassLoader m_warParentLoader = null;

    /**
     * Any exception in the first try reaches the caller wrapped in a 758 DBXception with the inner
     * exception as cause, including the DBXceptions raised inside it for unparsable metadata or a
     * failed write. After the write, startRecursive runs and its failure becomes a 760 DBXception.
     */
    protected synchronized void newContent (InputStream in, int newContentLength, Hashtable query, AgiSession session)
        throws DBXception, IOException, InvalidResourceException, AgResourceException {

        if (agentDebug (2))
            dp("AgEarResource.newContent(): Entering for " + getURL());

        flushContentsCache();

        //  Get the webbase
        AmbryWebbase wb = getWebbase();

        // Get the agent meta data
        try {
            // A null result is the only parse failure checked here.
            AgMetaData meta = MetaDataParser.fromStreamNE(in);
            if (meta == null)
                throw new DBXception (null, ResourcesRsrc.getIC(), 757, null, null);
            m_meta = meta;
            // Dropping the WAR parent loader forces the next start to build a new loader chain
            // instead of reusing the one made for the previous metadata.
            m_warParentLoader = null;

            // m_meta already holds the new metadata. However, terminate walks the WAR and EJB name
            // lists cached during the last start, so the children of the running archive are the
            // ones terminated. Terminate then clears those lists, so the start below reads them
            // from the new metadata.
            if (stateManagementEventType != 3)
                terminate(); // Terminate existing resources before installing a new one.

        // Convert our metadata to a new contents
            int flags = 0;
            // What gets stored is the metadata re-serialized by the streamer with flags 0, not the
            // bytes of the incoming stream.
            InputStream in2 = MetaDataStreamer.toInputStream(meta, null, flags);
            // The length stays -1 unless the streamer returned a ByteBufferInputStream, whose size
            // is known without reading it. Otherwise -1 becomes the recorded content length.
            int in2len = -1;
            if (in2 instanceof ByteBufferInputStream)
                in2len = ((ByteBufferInputStream) in2).size();

            // update/insert the content into the database
            int mysid = getSID();
            // The name is only needed when a new row is inserted; an update keeps the row's
            // existing name.
            String name = (String)meta.getStringValue ("Name");
            boolean success = false;
            // The row is updated or inserted depending on whether one already exists for this SID;
            // the type tag is EAR in both cases.
            if (AgentTable.checkAgentExists (wb, mysid))
                success = AgentTable.updateAgent (wb, mysid, "EAR", in2);
            else
                success = AgentTable.insertAgent (wb, mysid, name, "EAR", in2);

            // If failed get an error
            if (! success) {
                // Raised when either the update or the insert reports failure.
                throw new DBXception (null, ResourcesRsrc.getIC(), 759, getURL(), null);
            }

            if (agentDebug (2))
                dp("AgEarResource.newContent(): Content written to database for " + getURL());

        // Update our content length
            m_contentLength = in2len;
        } catch (Exception x) {
            throw new DBXception (x, ResourcesRsrc.getIC(), 758, x.getMessage(), null);
        }

        String dbName = wb.getDBName();

        try {
            // After terminate the state is 3, or it already was, so startChildren does not hit its
            // early return for 1 and really starts the new children.
            startRecursive();
        } catch (AgoStateManagementException ex) {
            throw new DBXception (ex, ResourcesRsrc.getIC(), 760, getURL(), ex.getMessage());
        }

        // Notify cluster
        if (inServerCluster)
            getServer().notifyInvalidation(getURL(), new AgEarResourceInvalidator());

        if (agentDebug (2))
            dp("AgEarResource.newContent(): Done for " + getURL());
    }

    /**
     * Children are terminated before the row is deleted, so no WAR or EJB keeps running for a
     * removed archive. A termination failure throws before the row is touched. The cluster
     * notification carries the only parameter type that invalidateResource acts on.
     */
    protected synchronized void deleteContent (AgiSession session)
        throws AmbryException, AgResourceException {

        String myURL = getURL();
        AmbryWebbase wb = getWebbase();
        int mySid = getSID();

        if (agentDebug (2))
            dp("AgEarResource.deleteContent(): Entering for " + myURL);

        // Terminate Children
        try {
            terminate();
        } catch (AgoStateManagementException ex) {
            throw new AgResourceException (ex, ResourcesRsrc.getIC(), 762, getURL(), ex.getMessage());
        }

        // delete the agent row
        if (! AgentTable.deleteAgent (wb, mySid))
            throw new AmbryException (null, ResourcesRsrc.getIC(), 728, myURL, null);

        // Notify cluster
        if (inServerCluster)
            getServer().notifyInvalidation(getURL(), new AgEarResourceInvalidator());

        if (agentDebug (2))
            dp("AgEarResource.deleteContent(): Successfully deleted " + myURL);

    }

    /**
     * Runs the forced log-on check and an HTTP security check at level 1 before anything else.
     * With no access mode, or the text or XML mode, the metadata is rendered by getMetaDataText.
     * Binary mode falls through to the file resource's raw GET, and any other mode is answered
     * with 400. When handleException deals with an error, reply stays null and null is returned
     * unless handleException throws.
     */
    public synchronized Reply get (Request request) throws HTTPException {
        Reply reply = null;
        InputStream in = null;
        if (agentDebug (2)) dp("AgEarResource.get(): Entering for " + getURL());
        try {
        // SSS_BEGIN Server Security
            checkForceLogOn();
            checkSecurityHttp (request, 1);
        // SSS_END Server Security
            AgRequestParameters agrequest = processRequestParameters (request);
            String accessMode = agrequest.getValue (HTTPResource.g_accessMode);
            if ((accessMode == null) ||
                (accessMode.equals (HTTPResource.g_accessModeText)) ||
                (accessMode.equals (HTTPResource.g_accessModeXML))) {
                // A missing mode becomes text, so getMetaDataText always receives a concrete mode.
                if (accessMode == null)
                    accessMode = HTTPResource.g_accessModeText;
                in = getContent (agrequest.getSession());
                // The finally block closes the content stream even when rendering throws.
                try {
                    reply = getMetaDataText (request, in, accessMode);
                } finally {
                    in.close ();
                }
            } else if (accessMode.equals (HTTPResource.g_accessModeBinary)) {
                reply = super.get (request);
            } else {
                handleException (request, 400,
                        ResourcesRsrc.getIC(), 215,
                        accessMode, null, -1, null, null, null);
            }
        } catch (AccessRightsViolation arv) {
            handleException (request, 403,
                ResourcesRsrc.getIC(), 216, null, null, 217,
                null, null, arv);
        } catch (AmbryException ae) {
            // A forced log-on that arrives wrapped in an AmbryException is unwrapped and rethrown,
            // so it propagates as a log-on demand rather than becoming a 500 reply.
            if ((ae.m_parent != null) && (ae.m_parent instanceof AgForceLogOnException)) {
                throw (AgForceLogOnException)ae.m_parent;
            }
            handleException (request, 500,
                ResourcesRsrc.getIC(), 720, "EAR",
                null, -1, null, null, ae);
        } catch (IOException ioe) {
            handleException (request, 500,
                ResourcesRsrc.getIC(), 721, "EAR",
                null, -1, null, null, ioe);
        }
        if (agentDebug (2)) dp("AgEarResource.get(): Done for " + getURL());
        return reply;
    }

    /**
     * Handles a cluster invalidation: it ignores any parameter but an AgEarResourceInvalidator,
     * stops the children, drops cached metadata and name lists, and checks that content can still
     * be read. A failed read is taken as deletion and the resource unloads itself. Otherwise start
     * rebuilds loaders and children from the current stored metadata. Lifecycle failures are
     * printed only at debug level 3 and do not end the sequence.
     */
    public synchronized void invalidateResource (Serializable param) {
        if (agentDebug (2)) dp("AgEarResource.invalidateResource(): Entering for " + getURL());

        // Only correct invalidator invalidates agents
        if ((null == param) || (! (param instanceof AgEarResourceInvalidator)))
            return;

        // Stop the agent
        try {
            // stop also returns when it finds 3; this check only skips the call.
            if (stateManagementEventType != 3)
                stop();
        } catch (AgoStateManagementException ex) {
            if (agentDebug(3)) ex.printStackTrace();
        }

        // Get the database
        AmbryWebbase wb = (AmbryWebbase) getWebbase();

        // Create ambry session
        HTTPResource root = (HTTPResource) wb.getRootResource();
        // No request exists here, so the session comes from the root resource's server.
        AgiSession session = root.getServer().getSession();

        try {
            // Force a re-fetch of the contents by flushing our cache
            m_meta = null;
            m_warParentLoader = null;
            m_warResourceNames = null;
            m_ejbResourceNames = null;
            m_rarResourceNames = null;
            // The stream is opened and closed only to test that the content is still readable.
            // Because m_meta is now null, the getMetaData call inside start parses the stored
            // content again.
            getContent (session).close ();
        } catch (Exception ex) {
            if (agentDebug (4)) {
                ex.printStackTrace();
                dp("AgEarResource.invalidateResource(): Unable to get new content from database. Assuming we have been deleted.");
            }
            // Reached on any exception from reading, not only a missing row.
            unload (param);
            return;
        }

        // Start the agent
        try {
            start();
        } catch (AgoStateManagementException ex) {
            if (agentDebug(3)) ex.printStackTrace();
        }
    }

    /**
     * Builds the loader chain once per metadata. Each new loader's parent is the last loader
     * created, starting from the standalone adapter loader. RAR, EJB and WAR children receive
     * their loaders here, before startChildren starts them. Because the early return depends on
     * m_warParentLoader, an archive without WARs rebuilds the chain on every start.
     */
    private void createClassLoaders(String dbName, AgMetaData meta) throws Exception {
        if (agentDebug (2)) dp("AgEarResource.createClassLoaders(): Entering for " + getURL());
        if (null != m_warParentLoader)
            return;
        // The application name only labels the loaders, e.g. an archive named Shop gets a loader
        // labelled "Shop: EAR Utility".
        String appName = (String)meta.getProperty("Name");
        ClassLoader nextParentLoader = ClassLoader.getSystemClassLoader();
        nextParentLoader = AgEISResourceAdapterManager.getEISResourceAdapterManager().getStandaloneAdapterLoader ();
        // Create the Utility Jar ClassLoader.  Parent is the standalone adapter ClassLoader.
        AgoJ2EEClassLoader earLoader = new AgoJ2EEClassLoader(appName + ": EAR Utility", getServer(), nextParentLoader, dbName);
        nextParentLoader = earLoader;
        // Add Utility Jar Repositories.
        java.util.List utilityJars = getUtilityJarNames(meta);
        if (utilityJars != null) {
            final int count = utilityJars.size();
            for (int i = 0; i < count; i++) {
                // A utility jar is addressed by the sssw: prefix plus its metadata Name, e.g. a
                // child named util.jar becomes sssw:util.jar.
                earLoader.addRepository("sssw:" + (String)utilityJars.get(i));
            }
        }
        // Add Standard J2EE Jar Repositories.
        final boolean excludeJ2EEXMLJars = meta.getBooleanValue("J2EEExcludeJ2EEXMLJars", false);
        if (! excludeJ2EEXMLJars) {
            earLoader.addRepository("userlib:xml-apis-2_3_0.jar");
            earLoader.addRepository("userlib:xercesImpl-2_3_0.jar");
            earLoader.addRepository("userlib:xalan-2_4_1.jar");
        }
        // Extra userlib jars from J2EEUserlibJars are added after those, in array order; a null or
        // empty array adds none.
        String[] userlibJars = meta.getStringArrayValue("J2EEUserlibJars");
        if ((userlibJars != null) && (userlibJars.length > 0)) {
            final int count = userlibJars.length;
            for (int i = 0; i < count; i++) {
                earLoader.addRepository("userlib:" + userlibJars[i]);
            }
        }
        // All RAR children share one connector loader. An unresolved name throws while
        // m_warParentLoader is still null, so the next call builds the whole chain again.
        java.util.List rarResources = getRARResources(meta);
        // Create the Application Connector Jar ClassLoader.  Parent is EAR-level Utility ClassLoader.
        if (rarResources != null) {
            AgoJ2EEClassLoader appConnLoader = new AgoJ2EEClassLoader(appName + ": Application Connector", getServer(), nextParentLoader, dbName);
            final int count = rarResources.size();
            for (int i = 0; i < count; i++) {
                String rarResourceName = (String)rarResources.get(i);
                AgRARResource rarResource = (AgRARResource)lookupResource(rarResourceName);
                if (null == rarResource)
                    throw new AgoStateManagementException("XXX - Unable to find the RAR JAR resource, " + rarResourceName);
                rarResource.setClassLoader(appConnLoader);
            }
            // The connector loader becomes the next parent only when RARs exist; without them the
            // EJB loader sits directly above the utility loader.
            nextParentLoader = appConnLoader;
        }
        java.util.List ejbResources = getEJBResources(meta);
        // Create the EJB ClassLoader.  Parent is the previous ClassLoader.
        if (ejbResources != null) {
            // All EJB jars share this single loader, so they see each other's classes through it.
            AgoJ2EEClassLoader ejbLoader = new AgoJ2EEClassLoader(appName + ": EJB Common", getServer(), nextParentLoader, dbName);
            final int count = ejbResources.size();
            for (int i = 0; i < count; i++) {
                String ejbResourceName = (String)ejbResources.get(i);
                AgEjbJarResource ejbResource = (AgEjbJarResource)lookupResource(ejbResourceName);
                if (ejbResource == null)
                    throw new AgoStateManagementException("XXX - Unable to find the EJB JAR resource, " + ejbResourceName);
                ejbResource.setClassLoader(ejbLoader);
            }
            nextParentLoader = ejbLoader;
        }
        java.util.List warResources = getWARResources(meta);
        // Create each WAR's ClassLoader.  Parent is previous ClassLoader.
        if (warResources != null) {
            // Set before the loop so getWARClassLoader and getJSPFSClassLoader can later create
            // loaders with the same parent. It holds whichever loader was created last: the EJB,
            // connector or utility loader.
            m_warParentLoader = nextParentLoader;
            final int count = warResources.size();
            for (int i = 0; i < count; i++) {
                String warResourceName = (String)warResources.get(i);
                AgWarResource warResource = (AgWarResource)lookupResource(warResourceName);
                if (warResource == null)
                    throw new AgoStateManagementException("XXX - Unable to find the WAR resource, " + warResourceName);
                // Each WAR gets its own loader above the shared parent, so two WARs do not load
                // classes through each other; the label includes the WAR's identifier.
                AgoJ2EEClassLoader warLoader = new AgoJ2EEClassLoader(appName + ": WAR (" + warResource.getIdentifier() + ")", getServer(), nextParentLoader, dbName);
                warResource.setClassLoader(warLoader);
            }
        }
    }

    /**
     * Returns a new loader on every call, with the shared WAR parent as its parent. It throws
     * IllegalStateException until createClassLoaders has run for an archive with at least one WAR,
     * and again after new metadata is set until the next start.
     */
    public AgoJ2EEClassLoader getWARClassLoader(String name) {
        if (m_warParentLoader == null)
            throw new IllegalStateException();
        // Create the WAR ClassLoader.  Parent is the WAR parent ClassLoader.
        AgoJ2EEClassLoader warLoader = new AgoJ2EEClassLoader(getIdentifier() + ": WAR (" + name + ")", getServer(), m_warParentLoader, getWebbase().getDBName());
        return warLoader;
    }

    /**
     * Same precondition and parent as getWARClassLoader, but creates a new JSP loader on each
     * call.
     */
    public AgoJSPFSClassLoader getJSPFSClassLoader(String name) {
        if (m_warParentLoader == null)
            throw new IllegalStateException();
        // Create the JSP ClassLoader.  Parent is the WAR parent ClassLoader.
        AgoJSPFSClassLoader jspfsLoader = new AgoJSPFSClassLoader(getIdentifier() + ": WAR (" + name + ")", getServer(), m_warParentLoader, getWebbase().getDBName());
        return jspfsLoader;
    }

    private java.util.List getUtilityJarNames(AgMetaData meta) {
        // Utility jar names are not cached; each call reads them from the given metadata.
        return getChildNamesByType(meta, "EarUtilityJar");
    }

    /**
     * Only a non-null result is cached, so an archive with no RAR children is rescanned each time.
     * A cached list is returned even when a different metadata object is passed.
     */
    private java.util.List getRARResources(AgMetaData meta) {
        if (m_rarResourceNames != null)
            return m_rarResourceNames;
        java.util.ArrayList rarNames = getChildNamesByType(meta, "EarRARJar");
        if (rarNames == null)
            return null;
        m_rarResourceNames = rarNames;
        return m_rarResourceNames;
    }
    /**
     * Same caching rule as getRARResources, for children of type EarEJBJar.
     */
    private java.util.List getEJBResources(AgMetaData meta) {
        if (m_ejbResourceNames != null)
            return m_ejbResourceNames;
        java.util.ArrayList ejbNames = getChildNamesByType(meta, "EarEJBJar");
        if (ejbNames == null)
            return null;
        m_ejbResourceNames = ejbNames;
        return m_ejbResourceNames;
    }
    /**
     * Same caching rule as getRARResources, for children of type EarWARJar.
     */
    private java.util.List getWARResources(AgMetaData meta) {
        if (m_warResourceNames != null)
            return m_warResourceNames;
        java.util.ArrayList warNames = getChildNamesByType(meta, "EarWARJar");
        if (warNames == null)
            return null;
        m_warResourceNames = warNames;
        return m_warResourceNames;
    }

    /**
     * Walks only the direct children of meta, in order, and collects the Name property of each
     * child whose type equals type exactly. Duplicates are kept. It returns null rather than an
     * empty list when nothing matches, and callers treat null as "no children of this kind".
     */
    private java.util.ArrayList getChildNamesByType(AgMetaData meta, String type) {
        java.util.ArrayList names = null;
        for (AgMetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData()) {
            if (type.equals(child.getType())) {
                String name = (String)child.getProperty("Name");
                if (names == null)
                    names = new java.util.ArrayList();
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Resolves a child by appending its name to the jar-objects path and looking that up under the
     * root resource. Any exception yields null, and callers treat null as a missing child. Callers
     * cast the result to the child type they expect.
     */
    private Resource lookupResource(String name) {
        Resource resource = null;
        try {
            String resourceString = AGC.getJarObjectsPath() + name;
            resource = HTTPResource.lookupResource((HTTPResource)getRootResource(), resourceString);
        } catch (Exception ex) {}
        return resource;
    }

    /**
     * The fast path reads m_meta without the lock. The check repeated inside the synchronized
     * block means only the first thread that still finds it null parses the content. A parse that
     * yields null throws IOException, which start, stop and terminate wrap in
     * AgoStateManagementException.
     */
    private AgMetaData getMetaData() throws AmbryException, IOException {
        if (m_meta != null) 
            return m_meta;
        synchronized (this) {
            if (m_meta != null) 
                return m_meta;
            if (m_meta == null) {
                // Reads through the superclass with the server's own session, so no caller session
                // is needed.
                InputStream in = (InputStream) super.getContent (getServer().getSession());
                AgMetaData meta = MetaDataParser.fromStreamNE(in);
                in.close();
                if (meta == null)
                    throw new IOException ("XXX");
                m_meta = meta;
                // New metadata invalidates the loader chain, as in newContent.
                m_warParentLoader = null;
            }
        }
        return m_meta;
    }

    /**
     * Filled from the webbase on first use and reused afterwards.
     */
    private Resource getRootResource() {
        if (m_rootResource != null)
            return m_rootResource;
        AmbryWebbase wb = getWebbase();
        m_rootResource = (Resource)wb.getRootResource();
        return m_rootResource;
    }

    /**
     * Filled from the superclass on first use and reused afterwards.
     */
    public httpd getServer() {
        if (m_server != null) return m_server;
        m_server = super.getServer();
        return m_server;
    }

    /**
     * A level is enabled when the server's agent debug setting is at least that level, e.g.
     * setting 2 enables agentDebug(1) and agentDebug(2) but not agentDebug(3).
     */
    protected boolean agentDebug (int level) {
        return (getServer().getAgentDebug() >= level);
    }

    //  ************************************************************************
    //  ****************** STATE MANAGEMENT INTERFACE **************************
    //  ************************************************************************
    private long startTime = 0;
    /**
     * Lifecycle state shared by every start and stop path. It begins at 3, and stop and terminate
     * leave it at 3 and return at once when they find it there. startChildren sets 0 while
     * working, sets 1 only after a full or WAR start, and returns at once when it finds 1. stop
     * and terminate set 2 while working, so a failure midway leaves 0 or 2 and the next call
     * proceeds.
     */
    private int stateManagementEventType = 3;

    /**
     * Takes metadata from the caller without clearing m_warParentLoader. With warOnly true it
     * starts only the WARs; with false it starts only RARs and EJBs and leaves the state at 0, so
     * a later start still runs.
     */
    public void initResource(AgMetaData meta, boolean warOnly) throws AgoStateManagementException {
        m_meta = meta;
        startChildren(false, warOnly);
    }

    /**
     * Identical to startRecursive.
     */
    public void start()  throws AgoStateManagementException {
        startRecursive();
    }

    public void startRecursive()  throws AgoStateManagementException {
        startChildren(true, false);
    }

    /**
     * Loads metadata, refuses an archive without a deployment version, builds the loaders, then
     * starts RARs, EJBs and WARs in that order, so each layer is running before the layer that
     * loads through it. An unresolved child throws and leaves the state at 0.
     */
    private void startChildren(boolean all, boolean warOnly) throws AgoStateManagementException {
        if (stateManagementEventType == 1)
            return;

        if (agentDebug (2))
            dp ("AgEarResource.startRecursive(): Attempting to start the EAR, " + getURL());

        stateManagementEventType = 0;
        AgMetaData meta = null;
        try {
            meta = getMetaData();

            // A null deployment version prints a message and returns with the state at 0 and no
            // loaders built, so every later start repeats this check.
            String strVer = DeploymentVersion.getDeploymentVersion(m_meta);
            if( null == strVer ) {
                dp("Attention: " + m_meta.getStringValue ("Name") +
                    " was in a 3.7.x or 4.0 Beta version of the application server. " +
                    "This EAR is permanently disabled and must be redeployed if you wish to use it.");
                return;
            }

        } catch (AmbryException ex) {
            throw new AgoStateManagementException(ex, "XXX - Unable to get EAR AgMetaData");
        } catch (IOException ex) {
            throw new AgoStateManagementException(ex, "XXX - Unable to get EAR AgMetaData");
        }
        try {
            AmbryWebbase wb = getWebbase();
            String dbName = wb.getDBName();
            createClassLoaders(dbName, meta);
        } catch (Exception ex) {
            throw new AgoStateManagementException(ex, "XXX - ResourcesRsrc.EAR_CLASS_LOADER_CREATION_FAILED");
        }
        // With all false, warOnly selects exactly one of this block and the WAR block below; with
        // all true both run.
        if (all || (!warOnly)) {
            java.util.List rarResources = getRARResources(meta);
            if (rarResources != null) {
                final int count = rarResources.size();
                for (int i = 0; i < count; i++) {
                    String rarResourceName = (String)rarResources.get(i);
                    AgRARResource rarResource = (AgRARResource)lookupResource(rarResourceName);
                    if (rarResource == null) { 
                        throw new AgoStateManagementException("XXX - Unable to find the RAR resource, " + rarResourceName);
                    }
                    if (agentDebug (2))
                        dp ("AgEarResource.startRecursive(): Attempting to start the RAR, " + rarResourceName);
                    rarResource.startRecursive();
                }
            }
            java.util.List ejbResources = getEJBResources(meta);
            if (ejbResources != null) {
                final int count = ejbResources.size();
                for (int i = 0; i < count; i++) {
                    String ejbResourceName = (String)ejbResources.get(i);
                    AgEjbJarResource ejbResource = (AgEjbJarResource)lookupResource(ejbResourceName);
                    if (ejbResource == null) { 
                        throw new AgoStateManagementException("XXX - Unable to find the EJB JAR resource, " + ejbResourceName);
                    }
                    if (agentDebug (2))
                        dp ("AgEarResource.startRecursive(): Attempting to start the EJB JAR, " + ejbResourceName);
                    ejbResource.startRecursive();
                }
            }
        }
        if (all || warOnly) {
            java.util.List warResources = getWARResources(meta);
            if (warResources != null) {
                final int count = warResources.size();
                for (int i = 0; i < count; i++) {
                    String warResourceName = (String)warResources.get(i);
                    AgWarResource warResource = (AgWarResource)lookupResource(warResourceName);
                    if (warResource == null) { 
                        throw new AgoStateManagementException("XXX - Unable to find the WAR resource, " + warResourceName);
                    }
                    if (agentDebug (2))
                        dp ("AgEarResource.startRecursive(): Attempting to start the WAR, " + warResourceName);
                    warResource.startRecursive();
                }
            }
        }
        startTime = System.currentTimeMillis();
        // A RAR and EJB only start does not set 1, so the WARs can still be started by a later
        // call.
        if (all || warOnly) {
            stateManagementEventType = 1;
        }
        if (agentDebug (2))
            dp ("AgEarResource.startRecursive(): Successfully started the EAR, " + getURL());
    }

    /**
     * Stops WARs first, then EJBs, the reverse of the start order. Unlike start, a child that
     * cannot be found is only logged and the remaining children are still stopped.
     */
    public void stop()  throws AgoStateManagementException {
        if (stateManagementEventType == 3)
            return;

        if (agentDebug (2))
            dp ("AgEarResource.stop(): Attempting to stop the EAR, " + getURL());

        stateManagementEventType = 2;
        AgMetaData meta = null;
        try {
            meta = getMetaData();
        } catch (AmbryException ex) {
            throw new AgoStateManagementException(ex, "XXX - Unable to get EAR AgMetaData");
        } catch (IOException ex) {
            throw new AgoStateManagementException(ex, "XXX - Unable to get EAR AgMetaData");
        }
        java.util.List warResources = getWARResources(meta);
        if (warResources != null) {
            final int count = warResources.size();
            for (int i = 0; i < count; i++) {
                String warResourceName = (String)warResources.get(i);
                AgWarResource warResource = (AgWarResource)lookupResource(warResourceName);
                if (agentDebug (2))
                        dp ("AgEarResource.stop(): Attempting to stop the WAR, " + warResourceName);
                if (warResource == null) { 
                    if (agentDebug(2))
                        dp("XXX - Unable to find the WAR resource, " + warResourceName);
                } else {
                    warResource.stop();
                }
            }
        }
        java.util.List ejbResources = getEJBResources(meta);
        if (ejbResources != null) {
            final int count = ejbResources.size();
            for (int i = 0; i < count; i++) {
                String ejbResourceName = (String)ejbResources.get(i);
                AgEjbJarResource ejbResource = (AgEjbJarResource)lookupResource(ejbResourceName);
                if (agentDebug (2))
                        dp ("AgEarResource.stop(): Attempting to stop the EJB JAR, " + ejbResourceName);
                if (ejbResource == null) { 
                    if (agentDebug(2))
                        dp("XXX - Unable to find the EJB JAR resource, " + ejbResourceName);
                } else {    
                    ejbResource.stop();
                }
            }
        }
        flushContentsCache();
        // The cached name lists are kept here, unlike in terminate, so a later start reuses the
        // same child names.
        stateManagementEventType = 3;
        if (agentDebug (2))
            dp ("AgEarResource.stop(): Successfully stopped the EAR, " + getURL());
    }

    /**
     * Uses the same order and the same handling of missing children as stop, but terminates each
     * child. The name caches it clears are the ones newContent relies on to terminate the previous
     * archive's children.
     */
    public void terminate()  throws AgoStateManagementException {
        if (stateManagementEventType == 3)
            return;

        if (agentDebug (2))
            dp ("AgEarResource.terminate(): Attempting to terminate the EAR, " + getURL());

        stateManagementEventType = 2;
        AgMetaData meta = null;
        try {
            meta = getMetaData();
        } catch (AmbryException ex) {
            throw new AgoStateManagementException(ex, "XXX - Unable to get EAR AgMetaData");
        } catch (IOException ex) {
            throw new AgoStateManagementException(ex, "XXX - Unable to get EAR AgMetaData");
        }
        java.util.List warResources = getWARResources(meta);
        if (warResources != null) {
            final int count = warResources.size();
            for (int i = 0; i < count; i++) {
                String warResourceName = (String)warResources.get(i);
                AgWarResource warResource = (AgWarResource)lookupResource(warResourceName);
                if (agentDebug (2))
                        dp ("AgEarResource.terminate(): Attempting to terminate the WAR, " + warResourceName);
                if (warResource == null) { 
                    if (agentDebug(2))
                        dp("XXX - Unable to find the WAR resource, " + warResourceName);
                } else {
                    warResource.terminate();
                }
            }
        }
        java.util.List ejbResources = getEJBResources(meta);
        if (ejbResources != null) {
            final int count = ejbResources.size();
            for (int i = 0; i < count; i++) {
                String ejbResourceName = (String)ejbResources.get(i);
                AgEjbJarResource ejbResource = (AgEjbJarResource)lookupResource(ejbResourceName);
                if (agentDebug (2))
                        dp ("AgEarResource.terminate(): Attempting to terminate the EJB JAR, " + ejbResourceName);
                if (ejbResource == null) { 
                    if (agentDebug(2))
                        dp("XXX - Unable to find the EJB JAR resource, " + ejbResourceName);
                } else {    
                    ejbResource.terminate();
                }
            }
        }
        flushContentsCache();
        stateManagementEventType = 3;
        // Clearing the name caches makes the next start re-read the WAR, EJB and RAR lists from
        // whatever metadata is current then.
        m_warResourceNames = null;
        m_ejbResourceNames = null;
        m_rarResourceNames = null;
        if (agentDebug (2))
            dp ("AgEarResource.terminate(): Successfully terminated the EAR, " + getURL());
    }
}
