/*
 * Orders AgWarServletHolder objects by ascending load-on-startup value, so a sort puts lower
 * values first.
 */
package com.syrorio.srv.resources;

import java.util.Comparator;

/**
 * Orders servlet holders by their load-on-startup value.
 */
class LoadOnStartupComparator implements Comparator
{
    /**
     * Uses explicit comparisons rather than subtraction, so extreme int values cannot overflow
     * into the wrong sign; equal values return 0.
     */
    public int compare (Object o1, Object o2) 
    {
        // Any argument that is not a holder, including null, raises ClassCastException.
        if(!(o1 instanceof AgWarServletHolder) ||
           !(o2 instanceof AgWarServletHolder))
            throw new ClassCastException();

        AgWarServletHolder h1= (AgWarServletHolder)o1;
        AgWarServletHolder h2= (AgWarServletHolder)o2;
        if(h1.getLoadOnStartup()<h2.getLoadOnStartup())
            return -1;
        if(h1.getLoadOnStartup()>h2.getLoadOnStartup())
            return 1;
        return 0;
    }
}
