/*
 * Gives servlets their shared environment for the httpd server. Init parameters and MIME types
 * come from flat name/value arrays, while resources, request dispatchers and other contexts are
 * found by looking a path up under the webbase manager's root resource. Attributes live in a
 * Hashtable created on first use, and each add, replace or remove is passed to the listener
 * manager when one was given. The constructor taking only the server also makes an emptied temp
 * directory and stores it as an attribute; shutdownContext later deletes that directory and clears
 * the attributes.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoEmptyEnumeration;
import com.syrorio.rt.util.AgoIteratorEnumeration;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.cl.AgoBaseClassLoader;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.AgWarListenerManager;
import com.syrorio.srv.resources.AgWarResource;
import com.syrorio.srv.resources.AgWarURLResource;
import com.syrorio.srv.resources.HTTPResource;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * The ServletContext for the httpd server
 */
public class AgoServletContext implements javax.servlet.ServletContext
{
	/**
	 * Initial capacity of the init-parameter map; the map grows past it as needed.
	 */
	private final static int INITIAL_MAP_SIZE = 9;
    
    protected httpd m_server = null;
	protected HashMap m_initParams = null;
	protected String m_mimeTypes[] = null;
    protected AgWarListenerManager m_listenerManager = null;
    protected String m_webappName = null;
    /**
     * Created lazily by setAttribute or getAttributeNames; getAttribute, removeAttribute and
     * shutdownContext treat null as no attributes.
     */
    private Hashtable m_attributes;
    
	/**
	 * Only this constructor makes the temp directory. m_listenerManager is still null here, so
	 * setting the tempdir attribute notifies no listener.
	 */
	public AgoServletContext( httpd server )
	{
		m_server = server;
        m_initParams = null;
		m_mimeTypes = null;
		m_webappName = null;
        createTempDir();
	}

	public AgoServletContext( httpd server,
	                          String initParams[],
	                          String mimeTypes[], 
	                          AgWarListenerManager listenerManager,
	                          String webappName )
	{
		m_server = server;
		m_mimeTypes = mimeTypes;
		m_listenerManager = listenerManager;
		m_webappName = webappName;
		
		//initParams may be null; otherwise it holds name/value pairs
		if( initParams != null )
		{
			m_initParams = new HashMap(INITIAL_MAP_SIZE);
			// Pairs are read two at a time: {"x","1"} maps x to 1. An odd-length array throws on
			// the last pass.
			for( int n = 0 ; n < initParams.length ; n+=2 )
			{
				m_initParams.put( initParams[n+0], 
				                  initParams[n+1] );
			}
		}
	}
    
    ///////////////////////////////////////////////////////////////////////////////
    // METHODS - AGOSERVLETCONTEXT IMPLEMENTATION
    ///////////////////////////////////////////////////////////////////////////////

    AgWarListenerManager getListenerManager()
    {
    	return m_listenerManager;
    }
    
    //this is the temp directory of the default context,
    //we will use the hash code as id
    protected void createTempDir()
    {
        // String.hashCode of a fixed string is the same on every run, so the default context
        // reuses, and first empties, the same directory each time it starts.
        String name = Integer.toString( "TheDefaultContext".hashCode() );
        createTempDir ( name );
    }

    //this is the temp directory, emptied if it already exists
    protected void createTempDir( String uniqueName )
    {
    	if( uniqueName == null ) return;
    	
        // Parts are joined by plain concatenation, so a configured home must end with a separator.
        // Without the property the base is "temp/", giving the tree temp/temp/servletTemp under
        // the working directory.
        String silverHome = System.getProperty( "sssw.home", "temp" + File.separatorChar );
        String parentDirStr  = silverHome + "temp" + File.separatorChar + "servletTemp";
        File tempRoot = new File ( silverHome + "temp" );
        File parentDir = new File ( parentDirStr );
        // For example, uniqueName "123" gives the directory servletTemp/temp123.
        File newDir = new File ( parentDirStr + File.separatorChar + "temp" + uniqueName );
        if( parentDir.exists() == false )  parentDir.mkdirs();
        // An existing directory is emptied and deleted by flushDirectory and then recreated below,
        // so files left from an earlier run are gone.
        if ( newDir.exists() == true )
        {
            flushDirectory ( newDir );
        }
        newDir.mkdir();
        // Stored as a File under the servlet API's temp-dir attribute name; shutdownContext reads
        // it back from here.
        setAttribute("javax.servlet.context.tempdir", newDir);
    }

