package com.syrorio.rt.util;

/**
 * The writing of the changed rows of one data source, one part of an update that is written all
 * or none: write does the work without making it final, then either commit or rollback ends it.
 */
public interface AgiDataUpdateRequest
{
    /** Writes the rows; a row refused (by its database or a table's business object) throws. */
    void write()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException,
               AgoInvalidDataException, AgoMissingDataException, AgoDataConcurrencyException;

    void commit()
        throws AgoUnrecoverableSystemException;

    /** Undoes what write did; called as well after a write that threw. */
    void rollback();
}
