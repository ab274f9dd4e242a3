package com.syrorio.rts.rtsutil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * What the designer made from a design element of a database. A page (text/html) at
 * /<database>/.../<name>.html is served from the HTML and beans generated for it under its
 * database's classes directory (SilverStream/Classes/com/syrorio/gen/pages/<name>.html and
 * .beans); the other element types have no such content items.
 */
public class DesObjectInfoHelper
{
    /** The URLs of the content items made from the element at url; null when there are none. */
    public static URL[] getAssociatedURLs(URL url, String contentType) throws MalformedURLException
    {
        if (!"text/html".equals(contentType))
            return null;
        String path = url.getPath();
        int dbEnd = path.indexOf('/', 1);
        if (dbEnd == -1)
            return null;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot != -1)
            name = name.substring(0, dot);
        String gen = path.substring(0, dbEnd) + "/SilverStream/Classes/com/syrorio/gen/pages/" + name;
        return new URL[] { new URL(url, gen + ".html"), new URL(url, gen + ".beans") };
    }
}
