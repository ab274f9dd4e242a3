package com.syrorio.rt.util;

/**
 * Enumerates the children of a node that have the given type (compared ignoring case); a null
 * type gives all children.
 */
public class SubMetaDataEnumeration extends MetaDataTypeEnumeration
{
    public SubMetaDataEnumeration(AgMetaData parent, String type)
    {
        super(parent.getFirstChild(), type);
    }
}
