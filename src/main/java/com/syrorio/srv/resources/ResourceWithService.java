/*
 * Contract for resources that service a request by filling in a supplied Reply instead of
 * returning one.
 */
package com.syrorio.srv.resources;

import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;

public interface ResourceWithService
{
    /*
     * Services the request into the given reply.
     */
    public void service(Request req, Reply rep)
    throws HTTPException, ClientException;

}
