package com.syrorio.srv.ambry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Iterator;

/**
 * The number of garbage collections run in this process so far.
 */
public class AmbryGCCount
{
    public static int getGcCount()
    {
        long count = 0;
        for (Iterator it = ManagementFactory.getGarbageCollectorMXBeans().iterator(); it.hasNext();) {
            long c = ((GarbageCollectorMXBean)it.next()).getCollectionCount();
            if (c > 0)
                count += c;
        }
        return (int)count;
    }
}
