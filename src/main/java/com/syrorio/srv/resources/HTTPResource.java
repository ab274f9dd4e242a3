package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpTokenList;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HTTPFilter;
import com.syrorio.srv.http.HttpdRsrc;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.ServerSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;

/**
 * The base of the resources the server serves. A resource has a URL, a parent, the server and
 * the webbase it lives in, its SID, UUID and access rights in that webbase, and the HTTP
 * attributes of its content (type, length, last modification). lookup walks a LookupState down
 * the tree; perform runs the filters and the method (get, head, put, post, delete, options).
 */
public class HTTPResource extends Resource implements AgiMetaStreamFilter
{
    protected static final String g_accessMode =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeParam", "accessMode");
    protected static final String g_accessModeText =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeText", "text");
    protected static final String g_accessModeXML =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeXML", "xml");
    protected static final String g_accessModeBinary =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeBinary", "binary");
    protected static final String g_accessModeHTML =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeHTML", "html");
    protected static final String g_accessModeDesign =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeDesign", "design");
    protected static final String g_accessModeNoFollow =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeNoFollow", "nofollow");
    protected static final String g_accessModeRun =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeRun", "run");
    protected static final String g_action =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.ActionParam", "action");
    protected static final String g_dataParam =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.DataParam", "data");
    protected static final String g_security =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.SecurityDataParam", "security");
    protected static final String g_name =
        AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.NameParam", "name");

    /** The methods a resource answers (the Allow header); subclasses set their own lists. */
    protected static HttpTokenList _allowed = HttpFactory.makeStringList(new String[] {"HEAD", "GET", "OPTIONS"});
    protected HttpTokenList allowed = _allowed;

    //-------------------Attributes ---------------------//
    protected static int ATTR_PARENT = -1;
    protected static int ATTR_URL = -1;
    protected static int ATTR_SERVER = -1;
    protected static int ATTR_WEBBASE = -1;
    protected static int ATTR_WEBBASE_NAME = -1;
    protected static int ATTR_LAST_MODIFIED = -1;
    protected static int ATTR_CONTENT_TYPE = -1;
    protected static int ATTR_CONTENT_LENGTH = -1;
    protected static int ATTR_CONTENT_LANGUAGE = -1;
    protected static int ATTR_TITLE = -1;
    protected static int ATTR_ICON = -1;
    protected static int ATTR_SID = -1;
    protected static int ATTR_UUID = -1;
    protected static int ATTR_CREATOR_USERNAME = -1;
    protected static int ATTR_CREATOR_DOMAIN = -1;
    protected static int ATTR_CHECKOUT_USER = -1;
    protected static int ATTR_CLIENT_STRING = -1;
    protected static int ATTR_FORCELOGON = -1;
    protected static int ATTR_SUPPORT_FORCELOGON = -1;

    static
    {
        Class c = HTTPResource.class;
        ATTR_PARENT = AttributeRegistry.registerAttribute(c,
            new ObjectAttribute("parent", "com.syrorio.srv.resources.HTTPResource", null, 9));
        ATTR_URL = AttributeRegistry.registerAttribute(c, new StringAttribute("url", null, 9));
        ATTR_SERVER = AttributeRegistry.registerAttribute(c,
            new ObjectAttribute("server", "com.syrorio.srv.http.httpd", null, 9));
        ATTR_WEBBASE = AttributeRegistry.registerAttribute(c,
            new ObjectAttribute("webbase", "com.syrorio.srv.ambry.AmbryWebbase", null, 9));
        ATTR_WEBBASE_NAME = AttributeRegistry.registerAttribute(c,
            new StringAttribute("webbase-name", null, 9));
        ATTR_LAST_MODIFIED = AttributeRegistry.registerAttribute(c,
            new DateAttribute("last-modified", null, 2));
        ATTR_CONTENT_TYPE = AttributeRegistry.registerAttribute(c,
            new ObjectAttribute("content-type", "com.syrorio.shr.mime.MimeType", null, 2));
        ATTR_CONTENT_LENGTH = AttributeRegistry.registerAttribute(c,
            new IntegerAttribute("content-length", null, 2));
        ATTR_CONTENT_LANGUAGE = AttributeRegistry.registerAttribute(c,
            new LanguageAttribute("content-language", null, 2));
        ATTR_TITLE = AttributeRegistry.registerAttribute(c, new StringAttribute("title", null, 2));
        ATTR_ICON = AttributeRegistry.registerAttribute(c, new StringAttribute("icon", null, 2));
        ATTR_SID = AttributeRegistry.registerAttribute(c, new IntegerAttribute("SID", null, 9));
        ATTR_UUID = AttributeRegistry.registerAttribute(c,
            new ObjectAttribute("UUID", "com.syrorio.rt.util.UUID", null, 9));
        ATTR_CREATOR_USERNAME = AttributeRegistry.registerAttribute(c,
            new StringAttribute("creator-username", null, 2));
        ATTR_CREATOR_DOMAIN = AttributeRegistry.registerAttribute(c,
            new StringAttribute("creator-domain", null, 2));
        ATTR_CHECKOUT_USER = AttributeRegistry.registerAttribute(c,
            new StringAttribute("checkout-user", null, 2));
        ATTR_CLIENT_STRING = AttributeRegistry.registerAttribute(c,
            new StringAttribute("client-string", null, 2));
        ATTR_FORCELOGON = AttributeRegistry.registerAttribute(c,
            new BooleanAttribute("forcelogon", Boolean.FALSE, 2));
        ATTR_SUPPORT_FORCELOGON = AttributeRegistry.registerAttribute(c,
            new BooleanAttribute("support-forcelogon", Boolean.FALSE, 9));
    }

