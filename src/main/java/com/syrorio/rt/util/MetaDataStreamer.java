package com.syrorio.rt.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Writes metadata in one of three forms, chosen by the flags: TEXT (0x10000), the text form that
 * MetaDataParser describes and reads; XML (0x40000), for people and browsers (not read back);
 * otherwise the binary form, which MetaDataParser reads too. A stream holds the given node and
 * the siblings that follow it, each with all its children; an optional filter (see
 * AgiMetaStreamFilter) leaves nodes and values out.
 * <p>
 * Binary form: the 4 bytes 0 'M' 'D' '1', then per top-level node 'N', and 'Z' at the end. A node
 * is its type (a string) followed by 'P' name value for each value and 'N' node for each child,
 * then 'E'. A string is an int byte count (-1 for null) and its UTF-8 bytes; ints, longs and
 * doubles are big-endian. A value is a tag and its data: 'n' null, 's' string, 'i' int, 'l' long,
 * 'd' double, 'z' boolean (one byte), 't' date (long milliseconds), 'S' String[], 'I' int[],
 * 'B' byte[], 'O' Object[] (each an int count and the elements), 'H' Hashtable (a count, then
 * key and value values), 'M' a nested node, 'J' any other Serializable (a byte count and its Java
 * serialization).
 */
public class MetaDataStreamer
{
    /** Flag: write the text form. */
    public static final int TEXT = 0x10000;
    /** Flag: write XML. */
    public static final int XML = 0x40000;

    static final byte[] MAGIC = { 0, 'M', 'D', '1' };

    private final AgiMetaStreamFilter m_filter;
    private final int m_hints;
    private int m_mode;
    private boolean m_inline;
    private DataOutputStream m_data;
    private Writer m_text;
    private int m_depth;

    private MetaDataStreamer(OutputStream out, AgiMetaStreamFilter filter, int flags)
    {
        m_filter = filter;
        m_hints = (null == filter) ? 0 : filter.getHints();
        m_mode = (0 != (flags & TEXT)) ? TEXT : (0 != (flags & XML)) ? XML : 0;
        if (0 == m_mode) {
            m_data = new DataOutputStream(out);
        } else {
            m_text = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        }
    }

    // ------------------------------------------------------------------ entry points

    public static void toStream(AgMetaData meta, OutputStream out, AgiMetaStreamFilter filter,
                                int flags) throws IOException
    {
        new MetaDataStreamer(out, filter, flags).writeDocument(meta);
    }

    /** A ByteBufferInputStream, whose size the agent table stores as the content's size. */
    public static InputStream toInputStream(AgMetaData meta, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        return toByteBufferInputStream(meta, filter, flags);
    }

    public static AgByteBuffer toByteBuffer(AgMetaData meta, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        return new AgByteBuffer(toBytes(meta, filter, flags));
    }

    public static ByteBufferInputStream toByteBufferInputStream(AgMetaData meta,
                                                                AgiMetaStreamFilter filter,
                                                                int flags) throws IOException
    {
        return new ByteBufferInputStream(toBytes(meta, filter, flags));
    }

    public static void toFile(AgMetaData meta, String file, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        try (OutputStream out = new FileOutputStream(file)) {
            toStream(meta, out, filter, flags);
        }
    }

    /** Writes the text form, which people and the parser both read. */
    public static void toFile(AgMetaData meta, String file) throws IOException
    {
        toFile(meta, file, null, TEXT);
    }

    /**
     * Sends the metadata to the URL: a file URL is written, any other gets it as the body of a
     * POST (handled by the resource as its query's action says); a reply status of 400 or above raises IOException.
     */
    public static void toURL(AgMetaData meta, URL url, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        if ("file".equals(url.getProtocol())) {
            String path = url.getPath();
            try {
                String decoded = url.toURI().getPath();
                if (null != decoded) {
                    path = decoded;
                }
            } catch (URISyntaxException x) {
                // not a well-formed URI (e.g. an unescaped space): the path stands as written
            }
            toFile(meta, path, filter, flags);
            return;
        }
        byte[] body = toBytes(meta, filter, flags);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type",
            (0 != (flags & (TEXT | XML))) ? "text/plain" : "application/octet-stream");
        if (conn instanceof HttpURLConnection) {
            ((HttpURLConnection) conn).setRequestMethod("POST");
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        if (conn instanceof HttpURLConnection) {
            int status = ((HttpURLConnection) conn).getResponseCode();
            if (status >= 400) {
                throw new IOException(url + ": " + status + " "
                    + ((HttpURLConnection) conn).getResponseMessage());
            }
        }
        conn.getInputStream().close();
    }

