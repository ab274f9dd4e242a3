/*
 * Serves a stored presentation definition as an HTTP resource and builds what a browser client
 * needs to run it: applet tags, download trees and trees of data sources. The parsed presentation
 * and its dataset are cached in two fields, filled lazily from the stored content and cleared by
 * flushCache, which put and delete call. Sub-presentations are named by metadata holding a URL and
 * an optional webbase; they are resolved through lookupURLReference, and several methods recurse
 * through them to gather data sources, jar URLs and download redirects. createDownload builds an
 * AgMetaData tree of data sources, mirrors it as download resources registered under the temp
 * directory, adds class redirects and returns the download's absolute URL. getAppletClass,
 * getAppletTag, getDSORefList and the jar helpers read m_presentation directly, so it must already
 * be loaded, for example through loadAmbryPresentation or getDataSet.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryDataSet;
import com.syrorio.srv.ambry.AmbryDataSource;
import com.syrorio.srv.ambry.AmbryDownload;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryPresentation;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.SilverSession;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class AgPresentationResource extends AgFileResource
{

	/**
	 * Values for the presentationKind argument of getAppletTag; any other value makes it throw an
	 * internal exception carrying that number.
	 */
	public final static int	NormalPresentation	= 0;
	public final static int InlinePresentation  = 1;
	public final static int ArchivePresentation	= 2;

	public int				getAccessType()		{ return 23; };

	/**
	 * Path, resolved against the webbase root, of the temp directory resource under which each
	 * top-level download resource is registered.
	 */
	private final static String g_tempDirectory = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Downloads", "/SilverStream/Downloads/");

	/**
	 * Launcher applet named in the Normal and Archive tag forms; the presentation's own class is
	 * then passed inside the command-line parameter.
	 */
	private final static String g_appletClass	= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.AppletClass", "com.syrorio.rt.application.AgsGeneric");
	private final static String g_archive		= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.ArchiveURL", "SilverClasses.jar");
	private final static String g_cabFile		= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.CabFileURL", "SilverClasses.cab");
	private final static String g_HTMLEdit		= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.HTMLEditURL", "SilverHTML.zip");
	/**
	 * Name of the applet parameter that carries the command line, and the switches placed before
	 * the download URL and the client parameters within it.
	 */
	private final static String g_commandLine	= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.CommandLineParam", "CommandLine");
	private final static String g_downloadSwitch= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.DownloadSwitch", "-d");
	private final static String g_clientParamSwitch	= AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.ClientParamSwitch", "-p");

	/**
	 * Base path inside a webbase for codebases, class file URLs, the beans file and the shared
	 * archives.
	 */
	protected final static String g_classesDir	= AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Classes", "SilverStream/Classes");
	private final static String g_imageLocation	= AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Images", "SilverStream/Objectstore/Images/");
	private final static String g_jarsLoc		= AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Jars", "SilverStream/Classes/Jars/");

	private final static String g_pageClass		= AGC.getStringFromIni("com.syrorio.srv.ambry.ResourceClass.Page", "com.syrorio.srv.resources.AgPageResource");
	private final static String g_invokerLoc	= AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Invoker", "SilverStream/Invoker");

	/**
	 * Row count passed to every AmbryDataSource that createDataSourcesForDataSets builds; the
	 * static block below can replace it.
	 */
	private static int g_fetchAheadRows			= 150;
	private static int g_htmlFetchAheadRows		= 2000;

	/**
	 * Archive paths relative to a webbase; callers turn them into absolute URLs against the
	 * webmaster webbase with getFullURL.
	 */
	private final static String g_SilverClassesZIPURL = g_classesDir + "/" + g_archive;
	private final static String g_SilverClassesCABURL = g_classesDir + "/" + g_cabFile;
	private final static String g_SilverHTMLURL = g_classesDir + "/" + g_HTMLEdit;

	/**
	 * Resolves url against root and narrows the result; a resource of any other type becomes an
	 * AmbryInternalException carrying the url, while a null lookup result passes the cast and is
	 * returned as null.
	 */
	public static AgPresentationResource lookupPresentation(HTTPResource root, String url)
		throws AmbryInternalException
	{
		Resource re = lookupResource(root, url);
		com.syrorio.srv.resources.AgPresentationResource pre = null;
		try
		{
			pre = (com.syrorio.srv.resources.AgPresentationResource)re;
		}
		catch (ClassCastException e)
		{
			throw new AmbryInternalException(e, ResourcesRsrc.getIC(), 222, url, null);
		}
		return pre;
	}

	/**
	 * Same narrowing as lookupPresentation, applied to the configured temp directory path.
	 */
	static TempDirectoryResource lookupTempDirectory(HTTPResource root)
		throws AmbryInternalException
	{
		Resource re = lookupResource(root, g_tempDirectory);
		TempDirectoryResource tempDir = null;
		try
		{
			tempDir = (TempDirectoryResource)re;
		}
		catch (ClassCastException e)
		{
			throw new AmbryInternalException(e, ResourcesRsrc.getIC(), 223, g_tempDirectory, null);
		}
		return tempDir;
	}

	/**
	 * Runs after the field initializers above, so a configured integer overrides the default of
	 * 150; a missing or non-numeric value leaves the default in place.
	 */
	static
	{
		String fetchAheadStr = AGC.getStringFromIni("com.syrorio.srv.ambry.DataSet.fetchAheadRows");
		try
		{
			if (fetchAheadStr != null)
				g_fetchAheadRows = Integer.parseInt(fetchAheadStr);
		}
		catch (NumberFormatException e)
		{
		}
	}

	/**
	 * Dataset taken from m_presentation by getDataSet; null until first requested and again after
	 * flushCache.
	 */
	private AmbryDataSet		m_dataSet;

	/**
	 * Parsed presentation, null until loadAmbryPresentation succeeds or after flushCache.
	 */
	protected AmbryPresentation		m_presentation;

	/**
	 * For a SilverSession the force-logon and access checks run on every call, even when the
	 * presentation is already cached, and each failure is wrapped with its own message id; other
	 * session types skip both checks.
	 */
	protected synchronized void loadAmbryPresentation(AgiSession ap)
		throws AmbryException
	{
		if (ap instanceof SilverSession)
		{
			try
			{
				checkForceLogOn();
			}
			catch (AgForceLogOnException ex)
			{
				throw new AmbryException(ex, ResourcesRsrc.getIC(), 182, null, null);
			}
			try
			{
				if (!accessAllowed(16))
				{
					AccessRightsViolation e = new AccessRightsViolation(null, ResourcesRsrc.getIC(), 14, getURL(), null);
					throw new AmbryException(e, ResourcesRsrc.getIC(), 14, getURL(), null);
				}
			}
			catch (SQLException e)
			{
				throw new AmbryException(e, ResourcesRsrc.getIC(), 19, getURL(), null);
			}
			catch (IOException e)
			{
				throw new AmbryException(e, ResourcesRsrc.getIC(), 18, getURL(), null);
			}
		}
		if (m_presentation == null)
		{
			AmbryWebbase webbase = getWebbase();
			HTTPResource root = (HTTPResource)webbase.getRootResource();
			InputStream iStr = null;
			try
			{
				iStr = getContent(ap);
				// Assigned through a local so the field is only set once init succeeds; if init
				// throws, m_presentation stays null and the next call parses again.
				AmbryPresentation thePresentation = AmbryPresentation.init(webbase, iStr);
				m_presentation = thePresentation;
			}
			finally
			{
				// The stream is closed whether or not parsing succeeded; a close failure thrown
				// here replaces any exception already leaving the try block.
				if (null != iStr) {
					try {
						iStr.close();
						iStr = null;
					} catch (IOException e) {
						throw new AmbryInternalException(e, ResourcesRsrc.getIC(), 232, null, null);
					}
				}
			}
		}
	}

	//
	// Lazy read the dataset on request
	//
	private synchronized AmbryDataSet getDataSet(AgiSession ap)
		throws AmbryException
	{
		// If the presentation has no dataset, m_dataSet stays null, so every later call repeats
		// this branch; validate runs on each call that finds a dataset, cached or new.
		if (m_dataSet == null)
		{
			loadAmbryPresentation(ap);
			AmbryDataSet theDataSet = m_presentation.getDataSet();
			m_dataSet = theDataSet;
		}
		if (m_dataSet != null)
		{
			m_dataSet.validate();
		}
		return m_dataSet;
	}

	boolean hasDataSet(AgiSession ap)
		throws AmbryException
	{
		return (getDataSet(ap) != null);
	}

	/**
	 * True only when a dataset exists and it is not marked as having no initial query.
	 */
	boolean hasInitialQuery(AgiSession ap)
		throws AmbryException
	{
		AmbryDataSet ds = getDataSet(ap);
		return (ds != null && !ds.noInitialQuery());
	}

	//
	// Search for extension data set in the present part of the MetaData  tree
	//
	private static AmbryDataSet findExtensionDataSet(AmbryWebbase webbase, AgMetaData refNode)
		throws AmbryException
	{
		// Looks only at the direct children of refNode and returns a new dataset for the first one
		// typed DATASET; deeper nodes are not searched, and null means none was found.
		AgMetaData candNode = refNode.getFirstChild();
		while (candNode != null)
		{
			String nodeType = candNode.getType();
			if (nodeType != null && nodeType.equals("DATASET") )
			{
				return new AmbryDataSet(webbase, candNode);
			}
			candNode = candNode.getNextMetaData();
		}
		return null;
	}

	/**
	 * Makes the resource path absolute using the request's protocol, host and port; for the
	 * webmaster webbase the database name is added in front, so a resource URL of /d/x in database
	 * Main becomes /Main/d/x.
	 */
	protected String getDownloadURL(AgDownloadResource resource, URL reqURL)
		throws AmbryInternalException
	{
		try
		{
			String resourceURL = resource.getURL();
			AmbryWebbase webbase = getWebbase();
			if (webbase.equals(getWebmaster()))
			{
				resourceURL = '/' + webbase.getDBName() + resourceURL;
			}
			URL url = new URL(reqURL.getProtocol(), reqURL.getHost(), reqURL.getPort(), resourceURL);
			String urlStr = url.toString();
			return urlStr;
		}
		catch(MalformedURLException e)
		{
			throw new AmbryInternalException(e, ResourcesRsrc.getIC(), 224, null, null);
		}
	}

	/**
	 * @param  request request information package
	 * @return String containing the url to the download resource.
	 * @exception AmbryException If error occurs while processing request
	 */
	public synchronized String createDownload(AgRequestParameters request, String queryTerms, String orderByTerms)
		throws AmbryException
	{
		return createDownload(request.getURL(), request.getSession(), queryTerms, orderByTerms);
	}

	/**
	 * The order matters: the data source tree must exist before downloads can mirror it, and the
	 * class redirects are added to the root download resource before its URL is returned.
	 */
	public synchronized String createDownload(URL reqURL, AgiSession ap, String queryTerms, String orderByTerms)
		throws AmbryException
	{
		String urlStr = null;
		AgMetaData dsTree = createDataSources(ap, queryTerms, orderByTerms);
		AgDownloadResource resource = createDownloadsForDataSources(ap, dsTree, null, null);
		if (resource != null)
		{
			createDownloadClassDirectories(ap, reqURL, resource);
			urlStr = getDownloadURL(resource, reqURL);
		}
		return urlStr;
	}

	/**
	 * Mirrors one metadata node and then its children depth-first: each node gets an AmbryDownload
	 * linked under the parent download and an AgDownloadResource registered with a table of its
	 * webbase, download and, for a SilverSession, the session. Returns the resource made for
	 * metaNode, so the outermost call yields the root.
	 */
	protected AgDownloadResource createDownloadsForDataSources(AgiSession ap, AgMetaData metaNode,
		AmbryDownload parentDownload, ContainerResource parent)
		throws AmbryException
	{
		AmbryWebbase webbase = getWebbase();
		String name = (String)metaNode.getProperty("Name");
        AgiDataSource dataSource = (AgiDataSource)metaNode.getProperty("DataSource");
		AmbryDownload download = new AmbryDownload(name, webbase, dataSource, ap);
		if (parentDownload != null)
		{
			parentDownload.addChild(download);
		}
		//
		// create the resource 
		//
		AgDownloadResource resource = new AgDownloadResource();
		Hashtable defs = new Hashtable(11);
		defs.put("webbase", webbase);
		defs.put("download", download);
		if (ap instanceof SilverSession)
		{
			defs.put("session", ap);
		}
		// The root node is registered in the temp directory without a name; every nested node is
		// registered by name under its parent's resource.
		if (parent == null)
		{
			TempDirectoryResource tempDir = lookupTempDirectory((HTTPResource)webbase.getRootResource());
			tempDir.registerResource(resource, defs);
		}
		else
		{
			// The root node built by createDataSourcesForDataSets has no Name property, so this
			// check only ever applies to child nodes, which must carry a non-empty name.
			if (name == null || name.equals(""))
			{
				throw new AmbryException(null, ResourcesRsrc.getIC(), 225, null, null);
			}
			parent.registerResource(name, resource, defs);
		}
		for (AgMetaData child = metaNode.getFirstChild() ; child != null; child = child.getNextMetaData())
		{
			createDownloadsForDataSources(ap, child, download, resource);
		}
		return resource;
	}

	/**
	 * Starts the recursion at this presentation with no name, parent or extension dataset; only
	 * this top level receives the query and order terms.
	 */
	public synchronized AgMetaData createDataSources(AgiSession ap, String queryTerms, String orderByTerms)
		throws AmbryException
	{
		return createDataSourcesForPresentation(ap, null, null, null, queryTerms, orderByTerms);
	}

	/**
	 * Reads the cached presentation's metadata and returns its DSORefList child as found by
	 * findChild.
	 */
	public synchronized AgMetaData getDSORefList()
	{
		AgMetaData m = m_presentation.getMetaData();
		return m.findChild("DSORefList", null, null);
	}

	/**
	 * Combines this presentation's dataset with an extension dataset supplied by the referring
	 * presentation, merging them when both exist, then adds a node for the result and recurses
	 * into each sub-presentation.
	 */
	private synchronized AgMetaData createDataSourcesForPresentation(AgiSession ap, String name,
		AgMetaData parent, AmbryDataSet extensionDataSet, String queryTerms, String orderByTerms)
		throws AmbryException
	{
		//
		// Get the dataset
		//
		AmbryDataSet dataSet = getDataSet(ap);
		if (extensionDataSet != null)
		{
			if (dataSet != null)
			{
				dataSet = AmbryDataSet.mergeDataSets(dataSet, extensionDataSet);
			}
			else
			{
				dataSet = extensionDataSet;
			}
		}
		AgMetaData metaNode = null;
		// A node is made for the root even without a dataset; a nested presentation with no
		// dataset gets one only if it has sub-presentations, via the branch below.
		if (dataSet != null || parent == null)
		{
			metaNode = createDataSourcesForDataSets(ap, name, parent, dataSet, queryTerms, orderByTerms);
		}

		//
        // Generate data sources for each referenced sub-presentation
		//
        Enumeration enumeration = m_presentation.subPresentations();
        while (enumeration.hasMoreElements())
        {
			// Placeholder node with a null dataset so the sub-presentations have a parent to
			// attach to.
			if (metaNode == null)
			{
				metaNode = createDataSourcesForDataSets(ap, name, parent, null, null, null);
			}
            AgMetaData subMeta = (AgMetaData)enumeration.nextElement();
            AgPresentationResource subPresent = lookupURLReference(subMeta);
            // The extension dataset is read from the children of the reference metadata, not from
            // the sub-presentation's own stored definition.
            AmbryDataSet subExtensionDataSet = findExtensionDataSet(subPresent.getWebbase(), subMeta);
            String subName = subMeta.getStringValue("Name");
            subPresent.createDataSourcesForPresentation(ap, subName, metaNode, subExtensionDataSet, null, null);
  		}
		
		return metaNode;
	}

	/**
	 * Builds one metadata node per dataset and recurses into its sub-datasets; the node is named
	 * and attached only when a parent is given, and a data source is created even for a null
	 * dataset.
	 */
	private AgMetaData createDataSourcesForDataSets(AgiSession ap, String name, AgMetaData parent, AmbryDataSet dataSet,
		String queryTerms, String orderByTerms)
		throws AmbryException
	{
		getWebbase();
		AgMetaData metaNode = new AgMetaData();
		if (parent != null)
		{
			metaNode.setProperty("Name", name);
			parent.addChild(metaNode);
		}
		//
		// using the dataset, create a real source
		//
		AmbryDataSource dataSource = new AmbryDataSource(dataSet, ap, queryTerms, orderByTerms, g_fetchAheadRows);
		metaNode.setProperty("DataSource", dataSource);
		//
		// create the sub table references
		//
		if (dataSet != null)
		{
			Enumeration enumeration = dataSet.subDataSets();
			while (enumeration.hasMoreElements())
			{
				AmbryDataSet subDataSet = (AmbryDataSet)enumeration.nextElement();
				String subName = subDataSet.getName();
				// Sub-datasets never receive query or order terms; those apply only to the
				// top-level node.
				createDataSourcesForDataSets(ap, subName, metaNode, subDataSet, null, null);
			}
		}
		return metaNode;
	}

	/**
	 *  Recursively generate file structure for download
	 *
	 *  @exception AmbryException if an error occurs while building the download.
	 */
	public void createDownloadClassDirectories(AgiSession ap, URL reqURL, AgDownloadResource parentDownload)
		throws AmbryException
	{
		// Loads the presentation on demand, since the applet class and the sub-presentation list
		// below both read it.
		if (m_presentation == null)
		{
			loadAmbryPresentation(ap);
		}

        //
        //  Add the applet.
        //
		String appletClassURL =	getAppletClassURL(getAppletClass());
		// Each redirect maps a path inside the download to an absolute server URL; for class
		// sales.Orders the path is the classes directory plus /sales/Orders.class, served from
		// /<database>/ plus that same path.
		String redirURL = getFullURL(reqURL, getWebbase(), appletClassURL);
        parentDownload.addRedirReference(ap, appletClassURL, redirURL);

		//
		//  Add the images.
		//
		String imageDir = g_classesDir + "/Images";
		String imageURL = getFullURL(reqURL, getWebbase(), g_imageLocation);
		parentDownload.addRedirReference(ap, imageDir, imageURL);

		//
        //  Generate class file structure for each reference, including beans.
        //
		addBeansClasses(ap, reqURL, parentDownload);

        // Sub-presentations add their redirects to the same root download resource, so the whole
        // tree shares one file structure.
        Enumeration enumeration = m_presentation.subPresentations();
        while (enumeration.hasMoreElements())
        {
            AgMetaData subMeta = (AgMetaData)enumeration.nextElement();
			AgPresentationResource subPresent = lookupURLReference(subMeta);
            subPresent.createDownloadClassDirectories(ap, reqURL, parentDownload);
        }
	}

	/**
	 * Adds a redirect for the applet's beans file, whose path is built like the class file path
	 * but ends in .beans.
	 */
	private void addBeansClasses(AgiSession ap, URL reqURL, AgDownloadResource parentDownload)
		throws AmbryException
	{
		String ser = g_classesDir + "/" + getAppletClass().replace('.', '/') + ".beans";
		String redirURL = getFullURL(reqURL, getWebbase(), ser);
		parentDownload.addRedirReference(ap, ser, redirURL);
	}

	/**
	 * The Webbase property is optional; without it the URL is resolved against this resource's own
	 * webbase.
	 */
	protected AgPresentationResource lookupURLReference(AgMetaData URLMeta)
	    throws AmbryException
	{
		String subWebbaseName = URLMeta.getStringValue("Webbase", null);
		AmbryWebbase subWebbase = getWebbase();
		if (subWebbaseName != null)
		{
			subWebbase = AgWebbaseMgr.lookup(subWebbaseName);
		}
		HTTPResource subRoot = (HTTPResource)subWebbase.getRootResource();
		String subUrl = URLMeta.getStringValue("URL");
		return lookupPresentation(subRoot, subUrl);
	}

    /**
     * Qualifies Name with PackageName unless the package is null or a single dot; Name Orders with
     * PackageName sales gives sales.Orders.
     */
    public String getAppletClass()
    {
		String appletClass = (String)m_presentation.getProperty("Name");
		String appletPackage = (String)m_presentation.getProperty("PackageName");
		if (appletPackage != null && !appletPackage.equals("."))
			appletClass = appletPackage + "." + appletClass;
		return appletClass;
    }

	/**
	 * Turns a dotted class name into a file path, so sales.Orders becomes the classes directory
	 * followed by /sales/Orders.class.
	 */
	private String getAppletClassURL(String appletClass)
	{
		return g_classesDir + "/" + appletClass.replace('.', '/') + ".class";
	}

	/**
	 * Builds /<database>/<relativeURL> on the request's protocol, host and port; a request URL
	 * without an explicit port gives -1 here, which java.net.URL treats as the protocol default.
	 */
	public static String getFullURL(URL reqURL, AmbryWebbase webbase, String relativeURL)
		throws AmbryInternalException
	{
		String urlStr = null;
		try
		{
			URL url = new URL(reqURL.getProtocol(), reqURL.getHost(), reqURL.getPort(), "/" + webbase.getDBName() + '/' + relativeURL);
			urlStr = url.toString();
			return urlStr;
		}
		catch(MalformedURLException e)
		{
			throw new AmbryInternalException(e, ResourcesRsrc.getIC(), 226, null, null);
		}
	}

    /**
     * Explicit width and height override the stored Bounds, whose third and fourth elements give
     * the defaults; with Bounds {0,0,400,300}, width null, height 50% and no align the result is
     * width=400 height=50%.
     */
    private String getAppletBounds(String width, String height, String align)
		throws AmbryInternalException
    {
        int[] appletBounds = (int[])m_presentation.getIntArrayValue("Bounds");
		if( appletBounds == null ) {
			throw new AmbryInternalException(null, ResourcesRsrc.getIC(), 227, null, null);
		}
		StringBuffer buf = new StringBuffer(32);
		buf.append("width=");
		if (width != null)
		{
			buf.append(width);
		}
		else
		{
			buf.append(appletBounds[2]);
		}
		buf.append(" height=");
		if (height != null)
		{
			buf.append(height);
		}
		else
		{
			buf.append(appletBounds[3]);
		}
		if (align != null)
		{
			buf.append(" align=");
			buf.append(align);
		}
        return buf.toString();
    }

    /**
     * Joins the collected jar URLs with single spaces, returning null rather than an empty string
     * when there are none; callers swap the spaces for commas.
     */
    private String getJARFileURLs(URL reqURL)
		throws AmbryException
    {
        Vector jars = new Vector();
        addJars(reqURL, jars);

		if (jars.size() > 0)
        {
            StringBuffer buff = new StringBuffer();
            boolean first = true;
            Enumeration e = jars.elements();
            while (e.hasMoreElements())
            {
                String jarURL = (String)e.nextElement();
                if (!first)
                {
                    buff.append(" ");
                }
                first = false;
                buff.append(jarURL);
            }
            return buff.toString();
        }

		return null;
    }

    /**
     * Adds this presentation's JarFiles and then UsesJars entries before recursing into
     * sub-presentations; all levels share one vector, so a jar listed twice appears once, at its
     * first position.
     */
    private void addJars(URL reqURL, Vector jars)
		throws AmbryException
	{
		//
		// add jar files referenced in property directly
		//
		addJars(m_presentation.getStringArrayValue("JarFiles" ), reqURL, jars);
		//
		// add jar files referenced in property directly
		//
		addJars(m_presentation.getStringArrayValue("UsesJars" ), reqURL, jars);
        //
        //  Walk properties for each reference
        //
        Enumeration enumeration = m_presentation.subPresentations();
        while (enumeration.hasMoreElements())
        {
            AgMetaData subMeta = (AgMetaData)enumeration.nextElement();
			AgPresentationResource subPresent = lookupURLReference(subMeta);
            subPresent.addJars(reqURL, jars);
        }
	}

	/**
	 * An entry may start with a webbase name and a colon, split at the first colon, so
	 * Other:lib.jar is served from webbase Other; null or empty entries are skipped and duplicates
	 * are dropped by comparing full URLs.
	 */
	private void addJars(String[] j, URL reqURL, Vector jars)
		throws AmbryException
	{
		if (j != null)
		{
			for( int i = 0 ; i < j.length; i++ )
			{
				String jarName = j[i];
				if (jarName != null && jarName.length() != 0)
				{
					AmbryWebbase webbase = getWebbase();
					int idx;
					if ((idx = jarName.indexOf(':')) != -1)
					{
						String webbaseName = jarName.substring(0, idx);
						webbase = AgWebbaseMgr.lookup(webbaseName);
						jarName = jarName.substring(idx + 1);
					}
					String fullURL = getFullURL(reqURL, webbase, g_jarsLoc + jarName);
					if (!jars.contains(fullURL))
					{
						jars.addElement(fullURL);
					}
				}
			}
		}
	}

	/**
	 * English needs no extra resources jar and yields null; any other language gets a jar in the
	 * webmaster's classes directory named with the language code, such as one ending in _fr.jar.
	 */
	private String getResourcesJarName(URL reqURL, Locale locale)
		throws AmbryException
	{
		String lang = locale.getLanguage();
		if (lang.equalsIgnoreCase("en"))
		{
			return null;
		}
		else
		{
			return getFullURL(reqURL, getWebmaster(), g_classesDir + "/" + "SilverResources_" + lang + ".jar");
		}
	}

	/**
	 * ARCHIVE and HTMLEDIT are always present; RESOURCES and JARS are added only when they exist,
	 * with JARS comma-separated, and CABBASE only when at least one of those two was added.
	 */
	public Hashtable getAppletTagInfo(URL reqURL, AgiSession ap)
		throws AmbryException
	{
		Hashtable ht = new Hashtable();
		ht.put( "ARCHIVE", getFullURL(reqURL, getWebmaster(), g_SilverClassesZIPURL));
		ht.put( "HTMLEDIT", getFullURL(reqURL, getWebmaster(), g_SilverHTMLURL));
		String resources = getResourcesJarName(reqURL, ap.getLocale());
		if (resources != null)
		{
			ht.put( "RESOURCES", resources);
		}
		String jars = getJARFileURLs(reqURL);
		if (jars != null)
		{
			ht.put( "JARS", jars.replace(' ', ','));
		}
		if (resources != null | jars != null)
		{
			ht.put( "CABBASE", getFullURL(reqURL, getWebmaster(), g_SilverClassesCABURL));
		}
		return ht;
	}

	/**
	 * Returns a pair: the complete archive attribute and a Boolean that is TRUE only if a
	 * resources jar or presentation jars were appended; an English client with no jars gets only
	 * the main archive and FALSE.
	 */
	private Object[] getAppletArchives(URL reqURL, AgiSession ap)
		throws AmbryException
	{
		Object[] o = new Object[2];
		Boolean needArchives = Boolean.FALSE;
		StringBuffer buff = new StringBuffer( "archive=\"" );
		buff.append( getFullURL(reqURL, getWebmaster(), g_SilverClassesZIPURL));
		String resources = getResourcesJarName(reqURL, ap.getLocale());
		if (resources != null)
		{
			buff.append( "," );
			buff.append( resources );
			needArchives = Boolean.TRUE;
		}
		String jars = getJARFileURLs(reqURL);
		if (jars != null)
		{
			buff.append( "," );
			buff.append( jars.replace(' ', ',') );
			needArchives = Boolean.TRUE;
		}
		buff.append( "\"" );
		o[0] = buff.toString();
		o[1] = needArchives;
		return o;
	}

	public String getAppletTag(AgRequestParameters request, String downloadURL, String clientParams,
		String width, String height, String align, String arg, int presentationKind)
		throws AmbryException
	{
		AgiSession ap = request.getSession();
		URL reqURL = request.getURL();
		return getAppletTag(reqURL, ap, downloadURL, clientParams, width, height, align, arg, presentationKind);
	}

	/**
	 * The codebase lies under the download URL when one is given and is otherwise relative to the
	 * page; the applet class is read before the null check, so the presentation must already be
	 * loaded.
	 */
	public String getAppletTag(URL reqURL, AgiSession ap, String downloadURL,
		String clientParams,
		String width, String height, String align, String arg, int presentationKind)
		throws AmbryException
	{
		String appletClass = getAppletClass();
		String codeBase = null;
		if (downloadURL != null)
		{
			codeBase = downloadURL + "/" + g_classesDir;
		}
		else
		{
			codeBase = "../../" + g_classesDir;
		}
		if (appletClass == null)
		{
			throw new AmbryInternalException(null, ResourcesRsrc.getIC(), 228, null, null);
		}
		StringBuffer result;
		if (presentationKind == NormalPresentation)
		{
			result = new StringBuffer(
				"<applet code=\"" + g_appletClass + "\" codebase=\"" + codeBase + "\" " +
				getAppletBounds(width, height, align) +
				"><param name=\"" + g_commandLine + "\" value=\"" + appletClass
			);
			if (downloadURL != null)
			{
				result.append(" " + g_downloadSwitch + " " + downloadURL);
			}
			if (clientParams != null)
			{
				result.append(" " + g_clientParamSwitch + " " + clientParams);
			}
			result.append("\"");
			if (arg != null)
			{
				result.append(" ");
				result.append(arg);
			}
			result.append("></applet>");
		}
		else if (presentationKind == InlinePresentation)
		{
			result = new StringBuffer(
				"<applet code=\"" + appletClass + ".class\" codebase=\"" + codeBase + "\" " +
				getAppletBounds(width, height, align) +
				">"
			);
			if (downloadURL != null || arg != null)
			{
				result.append("<param");
				if (downloadURL != null)
				{
					result.append(" name=\"downloadURL\" value=\"");
					result.append(downloadURL);
					result.append("\"");
				}
				if (arg != null)
				{
					result.append(" ");
					result.append(arg);
				}
				result.append(">");
			}
			if (clientParams != null)
			{
				result.append("<param name=\"" + g_commandLine + "\" value=\"" + g_clientParamSwitch + " " + clientParams + "\">");
			}
			result.append("</applet>");
		}
		else if (presentationKind == ArchivePresentation)
		{
			Object[] o = getAppletArchives(reqURL, ap);
			String archives = (String)o[0];
			boolean usesJavaBeans = ((Boolean)o[1]).booleanValue();
			result = new StringBuffer(
				"<applet code=\"" + g_appletClass + "\" codebase=\"" + codeBase + "\" " +
				archives + " " +
				getAppletBounds(width, height, align) +
				">\n"
			);
			if (!usesJavaBeans)
			{
				String cabFile = getFullURL(reqURL, getWebmaster(), g_SilverClassesCABURL);
				result.append("<param name=\"cabbase\" value=\"" + cabFile + "\">\n");
			}
			result.append("<param name=\"" + g_commandLine + "\" value=\"" + appletClass);
			if (downloadURL != null)
			{
				result.append(" " + g_downloadSwitch + " " + downloadURL);
			}
			if (clientParams != null)
			{
				result.append(" " + g_clientParamSwitch + " " + clientParams);
			}
			result.append("\">\n");
			if (arg != null)
			{
				result.append(arg);
			}
			result.append("</applet>");
		}
		else
		{
			throw new AmbryInternalException(null, ResourcesRsrc.getIC(), 233, Integer.toString(presentationKind), null);
		}

		return result.toString();
	}

	/**
	 * Dropping both caches makes the next access parse the stored content again.
	 */
	protected void flushCache()
	{
		m_dataSet = null;
		m_presentation = null;
	}

	/**
	 * Builds newline-separated lines; in run mode with no download URL, class a.B, Bounds width
	 * 400 and height 300 and no jars, the result is an empty line, then a.B, 400, 300, an empty
	 * jars line and three newlines. accessMode must not be null.
	 */
	public String createTestReply(URL reqURL, AgiSession ap, String accessMode, String downloadURL)
		throws AmbryException
	{
		String replyString;
		String crlf =  "\n";
		replyString = (downloadURL==null?"":downloadURL);
		if( accessMode.equals(g_accessModeRun) )
		{
			String appletClass = getAppletClass();
			int[] appletBounds = (int[])m_presentation.getProperty("Bounds");
			if( appletClass == null || appletBounds == null )
			{
				throw new AmbryInternalException(null, ResourcesRsrc.getIC(), 229, null, null);
			}
			replyString += crlf + appletClass + crlf + appletBounds[2] + crlf + appletBounds[3] + crlf;
			String jars = getJARFileURLs(reqURL);
			if( jars != null )
			{
				replyString += jars + crlf;
			}
			else
			{
				replyString += crlf;
			}
		}
		else
		{
			replyString += crlf;
		}
		replyString += crlf + crlf;
		return replyString;
	}

	public synchronized Reply get(Request request)
		throws HTTPException
	{
		//
		// Send back the data source as a text or xml file
		//
		Reply reply = null;
		InputStream in = null;
		try
		{
			// Associated class info, when the superclass finds any, is returned without the logon
			// or security checks below.
			reply = getAssociatedClassInfo(request);
			if (reply == null)
			{
				checkForceLogOn();
				checkSecurityHttp(request, 1);
				String accessMode;
				AgRequestParameters agrequest = processRequestParameters(request);
				// A missing access mode is treated as XML; text and XML modes render the metadata
				// of the stored content, while design and binary return the stored file itself.
				if ((accessMode = agrequest.getValue(g_accessMode)) == null ||
					accessMode.equals(g_accessModeText) || accessMode.equals(g_accessModeXML))
				{
					if (accessMode == null)
					{
						accessMode = g_accessModeXML;
					}
					in = getContent(agrequest.getSession());
					try
					{
						reply = getMetaDataText(request, in, accessMode);
					}
					finally
					{
						// Closed even when rendering fails, since the stream is opened before this
						// inner try.
						in.close();
					}
				}
				//
				//  design and binary access return the stored file
				//
				else if (accessMode.equals(g_accessModeDesign)
					|| accessMode.equals(g_accessModeBinary))
				{
					checkDesignPort(request);
					reply = super.get(request);
				}
				else
				{
					handleException(request, 400, ResourcesRsrc.getIC(), 215, accessMode, null, -1, null, null, null);
				}
			}
		}
		catch (AccessRightsViolation arv)
		{
			handleException( request, 403, ResourcesRsrc.getIC(), 216, null, null, 217, null, null, arv);
		}
		catch (AmbryException e)
		{
			// A forced logon wrapped inside an AmbryException is rethrown unwrapped so the HTTP
			// layer can handle it as a logon request instead of a server error.
			if(e.m_parent != null && e.m_parent instanceof AgForceLogOnException) {
				throw (AgForceLogOnException)e.m_parent;
			}
			handleException( request, 500, ResourcesRsrc.getIC(), 218, getURL(), null, -1, null, null, e);
		}
		catch (IOException e)
		{
			handleException( request, 500, ResourcesRsrc.getIC(), 220, null, null, -1, null, null, e);
		}
		// Every reply carries the resource's last modification time, formatted by
		// HttpFactory.makeDate.
		reply.setHeaderValue(Reply.H_LAST_MODIFIED, HttpFactory.makeDate(getLastModified())); 
		return reply;
	}

	/**
	 * The design port check runs before the cache is flushed, so a rejected request leaves the
	 * cached presentation intact; flushing before the store changes makes later reads parse the
	 * new content.
	 */
	public synchronized Reply put(Request request)
		throws HTTPException, ClientException
	{
		checkDesignPort(request);
		flushCache();
		return super.put(request);
	}

	public synchronized Reply delete(Request request)
		throws HTTPException, ClientException
	{
		checkDesignPort(request);
		flushCache();
		return super.delete(request);
	}

	/**
	 * Returns the cached presentation as is, which is null until it has been loaded.
	 */
	public AmbryPresentation getPresentation()
	{
		return m_presentation;
	}
}
