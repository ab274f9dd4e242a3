package com.syrorio.shr.mime;

/**
 * Thrown when a MIME type specification can't be parsed.
 */
public class MimeTypeFormatException extends IllegalArgumentException
{
    public MimeTypeFormatException(String spec)
    {
        super("Invalid MIME type: " + spec);
    }
}
