package com.syrorio.rt.util;

/**
 * The business object that evaluates values for a data object (AgaData.setBusObj).
 */
public interface AgiGetValue
{
}
