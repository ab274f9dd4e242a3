/*
 * Holds one data-store row: column values sized from a band descriptor, an optional array of
 * earlier values, and row state flags. Rows are built empty, from an AgiDataRow, or from an
 * AmbryUpdateRow. They are turned back into AmbryUpdateRows holding the current values, the
 * earlier values, or only the columns that differ between the two.
 */
package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgiBandDescriptor;
import com.syrorio.rt.util.AgiDataRow;
import com.syrorio.srv.ambry.AmbryUpdateRow;
import com.syrorio.srv.security.AgUser;

import java.io.PrintStream;

/**
 * An instance of an ADSRow represents a row stored in the agent data store.
 */
class ADSRow {
    AgiBandDescriptor bdesc;
    Object[] data;
    /**
     * Earlier values. Only replace assigns this here, and toAmbryUpdateRowChanges reads it for
     * every column, so it must be set, at least as long as data, before that call.
     */
    Object[] odata;
    boolean del;
    boolean mod;
    boolean ins;
    boolean pub;
    boolean disposed = false;
    boolean flag;

    /**
     * Every column starts as null.
     */
    protected ADSRow( AgiBandDescriptor b ) {
        bdesc = b;
        data = new Object[ b.getColumnCount() ];
    }

    protected ADSRow( AgiDataRow r ) {
        bdesc = r.getBandDescriptor();
        data = new Object[ bdesc.getColumnCount() ];
        for ( int i = 0; i < data.length; i++ ) {
            data[ i ] = r.getData( i );
        }
    }

    protected ADSRow( AmbryUpdateRow r ) {
        bdesc = r.getBandDescriptor();
        data = r.getObjects();
    }

    protected AmbryUpdateRow toAmbryUpdateRow( AgUser user, String rowKey ) {
        return new AmbryUpdateRow( user, bdesc, rowKey, null, data );
    }

    protected AmbryUpdateRow toAmbryUpdateRowOld( AgUser user, String rowKey ) {
        return new AmbryUpdateRow( user, bdesc, rowKey, null, odata );
    }

    protected AmbryUpdateRow toAmbryUpdateRowChanges( AgUser user,
            String rowKey ) {
        // only the columns whose value differs from the old row are marked present
        Object[] data2 = new Object[ data.length ];
        boolean[] modified = new boolean[ data.length ];
        for ( int i = 0; i < data.length; i++ ) {
            // Equal references, including both null, count as unchanged; otherwise a null on one
            // side or unequal values counts as changed. Example: old 5 and new 5 as distinct
            // Integers are unchanged, while old null and new 5 is changed.
            if ( (odata[ i ] != data[ i ]) &&
                    ((odata[ i ] == null) || (data[ i ] == null) ||
                            (! odata[ i ].equals( data[ i ] )))) {
                data2[ i ] = data[ i ];
                modified[ i ] = true;
            }
        }
        // Unchanged columns stay null and unmarked, so only the differing ones are present.
        return new AmbryUpdateRow( user, bdesc, rowKey, modified, data2 );
    }

    /**
     * Resets the state flags to false, except flag, which is left as it is.
     */
    protected void clearFlags() {
        del = false;
        mod = false;
        ins = false;
        pub = false;
        disposed = false;
    }

    protected void replace( ADSRow newRow ) {
        // Array references are taken over, not copied, so both rows then share them; bdesc is
        // kept.
        data = newRow.data;
        odata = newRow.odata;
        del = newRow.del;
        mod = newRow.mod;
        ins = newRow.ins;
        pub = newRow.pub;
        disposed = newRow.disposed;
        flag = newRow.flag;
    }

    protected void dump( PrintStream out ) {
        out.println( "Dump of ADSrow " );
        for ( int i = 0; i < data.length; i++ ) {
            if ( data[ i ] == null ) {
                out.print( "  Col " + i + " is null" );
            } else {
                out.print( "  Col " + i + "(" +
                        data[ i ].getClass().getName() + "):" + data[ i ] );
            }
            if ( mod ) {
                out.println( " MOD" );
            } else {
                out.println( " " );
            }
        }
    }
}
