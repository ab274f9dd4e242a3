package com.phaos.crypto;

import java.security.SecureRandom;

/**
 * STAND-IN for the SSL toolkit's random bits source for DSA (com.phaos.crypto.DSARandomBitsSource):
 * a SecureRandom of the JDK, whose own entropy the seeds given to it supplement.
 */
public class DSARandomBitsSource extends SecureRandom
{
    /** The flag sets up the toolkit's own generator; the JDK's takes none. */
    public DSARandomBitsSource(boolean flag)
    {
    }

    public void seed(byte[] seed)
    {
        setSeed(seed);
    }

    /** Seeds with 32 bytes of the spinner. */
    public void seed(SpinnerEntropySource spinner)
    {
        setSeed(spinner.generateBytes(32));
    }

    public byte randomByte()
    {
        byte[] b = new byte[1];
        nextBytes(b);
        return b[0];
    }
}
