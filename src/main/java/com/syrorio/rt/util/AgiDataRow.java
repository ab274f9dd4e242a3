package com.syrorio.rt.util;

/**
 * One row of a data source: its values by column ordinal, described by its band.
 */
public interface AgiDataRow
{
    AgiBandDescriptor getBandDescriptor();

    Object getData(int col);

    /** Sets the value of col: an inserted row takes the key the database made for it. */
    default void setData(int col, Object value)
    {
        throw new UnsupportedOperationException();
    }
}
