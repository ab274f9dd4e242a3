/*
 * Keeps a per-session cache of page objects, keyed by URL path with any query or fragment removed,
 * and builds missing pages from dynamic page resources looked up under the web root taken at
 * construction. When a cached page's class loader reports itself dirty, every cached page is
 * destroyed and the cache is emptied, so the next request builds fresh pages. The larger part
 * turns a presentation reference into HTML that embeds an applet. It resolves and access-checks
 * the presentation resource and can take query, order-by and parameters from the request. It then
 * assembles archive, bounds, codebase and command-line text and picks one of three tag forms from
 * the plug-in flag and the user agent. It also answers user and group questions about the session
 * principal and hands data source work to the page resource or the named database.
 */
package com.syrorio.srv.page;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.shr.page.AgiPageManager;
import com.syrorio.shr.page.AgpPage;
import com.syrorio.shr.page.AgpPresentation;
import com.syrorio.shr.page.PageRsrc;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryPresentation;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.resources.AgDynamicPageResource;
import com.syrorio.srv.resources.AgPresentationResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.resources.ResourcesRsrc;
import com.syrorio.srv.security.AgUser;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Responsible for creating and maintaining instances of AgpPage
 * for a given AgiSession
 */
public class AgpPageManager implements AgiPageManager
{

    /**
     * Read once when the class loads, with the default used when the ini entry is absent; it
     * becomes the code value of every generated tag, while the presentation's own class travels
     * inside the command-line parameter.
     */
    static private final String g_appletClass =
        AGC.getStringFromIni(
            "com.syrorio.srv.ambry.Applet.AppletClass",
            "com.syrorio.rt.application.AgsGeneric");

    /**
     * Name of the param element, or of the embed attribute, that carries the value built by
     * getCommandLineValue.
     */
    static private final String g_commandLine =
        AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.CommandLineParam", "CommandLine");

    /**
     * Switch placed before the download URL in the command-line value.
     */
    static private final String g_downloadSwitch =
        AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.DownloadSwitch", "-d");

    /**
     * Switch placed before the client parameters in the command-line value.
     */
    static private final String g_clientParamSwitch =
        AGC.getStringFromIni("com.syrorio.srv.ambry.Applet.ClientParamSwitch", "-p");

    /**
     * Joined either to the download URL or to a relative "../../" prefix to form the applet
     * codebase.
     */
    static protected final String g_classesDir =
        AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Classes", "SilverStream/Classes");

    static private final String g_imageLocation =
        AGC.getStringFromIni(
            "com.syrorio.srv.ambry.Location.Images",
            "SilverStream/Objectstore/Images/");


    static private final String g_defTemplatePage =
        AGC.getStringFromIni(
            "com.syrorio.srv.ambry.Location.DefaultTemplatePage",
            "_template_.html");


    static protected final String g_pagesLoc =
        AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Pages", "SilverStream/Pages/");

    static private final String g_jarsLoc =
        AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Jars", "SilverStream/Classes/Jars/");


    static private final String g_pageClass =
        AGC.getStringFromIni(
            "com.syrorio.srv.ambry.ResourceClass.Page",
            "com.syrorio.srv.resources.AgPageResource");


    /**
     * Request parameter names consulted only when the page is in URL query mode and the
     * presentation left the matching setting null.
     */
    static private final String g_query_term =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.QueryParam", "query");

    static private final String g_orderBy_term =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.OrderByParam", "order-by");

    static private final String g_param_term =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.ClientParam", "parameters");





    /**
     * Maps a stripped URL path to its page; stays null until the first addPage, so every reader
     * checks for null first.
     */
    private transient java.util.Hashtable m_pageTable;

    // This is the session that this page manager is used in
    private transient AgiSession m_session;
    /**
     * Root of the resource tree; every lookup in getResource is resolved relative to it.
     */
    private transient HTTPResource m_root;

    //----------------------------------------------------------------------
    //           ----------   Control   ----------
    //----------------------------------------------------------------------

    public AgpPageManager(AgiSession session)
    {
        m_session = session;
        // The root is taken once, so all later lookups by this manager use the root that existed
        // at construction.
        m_root =
            (HTTPResource) AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
    }


