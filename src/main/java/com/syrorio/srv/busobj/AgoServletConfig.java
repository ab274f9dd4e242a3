/*
 * Holds a servlet's name, its context and optional init parameters, given as a flat array of
 * alternating names and values, and answers the ServletConfig queries from them. With no parameter
 * array, every parameter lookup returns null and the name enumeration is empty.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgoEmptyEnumeration;
import com.syrorio.rt.util.AgoIteratorEnumeration;

import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

///////////////////////////////////////////////////////////////////////////////
// CLASS AgoServletConfig IMPLEMENTATION
///////////////////////////////////////////////////////////////////////////////

public class AgoServletConfig implements ServletConfig
{
	
	///////////////////////////////////////////////////////////////////////////////
    // MEMBER VARIABLES
    ///////////////////////////////////////////////////////////////////////////////
	
	protected String m_name = null;
	protected ServletContext m_context = null;
	/**
	 * Null when the constructor got no parameter array; both parameter accessors check for that
	 * instead of relying on an empty map.
	 */
	protected HashMap m_params = null;
	

    ///////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////////////////////////

	public AgoServletConfig( String in_name, ServletContext in_context )
	{
		// Delegates with a null parameter array, so this config has no init parameters at all.
		this( in_name, in_context, null );
	}

    public AgoServletConfig( String in_name, ServletContext in_context, String params[] )
    {
    	m_name = in_name;
    	m_context = in_context;
    	if( params == null )
    	{
    		m_params = null;
    	}
    	else
    	{
    		//params holds name/value pairs
    		m_params = new HashMap( params.length * 2 );
    		// Steps by two: {"a","1","b","2"} stores a->1 and b->2. A repeated name keeps its
    		// later value, and an odd-length array throws ArrayIndexOutOfBoundsException on the
    		// last pass.
    		for( int i = 0 ; i < params.length ; i+=2 )
    		{
    			m_params.put( params[i+0], params[i+1] );
    		}
    	}
    }

    
    ///////////////////////////////////////////////////////////////////////////////
    // METHODS - AGOSERVLETCONFIG IMPLEMENTATION
    ///////////////////////////////////////////////////////////////////////////////
    
    public String getInitParameter( String name )
    {
    	if( m_params == null ) return null;
    	return (String)m_params.get( name );
    }
    
    public Enumeration getInitParameterNames()
    {
    	// Names come back in HashMap key order, not the order they were given in.
    	if( m_params == null )
    		return new AgoEmptyEnumeration();
    	else
    		return new AgoIteratorEnumeration( m_params.keySet().iterator() );
    }

    public String getServletName()
    {
        return m_name;
    }
    
    public ServletContext getServletContext()
    {
        return m_context;
    }

}
///////////////////////////////////////////////////////////////////////////////
// END CLASS AgoServletConfig IMPLEMENTATION
///////////////////////////////////////////////////////////////////////////////
