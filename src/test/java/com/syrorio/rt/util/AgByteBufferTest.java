/*
 * Exercises a growable byte buffer through its input and output stream wrappers and through its
 * own positioned reads.
 */
package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class AgByteBufferTest
{
    @Test
    void streamsRoundTrip() throws IOException
    {
        // Each byte is i*7 cast to byte, so the pattern varies; for example, index 40 gives 280,
        // stored as 24. A misplaced half would therefore fail the array compare.
        byte[] data = new byte[10000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)(i * 7);
        ByteBufferOutputStream out = new ByteBufferOutputStream();
        out.write(data, 0, 5000);
        out.write(new ByteArrayInputStream(data, 5000, 5000).readAllBytes());

        ByteBufferInputStream in = new ByteBufferInputStream(out);
        assertEquals(10000, in.available());
        assertArrayEquals(data, in.readAllBytes());
        assertEquals(-1, in.read());
        // reset rewinds the read position without emptying the stream: the first byte reads again
        // and size stays 10000.
        in.reset();
        assertEquals(data[0] & 0xff, in.read());
        assertEquals(10000, in.size());
        // A second stream over the same buffer starts at its beginning.
        assertEquals(data[0] & 0xff, new ByteBufferInputStream(in.getBuffer()).read());
    }

    @Test
    void seekAndReadByPosition() throws IOException
    {
        // Built from a three-byte stream. seek(2) reaches the last byte, which reads as 255, not
        // -1, and seeking to 4, past the end, throws.
        AgByteBuffer b = new AgByteBuffer(new ByteArrayInputStream(new byte[] { 1, 2, (byte)0xff }), 1);
        b.seek(2);
        assertEquals(0xff, b.read());
        assertEquals(-1, b.read());
        assertThrows(IndexOutOfBoundsException.class, () -> b.seek(4));
        // Unlike reset on the input stream, reset on the buffer itself leaves its size at 0.
        b.reset();
        assertEquals(0, b.size());
    }
}