    public com.syrorio.srv.api.AgiSession getSession()
    {
        return m_session;
    }


    //----------------------------------------------------------------------
    //           ----------   Page control   ----------
    //----------------------------------------------------------------------

    //--- private ---//

    private AgpPage getPage(String serverRelativeUrl)
    {
        AgpPage page = null;

        if (m_pageTable != null)
        {
            // Keys are stripped, so "p?a=1" and "p?a=2" resolve to the same cached page.
            page = (AgpPage) m_pageTable.get(stripParamsFromURL(serverRelativeUrl));

            if (page != null)
            {
                AgoBaseClassLoader loader = (AgoBaseClassLoader) page
                    .getClass()
                    .getClassLoader();
                // A dirty loader means the page's classes are stale. reset destroys all cached
                // pages, this one included, and returns null so the caller builds a new instance.
                if (loader.isDirty())
                {
                    page = null;
                    //reset entire page table
                    reset();
                }
            }

        }

        return page;
    }


    private void addPage(String serverRelativeUrl, AgpPage page)
    {
        if (m_pageTable == null)
        {
            m_pageTable = new java.util.Hashtable();
        }

        String path = stripParamsFromURL(serverRelativeUrl);
        // A page already stored under the same path is replaced without being destroyed.
        m_pageTable.put(path, page);
    }

    private String stripParamsFromURL(String serverRelativeUrl)
    {
        // Cuts at whichever of '?' or '#' comes first. For "a/b?x=1#f" the indexes are 3 and 7,
        // min is 3, giving "a/b". For "a/b#f" min is -1, so max 3 is used. When both are -1 the
        // URL is returned unchanged.
        int qmark = serverRelativeUrl.indexOf('?');
        int pound = serverRelativeUrl.indexOf('#');

        int max = Math.max(qmark, pound);
        int min = Math.min(qmark, pound);

        // When only one marker exists, min is -1 and max holds the real index.
        int index = (min == -1 ? max : min);

        String ans;
        if (index != -1)
        {
            ans = serverRelativeUrl.substring(0, index);
        } else
        {
            ans = serverRelativeUrl;
        }

        return ans;
    }


    //--- public ---//

    public AgpPage getSessionManagedPage(String serverRelativeUrl) throws AgoApiException
    {
        AgpPage page = getPage(serverRelativeUrl);

        if (page == null)
        {
            // Goes through the resource overload, which checks the cache again under the
            // resource's own URL and stores the new page. The cast fails if the URL names a
            // resource that is not a dynamic page.
            page = getSessionManagedPage((AgDynamicPageResource) getResource(serverRelativeUrl));
        }

        return page;
    }


    public void removeSessionManagedPage(String serverRelativeUrl) throws AgoApiException
    {
        String path = stripParamsFromURL(serverRelativeUrl);

        // Removal only drops the cache entry; unlike reset, it does not call reallyDestroy on the
        // page.
        if (m_pageTable != null && m_pageTable.containsKey(path))
        {
            m_pageTable.remove(path);
        }
    }

    public AgpPage getSessionManagedPage(AgDynamicPageResource resource)
        throws AgoApiException
    {

        String serverRelativeUrl = resource.getURL();
        // The cache key comes from the resource's URL, not from any URL the caller started with.
        AgpPage page = getPage(serverRelativeUrl);

        if (page == null)
        {
            // The true flag marks a session-managed instance. A null result is not cached, so the
            // next call tries to build it again.
            page = resource.newPageInstance(this, serverRelativeUrl, true);
            if (page != null)
            {
                addPage(serverRelativeUrl, page);
            }
        }

        return page;
    }


    public AgpPage newSubPage(String serverRelativeUrl) throws AgoApiException
    {
        // Sub-pages are built with the false flag and never cached, so each call yields a new
        // instance.
        return ((AgDynamicPageResource) getResource(serverRelativeUrl)).newPageInstance(this, serverRelativeUrl, false);
    }



    //----------------------------------------------------------------------
    //           ----------   Accessors   ----------
    //----------------------------------------------------------------------

