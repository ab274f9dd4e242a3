package com.syrorio.des.impl.jardirconverter;

/**
 * STAND-IN for the designer's converter of jar directories (the designer is a separate program, not
 * rebuilt here): the metadata layout version it upgrades to (MDConverter).
 */
public class JarDirConverter
{
    public static final int CURRENT_VERSION = 0;
}
