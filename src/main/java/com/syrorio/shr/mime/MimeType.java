/*
 * Parses and compares MIME types such as text/html;charset=utf-8. Type, subtype and parameter
 * names are lower-cased, and parameters keep their order. Only the constructors set the fields, so
 * toString can cache its text. equals and hashCode both compare that text, which makes parameter
 * order part of equality.
 */
package com.syrorio.shr.mime;

import java.io.Serializable;
import java.util.Vector;

/**
 * A MIME type: type "/" subtype, followed by ";"-separated name=value parameters.
 * match() returns -1 when the types differ, 1 or 2 when a wildcard matches the type or the
 * subtype, and 4 for an exact type and subtype match.
 */
public class MimeType implements Serializable
{
    public static final MimeType TEXT_HTML = new MimeType("text", "html");
    public static final MimeType TEXT_PLAIN = new MimeType("text", "plain");
    public static final MimeType APPLICATION_OCTET_STREAM = new MimeType("application", "octet-stream");
    public static final MimeType APPLICATION_X_WWW_FORM_URLENCODED =
        new MimeType("application", "x-www-form-urlencoded");
    public static final MimeType MULTIPART_FORM_DATA = new MimeType("multipart", "form-data");
    public static final MimeType SILVERSTREAM_DIR = new MimeType("text", "x-silver-dir");
    public static final MimeType SILVERSTREAM_PACKAGE = new MimeType("text", "x-silver-package");

    private String m_type;
    private String m_subtype;
    private Vector m_names = new Vector();
    private Vector m_values = new Vector();
    /**
     * Holds the text of toString, built on first use and returned by every later call.
     */
    private String m_external = null;

    private MimeType(String type, String subtype)
    {
        m_type = type;
        m_subtype = subtype;
    }

    public MimeType(String spec) throws MimeTypeFormatException
    {
        if (spec == null)
            throw new MimeTypeFormatException(spec);
        int semi = spec.indexOf(';');
        String base = (semi < 0) ? spec : spec.substring(0, semi);
        int slash = base.indexOf('/');
        // Rejects a missing or leading slash and an empty subtype, such as "text", "/html" or
        // "text/". The next check catches names that are blank after trimming and a space inside
        // the subtype.
        if (slash <= 0 || slash == base.length() - 1)
            throw new MimeTypeFormatException(spec);
        m_type = base.substring(0, slash).trim().toLowerCase();
        m_subtype = base.substring(slash + 1).trim().toLowerCase();
        if (m_type.length() == 0 || m_subtype.length() == 0 || m_subtype.indexOf(' ') >= 0)
            throw new MimeTypeFormatException(spec);
        // Each pass takes the segment after the current ';' up to the next one. For text/html;
        // charset="UTF-8" it records the name charset and the value UTF-8, keeping the value's
        // case.
        while (semi >= 0)
        {
            int next = spec.indexOf(';', semi + 1);
            String param = (next < 0) ? spec.substring(semi + 1) : spec.substring(semi + 1, next);
            // semi moves on before the checks below, so the continue for an empty segment, as in
            // "text/html;", still advances and the loop ends.
            semi = next;
            int eq = param.indexOf('=');
            if (param.trim().length() == 0)
                continue;
            // A non-empty parameter without '=', or with an empty name, makes the whole spec
            // invalid.
            if (eq <= 0)
                throw new MimeTypeFormatException(spec);
            String value = param.substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
                value = value.substring(1, value.length() - 1);
            m_names.addElement(param.substring(0, eq).trim().toLowerCase());
            m_values.addElement(value);
        }
    }

    /**
     * A copy of base with the parameter name set to value.
     */
    public MimeType(MimeType base, String name, String value)
    {
        m_type = base.m_type;
        m_subtype = base.m_subtype;
        // Copies the parameter lists so the base instance keeps its own. An existing name gets its
        // value replaced in place, keeping its position; otherwise the new name is appended.
        m_names = (Vector) base.m_names.clone();
        m_values = (Vector) base.m_values.clone();
        int idx = m_names.indexOf(name.toLowerCase());
        if (idx >= 0)
            m_values.setElementAt(value, idx);
        else
        {
            m_names.addElement(name.toLowerCase());
            m_values.addElement(value);
        }
    }

    public String getType()
    {
        return m_type;
    }

    public String getSubtype()
    {
        return m_subtype;
    }

    public boolean hasParameter(String name)
    {
        return m_names.indexOf(name.toLowerCase()) >= 0;
    }

    public String getParameterValue(String name)
    {
        int idx = m_names.indexOf(name.toLowerCase());
        return (idx < 0) ? null : (String) m_values.elementAt(idx);
    }

    public int match(MimeType other)
    {
        if (other == null)
            return -1;
        boolean anyType = m_type.equals("*") || other.m_type.equals("*");
        if (!anyType && !m_type.equals(other.m_type))
            return -1;
        if (anyType)
            return 1;
        if (m_subtype.equals("*") || other.m_subtype.equals("*"))
            return 2;
        return m_subtype.equals(other.m_subtype) ? 4 : -1;
    }

    /**
     * True when the content type names a package directory.
     */
    public static boolean isPackage(String contentType)
    {
        if (contentType == null)
            return false;
        try
        {
            // Needs exactly text/x-silver-package, whatever its parameters; a null or unparsable
            // content type gives false.
            return new MimeType(contentType).match(SILVERSTREAM_PACKAGE) == 4;
        }
        catch (MimeTypeFormatException ex)
        {
            return false;
        }
    }

    public boolean equals(Object o)
    {
        // Because comparison is by text, text/html;a=1;b=2 and text/html;b=2;a=1 are not equal.
        return (o instanceof MimeType) && toString().equals(o.toString());
    }

    public int hashCode()
    {
        return toString().hashCode();
    }

    public String toString()
    {
        if (m_external == null)
        {
            StringBuffer sb = new StringBuffer(m_type).append('/').append(m_subtype);
            for (int i = 0; i < m_names.size(); i++)
                sb.append(';').append(m_names.elementAt(i)).append('=').append(m_values.elementAt(i));
            m_external = sb.toString();
        }
        return m_external;
    }
}
