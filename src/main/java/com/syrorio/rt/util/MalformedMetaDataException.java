package com.syrorio.rt.util;

import java.io.IOException;

/**
 * Metadata that can't be read (text or binary form that breaks the rules) or that lacks what a
 * generator needs from it. A failed read of metadata, so an IOException (PvDatabase.getAsMetaData
 * parses stored metadata and declares only SQLException and IOException).
 */
public class MalformedMetaDataException extends IOException
{
    private static final long serialVersionUID = 1L;

    public MalformedMetaDataException(String msg)
    {
        super(msg);
    }
}
