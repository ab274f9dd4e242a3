/*
 * Dispatches a data source request to the listener registered under a name and database. It builds
 * an AgoDataSourceEvent, runs the listener's query with the listener's class loader as the thread
 * context loader, and returns the event as the result. Listeners come from the server's data
 * source object holder given to the base producer. An Exception from the listener is stored in the
 * event rather than thrown. After each invocation, statistics are counted per object and per
 * holder, and the event's AgaDatas are closed.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoBusObjHolderStats;
import com.syrorio.srv.api.AgoObjectStats;
import com.syrorio.srv.http.httpd;

import java.io.Serializable;

public class AgoDataSourceProducer extends AgoBusinessObjectProducer implements AgiDataSourceEventProducer
{

    public AgoDataSourceProducer(httpd server)
    {
	super(server, server.getDataSourceObjectHolder());
    }
    
    
    public DataSourceResult fireDataSourceListener(String name, String db, AgiSession session, Serializable param) 
    {
	AgiDataSourceListener dsl;
	AgMetaData            meta = null;
	ClassLoader           oldContextClassLoader;
	ClassLoader           newContextClassLoader;
	
	ObjectHolderEntry ohe = m_listeners.getObjectHolderEntry(name, db);
	// Returns null when there is no entry or the entry holds no object, and in that case no
	// statistics are counted.
	if (ohe == null)
	    return null;
	
	dsl = (AgiDataSourceListener)ohe.getObject();
	if (dsl == null)
	    return null;
	
	// preserve current context class loader
	Thread thr = Thread.currentThread();
	// The saved loader is restored in finally, even when the listener throws.
	oldContextClassLoader = thr.getContextClassLoader();
	newContextClassLoader = ohe.getClassLoader();
	
	AgoDataSourceEvent e = new AgoDataSourceEvent(this, db, session, newContextClassLoader, param);
	e.initAgDatas(name);
	
	try
	{
	    //set context class loader
	    thr.setContextClassLoader(newContextClassLoader);
	    e.setClassLoader(newContextClassLoader);
	    
	    // A listener implementing AgiInitDatas sets up its own data stores, and the others get
	    // automatic setup, before invokeQuery runs.
	    if (dsl instanceof AgiInitDatas) {
		((AgiInitDatas) dsl).ag_initDataStores(e);
	    } else { 
		e.ag_initDataStoresAutomatically();
	    }
	    dsl.invokeQuery(e);
	}
	catch (Exception x)
	{
	    // Only Exception is caught, so an Error propagates after the loader is restored, without
	    // updating statistics or closing AgaDatas.
	    e.setResult(x);
	}
	finally
	{
	    //restore context class loader
	    thr.setContextClassLoader(oldContextClassLoader);
	}
	
	// Update the statistics for the object and for the holder.
	m_listeners.incStatistic(AgoObjectStats.TRIGGER_DATASRC_EVENTS, name, db);
	m_listeners.incStatistic(AgoBusObjHolderStats.TRIGGER_DATASRC_EVENTS, db);
	
	// Close any AgaDatas implementations that may have been populated during processing.
	e.closeAllAgaDatas();
	
	return e;
    } 
    
    
    public AgMetaData listAsMeta(String dbname, boolean justupdatable) 
    {
	// Relies on the holder being a DSOObjectHolder; any other holder makes the cast throw
	// ClassCastException.
	return ((DSOObjectHolder)m_listeners).listAsMeta(dbname, justupdatable);
    }
    
    
    public static void dp(String s) 
    {
	System.out.println(s);
    }


}
