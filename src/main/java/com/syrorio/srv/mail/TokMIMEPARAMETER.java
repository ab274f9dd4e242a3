package com.syrorio.srv.mail;

/**
* Parameter in a list of paramters used by MIME PARMETERIZED tokens.
* c.f. TokMIMEPARAMETERIZED
*/
public class TokMIMEPARAMETER extends Tok
{
	private Tok m_attribute;
	private Tok m_value;

	/**
	 * The attribute's text becomes the lookup key, lowercased, in TokMIMEPARAMETERIZED.
	 */
	public TokMIMEPARAMETER(Tok attribute, Tok value)
	{
		m_attribute = attribute;
		m_value = value;
	}

	public Tok getAttribute()
	{
		return m_attribute;
	}
	 
	public Tok getValue()
	{
		return m_value;
	}
}
