package com.syrorio.rt.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helpers for the URLs of a server. A server's URLs have the form
 * http://host:port/webbase/path..., the webbase (first segment of the path) naming a database.
 */
public class AgoURLHelper
{
    /**
     * The URL of spec; a spec without a protocol is taken as http. A malformed spec is an
     * application error.
     */
    public static URL getUrlFromSpec(String spec)
    {
        try {
            return new URL(spec.indexOf("://") < 0 ? "http://" + spec : spec);
        }
        catch (MalformedURLException e) {
            throw new AgoApplicationException(e, e.getMessage());
        }
    }

    /** base with relative added to its path, with one slash between them. */
    public static URL buildUrlWithRelative(URL base, String relative) throws MalformedURLException
    {
        String file = base.getFile();
        if (file.endsWith("/") && relative.startsWith("/"))
            relative = relative.substring(1);
        else if (!file.endsWith("/") && !relative.startsWith("/"))
            file = file + "/";
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), file + relative);
    }

    /** "http://host:port/" of url. */
    public static URL getServerURL(URL url) throws MalformedURLException
    {
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/");
    }

    /**
     * The server URL without its closing slash, the webbase and the rest of the path of url;
     * the last two "" where url has none.
     */
    public static String[] splitWebbaseURL(URL url) throws MalformedURLException
    {
        String server = getServerURL(url).toString();
        String path = url.getPath();
        if (path.startsWith("/"))
            path = path.substring(1);
        int slash = path.indexOf('/');
        return new String[] {
            server.substring(0, server.length() - 1),
            (slash < 0) ? path : path.substring(0, slash),
            (slash < 0) ? "" : path.substring(slash + 1) };
    }

    /** "http://host:port/webbase/" of url; for a file URL, the folder that holds the file. */
    public static URL getWebbaseURL(URL url) throws MalformedURLException
    {
        if (url.getProtocol().equals("file"))
            return new URL(getUrlDirectory(url));
        String[] parts = splitWebbaseURL(url);
        return new URL(parts[0] + "/" + parts[1] + "/");
    }

    /** The last segment of url's path (without a closing slash). */
    public static String getUrlName(URL url)
    {
        String path = StringMisc.removeTrailingSlash(url.getPath());
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** url up to and with the slash before its last segment. */
    public static String getUrlDirectory(URL url)
    {
        String s = StringMisc.removeTrailingSlash(url.toString());
        return s.substring(0, s.lastIndexOf('/') + 1);
    }

    /** The extension of the name at the end of url, with its dot (".gif"); null when none. */
    public static String getExtension(String url)
    {
        int q = url.indexOf('?');
        if (q >= 0)
            url = url.substring(0, q);
        int dot = url.lastIndexOf('.');
        return (dot < 0 || dot < url.lastIndexOf('/')) ? null : url.substring(dot);
    }

    /** The content type of files with extension ext (".gif" or "gif"); "" when unknown. */
    public static String getContentTypeFromExtension(String ext)
    {
        return getContentTypeFromExtension(ext, false);
    }

    /** As getContentTypeFromExtension(ext), null when unknown if nullIfUnknown. */
    public static String getContentTypeFromExtension(String ext, boolean nullIfUnknown)
    {
        String type = null;
        if (ext != null && ext.length() > 0)
            type = URLConnection.getFileNameMap().getContentTypeFor("x" + (ext.startsWith(".") ? ext : "." + ext).toLowerCase());
        return (type != null || nullIfUnknown) ? type : "";
    }

    /**
     * True when the server has url, false when it answers that it has not.
     * @throws AgoSecurityException when the server wants a login
     * @throws IOException when the server can't be reached or fails
     */
    public static boolean exists(URL url) throws IOException, AgoSecurityException
    {
        int status = request(url, "HEAD");
        if (status == HttpURLConnection.HTTP_NOT_FOUND || status == HttpURLConnection.HTTP_GONE)
            return false;
        return true;
    }

    /** Deletes url on its server. */
    public static void deleteURL(URL url) throws IOException, AgoSecurityException
    {
        request(url, "DELETE");
    }

    private static int request(URL url, String method) throws IOException, AgoSecurityException
    {
        URLConnection c = url.openConnection();
        if (!(c instanceof HttpURLConnection)) {
            c.connect();
            if ("file".equals(url.getProtocol()))
                c.getInputStream().close();
            return HttpURLConnection.HTTP_OK;
        }
        HttpURLConnection hc = (HttpURLConnection)c;
        hc.setRequestMethod(method);
        int status = hc.getResponseCode();
        hc.disconnect();
        if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
            throw new AgoSecurityException(url + ": " + status);
        if (status >= 400 && status != HttpURLConnection.HTTP_NOT_FOUND && status != HttpURLConnection.HTTP_GONE)
            throw new IOException(url + ": " + status);
        return status;
    }
}
