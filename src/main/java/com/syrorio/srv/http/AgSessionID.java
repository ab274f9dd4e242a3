/*
 * Produces 32-character random session ids and gathers the sessions of every registered session
 * manager for callers that need all of them.
 */
package com.syrorio.srv.http;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Makes session identifiers: random, hard to guess, safe in cookies and URLs.
 */
public class AgSessionID
{
    private static final SecureRandom g_random = new SecureRandom();
    /**
     * 32 symbols, one for each 5-bit value.
     */
    private static final char[] g_digits = "0123456789ABCDEFGHIJKLMNOPQRSTUV".toCharArray();
    private static final Vector g_managers = new Vector();

    static void addSessionManager(SilverSessionManager mgr)
    {
        g_managers.addElement(mgr);
    }

    /** The sessions of all the servers of this process. */
    public static Enumeration enumerateSessions()
    {
        // Built at call time, so the returned enumeration is not backed by the managers' own
        // collections.
        Vector all = new Vector();
        for (int i = 0; i < g_managers.size(); i++)
            for (Enumeration e = ((SilverSessionManager) g_managers.elementAt(i)).getSessions(); e.hasMoreElements(); )
                all.addElement(e.nextElement());
        return all.elements();
    }

    public static String generate()
    {
        byte[] bytes = new byte[20];
        g_random.nextBytes(bytes);
        StringBuffer sb = new StringBuffer(32);
        // The 20 random bytes form four groups of 5; each group's 40 bits make 8 symbols of 5
        // bits, highest first, so 4 × 8 = 32 characters.
        for (int i = 0; i < bytes.length; i += 5)
        {
            long v = 0;
            for (int j = 0; j < 5; j++)
                v = (v << 8) | (bytes[i + j] & 0xff);
            for (int j = 7; j >= 0; j--)
                sb.append(g_digits[(int) ((v >> (j * 5)) & 31)]);
        }
        return sb.toString();
    }
}
