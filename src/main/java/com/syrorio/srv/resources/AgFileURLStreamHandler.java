/*
 * Hands each URL opened through this handler to a new AgFileURLConnection, which looks up its
 * resource only when first connected.
 */
package com.syrorio.srv.resources;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class AgFileURLStreamHandler extends URLStreamHandler
{
    // AgFileURLStreamHandler.openConnection
    //------------------------------------------------------------
    protected URLConnection openConnection( URL url ) throws IOException
    {
        return new AgFileURLConnection( url );
    }
}
