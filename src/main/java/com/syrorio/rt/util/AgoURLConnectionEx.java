package com.syrorio.rt.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/**
 * An HTTP connection to a server of this program (made by the URL stream handler factory the
 * tools install), with the names the tools use: the request method of a read and the status of
 * the reply.
 */
public abstract class AgoURLConnectionEx extends HttpURLConnection
{
    protected AgoURLConnectionEx(URL url)
    {
        super(url);
    }

    /** The method of a request that reads (GET, HEAD). */
    public void setInputMethod(String method) throws ProtocolException
    {
        setRequestMethod(method);
    }

    /** The status of the reply; it is sent for first if need be. */
    public int getStatus() throws IOException
    {
        return getResponseCode();
    }
}
