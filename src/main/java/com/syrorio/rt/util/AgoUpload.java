package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Puts content on a server with an HTTP PUT.
 */
public class AgoUpload
{
    /**
     * Puts length bytes of in, of type contentType, at url.
     * @throws AgoSystemException with the HTTP status when the server refuses it
     */
    public static void put(URL url, InputStream in, String contentType, int length) throws IOException, AgoSystemException
    {
        String[] message = new String[1];
        int status = putWithResult(url, in, message, contentType, length);
        if (status < 200 || status >= 300)
            throw new AgoSystemException(status, url + ": " + status + (message[0] != null ? " " + message[0] : ""));
    }

    /**
     * Puts length bytes of in, of type contentType, at url and gives back the HTTP status; the
     * text of the server's reply, if any, goes into message[0].
     */
    public static int putWithResult(URL url, InputStream in, String[] message, String contentType, int length) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection)url.openConnection();
        try {
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            if (contentType != null)
                c.setRequestProperty("Content-Type", contentType);
            if (length >= 0)
                c.setFixedLengthStreamingMode(length);
            try (OutputStream out = c.getOutputStream()) {
                StreamHelper.copyOut(in, out);
            }
            int status = c.getResponseCode();
            try (InputStream reply = (status >= 400) ? c.getErrorStream() : c.getInputStream()) {
                if (reply != null) {
                    String text = StreamHelper.getString(reply);
                    if (text.length() > 0)
                        message[0] = text;
                }
            }
            return status;
        } finally {
            c.disconnect();
        }
    }
}
