/*
 * Serves as the base for admin elements that hold other elements. It reads the child listing of
 * the resource at m_url as metadata and turns each child entry into an element through
 * createChildObject. Here createChildObject and both addChild overloads throw an application
 * exception, so a listing with entries ends in that exception unless a subclass overrides it.
 * getChildren does a security-resource lookup for a fixed set of security, domain, server, user
 * and group types and a directory-resource lookup for all other types. Each getChild overload
 * hands its name and type to createChildObject.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmContainer;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.HTTPResource;
import com.syrorio.srv.resources.SecurityResource;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class PvSrvContainer extends PvSrvElement
                     implements AgiAdmContainer {

  //==================== Instance Attributes and components ====================
   protected Vector m_children;


  //============================================================================
  //===============    Constructor and Initialization          =================
  //============================================================================

   protected PvSrvContainer() {
      super();
   }

  //==========================================================================================
  //=========         PUBLIC METHODS inherited from class:  AgiAdmContainer           ========
  //=========    For Javadoc see the interface: com.syrorio.rts.adminapi.AgiAdmContainer ========
  //==========================================================================================
  
   public void addChild(String name, String type, Hashtable childProps) 
                                   throws AgoUnrecoverableSystemException, AgoSecurityException {
      // Adding children is not supported at this level, and this throws the same exception as
      // addChild(Hashtable) and createChildObject.
      throw new AgoApplicationException(null, m_IC, 
                    1,
                    m_IC.getString(3),
                    null);    
   }
   
   public AgiAdmElement getChild(String childName) throws AgoUnrecoverableSystemException, AgoSecurityException {
      // Passes a null type, which leaves createChildObject to work without it.
      return createChildObject(childName, null);
   }

   public AgiAdmElement getChild(String childName, String childType) 
                                   throws AgoUnrecoverableSystemException, AgoSecurityException {
     return createChildObject(childName, childType);
   }

   public AgiAdmElementBase getChild(String childName, String childType, Hashtable props)
                                   throws AgoUnrecoverableSystemException, AgoSecurityException {
	      // props is not used, and only the name and type reach createChildObject.
	      return createChildObject(childName, childType);	   
   }
   
   public void addChild(Hashtable childProps) throws AgoUnrecoverableSystemException, AgoSecurityException {
      throw new AgoApplicationException(null, m_IC, 
                    1,
                    m_IC.getString(3),
                    null);
   }

   public Enumeration getChildren(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {      
      Vector v = new Vector();      
      String dirType = getType();
      String childName = null;
      Enumeration enumeration = null;
      AgMetaData enumMeta = null;
      AgMetaData m = null;
      
      try {
         // For these types the resource is cast to SecurityResource, so a lookup that returns
         // another type fails with ClassCastException. The catch below wraps that failure as an
         // unrecoverable system error with message 56.
         if (dirType.equals("Security") || dirType.equals("SilverSecurity") || dirType.equals("NTSecurity") ||
             dirType.equals("LDAPSecurity") || dirType.equals("NISPLUSSecurity") ||
             dirType.equals("CertificateSecurity") || dirType.equals("Domain") || dirType.equals("LDAPServer") ||
             dirType.equals("NISPLUSServer") ||
             dirType.equals("SilverGroups") || dirType.equals("NTGroups") || dirType.equals("LDAPGroups") ||
             dirType.equals("NISPLUSGroups") ||
             dirType.equals("SilverUsers") || dirType.equals("NTUsers") || dirType.equals("LDAPUsers") ||
             dirType.equals("NISPLUSUsers") ||
             dirType.equals("SilverGroup") || dirType.equals("NTGroup") || dirType.equals("LDAPGroup") ||
             dirType.equals("NISPLUSGroup") || 
             dirType.equals("SilverUser") || dirType.equals("NTUser") || dirType.equals("LDAPUser") ||
             dirType.equals("NISPLUSUser") || 
             dirType.equals("CertificateUser") )
         {
            SecurityResource dir = (SecurityResource) lookupResource(m_url);
            enumMeta = dir.getMeta();
         } else {
            // Every other type must resolve to a directory resource; anything else raises message
            // 66 with the resource's class name, and the catch below wraps that as well.
            HTTPResource dirRes = lookupResource(m_url);
            if (dirRes instanceof AgDirectoryResource){
	            enumMeta = ((AgDirectoryResource) dirRes).getMeta();                
               // Only a flags value of 1 sorts the metadata's children by "Name" before
               // conversion; any other value keeps the order the resource gives.
               if (flags == 1){
            	   enumMeta.sortChildren("Name");
               }
            }
            else
               throw new AgoException(null, m_IC,
                                      66,
                                      dirRes.getClass().toString(),
                                      null);
         } 

      } catch (Exception ex) {
         // Unrecoverable-system and security exceptions pass through unchanged. Anything else,
         // including the AgoException thrown above, is wrapped with message 56 and kept as the
         // cause.
         if ( ex instanceof AgoUnrecoverableSystemException )
            throw (AgoUnrecoverableSystemException) ex;
         else if ( ex instanceof AgoSecurityException )
            throw (AgoSecurityException) ex;
         else
            throw new AgoUnrecoverableSystemException(ex, m_IC,
                                             56);
      }
      
      // Conversion runs outside the try, so exceptions from createChildObject reach the caller as
      // thrown and are not rewrapped with message 56.
      return metaDataToElements(enumMeta);              
   }

   public String getUniqueName() {
      String un = getClass().getName() + ":";
      // The server's unique name is part of the key, so containers with the same name and type on
      // two servers stay distinct for equals and hashing.
      un = un + m_name + ":" + m_type + ":" + m_server.getUniqueName();
      return un;
    }
      
  //==========================================================================================
  //=======================     PROTECTED METHODS            =================================
  //==========================================================================================
   
   protected URL getChildrenLocation(int flags) throws AgoUnrecoverableSystemException, AgoSecurityException {
      // flags is ignored, and the element's own URL is always returned.
      return getURL();
   }
   
   
   protected AgiAdmElement createChildObject(String name, String type) 
                        throws AgoUnrecoverableSystemException, AgoSecurityException {
      throw new AgoApplicationException(null, m_IC, 
                                        1,
                                        m_IC.getString(3),
                                        null);
   }

   /**
    * Any failure in the lookup is swallowed and gives null, so callers must test for null rather
    * than catch. The parameter hides the field of the same name, and the argument is what gets
    * looked up.
    */
   protected HTTPResource lookupContainerResource(URL m_url) {

      HTTPResource dirRes = null;

      try {
         dirRes = lookupResource(m_url);
      } catch (Exception e) {
         return null;
      }

      return dirRes;
   }
   
   protected Enumeration metaDataToElements(AgMetaData meta) throws AgoUnrecoverableSystemException, AgoSecurityException {
   
      Enumeration          contents = null;        
      AgMetaData           child    = null;
      AgiAdmElement        element  = null;
      Vector               v        = new Vector();
      String               name;
      String               contentType;
      
      // Walks the sibling chain from the first child, passing each entry's "Name" and
      // "Content-Type" values to createChildObject. Null results are skipped, so the enumeration
      // can be shorter than the listing, and metadata with no children gives an empty enumeration.
      for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData()){
            name        = child.getStringValue("Name");
            contentType = child.getStringValue("Content-Type");
            
   
            element = createChildObject(name, contentType);   	   
            if (element != null) v.addElement(element);
      }
      
      return v.elements();
   }
}
