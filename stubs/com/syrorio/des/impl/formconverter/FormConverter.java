package com.syrorio.des.impl.formconverter;

/**
 * STAND-IN for the designer's converter of forms (the designer is a separate program, not
 * rebuilt here): the metadata layout version it upgrades to (MDConverter).
 */
public class FormConverter
{
    public static final int CURRENT_VERSION = 1;
}
