/*
 * Loader manager whose createLoader builds a filesystem class loader for each key, passing 5 and
 * the server upward.
 */
package com.syrorio.srv.cl;

import com.syrorio.srv.api.AgiHttpd;

public class AgoFilesystemLoaderMgr extends AgoLoaderMgr {

    public AgoFilesystemLoaderMgr(AgiHttpd server) {
        super(5, server);
    }
    
    protected AgoBaseClassLoader createLoader(String urlkey)
    {
        return new AgoFilesystemClassLoader(m_server, urlkey);
    }

}
