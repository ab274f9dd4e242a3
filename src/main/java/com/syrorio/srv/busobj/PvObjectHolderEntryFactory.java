/*
 * Supplies object holder entries by delegating to PvObjectHolderEntry.get, so they come from its
 * reuse pool.
 */
package com.syrorio.srv.busobj;

public class PvObjectHolderEntryFactory implements ObjectHolderEntryFactory {
    public ObjectHolderEntry getEntry(String name, String db, boolean persistent) {
        return PvObjectHolderEntry.get(name, db, persistent);
    }
}
