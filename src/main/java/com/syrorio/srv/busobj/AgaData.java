package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiGetValue;
import com.syrorio.rt.util.AgoData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.ejb.AgoEJBContext;

import java.io.Serializable;

import javax.ejb.EJBContext;

/** AgaData is a subclass of AgoData that lets the BusinessObject
 *    invoke getData methods. </P>
 */
public class AgaData extends AgoData {
   private AgoBusinessObjectEvent m_event;
   private AgiDatabase m_db;
   private AgiGetValue m_eval;
   private boolean m_closeAfterEvent = true;

   /** Uninitialized instance. Must be initialized with a call to
    *    initialize(String, AgiDatabase).
    */
   public AgaData() {
   }

   /** Initialize the AgoData by setting its ID and AgiDatabase.
    * @param name
    * @param ctxt
    * @throws Exception
    */
   public void initialize(String name, EJBContext ctxt) throws Exception {
      // ctxt must be an AgoEJBContext, or this cast throws ClassCastException.
      AgoEJBContext aCtxt = (AgoEJBContext) ctxt;
      initialize(name, aCtxt.getDatabase());
   }

   /** Initialize the AgoData by setting its ID and AgiDatabase.
    * @param name
    * @param db
    * @throws Exception
    */
   public void initialize(String name, AgiDatabase db) throws Exception {
      // m_db must be set before super.init, because its name is passed as the database name. A
      // null db throws NullPointerException here.
      m_db = db;
      super.init(name, null, m_db.getName());
      setUseExpressions(false);
   // Objects set up through initialize are never closed by
   // AgoBusinessObjectEvent.closeAllAgaDatas. Objects built with only the no-arg constructor keep
   // the default of true.
   setAutoCloseAfterEvent(false);
   }

   /** Set the event object this AgaData is bound to.
    * @param  e A {@link AgoBusinessObjectEvent} used to retrieve the
    *    AgiServer and the AgiDatabase.
    */
   public void setEventObject(final AgoBusinessObjectEvent e) {
      m_event = e;
      // Replaces any database given to initialize. invokeQuery then calls the event's database.
      m_db = m_event.getDatabase();
   }

   /** Set the AgiGetValue interface used to manage this AgiModel.
    */
   public void setBusObj(final AgiGetValue eval) {
      m_eval = eval;
   }

   /** Set whether this AgiModel supports being closed with the event
    *    object.
    * @param  value {@link boolean} true if this model can be
    *    closed with the event within which it is created; false otherwise
    */
   public void setAutoCloseAfterEvent(final boolean value) {
      m_closeAfterEvent = value;
   }

   /** Get whether this AgiModel is to be closed with the event.
    *
    */
   public boolean getAutoCloseAfterEvent() {
      return m_closeAfterEvent;
   }

   /**
    * @see com.syrorio.srv.busobj.AgaData#invokeQuery(Serializable)
    */
   public Object invokeQuery() throws Exception {
      return invokeQuery(null);
   }

   /**
    * Invoke the data source.
    * @param  param {@link Serializable} instance to pass to the invocation.
    *          Must be serializable to be passed to the EJB tier. Can be null.
    * @return the result of the invocation
    * @throws Exception in case of any error.
    * @see #setDataSource(String)
    */
   public Object invokeQuery(Serializable param) throws Exception {
      String dsoSpec = getDataSource();
      Object dsoResult = m_db.invokeDataSourceObject(dsoSpec, param);
      // A null or non-array result is returned as is, unless it is an Exception, which is thrown.
      if (dsoResult == null || !(dsoResult instanceof Object[])) {
         if (dsoResult instanceof Exception)
            throw (Exception) dsoResult;
         return dsoResult;
      }

      // Array results hold the metadata at index 0 and the result at index 1. An Exception at
      // index 1 is thrown before any data store is touched.
      Object[] dsoValues = (Object[]) dsoResult;
      Object result = dsoValues[1];
      if (result instanceof Exception)
         throw (Exception) result;

      String name = getTableDataStoreName();
      //Must set the "Name" metadata so the TDS will recognize it.
      AgMetaData dataSource = (AgMetaData) dsoValues[0];
      dataSource.setValue("Name", name);

      // Call initialization code
      try{
         setInvokedQuery();
         // When bound to an event, the event is the top-level user of the store hierarchy.
         // Otherwise this object is.
         TableDataStoreUser tdsu = m_event != null ? (TableDataStoreUser) m_event : this;
         TableDataStore tds = getTableDataStore();
         // The first invocation builds the child hierarchy. Later invocations reinit the existing
         // store with the new metadata.
         if (tds == null) {
            TableDataStore.initChildHierarchy(tdsu, this, name, dataSource);
         } else {
            tds.reInit(dataSource);
         }
         return result;
      } catch (AgoException e) {
         // Any AgoException during store setup is rethrown as unrecoverable.
         throw new AgoUnrecoverableSystemException(e, null);
      }
   }

   /**
    * Overridden method from TableDataStoreUser since this class can represent data returned from a data source object. In
    * that case the database name should not be retuned.
    * @see com.syrorio.rt.util.TableDataStoreUser#getTableDataStoreDatabase()
    */
   public String getTableDataStoreDatabase() {
      String dataSourceNm = getDataSource();
      if (dataSourceNm != null) {
         return null; // data returned from data source object.
      }
      return super.getTableDataStoreDatabase();
   }
}
