package com.syrorio.rt.util;

/*
 * THE TEXT FORM OF METADATA (what MetaDataStreamer writes with flag 0x10000, and what the data
 * files that ship with the code are written in). UTF-8. '#' starts a comment to the end of the
 * line. A document is a list of nodes; the parser returns the first, the others follow it as its
 * siblings (getNextMetaData), or all become children of the node passed in.
 *
 *   # a node: its type, then its values and children in braces
 *   DATABASE {
 *     Name = "sales"                  # String
 *     _MaxRows = 100                  # Integer
 *     _Size = 100000L                 # Long
 *     Ratio = 0.5                     # Double (has '.' or an exponent; NaN, Infinity too)
 *     Quoted = true                   # Boolean: true or false
 *     Created = date(1700000000000)   # java.util.Date, milliseconds since 1970 UTC
 *     TableNamePattern = ["Ag%", "x"] # String[] (elements may be null)
 *     Bounds = int[0, 0, 640, 480]    # int[]
 *     Data = bytes("AAEC")            # byte[], base64
 *     Row = object["a", 1, null]      # Object[] of any values
 *     Map = hashtable{"k" = 1, 2 = "v"}   # Hashtable, keys and values any values
 *     Nested = meta TYPE { A = 1 }    # an AgMetaData held as a value
 *     Rights = serial("rO0AB...")     # a Properties or a JDBC value: base64 of its Java serialization
 *     TABLE {                         # a child node of type TABLE
 *       Name = "AgResources"
 *       COLUMN { Name = "ResID"  _AutoInc = true }
 *     }
 *     { Name = "no type" }            # a child without a type
 *   }
 *
 * Types and value names are words (any run of characters other than white space and
 * { } [ ] ( ) = , ; " #) or quoted strings. A String value is always quoted: "..." with the
 * escapes \" \\ \n \r \t, and a backslash, u and four hex digits. Values and children may
 * come in any order and are kept in the order read; ';' or ',' may separate them. A name set
 * twice keeps the last value; "x = null" sets nothing. A number without '.', exponent or 'L'
 * must fit an int.
 *
 * The parser also reads the binary form (see MetaDataStreamer), told apart by its first bytes.
 */

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;

/**
 * Reads metadata in the text form (described above) or the binary form from a file, stream, URL
 * or string. The from* methods throw MalformedMetaDataException for content that breaks the form
 * and IOException for a failed read; the *NE methods return null instead.
 */
public class MetaDataParser
{
    // ------------------------------------------------------------------ entry points

    public static AgMetaData fromStream(InputStream in) throws MalformedMetaDataException, IOException
    {
        return fromStream(in, null);
    }

    /**
     * Reads the stream. Without a parent, returns the first node read; with one, appends every
     * node read to it and returns it.
     */
    public static AgMetaData fromStream(InputStream in, AgMetaData parent)
        throws MalformedMetaDataException, IOException
    {
        // The binary form is read to its end mark and no further: what follows it in the stream
        // (an invoked agent's parameter) stays there for the caller.
        byte[] magic = MetaDataStreamer.MAGIC;
        PushbackInputStream bin = new PushbackInputStream(in, magic.length);
        byte[] head = new byte[magic.length];
        int n = bin.readNBytes(head, 0, head.length);
        boolean binary = (n == magic.length);
        for (int i = 0; i < magic.length && binary; i++) {
            binary = (head[i] == magic[i]);
        }
        AgMetaData read;
        if (binary) {
            read = new BinaryReader(bin).readDocument();
        } else {
            bin.unread(head, 0, n);
            read = new TextReader(new InputStreamReader(bin, StandardCharsets.UTF_8)).readDocument();
        }
        return result(read, parent);
    }

    /** The nodes read (children of read) as the caller asked for them. */
    private static AgMetaData result(AgMetaData read, AgMetaData parent)
        throws MalformedMetaDataException
    {
        if (null == parent) {
            if (null == read.getFirstChild()) {
                throw new MalformedMetaDataException("No metadata found");
            }
            return read.detachChildren();
        }
        for (AgMetaData m = read.getFirstChild(); null != m; m = read.getFirstChild()) {
            parent.appendTail(m);
        }
        return parent;
    }

    public static AgMetaData fromStreamNE(InputStream in)
    {
        try {
            return fromStream(in, null);
        } catch (Exception x) {
            return null;
        }
    }

    public static AgMetaData fromFile(String file) throws MalformedMetaDataException, IOException
    {
        return fromFile(file, null);
    }

    public static AgMetaData fromFile(String file, AgMetaData parent)
        throws MalformedMetaDataException, IOException
    {
        try (InputStream in = new FileInputStream(file)) {
            return fromStream(in, parent);
        }
    }

