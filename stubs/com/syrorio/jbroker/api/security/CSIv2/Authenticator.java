/*
 * Stand-in for the ORB's CSIv2 API (the ORB is not rebuilt here): what the server hands the ORB
 * to check the identities and passwords of incoming calls.
 */
package com.syrorio.jbroker.api.security.CSIv2;

public interface Authenticator
{
    boolean assertIdentity(IdentityToken token);

    /** 0 when the user is authenticated, else a failure code. */
    int authenticate(InitialContextToken token);
}
