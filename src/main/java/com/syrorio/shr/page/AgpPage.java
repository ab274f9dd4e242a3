package com.syrorio.shr.page;

import com.syrorio.rt.util.AgMetaData;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A dynamic page of a database: the base class of the page classes the designer generates. The
 * page manager of a session creates one instance per page and hands each request to it as to a
 * servlet, one request at a time. The page is loaded from its HTML and the serialized beans
 * placed on it; GET, HEAD and POST answer with the page's HTML, other methods are refused with
 * AgoMethodUnsupportedException. A generated page overrides the request handlers it needs.
 */
public class AgpPage extends HttpServlet
{
    private AgiPageManager m_pageManager;
    private Object m_resourceData;
    private String m_database;
    protected String m_path;
    protected Locale m_locale;
    private long m_lastModified = -1;
    protected boolean m_enableHistoryFixup = true;
    protected AgMetaData m_dataSources;
    protected AgpPage m_parentPage;
    protected String m_html;
    protected Vector m_beans = new Vector();
    private HttpServletRequest m_currentRequest;

    /** Set by a page that reads its query, order and parameters from the request's URL. */
    protected boolean m_urlQueryMode = false;
    /** Set by a page whose URL encoded form data comes in another encoding than the server's. */
    protected String m_formDataCharConverter = null;

    /** The server-relative URL of a page given relative to its database. */
    public static String fullUrlForPage(String dbname, String pageurl)
    {
        return "/" + dbname + (pageurl.startsWith("/") ? "" : "/") + pageurl;
    }

    /**
     * Loads the page's content: htmlSize bytes of HTML (UTF-8) and the beans placed on it,
     * read until the stream ends. A sub page names the page it is loaded into.
     */
    public void loadPage(AgpPage parentPage, InputStream html, ObjectInputStream beans, int htmlSize)
        throws IOException, ClassNotFoundException
    {
        m_parentPage = parentPage;
        byte[] buf = new byte[htmlSize];
        int len = 0;
        for (int n; len < htmlSize && (n = html.read(buf, len, htmlSize - len)) > 0; )
            len += n;
        m_html = new String(buf, 0, len, "UTF-8");
        m_beans.clear();
        try {
            for (;;)
                m_beans.addElement(beans.readObject());
        }
        catch (EOFException e) {
        }
    }

    /** Makes this the session's main page for the data sources its resource created. */
    public void initAsMainPage(AgMetaData dataSources)
    {
        m_dataSources = dataSources;
    }

    protected void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        String method = req.getMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method) && !"POST".equals(method))
            throw new AgoMethodUnsupportedException(method);
        m_currentRequest = req;
        super.service(req, res);
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        res.setContentType("text/html; charset=UTF-8");
        res.getOutputStream().write((m_html == null) ? new byte[0] : m_html.getBytes("UTF-8"));
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException
    {
        doGet(req, res);
    }

    protected long getLastModified(HttpServletRequest req)
    {
        return m_lastModified;
    }

    /**
     * Lets the page handle an exception of its request handling; true when it did, false to
     * have the caller report it. Pages handle none unless they override this.
     */
    public boolean handlePageException(Exception ex, HttpServletRequest req, HttpServletResponse res)
    {
        return false;
    }

    /** Ends the request the page served. */
    public void afterService()
    {
        m_currentRequest = null;
    }

    /** Destroys the page when its session's page manager drops it. */
    public void reallyDestroy()
    {
        destroy();
        m_beans.clear();
        m_dataSources = null;
    }

    /** The request being served, null between requests. */
    public HttpServletRequest getCurrentRequest() { return m_currentRequest; }

    /** The User-Agent of the request being served, null when there is none. */
    public String getUserAgent()
    {
        return (m_currentRequest == null) ? null : m_currentRequest.getHeader("User-Agent");
    }

    public boolean getUrlQueryMode() { return m_urlQueryMode; }

    public String getFormDataCharConverter() { return m_formDataCharConverter; }

    public AgiPageManager getPageManager() { return m_pageManager; }

    public void setPageManager(AgiPageManager pageManager) { m_pageManager = pageManager; }

    /** The resource the page was created from. */
    public Object getResourceData() { return m_resourceData; }

    public void setResourceData(Object resourceData) { m_resourceData = resourceData; }

    public String getDatabase() { return m_database; }

    public void setDatabase(String database) { m_database = database; }

    public void setPath(String path) { m_path = path; }

    public void setLocale(Locale locale) { m_locale = locale; }

    public void setLastModified(long lastModified) { m_lastModified = lastModified; }

    public void setEnableHistoryFixup(boolean enable) { m_enableHistoryFixup = enable; }
}
