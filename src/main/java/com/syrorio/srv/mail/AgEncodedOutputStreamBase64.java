package com.syrorio.srv.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers input in groups of three bytes and output in lines of at most 76 characters ended by CR
 * LF. Partial groups are padded with "=".
 */
public class AgEncodedOutputStreamBase64 extends AgEncodedOutputStream {

  private static byte[] base64alphabet =
  {
    (byte)'A',(byte)'B',(byte)'C',(byte)'D',(byte)'E',(byte)'F',(byte)'G',(byte)'H',  //  0 -  7
    (byte)'I',(byte)'J',(byte)'K',(byte)'L',(byte)'M',(byte)'N',(byte)'O',(byte)'P',  //  8 - 15
    (byte)'Q',(byte)'R',(byte)'S',(byte)'T',(byte)'U',(byte)'V',(byte)'W',(byte)'X',  // 16 - 23
    (byte)'Y',(byte)'Z',(byte)'a',(byte)'b',(byte)'c',(byte)'d',(byte)'e',(byte)'f',  // 24 - 31
    (byte)'g',(byte)'h',(byte)'i',(byte)'j',(byte)'k',(byte)'l',(byte)'m',(byte)'n',  // 32 - 39
    (byte)'o',(byte)'p',(byte)'q',(byte)'r',(byte)'s',(byte)'t',(byte)'u',(byte)'v',  // 40 - 47
    (byte)'w',(byte)'x',(byte)'y',(byte)'z',(byte)'0',(byte)'1',(byte)'2',(byte)'3',  // 48 - 55
    (byte)'4',(byte)'5',(byte)'6',(byte)'7',(byte)'8',(byte)'9',(byte)'+',(byte)'/',  // 56 - 63
    (byte)'=' // 64 pad character
  };

  /**
   * Index of the "=" pad entry in the alphabet.
   */
  private static final int PAD_INDEX = 64;

  private byte[] m_outline;
  private int m_outlinelen;

  private int[] m_triplet;
  private int m_tripletlen;
  
  public AgEncodedOutputStreamBase64(OutputStream out) {
    super(out);
    // 76 encoded characters plus CR LF.
    m_outline = new byte[78];
    m_triplet = new int[3];
  }

  public void write(int b) throws IOException {
    // Only the low eight bits of each value are encoded.
    m_triplet[m_tripletlen++] = b;
    if (m_tripletlen == 3)
      writeTriplet();
  }

  /**
   * Encodes the 1 to 3 pending bytes as four characters. Example: 77, 97, 110 give indices 19, 22,
   * 5, 46, i.e. "TWFu".
   */
  private void writeTriplet() throws IOException {

    if (m_tripletlen < 1)
      return; // nothing pending

    int och1, och2, och3, och4;
    
    // And the first six bits of the first char with 0xfc (1111 1100)
    // to get the first 6 bits in the first byte, then shift those
    // six bits to the right.
    och1 = (m_triplet[0] & 0xfc) >> 2;

    // Here, we take the last two bits of the first byte and shift
    // them four bits to the left.  This will basically pad
    // the remaining four bits with zeroes (0000).
    och2 = (m_triplet[0] & 0x03) << 4;

    // A lone byte gets two pads. Example: 77 encodes as "TQ==".
    if (m_tripletlen == 1) {
      och3 = PAD_INDEX; // pad
      och4 = PAD_INDEX; // pad
    } else {
      // The second byte may need padding or not.
      // AND the second byte with 11110000 and shift this to the right
      // which will OR the remaining zeroes in the first byte.  So we'll
      // now have the first two bytes that we've seen in this triplet
      // inside this och2 byte.
      och2 = och2 | ((m_triplet[1] & 0xf0) >> 4);

      // AND the second byte of the triplet with 00001111 (0x0f)
      // so we get the remaining four bits, then shift these to the
      // left to make room for the third byte which we get later.
      och3 = (m_triplet[1] & 0x0f) << 2;

      if (m_tripletlen == 2) {
        och4 = PAD_INDEX; // pad
      } else {
        // This is a similar process to that above but the first two
        // bits of the third byte combined to make an 8 bit byte...
        och3 = och3 | ((m_triplet[2] & 0xc0) >> 6);
        och4 = m_triplet[2] & 0x3f;
      }
    }

    // If our line is at the maximum, write it out when the next
    // character is read so we don't end up with a trailing newline.

    if (m_outlinelen == 76)
      writeLine();
    
    // Now we take the four bytes we've found and write them out..
    m_outline[m_outlinelen++] = base64alphabet[och1];
    m_outline[m_outlinelen++] = base64alphabet[och2];
    m_outline[m_outlinelen++] = base64alphabet[och3];
    m_outline[m_outlinelen++] = base64alphabet[och4];

    // Resetting here means a repeated flush emits nothing more.
    m_tripletlen = 0;
  }

  /**
   * Appends CR LF to the pending line. An empty line writes nothing, so no blank line is added.
   */
  private void writeLine() throws IOException {
    if (m_outlinelen != 0) {
      m_outline[m_outlinelen++] = (byte)'\r';
      m_outline[m_outlinelen++] = (byte)'\n';
      
      out.write(m_outline, 0, m_outlinelen);

      m_outlinelen = 0;
    }
  }

  /**
   * Pads any partial group, so calling this mid-stream puts "=" padding inside the output.
   */
  public void flush() throws IOException {
    writeTriplet();
    writeLine();
    out.flush();
  }

  /**
   * Pending data is written before the wrapped stream is closed.
   */
  public void close() throws IOException {
    flush();
    out.close();
  }
}
