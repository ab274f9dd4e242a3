package com.syrorio.srv.mail;

/**
* Has a disposition
* Also a list of parameters
*/
public class TokMIMEDISPOSITION extends TokMIMEPARAMETERIZED
{
	private Tok m_disposition;

	/**
	 * Holds the disposition token; parameters come from the base class.
	 */
	public TokMIMEDISPOSITION(Tok disposition)
	{
		m_disposition = disposition;
	}

	public Tok getDisposition()
	{
		return m_disposition;
	}
}
