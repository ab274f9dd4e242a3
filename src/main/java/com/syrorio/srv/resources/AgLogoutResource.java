/*
 * Logs the requesting client out and returns a confirmation page; when the server uses cookie
 * sessions, the reply also overwrites the session cookie so the browser drops its session.
 */
package com.syrorio.srv.resources;

import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.http.HttpSetCookie;
import com.syrorio.shr.http.HttpSetCookieList;
import com.syrorio.srv.http.Client;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

/**
 * Resource for user logout.
 */
public class AgLogoutResource extends HTTPResource
{
// COMMAND
// OPERATION
  public Reply get( Request request )
  throws HTTPException
  {
    Reply reply = null;
    Client client = request.getClient();
    // Logout of the server, invalidate credentials.
    client.logout();
    reply = request.makeReply( 200 );
    if( getServer().supportCookieSessions() ) {
      // Expire the session cookie:
      // set JSESSIONID to <log-out> and path to /
      HttpSetCookie sc = HttpFactory.makeSetCookie( "JSESSIONID", "<log-out>" );
      sc.setPath("/");
      // Keeps any Set-Cookie entries already on the reply and appends the expiring cookie; if none
      // exist, a one-element list is made.
      HttpSetCookieList scl = reply.getSetCookie();
      if (scl == null) {
        HttpSetCookie[] setCookies = new HttpSetCookie[1];
        setCookies[0] = sc;
        scl = HttpFactory.makeSetCookieList( setCookies );
      } else {
        scl.addSetCookie(sc);
      }
      reply.setSetCookie(scl);
    }

    reply.setLocation( getURL() );
    // The confirmation text comes from the resource string table, in the session's dialect.
    reply.setContent( ResourcesRsrc.getIC().getString(557, request.getClient().getSession().getDialectcode()) );
    return reply;
  }
}
