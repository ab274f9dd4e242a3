package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiGroup;
import com.syrorio.rt.util.AgiRowCursor;
import com.syrorio.rt.util.AgiUser;
import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.resources.AgPresentationResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.Resource;
import com.syrorio.srv.security.AgPrincipal;

import java.net.URL;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * All events that occur as a result of the interaction between
 * the User Implemention Objects and the Rapid Accelerator server are implemented as
 * extensions of this class.<br>
 * <br>
 * 
 */
public class AgoBusinessObjectEvent extends EventObject implements TableDataStoreUser {
   private AgiSession m_session;
   /** Reference to {@link Hashtable} of data sets under this event. */
   private Hashtable m_childDatasets;
   private String m_dbname;
   private Hashtable m_agDatasH = new Hashtable(31);
   private Vector m_agDatasV = new Vector(31);
   private AgMetaData m_meta;
   private TableDataStore m_tds;
   private AgMetaData m_dsoRefList;

   /**
    * @param  source {@link Object} representing the context.
    * @param  dbname {@link String} representing the database context.
    * @param  session {@link com.syrorio.srv.api.AgiSession} instance for the current session.
    */
   public AgoBusinessObjectEvent(final Object source, final String dbname,
                                final AgiSession session) {
      super(source);
      m_session = session;
      m_dbname = dbname;
   }

   /**
    * The tables are shared, not copied. Additions through either event show in both, and closing
    * through one closes the objects for both.
    */
   void internalCopyAgDatas(final AgoBusinessObjectEvent that) {
      m_agDatasH = that.m_agDatasH;
      m_agDatasV = that.m_agDatasV;
   }

