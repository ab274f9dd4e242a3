package com.syrorio.srv.api;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.busobj.AgiTableEventProducer;

/**
 * A table of a database as the business objects see it; it fires its table listeners.
 */
public interface AgiTable extends AgiTableEventProducer
{
    public void addListener(String name, String db, boolean persistent);

    public String getName();

    public boolean removeListener(String name , String db);

    public AgMetaData listAsMeta(String dbname);
}
