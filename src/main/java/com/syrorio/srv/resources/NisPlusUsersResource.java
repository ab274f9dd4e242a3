package com.syrorio.srv.resources;

import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.StringSort;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.security.NisPlusUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.naming.ConfigurationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 *
 * This class is responsible for representing the <b>NISPLUSUsers</b> of a
 * <b>NISPLUS</b> realm.
 * It extends the SecurityPrincipalResource and inherits its
 * functionality.
 * <p>
 * 
 * The following methods are overwritten as a result of implementation
 * details.
 * <ul>
 * <li><b>enumerateResourceIdentifiers</b>: A list of all the <b>NISPLUSUsers</b>
 * in this context.</li>
 * <li><b>lookup</b>: Returns a NisPlusUserGroupsResource representing 
 *      the selected User.</li>
 * <li><b>getMeta</b>: Obtains the listing of the users.</li>
 * <li><b>get</b>: Delegates to the selected user's resource or delivers
 *      a stream containing a listing of <b>NISPLUSUsers</b>.</li>
 * </ul>
 * 
 * Each listed entry carries "Name", "FullyQualifiedName" and "ShortName";
 * with full data also "FullName", "Description", "Permissions" and the
 * user's attributes.
 *
 * A NisPlusUserGroupsResource is created and registered when a lookup on
 * the NisPlusUsersResource finds the named user.
 */
