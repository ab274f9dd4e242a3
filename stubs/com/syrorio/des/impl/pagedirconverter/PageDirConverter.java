package com.syrorio.des.impl.pagedirconverter;

/**
 * STAND-IN for the designer's converter of page directories (the designer is a separate program, not
 * rebuilt here): the metadata layout version it upgrades to (MDConverter).
 */
public class PageDirConverter
{
    public static final int CURRENT_VERSION = 0;
}
