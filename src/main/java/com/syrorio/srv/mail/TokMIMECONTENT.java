package com.syrorio.srv.mail;

/**
* Has a major type and subtype
* Also a list of parameters
*/
public class TokMIMECONTENT extends TokMIMEPARAMETERIZED
{
	private Tok m_type;
	private Tok m_subtype;

	public TokMIMECONTENT(Tok type, Tok subtype)
	{
		m_type = type;
		m_subtype = subtype;
	}

	public Tok getType()
	{
		return m_type;
	}
	 
	public Tok getSubtype()
	{
		return m_subtype;
	}

	/**
	 * Type "text" and subtype "plain" give "text/plain". Both must be set.
	 */
	public String getTypeSubtypeString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(m_type.toString());
		buffer.append("/");
		buffer.append(m_subtype.toString());

		return buffer.toString();
	}
}
