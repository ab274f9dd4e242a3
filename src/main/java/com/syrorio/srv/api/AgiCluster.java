package com.syrorio.srv.api;

import com.syrorio.rt.util.AgMetaData;

/**
 * The cluster the server runs in.
 */
public interface AgiCluster
{
    public void addListener(String name, String db, boolean persistent);

    public boolean removeListener(String name, String db);

    public AgMetaData listAsMeta(String dbname);
}