    public Resource getResource(String serverRelativeUrl) throws AgoApiException
    {
        try
        {
            return HTTPResource.lookupResource(m_root, serverRelativeUrl);
        } catch (AmbryInternalException hex)
        {
            // Lookup failures inside the resource tree reach callers only as an unrecoverable
            // system exception.
            throw new AgoUnrecoverableSystemException(hex, null);
        }
    }



    //----------------------------------------------------------------------
    //           ----------   From: AgPage   ----------
    //----------------------------------------------------------------------
    public void createDataSources(AgpPage page, String query, String orderby)
        throws AgoException
    {
        // The page's resource data must be a dynamic page resource. Data sources are built for
        // this session with the given query and order-by before the page is initialised as a main
        // page with them.
        AgDynamicPageResource resource = (AgDynamicPageResource) page.getResourceData();
        AgMetaData ds = resource.createDataSources(m_session, query, orderby);
        page.initAsMainPage(ds);
    }


    public Serializable invokeDataSourceObject(String dbname, String name, Serializable param)
        throws AgoUnrecoverableSystemException, IOException
    {
        AgiServer serv = m_session.getAgiServer();
        // The database is found by name on the session's server, and the call is forwarded to it
        // unchanged.
        AgiDatabase db = serv.getDatabase(dbname);
        return db.invokeDataSourceObject(name, param);
    }



