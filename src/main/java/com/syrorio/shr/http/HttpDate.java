package com.syrorio.shr.http;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A date header value (RFC 1123 form); getValue gives the time in milliseconds as a Long. */
public class HttpDate extends HeaderValue
{
    private long m_date;

    HttpDate(long date)
    {
        m_date = date;
    }

    private static SimpleDateFormat format()
    {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    /**
     * Parses an RFC 1123 date; returns -1 when the text is not one.
     */
    public static long parse(String text)
    {
        Date d = format().parse(text.trim(), new ParsePosition(0));
        return (d == null) ? -1 : d.getTime();
    }

    public Object getValue()
    {
        return new Long(m_date);
    }

    public String toExternalForm()
    {
        return format().format(new Date(m_date));
    }
}