    static byte[] toBytes(AgMetaData meta, AgiMetaStreamFilter filter, int flags)
        throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        toStream(meta, out, filter, flags);
        return out.toByteArray();
    }

    /** One node and its children (not its siblings) in the text form. */
    static String toText(AgMetaData meta)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            MetaDataStreamer mds = new MetaDataStreamer(out, null, TEXT);
            mds.writeNode(meta, false);
            mds.m_text.flush();
        } catch (IOException x) {
            return x.toString();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** One node and its children in the binary form, or the node and its siblings. */
    static void writeBinary(AgMetaData meta, OutputStream out, AgiMetaStreamFilter filter,
                            boolean siblings) throws IOException
    {
        MetaDataStreamer mds = new MetaDataStreamer(out, filter, 0);
        mds.m_data.write(MAGIC);
        for (AgMetaData m = meta; null != m; m = siblings ? m.getNextMetaData() : null) {
            mds.writeNode(m, true);
        }
        mds.m_data.writeByte('Z');
        mds.m_data.flush();
    }

    // ------------------------------------------------------------------ document and nodes

    private void writeDocument(AgMetaData first) throws IOException
    {
        if (0 == m_mode) {
            writeBinary(first, m_data, m_filter, true);
            return;
        }
        if (XML == m_mode) {
            m_text.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n");
        }
        for (AgMetaData m = first; null != m; m = m.getNextMetaData()) {
            writeNode(m, true);
        }
        if (XML == m_mode) {
            m_text.write("</metadata>\n");
        }
        m_text.flush();
    }

    /** A node with its children; the filter applies unless the node is a nested value. */
    private void writeNode(AgMetaData meta, boolean filtered) throws IOException
    {
        int hints = filtered ? m_hints : 0;
        if (0 != (hints & AgiMetaStreamFilter.HINT_NODES) && !m_filter.okToEmitNode(meta)) {
            return;
        }
        startNode(meta.getType());
        if (0 != (hints & AgiMetaStreamFilter.HINT_EMIT_PROPERTIES)) {
            m_filter.emitProperties(this, meta);
        } else {
            for (int i = 0; i < meta.getValueCount(); i++) {
                String name = meta.getName(i);
                if (!filtered || null == m_filter || m_filter.okToEmitProperty(meta, name)) {
                    putProperty(name, meta.getValue(i));
                }
            }
        }
        for (AgMetaData m = meta.getFirstChild(); null != m; m = m.getNextMetaData()) {
            writeNode(m, filtered);
        }
        endNode();
    }

    private void startNode(String type) throws IOException
    {
        if (0 == m_mode) {
            m_data.writeByte('N');
            writeString(type);
        } else if (TEXT == m_mode) {
            if (!m_inline) {
                indent();
            }
            m_inline = false;
            if (null != type) {
                m_text.write(word(type));
                m_text.write(' ');
            }
            m_text.write("{\n");
        } else {
            indent();
            m_text.write(null == type ? "<node>\n" : "<node type=\"" + xml(type) + "\">\n");
        }
        m_depth++;
    }

    private void endNode() throws IOException
    {
        m_depth--;
        if (0 == m_mode) {
            m_data.writeByte('E');
        } else {
            indent();
            m_text.write(TEXT == m_mode ? "}\n" : "</node>\n");
        }
    }

    private void indent() throws IOException
    {
        for (int i = 0; i < m_depth; i++) {
            m_text.write("  ");
        }
    }

    /** Writes one value of the node being written; a filter's emitProperties calls this. */
    public void putProperty(String name, Object value) throws IOException
    {
        if (null == value) {
            return;
        }
        if (0 == m_mode) {
            m_data.writeByte('P');
            writeString(name);
            writeValue(value);
        } else if (TEXT == m_mode) {
            indent();
            m_text.write(word(name));
            m_text.write(" = ");
            writeLiteral(value);
            if (!(value instanceof AgMetaData)) {
                m_text.write('\n');
            }
        } else {
            indent();
            m_text.write("<property name=\"" + xml(name) + "\">");
            if (value instanceof String) {
                m_text.write(xml((String) value));
            } else {
                StringWriter lit = new StringWriter();
                Writer text = m_text;
                m_text = lit;
                m_mode = TEXT;
                try {
                    writeLiteral(value);
                } finally {
                    m_text = text;
                    m_mode = XML;
                }
                m_text.write(xml(lit.toString()));
            }
            m_text.write("</property>\n");
        }
    }

    // ------------------------------------------------------------------ values

    /** The tag of a value's kind, shared by the text and binary forms. */
    static char kind(Object v)
    {
        if (null == v) return 'n';
        if (v instanceof String) return 's';
        if (v instanceof Integer) return 'i';
        if (v instanceof Long) return 'l';
        if (v instanceof Double) return 'd';
        if (v instanceof Boolean) return 'z';
        if (v.getClass() == Date.class) return 't';
        if (v instanceof String[]) return 'S';
        if (v instanceof int[]) return 'I';
        if (v instanceof byte[]) return 'B';
        if (v.getClass() == Object[].class) return 'O';
        if (v.getClass() == Hashtable.class) return 'H';
        if (v instanceof AgMetaData) return 'M';
        return 'J';
    }

    private static byte[] serialize(Object v) throws IOException
    {
        if (!(v instanceof Serializable)) {
            throw new NotSerializableException(v.getClass().getName());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(v);
        }
        return bytes.toByteArray();
    }

    private void writeString(String s) throws IOException
    {
        if (null == s) {
            m_data.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_data.writeInt(b.length);
        m_data.write(b);
    }

    private void writeValue(Object v) throws IOException
    {
        char k = kind(v);
        m_data.writeByte(k);
        switch (k) {
        case 'n': break;
        case 's': writeString((String) v); break;
        case 'i': m_data.writeInt(((Integer) v).intValue()); break;
        case 'l': m_data.writeLong(((Long) v).longValue()); break;
        case 'd': m_data.writeDouble(((Double) v).doubleValue()); break;
        case 'z': m_data.writeBoolean(((Boolean) v).booleanValue()); break;
        case 't': m_data.writeLong(((Date) v).getTime()); break;
        case 'S': {
            String[] a = (String[]) v;
            m_data.writeInt(a.length);
            for (String s : a) writeString(s);
            break;
        }
        case 'I': {
            int[] a = (int[]) v;
            m_data.writeInt(a.length);
            for (int i : a) m_data.writeInt(i);
            break;
        }
        case 'B':
            m_data.writeInt(((byte[]) v).length);
            m_data.write((byte[]) v);
            break;
        case 'O': {
            Object[] a = (Object[]) v;
            m_data.writeInt(a.length);
            for (Object o : a) writeValue(o);
            break;
        }
        case 'H': {
            Hashtable h = (Hashtable) v;
            m_data.writeInt(h.size());
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                writeValue(key);
                writeValue(h.get(key));
            }
            break;
        }
        case 'M': writeNode((AgMetaData) v, false); break;
        default: {
            byte[] b = serialize(v);
            m_data.writeInt(b.length);
            m_data.write(b);
        }
        }
    }

    private void writeLiteral(Object v) throws IOException
    {
        char k = kind(v);
        switch (k) {
        case 'n': m_text.write("null"); break;
        case 's': m_text.write(quote((String) v)); break;
        case 'i':
        case 'd':
        case 'z': m_text.write(v.toString()); break;
        case 'l': m_text.write(v.toString() + "L"); break;
        case 't': m_text.write("date(" + ((Date) v).getTime() + ")"); break;
        case 'S':
        case 'O': {
            m_text.write('S' == k ? "[" : "object[");
            Object[] a = (Object[]) v;
            for (int i = 0; i < a.length; i++) {
                if (i > 0) m_text.write(", ");
                writeLiteral(a[i]);
            }
            m_text.write("]");
            break;
        }
        case 'I': {
            m_text.write("int[");
            int[] a = (int[]) v;
            for (int i = 0; i < a.length; i++) {
                m_text.write((i > 0 ? ", " : "") + a[i]);
            }
            m_text.write("]");
            break;
        }
        case 'B':
            m_text.write("bytes(\"" + Base64.getEncoder().encodeToString((byte[]) v) + "\")");
            break;
        case 'H': {
            m_text.write("hashtable{");
            Hashtable h = (Hashtable) v;
            String sep = "";
            for (Enumeration e = h.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                m_text.write(sep);
                writeLiteral(key);
                m_text.write(" = ");
                writeLiteral(h.get(key));
                sep = ", ";
            }
            m_text.write("}");
            break;
        }
        case 'M':
            m_text.write("meta ");
            m_inline = true;
            writeNode((AgMetaData) v, false);
            break;
        default:
            m_text.write("serial(\"" + Base64.getEncoder().encodeToString(serialize(v)) + "\")");
        }
    }

    /** A name or type as it stands when it is a plain word, else quoted. */
    static String word(String s)
    {
        if (s.isEmpty()) {
            return "\"\"";
        }
        for (int i = 0; i < s.length(); i++) {
            if (!MetaDataParser.isWordChar(s.charAt(i))) {
                return quote(s);
            }
        }
        return s;
    }

    static String quote(String s)
    {
        StringBuilder b = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            default:
                if (c < 0x20 || c == 0x7f) {
                    b.append(String.format("\\u%04x", (int) c));
                } else {
                    b.append(c);
                }
            }
        }
        return b.append('"').toString();
    }

    private static String xml(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
