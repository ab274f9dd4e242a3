package com.syrorio.srv.dbtools;

import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.sql.AgConnection;

import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Checks the column labels of DatabaseMetaData.getColumns against the JDBC spec list in
 * g_specMetaColumnNames, in both directions. All members are static and hold no connection state.
 */
class AgRawColumnMeta {
//#######################################
//      -= fields  =-           E
//#######################################
    private static String[] g_specMetaColumnNames = {
            "TABLE_CAT",
            "TABLE_SCHEM",
            "TABLE_NAME",
            "COLUMN_NAME",
            "DATA_TYPE",
            "TYPE_NAME",
            "COLUMN_SIZE",
            "BUFFER_LENGTH",
            "DECIMAL_DIGITS",
            "NUM_PREC_RADIX",
            "NULLABLE",
            "REMARKS",
            "COLUMN_DEF",
            "SQL_DATA_TYPE",
            "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION",
            "IS_NULLABLE"
        };

//#######################################
//      -= public methods  =-         E
//#######################################
    /**
    *   Get all Meta column names that are returned from this database
    *   that are not listed in the JDBC Specification.
    */
    public static Vector getMetaColumnNameDiffs( AgConnection dbConn ) throws SQLException {
        Vector unknowns = null;

        // Catalog, schema and column pattern are null and the table pattern is "%", which asks for
        // columns of every table. Only the labels PvDBMeta reports for rs are compared, not the
        // rows.
        DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
        ResultSet rs = dmd.getColumns(null, null, "%", null);
        String[] columns;
        try {
            columns = PvDBMeta.getColumnNames( rs );
        } finally {
            rs.close();
        }
        unknowns = new Vector();
        int max = g_specMetaColumnNames.length;
        int len = columns.length;
        // Driver columns form the outer loop, so the result keeps the driver's column order. A
        // driver label that repeats is listed once per occurrence.
        for( int i = 0; i < len; i++ ) {
            boolean found = false;
            String col = columns[i];
            for( int j = 0; j < max; j++ ) {
                // The match ignores case, so a driver label "table_name" counts as the spec name
                // TABLE_NAME.
                if( col.equalsIgnoreCase( g_specMetaColumnNames[j] ) ) {
                    found = true;
                    break;
                }
            }

            if( !found ) {
                // this meta column name is not part of the jdbc spec.
                unknowns.addElement( col );
            }
        }

        // Never null. An empty Vector means every driver label is in the spec list.
        return( unknowns );
    }


    /**
    *   Get all the Meta column names that are supposed to be returned on
    *   this database. Basically the JDBC Spec minus what this database does
    */
    public static Vector getUnsupportedMetaColumnNames( AgConnection dbConn ) throws SQLException {
        Vector unsupported = null;

        // This runs its own getColumns query rather than reusing the one in
        // getMetaColumnNameDiffs.
        DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
        ResultSet rs = dmd.getColumns(null, null, "%", null);
        String[] columns;
        try {
            columns = PvDBMeta.getColumnNames( rs );
        } finally {
            rs.close();
        }
        unsupported = new Vector();
        int max = g_specMetaColumnNames.length;
        int len = columns.length;
        // Here the spec names form the outer loop, so missing names come out in spec order.
        for( int i = 0; i < max; i++ ) {
            boolean found = false;
            String specCol = g_specMetaColumnNames[i];
            for( int j = 0; j < len; j++ ) {
                if( specCol.equalsIgnoreCase( columns[j] ) ) {
                    found = true;
                    break;
                }
            }

            if( !found ) {
                // this jdbc spec meta column name is not supported
                unsupported.addElement( specCol );
            }
        }

        // Never null. If the driver returns all 18 spec names, the Vector is empty.
        return( unsupported );
    }

    /**
    Print out all the Meta Column Name differences, if any, from
    the JDBC specification.
    That is, what column names are returned from the JDBC Meta column API (instead of what
    is supposed to be returned as defined in the spec) and what JDBC spec columns are
    not being returned.

    */
    public static void printMetaNameDiffs( AgConnection dbConn, PrintStream pout ) throws SQLException {
        // The product name is used only in the header lines.
        DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
        String dbPlatform = dmd.getDatabaseProductName();

        pout.println("");
        pout.println("==============================================");
        pout.println("=      Checking JDBC Meta Column Names       =");
        pout.println("==============================================");
        pout.println("Database platform : " + dbPlatform);
        pout.println("");

        // This report and the one below each run a separate getColumns query over all tables.
        Vector v = getMetaColumnNameDiffs( dbConn );
        if( null == v ) {
            pout.println(" ** Cannot Get Column Meta Names Because");
            pout.println(" ** No Tables are defined on this database.");
        } else if( v.size() == 0 ) {
            pout.println(" ++ Column Meta Names For Platform : " + dbPlatform );
            pout.println(" ++ Fully Conforms to JDBC Specification!");
        } else {
            pout.println(" ** The following Meta Column Names Do Not" );
            pout.println(" ** Conform to The JDBC Specification!");
            pout.println("");
            // Entries are numbered from 1 in the order the getter returned them.
            int i = 1;
            Enumeration e = v.elements();
            while( e.hasMoreElements() ) {
                pout.println("\t" + i + ".\t" + (String)e.nextElement() );
                i++;
            }
        }

        // now print the spec columns this platform does not return
        v = getUnsupportedMetaColumnNames( dbConn );
        pout.println("");
        if( v.size() == 0 ) {
            pout.println(" ++ This Platform Fully Conforms to JDBC ");
            pout.println(" ++ Specification For Meta Column Names!" );
        } else {
            pout.println(" ** The following Meta Column Names Are Not" );
            pout.println(" ** Supported by this platform." );
            pout.println("");
            int i = 1;
            Enumeration e = v.elements();
            while( e.hasMoreElements() ) {
                pout.println("\t" + i + ".\t" + (String)e.nextElement() );
                i++;
            }
        }

        // The trailing blank line separates this report from the next one.
        pout.println("");
     }

}
