/*
 * Splits an Accept-Language header into language and quality pairs, keeping the order given,
 * without sorting or dropping zero qualities.
 */
package com.syrorio.shr.http;

import java.util.StringTokenizer;
import java.util.Vector;

/** One language of an Accept-Language header, with its quality. */
public class HttpAcceptLanguage
{
    private String m_language;
    private double m_quality;

    HttpAcceptLanguage(String language, double quality)
    {
        m_language = language;
        m_quality = quality;
    }

    /**
     * Parses "da, en-gb;q=0.8, en;q=0.7"; a malformed quality counts as 1.
     */
    public static HttpAcceptLanguage[] parseList(String text)
    {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(text, ",");
        while (st.hasMoreTokens())
        {
            String item = st.nextToken().trim();
            double q = 1.0;
            int semi = item.indexOf(';');
            // Only the text after the first ';' is read as a parameter, and only one starting with
            // lowercase "q=" sets the quality; e.g. "en-gb;q=0.8" gives 0.8, while "en;level=1" or
            // "en;Q=0.5" keeps 1.
            if (semi >= 0)
            {
                String param = item.substring(semi + 1).trim();
                item = item.substring(0, semi).trim();
                if (param.startsWith("q="))
                {
                    try { q = Double.parseDouble(param.substring(2)); }
                    catch (NumberFormatException ex) { q = 1.0; }
                }
            }
            // Items that trim to nothing, as from "da, ,en" or a lone ";q=0.5", are dropped.
            if (item.length() > 0)
                v.addElement(new HttpAcceptLanguage(item, q));
        }
        HttpAcceptLanguage[] langs = new HttpAcceptLanguage[v.size()];
        v.copyInto(langs);
        return langs;
    }

    public String getLanguage()
    {
        return m_language;
    }

    public double getQuality()
    {
        return m_quality;
    }
}
