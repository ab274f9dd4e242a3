package com.syrorio.rt.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads dates written as Date.toString() writes them ("Tue Jan 07 10:15:00 UTC 1997").
 */
public class AgDateHelper
{
    public static Date stringToDate(String s) throws ParseException
    {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(s.trim());
    }
}
