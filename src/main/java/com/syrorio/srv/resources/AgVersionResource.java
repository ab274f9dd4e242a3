/*
 * Checks the protocol version a client announces in its User-Agent header against a fixed list and
 * answers GET and HEAD requests with the result. getAndCheckVersion is shared by both handlers: it
 * returns null for agents without the configured prefix, the parsed version when a supported entry
 * accepts it, and otherwise throws with the current version as the preferred one. On success the
 * version is stored on the client's session; on failure the reply is 501 and the connection is not
 * kept. GET also writes the version as plain text, adding host and port lines for majors above 10.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.httpd;

public class AgVersionResource extends HTTPResource
{
    /**
     * Any entry whose isCompatibleRequest accepts the client version admits it; order only changes
     * how soon the scan stops.
     */
    protected static final AgVersionNumber[] g_supportedVersions = 
        { AgVersionNumber.CUR_VALUE, new AgVersionNumber(10,0) };

    /**
     * Read from the ini setting with a built-in default; the prefix test and the version
     * extraction both depend on it.
     */
    private static final String g_SilverStreamUserAgentString = AGC.getStringFromIni("com.syrorio.UserAgentString", "SilverStream Client/");

    public static AgVersionNumber getAndCheckVersion(Request request) 
        throws AgoVersionUnsupportedException
    {
        String userAgentString = request.getUserAgent();  
        // A missing header or an agent without the prefix is not checked and yields null.
        if ((userAgentString != null) && (isSilverStreamUserAgent(userAgentString))) {
            try {
                AgVersionNumber verNo = extractVersionNumber(userAgentString);
                if (!isSupportedVersionNumber(verNo)) {
                    AgoVersionUnsupportedException ex = new AgoVersionUnsupportedException (
                        "The server does not support protocol version " + verNo
                        );
                    ex.setPreferredVersionNumber(AgVersionNumber.CUR_VALUE);
                    throw ex;
                }
                return verNo;
            }
            catch (NumberFormatException ex) {
                AgoVersionUnsupportedException ex2 = new AgoVersionUnsupportedException (
                    "The server does not recognize protocol version string " + userAgentString
                    );
                ex2.setPreferredVersionNumber(AgVersionNumber.CUR_VALUE);
                throw ex2;
            }
        }
        return null;
    }
    
    public static boolean isSilverStreamUserAgent(String userAgentString)
    {
        return userAgentString.startsWith(g_SilverStreamUserAgentString);
    }
    
    public static AgVersionNumber extractVersionNumber(String userAgentString)
        throws NumberFormatException 
    {
        // Everything after the prefix is handed to AgVersionNumber.valueOf, which throws
        // NumberFormatException on bad text.
        String verNoString 
            = userAgentString.substring(g_SilverStreamUserAgentString.length());
        return AgVersionNumber.valueOf(verNoString);
    }
    
    public static boolean isSupportedVersionNumber(AgVersionNumber verNo) 
    {
        for (int i = 0; i < g_supportedVersions.length; i++) {
            if (g_supportedVersions[i].isCompatibleRequest(verNo)) {
                return true;
            }
        }
        return false;
    }
   
    public Reply get(Request request) throws HTTPException
    {
        AgVersionNumber verNo = null;
        Reply reply = null;
        int status = 200;
        try {
            verNo = getAndCheckVersion(request);
            // The session is updated even with a null version from a non-prefixed agent.
            request.getClient().getSession().setProtocolVersion(verNo);
            reply = request.makeReply(status);
        }
        catch (AgoVersionUnsupportedException ex) {
            // The preferred (current) version becomes the body, and the connection is dropped
            // after this reply.
            status = 501;
            verNo = ex.getPreferredVersionNumber();
            ErrorLogResource.logError((HTTPResource)getWebbase().getRootResource(), ex.getMessage(), ex);
            reply = request.makeReply(status);
            reply.setKeepConnection(false);
        }
        reply.setContentType(MimeType.TEXT_PLAIN);
        if (verNo == null) {
            // Agents that sent no recognised version still receive the current version in the
            // body.
            verNo = AgVersionNumber.CUR_VALUE;
        }
        String res = verNo.toString();
        // Example: a successful request with major 11 gets four newline-ended lines: the version,
        // a host, the client connection's port and the name-service port; major 10 and 501 replies
        // get the version alone.
        if (status == 200 && verNo.getMajor() > 10) {
            httpd serv = getServer();
            int port = request.getClient().getPort();
            res =  res + '\n'
                 + (inServerCluster() 
                     ? serv.getHost() : request.getURL().getHost()) 
                 + '\n'
                 + port + '\n'
                 + serv.getNameServicePort() + '\n';
        }
        reply.setContent(res);
        return reply;
    }

    /**
     * Same check and session update as GET, with a content type but no body.
     */
    public Reply head(Request request) throws HTTPException
    {
        Reply reply = null;
        try {
            AgVersionNumber verNo = getAndCheckVersion(request);
            request.getClient().getSession().setProtocolVersion(verNo);
            reply = request.makeReply(200);
        }
        catch (AgoVersionUnsupportedException ex) {
            ErrorLogResource.logError((HTTPResource)getWebbase().getRootResource(), ex.getMessage(), ex);
            reply = request.makeReply(
                501
                );
            reply.setKeepConnection(false);
        }
        reply.setContentType(MimeType.TEXT_PLAIN);
        return reply;
    }
}
