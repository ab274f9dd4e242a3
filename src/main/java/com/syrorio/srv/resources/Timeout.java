/*
 * Holds an ErrorLogResource together with the time value given at construction.
 */
package com.syrorio.srv.resources;

class Timeout 
{
    ErrorLogResource	m_resource;
    long		m_timeoutTime;

    Timeout(ErrorLogResource resource, long timeoutTime) 
    {
	m_resource    = resource;
        m_timeoutTime = timeoutTime;
    }
}
