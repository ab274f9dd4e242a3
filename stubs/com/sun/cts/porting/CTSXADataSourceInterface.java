/*
 * Stand-in for the porting interface of the J2EE compatibility test suite (an outside test kit,
 * not served by a registry): the kit asks the server's plug-in for the XA data source of a pool.
 */
package com.sun.cts.porting;

import javax.sql.XADataSource;

public interface CTSXADataSourceInterface
{
    public XADataSource getXaDataSource(String poolName, int ct);
}
