/*
 * Base administrative element behind AgiAdmElement. It holds the identity of one server element
 * (name, type, URL and owning server), which init sets, and it rejects most generic property and
 * permission operations with an AgoApplicationException. Permission reads go through
 * internalGetPermissions, which loads the resource's security meta into the shared m_permsMeta and
 * flattens it into a Hashtable. Writes go through internalSetPermissions, which turns such a table
 * back into expressions or an ACL and stores m_permsMeta on associated content items and then on
 * the resource itself. Authorization checks OR the requested permission masks together and test
 * each bit against the web resource found for m_url, while equality and hashing both rest on
 * getUniqueName.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmElement;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.exprbuild.ExprMetaUtil;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.SrvAdmResources;
import com.syrorio.srv.resources.AgPermissionsResource;
import com.syrorio.srv.resources.HTTPResource;

import java.net.URL;
import java.security.acl.Permission;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The only declared constructor is protected, so a subclass or a class in this package must create
 * instances and then call init to fill the identity fields that the getters and getUniqueName
 * read.
 */
class PvSrvElement
    implements AgiAdmElement
{
    protected String                 m_name;
    protected String                 m_type;
    protected String                 m_subtype;
    protected URL                    m_url;
    /**
     * Source table for cloneProperties; nothing in this class fills it, so it stays null unless a
     * subclass assigns it.
     */
    protected Hashtable              m_props;
    /**
     * Created in the constructor, so cancelChanges can clear pending changes without a null check.
     */
    protected PvSrvObjAttrChangeMgr  m_chgMgr;
    protected String                 m_dbname;
    protected String                 m_domainname;
    /**
     * Webbase searched by lookupResource(String); when it is null, the webmaster webbase from
     * AgWebbaseMgr is used instead.
     */
    protected AmbryWebbase           m_webbase;
    /**
     * Owning server set by init; getServerURL, getServerName and the tail of getUniqueName read
     * its URL or name.
     */
    protected AgiServer              m_server;
    protected AgoDatabase            m_db;

    /**
     * Supplies the message strings and context passed to every exception built in this class; the
     * constructor assigns it again from the same source.
     */
    protected AgoRsrcMgr             m_IC = SrvAdmResources.getIC();
    /**
     * Security meta of the permission resource, cached by internalGetPermissions and edited by
     * both applyPermissionChanges methods; it is loaded from the resource only while still null,
     * so a get followed by a set works on the same meta object.
     */
    private   AgMetaData             m_permsMeta;
    
    /**
     * The name of the element we represent.  Format depends on the type
     * of the element.
     */
    public String getElementName()
    {
        // Delegates to getName, so a subclass that overrides getName changes both results.
        return getName();
    }
    
    /**
     * The name of the element we represent.
     * 
     * @see getElementName()
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * The type of the element we represent.
     */
    public String getType()
    {
        return m_type;
    }

    /**
     * Get the sub type for this resource.  Sub type is dependend
     * on the objects resource type, but can be null.
     */
    public String getSubtype()
    {
        return m_subtype;
    }

    /**
     * The URL to the element we represent
     */
    public URL getURL()
    {
        return m_url;
    }

    /**
     * Get the URL of the server we belong to
     */
    public URL getServerURL()
    {
        // Dereferences m_server, so init must have supplied a non-null server.
        return m_server.getURL();
    }

    /**
     * Set properties on the element.
     * <br><br>
     * Since this is a base class, this method will always throw
     * an exception to indicate that the operation is not
     * supported.
     * 
     * @param props Set of properties to set on the element.
     */
    public void setProperties( Hashtable props )
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        // m_IC.getString supplies the message text; setProperty below throws an identical
        // exception.
        throw new AgoApplicationException(null, m_IC,
                                          1, 
                                          m_IC.getString(6), null);
    }
    
    /**
     * Set a property on the element.  Not supported by this base class,
     * so an exception is always thrown.
     * <br><br>
     * @param propName  The name of the property to set.
     * @param propValue The value to set the property to.
     */
    public void setProperty( String propName, Object propValue )
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC,
                                          1, 
                                          m_IC.getString(6), null);
    }
    
    /**
     * Deleting these elements is not allowed, so this method throws an
     * exception.
     * <br><br>
     * 
     * @exception AgoApplicationException Always thrown since the operation is invalid
     */
    public void delete()
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC,
                                                  1, 
                                                  m_IC.getString(4), null);
    }
    
    /**
     * Getting the permissions for this type of element is invalid, and thus
     * this method is not supported.
     * <br><br>
     * 
     * @exception AgoApplicationException Always thrown
     */
    public Hashtable getPermissions(int flags)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException

    {
        throw new AgoApplicationException(null, m_IC,
                                                  1, 
                                                  m_IC.getString(8), null);
    }

    /**
     * Set the permissions for this element.  This is an invalid operation on this
     * kind of element, so an exception is thrown.
     * <br><br>
     * 
     * @param perms The permissions to set on this element.  
     */
    public void setPermissions(Hashtable perms)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException

    {
        throw new AgoApplicationException(null, m_IC,
                                                  1, 
                                                  m_IC.getString(9), null);
    }
    
    /**
     * Public route to a real permission update for the resource named by urlName and name, unlike
     * setPermissions, which only throws; perms uses the same keys that internalGetPermissions
     * produces.
     */
    public void doSetPermissions(Hashtable perms, String urlName, String name)
                throws AgoUnrecoverableSystemException, AgoSecurityException 
    {
        internalSetPermissions(perms, urlName, name);
      
    }

    @Override
    public boolean isAuthorized( AgoPermission[] permTypes, AgiAdmSession session )
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        // The admin session is cast to AgiSession, so a session of any other type fails with
        // ClassCastException before any check runs.
        return internalIsAuthorized(permTypes,(AgiSession)session);
    }

    /**
     * Get the properties for the element.  Not supported by this base
     * class, so an exception is always thrown.
     */
    public Hashtable getProperties()
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC, 1, 
                                          m_IC.getString(7), null);
    }

    /**
     * Get a single property for this element.  Not supported by this base
     * class, so an exception is always thrown.
     * <br><br>
     * @param propName  The name of the property to get
     */
    public Object getProperty(String propName)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {

        throw new AgoApplicationException(null, m_IC,
                                                  1, 
                                                  m_IC.getString(7), null);
    }

    /**
     * Save any cached changes to the server for this element.  Not
     * supported by this base class, so an exception is always thrown.
     */
    public void saveChanges()
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC, 1, 
                                          m_IC.getString(11),
                                          null);
    }

    /**
     * Clear any cached changes.
     */
    public void cancelChanges()
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        // Only the pending changes held in m_chgMgr are discarded; nothing is written to the
        // server.
        m_chgMgr.clearChanges();
    }

    /**
     * Both getVariables overloads throw here; they differ only in the message entry taken from
     * m_IC.
     */
    public Enumeration getVariables(String permType)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        throw new AgoApplicationException(null, m_IC,
                                                  1, 
                                                  m_IC.getString(11),
                                                  null);
    }
    
    public Enumeration getVariables(AgoPermission permType) 
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {      
        throw new AgoApplicationException(null, m_IC,
                                          1, 
                                          m_IC.getString(7), null);        
    }
    
    /**
     * Any change to name, type, URL or server alters this hash, so an element should not be
     * changed while it sits in a hashed collection.
     */
    public int hashCode()
    {
        // based on the unique name, consistent with equals()
        return getUniqueName().hashCode();
    }

    /**
     * Compare two elements for equality (the same element)
     * 
     * The following is a list of properties examined to be the same:
     *    Class type
     *    m_name
     *    m_type
     *    m_url
     *    m_server's URL
     * 
     * @param obj Object to compare to "this"
     * 
     * @return true if the objects are the same
     */
    public boolean equals(Object obj)
    {
        boolean ret = false;
        
        // The instanceof test accepts subclasses, but getUniqueName starts with the runtime class
        // name, so a subclass instance never equals a base-class instance that has the same
        // fields.
        if ( obj != null && obj instanceof PvSrvElement )
        {
            PvSrvElement el = (PvSrvElement)obj;
            ret = getUniqueName().equals(el.getUniqueName());
        }
        
        return ret;
    }

    public String getUniqueName()
    {
        // Joins class name, name, type, URL and server URL with colons, and a null field
        // contributes only its separator. Example: name "a" with every other field null gives
        // "<class>:a::::". A null name and an empty name therefore produce the same key.
        String un = new StringBuffer().append(getClass().getName()).append(":").toString();
        
        un = new StringBuffer().append(un).append(m_name == null ? ":" : new StringBuffer().append(m_name).append(":").toString()).toString();
        un = new StringBuffer().append(un).append(m_type == null ? ":" : new StringBuffer().append(m_type).append(":").toString()).toString();
        un = new StringBuffer().append(un).append(
                                m_url == null ? ":" : new StringBuffer().append(m_url.toString()).append(":").toString()).toString();
        // The server URL is appended without a trailing colon; m_subtype and m_props are not part
        // of the key.
        un = new StringBuffer().append(un).append(m_server == null ? ":" : m_server.getURL().toString()).toString();
                                
        return un;
    }
    
    
    /**
     * Writes name, type and URL to standard output; m_url must be non-null because its toString is
     * called directly.
     */
    public void DebugDump()
    {
        System.out.println ( "=============================================" );
        System.out.println ( "AgiAdmElement:" );
        System.out.println ( new StringBuffer().append("\tNAME: ").append(m_name).toString() );
        System.out.println ( new StringBuffer().append("\tTYPE: ").append(m_type).toString() );
        System.out.println ( new StringBuffer().append("\tURL: ").append(m_url.toString()).toString() );
        System.out.println ( "=============================================" );
    }
    
    /**
     * Prints the string to standard output as given, with no prefix or formatting.
     */
    public static void dp ( String s )
    {
        System.out.println(s);
    }

    
    //
    // Begin protected methods - no javadoc needed
    //
    protected PvSrvElement()
    {
        m_chgMgr = new PvSrvObjAttrChangeMgr();
        m_IC = SrvAdmResources.getIC();
    }

    /**
     * Must be called once after construction before the getters mean anything; it leaves m_subtype
     * alone, which setSubtype sets separately.
     */
    protected void init( String name, String type, URL url, AgiServer server )
    {
        m_name  = name;
        m_type = type;
        m_url   = url;
        m_server= server;
    }

    void setSubtype(String subtype)
    {
        m_subtype = subtype;
    }
    
  
    /**
     * Looks up the permission resource for urlName and name, caches its security meta in
     * m_permsMeta and returns it as a table. The table holds Boolean flags under ApplyToDescSupp,
     * ApplyToDesc, RequireLoginSupp and RequireLogin, plus either an AgoAcl under _AgoAclKey or
     * one expression string per AgoPermission.
     */
    protected Hashtable internalGetPermissions( String urlName,
                                                String name,
                                                int flags )
        throws AgoUnrecoverableSystemException,
               AgoSecurityException

    {
        Hashtable permissions = new Hashtable();
        
        // Get the permission meta data, and populate the hashtable
        //
        // Look at the permissions meta data and populate ourselves based on it
        //
        HTTPResource res = AgPermissionsResource.lookupPermissionResource(urlName,name);

        // Kept in the field rather than a local, so that a following internalSetPermissions edits
        // this same meta.
        m_permsMeta = res.getSecurityExpressions();
        
        boolean applyToDescSupported = m_permsMeta.getBooleanValue("SupportApplyToDescendents",false);
        // The two Supp entries are always present, but the matching value entries are added only
        // when the feature is supported, so callers must check ApplyToDescSupp or RequireLoginSupp
        // before reading ApplyToDesc or RequireLogin.
        permissions.put("ApplyToDescSupp", new Boolean(applyToDescSupported)); 
        
        if ( applyToDescSupported )
        {
            boolean applyToDesc = m_permsMeta.getBooleanValue("ApplyToDescendents",false);
            permissions.put("ApplyToDesc", new Boolean(applyToDesc) );
        }
        
        boolean requireLoginSupported = m_permsMeta.getBooleanValue("SupportForceLogOn",false);
        permissions.put("RequireLoginSupp", new Boolean(requireLoginSupported));
        
        if ( requireLoginSupported )
        {
            boolean requireLogin = m_permsMeta.getBooleanValue("ForceLogOn",false);
            permissions.put("RequireLogin",new Boolean(requireLogin));
        }
        
        // flag bit 2 asks for the permissions as an ACL
        if ( (flags & 2) > 0 )
        {
            // Create an AgoAcl object
            //
            AgoAcl acl =new AgoAcl(m_permsMeta,m_server);
            // In the ACL form no per-permission entries are added, and the table holds only the
            // flags plus the ACL under _AgoAclKey, which internalSetPermissions recognises.
            permissions.put("_AgoAclKey",acl);
        }
        else
        {
            // Each child node of the meta describes one permission type and becomes one entry
            // keyed by its parsed AgoPermission.
            for(AgMetaData m=m_permsMeta.getFirstChild(); m !=  null; m=m.getNextMetaData())
            {
                // A child's Name value takes precedence; PermissionsType is read only when Name is
                // absent.
                String permissionType = m.getStringValue("Name",(String)null);
                
                if ( permissionType == null )
                {
                	permissionType = m.getStringValue("PermissionsType");
                }
                
                String expression = m.getStringValue("Expression");
                
                // applyPermissionChanges sets None when it receives an empty expression, so an
                // empty string survives a get-then-set round trip.
                if ( m.getBooleanValue("None",false) )
                {
                    // No expression is set for this permission
                    //
                    expression = "";
                }
                
                // Ensure the property is okay
                //
                AgoPermission perm = null;
                try
                {
                    perm = AgoPermission.parsePermission(permissionType);
                }
                catch(IllegalArgumentException ex)
                {
                    // An unparseable permission name is wrapped as unrecoverable, and the
                    // offending name is passed along for the message.
                    throw new AgoUnrecoverableSystemException(ex,m_IC,60,permissionType,null);
                }
                permissions.put(perm,expression);
            }
        }
        
        return permissions;
    }

    /**
     * Inverse of internalGetPermissions. It reads the ApplyToDesc and RequireLogin flags from
     * perms, then either applies an AgoAcl found under _AgoAclKey or maps Permission keys to their
     * AgoPermission constants and applies those expressions. When no ACL is applied, even an empty
     * set of expressions still rewrites the flags and the resource.
     */
    protected void internalSetPermissions(Hashtable perms, String urlName, String name)
        throws AgoUnrecoverableSystemException,
               AgoSecurityException
    {
        Boolean applyToDesc = null;
        Boolean requireLogin = null;
        
        boolean desc = false;
        boolean login = false;
        
        Object key = null;
        
        // look up the resource in order to set the permission expressions into
        HTTPResource res = AgPermissionsResource.lookupPermissionResource(urlName,name);
        
        boolean done = false;
  
        
        // Scan for the boolean flags
        //
        Enumeration keys    = perms.keys();
        // A second enumeration is taken up front because the flag scan consumes the first one.
        Enumeration keysCopy = perms.keys();
        

        while (keys.hasMoreElements() )
        {
            key = keys.nextElement();
            
            // Only string keys carry the flags
            //
            if ( !(key instanceof String) )
                continue;
            
            String strKey = (String)key;
            
            // Only ApplyToDesc and RequireLogin are read here, and the Supp keys are ignored; a
            // missing flag leaves its Boolean null, so it defaults to false below, while a
            // non-Boolean value fails with ClassCastException.
            if ( "ApplyToDesc".equals(strKey) )
                applyToDesc = (Boolean)perms.get("ApplyToDesc");
            else if ( "RequireLogin".equals(strKey) )
                requireLogin = (Boolean)perms.get("RequireLogin");
        }
        
        if ( applyToDesc != null )
            desc = applyToDesc.booleanValue();
        
        if ( requireLogin != null )
            login = requireLogin.booleanValue();

        // Convert the string keys to permission-type keys
        //
        Hashtable convertedPerms = new Hashtable();
        
        while (keysCopy.hasMoreElements() )
        {
            key = keysCopy.nextElement();
            
            // Keys are matched by their toString text, not by identity, so any Permission whose
            // text equals one of the five AgoPermission constants is replaced by that constant;
            // other Permission keys are dropped.
            if ( key instanceof Permission )
            {
                Permission permKey = (Permission)key;            
                String permKeyStr = permKey.toString();
                
                if ( permKeyStr.equals(AgoPermission.READ.toString()) )
                {
                    // Values must be String expressions; any other type fails here with
                    // ClassCastException.
                    String exprRead = (String)perms.get(permKey);             
                  
                    if (exprRead!=null)
                        convertedPerms.put(AgoPermission.READ,exprRead);
                   
                }
                else if ( permKeyStr.equals(AgoPermission.WRITE.toString()) )
                {
                    String exprWrite = (String)perms.get(permKey);             
                    
                    if (exprWrite!=null)
                        convertedPerms.put(AgoPermission.WRITE,exprWrite);
                 
                }
                else if ( permKeyStr.equals(AgoPermission.PROTECT.toString()) )
                {
                    String exprProtect = (String)perms.get(permKey);             
                    
                    if (exprProtect!=null)
                        convertedPerms.put(AgoPermission.PROTECT ,exprProtect);
                   
                }
                else if ( permKeyStr.equals(AgoPermission.SELECT.toString()) )
                {
                    String exprSelect = (String)perms.get(permKey);             
                    
                    // SELECT is accepted only when m_type is exactly Table or Tables; for any
                    // other element type the update stops with an AgoApplicationException before
                    // anything has been written.
                    if (exprSelect!=null)
                    {
                        // Currently only applies to tables
                        //
                        if (m_type.equals("Table") || m_type.equals("Tables"))                      
                            convertedPerms.put(AgoPermission.SELECT ,exprSelect);
                        else
                            throw new AgoApplicationException(null, m_IC, 14); // Invalid Set
                    }
                }
                else if ( permKeyStr.equals(AgoPermission.EXECUTE.toString()) )
                {
                    String exprExecute = (String)perms.get(permKey);             
                    
                    if (exprExecute!=null)
                        convertedPerms.put(AgoPermission.EXECUTE ,exprExecute);
                }
            }
            else if (key instanceof String && ((String)key).equals("_AgoAclKey") )
            {
                // When the ACL key holds an AgoAcl, the ACL is applied, the loop stops and any
                // expressions converted so far are discarded; a value of another type under this
                // key is ignored, and the expression path continues.
                Object value = perms.get(key);
                
                if ( value instanceof AgoAcl )
                {
                    // An ACL replaces the individual expressions
                    //
                    applyPermissionChanges(res,(AgoAcl)value,desc,login);
                    done = true;
                    break;
                }
            }
        }

        // We have converted the permissions - apply the changes to the meta.
        //
        if ( !done )
            applyPermissionChanges(res,convertedPerms,desc,login); 
    }    
    
    /**
     * A null URL yields null; otherwise only URL.getFile(), the path plus any query, is used, so
     * host and port play no part in the lookup.
     */
    protected HTTPResource lookupResource( URL url )
    {
        if ( url == null )
        {
            return null;
        }

        return lookupResource( url.getFile() );
    }

    protected HTTPResource lookupResource(String url) 
    {
        // Fall back to the webmaster webbase if none is set
        //
        AmbryWebbase webbase = (m_webbase == null ? 
                                   AgWebbaseMgr.getWebbaseMgr().getWebmaster() :
                                   m_webbase);
        // The webbase root is cast to HTTPResource, and lookup searches beneath it.
        HTTPResource root = (HTTPResource) webbase.getRootResource();

        return lookup(root, url);
    }

    protected HTTPResource lookupWebmasterResource(String url)
    {
        // Always uses the webmaster webbase and ignores m_webbase.
        AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        HTTPResource root = (HTTPResource) webbase.getRootResource();

        return lookup(root, url);
    }

    protected HTTPResource lookup(HTTPResource root, String url)
    {
        // Look up the resource under the root; null if it can't be found
        //
        HTTPResource dirRes = null;

        // Any exception from the lookup is swallowed and reported as null, so callers can't tell a
        // missing resource from a failed lookup.
        try
        {
            dirRes = (HTTPResource) HTTPResource.lookupResource( root, url);
        }
        catch( Exception e )
        {
            dirRes = null;
        }

        return dirRes;
    }

    /**
     * Yields null in this class, so applyPermissionChanges passes no variable source to
     * ExprMetaUtil.updateExpression unless an override returns one.
     */
    GetNamedVar getgnv(String permType)
    throws AgoUnrecoverableSystemException,
           AgoSecurityException
    {
        return null;
    }
    
    String getServerName()
    {
        // Dereferences m_server, so it needs a server from init.
        return m_server.getName();        
    }
    
    /**
     * Shallow copy: only the table is new, and keys and values are the same objects held by
     * m_props. It returns null, not an empty table, when m_props is null.
     */
    protected Hashtable cloneProperties()
    {
        if ( m_props == null )
            return null;
            
        Hashtable cloneProps = new Hashtable();
        Enumeration keys = m_props.keys();
        
        while ( keys.hasMoreElements() )
        {
            Object key = keys.nextElement();
            Object value= m_props.get(key);
            
            cloneProps.put(key,value);
        }
        
        return cloneProps;
    }
    
    /**
     * Writes each expression into m_permsMeta and updates the two optional flags, then pushes the
     * meta to associated content items and finally to res. Keys must be Permission objects and
     * values Strings, as internalSetPermissions builds them.
     */
    private void applyPermissionChanges(HTTPResource res, Hashtable permissions, boolean applyToDescendants,
                                        boolean requireLogin)
            throws AgoUnrecoverableSystemException, AgoSecurityException 
    {

        GetNamedVar var=null;
        
       
      
        try
        {
            // The meta is read from res only when no earlier internalGetPermissions cached it;
            // otherwise the cached meta is the one edited.
            if ( m_permsMeta == null )
            {
                m_permsMeta = res.getSecurityExpressions();
            }        
         
         
            Enumeration keys = permissions.keys();         
            
			while( keys.hasMoreElements() )
			{
				Permission permType = (Permission)keys.nextElement();           
				String expression = (String)permissions.get(permType);
                
                boolean noExpression = false;
                
                // An expression that StringMisc reports as empty is stored as the expression true
                // with None set. Example: READ mapped to "" becomes expression true with None
                // true, and internalGetPermissions reads that back as "".
                if ( StringMisc.isEmpty(expression) )
				{
					noExpression = true;
					expression = "true";
                }

                var = getgnv(permType.toString());
                 
               
                Object[] obj   = ExprMetaUtil.updateExpression(m_permsMeta, var, 0, permType.toString(), expression, 
                                            null, 2, 
                                            64);
                // The element at index 2 of the returned array is taken as this permission's meta
                // child; when it is null, None and PermissionsType are not written.
                AgMetaData child  = (AgMetaData)obj[2];

                if ( child != null )
                {
                    child.setValue("None",noExpression);
					child.setValue("PermissionsType",permType);
                }
            }        

            // Each flag is written only when the meta declares support for it, matching the Supp
            // entries that internalGetPermissions reports.
            if ( m_permsMeta.getBooleanValue("SupportApplyToDescendents", false))
            {
                m_permsMeta.setValue("ApplyToDescendents",applyToDescendants);
            }


            if ( m_permsMeta.getBooleanValue("SupportForceLogOn", false) )
            {
                m_permsMeta.setValue("ForceLogOn",requireLogin);
            }
           
       
			// Associated items are updated before res, so a failure there skips the
			// setSecurityExpressions call on res, although earlier associated items may already
			// carry the new meta.
			applyPermissionChangesToAssociatedItems();
            res.setSecurityExpressions(m_permsMeta,true,new Vector());
            
        }
        catch ( Exception ex)
        {
           // The declared exception types are rethrown as they are, and anything else is wrapped
           // as unrecoverable.
           ex.printStackTrace();
           if ( ex instanceof AgoUnrecoverableSystemException)
           {
               throw (AgoUnrecoverableSystemException)ex;
           }
           else if ( ex instanceof AgoSecurityException)
           {
               throw (AgoSecurityException)ex;
           }
           else
           {
               throw new AgoUnrecoverableSystemException(ex,m_IC,73);
           }
        }

    }

    /**
     * ACL form of the update: the AgoAcl writes itself into the meta, limited to the permission
     * types the meta already lists, and then the same flag, associated-item and resource steps
     * follow.
     */
    private void applyPermissionChanges(HTTPResource res, AgoAcl acl, boolean applyToDescendants,
                                        boolean requireLogin)
            throws AgoUnrecoverableSystemException, AgoSecurityException 
    {

        GetNamedVar var=null;
       
        try
        {
            if ( m_permsMeta == null )
            {
                m_permsMeta = res.getSecurityExpressions();
            }        
			
            // Get the permissions we are allowed to edit (the Nodes)
			//
            Enumeration allowedPerms = getAllowedPerms(m_permsMeta);
        
            // getAllowedPerms iterates m_permsMeta, which the null check above guarantees is
            // loaded by this point.
            acl.toMetaData(allowedPerms);

            if ( m_permsMeta.getBooleanValue("SupportApplyToDescendents", false))
            {
                m_permsMeta.setValue("ApplyToDescendents",applyToDescendants);
            }


            if ( m_permsMeta.getBooleanValue("SupportForceLogOn", false) )
            {
                m_permsMeta.setValue("ForceLogOn",requireLogin);
            }
           
			applyPermissionChangesToAssociatedItems();
            res.setSecurityExpressions(m_permsMeta,true,new Vector());
            
        }
        catch ( Exception ex)
        {
           ex.printStackTrace();
           if ( ex instanceof AgoUnrecoverableSystemException)
           {
               throw (AgoUnrecoverableSystemException)ex;
           }
           else if ( ex instanceof AgoSecurityException)
           {
               throw (AgoSecurityException)ex;
           }
           else
           {
               throw new AgoUnrecoverableSystemException(ex,m_IC,73);
           }
        }

    }    

    /**
     * Collects the AgoPermission of each child of m_permsMeta using the same
     * Name-then-PermissionsType rule as internalGetPermissions; an unparseable name throws
     * IllegalArgumentException, which the ACL caller wraps as unrecoverable.
     */
    private Enumeration getAllowedPerms(AgMetaData meta)
    {
        Vector v= new Vector();

        for(AgMetaData m=m_permsMeta.getFirstChild(); m !=  null; m=m.getNextMetaData())
        {
           String permissionType = m.getStringValue("Name",(String)null);
                
            if ( permissionType == null )
            {
                permissionType = m.getStringValue("PermissionsType");
            }
            
            AgoPermission perm = AgoPermission.parsePermission(permissionType);
            
            v.addElement(perm);           
        }

        return v.elements();
               
    }
    
    /**
     * Apply the same permission meta data to the content items
     * associated with this element.
     */
    private void applyPermissionChangesToAssociatedItems()
    	throws Exception
    {
    	// Associated URLs are found from m_url, with a content type derived from m_type through
    	// PvSrvHelper.
    	URL[] associatedURLs = DesObjectInfoHelper.getAssociatedURLs(m_url,
    																 PvSrvHelper.mapElementTypeToContentType(m_type) );
    	
    	if ( associatedURLs != null )
    	{
    		for ( int i=0; i < associatedURLs.length; i++ )
    		{
    			try
    			{
    				// Each associated item is looked up by its URL's file part with no name, and
    				// it receives the very same m_permsMeta object.
    				HTTPResource res = AgPermissionsResource.lookupPermissionResource( associatedURLs[i].getFile(),null);
    				res.setSecurityExpressions(m_permsMeta,true,new Vector());
    			}
    			catch ( AgoException ex )
    			{
    				Throwable exParent = AgoException.getParentException(ex);
    				
    				// An AmbryInternalException, either directly or as the parent cause, means the
    				// item can't take security expressions, so the item is skipped; any other
    				// AgoException stops the loop and propagates, so later items are left
    				// untouched.
    				if ( ex instanceof AmbryInternalException ||
    					 (exParent != null && exParent instanceof AmbryInternalException) )
    				{
    					// the content item doesn't have the support - just continue
    				}
    				else 
    				{
    					throw ex;
    				}
    			}
    			
    		}
    	}
    }
    
    /**
     * Merges all requested permissions into one bit mask and asks checkSecurityAccess whether
     * every bit is allowed. A null or empty array is rejected before the try block, so that
     * AgoApplicationException is not wrapped.
     */
    protected boolean internalIsAuthorized( AgoPermission[] permTypes, AgiSession sess )
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        boolean auth = false;
        
        if ( permTypes == null ||
             permTypes.length == 0 )
        {
            throw new AgoApplicationException(null, m_IC, 55);
        }
        
        try
        {
            int accessRights = 0;
            
            for ( int i=0; i < permTypes.length; i++ )
            {
                // Example: permissions whose masks are 1 and 4 give accessRights 5, so both the 1
                // check and the 4 check must pass.
                accessRights |= permTypes[i].getPermissionMask();
            }
            
            auth = checkSecurityAccess( sess, accessRights);
        }
        catch ( Exception ex )
        {
            if ( ex instanceof AgoUnrecoverableSystemException )
            {
                throw (AgoUnrecoverableSystemException)ex;
            }
            else if ( ex instanceof AgoSecurityException )
            {
                throw (AgoSecurityException)ex;
            }
            else
            {
                throw new AgoUnrecoverableSystemException(ex,m_IC,74);
            }
        }
        
        return auth;
        
    }
    
    protected boolean checkSecurityAccess(AgiSession sess, int access)
                                throws AgoSecurityException
    {
        HTTPResource res = lookupResource(m_url);

        try
        {
            // The missing-resource exception is thrown inside the try block, so, like every other
            // failure here, it leaves as an AgoSecurityException that wraps it.
            if (res == null)
            {
                throw new AgoSecurityException(null,m_IC,65,
                                               m_url.toString(),null);
            }
            // Each of the five low bits is tested separately, and the first refused bit returns
            // false. Higher bits are ignored, and an access value of 0 returns true.
            if ( (access & 1) != 0 )
            {
                if ( !res.accessAllowed( 1) )
                    return false;
            }

            if ( (access & 2) != 0 )
            {
                if ( !res.accessAllowed( 2) )
                    return false;
            }

            if ( (access & 4) != 0 )
            {
                if ( !res.accessAllowed( 4) )
                    return false;
            }
            
            if ( ( access & 8) != 0 )
            {
                if ( !res.accessAllowed( 8 ) )
                    return false;
            }
               	                    
            if ( (access & 0x10) != 0 )
            {
                if ( !res.accessAllowed( 16) )
                    return false;
            }
            
            // If the above tests pass, the user is granted permission, else
            // they are not.
            //
            return true;
        }
        catch(Exception e)
        {
            throw new AgoSecurityException (e,m_IC,74);
        }
    }        
}
