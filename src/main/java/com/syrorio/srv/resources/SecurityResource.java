/*
 * Provides the shared machinery for nodes of the security tree: a directory context opened lazily
 * at m_sCtxPath, a table of child resources filled by registerResource, and a cached metadata
 * listing with two timestamps. initialize must run before registerResource, because it creates the
 * children table and makes the URL end in the slash that child URLs are appended to. Subclasses
 * supply get and getMeta(Locale, boolean). checkStaleTimeStamp decides when the listing is
 * rebuilt, and checkStaleContext closes the context once the listing is older than a configured
 * age, so that getContext reopens it.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.html.HtmlGenerator;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Objects;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.NamingManager;

public abstract class SecurityResource extends ContainerResource
{
    protected DirContext m_Ctx = null;
    /**
     * Set by subclasses before the first getContext call and looked up relative to the initial
     * context.
     */
    protected String m_sCtxPath = null;
    /**
     * Keyed by identifier; registerResource replaces any resource already stored under the same
     * key.
     */
    protected Hashtable children = null;
    protected AgMetaData metaListing = null;
    // Locale and bFullData that metaListing was built with; see setTimeStamps(Locale, boolean).
    private Locale metaLocale = null;
    private boolean metaFullData = false;
    /**
     * Wall-clock milliseconds of the last listing build, or -1 before any build; checkStaleContext
     * measures the listing's age from it.
     */
    protected long listing_stamp = -1;
    /**
     * The getLastModified value when the listing was built; checkStaleTimeStamp and
     * checkIfModifiedSince compare against it, and it is sent as Last-Modified.
     */
    protected long lastMod_stamp = -1;
    /**
     * These action names are read once at class load from ini settings keyed by the given names.
     */
    static final String g_info = AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityActionInfo", "info");
    static final String g_adduser = AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityAddUser", "add_user" );
    static final String g_removeuser = AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityRemoveUser", "remove_user" );
    static final String g_new= AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityNew", "new" );
    static final String g_update= AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityUpdate", "update" );
    static final String g_modify= AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityModify", "modify" );
    static final String g_delete= AGC.getStringFromIni( "com.syrorio.srv.ambry.HTTP.SecurityDelete", "delete" );

    /**
     * In seconds, so 900 gives 15 minutes before checkStaleContext drops the context.
     */
    static final int SECURITY_RESOURCE_TIMEOUT_DEFAULT = 900;
    /**
     * Configuring -1 as the timeout turns the staleness check off.
     */
    static final int NO_SECURITY_RESOURCE_TIMEOUT = -1;


        public synchronized void registerResource(String identifier, Resource resource, Hashtable defs)
    {
        // A table supplied by the caller is filled in place and handed to the child.
        if(defs == null)
            defs = new Hashtable(11);
        defs.put("identifier", identifier);
        defs.put("parent", this);
        defs.put("server", getServer());
        // Relies on initialize having ended the URL with "/", so a parent at ".../Security/"
        // yields ".../Security/LDAPSecurity" for the child "LDAPSecurity".
        defs.put("url", new StringBuffer().append(getURL()).append(identifier).toString());
        defs.put("webbase", getWebbase());
        resource.initialize(defs);
        children.put(identifier, resource);
        markModified();
    }

