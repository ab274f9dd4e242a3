package com.syrorio.rt.util;

/**
 * Handed to a data source together with its result set by the code that ran the query; it stands
 * for the maker of the update requests that would write the source's rows back.
 */
public interface AgiDataUpdateRequestFactory
{
}
