package com.syrorio.tools.csr;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * This provides the "bits of randomness" needed to create private/public
 * key pairs.
 */

public class Randomness
{        
    //=================================================================
    // Members
    
    /**
     * The bits of randomness collected, that have been XOR'd together to
     * mix it up a lot.
     */
    private byte[]  m_data;
    
    /**
     * How many "bits of randomness" have been collected into m_data.
    */
    private int m_bitsOfRandomness;

    /**
     * How many bits of "one" have been collected.
    */
    private int m_bitsOfOnes;

    /**
     * The point to XOR in the next bit.
     */
    private int m_currentBit;

    private static final boolean DEBUG = false;

    //=================================================================
    // Public Methods

    /**
     * Creates a new Randomness with a maximum number of "bits of randomness".
     *
     * @param maxBits the maximum bits collected; must be a multiple of 8.
     *
     */
    public Randomness(int maxBits)
    {
        // maxBits sets the buffer size in bytes. Example: 24 gives 3 bytes.
        if(maxBits % 8 > 0)
            throw new IllegalArgumentException("'maxBits' must be a multiple of eight.");

        m_data = new byte[maxBits / 8];
    }

    /**
     * Gets the randomness. 
     * The caller of the method needs to know how much randomness 
     * they actually want. If fewer bytes than were collected are
     * asked for, the remaining bytes are folded into the result with XOR.
     *
     * @param desiredBits the number of bits of randomness desired,
     * with a maximum of "bits of randomness" passed into constructor.
     * @return the bits of randomness.  you'll need to call 
     * <code>getBitsOfRandomness()</code>, to determine how much is actually
     * there.
     *
     */
    public byte[] getRandomness(int desiredBits)
    {
        // The collected credit is checked before the byte-size and capacity rules.
        if(desiredBits > m_bitsOfRandomness)
            throw new IllegalArgumentException(desiredBits +  
                            " of randomness has not been collected.");
        if(desiredBits % 8 > 0)
            throw new IllegalArgumentException("'desiredBits' must "+
                                               "be a multiple of eight.");
        int desiredBytes = desiredBits / 8;
        if(desiredBytes > m_data.length)
            throw new IllegalArgumentException("'desiredBits' cannot be "+
                                               "greater than 'maxBits'.");

        //just return it all if the caller has asked for everything
        if(desiredBytes == m_data.length)
            return m_data;

        //if they asked for less, I'll take the early bits and XOR
        //each following byte of the collected data into them, wrapping around.
        byte[] output = new byte[desiredBytes];
        System.arraycopy(m_data, 0, output, 0, desiredBytes);
        // Example: 24 bits collected and 8 asked for gives m_data[0] ^ m_data[1] ^ m_data[2]; with
        // 16 asked for, m_data[2] is folded into the first byte.
        for(int i = desiredBytes; i < m_data.length; i++)
            output[i % desiredBytes] ^= m_data[i];
        return output;
    }

    /**
     * Gets how many bits of randomness there was actually collected.
     *
     * @return how many bits of randomness have been collected.
     *
     */
    public int getBitsOfRandomness()
    {
        return m_bitsOfRandomness;
    }

