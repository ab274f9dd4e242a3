/*
 * Base for table helpers, holding static trace switches shared by every subclass and console
 * helpers that print SQL exception chains.
 */
package com.syrorio.srv.dbutil;

import java.sql.SQLException;

public abstract class TableHelper {

    /**
     * Both flags are static, so setting them affects every helper in the JVM.
     */
    protected static boolean g_trace=false;
    protected static boolean g_xTrace = false;

    public abstract String getHelperName();       // Tracing Aids

    /**
     * Prints regardless of either trace flag.
     */
    static void dp (String s) {
        System.out.println(s);
    }

    public static void setTrace (boolean flag) {g_trace = flag;}
    public static void setXTrace ( boolean flag) {g_xTrace = flag;}

    /**
     * Prints the chain when extended tracing is on, then always rethrows x unchanged.
     */
    public static final void handleSQLException(String message, SQLException x) throws SQLException {
        traceSQLException (message, x);
        throw x;
    }

    static final void traceSQLException (String message, SQLException x) {
        if (true == g_xTrace) {
            System.out.println ("\n** com.syrorio.srv.sql Exception : "+(null == message ? "" : message) );
            SQLException ex = x;
            // Follows getNextException so each chained driver error is printed with its SQL state,
            // message and vendor code.
            while (null != ex) {
                System.out.println (	"\tSQLState: " + ex.getSQLState() +
                                "\tMessage : " + ex.getMessage() +
                                "\tVendor  : " + ex.getErrorCode() + "\n");
                ex = ex.getNextException();
            }
        }
    }

    static final void xTrace (String s) {
        if (true == g_xTrace) {
            System.out.println (s);
        }
    }
}
