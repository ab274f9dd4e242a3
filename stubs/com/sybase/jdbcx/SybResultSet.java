package com.sybase.jdbcx;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * STAND-IN for the Sybase JDBC driver's result set (package com.sybase.jdbcx), as the system
 * database helpers for Sybase use it. Only that driver's result sets implement it; no driver is
 * shipped here, so the Sybase paths run only where the driver is on the class path.
 */
public interface SybResultSet extends ResultSet
{
    /**
     * The pointer to the text or image value of the column, for writing it.
     */
    TextPointer getSybTextPointer(int column) throws SQLException;
}
