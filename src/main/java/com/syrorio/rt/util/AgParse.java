package com.syrorio.rt.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the text of a value into the value of a type, the type given by its code: 'D' a date,
 * 'T' a date and time (both give a java.util.Date). Empty text is no value (null).
 */
public class AgParse
{
    public static final int DATE = 'D';
    public static final int TIMESTAMP = 'T';

    /** The forms tried, in order, when no pattern is given. */
    private static final String[] DEFAULT_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    public static Object parse(int type, String text, String pattern)
    {
        return parse(type, text, pattern, -1, -1, null, null);
    }

    /**
     * Parses text with pattern (a SimpleDateFormat pattern); with no pattern, with the date and
     * time styles of DateFormat where they are not -1, else the forms yyyy-MM-dd [HH:mm[:ss]].
     * @throws IllegalArgumentException when the type is unknown or the text is not of the form
     */
    public static Object parse(int type, String text, String pattern, int dateStyle, int timeStyle,
                               Locale locale, TimeZone zone)
    {
        if (type != DATE && type != TIMESTAMP)
            throw new IllegalArgumentException("unknown type code " + type);
        if (text == null || text.trim().length() == 0)
            return null;
        if (locale == null)
            locale = Locale.getDefault();
        DateFormat[] formats;
        if (pattern != null) {
            formats = new DateFormat[] { new SimpleDateFormat(pattern, locale) };
        }
        else if (dateStyle != -1 || timeStyle != -1) {
            DateFormat f;
            if (timeStyle == -1)
                f = DateFormat.getDateInstance(dateStyle, locale);
            else if (dateStyle == -1)
                f = DateFormat.getTimeInstance(timeStyle, locale);
            else
                f = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
            formats = new DateFormat[] { f };
        }
        else {
            formats = new DateFormat[DEFAULT_PATTERNS.length];
            for (int i = 0; i < formats.length; i++)
                formats[i] = new SimpleDateFormat(DEFAULT_PATTERNS[i], locale);
        }
        String s = text.trim();
        for (int i = 0; i < formats.length; i++) {
            formats[i].setLenient(false);
            if (zone != null)
                formats[i].setTimeZone(zone);
            ParsePosition pos = new ParsePosition(0);
            Date d = formats[i].parse(s, pos);
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        throw new IllegalArgumentException("not a date: " + text);
    }
}
