package com.syrorio.srv.forms;

/**
 * Thrown when a urlencoded or multipart form can't be decoded.
 */
public class URLDecoderException extends Exception
{
    public URLDecoderException(String msg)
    {
        super(msg);
    }
}
