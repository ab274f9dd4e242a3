package com.syrorio.rt.util;

/**
 * One row of a data source: its values by column ordinal, described by its band.
 */
public interface AgiDataRow
{
    AgiBandDescriptor getBandDescriptor();

    Object getData(int col);
}
