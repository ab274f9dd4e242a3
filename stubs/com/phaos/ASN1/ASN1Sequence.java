/*
 * Each element is taken as an X509: the stream constructor parses the DER content item by item as
 * certificates, and output writes their encodings under tag 0x30 with a short or long-form length.
 */
package com.phaos.ASN1;

import com.phaos.cert.X509;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * STAND-IN for the SSL toolkit's ASN.1 SEQUENCE (com.phaos.ASN1.ASN1Sequence), as the certificate
 * helpers use it: a sequence of certificates written in DER.
 */
public class ASN1Sequence
{
    private final Vector m_elements = new Vector();

    /** A sequence of the X509s of certs. */
    public ASN1Sequence(Vector certs)
    {
        m_elements.addAll(certs);
    }

    public ASN1Sequence(X509 cert)
    {
        m_elements.addElement(cert);
    }

    /** Reads a DER SEQUENCE of certificates (a CSIv2 X.509 certificate chain). */
    public ASN1Sequence(InputStream in) throws IOException
    {
        if (in.read() != 0x30)
            throw new IOException("Not an ASN.1 SEQUENCE");
        int len = in.read();
        if (len >= 0x80) {
            int n = len - 0x80;
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | in.read();
        }
        byte[] content = in.readNBytes(len);
        if (len < 0 || content.length != len)
            throw new IOException("Truncated ASN.1 SEQUENCE");
        ByteArrayInputStream certs = new ByteArrayInputStream(content);
        while (certs.available() > 0)
            m_elements.addElement(new X509(certs));
    }

    public Object elementAt(int index)
    {
        return m_elements.elementAt(index);
    }

    public void output(ByteArrayOutputStream out) throws IOException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 0; i < m_elements.size(); i++)
            content.write(((X509)m_elements.elementAt(i)).getEncoded());
        out.write(0x30);
        int len = content.size();
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = (len > 0xffffff) ? 4 : (len > 0xffff) ? 3 : (len > 0xff) ? 2 : 1;
            out.write(0x80 + n);
            for (int i = n - 1; i >= 0; i--)
                out.write(len >>> (8 * i));
        }
        content.writeTo(out);
    }
}
