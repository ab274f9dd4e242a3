package com.syrorio.srv.http;

/**
 * A filter around the performing of a request: ingoingFilter runs before the method and may
 * answer the request itself; outgoingFilter runs after it and may replace the reply. Either
 * returns null to let the request go on.
 */
public abstract class HTTPFilter
{
    public abstract Reply ingoingFilter(Request request, HTTPFilter[] filters, int index)
        throws HTTPException;

    public abstract Reply outgoingFilter(Request request, Reply reply, HTTPFilter[] filters, int index)
        throws HTTPException;
}
