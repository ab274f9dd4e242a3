package com.syrorio.shr.mime;

/** Makes the MimeHeaders that MimeParser fills. */
public class MimeHeadersFactory
{
    public MimeHeaders createHeaders()
    {
        return new MimeHeaders();
    }
}
