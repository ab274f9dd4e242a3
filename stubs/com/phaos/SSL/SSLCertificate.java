package com.phaos.SSL;

import com.phaos.crypto.PrivateKey;

import java.util.Vector;

/**
 * STAND-IN for the SSL toolkit's server credentials (com.phaos.SSL.SSLCertificate): the
 * certificate chain (X509s, the server's first) and the server's private key.
 */
public class SSLCertificate
{
    public Vector certificateList = new Vector();
    public PrivateKey privateKey;
}
