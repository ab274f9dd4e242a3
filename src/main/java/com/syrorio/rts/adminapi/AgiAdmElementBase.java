package com.syrorio.rts.adminapi;

/**
 * What every element of the administration API has: a name and a type. Both the administered
 * elements (AgiAdmElement) and the statistics elements (AgiAdmStatElement) are one.
 */
public interface AgiAdmElementBase
{
    public String getName();

    public String getType();
}
