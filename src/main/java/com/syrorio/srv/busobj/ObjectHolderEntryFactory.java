/*
 * Creates the entries that ObjectHolder adds to its cache.
 */
package com.syrorio.srv.busobj;

public interface ObjectHolderEntryFactory {
	
	ObjectHolderEntry getEntry(String name, String dbname,
	boolean persistent);

}
