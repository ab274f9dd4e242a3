package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoBusObjsStats;
import com.syrorio.srv.api.AgoObjectStats;
import com.syrorio.srv.api.AgoSessionStats;
import com.syrorio.srv.http.httpd;

import java.io.Serializable;

/**
 * Class that manages listeners for 'Invoked Action'.
 * Manages a set of invoked action listeners and fires the listeners
 * when appropriate. 
 */

public class AgoInvoker extends AgoBusinessObjectProducer
    implements AgiInvokedEventProducer 
{
    public AgoInvoker (httpd server)
    {
	super(server, server.getInvokedObjectHolder());
    }

    /**
     * Returns null when no listener is registered under name and db, or when the entry holds no
     * object. Otherwise returns the event carrying the result.
     */
    public InvokeResult fireInvokedListener (String name, String db,
	AgiSession session, Serializable param)
    {
	if (m_server.isTrace())
	{
	    m_server.trace("Trying to fire invoked listener "+db+":"+name);
	}

	AgMetaData meta = null;
	ObjectHolderEntry ohe = m_listeners.getObjectHolderEntry
	    (name, db);
	if (ohe == null)
	    return null;
	AgiInvokedListener il = (AgiInvokedListener)ohe.getObject();
	if (il == null)
	    return null;

	if (m_server.isTrace())
	{
	    m_server.trace("Firing "+name);
	}

	//Create the event
	AgoInvokedEvent e = new AgoInvokedEvent(this, db, session, param);

	// Cache meta data for event
	e.initAgDatas(name);

	//Set the context classloader appropriately
	Thread thr = Thread.currentThread();
	// The listener runs with its own context class loader. The caller's loader is restored in
	// finally, even when the listener throws.
	ClassLoader oldContextClassLoader = thr.getContextClassLoader();
	try
	{
	    ClassLoader newContextClassLoader = ohe.getClassLoader();
	    thr.setContextClassLoader(newContextClassLoader);
	    e.setClassLoader(newContextClassLoader);
	    // Let the listener initialize the datastores itself if it can,
	    // otherwise set them to read or read/write
	    // based on accesses. 
	    if (il instanceof AgiInitDatas)
		    ((AgiInitDatas)il).ag_initDataStores(e);
		else
		    e.ag_initDataStoresAutomatically();

	    il.invoked(e);
	}
	catch (Exception x)
	{
	    // An Exception thrown by the listener becomes the result instead of propagating to the
	    // caller.
	    e.setResult(x);
	}
	finally
	{
	    thr.setContextClassLoader(oldContextClassLoader);
	}
	// Statistics are counted even when the listener threw.
	m_listeners.incStatistic
	    (AgoObjectStats.TRIGGER_INVOKED_EVENTS, name, db);
	AgWebbaseMgr.getWebbaseMgr().getWebbase(db).incTriggerStatistic
	    (AgoBusObjsStats.TRIGGER_INVOKED_EVENTS);

	// Must call closeAllAgaDatas() to force all the open cursors to close
	e.closeAllAgaDatas();
	
	if (m_server.isTrace())
	{
	    m_server.trace("Fired invoked listener "+db+":"+name);
	}
	// session must not be null here, or this throws after the listener has already run.
	session.incStat(AgoSessionStats.BO_INVOKE);
	return e;
    }

}
