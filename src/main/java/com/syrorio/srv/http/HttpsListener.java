package com.syrorio.srv.http;

/**
 * The HTTPS listeners belong to the SSL part; until it is joined their settings
 * (com.syrorio.srv.https.listen_*) stay off and none is created.
 */
class HttpsListener
{
    void shutdown()
    {
    }
}