    /**
     * Reads an event to gather some 'bits of randomness' from.  Using
     * the <b>from</b> event helps calculate more "bits of randomness",
     * but is not mandatory.
     *
     * @param event some object which may or may not have random stuff in it.
     * @param from an object that is the predecessor to <code>event</code>;
     * may be <code>null</code>.
     *
     */
    public void addRandomness(InputEvent event, InputEvent from)
    {
        // The flag stays true for events that are neither a key press nor a mouse event, and for a
        // move that follows a move. Their timing then earns one bit; otherwise it earns three.
        boolean haveJustRead3ChunksOfRandomness = true;

        //Adds the event's info to what we already have.
        if(isKeyEvent(event, KeyEvent.KEY_PRESSED)) {
            byte b = (byte)((KeyEvent)event).getKeyCode();
            //on average a person might press random keys, but not painfully
            //random keys
            addRandomness(b, 7, 0);  
            haveJustRead3ChunksOfRandomness = false;
        }
        else if(event instanceof MouseEvent) {
            // & binds tighter than |, so this is (x & 7) | (y << 3). Only 7 bits are taken, so it
            // keeps x's low 3 bits and y's low 4 bits. Example: x=13, y=6 gives 5 | 48 = 53.
            byte b = (byte)(((MouseEvent)event).getX() & 0x7 | 
                            ((MouseEvent)event).getY() << 3);
            //on average a person might click mouse in random spot, but 
            //not painfully random spot
            addRandomness(b, 7, 1);  
            // A mouse move that follows another mouse move keeps the flag true, so its timing
            // earns only one bit.
            if(event.getID() == MouseEvent.MOUSE_MOVED &&
               isMouseEvent(from, MouseEvent.MOUSE_MOVED)) {
                //consecutive mouse moves arrive at a steady pace, so
                //their timing says little.
                haveJustRead3ChunksOfRandomness = true;
            }
            else
                haveJustRead3ChunksOfRandomness = false;

        }

        if(from != null) {
            int i = (int)(event.getWhen() - from.getWhen());
            // Equal or out-of-order timestamps give a zero or negative gap and add nothing.
            if(i > 0) {
                //adding 12-13 bits of the time difference between events.
                int numBits = (i % 29 < 14) ? 12 : 13;

                //credit one bit of randomness for steady timing, three
                //otherwise.
                int randomBits = 1;
                if(!haveJustRead3ChunksOfRandomness)
                    randomBits += 2;

                addRandomness(i, numBits, randomBits);
            }
        }
        else {

            // The cast keeps the low 32 bits of the millisecond time, and only the lowest 31 of
            // those are mixed in.
            int i = (int)event.getWhen();

            //adding 31 bits of the event time, credited with 10 bits
            //of randomness.
            addRandomness(i, 31, 10);
        }
    }

    private boolean isKeyEvent(InputEvent event, int eventid)
    {
        return event instanceof KeyEvent && event.getID() == eventid;
    }

    private boolean isMouseEvent(InputEvent event, int eventid)
    {
        return event instanceof MouseEvent && event.getID() == eventid;
    }

    /**
     * Passes in a some random data into this class, from which to gather
     * "bits of randomness".  The caller needs to indicate how much of
     * the data is "random", and how much is just padding.  The returned
     * randomness will always be on 8-bit byte boundaries.
     *
     * @param data an array of data to add to the randomness already 
     * collected.  
     * @param numberOfBits the number of bits taken from data, starting
     * with the lowest bit of the first byte.
     * @param bitsOfRandomness how much randomness to quantify the given
     * data.
     *
     */
    public void addRandomness(byte[] data, int numberOfBits, 
                              int bitsOfRandomness)
    {
        if(bitsOfRandomness > numberOfBits)
            throw new IllegalArgumentException("'bitsOfRandomness' "+
                                            "is can't be greater than "+
                                            "'numberOfBits'");
        for(int i = 0; i < data.length; i++) {
            //we pull out 1 byte or the number of bits
            int numberOfBitsInThisByte = (numberOfBits > 8) ? 8 
                                                            : numberOfBits;
            addRandomness(data[i], numberOfBitsInThisByte);
            numberOfBits -= 8;
            // Fails when bits run out before the last byte. Example: numberOfBits 8 with two bytes
            // reaches 0 after the first byte. Bytes mixed before a throw stay in m_data, but no
            // credit is added.
            if(numberOfBits <= 0 && i != data.length - 1)
                throw new IllegalArgumentException("'numberOfBits' is greater "+
                                                   "than the number of bits "+
                                                   "in 'data'");
        }
        // Fails when bits are left after the last byte. Example: 20 bits over two bytes goes 20,
        // 12, 4. With the test's 11 bits it goes 11, 3, -5 and passes.
        if(numberOfBits > 0) {
            throw new IllegalArgumentException("'numberOfBits' is less than "+
                                               "eight minus the number of bits "+
                                               "in 'data'");
        }
        // Credit is added only after every byte is mixed in. It is not capped at maxBits, because
        // extra bits wrap around the buffer.
        m_bitsOfRandomness += bitsOfRandomness;
    }