    //----------------------------------------------------------------------
    //           ----------   From: AgpApplet  ----------
    //----------------------------------------------------------------------
    public String getPresentationAppletTag(AgpPresentation presentation)
        throws AgoException
    {

        AgoEditBuffer eb;
        {
           eb = new AgoEditBuffer();
        }

        AgpPage page = presentation.getPage();
        AgoHttpRequestEvent hreq = (AgoHttpRequestEvent) page.getCurrentRequest();
        URL reqURL = hreq.getURL();

        // Build the absolute pathname of the presentation.
        String dbName = presentation.getDatabase();
        // A presentation without its own database uses the page's database. For database "Sales"
        // and SRC "Pres1", src is "Sales/Pres1".
        if (dbName == null)
            dbName = page.getDatabase();
        String src = dbName + "/" + presentation.getSRC();

        AgPresentationResource presentation_rsrc =
            (AgPresentationResource) getResource(src);


        // The forced log-on check runs before the access test, so it applies even when access
        // would later be refused.
        presentation_rsrc.checkForceLogOn();

        try {
            // A false result raises an access-rights violation. SQL and I/O failures during the
            // check become AgoExceptions with their own message numbers, each naming src.
            if (presentation_rsrc.accessAllowed(16) == false) {
                AccessRightsViolation ex =
                new AccessRightsViolation(
                    ResourcesRsrc.getIC().buildMessage(
                            14,
                            m_session.getLocale(),
                            src,
                            null)
                                        );
                throw ex;
            }

        }
        catch (SQLException e) {
            AgoException ex =
            new AgoException(
                ResourcesRsrc.getIC().buildMessage(
                        19,
                        m_session.getLocale(),
                        src,
                        null)
                        );
            throw ex;
        }
        catch (IOException e) {
            AgoException ex =
            new AgoException(
                            ResourcesRsrc.getIC().buildMessage(
                            18,
                            m_session.getLocale(),
                            src,
                            null));
            throw ex;

        }


        String queryString = presentation.getQuery();
        String orderbyString = presentation.getOrderBy();
        String paramsString = presentation.getParams();

        // If URLQuery is enabled for this page, then
        // we will attempt to extract the query, order-by and
        // parameter settings from the URL for anything not
        // explicitly set on the presentation.
        //
        if (page.getUrlQueryMode() == true)
        {
            // Values set on the presentation win; a request parameter is read only for a setting
            // that is still null.
            Object o = null;

            if (queryString == null)
            {
                o = hreq.getParameterAsObject(g_query_term);
                if (o != null)
                {
                    // A multi-valued parameter contributes its first value; any other type leaves
                    // the setting null.
                    if (o instanceof String)
                        queryString = (String) o;
                    else if (o instanceof String[])
                        queryString = ((String[]) o)[0];
                }
            }

            if (orderbyString == null)
            {
                o = hreq.getParameterAsObject(g_orderBy_term);
                if (o != null)
                {
                    if (o instanceof String)
                        orderbyString = (String) o;
                    else if (o instanceof String[])
                        orderbyString = ((String[]) o)[0];
                }
            }

            if (paramsString == null)
            {
                o = hreq.getParameterAsObject(g_param_term);
                if (o != null)
                {
                    if (o instanceof String)
                        paramsString = (String) o;
                    else if (o instanceof String[])
                        paramsString = ((String[]) o)[0];
                }
            }
        }


        // May be null. In that case the codebase becomes relative and the command line gets no
        // download switch.
        String downloadURL =
            presentation_rsrc.createDownload(
                reqURL,
                m_session,
                queryString,
                orderbyString
                                            );


        AmbryPresentation ambryPresentation = presentation_rsrc.getPresentation();

        // Get the appletTag info into ht.
        // ht is read with the following keys:
        // "ARCHIVE"    jar files (comma separated)
        // "JARS"       The jars referenced in the JarFile header of
        //                  <presentationname>.java
        // HTMLEDIT     HTMLEdit classes.
        // RESOURCES    Resources Jar file.
        // CABFILE      Cab file.
        Hashtable ht = presentation_rsrc.getAppletTagInfo(reqURL, m_session);

        // Build the ARCHIVE tag
        AgoEditBuffer ebArchive;
        {
            ebArchive = new AgoEditBuffer();
        }
        // ARCHIVE always leads; the other entries follow, each with ", " before it. With ARCHIVE
        // "a.jar", RESOURCES "r.jar" and JARS "j.jar", the result is "a.jar, r.jar, j.jar".
        ebArchive.append((String) ht.get("ARCHIVE"));

        String resourceJarName = (String) ht.get("RESOURCES");
        if (resourceJarName != null)
        {
            ebArchive.append(", ");
            ebArchive.append(resourceJarName);
        }

        //The jars referenced in the JarFile header of
        //         <presentationname>.java
        String jarList = (String) ht.get("JARS");
        if (jarList != null)
        {
            ebArchive.append(", ");
            ebArchive.append(jarList);
        }

        // HTMLEDIT classes are added only when the presentation asks for them, after any resource
        // and JarFile jars.
        if (presentation.getIncludeHTMLEdit() == true)
        {
            ebArchive.append(", ");
            ebArchive.append((String) ht.get("HTMLEDIT"));
        }

        String archiveString = ebArchive.toString();

        // End Build the ARCHIVE tag

        AgoEditBuffer ebBounds;
        {
            ebBounds = new AgoEditBuffer();
        }
        // Width and height come from the presentation when set, otherwise from the stored bounds.
        putAppletBounds(ebBounds, ambryPresentation, presentation);
        String boundsString = ebBounds.toString();

        ///////////////////////
        //  Prepare for Templates
        ///////////////////////

        String cabFile = (String) ht.get("CABFILE");

        // True when either a resource jar or a JarFile jar list is present.
        boolean usesJavaBeans =
            ((resourceJarName != null) || (jarList != null) ? true : false);

        String codeBase = null;
        if (downloadURL != null)
        {
            codeBase = downloadURL + "/" + g_classesDir;
        } else
        {
            codeBase = "../../" + g_classesDir;
        }

        // The presentation's own class name goes only into the command-line value, after which the
        // download and parameter switches follow.
        String appletClass = getAppletClass(ambryPresentation);

        String commandLineValue =
            getCommandLineValue(appletClass, downloadURL, paramsString);


        //for arg parameters
        String arg = presentation.getArg();


        String userAgent = page.getUserAgent();
        String tag = null;

        // Without the plug-in flag the plain applet form is always used. With it, a null agent or
        // an unmatched agent also gets the applet form. The MSIE test runs before the Mozilla
        // test, so an agent string holding both tokens gets the object form.
        if (presentation.getUsePlugIn() == true)
        {
            if (userAgent == null)
            {
                tag =
                    getAppletTag(
                        archiveString, //archive
                        usesJavaBeans, //Java beans
                        codeBase, //codeBase
                        cabFile, // cabFile
                        boundsString, // Bounds
                        commandLineValue,
                        arg);
            } else if (userAgent.indexOf("MSIE") != -1)
            {
                tag =
                    getActivatorObjectTag(
                        archiveString, //archive
                        usesJavaBeans, //Java beans
                        codeBase, //codeBase
                        boundsString, // Bounds
                        commandLineValue,
                        arg);
            } else if (userAgent.indexOf("Mozilla") != -1)
            {
                tag =
                    getActivatorEmbedTag(
                        archiveString, //archive
                        usesJavaBeans, //Java beans
                        codeBase, //codeBase
                        boundsString, // Bounds
                        commandLineValue);
            } else
            {
                tag =
                    getAppletTag(
                        archiveString, //archive
                        usesJavaBeans, //Java beans
                        codeBase, //codeBase
                        cabFile, // cabFile
                        boundsString, // Bounds
                        commandLineValue,
                        arg);
            }
        } else
        {
            tag =
                getAppletTag(
                    archiveString, //archive
                    usesJavaBeans, //Java beans
                    codeBase, //codeBase
                    cabFile, // cabFile
                    boundsString, // Bounds
                    commandLineValue,
                    arg);
        }



        return tag;
    }


