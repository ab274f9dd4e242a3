/*
 * Describes one cache entry: its name, database, persistence flag, held object, class loader, init
 * flag, matching tests and per-entry statistics; ObjectHolder finds entries with matchNameAndDB or
 * matchDatabase.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgiStatistics;

public interface ObjectHolderEntry {
	/**
	 * ObjectHolder calls this right after taking the entry out of its list.
	 */
	public void release();
	public void set( String name, String dbname, boolean persistent );
	public String getName();
	public String getDatabase();
	public boolean isPersistent();
	public Object getObject();
	public String getUniqueName();
	public ClassLoader getClassLoader();
	public void setInitCalled();
	public boolean initCalled();
	public boolean matchName( String name );
	public boolean matchDatabase( String dbname );
	public boolean matchNameAndDB( String name, String dbname );
	public boolean matchObject( Object obj );
	public boolean isAssignableFrom( String className );
	
	/**
	 * increments the specified statistic
	 * @param index  - index of the specific statistic 
	 */
	public void incStatistic( int index );
	
	/**
	 * gets the statistic
	 * @return		AgiStatistics
	 */
	public AgiStatistics getAgiStatistics();
	
}