public class NisPlusUsersResource extends 
    com.syrorio.srv.resources.SecurityPrincipalResource {

    /**
     * <b>NisPlusUsersResource</b> constructor used when creating the context 
     * path sub-tree leading to this resource as a result of a lookup.
     *
     * @param ctx a DirContext that refers to this resource's context
     * @param ctxPath this resource's context path 
     */
    NisPlusUsersResource(DirContext ctx, String ctxPath) {
        // The context is the one this resource lists and looks users up in. The path is this
        // node's position in the resource sub-tree.
        m_Ctx = ctx;
        m_sCtxPath = ctxPath;
    }

    /* enumerateResourceIdentifiers()
     *
     * This method returns an enumeration of all the strings which would
     * identify the next level resources. The identifiers are the names
     * (i.e. attachment points as used by <b>lookup</b>) of all of the 
     * <b>NISPLUSUsers</b> in this context.
     *
     */
    public synchronized Enumeration enumerateResourceIdentifiers() {
        Vector resources = new Vector(); //String list of all the resource names
        try {
            // list("") returns the direct children of this context. Each item must be an
            // AgNameClassTuple or the cast fails and is caught below.
            NamingEnumeration sList = getContext().list("");
            while (sList.hasMoreElements()) {
                AgNameClassTuple item = (AgNameClassTuple)sList.next();
                resources.addElement(item.getName());
            }

        } catch (Exception e) {
            // Any failure is logged and null is returned, never a partial list. getMeta checks for
            // it.
            logException(e, ResourcesRsrc.getIC(), 25, getIdentifier(), null);
            return null;
        }
        return resources.elements();
    }	

    /*
     * lookup
     * 
     * Find the named child <b>NISPlusUser</b>.
     * 
     * @param name The name of the <b>NISPlusUser</b> to look for.
     * @return HTTPResource The HTTP Resource representing the named User
     *      or null if it is not found.
     */
    public synchronized HTTPResource lookup(String name) {
        // The normalised name is the key for both the children cache and registerResource, so
        // lookups and registrations agree.
        name = parseString(name);
        NisPlusUserGroupsResource resUserGroups = null;

        // A cached child is returned without querying the directory again.
        if ((resUserGroups = (NisPlusUserGroupsResource)children.get(name))
            == null) {
            try {
                // Fails if the user does not exist
                NisPlusUser user = (NisPlusUser)getContext().lookup(name);
                // The user object is not kept; its lookup only confirms the user exists before the
                // resource is made.
                resUserGroups = new NisPlusUserGroupsResource();
                // Registering under the normalised name lets later lookups of this user hit the
                // cache.
                registerResource(name, resUserGroups, null);
		
            } catch (Exception e) {
                // Nothing is registered on failure and null is returned, so a later lookup retries
                // the context.
                logException(e, ResourcesRsrc.getIC(), 17, name, null);
            }
        }

        return resUserGroups;
    }

    /*********************************************************************
     * Returns an AgMetaData listing of the <b>NISPLUSUsers</b> in this
     * resource's context.
     **********************************************************************/
    public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
        throws NamingException {
		
        /* Rebuild the listing when it is stale or was built with other bFullData. */
        if (checkStaleContext() || checkStaleTimeStamp() || otherFullData(bFullData)) {
            AgMetaData dirMeta = new AgMetaData();
            // A null result means the listing failed; it is reported and nothing is cached.
            Enumeration enumeration = enumerateResourceIdentifiers();
		
            if (enumeration != null) {			  
                // Every user name is qualified with the parent's identifier as its realm.
                String sRealm = getSecParent().getIdentifier();
                StringSort sorter = new StringSort(locale);
                Enumeration list = sorter.sort(new UserNameEnumeration(enumeration), false);
                while (list.hasMoreElements()) {					
                    // Each name is qualified with the realm and the "NISPLUS" type, and
                    // FullyQualifiedName is built from that.
                    AgoPrincipalName qualName = new AgoPrincipalName((String)list.nextElement(), sRealm, "NISPLUS");
                    AgMetaData entryMeta = new AgMetaData();
                    entryMeta.setProperty("Name", qualName.getName() ); 
                    entryMeta.setProperty("FullyQualifiedName", qualName.getQualifiedNameString());
                    try {
                        // The name is parsed with this context's syntax. An unparsable name throws
                        // InvalidNameException, and only that entry is dropped.
                        Name name = getContext().getNameParser("").parse(qualName.getName());
                        if (!name.isEmpty()) { // Keep only the value after '=' in the last name component
                            String shrtName = name.get(name.size() - 1);
                            int iEq = shrtName.indexOf('=');
                            // The first '=' splits the part: "uid=jo" gives "jo" and "a=b=c" gives
                            // "b=c". "uid=" and parts without '=' are kept whole.
                            if (iEq > -1 && iEq < shrtName.length() - 1) {
                                shrtName = shrtName.substring(iEq + 1);
                            }
                            entryMeta.setProperty("ShortName", shrtName );
                        }
				
                        // User details are read only for full data; the plain listing uses names
                        // alone.
                        if (bFullData) {
                            NisPlusUser user = new NisPlusUser(qualName);
						
                            // Standard
                            entryMeta.setProperty("FullName", user.getFullName());
                            entryMeta.setProperty("Description", user.getDescription());
                            // Permissions is stored as a decimal string, e.g. 5 becomes "5".
                            entryMeta.setProperty("Permissions", new Integer(user.getPermissions()).toString());
							
                            // Attributes
                            Hashtable hProps = user.getAttributes();
                            if (hProps != null) {
                                Enumeration eProps = hProps.keys();
                                while (eProps.hasMoreElements()) {
                                    // Keys and values are cast to String, so the attribute table
                                    // must hold strings only.
                                    String sKey = (String)eProps.nextElement();
                                    String sProp = (String)hProps.get(sKey);								
                                    entryMeta.setProperty(sKey,sProp);
                                }
                            }
                        }				
                        entryMeta.setProperty("SecurityObjectType","NISPLUSUser");
                        // Only entries whose name parsed are appended.
                        dirMeta.appendTail(entryMeta);
                    } catch (InvalidNameException e) {
                        logException(e, ResourcesRsrc.getIC(), 17, qualName.getName(), null);
                    }					
                }
            } else {
                throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String)null, null));
            }
            // The listing is stored before setTimeStamps, so the stamps match what is now cached.
            metaListing = dirMeta;
            setTimeStamps(locale, bFullData);
        }

        return metaListing;
    }

    /*
     * get
     * 
     * This method handles the request to view the users within this
     * resource's namespace.
     *
     * The Query String may contain the parameters (name=[nm]&action=[act]) 
     * where the nm (name) parameter names the user whose resource handles
     * the request, and the act (action) parameter "info" requests the full
     * data in the listing.
     *
     * @param Request - That being serviced.
     * @return Reply - a form containing either information or the forms.
     *
     */

    public Reply get(Request request) throws HTTPException {
        Reply reply = null;
	
        // meta starts as the last cached listing and changes only when getMeta returns.
        AgMetaData meta = metaListing;
        String sName = null, sAction = null;


        try {
            String queryStr = request.getQueryString();
            if (queryStr != null) {
                // DECODER
                AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
                // parse() must run before any getValue call.
                d.parse();

                // MORE ARGS?
                sName = parseString(d.getValue(g_name));
                sAction = parseString(d.getValue(g_action));
                // A name parameter hands the whole request to that user's resource. The action
                // parameter is not used on that path.
                if (sName != null) {
                    // USER
                    NisPlusUserGroupsResource NisPlusUG = (NisPlusUserGroupsResource)lookup(sName);
                    if (NisPlusUG == null) {
                        throw new NamingException(sName);
                    }
                    // DELEGATE
                    return NisPlusUG.get(request);
                }
            }
	    
            // META (FULL OR SELECT)
            boolean bFullData = sAction != null && sAction.equalsIgnoreCase(g_info);
            // Full data is used only when action equals g_info, ignoring case.
            meta = getMeta(request.getClient().getSession().getLocale(), bFullData);
        } catch (URLDecoderException e) {
            // Query strings that cannot be decoded are client errors and get 400.
            handleException( request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);

        } catch (IOException e) {
            handleException( request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);

        } catch (ConfigurationException e) {
            // This clause must precede the NamingException one, because ConfigurationException is
            // a subclass of it.
            handleException( request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);

        } catch (NamingException e) {
            // Other naming failures are reported as 404 against the requested name.
            handleException( request, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
        }

        // Cache Check
        if (checkIfModifiedSince(request) == 1) {
            return createDefaultReply(request, 304);
        }

        // RENDER THE PAGE
        InputStream in = streamMeta(meta.getFirstChild(), 3, null, null, request, "NisPlus Users Data");

        // HEADER
        reply = createDefaultReply(request, 200);
        // Last-Modified lets the client send If-Modified-Since, which the check above answers with
        // 304.
        reply.setLastModified(lastMod_stamp);
        reply.setStream(in);
	
        return reply;
    }		
}
