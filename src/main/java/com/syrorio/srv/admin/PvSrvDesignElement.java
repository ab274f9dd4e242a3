/*
 * Gives administrative access to a design element stored in a database on a server, such as a
 * table, form, view, page or object-store item. The first constructor maps the type to a fixed
 * subpath and builds the URL under the server. The second constructor accepts only "Application
 * Object" and places it relative to a parent URL. Permission reads go straight through, while
 * permission writes are queued on the change manager until saveChanges fires them. Identity
 * combines class, name, type, server and database name, and equals and hashCode both rely on it.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmDesignElement;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.srv.api.AgiServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

class PvSrvDesignElement extends PvSrvElement
   implements AgiAdmDesignElement, PiSrvAllowsPermissionsChanges {


  
   //============================================================================
   //===============    Constructor and Initialization          =================
   //============================================================================

   PvSrvDesignElement(String name, String type, String dbName, AgiServer server)
   throws Exception, MalformedURLException, AgoException {

      // This check runs before the type mapping, so an empty type gets message 0 with an empty
      // argument, while an unknown non-empty type gets message 0 with the type.
      if ( StringMisc.isEmpty(name) || StringMisc.isEmpty(type) || StringMisc.isEmpty(dbName) )
         throw new AgoException(null, m_IC, 0, "", null);

      String strDir = "";

      // "JAR" and "Deployment plan" share the Jars directory. Types not listed here, such as
      // "Servlet" or "Application Object", are rejected by this constructor even though
      // getTypeDesc has text for them.
      if (type.equals("Table"))
         strDir = "SilverStream/Meta/Entities";
      else if (type.equals("Form"))
         strDir = "SilverStream/Meta/Forms";
      else if (type.equals("View"))
         strDir = "SilverStream/Meta/Views";
      else if (type.equals("General element"))
         strDir = "SilverStream/Objectstore/General";
      else if (type.equals("Image"))
         strDir = "SilverStream/Objectstore/Images";
      else if (type.equals("Sound"))
         strDir = "SilverStream/Objectstore/Sounds";
      else if (type.equals("JAR") || type.equals("Deployment plan"))
         strDir = "SilverStream/Objectstore/Jars";
      else if (type.equals("Page"))
         strDir = "SilverStream/Pages";
      else
      	 throw new AgoApplicationException(null,
		                                    m_IC, 0,
		                                    type, null);	

      // Only the name is escaped. For example, type "Form", dbName "Sales" and name "Order" give
      // "Sales/", then the forms subpath, then "/Order".
      strDir = dbName + "/" + strDir + "/" + AgoHTTPHelper.escape(name);

      URL url = AGC.buildRelativeUrl(server.getURL(), strDir);
      init(name, type, url, server);
      m_dbname = dbName;
   }

   PvSrvDesignElement(String name, String type, String dbName,
                      AgiAdmServer server, URL parentURL)
   throws MalformedURLException {
      // An empty argument here gives message 55 instead of message 0.
      if ( StringMisc.isEmpty(name) || StringMisc.isEmpty(type) || StringMisc.isEmpty(dbName) )
         throw new AgoApplicationException(null, m_IC, 55);
                  
      if (!type.equals("Application Object"))
      	 throw new AgoApplicationException(null,
		                                    m_IC, 0,
		                                    type, null);   	    	 

      // The element is placed relative to parentURL and not under the server root as in the first
      // constructor.
      URL url = AgoURLHelper.buildUrlWithRelative(parentURL, name);
      // The server passed in must also implement AgiServer, or this cast throws
      // ClassCastException.
      init(name, type, url, (AgiServer) server);
      m_dbname = dbName;

   }

   public Hashtable getPermissions() throws AgoUnrecoverableSystemException, AgoSecurityException {
  	   return getPermissions(1);
   }
   
   public Hashtable getPermissions(int flag) throws AgoUnrecoverableSystemException, AgoSecurityException {
      return internalGetPermissions(m_url.getFile(), getName(), flag);
   }

   public void setPermissions(Hashtable perms) 
               throws AgoUnrecoverableSystemException, AgoSecurityException {
      String[] params = new String[2];
      params[0] = m_url.getFile();
      params[1] = null;
      // Queued as kind 2 with the URL path and a null second parameter, and it is not applied
      // until saveChanges.
      m_chgMgr.registerChange(this, 2, perms, params);
   }   
   
   public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException {
      // Applies the queued changes, such as those from setPermissions, by firing the change
      // manager.
      m_chgMgr.fireChanges();   
   }

   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
   public int hashCode() {
      return getUniqueName().hashCode();
    }

   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
   public boolean equals(Object obj) {
      boolean eq = false;
      if (obj != null && obj instanceof PvSrvDesignElement) {
         PvSrvDesignElement info = (PvSrvDesignElement) obj;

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

      String[] summary = new String[5];
      summary[0] = getName();
      // Turns the raw type into localized text and falls back to message 120 for unknown types.
      summary[1] = getTypeDesc(m_type);
      summary[2] = m_server.getUniqueName();
      summary[3] = m_dbname;
      summary[4] = m_url.toString();
      str = str + m_IC.buildMessage(125, summary);

      return str;
   }


   /**
    * Used internally in the Admin API.
    * Not part of the public API.
    */
   public String getUniqueName() {
      String un = getClass().getName() + ":";

      un = un + m_name + ":" + m_type + ":";

      // Server unique name and database name end the key, so elements with the same name and type
      // in two databases or on two servers stay distinct.
      un = un + m_server.getUniqueName() + ":" + m_dbname;

      return un;
    }

   // Constructor used by its derivatives only (constructor chaining)
   protected PvSrvDesignElement() {
      // Leaves name, URL and database unset. A subclass must fill them itself, for example through
      // setDbName.
      super();
   }


   // To be used by its derivative classes only.
   protected void setDbName(String dbName) {
      m_dbname = dbName;
   }

   // To be used by its derivative classes only
   protected String getDbName() {
      return m_dbname;
   }


//============ private methods ================

   private String getTypeDesc(String type) {

      // Types without a branch keep message 120, and this includes "Deployment plan", which the
      // first constructor accepts.
      String typeDesc = m_IC.getString(120);

      if ("Application Object".equals(type))
         typeDesc = m_IC.getString(194);
      else if ("Form".equals(type))
         typeDesc = m_IC.getString(187);
      else if ("General element".equals(type))
         typeDesc = m_IC.getString(192);
      else if ("Image".equals(type))
         typeDesc = m_IC.getString(189);
      else if ("JAR".equals(type))
         typeDesc = m_IC.getString(193);
      else if ("Page".equals(type))
         typeDesc = m_IC.getString(191);
      else if ("Servlet".equals(type))
         typeDesc = m_IC.getString(195);
      else if ("Sound".equals(type))
         typeDesc = m_IC.getString(190);
      else if ("Table".equals(type))
         typeDesc = m_IC.getString(186);
      else if ("View".equals(type))
         typeDesc = m_IC.getString(188);

      return typeDesc;
   }

}
