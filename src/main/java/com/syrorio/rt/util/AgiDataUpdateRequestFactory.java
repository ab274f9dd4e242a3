package com.syrorio.rt.util;

/**
 * Handed to a data source together with its result set by the code that ran the query; it makes
 * the requests that write the source's changed rows back (TableDataStore.updateTransactionally).
 */
public interface AgiDataUpdateRequestFactory
{
    /**
     * The request that writes the changed rows of band: each element of oldRows is a row as it
     * was read, null for a row inserted; the element of newRows at the same index is the row as
     * it is now, null for a row deleted.
     */
    AgiDataUpdateRequest createUpdateRequest(AgiBandDescriptor band, AgiDataRow[] oldRows, AgiDataRow[] newRows)
        throws AgoUnrecoverableSystemException;
}
