package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's spinner entropy source (com.phaos.crypto.SpinnerEntropySource):
 * each byte comes from the jitter of the thread scheduler and the clock, counted as the number
 * of turns a loop makes in a short time slice (its parity gives one bit).
 */
public class SpinnerEntropySource
{
    private static final long SLICE_NANOS = 20000;

    public byte generateByte()
    {
        int b = 0;
        for (int bit = 0; bit < 8; bit++) {
            int spins = 0;
            long end = System.nanoTime() + SLICE_NANOS;
            while (System.nanoTime() < end)
                spins++;
            b = (b << 1) | (Integer.bitCount(spins) & 1);
        }
        return (byte)b;
    }

    /** n bytes. */
    byte[] generateBytes(int n)
    {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = generateByte();
        return b;
    }
}
