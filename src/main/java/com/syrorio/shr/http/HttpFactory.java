/*
 * Static entry point for creating header values. The value classes have package-private
 * constructors, so code outside this package builds them through these methods, which pass their
 * arguments straight through.
 */
package com.syrorio.shr.http;

/** Makes the header values of requests and replies. */
public class HttpFactory
{
    public static HttpString makeString(String value)
    {
        return new HttpString(value);
    }

    public static HttpInteger makeInteger(int value)
    {
        return new HttpInteger(value);
    }

    public static HttpDate makeDate(long date)
    {
        return new HttpDate(date);
    }

    /**
     * The array is kept, not copied, so later changes to it show in the header text.
     */
    public static HttpTokenList makeStringList(String[] tokens)
    {
        return new HttpTokenList(tokens);
    }

    public static HttpCacheControl makeCacheControl()
    {
        return new HttpCacheControl();
    }

    public static HttpEntityTag makeETag(boolean weak, String tag)
    {
        return new HttpEntityTag(weak, tag);
    }

    public static HttpSetCookie makeSetCookie(String name, String value)
    {
        return new HttpSetCookie(name, value);
    }

    public static HttpSetCookieList makeSetCookieList(HttpSetCookie[] cookies)
    {
        return new HttpSetCookieList(cookies);
    }

    /**
     * The text is parsed into cookies right away.
     */
    public static HttpCookieList makeCookieList(String text)
    {
        return new HttpCookieList(text);
    }
}
