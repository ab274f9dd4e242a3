package com.phaos.utils;

import java.util.Base64;

/**
 * STAND-IN for the SSL toolkit's helpers (com.phaos.utils.Utils) that the certificate helpers use.
 */
public class Utils
{
    /** Two hex digits a byte, upper case, separated by ':'. */
    public static String toHexString(byte[] b)
    {
        StringBuffer buf = new StringBuffer(b.length * 3);
        for (int i = 0; i < b.length; i++) {
            if (i > 0)
                buf.append(':');
            buf.append(Character.toUpperCase(Character.forDigit((b[i] >> 4) & 0xf, 16)));
            buf.append(Character.toUpperCase(Character.forDigit(b[i] & 0xf, 16)));
        }
        return buf.toString();
    }

    /** Base64 in lines of 64 characters, each ended by a newline. */
    public static String toBase64(byte[] b)
    {
        return Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(b) + "\n";
    }
}
