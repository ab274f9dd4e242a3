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
 * Checks the column labels of DatabaseMetaData.getIndexInfo against the JDBC spec list in
 * g_specIndexMetaColumns, in both directions. All members are static.
 */
class AgRawIndexMeta {
//#######################################
//      -= fields  =-           E
//#######################################
    private static String[] g_specIndexMetaColumns = {
            "TABLE_CAT"
            ,"TABLE_SCHEM"
            ,"TABLE_NAME"
            ,"NON_UNIQUE"
            ,"INDEX_QUALIFIER"
            ,"INDEX_NAME"
            ,"TYPE"
            ,"ORDINAL_POSITION"
            ,"COLUMN_NAME"
            ,"ASC_OR_DESC"
            ,"CARDINALITY"
            ,"PAGES"
            ,"FILTER_CONDITION"
        };

//#######################################
//      -= public methods  =-         E
//#######################################
    /**
    *   Get all Meta Index column names that are returned from this database
    *   that are not listed in the JDBC Specification.
    */
    public static Vector getMetaColumnNameDiffs( AgConnection dbConn ) throws SQLException {
        Vector unknowns = null;

        DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
        // Catalog and schema are null and the table is "%". unique=false asks for all indexes, and
        // approximate=false asks for exact statistics. Only the labels PvDBMeta reports for rs are
        // compared.
        ResultSet rs = dmd.getIndexInfo(null, null, "%", false, false);
        String[] columns;
        try {
            columns = PvDBMeta.getColumnNames( rs );
        } finally {
            rs.close();
        }
        unknowns = new Vector();
        int max = g_specIndexMetaColumns.length;
        int len = columns.length;
        // Driver columns form the outer loop, so the result keeps driver order. A repeated label
        // is listed once per occurrence.
        for( int i = 0; i < len; i++ ) {
            boolean found = false;
            String col = columns[i];
            for( int j = 0; j < max; j++ ) {
                // The match ignores case, so "index_name" counts as INDEX_NAME.
                if( col.equalsIgnoreCase( g_specIndexMetaColumns[j] ) ) {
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
    *   Get all the Meta Index column names that are supposed to be returned on
    *   this database. Basically the JDBC Spec minus what this database does
    */
    public static Vector getUnsupportedMetaColumnNames( AgConnection dbConn ) throws SQLException {
        Vector unsupported = null;

        DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
        // This runs its own getIndexInfo query, separate from the one above.
        ResultSet rs = dmd.getIndexInfo(null, null, "%", false, false);
        String[] columns;
        try {
            columns = PvDBMeta.getColumnNames( rs );
        } finally {
            rs.close();
        }
        unsupported = new Vector();
        int max = g_specIndexMetaColumns.length;
        int len = columns.length;
        // Spec names form the outer loop, so missing names come out in spec order.
        for( int i = 0; i < max; i++ ) {
            boolean found = false;
            String specCol = g_specIndexMetaColumns[i];
            for( int j = 0; j < len; j++ ) {
                if( specCol.equalsIgnoreCase( columns[j] ) ) {
                    found = true;
                    break;
                }
            }

            if( !found ) {
                // this jdbc spec meta index column name is not supported
                unsupported.addElement( specCol );
            }
        }

        // Never null. If all 13 spec names are returned, the Vector is empty.
        return( unsupported );
    }

    /**
    Print out all the Meta Index Column Name differences, if any, from
    the JDBC specification.
    That is, what column names are returned from a JDBC Meta Index API (instead of what
    is supposed to be returned as defined in the spec) and what JDBC spec columns are
    not being returned.

    */
    public static void printMetaNameDiffs( AgConnection dbConn, PrintStream pout ) throws SQLException {
        DatabaseMetaData dmd = dbConn.getConnection().getMetaData();
        // The product name is used only in the header lines.
        String dbPlatform = dmd.getDatabaseProductName();
            
        pout.println("");
        pout.println("==============================================");
        pout.println("=   Checking JDBC Meta Index Column Names    =");
        pout.println("==============================================");
        pout.println("Database platform : " + dbPlatform);
        pout.println("");

        // This report and the one below each issue a separate getIndexInfo call.
        Vector v = getMetaColumnNameDiffs( dbConn );
        if( null == v ) {
            pout.println(" ** Cannot Get Meta Index Column Names Because");
            pout.println(" ** No Tables are defined on this database.");
        } else if( v.size() == 0 ) {
            pout.println(" ++ Meta Index Column Names For Platform : " + dbPlatform );
            pout.println(" ++ Fully Conforms to JDBC Specification!");
        } else {
            pout.println(" ** The following Meta Index Column Names Do Not" );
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
            pout.println(" ++ Specification For Meta Index Column Names!" );
        } else {
            pout.println(" ** The following Index Meta Column Names" );
            pout.println(" ** Are Not Supported by this platform." );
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