public synchronized void unregisterResource(String identifier)
    {
        if(children.containsKey(identifier))
            children.remove(identifier);
        // markModified runs even when nothing was removed.
        markModified();
    }



    public int checkIfModifiedSince(Request request)
    {
        long ims = request.getIfModifiedSince();
        // Returns 0 with no usable header, 1 when unchanged within a one-second tolerance, and 2
        // otherwise; for example, a stamp of 10500 and a header of 10000 give 9500 <= 10000, so
        // the result is 1, while a stamp of 0 or less always gives 2.
        if(ims >= 0)
            return lastMod_stamp > 0 && lastMod_stamp - 1000L <= ims ? 1 : 2;
        else
            return 0;
    }



   public HTTPResource createDefaultResource(String identifier)
   {
       // No default child is made for an unknown identifier.
       return null;
   }



    public void initialize(Object values[])
    {
        super.initialize(values);
        // The children table exists only from here on, so registerResource and child lookups must
        // follow initialize.
        children = new Hashtable(19);
        String url = getURL();
        if(url != null && !url.endsWith("/"))
            setValue(ATTR_URL, new StringBuffer().append(url).append("/").toString());
        markModified();
    }


    public boolean lookup(LookupState ls, LookupResult lr) throws HTTPException
    {
        // The superclass's path handling is tried first; only when it does not resolve the request
        // is the next component taken as a child name.
        if(super.lookup(ls, lr))
            return true;
        String name = ls.getNextComponent();
        if(isTrace())
            trace(new StringBuffer().append("SecurityResource: lookup ").append(getURL()).append("[").append(name).append("]").toString());
        HTTPResource rez = lookup(name);
        lr.setTarget(rez);
        return rez != null ? rez.lookup(ls, lr) : false;
    }


   public abstract Reply get(Request request) throws HTTPException;

   public Reply getDirectoryListing( Request request, AgMetaData meta ) throws HTTPException
   {
      // Builds an HTML page titled with message 130 in the session locale that links each listing
      // entry whose name resolves through lookup; entries that don't resolve are left out.
      Reply rep = createDefaultReply(request, 200);
      AgiHttpServletResponse servletResponse = rep.getServletResponse(request);
      AgiSession  session = request.getClient().getSession();
      HtmlGenerator g = new HtmlGenerator( ResourcesRsrc.getIC().buildMessage( 130, session.getLocale(), getIdentifier(), null ) );
      g.append("<h1>" + getIdentifier() + "</h1>");
      g.append("<pre>");
      AgMetaData item = meta.getFirstChild();
      while( null != item )
      {
         String name = (String)item.getProperty( "Name" );
         HTTPResource rez = lookup( name );
         if ( rez != null )
         {
            // encodeURL lets the servlet response add session information to each link when it
            // needs to.
            g.append( "<a href=\"" + servletResponse.encodeURL( rez.getURL() ) + "\">" + name + "</a>" );
            String title = rez.getTitle();
            if ( title != null )
               g.append( " " + title );
            g.append( "\r\n" );
         }
         item = item.getNextMetaData();
      }
      g.append("</pre>");

      g.close();
      rep.setStream(g);
      return rep;
   }

   abstract AgMetaData getMeta(Locale locale, boolean bFullData) throws NamingException;
   /**
    * These overloads default to the JVM default locale and to bFullData false.
    */
   public AgMetaData getMeta() throws NamingException{
        return getMeta(Locale.getDefault(),false);
   }
   public AgMetaData getMeta(Locale locale) throws NamingException{
        return getMeta(locale,false);
   }
   public AgMetaData getMeta(boolean bFullData) throws NamingException{
        return getMeta(Locale.getDefault(),bFullData);
   }

   public  HTTPResource lookup( String identifier )
   {
      // The base class has no children to resolve.
      return null;
   }


   protected Reply makeOKReply( Request request )
   {
      markModified();
      Reply reply = request.makeReply( 200 );
      reply.setContent("<p>Request processed succesfully !");
      return reply;
   }

    protected SecurityResource getSecParent()
    {
        // Throws ClassCastException if the parent is not a SecurityResource.
        return (SecurityResource)getParent();
    }

    protected void setTimeStamps()
    {
        // lastMod_stamp captures the current modification state for checkStaleTimeStamp, and
        // listing_stamp starts the age that checkStaleContext measures.
        lastMod_stamp = getLastModified();
        listing_stamp = System.currentTimeMillis();
    }

    /**
     * Records the locale and bFullData the new metaListing was built with, then stamps it.
     */
    protected void setTimeStamps(Locale locale, boolean bFullData)
    {
        metaLocale = locale;
        metaFullData = bFullData;
        setTimeStamps();
    }

    /**
     * True when metaListing was built with a bFullData other than this one.
     */
    protected boolean otherFullData(boolean bFullData)
    {
        return bFullData != metaFullData;
    }

    /**
     * True when metaListing was built with a locale other than this one.
     */
    protected boolean otherLocale(Locale locale)
    {
        // Objects.equals treats two nulls as equal, so a null locale matches while no locale has
        // been recorded.
        return !Objects.equals(locale, metaLocale);
    }

    protected synchronized boolean checkStaleContext()
    {
        // With the default 900 seconds, a listing built 901000 ms ago exceeds 900000 ms, so the
        // context is closed and true is returned; a listing that was never built (-1) never counts
        // as stale.
        int iStale = getServer().getProperties().getInteger( getServer(), "com.syrorio.srv.SecurityResourceTimeout", SECURITY_RESOURCE_TIMEOUT_DEFAULT );
        if((iStale != NO_SECURITY_RESOURCE_TIMEOUT) && listing_stamp != -1)
            if((System.currentTimeMillis()-listing_stamp) > iStale*1000L)
            {
                unloadContext();
                return true;
            }
        return false;
    }
    protected synchronized boolean checkStaleTimeStamp()
    {
        // Stale when there is no listing yet or getLastModified has moved past lastMod_stamp;
        // unload runs before true is returned.
        if(metaListing != null)
            if(getLastModified() <= lastMod_stamp)
                return false;
       unload(null);
       return true;
    }



    protected synchronized void  unloadContext()
    {
        try
        {
            // Close failures are ignored, so the reference is always cleared and the next
            // getContext opens a fresh context.
            if(m_Ctx!= null)
            {
                m_Ctx.close();
            }
        }catch(NamingException ne){}
        m_Ctx = null;
        unload(null);
    }

    public synchronized void unload(Serializable param)
    {

        // The parameter is unused; this only marks the resource modified.
        markModified();
    }

    public synchronized void notifyInvalidation(String sUrl, Serializable param)
    {
        // The invalidation is forwarded to the server only when inServerCluster is set, and
        // markModified runs in either case.
        if (inServerCluster)
            getServer().notifyInvalidation(sUrl, param);
        markModified();
    }
    public synchronized void notifyInvalidation(String sUrl)
    {
        notifyInvalidation(sUrl,null);
    }

    public synchronized void notifyInvalidation()
    {
        // The no-argument form invalidates this resource's own URL.
        notifyInvalidation(getURL(),null);
    }

    public synchronized DirContext getContext() throws NamingException
    {
        // Opened once and reused until unloadContext clears it; because the method is
        // synchronized, concurrent callers share a single context.
        if(m_Ctx == null)
            m_Ctx = getContext(getServer(), m_sCtxPath);
        return m_Ctx;
    }

    public static DirContext getContext(AgiHttpd server, String ctxPath) throws NamingException
    {
        DirContext ctx = null;
        try
        {
              // An installed InitialContextFactoryBuilder takes precedence through the default
              // constructor; otherwise the factory class is named explicitly.
              if(NamingManager.hasInitialContextFactoryBuilder())
                ctx =  new InitialDirContext();
             else
             {
                Hashtable env = new Hashtable();
                env.put("java.naming.factory.initial", "com.syrorio.rt.jndi.AgInitCtxFactory");
                ctx= new InitialDirContext(env);
             }
             // The server object is placed in the environment under a fixed key before the path
             // lookup, so the naming provider can reach it.
             ctx.addToEnvironment("SilverStream Server", server);
             // The caller receives the subcontext at ctxPath, not the initial context.
             ctx = (DirContext) ctx.lookup(ctxPath);
             return ctx;
          }
            catch ( NamingException nex )
            {
                throw nex;
            }
            catch(Error e)
            {
                // report linkage or loading errors as a naming failure
                String msg = ResourcesRsrc.getIC().buildMessage(46, (String)null, null);
                // The naming failure's message is message 46, then ": ", then the error's own
                // message.
                throw new NamingException(new StringBuffer().append(msg).append(": ").append(e.getMessage()).toString());
            }
    }




}
