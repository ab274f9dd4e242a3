package com.syrorio.srv.fulltextsearch;

/**
 * a dummy class that does basically nothing, 
 * but may be used for testing build
 *
 */
public class FullTextDummy extends FullTextSearch {
		
	/**
	 * override createIndexTable(); not supported, always throws
	 */
	public boolean createIndexTable() throws FullTextSearchException {
		// Index creation always fails in this class.
		throw( new FullTextSearchException( "Operation createIndexTable not supported in dummy" ) );
	}
	//------------------------------------------------------------------------

	/**
	 * override removeIndexTable(); not supported, always throws
	 */
	public boolean removeIndexTable() throws FullTextSearchException {
		// Index removal always fails in this class.
		throw( new FullTextSearchException( "Operation removeIndexTable not supported in dummy" ) );
	}
	//------------------------------------------------------------------------

	/**
	 * override updateIndexTable(); not supported, always throws
	 */
	public boolean updateIndexTable( boolean allupdate ) throws FullTextSearchException {
		// Index updates always fail in this class, whatever allupdate is.
		throw( new FullTextSearchException( "Operation updateIndexTable not supported in dummy" ) );
	}
	//------------------------------------------------------------------------

	/**
	 * construct a FullTextSearchResult and return it 
	 */
	public synchronized FullTextSearchResult query( String querystring ) 
														throws FullTextSearchException {
		// Only logs the query text; the returned result comes from FullTextSearchResultDummy.
		System.out.println( "FullTextSearchDummy called: " + querystring );
		
		return( new FullTextSearchResultDummy() );
	}
	//------------------------------------------------------------------------

	/**
	 * always return true when checking the qualifier clause 
	 */
	public synchronized boolean match(String uc_column, String [] keyColumns )
									   throws FullTextSearchException {
		// Every row qualifies, whatever the column and key values are.
		return( true );
	}
	//------------------------------------------------------------------------

}
