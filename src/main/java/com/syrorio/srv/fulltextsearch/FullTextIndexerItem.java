package com.syrorio.srv.fulltextsearch;

/**
 *	An index table entry hangs off of index work queue.  It is of a given "status", and
 *  can be accessed "by caller" to report on indexing status
 */
class FullTextIndexerItem
{
	/**
	 * Bit flags; waitIndexed checks the two low bits.
	 */
	int  m_index_state; // status of indexing	
	String m_database;
	String m_tablename;
	String m_ftname;		 // database::tablename to be index
	FullTextSearch m_fulltext; 	 // the fulltext object, if passed in
	boolean m_partial;
		
	/**
	 * constructor
	 */
	FullTextIndexerItem( 	String ftname,
							FullTextSearch fulltext,
							boolean ispartial )
	{
		// ftname must contain "::", e.g. "db::tab" gives "db" and "tab"; with no separator
		// substring throws.
		int sep = ftname.indexOf( "::" );
		
		// status of processing of request
		m_index_state = 0;
		m_database      = ftname.substring( 0, sep );
		m_tablename     = ftname.substring( sep + 2 ); // skip the "::" separator
		m_ftname    	= ftname;
		m_fulltext  	= fulltext;
		m_partial   	= ispartial;
	}
	
	/**
	 * "block" if item is "being indexed" until it is fully indexed
	 */
	synchronized void waitIndexed()
	{
		// Waits only if either low bit is set, then keeps waiting while bit value 2 stays set.
		if( (m_index_state & 3) != 0 )
		{
			do {
				try {
					// for local index, resume on notify
					if( FileNameFulcrum.gIsLocal ) wait();
					// for remote index, we must timeout at some point b/c
					// not any communication btwn the client and server
					else wait( 20000L );
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			} while( (m_index_state & 2) != 0 );
		}
		
	}
}
