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
import com.syrorio.srv.security.NisPlusGroup;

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
 * This class is responsible for representing the <b>NISPLUSGroups</b> of a
 * <b>NISPLUS</b> realm.
 * It extends the SecurityPrincipalResource and inherits its
 * functionality.
 * <p>
 * 
 * The following methods are overwritten as a result of implementation
 * details.
 * <ul>
 * <li><b>enumerateResourceIdentifiers</b>: A list of all the <b>NISPLUSGroups</b>
 * in the <b>NISPLUS</b> realm.</li>
 * <li><b>lookup</b>: Returns a NisPlusGroupUsersResource representing 
 *      the selected group.</li>
 * <li><b>getMeta</b>: Obtains the listing of the groups.</li>
 * <li><b>get</b>: Delegates to the selected group's resource or delivers
 *      a stream containing a listing of <b>NISPLUSGroups</b>.</li>
 * </ul>
 * 
 * Each listed entry carries "Name", "FullyQualifiedName" and "ShortName";
 * with full data also "Description", "Permissions" and the group's
 * attributes.
 *
 * A NisPlusGroupUsersResource is created and registered when a lookup on
 * the NisPlusGroupsResource finds the named group.
 */
public class NisPlusGroupsResource extends 
    com.syrorio.srv.resources.SecurityPrincipalResource {

    /**
     * <b>NisPlusGroupsResource</b> constructor used when creating the context 
     * path sub-tree leading to this resource as a result of a lookup.
     *
     * @param ctx	a DirContext that refers to this resource's context
     * @param ctxPath	this resource's context path 
     */
    NisPlusGroupsResource(DirContext ctx, String ctxPath) {
        // The context is the one this resource lists and looks groups up in. The path is this
        // node's position in the resource sub-tree.
        m_Ctx = ctx;
        m_sCtxPath = ctxPath;
    }

    /* enumerateResourceIdentifiers()
     *
     * This method returns an enumeration of all the strings which would
     * identify the next level resources. The identifiers are the names
     * (i.e. attachment points as used by <b>lookup</b>) of all of the 
     * <b>NISPLUSGroups</b> within the NISPlus realm.
     *
     */
    public synchronized Enumeration enumerateResourceIdentifiers() {
        Vector resources = new Vector(); //String list of all the resource names
        try {
            // list("") returns the direct children of this context. Each item is cast to
            // AgNameClassTuple, so any other item type fails the cast and is caught below.
            NamingEnumeration sList = getContext().list("");
            while (sList.hasMoreElements()) {
                AgNameClassTuple item = (AgNameClassTuple)sList.next();
                resources.addElement(item.getName());
            }

        } catch (Exception e) {
            // Any failure is logged and null is returned, never a partial list. Callers must check
            // for null, as getMeta does.
            logException(e, ResourcesRsrc.getIC(), 25, getIdentifier(), null);
            return null;
        }
        return resources.elements();
    }	

    
    /*
     * lookup
     * 
     * Find the named child <b>NISPlusGroup</b>.
     * 
     * @param name The name of the <b>NISPlusGroup</b> to look for.
     * @return HTTPResource The HTTP Resource representing the named group
     *      or null if it is not found.
     */
    public synchronized HTTPResource lookup(String name) {
        // The normalised name is used as both the cache key and the directory name, so children
        // and registerResource always see the same form.
        name = parseString(name);
        NisPlusGroupUsersResource resGroupUsers = null;

        // A cached child is returned without querying the context again. Only a cache miss reaches
        // the directory.
        if ((resGroupUsers = (NisPlusGroupUsersResource)children.get(name))
            == null) {
            try {
                // Fails if the group does not exist
                NisPlusGroup group = (NisPlusGroup)getContext().lookup(name);
                // The group object is not kept; its lookup only proves the group exists before a
                // resource is made for it.
                resGroupUsers = new NisPlusGroupUsersResource();
                // Registering under the normalised name lets the next lookup of this group hit the
                // cache.
                registerResource(name, resGroupUsers, null);
		
            } catch (Exception e) {
                // On failure nothing is registered and null is returned, so a later lookup queries
                // the context again.
                logException(e, ResourcesRsrc.getIC(), 17, name, null);
            }
        }

        return resGroupUsers;
    }

    /*********************************************************************
     * Returns an AgMetaData listing of the <b>NISPlusGroups</b> in this
     * resource's context.
     **********************************************************************/
    public synchronized AgMetaData getMeta(Locale locale, boolean bFullData)
        throws NamingException {

        /* Rebuild the listing when it is stale or was built with other bFullData. */
        if (checkStaleContext() || checkStaleTimeStamp() || otherFullData(bFullData)) {
            AgMetaData dirMeta = new AgMetaData();
            // If the listing failed this is null; it is reported and nothing is cached.
            Enumeration enumeration = enumerateResourceIdentifiers();

            if (enumeration != null) {			  
                // The parent's identifier is the realm used to qualify every group name.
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
                        // The name is parsed with this context's own syntax. An unparsable name
                        // throws InvalidNameException, which drops only this entry.
                        Name name = getContext().getNameParser("").parse(qualName.getName());

                        if (!name.isEmpty()) { // Keep only the value after '=' in the last name component
                            String shrtName = name.get(name.size() - 1);
                            int iEq = shrtName.indexOf('=');
                            // indexOf finds the first '=', so "cn=staff" gives "staff" and "a=b=c"
                            // gives "b=c". "cn=" is kept whole because nothing follows the '=',
                            // and a part without '=' is used as is.
                            if (iEq > -1 && iEq < shrtName.length() - 1) {
                                shrtName = shrtName.substring(iEq + 1);
                            }
                            entryMeta.setProperty("ShortName", shrtName );
                        }
                        if (bFullData) {
                            // Group details are read only when full data is asked for. The plain
                            // listing needs just the names.
                            NisPlusGroup group = new NisPlusGroup(qualName);
                            entryMeta.setProperty("Description", group.getDescription());
                            // Permissions is stored as a decimal string, e.g. 5 becomes "5".
                            entryMeta.setProperty("Permissions", new Integer(group.getPermissions()).toString());
                            // Attributes
                            Hashtable hProps = group.getAttributes();
                            if (hProps != null) {
                                Enumeration eProps = hProps.keys();
                                while (eProps.hasMoreElements()) {
                                    // Keys and values are cast to String, so the attribute table
                                    // must hold only strings or the cast fails.
                                    String sKey = (String)eProps.nextElement();
                                    String sProp = (String)hProps.get(sKey);								
                                    entryMeta.setProperty(sKey,sProp);
                                }
                            }
                        }				
                        entryMeta.setProperty("SecurityObjectType","NISPLUSGroup");
                        // Only entries whose name parsed reach the listing.
                        dirMeta.appendTail(entryMeta);
                    } catch (InvalidNameException e) {
                        logException(e, ResourcesRsrc.getIC(), 17, qualName.getName(), null);
                    }
                }
            } else {
                throw new ConfigurationException(ResourcesRsrc.getIC().buildMessage(46, (String)null, null));
            }
            // The new listing is stored before the timestamps are set, so the stamps describe the
            // listing now cached.
            metaListing = dirMeta;
            setTimeStamps(locale, bFullData);
        }

        return metaListing;
    }

    /*
     * get
     * 
     * This method handles the request to view the <b>NISPlusGroups</b>
     * within this resource's namespace.
     *
     * The Query String may contain the parameters (name=[nm]&action=[act]) 
     * where the nm (name) parameter names the group whose resource handles
     * the request, and the act (action) parameter "info" requests the full
     * data in the listing.
     *
     * @param Request - That being serviced.
     * @return Reply - a form containing either information or the forms.
     *
     */

    public Reply get(Request request) throws HTTPException {
        Reply reply = null;
	
        // meta starts as the last cached listing and is replaced only when getMeta returns.
        AgMetaData meta = metaListing;
        String sName = null, sAction = null;


        try {
            String queryStr = request.getQueryString();
            if (queryStr != null) {
                // DECODER
                AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));
                // parse() must run before getValue can return any parameter.
                d.parse();

                // MORE ARGS?
                sName = parseString(d.getValue(g_name));
                sAction = parseString(d.getValue(g_action));
                // A name parameter hands the whole request to that group's resource. The action
                // parameter is not used on that path.
                if (sName != null) {
                    // GROUP
                    NisPlusGroupUsersResource NisPlusGU = (NisPlusGroupUsersResource)lookup(sName);
                    if (NisPlusGU == null) {
                        throw new NamingException(sName);
                    }
                    // DELEGATE
                    return NisPlusGU.get(request);
                }
            }
	    
            // META (FULL OR SELECT)
            boolean bFullData = sAction != null && sAction.equalsIgnoreCase(g_info);
            // Full data is requested only when action equals g_info, ignoring case.
            meta = getMeta(request.getClient().getSession().getLocale(), bFullData);
        } catch (URLDecoderException e) {
            // Undecodable query strings are client errors and get 400.
            handleException( request, 400, ResourcesRsrc.getIC(), 54, getURL(), null, -1, null, null, e);

        } catch (IOException e) {
            handleException( request, 400, ResourcesRsrc.getIC(), 55, null, null, -1, null, null, e);

        } catch (ConfigurationException e) {
            // This clause must stay above the NamingException one, because ConfigurationException
            // is a subclass of it.
            handleException( request, 500, ResourcesRsrc.getIC(), 46, null, null, -1, null, null, e);

        } catch (NamingException e) {
            // Any other naming failure is reported as 404 against the requested name.
            handleException( request, 404, ResourcesRsrc.getIC(), 17, sName, null, -1, null, null, null);
        }

        // Cache Check
        if (checkIfModifiedSince(request) == 1) {
            return createDefaultReply(request, 304);
        }

        // RENDER THE PAGE
        InputStream in = streamMeta(meta.getFirstChild(), 3, null, null, request, "NisPlus Groups Data");

        // HEADER
        reply = createDefaultReply(request, 200);
        // Last-Modified lets the client send If-Modified-Since next time, which the check above
        // answers with 304.
        reply.setLastModified(lastMod_stamp);
        reply.setStream(in);
	
        return reply;
    }		
}
