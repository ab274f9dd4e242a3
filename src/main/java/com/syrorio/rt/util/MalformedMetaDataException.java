package com.syrorio.rt.util;

/**
 * Metadata that can't be read (text or binary form that breaks the rules) or that lacks what a
 * generator needs from it.
 */
public class MalformedMetaDataException extends Exception
{
    private static final long serialVersionUID = 1L;

    public MalformedMetaDataException(String msg)
    {
        super(msg);
    }
}