    /**
     * Deletes depth first, emptying each subdirectory before deleting it, because File.delete
     * fails on a non-empty directory. Failed deletes are ignored. A null list, as for a plain file
     * or an unreadable directory, leaves fileObj itself in place.
     */
    private static void flushDirectory( File fileObj )
    {
        String fileList[] = fileObj.list();
        if (fileList != null)
        {
            int fileCount = fileList.length;
            for (int fileIndex = 0; fileIndex < fileCount; fileIndex++)
            {
                File curFile = new File (fileObj, fileList[fileIndex]);
                if (curFile.isDirectory())
                {
                    flushDirectory ( curFile );
                }
                try
                {
                    curFile.delete();
                }
                catch (Exception e) {}
            }
            try
            {
                fileObj.delete();
            }
            catch (Exception e) {}
        }
    }

	/**
	 * A trailing #fragment is cut off, and an extension is taken only when the last '.' comes
	 * after the last '/' and '?'. "/a/b.HTML" gives ".html"; "/a.b/c" and "/a/b.html?x" give "".
	 */
	public String getMimeType( String file )
	{
		String ext = "";
		int idx1 = file.lastIndexOf( '#' );
		if (idx1 != -1) file = file.substring( 0, idx1 );
		idx1 = file.lastIndexOf( '.' );
		int idx2 = file.lastIndexOf( '/' );
		idx1 = Math.max( idx1, idx2 );
		idx2 = file.lastIndexOf( '?' );
		idx1 = Math.max( idx1, idx2 );
		if( idx1 != -1 && file.charAt( idx1 ) == '.' )
		{
			ext = file.substring( idx1 ).toLowerCase();
		}
		
		//look up in the configured mime types first
		if( ext != null && m_mimeTypes != null )
		{
			// The array holds extension/type pairs without the dot, e.g. {"html","text/html"}
			// matches ".html"; the first matching pair wins.
			for( int i = 0 ; i < m_mimeTypes.length ; i+=2 )
			{
				if( ext.equals( "." + m_mimeTypes[i] ) )
				{
					return m_mimeTypes[i+1];
				}
			}
		}
		
		// Reached when no configured pair matches, including when the extension is empty.
		return AgoURLHelper.getContentTypeFromExtension( ext, true );
	}

	public URL getResource( String uripath )
        throws MalformedURLException
	{
		// Only paths starting with '/' are accepted; an empty string makes charAt throw
		// StringIndexOutOfBoundsException instead.
		if( uripath == null || uripath.charAt(0) != '/' )
			throw new MalformedURLException();
		
		HTTPResource rsrc = null, root = null;
		// Any failure in the lookup, including a failed cast to HTTPResource, yields null rather
		// than an exception.
		try
		{
			AgWebbaseMgr webbaseMgr = AgWebbaseMgr.getWebbaseMgr();
			AmbryWebbase wb = webbaseMgr.getWebmaster();
			root = (HTTPResource)wb.getRootResource();
			rsrc = (HTTPResource)HTTPResource.lookupResource( root, uripath );
		}
		catch( Exception x )
		{
			return null;
		}
		
		// Builds an http URL on localhost with the default port (-1) and the resource's own URL as
		// the file part.
		return new URL( "http", "localhost", -1, rsrc.getURL() );
	}

	public InputStream getResourceAsStream( String uripath )
	{
		// Every failure, including a malformed path, becomes null, so a caller cannot tell a
		// missing resource from a bad path.
		try
		{
			URL url = getResource( uripath );
			if( url == null )
				return null;
			return url.openStream();
		}
		catch( Exception x )
		{
			return null;
		}
	}
    
    public Set getResourcePaths(String s)
    {
        return null;
    }

