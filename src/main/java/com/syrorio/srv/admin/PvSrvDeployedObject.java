/*
 * Gives administrative access to a deployed EJB JAR held in one database on a server. The
 * constructor builds the JAR's URL under the database's object store. Each status or action method
 * then looks up the resource at that URL, requires an AgEjbJarResource, and forwards enable,
 * enabled and active queries, shutdown or property reads to it. Failures other than
 * unrecoverable-system and security exceptions are wrapped with a message for that operation and
 * the object's name. Permission reads go straight through internalGetPermissions, while permission
 * writes are only registered with the change manager. Identity includes the database name and the
 * server.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmDeployedObject;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.resources.AgEjbJarResource;
import com.syrorio.srv.resources.HTTPResource;

import java.net.URL;
import java.util.Hashtable;

class PvSrvDeployedObject extends PvSrvElement
                implements AgiAdmDeployedObject, PiSrvAllowsPermissionsChanges{

  //============================================================================
  //===============    Constructor and Initialization          =================
  //============================================================================

   PvSrvDeployedObject(String name, String type, String dbName, AgiServer server)
         throws Exception {
         
      // All three values must be non-empty before any URL is built. Otherwise message 0 is raised
      // with an empty argument.
      if ( StringMisc.isEmpty(name) || StringMisc.isEmpty(type) || StringMisc.isEmpty(dbName) )
         throw new AgoException(null, m_IC, 0, "", null);

      String strDir = "";

      // Only name goes through HTTP escaping, and dbName is inserted as given. For example, dbName
      // "Sales" and name "Orders" give a path that starts with "Sales/" and ends with "/Jars/"
      // followed by the escaped "Orders".
      strDir = dbName + "/" + "SilverStream/Objectstore/Jars" + 
                          "/" + AgoHTTPHelper.escape(name);

      // The relative path is resolved against the server's URL, so the JAR's URL sits under that
      // server.
      URL url = AGC.buildRelativeUrl(server.getURL(), strDir);               
      init(name, type, url, server);
      // m_dbname is set after init, and getUniqueName needs it to tell apart JARs with the same
      // name in different databases.
      m_dbname = dbName;
   }

  //==========================================================================================
  //=========         PUBLIC METHODS inherited from class:  AgiAdmDeployedObject      ========
  //=========    For Javadoc see the interface: com.syrorio.rts.adminapi.AgiAdmDeployedObject ========
  //==========================================================================================

   public void enable(boolean bEnable) throws AgoUnrecoverableSystemException, AgoSecurityException {
      try {
         HTTPResource res = lookupResource(m_url);
         
         // The type check guards the cast. Its exception is already unrecoverable, so the catch
         // rethrows it unchanged and does not rewrap it with message 109.
         if ( !(res instanceof AgEjbJarResource) ) {
            throw new AgoUnrecoverableSystemException(null, m_IC,
                            66);         
         }
         AgEjbJarResource ejbJarRes = (AgEjbJarResource) res;
         ejbJarRes.setEnabledProperty(bEnable);
      }catch(Exception ex){
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                           109,
                           m_name, new Boolean(bEnable).toString());
      }
   }

   /**
    * Reads the state from the resource on every call, and nothing is cached. Failures that are not
    * passed through are reported with message 108.
    */
   public boolean isEnabled() throws AgoUnrecoverableSystemException, AgoSecurityException {
      boolean enabled = false;
      try{
         HTTPResource res = lookupResource(m_url);
         
         if ( !(res instanceof AgEjbJarResource) ) {
            throw new AgoUnrecoverableSystemException(null, m_IC,
                            66);         
         }
         AgEjbJarResource ejbJarRes = (AgEjbJarResource) res;
         enabled = ejbJarRes.isEnabled();
      }catch(Exception ex){
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                           108,
                           m_name, null);
      }
      
      return enabled;
   }

   /**
    * Asks the resource whether the JAR is active, which is a separate query from isEnabled.
    * Wrapped failures use message 110.
    */
   public boolean isActive() throws AgoUnrecoverableSystemException, AgoSecurityException {
      boolean active = false;
      try{
         HTTPResource res = lookupResource(m_url);
         
         if ( !(res instanceof AgEjbJarResource) ) {
            throw new AgoUnrecoverableSystemException(null, m_IC,
                            66);         
         }
         AgEjbJarResource ejbJarRes = (AgEjbJarResource) res;
         active = ejbJarRes.isActive();
      }catch(Exception ex){
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                           110,
                           m_name, null);
      }
      
      return active;

   }

   /**
    * Asks the JAR resource to shut down the EJB JAR. Wrapped failures use message 111.
    */
   public void shutdown() throws AgoUnrecoverableSystemException, AgoSecurityException {
      try {
         HTTPResource res = lookupResource(m_url);
         
         if ( !(res instanceof AgEjbJarResource) ) {
            throw new AgoUnrecoverableSystemException(null, m_IC,
                            66);         
         }
         AgEjbJarResource ejbJarRes = (AgEjbJarResource) res;
         ejbJarRes.shutdownEjbJar();
      }catch(Exception ex){
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                           111,
                           m_name, null);
      }
   }

   /**
    * Collects only two properties: "Property" entries whose "Name" is "EjbHomes" or "EjbJndiNames"
    * in any case, stored under those exact keys with their string-array values. Null arrays are
    * left out. If the resource is not a JAR resource or has no property metadata, an empty table
    * is returned and no failure is raised. For example, an entry named "ejbhomes" with the value
    * {"A","B"} gives the key "EjbHomes" mapped to that array.
    */
   public Hashtable getProperties() throws AgoUnrecoverableSystemException, AgoSecurityException {
      Hashtable retData = new Hashtable();
      AgMetaData metaRoot = null;
      AgMetaData meta = null;
      
      
      try{
         HTTPResource res = lookupResource(m_url);
         
         if ( res instanceof AgEjbJarResource ) {
            AgEjbJarResource ejbJarRes = (AgEjbJarResource) res;
            metaRoot = ejbJarRes.getProperties();
            
            if (null != metaRoot){
               retData = new Hashtable();
               for (meta = metaRoot.getFirstChild(); null != meta; meta = meta.getNextMetaData()){
                  String type = meta.getType();
                  if (type.equals("Property")){
                     String propName = meta.getStringValue("Name");
                     if (propName.equalsIgnoreCase("EjbHomes")){
                        String[] ejbHomes = meta.getStringArrayValue("Value");
                        if (null != ejbHomes)
                           retData.put("EjbHomes", ejbHomes);
                     }
                     else if (propName.equalsIgnoreCase("EjbJndiNames")){
                        String[] ejbJndiNames = meta.getStringArrayValue("Value");
                        if (null != ejbJndiNames)
                           retData.put("EjbJndiNames", ejbJndiNames);
                     }                  
                  }
               }               
            }
         }
      }catch(Exception ex){
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                           112,
                           m_name, null);
      }
      
      return retData;
   }

   /**
    * Returns "IsEnabled" as a Boolean and any other name as the "Value" string array of the first
    * "Property" entry whose name matches it, ignoring case. Returns null when no entry matches,
    * when the resource is not a JAR resource, or when it has no property metadata.
    */
   public Object getProperty(String propName) throws AgoUnrecoverableSystemException, AgoSecurityException {

      AgMetaData metaRoot = null;
      AgMetaData meta = null;
    
      try{
         HTTPResource res = lookupResource(m_url);
        
         if ( res instanceof AgEjbJarResource) {
           // handle the EjbDeployedObject special property "IsEnabled"
           if (propName.equalsIgnoreCase("IsEnabled")) {
         	  // isEnabled does a second lookup, and its own errors (message 108) are
         	  // unrecoverable, so the catch here passes them on unchanged.
         	  boolean status = isEnabled();           
         	  return new Boolean(status);
           }        
            AgEjbJarResource ejbJarRes = (AgEjbJarResource) res;
            metaRoot = ejbJarRes.getProperties();
           
            if (null != metaRoot){
               for (meta = metaRoot.getFirstChild(); null != meta; meta = meta.getNextMetaData()){
                  String type = meta.getType();
                  if (type.equals("Property")){
                     String retrievedPropName = meta.getStringValue("Name");
                     // The first entry that matches wins. Because case is ignored, the name
                     // "ejbhomes" finds an entry stored as "EjbHomes".
                     if (retrievedPropName.equalsIgnoreCase(propName)){
                        String[] ejbHomes = meta.getStringArrayValue("Value");
                        return ejbHomes;
                     }
                     else if (retrievedPropName.equalsIgnoreCase(propName)){
                        String[] ejbJndiNames = meta.getStringArrayValue("Value");
                        return ejbJndiNames;
                     }                  
                  }
               }
               // Reached when property metadata exists but no entry has the requested name.
               return null;
            }
         }
      }catch(Exception ex){
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                           112,
                           m_name, null);
      }
      // Reached when the resource is not a JAR resource or returned no property metadata.
      return null;
   }      

   public void setProperty(String propName, Object value)
                         throws AgoUnrecoverableSystemException,
                                AgoSecurityException {
   // the only property that can be set here is the "IsEnabled" property	
      if (!propName.equalsIgnoreCase("IsEnabled")) {
      	 // Any other name is ignored silently, and nothing is reported to the caller.
      	 return;
      }
      
      // Auto-unboxing requires a Boolean. A null value throws NullPointerException and any other
      // type throws ClassCastException before enable runs, and neither is wrapped.
      boolean enable = (Boolean)value;
      enable(enable);
   }
   
   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
    public int hashCode() {
      // Hashes the unique name, so hashCode agrees with equals.
      return getUniqueName().hashCode();
   }

   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
   public boolean equals(Object obj) {
      boolean eq = false;
      // The unique name starts with the runtime class name, so a subclass instance never equals a
      // plain PvSrvDeployedObject even though instanceof accepts it.
      if (obj != null && obj instanceof PvSrvDeployedObject) {
         PvSrvDeployedObject info = (PvSrvDeployedObject) obj;

         if (getUniqueName().equals(info.getUniqueName())) {
            eq = true;
         }
      }
      return eq;
   }

   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
   public String toString() {
      String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";

      String[] summary = new String[4];
      summary[0] = m_name;
      // The type shown is the fixed message 197 and not m_type.
      summary[1] = m_IC.getString(197);
      summary[2] = m_server.getUniqueName();
      summary[3] = m_url.toString();
      str = str + m_IC.buildMessage(124, summary);

      return str;
   }

   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
   public String getUniqueName() {
      // Class, name, type, database name and server unique name, so JARs of the same name in
      // two databases on one server stay distinct.
      String un = getClass().getName() + ":";

      un = un + m_name + ":" + m_type + ":" + m_dbname + ":" + m_server.getUniqueName();

      return un;
   }


   public Hashtable getPermissions() throws AgoUnrecoverableSystemException, AgoSecurityException {
       // The no-argument form uses flag 1.
       return getPermissions(1);   	  
   }
   
   public Hashtable getPermissions(int flag) throws AgoUnrecoverableSystemException, AgoSecurityException {
      // Permissions are looked up by the path part of the element's URL and by its name.
      return internalGetPermissions(m_url.getFile(), getName(), flag);
   }
  
   public void setPermissions(Hashtable perms)     throws AgoUnrecoverableSystemException, AgoSecurityException {
      // Nothing is written here. The change is registered as kind 2 with the URL path and a null
      // second parameter, and it stays with the change manager until fireChanges runs, which
      // PvSrvDesignElement.saveChanges calls.
      String[] params = new String[2];
      params[0] = m_url.getFile();
      params[1] = null;
      m_chgMgr.registerChange(this, 2, perms, params);   
   }
   
}
