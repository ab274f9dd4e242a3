/*
 * Represents one database table as a design element: it derives the table's URLs, lists its
 * columns for SELECT permissions from the schema, and manages the table's listeners, kept in the
 * webbase's object holder for the table name. Listeners are notified in two phases.
 * fireBeforeTableListeners calls beforeTableChange on each listener and records the listeners that
 * succeeded, with their events and class loaders, in a TableEventProgress. fireTableListeners and
 * fireModifyTableListeners then walk those parallel vectors for row, completion and abort
 * callbacks. Each callback runs with the listener's own class loader as the thread's context
 * loader, and the caller's loader is restored afterwards.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiRowCursor;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTable;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.busobj.AgaRowData;
import com.syrorio.srv.busobj.AgiInitDatas;
import com.syrorio.srv.busobj.AgiTableListener;
import com.syrorio.srv.busobj.AgoRowDeleteEvent;
import com.syrorio.srv.busobj.AgoRowInsertEvent;
import com.syrorio.srv.busobj.AgoRowModifyEvent;
import com.syrorio.srv.busobj.AgoTableEvent;
import com.syrorio.srv.busobj.AgoTableRowEvent;
import com.syrorio.srv.busobj.AgoTransactionAbortEvent;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.busobj.ObjectHolderEntry;
import com.syrorio.srv.busobj.TableEventProgress;
import com.syrorio.srv.busobj.TransactionAbortedException;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.sql.AgConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.Vector;

class AgoTable extends PvSrvDesignElement implements AgiTable
{
  private URL m_dbURL;
  /**
   * Web server used only for trace output while firing listeners.
   */
  private httpd	m_httpd;
  /**
   * Listener entries; each carries the listener object, its database, its name and its class
   * loader.
   */
  private ObjectHolder m_listeners;

  private String m_tableName;

  /**
   * Runtime class name, captured once and compared by equals.
   */
  private String m_classname;

  AgoTable( String name, AgoDatabase db, httpd http )
    throws MalformedURLException
  {
    m_db = db;
    m_dbname = m_db.getName();
    m_webbase = m_db.getWebbase();
    m_httpd = http;
    m_tableName = name;
    m_listeners = m_db.getWebbase().getObjectHolder(name);

    AgiServer server = m_db.getAgiServer();

    m_classname = this.getClass().getName();

    // The database URL is the server URL with the database name appended relatively; the table's
    // metadata URL is then built under it from the entities path plus the table name.
    m_dbURL = AGC.buildRelativeUrl(server.getURL(), m_dbname);

    String strDir = "SilverStream/Meta/Entities/" + name;

    URL url = PvSrvHelper.buildUrlWithRelative(m_dbURL, strDir);

    init(name, "Table", url, server);
  }



  /**
   * Only the SELECT permission type has variables: the column names of every schema entry whose
   * Name equals this table's name, in schema order. Any other type throws an application exception
   * carrying the type, and an unknown table yields an empty enumeration.
   */
  public Enumeration getVariables(String permType)
         throws AgoUnrecoverableSystemException, AgoSecurityException
  {
    Vector v = new Vector();
    if ( AgoPermission.SELECT.equals(permType))
    {

      try
      {
        AgMetaData dbMeta = m_webbase.getDBSchemaClone();
        AgMetaData m = new AgMetaData();
        for ( m = dbMeta.getFirstChild(); m != null; m = m.getNextMetaData() )
        {
          // A schema entry without a Name fails here and is reported as message 57.
          String name = (String)m.getProperty("Name");
          if (name.equals(m_tableName))
          {
            AgMetaData n = new AgMetaData();
            for ( n = m.getFirstChild(); n != null; n = n.getNextMetaData() )
            {
              String column = (String)n.getProperty("Name");
              v.addElement(column);
            }
          }
        }
      }
      catch (Exception ex)
      {
	      if (ex instanceof AgoUnrecoverableSystemException)
	        throw (AgoUnrecoverableSystemException) ex;

	      if (ex instanceof AgoSecurityException)
	        throw (AgoSecurityException) ex;

	      throw new  AgoUnrecoverableSystemException(ex, m_IC, 57);
      }
    }
    else
    {
      throw new AgoApplicationException(null, m_IC, 0,
                                    permType,
                                    null
                                    );
    }
    return v.elements();
  }


  public String getName( )
  {
    return m_tableName;
  }

  public AgiServer getAgiServer( )
  {
    return m_server;
  }

  public void addListener( String name, String db, boolean persistent )
  {
    // Delegates to the holder, keyed by listener name and database.
    m_listeners.add(name,db,persistent);
  }

  public boolean removeListener( String name , String db )
  {
    return m_listeners.remove(name,db);
  }

  public AgMetaData listAsMeta( String dbname )
  {
    return m_listeners.listAsMeta(dbname);
  }

  /**
   * Listeners whose entry holds no object are skipped. A listener whose data-store setup or
   * beforeTableChange throws is logged, has its data stores closed and is left out of the result,
   * so it gets no later callbacks. dbConn must be an AgConnection, since the cast happens outside
   * the try.
   */
  public  TableEventProgress
	    fireBeforeTableListeners( int tid , Connection dbConn )
  {
    if (m_httpd.isTrace())
      m_httpd.trace("Firing table listeners for table "+m_tableName);
    Thread thr = Thread.currentThread();
    ClassLoader oldContextClassLoader = thr.getContextClassLoader();
    int size;
    Enumeration enumeration;
    // Only the size and the enumeration are taken under the holder's lock; iteration follows
    // outside it.
    synchronized (m_listeners)
    {
      size = m_listeners.size();
      enumeration = m_listeners.elements();
    }
    // Three parallel vectors: index i of each belongs to the same listener, which the later fire
    // methods rely on.
    Vector events = new Vector(size);
    Vector listeners = new Vector(size);
    Vector loaders = new Vector(size);
    while (enumeration.hasMoreElements())
    {
      ObjectHolderEntry ohe =
	(ObjectHolderEntry) enumeration.nextElement();
      if (m_httpd.isTrace())
	m_httpd.trace("Firing "+ohe.getName());
      AgiTableListener l = (AgiTableListener) ohe.getObject();
      if (l == null)
      {
	continue;
      }

      AgiSession session = m_server.getServerSession();
      AgoTableEvent e = new
	AgoTableEvent( this,
		       ohe.getDatabase(),
		       session,
		       m_tableName,
		       tid,
		       (AgConnection) dbConn );
      e.initAgDatas(ohe.getName());
      ClassLoader newContextClassLoader = ohe.getClassLoader();
      try
      {
	thr.setContextClassLoader(newContextClassLoader);
	// A listener implementing AgiInitDatas prepares its own data stores; otherwise the event
	// prepares them automatically.
	if (l instanceof AgiInitDatas)
	  ((AgiInitDatas) l).ag_initDataStores(e);
	else
	  e.ag_initDataStoresAutomatically();
	l.beforeTableChange(e);
	// Recorded only after beforeTableChange returns normally.
	listeners.addElement(l);
	events.addElement(e);
	loaders.addElement(newContextClassLoader);
      }
      catch (Exception x)
      {
        getAgiServer().errlog("Exception runing beforeTableChange in table listeners for "
                              + m_tableName + ": " + x);
        e.closeAllAgaDatas();
      }
      finally
      {
	// Restores the caller's loader even when the listener throws.
	thr.setContextClassLoader(oldContextClassLoader);
      }
    }
    return new TableEventProgress(listeners, events, loaders);
  }

  /**
   * Never returns normally: it always throws, with message 85 built from the listener's class name
   * and the event's abort message.
   */
  private final String abortWithMsg(AgiTableListener l, AgoTableRowEvent r)
    throws TransactionAbortedException
  {
    String msg = SrvAdmResources.getIC().buildMessage(
	       85,
	       l.getClass().getName(),
	       r.getAbortMessage());

    throw new TransactionAbortedException(msg);
  }

  /**
   * method selects the callback: 2 rowInserted, 3 rowDeleted, 5 afterTableChange, 6 aborted; other
   * values do nothing. An aborted row event throws TransactionAbortedException at once, so later
   * listeners are not called, and the context loader is restored first.
   */
  public void fireTableListeners( TableEventProgress progress,
         int method, AgiRowCursor curs )
         throws TransactionAbortedException
  {
    Thread thr = Thread.currentThread();
    ClassLoader oldContextClassLoader = thr.getContextClassLoader();
    AgaRowData d = (AgaRowData) curs;
    Vector listeners = progress.getListeners();
    Vector events = progress.getEvents();
    Vector loaders = progress.getLoaders();
    int size = listeners.size();
    for (int i = 0; i < size; ++i)
    {
      AgoTableEvent e = (AgoTableEvent) events.elementAt(i);
      AgiTableListener l =
	(AgiTableListener) listeners.elementAt(i);
      ClassLoader newContextClassLoader =
	(ClassLoader) loaders.elementAt(i);
      try
      {
	thr.setContextClassLoader(newContextClassLoader);
	switch (method)
	{
	case 2:
	  {
	    AgoRowInsertEvent insRow = new AgoRowInsertEvent(e,d);
	    l.rowInserted(insRow);
	    if (insRow.isAborted())
	      abortWithMsg(l, insRow);

	    break;
	  }
	case 3:
	  {
	    AgoRowDeleteEvent delRow = new AgoRowDeleteEvent(e,d);
	    l.rowDeleted(delRow);
	    if (delRow.isAborted())
	      abortWithMsg(l,delRow);

	    break;
	  }

	// Completion and abort close the event's data stores after the callback.
	case 5:
	  l.afterTableChange(e);
	  e.closeAllAgaDatas();
	  break;

	case 6:
	  l.aborted(new AgoTransactionAbortEvent(e));
	  e.closeAllAgaDatas();
	default:
	}
      }
      finally
      {
	thr.setContextClassLoader(oldContextClassLoader);
      }
    }
  }


  /**
   * Each listener receives a modify event holding the old and new rows. The abort check comes
   * after the loader is restored, and an abort stops the remaining listeners.
   */
  public void fireModifyTableListeners( TableEventProgress progress,
         AgiRowCursor ocurs, AgiRowCursor ncurs )
         throws TransactionAbortedException
  {
    Thread thr = Thread.currentThread();
    ClassLoader oldContextClassLoader = thr.getContextClassLoader();
    AgaRowData od = (AgaRowData) ocurs;
    AgaRowData nd = (AgaRowData) ncurs;
    Vector listeners = progress.getListeners();
    Vector events = progress.getEvents();
    Vector loaders = progress.getLoaders();
    int size = listeners.size();
    for (int i = 0; i < size; ++i)
    {
      AgoTableEvent e = (AgoTableEvent) events.elementAt(i);
      AgiTableListener l =
	(AgiTableListener) listeners.elementAt(i);
      ClassLoader
	newContextClassLoader = (ClassLoader) loaders.elementAt(i);
      AgoRowModifyEvent modRow = new AgoRowModifyEvent(e,od,nd);

      try
      {
	thr.setContextClassLoader(newContextClassLoader);
	l.rowModified(modRow);
      }
      finally
      {
	thr.setContextClassLoader(oldContextClassLoader);
      }
      if (modRow.isAborted())
	abortWithMsg(l,modRow);
    }
  }

  /**
   * Non-AgoTable objects fail the cast and compare unequal. Tables match when their class name
   * references, webbase objects and table names all agree.
   */
  public boolean equals( Object o )
  {
    if (o == null)
      return false;
    try
    {
      AgoTable t = (AgoTable) o;
      return t.m_classname == m_classname &&
	     t.m_webbase == m_webbase &&
	     t.m_tableName.equals(m_tableName);
    }
    catch (ClassCastException x)
    {
      return false;
    }
  }

  public int hashCode()
  {
    return getUniqueName().hashCode();
  }

}
