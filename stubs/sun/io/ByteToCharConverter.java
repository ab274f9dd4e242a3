package sun.io;

import java.nio.charset.Charset;

/**
 * STAND-IN for the JDK's old byte-to-character converter (package sun.io, dropped from the JDK), as
 * the ODBC driver uses it: the platform's default converter and the name of its encoding, on
 * java.nio.charset.
 */
public class ByteToCharConverter
{
    private final Charset m_charset;

    private ByteToCharConverter(Charset charset)
    {
        m_charset = charset;
    }

    /** The converter of the platform's default encoding. */
    public static ByteToCharConverter getDefault()
    {
        return new ByteToCharConverter(Charset.defaultCharset());
    }

    /** The name of the encoding this converter reads. */
    public String getCharacterEncoding()
    {
        return m_charset.name();
    }
}
