/*
 * A resource that redirects clients to the URL stored in its registered "location" string
 * attribute. A direct get answers 302 with a localized HTML body, or throws a 500 if the attribute
 * is unset. lookup first lets the base class try. Otherwise it resolves the location's path from
 * the webmaster's root resource, and either delegates to the resource found there or replies 302
 * to the location with the remaining request path appended.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgoException;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AmbryInternalException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.HttpdRsrc;
import com.syrorio.srv.http.LookupResult;
import com.syrorio.srv.http.LookupState;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.net.MalformedURLException;
import java.net.URL;

public class RelocateResource extends HTTPResource
{
    //----------------------------SubClass attributes declaration ------------------//
    protected static int    ATTR_LOCATION = -1;

    //------------------------------------ STATIC initialization -----------------------//
    static
    {
        Attribute a = null;
        Class c = null;
        try
        {
            // If the class cannot be loaded, the attribute cannot be registered, so the whole
            // process exits with status 1.
            c = Class.forName("com.syrorio.srv.resources.RelocateResource");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.exit(1);
        }
            a = new StringAttribute("location", null, 6);
           // The registry returns the slot index that getLocation reads; until this runs it stays
           // -1.
           ATTR_LOCATION = (AttributeRegistry.registerAttribute(c, a));
    }

    //-------------------------------------- Methods -----------------------------------//

    public String getLocation() {
        return (String)getValue(ATTR_LOCATION, null);
    }

    public Reply get(Request inRequest) throws HTTPException
    {
        String loc = getLocation();

        // A missing location is a configuration error, so the 500 reply is thrown inside an
        // HTTPException instead of being returned.
        if (loc == null)
        {
            Reply errorReply = inRequest.makeReply(500);
            errorReply.setContent("The target RelocateResource doesn't define the relocation location. The server is  misconfigured.");
            throw new HTTPException(errorReply);
        }
        Reply reply = inRequest.makeReply(302);
        reply.setLocation(loc);

        // builds the localized body for the moved reply, with loc as the insertion string
        String msg = HttpdRsrc.getIC().buildMessage(51, inRequest.
                                                    getClient().getSession().getLocale(), loc, null);

        reply.setContentType(MimeType.TEXT_HTML);
        reply.setContent(msg);
        return reply;
    }

    /**
     * Synchronized, so concurrent lookups on one instance are serialized through this method.
     */
    public synchronized boolean lookup(LookupState inState, LookupResult outResult) throws HTTPException
    {
        // A result already produced by the base lookup stands unchanged.
        if (super.lookup(inState, outResult))
        {
            return true;
        }
        Request request = inState.getRequest();
        String loc = getLocation();
        try
        {
            URL url = new URL(loc);
            HTTPResource rootrsrc = (HTTPResource)getWebmaster().
                getRootResource();
            // get path part of the relocation location, this should be relative to the server root.
            String path = url.getFile();
            // A location whose path names a resource on this server is served in place rather than
            // redirected.
            HTTPResource rtarget = (HTTPResource)lookupResource(rootrsrc, path);
            if (rtarget == null)
            {
                if (loc.endsWith("/"))
                {
                    loc = loc.substring(0, loc.length() - 1);
                }
                // remaining should start with a /; characters that would end the header or the
                // link in the body are percent-encoded
                String remaining = inState.getRemainingPath(true).replace("<", "%3C").replace(">", "%3E")
                    .replace("\"", "%22").replace("'", "%27").replace("\r", "%0D").replace("\n", "%0A");
                loc += remaining;
                Reply reply = request.makeReply(302);
                reply.setLocation(loc);

                // builds the localized body for the moved reply, with loc as the insertion string
                String msg = HttpdRsrc.getIC().buildMessage(51,
                        request.
                        getClient().getSession().getLocale(), loc, null);

                reply.setContentType(MimeType.TEXT_HTML);
                reply.setContent(msg);
                // Clears the target and returns the redirect as the result's reply.
                outResult.setTarget(null);
                outResult.setReply(reply);
                return true;
            }
            // The found resource's own lookup decides the outcome, including its return value.
            return rtarget.lookup(inState, outResult);
        }
        catch (MalformedURLException e)
        {
            // An unparsable location becomes a 500 reply in the result instead of an exception.
            Reply errorReply = request.makeReply(500);
            errorReply.setContent("The relocation location " + loc + " in the target RelocateResource is malformed.");
            outResult.setTarget(null);
            outResult.setReply(errorReply);
        }
    catch (AmbryInternalException e)
        {
            // Store errors are reported the same way, with the exception's message as the body.
            Reply errorReply = request.makeReply(500);
            errorReply.setContent(AgoException.getExceptionMessage(e));
            outResult.setTarget(null);
            outResult.setReply(errorReply);
        }
        return true;
    }
}