    private String getAppletTag(
        String archiveString,
        boolean usesJavaBeans,
        String codeBase,
        String cabFile,
        String boundsString,
        String commandLineValue,
        String arg)
    {
        AgoEditBuffer eb;
        {
            // The result has the form <applet code codebase archive bounds>, then params, then the
            // closing tag. Values are inserted as given, with no escaping.
            eb = new AgoEditBuffer("<applet");
        }

        eb.append(" code=\"");
        eb.append(g_appletClass);
        eb.append("\" codebase=\"");
        eb.append(codeBase);
        eb.append("\" archive=\"");
        eb.append(archiveString);
        eb.append("\"");
        eb.append(boundsString);
        eb.append(">\n");

        // The cabbase param appears only when the applet tag info supplied a cab file.
        if (cabFile != null)
        {
            eb.append(getParamTag("cabbase", cabFile, null));
        }

        eb.append(getParamTag(g_commandLine, commandLineValue, null));

        if( arg != null )
        {
            // The arg text is appended raw, after the params and before the closing tag.
            eb.append(arg);
        }        

        eb.append("\n</applet>\n");

        return eb.toString();
    }


    private static String getAppletClass(AmbryPresentation presentation)
    {
        // A PackageName of null or "." leaves the bare name. Name "Pres" with package "app.ui"
        // gives "app.ui.Pres".
        String appletClass = (String) presentation.getProperty("Name");
        String appletPackage = (String) presentation.getProperty("PackageName");
        if (appletPackage != null && !appletPackage.equals("."))
        {
            appletClass = appletPackage + "." + appletClass;
        }
        return appletClass;
    }

    private String getActivatorObjectTag(
        String archiveString,
        boolean usesJavaBeans,
        String codeBase,
        String boundsString,
        String commandLineValue,
        String arg)
    {
        AgoEditBuffer eb;
        {
            eb = new AgoEditBuffer();
        }
        // Opening text, type value and closing text come from page resource strings. Code,
        // codebase, archive and command line are passed as param elements, not as attributes.
        eb.reset(PageRsrc.getString(10));
        eb.append(boundsString);
        eb.append(">\n");

        eb.append(getParamTag("code", g_appletClass, null));
        eb.append(getParamTag("codebase", codeBase));
        eb.append(getParamTag("type", PageRsrc.getString(11)));
        eb.append(getParamTag("archive", archiveString));
        eb.append(getParamTag(g_commandLine, commandLineValue, null));
        
        if( arg != null )
            eb.append(arg);

        eb.append(PageRsrc.getString(12));

        return eb.toString();
    }

    private String getActivatorEmbedTag(
        String archiveString,
        boolean usesJavaBeans,
        String codeBase,
        String boundsString,
        String commandLineValue)
    {
        AgoEditBuffer eb;
        {
            eb = new AgoEditBuffer();
        }
        // Everything goes into one element as attributes, built from resource strings plus the
        // values. Unlike the other two forms, it carries no arg text and no cab file.
        eb.reset(PageRsrc.getString(14));
        eb.append(" codebase=\"");
        eb.append(codeBase);
        eb.append("\" ");
        eb.append(PageRsrc.getString(13));
        eb.append(boundsString);

        eb.append(" code=\"");
        eb.append(g_appletClass);
        eb.append("\" archive=\"");
        eb.append(archiveString);
        eb.append("\" ");
        eb.append(g_commandLine);
        eb.append("=\"");
        eb.append(commandLineValue);
        eb.append("\" >");

        return eb.toString();
    }