	public javax.servlet.RequestDispatcher getRequestDispatcher( String uripath )
	{
		if( agentDebug(2) )
		{
			dp( "AgoServletContext.getRequestDispatcher(\"" + uripath + "\")" );
		}

		//look up the resource and ask it for a dispatcher
        RequestDispatcher rd = null;
        // Same lookup as getResource, but the found resource supplies the dispatcher; any
        // exception gives null.
        try
        {
        	AgDirectoryResource root = (AgDirectoryResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
        	HTTPResource rsrc = (HTTPResource)HTTPResource.lookupResource( root, uripath );
            rd = rsrc.getRequestDispatcher( uripath );
        }
        catch( Exception x )
        {
            rd = null;
        }
        
		if( agentDebug(2) )
		{
			dp( "AgoServletContext.getRequestDispatcher(\"" + uripath + "\") "
					+ "returning " + rd );
		}

		return rd;
	}
	
    public RequestDispatcher getNamedDispatcher( String s )
    {
        return null;
    }

    //returns the path unchanged
    public String getRealPath( String path )
    {
        return path;
    }

    //"/" is the default context, otherwise the context of the web app at uripath
     public ServletContext getContext( String uripath )
    {
        // The root path returns the shared default context from the factory, not this instance.
        if( "/".equals(uripath) ) {
          return AgoDefaultServletContextFactory.getDefaultServletContext(m_server);
        }

        try {
            AgWebbaseMgr webbaseMgr = AgWebbaseMgr.getWebbaseMgr();
            AmbryWebbase wb = webbaseMgr.getWebmaster();
            HTTPResource root = (HTTPResource) wb.getRootResource();
            HTTPResource urlresource = (HTTPResource) HTTPResource.lookupResource(root, uripath);
            
            // Only a web-app resource has a context of its own; any other resource type gives
            // null.
            if ( urlresource instanceof AgWarURLResource == false ) return null;
            AgWarURLResource awuResource = ( AgWarURLResource ) urlresource;
            AgWarResource remoteWarResource = awuResource.getWarResource();
            return remoteWarResource.getContext();
        } 
        catch(Exception ex ) 
        {
            if( agentDebug(2) )
            {
                dp( "getContext: Exception occurred when looking up the remote context" );
                ex.printStackTrace();
            }
            
            return null;
        }
    }

    public String getServerInfo()
	{
		return m_server.getSoftware();
	}
	
    public String getServletContextName()
    {
        return m_webappName;
    }

    public String getInitParameter( String name )
	{
		if( name != null && m_initParams != null )
			return (String)m_initParams.get( name );
		return null;
	}

	public java.util.Enumeration getInitParameterNames()
	{
		if( m_initParams != null )
			return new AgoIteratorEnumeration( m_initParams.keySet().iterator() );
		else
			return new AgoEmptyEnumeration();
	}

	public Object getAttribute( String name )
	{
		if ( m_attributes == null ) return null;
		Object oldobj = m_attributes.get( name );
		// checkLoader may return a different object for the stored value. When it does, the stored
		// entry is replaced so later reads get the new object directly, and no listener is told of
		// the swap.
		Object newobj = AgoBaseClassLoader.checkLoader( name, oldobj);
		if ( newobj != oldobj )
		{
			m_attributes.put(name,newobj);
			return newobj;
		}
		return oldobj;
	}

	public Enumeration getAttributeNames()
	{
		// Creates the table if absent so an empty enumeration can still be returned.
		if (m_attributes == null)
		{
			m_attributes = new Hashtable();
		}
		return m_attributes.keys();
	}
	
	public void setAttribute( String name, Object value)
	{
		if (m_attributes == null)
		{
			m_attributes = new Hashtable();
		}
		// A null value acts as removal, as the servlet API specifies for setAttribute.
		if ( value == null )
		{
		    removeAttribute( name );
		    return;
		}
		boolean replacing = false;
		Object oldValue = m_attributes.get(name);
		if (oldValue != null)
		{
		    replacing = true;
		}
		
		m_attributes.put( name, value );
		
		// The change is already in the table when listeners run. They get the old value on a
		// replace and the new value on an add.
		if (m_listenerManager != null)
		{
		    if (replacing)
		    {
		        m_listenerManager.contextAttributeReplaced(this, name, oldValue);
		    }
		    else
		    {
		        m_listenerManager.contextAttributeAdded(this, name, value);
		    }
		}
	}
	
	public void removeAttribute( String name )
	{
		if (m_attributes == null) return;
		Object oldValue = m_attributes.get(name);
		m_attributes.remove( name );
		// Only a name that had a value is reported; removing an absent name is silent.
		if (oldValue != null)
		{
		    if (m_listenerManager != null) m_listenerManager.contextAttributeRemoved(this, name, oldValue);
		}
	}

	/**
	 * Together with getMinorVersion, reports servlet API version 2.3.
	 */
	public int getMajorVersion()
	{
		return 2;
	}

	public int getMinorVersion()
	{
		return 3;
	}

	public void log( String msg )
	{
		if( agentDebug(2) )
		{
			dp( "AgoServletContext.log(\"" + msg + "\") called" );
		}
		if( agentDebug(6) )
			Thread.dumpStack();
		m_server.log( msg );
	}

	public void log( String msg, Throwable t )
	{
		if( agentDebug(2) )
		{
			dp( "AgoServletContext.log(\"" + msg + ", e\") called, e is:" );
			t.printStackTrace();
			if( agentDebug(6) )
				Thread.dumpStack();
		}

		// Message and stack trace are printed into one buffer so they reach the server log as a
		// single entry.
		ByteBufferOutputStream out = new ByteBufferOutputStream();
		PrintStream ps = new PrintStream( out );
		ps.println( msg );
		t.printStackTrace( ps );

		m_server.log( out.getBuffer().toString() );
	}

	public Servlet getServlet( String name )
		throws ServletException
	{
		return null;
	}

	public java.util.Enumeration getServlets()
	{
		return new AgoEmptyEnumeration();
	}

	public java.util.Enumeration getServletNames()
	{
		return new AgoEmptyEnumeration();
	}

	public void log( Exception exception, String msg )
	{
		log( msg, (Throwable)exception );
	}


	
	/**
	 * Deletes the temp directory first, while its attribute is still present, then clears the
	 * attributes. Contexts built with the web-app constructor have no tempdir attribute, so that
	 * step does nothing for them.
	 */
	public void shutdownContext()
	{
	    //delete the temp directory
	    File tempdir = (File)getAttribute("javax.servlet.context.tempdir");
	    if (tempdir != null && tempdir.exists()) flushDirectory(tempdir);
	    
	    //Use iterator so the entry can be removed while listeners are notified
	    if (m_attributes != null && m_listenerManager != null)
	    {
		    // Removing through the iterator lets the loop delete entries while walking the table.
		    // Each entry is gone before its listener call, and without a listener manager the
		    // attributes are left as they are.
		    Iterator itr = m_attributes.entrySet().iterator();
		    
	        while (itr.hasNext())
	        {
	          Map.Entry entry = (Map.Entry)itr.next();
	          
		      String key = (String)entry.getKey();
		        
		      Object value = entry.getValue();
		        
		      itr.remove();
		        
		      if (value != null && m_listenerManager != null)
		        {
		            m_listenerManager.contextAttributeRemoved(this, key, value);
		        }
	        }
	      
		        
	    }
	}

	public boolean isDefaultContext()
	{
		return true;
	}

	public AgiServer getServer() 
	{
		// Reaches the server API through the httpd's current session.
		return m_server.getSession().getAgiServer();
	}

	public String getContextPath(String relURL)
	{
		return null;
	}

	/**
	 * True when the server's agent debug level is at least the given level; with the setting at 2,
	 * messages at levels 1 and 2 print but level 6 stack dumps do not.
	 */
	protected boolean agentDebug( int level ) { return (m_server.getAgentDebug() >= level); }
	/**
	 * Debug text goes to standard output, not the server log.
	 */
	protected void dp(String s) { System.out.println(s); }

}