   /**
    * Order: runBefore always, then one runData per row, then runAfter. Cancellation is checked
    * before each row, and runAfter is skipped once cancelled. Example: 3 rows and no cancel gives
    * before, 3 data calls, after. A null cursor gives before and after only.
    */
   public void runAgData(final AgiDataRunner r, final AgiRowCursor agData)
         throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      r.runBefore(this);
      if (agData != null) {
         while (r.isAgentCancelled() == false) {
            // gotoNext runs before the first runData, so the cursor is expected to sit before the
            // first row.
            if (!agData.gotoNext())
               break;
            r.runData(this);
         }
      }
      if (!r.isAgentCancelled())
         r.runAfter(this);
   }

   /**
    * Return the distinguished name of the authorized user.
    * @return A String containing the name of the authenticated user.
    */
   public String getUser() {
      // The session principal must be an AgPrincipal, or this throws ClassCastException.
      return ((AgPrincipal) m_session.getPrincipal()).getFullyQualifiedNameString();
   }

   public HttpSession getSession() {
      return m_session;
   }

   /** Get the {@link com.syrorio.srv.api.AgiServer} object.
      * <P>
      *   @return {@link AgiServer} - The reference to the AgiServer instance
      * that is running this User Implemention Object.
    */
    public AgiServer getServer() {
       return m_session.getAgiServer();
    }

    /** Get the {@link com.syrorio.srv.api.AgiDatabase} object.
      * <P>
      *   @return {@link AgiDatabase} - The reference to the AgiDatabase instance
      * that is running this User Implemention Object.
    */
    public AgiDatabase getDatabase() {
       return getServer().getDatabase(m_dbname);
    }
    protected String getDatabaseName(){
      return m_dbname;
    }

   /**
    * Method to be used for checking whether a given (authenticated) user belongs to a given group.
    * <P>
    *  @return {@link boolean}, <i>true</i> if the user is in the given group, <i>false</i> if not.
    * or if any problem occurs.
     */
   public boolean userInGroup(String groupName) {
      AgiUser user = (AgiUser)m_session.getPrincipal();
      Enumeration enumGroups = user.enumerateGroups();
      AgiGroup group;

      if (enumGroups == null) //something went wrong
         return false;

      while (enumGroups.hasMoreElements()) {
         group = (AgiGroup)enumGroups.nextElement();
         // Case-insensitive match on the qualified group name. A null groupName never matches, so
         // the result is false.
         if (group.getQualifiedNameString().equalsIgnoreCase(groupName))
            return true;
      }

      return false;
   }

   public void updateTransactionally(final AgaData[] dataObjects)
      throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
             AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException {

      TableDataStore.updateTransactionally(dataObjects);
   }


   /** Get the URL object.
      * <P>
      *   @return {@link URL}
    */
    public URL getDatabaseURL() {
       return getDatabase().getURL();
    }

    public AgaData getAgaData(final String name) {
       return (AgaData) m_agDatasH.get(name);
    }

    public void addAgaData(final String name, final AgaData data) {
       // Under a duplicate name, the map keeps only the latest object, but the vector keeps both.
       // Both are closed and both count as store children.
       m_agDatasH.put(name, data);
       m_agDatasV.addElement(data);
    }

    /**
     * Afterwards both tables are null, so getAgaData and addAgaData throw NullPointerException. A
     * second call returns at once.
     */
    public void closeAllAgaDatas() {
       if (m_agDatasV == null)
          return;
       Enumeration enumeration = m_agDatasV.elements();
       while (enumeration.hasMoreElements()) {
          try {
             AgaData d = (AgaData)enumeration.nextElement();
             // Only objects flagged auto-close are closed; the rest are dropped from the tables
             // without closing.
             if (d.getAutoCloseAfterEvent()){
                d.close();
             }
          } catch (AgoException x) {
             // A failure on one object is logged, and the loop continues with the rest.
             getServer().errlog("Exception closing AgaData: " + x);
          }
       }
       m_agDatasH = null;
       m_agDatasV = null;
    }

   public void initAgDatas(final String className) {
      try {
         // Turns the class name into a resource path under the invoked agents path, e.g. "a.b.C"
         // becomes "a/b/C".
         String name = className.replace('.','/');
         String base = AGC.getInvokedAgentsPath();

         AmbryWebbase wb = AgWebbaseMgr.lookup(m_dbname);
         HTTPResource root = (HTTPResource)wb.getRootResource();
         Resource r = HTTPResource.lookupResource(root, base + name);

         // The resource must be an AgPresentationResource, or this throws ClassCastException.
         final AgPresentationResource pr = (AgPresentationResource)r;
         final AgMetaData meta = pr.createDataSources(m_session,null,null);
         initTDSU(meta);
         m_dsoRefList = pr.getDSORefList();
      } catch (ResourceLockException x) {
         m_session.getAgiServer().errlog("initAgDatas got ResourceLockException: " + x);
      } catch (AmbryException x) {
         m_session.getAgiServer().errlog("initAgDatas got AmbryException: " + x);
      }
   }

   public void initTDSU(final AgMetaData md) {
      m_meta = md;
   }

   public void initDataSets() throws Exception {
      // m_meta is whatever initTDSU last stored, and may still be null.
      TableDataStore.initHierarchy(this, m_meta);
   }

   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#usingTableDataStore()
    */
   public boolean usingTableDataStore() { return true; }

   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#initTableDataStore(com.syrorio.rt.util.TableDataStoreUser, com.syrorio.rt.util.AgiDataSource, String)
    */
   public void initTableDataStore(TableDataStoreUser topLevel, AgiDataSource dataSource, String rowKeyPrefix) throws AgoException {
      // Called while the hierarchy is being built. The event owns the top-level store.
      m_tds = new TableDataStore(topLevel, dataSource, rowKeyPrefix, null);
   }

   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#getTableDataStore()
    */
   public TableDataStore getTableDataStore() {
      return m_tds;
   }
   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#getTableDataStoreName()
    */
   public String getTableDataStoreName() {
      return null;
   }
   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#getTableDataStoreDatabase()
    */
   public String getTableDataStoreDatabase() {
      return null;
   }
   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#getTableDataStoreChildren()
    */
   public Vector getTableDataStoreChildren() {
      // Returns the live vector in add order, or null after closeAllAgaDatas.
      return m_agDatasV;
   }
   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#tableDataStoreQuery(String,String)
    */
   public void tableDataStoreQuery(String queryString, String orderby)
         throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException {
      // Not supported.
   }
   /**
    * @see com.syrorio.rt.util.TableDataStoreUser#fixupTableDataStoreException(Exception)
    */
   public void fixupTableDataStoreException(Exception e) {
      // Nothing to do here.
   }

    /**
     * Creates an AgaData for each data source in the AgMetaData and for each data source object
     * reference of this invoker, then initializes the data sets.
     */
    public void ag_initDataStoresAutomatically() throws Exception {
       // Entries without a Name or without an AgiDataSource value are skipped.
       if (m_meta != null) {
          for(AgMetaData ch = m_meta.getFirstChild();ch!=null;ch=ch.getNextMetaData()) {
             String name = (String)ch.getStringValue("Name",null);
             Object o = ch.getObjectValue("DataSource");
             if (name==null || o==null || (!(o instanceof AgiDataSource)))
                continue;
             AgaData d = new AgaData();
             d.init(name, null, m_dbname);
             d.setUseExpressions(false);
             //Must set pointer back to the businessObjectEvent for the nested AgiGetModels.
             d.setEventObject(this);
             addAgaData(name, d);
          }
       }
       // Each data source object reference becomes an AgaData with its ClassName as data source.
       // Its getTableDataStoreDatabase then returns null.
       if(m_dsoRefList != null) {
          for(AgMetaData ch = m_dsoRefList.getFirstChild();ch!=null;ch=ch.getNextMetaData()) {
             String name = (String)ch.getStringValue("Name",null);
             String dsoSpec = ch.getStringValue("ClassName", null);
             if(name==null || dsoSpec==null) continue;
             AgaData d = new AgaData();
             d.init(name, null, m_dbname);
             d.setEventObject(this);
             d.setDataSource(dsoSpec);
             addAgaData(name, d);
          }
       }
       // Runs after every AgaData has been added, so the hierarchy finds them all as children.
       initDataSets();
    }
}