    public static AgMetaData fromFileNE(String file)
    {
        return fromFileNE(file, null);
    }

    public static AgMetaData fromFileNE(String file, AgMetaData parent)
    {
        try {
            return fromFile(file, parent);
        } catch (Exception x) {
            return null;
        }
    }

    public static AgMetaData fromString(String text, AgMetaData parent)
        throws MalformedMetaDataException
    {
        try {
            return result(new TextReader(new StringReader(text)).readDocument(), parent);
        } catch (IOException x) {
            throw new MalformedMetaDataException(x.getMessage());
        }
    }

    public static AgMetaData fromURL(URL url)
        throws MalformedMetaDataException, AgoSecurityException, IOException
    {
        return fromURL(url, null);
    }

    /**
     * Reads what the URL returns. An HTTP status of 401 or 403 (a login is needed) raises
     * AgoSecurityException, any other of 400 or above IOException.
     */
    public static AgMetaData fromURL(URL url, AgMetaData parent)
        throws MalformedMetaDataException, AgoSecurityException, IOException
    {
        URLConnection conn = url.openConnection();
        if (conn instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) conn).getResponseCode();
            if (HttpURLConnection.HTTP_UNAUTHORIZED == status || HttpURLConnection.HTTP_FORBIDDEN == status) {
                throw new AgoSecurityException(url + ": " + status);
            }
            if (status >= 400) {
                throw new IOException(url + ": " + status + " "
                    + ((HttpURLConnection) conn).getResponseMessage());
            }
        }
        try (InputStream in = conn.getInputStream()) {
            return fromStream(in, parent);
        }
    }

    // ------------------------------------------------------------------ text form

    static boolean isWordChar(char c)
    {
        return !Character.isWhitespace(c) && "{}[]()=,;\"#".indexOf(c) < 0;
    }

    /**
     * The classes a serialized value may hold: the Properties of a pool's or connector's settings,
     * and the values a JDBC driver gives (a foreign key's rules come as Short or BigDecimal), with
     * the classes their serial forms bring. Any other class fails the read.
     */
    private static final ObjectInputFilter g_serialFilter = ObjectInputFilter.Config.createFilter(
        "java.util.Properties;java.util.Hashtable;java.util.Map$Entry;java.util.Date;java.lang.*;"
        + "java.math.*;java.sql.*;!*");

    private static Object deserialize(byte[] bytes) throws IOException
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
                protected Class<?> resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    if (null != cl) {
                        try {
                            return Class.forName(desc.getName(), false, cl);
                        } catch (ClassNotFoundException x) {
                        }
                    }
                    return super.resolveClass(desc);
                }
            }) {
            in.setObjectInputFilter(g_serialFilter);
            return in.readObject();
        } catch (ClassNotFoundException x) {
            throw new IOException("Class not found: " + x.getMessage());
        }
    }

    private static final class TextReader
    {
        private final Reader m_in;
        private int m_peek = -2;
        private int m_line = 1;

        // current token: kind is one of { } [ ] ( ) = , ; or 'w' word, 's' string, 'e' end
        private char m_kind;
        private String m_text;
        private boolean m_pushed;

        TextReader(Reader in)
        {
            m_in = in;
        }

        private int peekChar() throws IOException
        {
            if (-2 == m_peek) {
                m_peek = m_in.read();
            }
            return m_peek;
        }

        private int readChar() throws IOException
        {
            int c = peekChar();
            m_peek = -2;
            if ('\n' == c) {
                m_line++;
            }
            return c;
        }

        private MalformedMetaDataException error(String msg)
        {
            return new MalformedMetaDataException("Line " + m_line + ": " + msg);
        }

        private char next() throws IOException, MalformedMetaDataException
        {
            if (m_pushed) {
                m_pushed = false;
                return m_kind;
            }
            int c;
            while (true) {
                c = readChar();
                if ('#' == c) {
                    while (-1 != c && '\n' != c) {
                        c = readChar();
                    }
                } else if (-1 == c || !Character.isWhitespace(c)) {
                    break;
                }
            }
            m_text = null;
            if (-1 == c) {
                return m_kind = 'e';
            }
            if ('"' == c) {
                m_text = readString();
                return m_kind = 's';
            }
            if (!isWordChar((char) c)) {
                return m_kind = (char) c;
            }
            StringBuilder b = new StringBuilder().append((char) c);
            while (-1 != peekChar() && isWordChar((char) peekChar())) {
                b.append((char) readChar());
            }
            m_text = b.toString();
            return m_kind = 'w';
        }

        private void pushBack()
        {
            m_pushed = true;
        }

        private void expect(char kind) throws IOException, MalformedMetaDataException
        {
            if (next() != kind) {
                throw error("'" + kind + "' expected, found " + found());
            }
        }

        private String found()
        {
            return ('e' == m_kind) ? "the end" : (null != m_text) ? "\"" + m_text + "\"" : "'" + m_kind + "'";
        }

        private String readString() throws IOException, MalformedMetaDataException
        {
            StringBuilder b = new StringBuilder();
            while (true) {
                int c = readChar();
                if (-1 == c) {
                    throw error("unterminated string");
                }
                if ('"' == c) {
                    return b.toString();
                }
                if ('\\' == c) {
                    c = readChar();
                    switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case '"':
                    case '\\': break;
                    case 'u': {
                        char[] hex = new char[4];
                        for (int i = 0; i < 4; i++) {
                            hex[i] = (char) readChar();
                        }
                        try {
                            c = Integer.parseInt(new String(hex), 16);
                        } catch (NumberFormatException x) {
                            throw error("bad \\u escape");
                        }
                        break;
                    }
                    default:
                        throw error("bad escape \\" + (char) c);
                    }
                }
                b.append((char) c);
            }
        }

        /** A node holding the nodes read as its children. */
        AgMetaData readDocument() throws IOException, MalformedMetaDataException
        {
            AgMetaData read = new AgMetaData();
            while ('e' != next()) {
                pushBack();
                read.appendTail(readNode());
            }
            return read;
        }

        /** [type] { values and children } */
        private AgMetaData readNode() throws IOException, MalformedMetaDataException
        {
            String type = null;
            char k = next();
            if ('w' == k || 's' == k) {
                type = m_text;
                expect('{');
            } else if ('{' != k) {
                throw error("node expected, found " + found());
            }
            return readBody(type);
        }

        /** The values and children of a node after its '{', up to its '}'. */
        private AgMetaData readBody(String type) throws IOException, MalformedMetaDataException
        {
            AgMetaData node = new AgMetaData(type);
            while (true) {
                char k = next();
                if ('}' == k) {
                    return node;
                }
                if (';' == k || ',' == k) {
                    continue;
                }
                if ('{' == k) {
                    node.appendTail(readBody(null));
                    continue;
                }
                if ('w' != k && 's' != k) {
                    throw error("name, node or '}' expected, found " + found());
                }
                String name = m_text;
                k = next();
                if ('=' == k) {
                    node.setProperty(name, readValue());
                } else if ('{' == k) {
                    node.appendTail(readBody(name));
                } else {
                    throw error("'=' or '{' expected after " + name + ", found " + found());
                }
            }
        }

        private Object readValue() throws IOException, MalformedMetaDataException
        {
            char k = next();
            if ('s' == k) {
                return m_text;
            }
            if ('[' == k) {
                ArrayList<Object> list = readList(']');
                String[] a = new String[list.size()];
                for (int i = 0; i < a.length; i++) {
                    Object o = list.get(i);
                    if (null != o && !(o instanceof String)) {
                        throw error("[...] holds strings only; use object[...]");
                    }
                    a[i] = (String) o;
                }
                return a;
            }
            if ('w' != k) {
                throw error("value expected, found " + found());
            }
            String w = m_text;
            switch (w) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            case "NaN": return Double.NaN;
            case "Infinity": return Double.POSITIVE_INFINITY;
            case "-Infinity": return Double.NEGATIVE_INFINITY;
            case "int": {
                expect('[');
                ArrayList<Object> list = readList(']');
                int[] a = new int[list.size()];
                for (int i = 0; i < a.length; i++) {
                    if (!(list.get(i) instanceof Integer)) {
                        throw error("int[...] holds ints only");
                    }
                    a[i] = ((Integer) list.get(i)).intValue();
                }
                return a;
            }
            case "object":
                expect('[');
                return readList(']').toArray();
            case "hashtable": {
                expect('{');
                Hashtable h = new Hashtable();
                while (true) {
                    k = next();
                    if ('}' == k) {
                        return h;
                    }
                    if (',' == k || ';' == k) {
                        continue;
                    }
                    pushBack();
                    Object key = readValue();
                    expect('=');
                    Object value = readValue();
                    if (null == key || null == value) {
                        throw error("a hashtable holds no null");
                    }
                    h.put(key, value);
                }
            }
            case "meta":
                return readNode();
            case "date":
            case "bytes":
            case "serial": {
                expect('(');
                k = next();
                String arg = m_text;
                if (("date".equals(w) ? 'w' : 's') != k) {
                    throw error(w + "(...) argument expected, found " + found());
                }
                expect(')');
                try {
                    if ("date".equals(w)) {
                        return new Date(Long.parseLong(arg));
                    }
                    byte[] bytes = Base64.getMimeDecoder().decode(arg);
                    return "bytes".equals(w) ? bytes : deserialize(bytes);
                } catch (IllegalArgumentException x) {
                    throw error("bad " + w + " value: " + x.getMessage());
                } catch (IOException x) {
                    throw error("can't read serial value: " + x.getMessage());
                }
            }
            default:
                return readNumber(w);
            }
        }

        private Object readNumber(String w) throws MalformedMetaDataException
        {
            try {
                if (w.endsWith("L") || w.endsWith("l")) {
                    return Long.valueOf(w.substring(0, w.length() - 1));
                }
                if (w.indexOf('.') >= 0 || w.indexOf('e') >= 0 || w.indexOf('E') >= 0) {
                    return Double.valueOf(w);
                }
                return Integer.valueOf(w);
            } catch (NumberFormatException x) {
                throw error("bad value " + w
                    + (Character.isLetter(w.charAt(0)) ? " (a string must be quoted)" : ""));
            }
        }

        private ArrayList<Object> readList(char end) throws IOException, MalformedMetaDataException
        {
            ArrayList<Object> list = new ArrayList<Object>();
            while (true) {
                char k = next();
                if (end == k) {
                    return list;
                }
                if (',' == k) {
                    continue;
                }
                if ('e' == k) {
                    throw error("'" + end + "' expected, found the end");
                }
                pushBack();
                list.add(readValue());
            }
        }
    }

    // ------------------------------------------------------------------ binary form

    private static final class BinaryReader
    {
        private final java.io.DataInputStream m_in;

        BinaryReader(InputStream in)
        {
            m_in = new java.io.DataInputStream(in);
        }

        /** A node holding the nodes read as its children. */
        AgMetaData readDocument() throws IOException, MalformedMetaDataException
        {
            AgMetaData read = new AgMetaData();
            int tag;
            while ('Z' != (tag = m_in.readByte())) {
                if ('N' != tag) {
                    throw new MalformedMetaDataException("Bad node tag " + tag);
                }
                read.appendTail(readNode());
            }
            return read;
        }

        /** The node after its 'N' tag. */
        private AgMetaData readNode() throws IOException, MalformedMetaDataException
        {
            AgMetaData node = new AgMetaData(readString());
            while (true) {
                int tag = m_in.readByte();
                if ('E' == tag) {
                    return node;
                } else if ('P' == tag) {
                    String name = readString();
                    node.setProperty(name, readValue());
                } else if ('N' == tag) {
                    node.appendTail(readNode());
                } else {
                    throw new MalformedMetaDataException("Bad tag " + tag);
                }
            }
        }

        private String readString() throws IOException, MalformedMetaDataException
        {
            int len = m_in.readInt();
            if (-1 == len) {
                return null;
            }
            return new String(readBytes(len), StandardCharsets.UTF_8);
        }

        private byte[] readBytes(int len) throws IOException, MalformedMetaDataException
        {
            if (len < 0) {
                throw new MalformedMetaDataException("Bad length " + len);
            }
            byte[] b = m_in.readNBytes(len);
            if (b.length != len) {
                throw new java.io.EOFException();
            }
            return b;
        }

        private int readCount() throws IOException, MalformedMetaDataException
        {
            int n = m_in.readInt();
            if (n < 0) {
                throw new MalformedMetaDataException("Bad count " + n);
            }
            return n;
        }

        private Object readValue() throws IOException, MalformedMetaDataException
        {
            int tag = m_in.readByte();
            switch (tag) {
            case 'n': return null;
            case 's': return readString();
            case 'i': return m_in.readInt();
            case 'l': return m_in.readLong();
            case 'd': return m_in.readDouble();
            case 'z': return m_in.readBoolean();
            case 't': return new Date(m_in.readLong());
            case 'S': {
                String[] a = new String[readCount()];
                for (int i = 0; i < a.length; i++) a[i] = readString();
                return a;
            }
            case 'I': {
                int[] a = new int[readCount()];
                for (int i = 0; i < a.length; i++) a[i] = m_in.readInt();
                return a;
            }
            case 'B': return readBytes(m_in.readInt());
            case 'O': {
                Object[] a = new Object[readCount()];
                for (int i = 0; i < a.length; i++) a[i] = readValue();
                return a;
            }
            case 'H': {
                Hashtable h = new Hashtable();
                for (int n = readCount(); n > 0; n--) {
                    Object key = readValue();
                    h.put(key, readValue());
                }
                return h;
            }
            case 'M':
                if ('N' != m_in.readByte()) {
                    throw new MalformedMetaDataException("Bad nested node");
                }
                return readNode();
            case 'J': return deserialize(readBytes(m_in.readInt()));
            default:
                throw new MalformedMetaDataException("Bad value tag " + tag);
            }
        }
    }
}
