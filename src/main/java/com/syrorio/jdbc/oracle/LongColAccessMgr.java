package com.syrorio.jdbc.oracle;

import java.sql.SQLException;

/**
 *	LongColAccessMgr
 *	----------------
 *
 *	Created to provide rules abstraction to the ResultSet class.
 */

class LongColAccessMgr
{
	// Variables
	//
	private	boolean		m_haveLongCols;
	/**
	 * Indexed by 1-based column number, so element 0 is unused; e.g. 3 columns give length 4. Only
	 * allocated when Long columns exist.
	 */
	private boolean[]	m_colIsLong;
	private int			m_colCount;
	private int			m_lastColRead;
	private int			m_lastLongRead;
	private ResultSet	m_rs;

	/**
	 *	Constructor
	 *
	 *	@param rs			ResultSet we're working with
	 *	@param colCount		Number of columns in ResultSet
	 *	@param longPosList	List of column positions that are Long
	 */

	public LongColAccessMgr(
		ResultSet	rs,
		int			colCount,
		int []		longPosList
	)
	{
		initState();

		m_rs		= rs;
		m_colCount	= colCount;

		//We'll have long cols if this array isn't null and it has elements.
		//
		m_haveLongCols = ( 
            (null != longPosList) && ( longPosList.length > 0 ) );

		//Save time by looking up later on the fly
		//
		if ( m_haveLongCols )
		{
			m_colIsLong 	= new boolean[colCount + 1];

			//Initialize all columns as false, non-Longs
			//
			for (int i = 1; i <= colCount; i++)
			{
				m_colIsLong[i] = false;
			}

			//Mark those that are Longs
			//
			for (int i = 0; i < longPosList.length; i++)
			{
				// Positions must lie in 1..colCount or the constructor throws
				// ArrayIndexOutOfBoundsException.
				m_colIsLong[(longPosList[i])] = true;
			}
		}
	}

	/**
	 *	initState
	 *	---------
	 */

	private void initState(
	)
	{
		m_lastColRead	= 0;
		m_lastLongRead	= 0;
	}

	/**
	 *	checkPos
	 *	--------
	 *
	 *	Implements read one way rules on Long
	 *	Automatically flushes previous Long
	 *
	 *	@param pos	Column position being requested
	 */

	public void checkPos(
		int		pos
	)
		throws SQLException
	{
		if ( m_haveLongCols )
		{
			//Must we flush the previous Long?
			//
			if (	( m_lastColRead > 0 )
				&&	( m_lastColRead == m_lastLongRead ) )
			{
				// A Long read last is flushed before any other column is served, even when that
				// Long is requested again.
				m_rs.flushOpenBlob();	
			}

			//The rule is: If the col being requested was previously
			//fetched and it is a Long then this is an error.
			//
			if (	( m_colIsLong[pos] == true )
				&&	( pos <= m_lastColRead ) )
			{
				// Long columns are forward-only. After reading column 5, asking for Long column 3
				// or 5 throws, but a non-Long column 3 is allowed.
				throw new SQLException(
					OracleRsrc.getString( 40 ) );
			}

			//Walk from the position after the last one read up to one
			//less than the requested position.  If we find any
			//intermediates that are Longs we must flush them to honor
			//read one way rules.
			//
			for (int i = (m_lastColRead + 1); i < pos; i++)
			{
				if ( m_colIsLong[i] == true ) m_rs.flushBlob(i);
			}

			m_lastColRead = pos;

			//Record the last read Long always
			//
			if ( m_colIsLong[pos] )
				m_lastLongRead = pos;
		}
	}

	/**
	 *	finishRow
	 *	---------
	 *
	 *	Called on each fetch to reset state and flush
	 *	last Long in row (if required)
	 */

	public void finishRow(
	)
		throws SQLException
	{
		if ( m_haveLongCols )
		{
			//If this is a long, force it to flush before we
			//get the next row
			//
			if ( m_lastColRead == m_lastLongRead )
				m_rs.flushOpenBlob();

			//Walk from lastColFetched + 1 till we hit colCount and
			//make sure all Longs are flushed.
			//
			for (int i = (m_lastColRead + 1); i <= m_colCount; i++)
			{
				// Unread Longs to the right of the last read column are flushed before the next
				// fetch.
				if ( m_colIsLong[i] == true ) m_rs.flushBlob(i);
			}

			//Done with this row, reset state
			//
			initState();
		}
	}

	/**
	 *	colIsBlob
	 *	---------
	 *
	 *	Gets the Long flag on the indicated position
	 *
	 *	@param pos Column being requested
	 */

	public boolean colIsBlob(
		int		pos
	)
	{
		// Returns false for every column when the result has no Long columns.
		if ( m_haveLongCols )
			return m_colIsLong[pos];
		else
			return false;
	}
}
