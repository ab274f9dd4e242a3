/*
 * Collects parameter values as typed bind objects and later replays them against a prepared
 * statement. Each setValue or setNull call wraps its arguments in the matching BindVariable
 * subclass and appends it to one shared list, so nothing reaches the statement until
 * preparedBindAll runs. That method calls preparedBind on each entry in insertion order. Setting
 * the same position twice keeps both entries, so the later value is bound last. clear empties the
 * list so the helper can be reused for the next execution.
 */
package com.syrorio.jdbc.mss.odbc;

import java.io.InputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

class PvBindVariableHelper
{
	// Constants
	//
	private static final int	DONT_CARE	= -1000;

	// Variables
	//
	private ArrayList			m_bindVars = null;

	/**
	 *	Constructor
	 */

	public PvBindVariableHelper(
	)
	{
		m_bindVars = new ArrayList();
	}

	public void setValue(
		int		pos,
		int		type,
		int		value
	)
		throws SQLException
	{
		m_bindVars.add( new IntBindVariable( pos, type, value ) );
	}

	public void setValue(
		int		pos,
		long	value
	)
		throws SQLException
	{
		m_bindVars.add( new LongBindVariable( pos, value ) );
	}

	public void setValue(
		int		pos,
		float	value
	)
		throws SQLException
	{
		m_bindVars.add( new FloatBindVariable( pos, value ) );
	}

	public void setValue(
		int		pos,
		double	value
	)
		throws SQLException
	{
		m_bindVars.add( new DoubleBindVariable( pos, value ) );
	}

	public void setValue(
		int		pos,
		int		type,
		int		scale,
		String	value
	)
		throws SQLException
	{
		m_bindVars.add( new StringBindVariable( pos, type, scale, value ) );
	}

	public void setValue(
		int			pos,
		int			type,
		byte[]		value
	)
		throws SQLException
	{
		m_bindVars.add( new BytesBindVariable( pos, type, value ) );
	}

	public void setValue(
		int			pos,
		Date		value
	)
		throws SQLException
	{
		m_bindVars.add( new DateBindVariable( pos, value ) );
	}

	public void setValue(
		int			pos,
		Time		value
	)
		throws SQLException
	{
		m_bindVars.add( new TimeBindVariable( pos, value ) );
	}

	public void setValue(
		int			pos,
		Timestamp	value
	)
		throws SQLException
	{
		m_bindVars.add( new TimestampBindVariable( pos, value ) );
	}

	public void setNull(
		int			pos,
		int			type
	)
		throws SQLException
	{
		m_bindVars.add( new NullBindVariable( pos, type ) );
	}

	public void setValue(
		int				pos,
		InputStream		is,
		int				len,
		int				dataType,
		int				streamType
	)
		throws SQLException
	{
		m_bindVars.add ( new StreamBindVariable( pos, is, len, dataType, streamType ) );
	}

	public void preparedBindAll(
		AgOdbcPreparedStatement		pstmt
	)
		throws SQLException
	{
		BindVariable	bv = null;
        int size = 0;

        // The constructor always creates the list, so in practice an empty list makes the loop
        // bind nothing and the method returns normally.
        if ( null == m_bindVars )
        {
            return;
        }

        size = m_bindVars.size();

		for (int i = 0; i < size; i++)
		{
			// The raw list holds Objects, so each entry is cast back; every entry this class adds
			// is a BindVariable subclass.
			bv = (BindVariable)(m_bindVars.get(i));
			bv.preparedBind( pstmt );
        }
	}

	public void clear(
	)
	{
		m_bindVars.clear();
	}
}
