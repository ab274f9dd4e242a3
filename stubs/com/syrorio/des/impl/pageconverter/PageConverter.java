package com.syrorio.des.impl.pageconverter;

/**
 * STAND-IN for the designer's converter of pages (the designer is a separate program, not
 * rebuilt here): the metadata layout version it upgrades to (MDConverter).
 */
public class PageConverter
{
    public static final int CURRENT_VERSION = 1;
}
