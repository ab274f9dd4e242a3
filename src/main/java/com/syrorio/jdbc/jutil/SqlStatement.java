package com.syrorio.jdbc.jutil;

/**
 * Builds the text of a query piece by piece; the metadata queries run toString() as the SQL.
 * Values given to the LIKE, = and IN helpers become quoted literals with embedded quotes doubled.
 */
public class SqlStatement
{
    private final StringBuffer m_buf = new StringBuffer(256);

    public void append(String s)
    {
        m_buf.append(s);
    }

    public void appendln(String s)
    {
        m_buf.append(s).append('\n');
    }

    /**
     * Appends prefix, the number and suffix, e.g. ("", -3, " DATA_TYPE, ") gives "-3 DATA_TYPE, ".
     */
    public void append(String prefix, int value, String suffix)
    {
        m_buf.append(prefix).append(value).append(suffix);
    }

    public void appendln(String prefix, int value, String suffix)
    {
        append(prefix, value, suffix);
        m_buf.append('\n');
    }

    /**
     * Appends "prefix column LIKE 'pattern'"; a null pattern matches everything.
     */
    public void appLike(String prefix, String column, String pattern)
    {
        appendln(prefix + column + " LIKE " + quote(null == pattern ? "%" : pattern));
    }

    /**
     * Appends "prefix column = 'value'", or "prefix column IS NULL" for a null value.
     */
    public void appEqual(String prefix, String column, String value)
    {
        appendln(prefix + column + (null == value ? " IS NULL" : " = " + quote(value)));
    }

    /**
     * Appends "prefix column IN ('a', 'b')".
     */
    public void appIn(String prefix, String column, String[] values)
    {
        StringBuffer buf = new StringBuffer(prefix).append(column).append(" IN (");
        for (int i = 0; i < values.length; i++)
            buf.append(i > 0 ? ", " : "").append(quote(values[i]));
        appendln(buf.append(')').toString());
    }

    private static String quote(String value)
    {
        StringBuffer buf = new StringBuffer(value.length() + 2).append('\'');
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if ('\'' == c)
                buf.append('\'');
            buf.append(c);
        }
        return buf.append('\'').toString();
    }

    public String toString()
    {
        return m_buf.toString();
    }
}