    /** Access rights of this resource in its webbase (from the store). */
    protected transient ResourceAccessRights m_access = null;
    protected transient boolean m_justCreated = false;
    /** Stricter security on some admin calls; off. */
    protected transient boolean m_privServSecurity = false;

    // ---- attributes --------------------------------------------------------------------

    public String getURL()
    {
        return getString(ATTR_URL, null);
    }

    public HTTPResource getParent()
    {
        return (HTTPResource) getValue(ATTR_PARENT, null);
    }

    public httpd getServer()
    {
        httpd server = (httpd) getValue(ATTR_SERVER, null);
        if (server == null && getParent() != null)
            server = getParent().getServer();
        return server;
    }

    /**
     * The webbase this resource is stored in.
     */
    public AmbryWebbase getWebbase()
    {
        AmbryWebbase wb = (AmbryWebbase) getValue(ATTR_WEBBASE, null);
        if (wb == null)
        {
            String name = getString(ATTR_WEBBASE_NAME, null);
            if (name != null)
                wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);
            else if (getParent() != null)
                wb = getParent().getWebbase();
            if (wb != null && values != null)
                values[ATTR_WEBBASE] = wb;
        }
        return wb;
    }

    /**
     * The system database.
     */
    public AmbryWebbase getWebmaster()
    {
        return AgWebbaseMgr.getWebbaseMgr().getWebmaster();
    }

    public long getLastModified()
    {
        return getLong(ATTR_LAST_MODIFIED, -1);
    }

    public MimeType getContentType()
    {
        return (MimeType) getValue(ATTR_CONTENT_TYPE, null);
    }

    public int getContentLength()
    {
        return getInt(ATTR_CONTENT_LENGTH, -1);
    }

    /**
     * The character set of the content (the charset of its type), or null.
     */
    public String getContentEncoding()
    {
        MimeType type = getContentType();
        return (type == null) ? null : type.getParameterValue("charset");
    }

    /**
     * A dispatcher to this resource for servlets; only servlet and page resources have one.
     */
    public RequestDispatcher getRequestDispatcher(String uripath)
    {
        return null;
    }

    public String getTitle()
    {
        return getString(ATTR_TITLE, null);
    }

    public String getIcon()
    {
        return getString(ATTR_ICON, null);
    }

    public Integer getSID()
    {
        return (Integer) getValue(ATTR_SID, null);
    }

    public int getResourceSID()
    {
        return getInt(ATTR_SID, -1);
    }

    public int getOid()
    {
        return getResourceSID();
    }

    public UUID getUUID()
    {
        return (UUID) getValue(ATTR_UUID, null);
    }

    public String getCreatorUsername()
    {
        return getString(ATTR_CREATOR_USERNAME, null);
    }

    public String getCreatorDomain()
    {
        return getString(ATTR_CREATOR_DOMAIN, null);
    }

    /**
     * The access types whose rights the resource keeps (1 read, 2 write, 4 protect, 8 select,
     * 16 execute).
     */
    public int getAccessType()
    {
        return 7;
    }

    public boolean getJustCreated()
    {
        return m_justCreated;
    }

    public void setJustCreated(boolean justCreated)
    {
        m_justCreated = justCreated;
    }

    /**
     * A modification also sets last-modified, then the store saves the resource.
     */
    public void markModified()
    {
        if (values != null)
            values[ATTR_LAST_MODIFIED] = new Long(System.currentTimeMillis());
        super.markModified();
    }

    // ---- logging -----------------------------------------------------------------------

    public boolean isTrace()
    {
        httpd server = getServer();
        return server != null && server.isTrace();
    }

    public void trace(String msg)
    {
        httpd server = getServer();
        if (server != null)
            server.trace(msg);
    }

    public void logError(String msg)
    {
        httpd server = getServer();
        if (server != null)
            server.errlog(msg);
        else
            System.err.println(msg);
    }

    public void logError(AgoRsrcMgr rm, int msg, String a1, String a2)
    {
        logError(rm.buildMessage(msg, a1, a2));
    }

    public void logException(Throwable ex, String msg)
    {
        logError(((msg == null) ? "" : msg + ": ") + AgoException.getExceptionMessage(ex));
        if (isTrace())
            ex.printStackTrace();
    }

    public void logException(Throwable ex, AgoRsrcMgr rm, int msg, String a1, String a2)
    {
        logException(ex, rm.buildMessage(msg, a1, a2));
    }

    /**
     * Debug print; its callers test their debug level first.
     */
    protected static void dp(String msg)
    {
        System.out.println(msg);
    }

    // ---- errors ------------------------------------------------------------------------

    /**
     * Ends the request with an error reply of status: the message msg (with a1, a2) and, when
     * msg2 is not -1, the detail msg2 (with b1, b2), followed by the exception's text.
     */
    public void handleException(Request request, int status, AgoRsrcMgr rm, int msg, String a1,
                                String a2, int msg2, String b1, String b2, Throwable ex)
        throws HTTPException
    {
        java.util.Locale locale = (request.getClient() == null) ? null
            : request.getClient().getSession().getLocale();
        String message = rm.buildMessage(msg, locale, a1, a2);
        String detail = (msg2 == -1) ? null : rm.buildMessage(msg2, locale, b1, b2);
        handleException(request, status, message, detail, ex);
    }

    /**
     * As above, for a request whose reply was begun: the error reply takes its place.
     */
    public void handleException(Request request, Reply reply, int status, AgoRsrcMgr rm, int msg,
                                String a1, String a2, int msg2, String b1, String b2, Throwable ex)
        throws HTTPException
    {
        handleException(request, status, rm, msg, a1, a2, msg2, b1, b2, ex);
    }

    public void handleException(Request request, int status, String message, String detail,
                                Throwable ex)
        throws HTTPException
    {
        handleException(this, request, status, message, detail, ex);
    }

    /**
     * Ends the request with an error reply: status, msg and the exception's text.
     */
    public void errorReply(Request request, int status, String msg, Throwable ex) throws HTTPException
    {
        handleException(request, status, msg, null, ex);
    }

    /**
     * Ends the request with the error an API call failed with: 403 for a security failure, 400
     * for a refused request, 500 otherwise.
     */
    public void handleApiException(Request request, Exception ex) throws HTTPException
    {
        int status = Reply.HTTP_INTERNAL_ERROR;
        if (ex instanceof AgoSecurityException || ex instanceof AccessRightsViolation)
            status = Reply.HTTP_FORBIDDEN;
        else if (ex instanceof AgoApiException || ex instanceof AgoApplicationException)
            status = Reply.HTTP_BAD_REQUEST;     // the caller's request or data, which it can correct
        handleException(request, status, AgoException.getExceptionMessage(ex), null, ex);
    }

    public static void handleException(HTTPResource root, Request request, int status,
                                       String message, String detail, Throwable ex)
        throws HTTPException
    {
        if (ex instanceof HTTPException)
            throw (HTTPException) ex;
        if (ex != null && root != null && status >= 500)
            root.logException(ex, message);
        Reply reply = request.makeReply(status);
        reply.setContentType(MimeType.TEXT_HTML);
        StringBuffer sb = new StringBuffer("<html><head><title>").append(status)
            .append(' ').append(Reply.getStandardReason(status)).append("</title></head><body><h1>")
            .append(Reply.getStandardReason(status)).append("</h1>");
        if (message != null)
            sb.append("<p>").append(AgSessionsResource.escapeHtml(message)).append("</p>");
        if (detail != null)
            sb.append("<p>").append(AgSessionsResource.escapeHtml(detail)).append("</p>");
        if (ex != null)
            sb.append("<p>").append(AgSessionsResource.escapeHtml(AgoException.getExceptionMessage(ex))).append("</p>");
        sb.append("</body></html>");
        reply.setContent(sb.toString());
        throw new HTTPException(reply);
    }

    // ---- security ----------------------------------------------------------------------

    public ResourceAccessRights getAccess()
    {
        return m_access;
    }

    public void setAccess(ResourceAccessRights rar)
    {
        m_access = rar;
    }

    /**
     * The rights this resource takes from above when it has none of its own: those of the nearest
     * ancestor that has rights, or null when none has.
     */
    public ResourceAccessRights getParentAccessRights()
    {
        for (HTTPResource r = getParent(); r != null; r = r.getParent())
        {
            if (r.getAccess() != null && !r.getAccess().isNull())
                return r.getAccess();
        }
        return null;
    }

    /**
     * True when the current session may access this resource as asked (1 read, 2 write,
     * 4 protect, 8 select, 16 execute). The server's own session (its start and timers) may.
     */
    public boolean accessAllowed(int access) throws SQLException, IOException
    {
        return accessAllowed(access, 1);
    }

    /**
     * True when the rights of this resource and of its ancestors allow the access, up to level
     * resources that have rights of their own: a resource without rights is governed by its
     * nearest ancestor's, and level 2 also asks the next rights above those.
     */
    public boolean accessAllowed(int access, int level) throws SQLException, IOException
    {
        if (AmbryThread.getCurrentSession() instanceof ServerSession)
            return true;
        for (HTTPResource r = this; r != null && level > 0; r = r.getParent())
        {
            ResourceAccessRights rar = r.getAccess();
            if (rar == null || rar.isNull())
                continue;
            AmbryWebbase wb = r.getWebbase();
            if (wb != null && !wb.checkResourceSecurity(rar, access))
                return false;
            level--;
        }
        return true;
    }

    /**
     * As accessAllowed, throwing AccessRightsViolation when the access is denied.
     */
    public void checkAccess(int access) throws SQLException, IOException, AccessRightsViolation
    {
        if (!accessAllowed(access))
            throw new AccessRightsViolation(null, ResourcesRsrc.getIC(), accessDeniedMessage(access),
                                            getURL(), null);
    }

    public void checkSecurity(int access) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        checkSecurity(access, 1);
    }

    /** As checkSecurity, asking level resources with rights (see accessAllowed). */
    public void checkSecurity(int access, int level) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        boolean allowed;
        try
        {
            allowed = accessAllowed(access, level);
        }
        catch (SQLException ex)
        {
            throw new AgoUnrecoverableSystemException(ex, ResourcesRsrc.getIC(), ResourcesRsrc.RESOURCE_SQL_ERROR,
                                                      getURL(), null);
        }
        catch (IOException ex)
        {
            throw new AgoUnrecoverableSystemException(ex, ResourcesRsrc.getIC(), ResourcesRsrc.RESOURCE_IO_ERROR,
                                                      getURL(), null);
        }
        if (!allowed)
            throw new AgoSecurityException(null, ResourcesRsrc.getIC(), accessDeniedMessage(access),
                                           getURL(), null);
    }

    private static int accessDeniedMessage(int access)
    {
        switch (access)
        {
        case 1: return ResourcesRsrc.RESOURCE_READ_ACCESS_DENIED;
        case 2: return ResourcesRsrc.RESOURCE_WRITE_ACCESS_DENIED;
        case 4: return ResourcesRsrc.RESOURCE_PROTECT_ACCESS_DENIED;
        case 8: return ResourcesRsrc.RESOURCE_SELECT_ACCESS_DENIED;
        case 16: return ResourcesRsrc.RESOURCE_EXECUTE_ACCESS_DENIED;
        default: return ResourcesRsrc.ACCESS_DENIED;
        }
    }

    /**
     * As checkSecurity, ending the request with a 403 when access is denied (the server asks a
     * client that is not logged on for credentials instead).
     */
    public void checkSecurityHttp(Request request, int access) throws HTTPException
    {
        checkSecurityHttp(request, access, 1);
    }

    /**
     * As checkSecurityHttp, asking level resources with rights: the design operations on
     * directories pass 1, the administration resources 2 (see accessAllowed).
     */
    public void checkSecurityHttp(Request request, int access, int level) throws HTTPException
    {
        try
        {
            checkSecurity(access, level);
        }
        catch (AgoSecurityException ex)
        {
            handleException(request, Reply.HTTP_FORBIDDEN, AgoException.getExceptionMessage(ex), null, null);
        }
        catch (AgoUnrecoverableSystemException ex)
        {
            handleException(request, Reply.HTTP_INTERNAL_ERROR, AgoException.getExceptionMessage(ex), null, ex);
        }
    }

    /**
     * With force-logon set, a session that is not logged on must log on first.
     */
    public void checkForceLogOn() throws AgForceLogOnException
    {
        if (getBoolean(ATTR_SUPPORT_FORCELOGON, false) && getBoolean(ATTR_FORCELOGON, false)
            && !AmbryThread.getCurrentSession().isUserLoggedIn())
            throw new AgForceLogOnException();
    }

    /**
     * The security expressions of this resource as metadata: an EXPRESSION child per access type
     * it keeps, its Name and Expression, None set when the type is not restricted.
     */
    public AgMetaData getSecurityExpressions()
    {
        AgMetaData meta = new AgMetaData("Permissions");
        ResourceAccessRights rar = getAccess();
        String[] names = {"Read", "Write", "Protect", "Select", "Execute"};
        for (int i = 0; i < names.length; i++)
        {
            if ((getAccessType() & (1 << i)) == 0)
                continue;
            String expr = (rar == null || rar.getAccessID(i) <= 0) ? null : rar.getExpression(i);
            AgMetaData child = new AgMetaData("EXPRESSION");
            child.setValue("Name", names[i]);
            child.setValue("Expression", (expr == null) ? "true" : expr);
            child.setValue("None", expr == null);
            meta.addChild(child);
        }
        meta.setValue("ForceLogOn", getBoolean(ATTR_FORCELOGON, false));
        meta.setValue("SupportForceLogOn", getBoolean(ATTR_SUPPORT_FORCELOGON, false));
        meta.setValue("SupportApplyToDescendents", this instanceof AgDirectoryResource);
        return meta;
    }

    /** The security expressions, for a session that may read or protect the resource. */
    public Reply getSecurityExpressions(Request request) throws HTTPException
    {
        Reply reply = request.makeReply(Reply.HTTP_OK);
        reply.setContentType(MimeType.TEXT_PLAIN);
        try
        {
            if (!accessAllowed(4))
                checkSecurityHttp(request, 1);
            reply.setStream(MetaDataStreamer.toInputStream(getSecurityExpressions(), null,
                                                         MetaDataStreamer.TEXT));
        }
        catch (IOException | SQLException ex)
        {
            handleException(request, Reply.HTTP_INTERNAL_ERROR, ex.getMessage(), null, ex);
        }
        return reply;
    }

    /**
     * Sets the security expressions of this resource from metaIn; denials are added to vErrs.
     */
    public void setSecurityExpressions(AgMetaData metaIn, boolean bTop, Vector vErrs)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        checkSecurity(4);
        try
        {
            ResourceAccessRights newRAR = new ResourceAccessRights();
            if (!getWebbase().setSecurityMeta(getResourceSID(), metaIn, newRAR, getAccessType()))
                throw new AgoUnrecoverableSystemException(null, ResourcesRsrc.getIC(),
                                                          ResourcesRsrc.RESOURCE_GENERAL_ERROR, getURL(), null);
            setAccess(newRAR);
        }
        catch (SQLException ex)
        {
            throw new AgoUnrecoverableSystemException(ex, ResourcesRsrc.getIC(), ResourcesRsrc.RESOURCE_SQL_ERROR,
                                                      getURL(), null);
        }
        if (metaIn != null && getBoolean(ATTR_SUPPORT_FORCELOGON, false))
            setBoolean(ATTR_FORCELOGON, metaIn.getBooleanValue("ForceLogOn", false));
    }

    public Reply setSecurityExpressions(Request request, AgMetaData metaIn, Vector vErrs)
        throws HTTPException
    {
        try
        {
            setSecurityExpressions(metaIn, true, vErrs);
        }
        catch (AgoSecurityException ex)
        {
            handleException(request, Reply.HTTP_FORBIDDEN, AgoException.getExceptionMessage(ex), null, null);
        }
        catch (AgoUnrecoverableSystemException ex)
        {
            handleException(request, Reply.HTTP_INTERNAL_ERROR, AgoException.getExceptionMessage(ex), null, ex);
        }
        Reply reply = request.makeReply(Reply.HTTP_OK);
        reply.setLocation(getURL());
        reply.setContent(ResourcesRsrc.getIC().getString(552,
            request.getClient().getSession().getLocale()));
        return reply;
    }

    /**
     * Answers whether the current session has the access rights named in newAccessRights.
     */
    public Reply checkSecurityAccess(Request request, int access) throws HTTPException
    {
        boolean allowed = false;
        try
        {
            allowed = accessAllowed(access);
        }
        catch (Exception ex)
        {
            handleException(request, Reply.HTTP_INTERNAL_ERROR, AgoException.getExceptionMessage(ex), null, ex);
        }
        Reply reply = request.makeReply(Reply.HTTP_OK);
        reply.setContentType(MimeType.TEXT_PLAIN);
        reply.setContent(String.valueOf(allowed));
        return reply;
    }

    /**
     * The admin operations answer only on the admin listener's port (which may be shared with the
     * other kinds; the runtime port while the admin listener is off): elsewhere 403. A lookup the
     * server makes itself has no request.
     */
    public void checkAdminPort(Request request) throws HTTPException
    {
        if (request == null)
            return;
        int port = request.getClient().getPort();
        if (!getServer().isAdminPort(port))
            handleException(request, Reply.HTTP_FORBIDDEN, HttpdRsrc.getIC(), HttpdRsrc.ADMIN_PORT_ONLY,
                            String.valueOf(port), null, -1, null, null, null);
    }

    /**
     * The design operations answer only on the designer listener's port (the runtime port while
     * the designer listener is off): elsewhere 403.
     */
    public void checkDesignPort(Request request) throws HTTPException
    {
        int port = request.getClient().getPort();
        if (!getServer().isDesignPort(port))
            handleException(request, Reply.HTTP_FORBIDDEN, HttpdRsrc.getIC(), HttpdRsrc.DESIGN_PORT_ONLY,
                            String.valueOf(port), null, -1, null, null, null);
    }

    /**
     * Marks the class loaders that load from this resource as out of date.
     */
    protected void setDirtyLoader()
    {
    }

    // ---- lookup ------------------------------------------------------------------------

    /**
     * True, with this resource as target, when the path is used up; a container goes on with
     * the next component.
     */
    public boolean lookup(LookupState ls, LookupResult lr) throws HTTPException
    {
        if (!ls.hasMoreComponents())
        {
            lr.setTarget(this);
            return true;
        }
        return false;
    }

    /**
     * As lookup, but only through the resources already loaded.
     */
    public boolean cacheLookup(LookupState ls, LookupResult lr) throws HTTPException
    {
        return lookup(ls, lr);
    }

    /**
     * The resource at path (relative to root), or null when there is none; a lookup that fails
     * (a resource answers it with an error) throws AmbryInternalException.
     */
    public static HTTPResource lookupResource(HTTPResource root, String path)
        throws AmbryInternalException
    {
        if (root == null)
            return null;
        LookupResult lr = new LookupResult(root);
        try
        {
            LookupState ls = new LookupState(path);
            if (root.lookup(ls, lr) && lr.getReply() == null)
                return lr.getTarget();
        }
        catch (HTTPException ex)
        {
            throw new AmbryInternalException(ex, ResourcesRsrc.getIC(), ResourcesRsrc.HTTPResourceLookupEx, path, null);
        }
        return null;
    }

    // ---- methods -----------------------------------------------------------------------

    /**
     * Runs the ingoing filters, the method, then the outgoing filters; a filter that returns a
     * reply ends the request with it.
     */
    public Reply perform(Request request, HTTPFilter[] filters) throws HTTPException, ClientException
    {
        Reply reply = null;
        if (filters != null)
        {
            for (int i = 0; i < filters.length; i++)
            {
                if (filters[i] != null && (reply = filters[i].ingoingFilter(request, filters, i)) != null)
                    return reply;
            }
        }
        String method = request.getMethod();
        if (method.equals("GET"))
            reply = get(request);
        else if (method.equals("HEAD"))
            reply = head(request);
        else if (method.equals("POST"))
            reply = post(request);
        else if (method.equals("PUT"))
            reply = put(request);
        else if (method.equals("DELETE"))
            reply = delete(request);
        else if (method.equals("OPTIONS"))
            reply = options(request);
        else
            reply = notImplemented(request);
        if (filters != null)
        {
            for (int i = filters.length; --i >= 0;)
            {
                Reply fr;
                if (filters[i] != null && (fr = filters[i].outgoingFilter(request, reply, filters, i)) != null)
                    return fr;
            }
        }
        return reply;
    }

    protected Reply notImplemented(Request request) throws HTTPException
    {
        Reply reply = request.makeReply(Reply.HTTP_NOT_ALLOWED);
        reply.setContentType(MimeType.TEXT_HTML);
        reply.setContent("<html><body><h1>Method Not Allowed</h1><p>" + request.getMethod()
                         + " is not allowed on " + getURL() + "</p></body></html>");
        reply.setHeaderValue(Reply.H_ALLOW, allowed);
        throw new HTTPException(reply);
    }

    public Reply get(Request request) throws HTTPException, ClientException
    {
        return notImplemented(request);
    }

    public Reply head(Request request) throws HTTPException, ClientException
    {
        Reply reply = get(request);
        reply.setNoBody();
        return reply;
    }

    public Reply post(Request request) throws HTTPException, ClientException
    {
        return notImplemented(request);
    }

    /**
     * A resource without content that a directory has just created for this PUT is its result
     * (201); any other PUT is not implemented here.
     */
    public Reply put(Request request) throws HTTPException, ClientException
    {
        if (!getJustCreated())
            return notImplemented(request);
        setJustCreated(false);
        drainInputStream(request);
        Reply reply = request.makeReply(Reply.HTTP_CREATED);
        reply.setLocation(getURL());
        reply.setContentLength(0);
        return reply;
    }

    public Reply delete(Request request) throws HTTPException, ClientException
    {
        return notImplemented(request);
    }

    public Reply options(Request request) throws HTTPException, ClientException
    {
        Reply reply = createDefaultReply(request, Reply.HTTP_OK);
        reply.setHeaderValue(Reply.H_ALLOW, allowed);
        reply.setContentLength(0);
        return reply;
    }

    /**
     * A reply with status and this resource's content headers (type, length, last modified,
     * language).
     */
    public Reply createDefaultReply(Request request, int status)
    {
        Reply reply = request.makeReply(status);
        MimeType type = getContentType();
        if (type != null)
            reply.setContentType(type);
        int length = getContentLength();
        if (length >= 0)
            reply.setContentLength(length);
        long lm = getLastModified();
        if (lm > 0)
            reply.setLastModified(lm);
        String lang = getString(ATTR_CONTENT_LANGUAGE, null);
        if (lang != null)
            reply.setContentLanguage(new String[] {lang});
        return reply;
    }

    /**
     * Brings the headers kept for replies up to date with the attributes; nothing is kept here.
     */
    protected void updateCachedHeaders()
    {
    }

    /**
     * Reads and drops the rest of a request body.
     */
    protected void consumeInputStream(InputStream in) throws IOException
    {
        byte[] buf = new byte[4096];
        while (in != null && in.read(buf) > 0)
            ;
    }

    /**
     * Streams meta (binary, or text/XML after flags) into a byte buffer; a failure ends the
     * request with a 500 that names what.
     */
    public AgByteBuffer streamMetaToByteBuffer(AgMetaData meta, int flags, AgiMetaStreamFilter filter,
                                               HTTPResource root, Request request, String what)
        throws HTTPException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (meta != null)
                MetaDataStreamer.toStream(meta, out, filter, flags);
            return new AgByteBuffer(out.toByteArray());
        }
        catch (IOException ex)
        {
            handleException((root == null) ? this : root, request, Reply.HTTP_INTERNAL_ERROR,
                            (what == null) ? ex.getMessage() : what, null, ex);
            return null;
        }
    }

    /**
     * As streamMetaToByteBuffer, as a stream.
     */
    public InputStream streamMeta(AgMetaData meta, int flags, AgiMetaStreamFilter filter,
                                  HTTPResource root, Request request, String what)
        throws HTTPException
    {
        AgByteBuffer bytes = streamMetaToByteBuffer(meta, flags, filter, root, request, what);
        return new java.io.ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * A reply with the metadata read (in binary form) from in, in the access mode asked for:
     * text, XML or binary.
     */
    public Reply getMetaDataText(Request request, InputStream in, String accessMode) throws HTTPException
    {
        AgMetaData meta = null;
        try
        {
            meta = MetaDataParser.fromStream(in, null);
        }
        catch (Exception ex)
        {
            handleException(request, Reply.HTTP_INTERNAL_ERROR, ex.getMessage(), null, ex);
        }
        int flags = g_accessModeXML.equals(accessMode) ? MetaDataStreamer.XML
            : g_accessModeBinary.equals(accessMode) ? 0 : MetaDataStreamer.TEXT;
        Reply reply = createDefaultReply(request, Reply.HTTP_OK);
        reply.setContentType((flags == 0) ? MimeType.APPLICATION_OCTET_STREAM : MimeType.TEXT_PLAIN);
        reply.setContent(streamMetaToByteBuffer(meta, flags, null, null, request, null));
        return reply;
    }

    /**
     * The parameters of the query string.
     */
    protected AgoURLDecoder getUrlDecoder(Request request) throws URLDecoderException, IOException
    {
        String query = request.getQueryString();
        AgoURLDecoder decoder = new AgoURLDecoder(new java.io.StringBufferInputStream((query == null) ? "" : query));
        decoder.parse();
        return decoder;
    }

    /**
     * The text of a parameter without the double quotes around it; null stays null.
     */
    protected String parseString(String value)
    {
        if (value == null)
            return null;
        String v = value.trim();
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length() - 1);
        return v;
    }

    /**
     * Reads and drops what is left of the request body.
     */
    protected void drainInputStream(Request request)
    {
        try
        {
            consumeInputStream(request.getInputStream());
        }
        catch (IOException ex)
        {
        }
    }

    // ---- AgiMetaStreamFilter: a resource lets every node and property through ----------

    public int getHints()
    {
        return 0;
    }

    public boolean okToEmitNode(AgMetaData meta)
    {
        return true;
    }

    /** The properties emitProperties writes, for a subclass whose hints ask for it. */
    private String[] m_propList = null;

    protected void setPropList(String[] names)
    {
        m_propList = names;
    }

    /** Writes the node's properties named by setPropList, those it has. */
    public void emitProperties(MetaDataStreamer mds, AgMetaData meta) throws IOException
    {
        for (int i = 0; m_propList != null && i < m_propList.length; i++)
        {
            Object value = meta.getProperty(m_propList[i]);
            if (value != null)
                mds.putProperty(m_propList[i], value);
        }
    }

    public boolean okToEmitProperty(AgMetaData meta, String propname)
    {
        return true;
    }

    /**
     * 1 when an If-Match precondition fails; a resource without an entity tag has none: -1.
     */
    public int checkIfMatch(Request request)
    {
        return -1;
    }

    /**
     * 1 when an If-None-Match precondition matches; a resource without an entity tag has none:
     * -1.
     */
    public int checkIfNoneMatch(Request request)
    {
        return -1;
    }

    /**
     * 1 when the request's If-Modified-Since is at or after the last modification (so the
     * content is not sent), 0 when it is before, -1 when there is none.
     */
    public int checkIfModifiedSince(Request request)
    {
        long ims = request.getIfModifiedSince();
        long lm = getLastModified();
        if (ims == -1 || lm <= 0)
            return -1;
        return (lm / 1000 <= ims / 1000) ? 1 : 0;
    }

    /**
     * 1 when the request's If-Unmodified-Since is before the last modification (the
     * precondition fails), 0 when it holds, -1 when there is none.
     */
    public int checkIfUnmodifiedSince(Request request)
    {
        long iums = request.getIfUnmodifiedSince();
        long lm = getLastModified();
        if (iums == -1 || lm <= 0)
            return -1;
        return (lm / 1000 > iums / 1000) ? 1 : 0;
    }

    public AgRequestParameters processRequestParameters(Request request) throws HTTPException
    {
        try
        {
            return AgRequestParameters.createParameters(request);
        }
        catch (URLDecoderException ex)
        {
            handleException(request, Reply.HTTP_BAD_REQUEST, ex.getMessage(), null, null);
        }
        catch (IOException ex)
        {
            handleException(request, Reply.HTTP_BAD_REQUEST, ex.getMessage(), null, null);
        }
        return null;
    }

    /**
     * Tells a client that waits for it ("Expect: 100-continue") to send the body.
     */
    public void sendContinue(Request request) throws ClientException
    {
        if (request.getClient() != null)
        {
            try
            {
                request.getClient().sendContinue(request);
            }
            catch (IOException ex)
            {
                throw new ClientException(request.getClient(), ex);
            }
        }
    }

    /**
     * Drops this resource from memory (it is read again from the webbase when next looked
     * up); param is what the server that changed it sent along.
     */
    public void unload(Serializable param)
    {
        HTTPResource parent = getParent();
        if (parent != null)
            parent.unloadChild(getIdentifier());
    }

    /**
     * Called in a cluster when another server changed this resource.
     */
    public void invalidateResource(Serializable param)
    {
    }

    /**
     * Initializes from defs, as loaded or created.
     */
    public void initialize(Object[] values)
    {
        super.initialize(values);
    }

    public void initialize(Hashtable defs)
    {
        super.initialize(defs);
    }
}
