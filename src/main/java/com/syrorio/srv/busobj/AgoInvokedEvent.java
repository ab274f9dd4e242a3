/*
 * Event handed to an invoked-action listener, carrying the caller's parameter in and a result, its
 * MIME type and the listener's class loader out. Both setResult(result, mime) and
 * setResultMimeType parse the MIME string and turn a format error into AgoInvalidDataException
 * with resource code 20, and getResultMimeType falls back to application/octet-stream when no type
 * was set. decodeURLEncodedForm is a static helper that parses a URL-encoded string into a
 * Hashtable, returning null on a decoding or I/O error.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MimeTypeFormatException;
import com.syrorio.srv.agents.AgentsRsrc;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.URLDecoderException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringBufferInputStream;
import java.util.Hashtable;

public class AgoInvokedEvent extends AgoBusinessObjectEvent
    implements InvokeResult
{
    private Serializable m_param;
    private Serializable m_result;
    /**
     * Null until a MIME type is parsed successfully.
     */
    private MimeType m_mimeType;
    /**
     * Package-visible; holds the class loader recorded through setClassLoader.
     */
    ClassLoader m_cl;

    public AgoInvokedEvent(AgiInvokedEventProducer o, String db,
			   AgiSession s, Serializable p)
    {
	super(o, db, s);
	m_param = p;
    }

    public AgoInvokedEvent(Object o, String db,
			   AgiSession s, Serializable p)
    {
	super(o, db, s);
	m_param = p;
    }

    public Serializable getParameter()
    {
	return m_param;
    }

    public void setResult(Serializable result, String mime)
	throws AgoInvalidDataException
    {
	// The result is stored before parsing, so a bad MIME string leaves the new result in place
	// while the earlier type stays.
	m_result = result;
	try
	{
	    m_mimeType = new MimeType(mime);
	}
	catch (MimeTypeFormatException x)
	{
	    throw new AgoInvalidDataException(x, AgentsRsrc.getIC(), 20,
					      toString(), mime);
	}
    }

    /**
     * Leaves any previously set MIME type untouched.
     */
    public void setResult(Serializable result)
    {
	m_result = result;
    }

    public void setResultMimeType(String mime) throws AgoInvalidDataException
    {
	try
	{
	    m_mimeType = new MimeType(mime);
	}
	catch (MimeTypeFormatException x)
	{
	    throw new AgoInvalidDataException(x, AgentsRsrc.getIC(), 20,
					      toString(), mime);
	}
    }

    public static Hashtable decodeURLEncodedForm(String s)
    {
	Hashtable queryTerms = null;

	// StringBufferInputStream keeps only the low eight bits of each char, so characters outside
	// that range are altered before decoding.
	InputStream	in = new StringBufferInputStream(s);
	try
	{
	    AgoURLDecoder   decoder = new AgoURLDecoder(in);
	    if (decoder != null)
	    {
		decoder.parse();
		queryTerms = decoder.getValues();
	    }
	}
	catch(URLDecoderException x)
	{
	    return null;
	}
	catch(IOException x)
	{
		return null;
	}

	finally
	{
	    try
	    {
		if (in != null) in.close();
	    } catch(IOException x) {}
	}

	return queryTerms;
    }


    public Serializable getResult()
    {
	return m_result;
    }

    public MimeType getResultMimeType()
    {
	// An event whose listener never set a type reports application/octet-stream.
	if (m_mimeType == null)
	    return MimeType.APPLICATION_OCTET_STREAM;
	return m_mimeType;
    }

    public ClassLoader getClassLoader()
    {
	return m_cl;
    }

    public void setClassLoader(ClassLoader cl)
    {
	m_cl = cl;
    }
}
