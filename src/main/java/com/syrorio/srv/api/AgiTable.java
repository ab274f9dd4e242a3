package com.syrorio.srv.api;

import com.syrorio.rt.util.AgMetaData;

/**
 * A table of a database as the business objects see it.
 */
public interface AgiTable
{
    public void addListener(String name, String db, boolean persistent);

    public String getName();

    public boolean removeListener(String name , String db);

    public AgMetaData listAsMeta(String dbname);
}
