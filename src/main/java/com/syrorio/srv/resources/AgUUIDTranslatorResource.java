/*
 * Answers a request carrying a UUID parameter with the URL the webbase has registered for it, as
 * plain text. A missing parameter gives 400, a database failure 500, a parse failure or other
 * lookup error 400, and an unregistered UUID 404.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

import java.sql.SQLException;

/**
 * Given a UUID, returns the URL that the database has registered for that UUID.
 */
public class AgUUIDTranslatorResource extends HTTPResource {
    /**
     * Name of the request parameter holding the UUID, read from the ini with a default.
     */
    private static final String g_uuid = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.AccessModeUUID", "uuid");

    public Reply get(Request request) throws HTTPException {
        AmbryWebbase webbase = (AmbryWebbase) getWebbase();

        AgRequestParameters agrequest = processRequestParameters(request);

        String uuidStr = agrequest.getValue(g_uuid);

        if (uuidStr == null) {
            Reply error = request.makeReply(400);
            error.setContent("You must specify a UUID on this request.");
            throw new com.syrorio.srv.http.HTTPException(error);
        }

        UUID uuid = null;
        String urlStr = null;
        // SQLException is caught before the general Exception, so database errors map to 500 and
        // anything else, such as a malformed string, maps to 400.
        try {
            uuid = UUID.generateUUIDFromString(uuidStr);
            urlStr = webbase.getURLForUUID(uuid, false);
        } catch (SQLException ex) {
            /* Database error. */
            handleException(null, request, 500, "Database error translating UUID to URL", null, ex);
        } catch (Exception ex) {
            /* Malformed UUID */
            handleException(null, request, 400, "Bad UUID specified on request", null, ex);
        }

        // urlStr is still null when the lookup found no URL or when the try block did not
        // complete.
        if (urlStr == null) {
            /* UUID not found in database */
            Reply error = request.makeReply(404);
            error.setContent("The specified UUID was not found in the database.");
            throw new com.syrorio.srv.http.HTTPException(error);
        }

        Reply reply = null;

        /* Send response as plain text */
        reply = request.makeReply(200);
        reply.setContentType(MimeType.TEXT_PLAIN);
        reply.setContent(urlStr);

        return reply;
    }
}
