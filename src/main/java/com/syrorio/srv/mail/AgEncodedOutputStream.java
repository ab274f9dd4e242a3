package com.syrorio.srv.mail;

import java.io.FilterOutputStream;
import java.io.OutputStream;

/**
 * Base of the streams that encode what is written to them in a transfer encoding (7bit, 8bit,
 * binary, base64, quoted-printable) onto the stream out. A subclass encodes in write(int); writing
 * many bytes goes through it, and flush and close write out what is pending.
 */
public abstract class AgEncodedOutputStream extends FilterOutputStream
{
	public AgEncodedOutputStream(OutputStream out)
	{
		super(out);
	}
}
