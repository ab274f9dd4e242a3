package com.syrorio.srv.mail;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the streams that decode a transfer encoding (7bit, 8bit, binary, base64, quoted-printable,
 * the B and Q of encoded words) from the stream in. A subclass decodes in read(); reading many
 * bytes goes through it, one byte after the other.
 */
public abstract class AgDecodedInputStream extends FilterInputStream
{
	public AgDecodedInputStream(InputStream in)
	{
		super(in);
	}

	public abstract int read() throws IOException;

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		int n = 0;
		while (n < len) {
			int c = read();
			if (c == -1)
				break;
			b[off + n++] = (byte)c;
		}
		return (n == 0) ? -1 : n;
	}

	public long skip(long count) throws IOException
	{
		long n = 0;
		while (n < count && read() != -1)
			n++;
		return n;
	}

	/** How many decoded bytes are ready is not known beforehand. */
	public int available() throws IOException
	{
		return 0;
	}

	public boolean markSupported()
	{
		return false;
	}
}
