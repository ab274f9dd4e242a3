package com.phaos.crypto;

/**
 * STAND-IN for the SSL toolkit's signature failure (com.phaos.crypto.SignatureException).
 */
public class SignatureException extends Exception
{
    public SignatureException(String message)
    {
        super(message);
    }
}
