/*
 * Raised by AgCrypto's registry cipher: parent is null for a too-short value, else the JCE
 * failure.
 */
package com.syrorio.shr.util;

import com.syrorio.rt.util.AgoException;

/**
 * Encrypting, decrypting or digesting failed.
 */
public class AgCryptoException extends AgoException
{
    public AgCryptoException(Throwable parent, String message)
    {
        super(parent, message);
    }
}
