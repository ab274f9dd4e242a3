package com.syrorio.rt.util;

/**
 * Describes the columns of the rows of one band (one level of a data set): how many there are and
 * what each is called.
 */
public interface AgiBandDescriptor
{
    int getColumnCount();

    /** The name of column col, counted from 0. */
    String getColumnName(int col);
}
