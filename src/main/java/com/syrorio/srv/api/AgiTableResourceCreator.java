package com.syrorio.srv.api;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryInternalException;

/**
 * Makes the resources of a webbase's tables (the webbase root does).
 */
public interface AgiTableResourceCreator
{
    public Object createTableResource(String tableName) throws AmbryInternalException;

    public Object createVersionTableResource(AgMetaData tableSchema) throws AmbryInternalException;
}
