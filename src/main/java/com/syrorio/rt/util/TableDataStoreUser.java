package com.syrorio.rt.util;

import java.util.Vector;

/**
 * An object that reads a TableDataStore, and may hold other users below it (the data sets of an
 * event, for example). TableDataStore.initHierarchy hands each its data source by name.
 */
public interface TableDataStoreUser
{
    /** Makes this user's store over dataSource; topLevel is the user at the top of the hierarchy. */
    void initTableDataStore(TableDataStoreUser topLevel, AgiDataSource dataSource, String rowKeyPrefix)
        throws AgoException;

    TableDataStore getTableDataStore();

    /** The name under which this user's data source is found; null at the top. */
    String getTableDataStoreName();

    /** The database the store's rows come from, null where they don't come from one. */
    String getTableDataStoreDatabase();

    /** The users below this one (TableDataStoreUser elements), or null. */
    Vector getTableDataStoreChildren();
}
