/*
 * Runs a request through the servlet registered for a name and database. Each servlet lifecycle
 * call runs with a context class loader taken from the holder entry, or from the servlet's own
 * class in cleanup, and the thread's previous loader is restored afterwards. Non-persistent
 * servlets are initialized and destroyed around every request. Persistent ones are initialized
 * once per holder entry and recorded in a static set shared by all invokers, and removeListener
 * and cleanup destroy them from there. Successful requests are tallied on the listener holder, the
 * database's webbase and the client session.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgoBusObjsStats;
import com.syrorio.srv.api.AgoObjectStats;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.http.EmittedReplyContent;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * AgoServletInvoker implements business object event notification
 * for servlets.
 * <br>
 */
public class AgoServletInvoker
    extends AgoBusinessObjectProducer
    implements AgiServletInvokerEventProducer
{

    /**
     * Static, so one set serves every invoker; it holds persistent servlets whose init succeeded
     * so they can be destroyed later, and every access locks the set itself.
     */
    private static HashSet           m_persistServlets         = new HashSet();
	
	public AgoServletInvoker(httpd server)
	{
		super(server, server.getServletObjectHolder());
	}

	/**
	 * Returns false when no entry or servlet object is registered for name and db. Otherwise it
	 * runs init if needed, then service, completes the reply, tallies statistics, and destroys
	 * non-persistent servlets. If init throws, none of the later steps run. If service throws,
	 * the data stores are closed and a non-persistent servlet is destroyed before it propagates.
	 */
	public boolean serviceRequest(String name, String db, Request request,
    Reply reply)
      throws DBXception, ServletException, IOException, Exception
	{
        // Becomes true only after a non-persistent servlet's init returns, so destroy is never
        // called on an instance whose init threw.
        boolean             needDestroy = false;
        AgMetaData		    meta = null;
		Servlet             listener = null;

		ObjectHolderEntry ohe = m_listeners.getObjectHolderEntry(name, db);
        if (ohe == null) {
            // that servlet is not being listened to by this DB
            return false;
        }

		listener = (Servlet)ohe.getObject();
		if (listener == null)
            return false;

        // The current context class loader is saved so each switch to the entry's loader below can
        // be undone in a finally.
        Thread thr = Thread.currentThread();
        ClassLoader newContextClassLoader = ohe.getClassLoader();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

            //make servlet context initializes from the default one
            AgoServletContext servletContext = AgoDefaultServletContextFactory.getDefaultServletContext(m_server);
            String className = listener.getClass().getName();
            AgoServletConfig config = new AgoServletConfig(className, servletContext);

            boolean persistent = ohe.isPersistent();
            // Locking the entry keeps two concurrent first requests to a persistent servlet from
            // both calling init; the initCalled check must stay inside this block.
            synchronized (ohe) {
        
            // Non-persistent servlets are initialized on every request; persistent ones only until
            // the entry records a completed init.
            if (!persistent || 
                (persistent && !ohe.initCalled()))
            {
                try {
                    thr.setContextClassLoader(newContextClassLoader);
                    listener.init(config);
                    if (!persistent)
                        needDestroy = true;
                    else {
                        // Marked only after init returns, so if init throws, the next request to
                        // this persistent servlet tries init again.
                        ohe.setInitCalled();
                        synchronized (m_persistServlets) {
                            m_persistServlets.add(listener);
                        }
                    }
                }
				finally
				{
                    thr.setContextClassLoader(oldContextClassLoader);
                }
            }
            }

        AgoHttpRequestEvent reqevt =
            (AgoHttpRequestEvent)request.getServletRequest(this, db, true);
        AgoHttpReplyEvent repevt =
            (AgoHttpReplyEvent)reply.getServletResponse(request);
        
        reqevt.initAgDatas(name);

        // Each request gets a fresh request context built on the default servlet context.
        AgoHttpRequestContext requestContext = new AgoHttpRequestContext(servletContext);
        reqevt.setRequestContext(requestContext);

        try {
            thr.setContextClassLoader(newContextClassLoader);
            // Data-store setup is inside the same try as service, so a failure here also closes
            // the stores and destroys a non-persistent servlet.
            if(listener instanceof AgiInitDatas)
               ((AgiInitDatas)listener).ag_initDataStores(reqevt);
            else
                 reqevt.ag_initDataStoresAutomatically(); 

            listener.service(reqevt, repevt);
        }
        catch (Exception x) {
            // The catch runs before the outer finally, so destroy below still runs under the
            // entry's class loader; the inner finally makes destroy run even if closing the data
            // stores throws.
            try {
                reqevt.closeAllAgaDatas();
            }
            finally {
                if (needDestroy) {
                    try {
                        listener.destroy();
                    }
                    catch (Exception y) {
                        m_server.errlog(listener, "destroy() threw " + y);
                    }
                }
            }
            // Rethrowing skips the reply completion, statistics and session counter, so only
            // successful requests are counted.
            throw x;
        }
        finally{
            thr.setContextClassLoader(oldContextClassLoader);
        }
        
        // A locked reply event is left uncompleted; the dispatcher's include locks it while an
        // included resource runs.
        if (!repevt.getLocked()) {
            // complete the reply unless it has been locked
            repevt.completeContent();
        }

        // The dispatcher's forward adopts the target resource's reply and marks the event
        // forwarded; that reply's content is then replaced here.
        if (repevt.getForwarded()) {
            reply.setContent(new EmittedReplyContent(-1));
		}

        //
        // tally this request for statistics tracking purposes
        //
        m_listeners.incStatistic(AgoObjectStats.TRIGGER_SERVLET_EVENTS,
                                 name, db);
        AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(db);
        webbase.incTriggerStatistic (AgoBusObjsStats.TRIGGER_SERVLET_EVENTS);

        reqevt.closeAllAgaDatas();

        // Errors from destroy are logged rather than thrown, so the request still returns true.
        if (needDestroy) {
            /* non-singleton instance, destroy it now. */
			try
			{
                thr.setContextClassLoader(newContextClassLoader);
				listener.destroy();
			}
			catch (Exception x)
			{
				m_server.errlog(listener, "destroy() threw " + x);
			}
			finally
			{
                thr.setContextClassLoader(oldContextClassLoader);
			}
        }
		
        /* increment the counters for this session */
        request.getClient().getSession().incStat(AgoSessionStats.SERVLET_INVOKE);
        
        return(true);
	}

    /**
     * Holds the holder's lock for the whole scan and the final remove; every entry matching name
     * and db is visited, but only persistent entries whose init ran are destroyed, since
     * non-persistent instances were already destroyed after their request.
     */
    public boolean removeListener (String name, String db)
    {
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();
		synchronized (m_listeners)
        {
            for (Enumeration enumeration = m_listeners.elements(); 
                 enumeration.hasMoreElements(); ) 
            {
                ObjectHolderEntry ohe = 
                    (ObjectHolderEntry)enumeration.nextElement();

                if (!ohe.matchNameAndDB(name, db))
                    continue;

                if (ohe.isPersistent() && ohe.initCalled()) {

                    ClassLoader newContextClassLoader = ohe.getClassLoader();
                    
                    Servlet servlet = null;
                    
                    try {
                        thr.setContextClassLoader(newContextClassLoader);
                        servlet = (Servlet)ohe.getObject();
                        if (servlet != null) {
                            servlet.destroy();
                        }
                    }
                    catch (Exception x) {
                        m_server.errlog(servlet, "destroy() threw " + x);
                    }
                    finally
                    {
                        thr.setContextClassLoader(oldContextClassLoader);
                    }

                    // The servlet is dropped from the shared set so cleanup does not destroy it a
                    // second time.
                    synchronized (m_persistServlets) {
                        if (ohe.isPersistent() && servlet != null) {
                            m_persistServlets.remove(servlet);
                        }
                    }
                }
            }

            // finished destroying any persistent servlets.
            // do default remove
            return(m_listeners.remove(name, db));
        }
    }
	
    /**
     * Destroys every servlet still in the shared set, using the loader of the servlet's own class;
     * entries are iterated without being removed from the set.
     */
    public void cleanup ()
    {
        Thread thr = Thread.currentThread();
        ClassLoader oldContextClassLoader = thr.getContextClassLoader();

        synchronized (m_persistServlets) {
            for (Iterator iter = m_persistServlets.iterator(); 
                iter.hasNext(); )
               
            
            {
                Servlet servlet = (Servlet)iter.next();
                

                /* find out context classloader associated with destroyed servlet */
                 ClassLoader newContextClassLoader = servlet.getClass().getClassLoader();

                
                try {
                    /* load appropriate context class loader as a context class loader */
                    thr.setContextClassLoader(newContextClassLoader);
                    servlet.destroy();
                }
                catch(Exception x) {
                    m_server.errlog(servlet, "destroy() threw " + x);
                }
                finally
                {
                    thr.setContextClassLoader(oldContextClassLoader);
                }
            }            
        }
    }

    /**
     * Returns the names of the servlets listened to by the given database.
     */
    Enumeration getListenerNames(String db) {
        // Wraps the holder's names for the database in a ListenerNameEnumeration.
        return new ListenerNameEnumeration(m_listeners.getNames(db));
    }
}
