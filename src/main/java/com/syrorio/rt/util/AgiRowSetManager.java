package com.syrorio.rt.util;

/**
 * The operations on the whole set of rows under a cursor: whether they changed, and writing them
 * back.
 */
public interface AgiRowSetManager
{
    boolean haveRowsChanged();

    void updateRows()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
               AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException;
}
