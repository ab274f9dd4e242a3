/*
 * Abstract base for driver input streams: subclasses must supply flush, and throwIfClosed throws
 * IOException once m_closed is true.
 */
package com.syrorio.jdbc.oracle;

import java.io.IOException;
import java.io.InputStream;

public abstract class OraInputStream extends InputStream {
    protected boolean m_closed = false;

    protected abstract void flush();

    protected void throwIfClosed() throws IOException
    {
        // The error message comes from OracleRsrc entry 40.
        if(m_closed)
            throw new IOException(OracleRsrc.getString(40));
    }
}
