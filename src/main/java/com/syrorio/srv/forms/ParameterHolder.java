/*
 * Collects request parameters into per-name value lists kept in first-seen name order.
 * parseURLEncodedString splits a string on '&' and '=' and percent-decodes each half. parseStream
 * reads a whole body and hands it to that parser or to the multipart reader, and both feed
 * addValue. File parts put their bytes and content type in separate tables under the same name,
 * while their file name goes in as the ordinary value. getValues and getMap build fresh tables
 * from this shared state on each call, and addContentsOf merges another holder into this one.
 */
package com.syrorio.srv.forms;

import com.syrorio.shr.mime.MimeHeaders;
import com.syrorio.shr.mime.MimeHeadersFactory;
import com.syrorio.shr.mime.MimeParser;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.mime.MultipartInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * The parameters of a request: from a query string, a urlencoded form or a multipart form.
 * A single-valued holder answers getValues() with the first value of each name, otherwise with
 * all values as a String[]. File parts of a multipart form keep their bytes and content type.
 */
public class ParameterHolder
{
    /**
     * Chooses what getValues puts per name: the first value as a String when true, all values as a
     * String[] when false; getMap ignores it.
     */
    private boolean m_single = false;
    /**
     * Charset that turns percent-decoded bytes and non-file multipart bodies into strings.
     */
    private String m_encoding = "UTF-8";
    /**
     * Every Vector here holds at least one value, so getValue can take element 0 without a size
     * check.
     */
    private Hashtable m_values = new Hashtable();   // name -> Vector of String
    /**
     * Each name appears once, in the order it first appeared; keys, numKeys, getValues and getMap
     * walk this list.
     */
    private Vector m_names = new Vector();
    private Hashtable m_files = new Hashtable();    // name -> byte[]
    private Hashtable m_fileTypes = new Hashtable(); // name -> content type

    public ParameterHolder(boolean single)
    {
        m_single = single;
    }

    public ParameterHolder(String encoding)
    {
        if (encoding != null)
            m_encoding = encoding;
    }

    /**
     * The value of name in a query string, or null; e.g. ("CN=a&O=b", "O") gives "b".
     */
    public static String getValueFromQueryString(String query, String name)
        throws URLDecoderException
    {
        // A single-valued holder, so a repeated name answers with its first value; a null query
        // throws a NullPointerException in the parser.
        ParameterHolder holder = new ParameterHolder(true);
        holder.parseURLEncodedString(query);
        return holder.getValue(name);
    }

    public void parseURLEncodedString(String text) throws URLDecoderException
    {
        int pos = 0;
        // Uses <= so the text after the last '&' is still taken: "a=1&b" gives the pairs "a=1" and
        // "b", and an empty text runs once on an empty pair and stops.
        while (pos <= text.length())
        {
            int amp = text.indexOf('&', pos);
            if (amp < 0)
                amp = text.length();
            String pair = text.substring(pos, amp);
            pos = amp + 1;
            // Empty pairs from "&&" or a trailing '&' are skipped; a pair without '=' becomes a
            // name with an empty value, so "flag" gives flag="".
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = (eq < 0) ? pair : pair.substring(0, eq);
            String value = (eq < 0) ? "" : pair.substring(eq + 1);
            // Name and value are decoded only after splitting, so an encoded %26 or %3D inside
            // them does not split the pair.
            addValue(decode(name), decode(value));
        }
    }

