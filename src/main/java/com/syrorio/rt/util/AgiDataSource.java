package com.syrorio.rt.util;

/**
 * A source of rows for a data store: it describes its columns and hands its rows out one after
 * the other. close releases what the source holds (a result set, its statement and connection).
 */
public interface AgiDataSource
{
    AgiBandDescriptor getBandDescriptor();

    /** The next row, or null when the source has no more. */
    AgiDataRow fetchRow()
        throws AgoSecurityException, AgoTransientSystemException, AgoUnrecoverableSystemException;

    void close()
        throws AgoException;

    /** What writes changed rows back to the source, null when it takes no updates. */
    AgiDataUpdateRequestFactory getDataUpdateRequestFactory();
}
