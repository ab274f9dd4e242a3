package com.syrorio.rt.util;

import java.util.Enumeration;

/**
 * Names, describes and gives the kind of each counter of a kind of AgiStatistics, in index order.
 */
public interface AgiStatisticsDescriptor
{
    int getStatisticsCount();

    Enumeration getStatisticNames();

    Enumeration getStatisticDescriptions();

    Enumeration getStatisticsKinds();
}
