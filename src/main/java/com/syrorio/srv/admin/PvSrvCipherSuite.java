/*
 * Represents one cipher suite on a server for administration: the constructor sets its name, type,
 * description and enabled flag, and afterwards only the flag can change, through enable. Identity
 * rests on getUniqueName, which equals and hashCode both use, so two suites with the same name,
 * type and description are equal whatever server they come from. toString and the private type
 * lookup take localized text from the resource manager fetched at construction.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.adminapi.AgiAdmCipherSuite;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.SrvAdmResources;

import java.net.URL;

public class PvSrvCipherSuite implements AgiAdmCipherSuite {

   private String	 m_name;
   private String	 m_type;
   private AgiServer m_server;
   private String	 m_description;
   private boolean   m_enabled;
   private AgoRsrcMgr m_IC;


   public PvSrvCipherSuite(String name, String type, String description, boolean bEnabled,
                           AgiServer server) {

      m_name = name;
      m_type = type;
      m_server = server;
      m_description = description;
      m_enabled = bEnabled;

      // The resource manager is fetched once here and kept for toString and getTypeDesc.
      m_IC = SrvAdmResources.getIC();

    }

   public boolean isEnabled() {
      return m_enabled;
   }
   
   /**
    * Changes only this object's flag; nothing in this method passes it on to the server.
    */
   public void enable(boolean enable) {  
  	 m_enabled = enable;	
   }

   public String getDescription() {
      return m_description;
   }

   public String getName() {
      return m_name;
   }


   public String getType() {
      return m_type;
   }


   public URL getServerURL() {
      return m_server.getURL();
   }

   public int hashCode() {
      return getUniqueName().hashCode();
   }


   public boolean equals(Object obj) {
      boolean eq = false;
      if (obj != null && obj instanceof PvSrvCipherSuite) {
         PvSrvCipherSuite info = (PvSrvCipherSuite) obj;

         if (getUniqueName().equals(info.getUniqueName())) {
            eq = true;
         }
      }
      return eq;
   }

   public String toString() {
      String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";

      String[] summary = new String[4];
      summary[0] = m_name;
      summary[1] = getTypeDesc(m_type);
      summary[2] = m_description;
      // The flag is turned into "true" or "false" and passed as the fourth argument of message
      // 117.
      summary[3] = new Boolean(m_enabled).toString();
      
      str = str + m_IC.buildMessage(117, summary);

      return str;
   }


   /**
    * Class name, name, type and description joined by ":", e.g.
    * "com.syrorio.srv.admin.PvSrvCipherSuite:n:RSA Cipher Suite:d". The server is not included, so
    * equal suites from two servers compare equal.
    */
   public String getUniqueName() {
      String un = getClass().getName() + ":";

      un = un + m_name + ":" + m_type + ":" + m_description;

      return un;
   }

   /**
    * Only the two listed type strings get their own messages (118 or 119). Any other type,
    * including null, keeps the default message 120, because the comparisons are made on the
    * constants.
    */
   private String getTypeDesc(String type) {

      String typeDesc = m_IC.getString(120);

      if ("DSA Cipher Suite".equals(type))
         typeDesc = m_IC.getString(118);
      else if ("RSA Cipher Suite".equals(type))
         typeDesc = m_IC.getString(119);

      return typeDesc;
   }

}
