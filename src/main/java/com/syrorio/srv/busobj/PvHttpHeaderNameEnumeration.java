package com.syrorio.srv.busobj;

import com.syrorio.shr.http.HeaderDescription;

import java.util.Enumeration;

/**
 * Enumeration of HTTP Header names.
 */
public class PvHttpHeaderNameEnumeration implements Enumeration
{
	/**
	 * Every element must be a HeaderDescription, otherwise nextElement fails its cast.
	 */
	private Enumeration m_descs;
    
	// ------ Constructors ----------------------------------------------------

	/**
	 *
	 * @param descs	the enumeration of HeaderDescriptions
	 */
	public PvHttpHeaderNameEnumeration( Enumeration descs )
	{
		m_descs = descs;		
	}

	// ------ Enumeration interface implementation ----------------------------

	/**
 	* Tests if this enumeration contains more elements.
 	*
 	* @return  <code>true</code> if and only if this enumeration object 
 	*           contains at least one more element to provide;
 	*          <code>false</code> otherwise.
 	*/
 	public boolean hasMoreElements() 
 	{
 		return m_descs.hasMoreElements();
 	}

	/**
 	* Returns the next element of this enumeration as a String.
 	*
 	* @return     the next element of this enumeration as a String.
 	*/
 	public Object nextElement()
 	{
 		// Only the header name is returned. The description object is not exposed to the caller.
 		HeaderDescription desc = (HeaderDescription)m_descs.nextElement();
 		return desc.getName();
 	}


}