    /**
     * Passes in a some random data into this class, from which to gather
     * "bits of randomness".  The caller needs to indicate how much of
     * the data is "random", and how much is just padding.  The returned
     * randomness will always be on 8-bit byte boundaries.
     *
     * @param data an number to add to the randomness already 
     * collected.  
     * @param numberOfBits the number of bits taken from the data, starting
     * with the lowest bit.
     * @param bitsOfRandomness how much randomness to quantify the given
     * data.
     *
     */
    public void addRandomness(int data, int numberOfBits, int bitsOfRandomness)
    {
        if(numberOfBits > 32)
            throw new IllegalArgumentException("'numberOfBits' must be 32 or less.");
        if(bitsOfRandomness > numberOfBits)
            throw new IllegalArgumentException("'bitsOfRandomness' is can't be greater than 'numberOfBits'");
        // Feeds the value a byte at a time, low byte first. Example: 31 bits goes in as 8, 8, 8
        // and 7. The >>> shift fills with zeros, so a negative value adds no sign bits.
        while(numberOfBits > 0) {
            //we pull out 1 byte or the number of bits
            int numberOfBitsInThisByte = (numberOfBits > 8) ? 8 
                                                            : numberOfBits;
            byte b = (byte)(data & 0xFF);
            addRandomness(b, numberOfBitsInThisByte);
            numberOfBits -= 8;
            data = data >>> 8;
        }
        m_bitsOfRandomness += bitsOfRandomness;
    }

    /**
     * Passes in a byte of random data into this class, from which to gather
     * "bits of randomness".  This is a wrapper to 
     * <code>addRandomness(byte, int)</code> that also credits the given
     * bits of randomness.
     *
     * @param data an number to add to the randomness already 
     * collected.  
     * @param numberOfBits the number of bits taken from the data, starting
     * with the lowest bit.
     * @param bitsOfRandomness how much randomness to quantify the given
     * data.
     *
     */
    public void addRandomness(byte data, int numberOfBits, int bitsOfRandomness)
    {
        if(bitsOfRandomness > numberOfBits)
            throw new IllegalArgumentException("'bitsOfRandomness' is can't be greater than 'numberOfBits'");
        addRandomness(data, numberOfBits);
        m_bitsOfRandomness += bitsOfRandomness;
    }

    private void addRandomness(byte data, int numberOfBits)
    {
        if(numberOfBits > 8)
            throw new IllegalArgumentException("'numberOfBits' must be eight or less.");
        for(int i = 0; i < numberOfBits; i++) {
            // The write position wraps around the buffer, so once maxBits bits have been written,
            // new bits are XOR'd onto earlier ones rather than lost. With a 24-bit buffer, bit 24
            // lands on bit 0 of byte 0.
            int currentByte = (m_currentBit / 8) % m_data.length;
            int currentBitInByte = m_currentBit % 8;
            // Input bits are taken lowest first and placed one by one at consecutive buffer
            // positions, across byte boundaries.
            byte mask = (byte)(((data>>>i) & 0x1) << currentBitInByte);
            m_data[currentByte] ^= mask;
            m_currentBit++;
        }
        for(int i = 0; i < numberOfBits; i++)
            if(((data>>>i) & 0x1) == 1)
                m_bitsOfOnes++;
    }

    private void dumpBytes(byte[] bytes)
    {
        for(int i = bytes.length - 1; i >= 0; i--) {
            byte b = bytes[i];
            for(int j = 7; j >= 0; j--)
                System.out.print(((b>>>j & 0x1) == 1) ? '1' : '0');
            System.out.print(' ');
        }
        System.out.println();
    }

    private void dumpByte(byte b, int numBits)
    {
        for(int j = numBits - 1; j >= 0; j--)
            System.out.print(((b>>>j & 0x1) == 1) ? '1' : '0');
        System.out.println();
    }

    private void dumpInt(int i, int numBits)
    {
        for(int j = numBits - 1; j >= 0; j--)
            System.out.print(((i>>>j & 0x1) == 1) ? '1' : '0');
        System.out.println();
    }

    //=================================================================
    // Test

    public static void main(String[] args)
    {
        Randomness r = new Randomness(24);
        byte[] bytes = new byte[2];
        bytes[0] = 0x1;
        // Four adds of 11 bits each fill 44 bits of a 24-bit buffer, so the write position wraps
        // past bit 24 and later bits XOR onto byte 0 again. The credit reaches 12.
        bytes[1] = 0x7;
        r.addRandomness(bytes, 11, 3);
        System.out.println();
        r.addRandomness(bytes, 11, 3);
        System.out.println();
        r.addRandomness(bytes, 11, 3);
        System.out.println();
        r.addRandomness(bytes, 11, 3);
    }
}