    private String decode(String s) throws URLDecoderException
    {
        // Collects raw bytes and converts them once at the end, so a character written as several
        // escapes, such as %C3%A9, becomes one character in UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '+')
                out.write(' ');
            else if (c == '%')
            {
                // An escape needs two more characters: for "%4" at i=0 the length is 2, and 2 >= 2
                // throws.
                if (i + 2 >= s.length())
                    throw new URLDecoderException("Truncated escape in " + s);
                int hi = Character.digit(s.charAt(i + 1), 16);
                int lo = Character.digit(s.charAt(i + 2), 16);
                if (hi < 0 || lo < 0)
                    throw new URLDecoderException("Invalid escape in " + s);
                // Two hex digits give one byte: "%41" gives 4*16+1 = 65.
                out.write(hi * 16 + lo);
                i += 2;
            }
            else
                out.write(c);
        }
        try
        {
            return out.toString(m_encoding);
        }
        catch (UnsupportedEncodingException ex)
        {
            // An unknown encoding name falls back to the platform default charset instead of
            // failing.
            return out.toString();
        }
    }

    private void addValue(String name, String value)
    {
        Vector v = (Vector) m_values.get(name);
        if (v == null)
        {
            v = new Vector(1);
            m_values.put(name, v);
            m_names.addElement(name);
        }
        v.addElement(value);
    }

    /**
     * Reads a urlencoded stream (type null or urlencoded) or a multipart/form-data body.
     */
    public void parseStream(MimeType type, InputStream in) throws URLDecoderException, IOException
    {
        // The body is parsed as parts only when type is given and its match against
        // multipart/form-data yields 4; a null type or any other result takes the urlencoded path.
        if (type != null && type.match(MimeType.MULTIPART_FORM_DATA) == 4)
        {
            parseMultipart(type, in);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int got;
        while ((got = in.read(buf)) > 0)
            out.write(buf, 0, got);
        // ISO-8859-1 maps each byte to one char, so decode sees the original bytes; trim drops
        // surrounding whitespace such as a trailing CR LF.
        parseURLEncodedString(out.toString("ISO-8859-1").trim());
    }

    private void parseMultipart(MimeType type, InputStream in) throws URLDecoderException, IOException
    {
        String boundary = type.getParameterValue("boundary");
        if (boundary == null)
            throw new URLDecoderException("multipart form without boundary");
        MultipartInputStream parts = new MultipartInputStream(in, boundary.getBytes("ISO-8859-1"));
        MimeParser parser = new MimeParser(parts, new MimeHeadersFactory());
        while (parts.nextInputStream())
        {
            MimeHeaders headers = (MimeHeaders) parser.parse();
            String disp = headers.getValue("content-disposition");
            String name = dispositionParameter(disp, "name");
            String filename = dispositionParameter(disp, "filename");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream bin = parser.getInputStream();
            byte[] buf = new byte[4096];
            int got;
            // The part's body is read to its end before the name is checked, so a part without a
            // name is consumed and then dropped.
            while ((got = bin.read(buf)) > 0)
                body.write(buf, 0, got);
            if (name == null)
                continue;
            if (filename != null)
            {
                // A second file part under the same name replaces the earlier bytes and type,
                // while its file name is appended as a further value.
                m_files.put(name, body.toByteArray());
                String ctype = headers.getValue("content-type");
                m_fileTypes.put(name, (ctype == null) ? MimeType.APPLICATION_OCTET_STREAM.toString() : ctype);
                addValue(name, filename);
            }
            else
                addValue(name, body.toString(m_encoding));
        }
    }

    private static String dispositionParameter(String disp, String param)
    {
        if (disp == null)
            return null;
        int idx = disp.indexOf(param + "=");
        // Skips matches that continue a longer word: asking for "name" in form-data;
        // filename="a.txt"; name="f" passes the "name=" inside "filename=" (preceded by 'e') and
        // finds the next one; a match at index 0 is taken as it stands.
        while (idx > 0 && Character.isLetterOrDigit(disp.charAt(idx - 1)))
            idx = disp.indexOf(param + "=", idx + 1);
        if (idx < 0)
            return null;
        String rest = disp.substring(idx + param.length() + 1);
        // A quoted value ends at the next quote, or at the end when none follows; an unquoted
        // value ends at ';' and is trimmed.
        if (rest.startsWith("\""))
        {
            int end = rest.indexOf('"', 1);
            return (end < 0) ? rest.substring(1) : rest.substring(1, end);
        }
        int end = rest.indexOf(';');
        return ((end < 0) ? rest : rest.substring(0, end)).trim();
    }

    public String getValue(String name)
    {
        Vector v = (Vector) m_values.get(name);
        return (v == null) ? null : (String) v.elementAt(0);
    }

    public String[] getMultipleValues(String name)
    {
        Vector v = (Vector) m_values.get(name);
        if (v == null)
            return null;
        // Copies into a new array, so callers can change it without touching the holder.
        String[] all = new String[v.size()];
        v.copyInto(all);
        return all;
    }

    public Object getValueAsObject(String name)
    {
        // For a file part the bytes take precedence over the file name stored as its value.
        Object file = m_files.get(name);
        return (file != null) ? file : getValue(name);
    }

    public byte[] getFileContent(String name)
    {
        return (byte[]) m_files.get(name);
    }

    public String getFileContentType(String name)
    {
        return (String) m_fileTypes.get(name);
    }

    public Enumeration keys()
    {
        return m_names.elements();
    }

    public int numKeys()
    {
        return m_names.size();
    }

    public Hashtable getValues()
    {
        // A new table on each call, so later parsing does not change a table already returned.
        Hashtable all = new Hashtable();
        for (int i = 0; i < m_names.size(); i++)
        {
            String name = (String) m_names.elementAt(i);
            all.put(name, m_single ? getValue(name) : getMultipleValues(name));
        }
        return all;
    }

    public Map getMap()
    {
        // Always a String[] per name, whatever m_single says.
        Map all = new HashMap();
        for (int i = 0; i < m_names.size(); i++)
        {
            String name = (String) m_names.elementAt(i);
            all.put(name, getMultipleValues(name));
        }
        return all;
    }

    /**
     * Adds the names and values of other: mode 1 puts other's values before this holder's own
     * values of a name, any other mode after them.
     */
    public void addContentsOf(ParameterHolder other, int mode)
    {
        if (other == null)
            return;
        for (int i = 0; i < other.m_names.size(); i++)
        {
            String name = (String) other.m_names.elementAt(i);
            Vector theirs = (Vector) other.m_values.get(name);
            // When both holders have the name, mode 1 with this ["a"] and other ["b"] gives
            // ["b","a"]; any other mode gives ["a","b"].
            Vector mine = (Vector) m_values.get(name);
            if (mine == null)
            {
                // Copies other's Vector so the two holders never share a list; the new name goes
                // to the end of this holder's order.
                m_values.put(name, new Vector(theirs));
                m_names.addElement(name);
            }
            else if (mode == 1)
                mine.addAll(0, theirs);
            else
                mine.addAll(theirs);
        }
        // Files and types of other replace this holder's entries of the same name.
        m_files.putAll(other.m_files);
        m_fileTypes.putAll(other.m_fileTypes);
    }
}
