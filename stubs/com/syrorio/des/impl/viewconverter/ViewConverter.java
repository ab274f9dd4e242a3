package com.syrorio.des.impl.viewconverter;

/**
 * STAND-IN for the designer's converter of views (the designer is a separate program, not
 * rebuilt here): the metadata layout version it upgrades to (MDConverter).
 */
public class ViewConverter
{
    public static final int CURRENT_VERSION = 1;
}
