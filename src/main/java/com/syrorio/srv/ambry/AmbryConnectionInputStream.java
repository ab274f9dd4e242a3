package com.syrorio.srv.ambry;

import com.syrorio.srv.sql.AgConnection;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream read from the database (a content or metadata column) that keeps the connection it
 * is read over: closing the stream gives the connection back to its webbase.
 */
public class AmbryConnectionInputStream extends FilterInputStream
{
    private final AmbryWebbase m_webbase;
    private AgConnection m_conn;

    public AmbryConnectionInputStream(AmbryWebbase webbase, AgConnection conn, InputStream in)
    {
        super(in);
        m_webbase = webbase;
        m_conn = conn;
    }

    public void close() throws IOException
    {
        try {
            super.close();
        } finally {
            if (null != m_conn) {
                m_webbase.releaseConnection(m_conn);
                m_conn = null;
            }
        }
    }
}
