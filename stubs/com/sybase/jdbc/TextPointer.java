package com.sybase.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

/**
 * STAND-IN for the Sybase JDBC driver's text pointer (package com.sybase.jdbc): writes a text or
 * image column value in place. Implemented by that driver only; none is shipped here.
 */
public interface TextPointer
{
    /**
     * Replaces the value with the bytes of in; with log set, the change is logged.
     */
    void sendData(InputStream in, boolean log) throws SQLException;
}
