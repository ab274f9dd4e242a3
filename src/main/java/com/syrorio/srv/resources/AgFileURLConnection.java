/*
 * Opens webbase file resources as java.net URL streams, including single entries inside a stored
 * zip or jar. connect splits an optional "!" suffix off the URL path as the entry name, resolves
 * the rest against the webbase root resource and keeps the AgFileResource it finds. The other
 * accessors call checkConnected first, so connecting happens lazily on first use. Content is
 * either the resource's own stream or, for an entry, that entry's bytes read fully into memory
 * while scanning the archive.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryException;
import com.syrorio.srv.ambry.AmbryInternalException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AgFileURLConnection extends URLConnection
{
    private AgFileResource   m_resource;
    /**
     * Entry name inside the archive, or null when the URL has no "!" part; a non-null value
     * switches getInputStream to archive mode.
     */
    private String           m_jarPath   = null;

    AgFileURLConnection( URL url )
    {
        super( url );
    }

    // AgFileURLConnection.connect
    //------------------------------------------------------------
    public void connect()
    throws IOException
    {
        if( connected )
        {
            return;
        }
        String path = url.getFile();
        int bang = path.indexOf( "!" );
        if( bang != -1 )
        {
            // Two characters are skipped after the bang, so "/files/lib.jar!/com/x/A.class" gives
            // the entry "com/x/A.class" and the resource path "/files/lib.jar".
            m_jarPath = path.substring( bang + 2 );
            path = path.substring( 0, bang );
        }
        try
        {
            HTTPResource rootResource = (HTTPResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
            Resource re = HTTPResource
                  .lookupResource( rootResource, path );
            // Any other resource type makes this cast fail, which is reported below as an
            // IOException.
            m_resource = (AgFileResource)re;
        }
        catch( ClassCastException e )
        {
            throw new IOException( "Resource " + url
                  + " is not of the expected resource type" );
        }
        catch( AmbryInternalException e )
        {
            throw new IOException( "Error looking up resource " + url + ": "
                  + e );
        }
        // Set only after a successful lookup, so a failed connect is tried again on the next call.
        connected = true;
    }

    // AgFileURLConnection.getInputStream
    //------------------------------------------------------------
    public InputStream getInputStream() throws IOException
    {
        checkConnected();
        if( m_jarPath != null )
        {
            ZipInputStream jarInput = null;
            byte[] contents = null;
            try
            {
                InputStream in = m_resource.getContent( m_resource.getServer().getSession() );
                // The archive is scanned from its start until the entry is found; the 16384-byte
                // buffer only batches the reads.
                jarInput = new ZipInputStream( new BufferedInputStream( in,
                                                                        16384 ) );
                contents = getContents( jarInput, m_jarPath );
            }
            catch( Exception ex )
            {
                // Any failure reading the archive is reported as an IOException.
                throw new IOException( "Error reading " + url + ": " + ex );
            }
            finally
            {
                // Closing the zip stream on every path also closes the resource stream beneath it.
                if (jarInput != null)
                {
                    jarInput.close();
                }
            }
            // Null when no entry has the requested name.
            if (contents == null) return null;
            return new ByteArrayInputStream( contents );
        }
        try
        {
            return new BufferedInputStream(m_resource.getContent( m_resource.getServer().getSession() ));
        }
        catch (AmbryException aX)
        {
            throw new IOException( aX.toString() );
        }
    }
    /**
     * These getters connect on demand and return a fallback value (-1, null or 0) instead of
     * throwing when the lookup fails.
     */
    public int getContentLength()
    {
        try
        {
            checkConnected();
        }
        catch( IOException e )
        {
            return -1;
        }
        return m_resource.getContentLength();
    }
    public String getContentType()
    {
        try
        {
            checkConnected();
        }
        catch( IOException e )
        {
            return null;
        }
        return m_resource.getContentType().toString();
    }
    public String getContentEncoding()
    {
        try
        {
            checkConnected();
        }
        catch( IOException e )
        {
            return null;
        }
        return m_resource.getContentEncoding();
    }
    public long getLastModified()
    {
        try
        {
            checkConnected();
        }
        catch( IOException e )
        {
            return 0L;
        }
        long m = m_resource.getLastModified();
        // A value of -1 from the resource is mapped to 0, which URLConnection uses for an unknown
        // date.
        if( m == -1L )
        {
            m = 0L;
        }
        return m;
    }

// AgFileURLConnection.checkConnected
//------------------------------------------------------------
    protected void checkConnected() throws IOException
    {
        if( !connected )
        {
            connect();
        }
    }

    // AgFileURLConnection.getContents
    //------------------------------------------------------------
    private byte[] getContents( ZipInputStream zin, String name )
      throws IOException, ClassNotFoundException
    {
        ZipEntry zentry = null;
        byte[] contents = null;

        // Entries are walked in archive order and the first whose name matches exactly is used;
        // closeEntry runs in finally, so each skipped entry is finished before the next one is
        // read.
        while( null != ( zentry = zin.getNextEntry() ) )
        {
            try
            {
                String entryname = zentry.getName();

                if( contents == null && name.equals(entryname) )
                {
                    contents = getJarEntryBytes( zin, zentry );
                    break;
                }
            }
            finally
            {
                zin.closeEntry();
            }
        }

        return contents;
    }

    // AgFileURLConnection.getJarEntryBytes
    //------------------------------------------------------------
    private byte[] getJarEntryBytes( ZipInputStream zin, ZipEntry zentry )
      throws IOException
    {
        // pull bytes from the saved InputStream stream
        byte bytes[] = null;
        // A known size is read in a loop because read may return fewer bytes than asked; for a
        // 1000-byte entry, reads of 600 and then 400 bytes fill offsets 0 and 600.
        int usize = (int)zentry.getSize();
        if( usize != -1 )
        {
            bytes = new byte[ usize ];
            int offset = 0;
            while( usize > 0 )
            {
                int got = zin.read( bytes, offset, usize );
                usize -= got;
                offset += got;
            }
        }
        else
        {
            // An unknown size (-1) is read through AgByteBuffer from zin, which supplies only the
            // current entry's bytes.
            AgByteBuffer bb = new AgByteBuffer( zin );
            bytes = bb.toByteArray();
        }

        return bytes;
      }
  }