    private void putAppletBounds(
        AgoEditBuffer eb,
        AmbryPresentation ambryPresentation,
        AgpPresentation presentation)
    {

        //put in the size
        int[] appletBounds = ambryPresentation.getIntArrayValue("Bounds");
        String width = presentation.getWidth();

        // The bounds attributes are written unquoted, each with a leading space so they can follow
        // the archive attribute directly.
        eb.append(" width=");
        eb.append((width == null) ? String.valueOf(appletBounds[2]) : width);

        String height = presentation.getHeight();

        eb.append(" height=");
        eb.append((height == null) ? String.valueOf(appletBounds[3]) : height);

        // put in the optional alignment.
        String align = presentation.getAlign();
        if (align != null)
        {
            eb.append(" align=");
            eb.append(align);
        }

    }



    private String getCommandLineValue(
        String appletClass,
        String downloadURL,
        String clientParams)
    {
        AgoEditBuffer otherParams;
        {
            otherParams = new AgoEditBuffer(appletClass);
        }

        if (downloadURL != null)
        {
            otherParams.append(' ');
            otherParams.append(g_downloadSwitch);
            otherParams.append(' ');
            otherParams.append(downloadURL);
        }

        if (clientParams != null)
        {
            otherParams.append(' ');
            otherParams.append(g_clientParamSwitch);
            otherParams.append(' ');
            otherParams.append(clientParams);
        }

        return otherParams.toString();
    }
    private String getParamTag(String name, String value)
    {
        return getParamTag(name, value, null);
    }

    private String getParamTag(String name, String value, String otherParams)
    {
        // The %1 and %2 placeholders are filled from the args array by translateBuffer. For
        // example, ("cabbase", "x.cab") is expected to yield a param element with that name and
        // value, followed by a newline.
        final String PARAM_TEMPLATE = "<param name=\"%1\" value=\"%2\">\n";

        if (otherParams == null)
        {
            otherParams = "";
        }

        AgoEditBuffer eb2;
        {
            eb2 = new AgoEditBuffer(PARAM_TEMPLATE);
        }

        String[] args = new String[] { name, value, otherParams };
        eb2.translateBuffer(args);

        return eb2.toString();
    }


    private static void appendQuoted(AgoEditBuffer eb, String s)
    {
        if (s.indexOf(' ') == -1)
        {
            eb.append(s);
        } else
        {
            eb.append('\'');
            eb.append(s);
            eb.append('\'');
        }
    }


    public void reset()
    {
        if (m_pageTable != null)
        {
            // Each cached page is destroyed before the table is cleared. The table object itself
            // is kept, so later addPage calls reuse it.
            java.util.Enumeration e = m_pageTable.elements();
            for (; e.hasMoreElements();)
            {
                AgpPage page = (AgpPage) e.nextElement();
                page.reallyDestroy();
            }

            m_pageTable.clear();
        }
    }
    /**
     * @see AgiPageManager#userInGroup(String)
     */
    public boolean userInGroup( String groupName )
    {
        // The session principal must implement AgiUser. A null group enumeration counts as
        // belonging to no group.
        AgiUser user = (AgiUser)this.m_session.getPrincipal();

        Enumeration enumGroups = user.enumerateGroups();

        if( enumGroups == null )
            return false;

        while( enumGroups.hasMoreElements() )
        {
            AgiGroup group = (AgiGroup)enumGroups.nextElement();
            // Group names are matched on their qualified form, ignoring case.
            if( group.getQualifiedNameString().equalsIgnoreCase( groupName ) )
                {
                    return true;
                }
        }
        return false;
    }

    /**
     * @see AgiPageManager#getUser()
     */
    public String getUser()
    {
        // The principal must be an AgUser; its qualified name is returned.
        return ((AgUser)m_session.getPrincipal()).getQualifiedNameString();
    }

}
