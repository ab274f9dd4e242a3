package com.syrorio.srv.resources;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.http.AgForceLogOnException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.http.ServerSession;

/**
 * Resource for user logon.
 */
public class AgLoginResource extends HTTPResource
{
// COMMAND
// OPERATION
  public Reply get( Request request )
  throws HTTPException
  {
    Reply reply = null;
    AgiSession sess = AmbryThread.getCurrentSession();

    // If the session is not authenticated, force them back to the logon
    // resource.
    if (!(sess instanceof ServerSession))
    {
      // A ServerSession skips the login check. Any other session that is not logged in is sent
      // back to logon.
      if (!sess.isUserLoggedIn())
        throw new AgForceLogOnException();
    }
    reply = request.makeReply( 200 );
    reply.setLocation( getURL() );
    // The confirmation text is looked up by id in the session's dialect.
    reply.setContent( ResourcesRsrc.getIC().getString(317, request.getClient().getSession().getDialectcode()) );
    return reply;
  }
}
