package com.syrorio.rt.util;

/**
 * A cursor over the rows of a data set. A new cursor sits before the first row, so the first
 * gotoNext moves onto it.
 */
public interface AgiRowCursor
{
    /** Moves to the next row; false, and the cursor stays, when there is none. */
    boolean gotoNext()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;
}
