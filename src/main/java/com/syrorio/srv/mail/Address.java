package com.syrorio.srv.mail;

/**
 * This class represents an email address.
 *
 * @see		com.syrorio.srv.mail.AgoMailAddressMailbox
 */
class Address extends AgoMailAddressMailbox
{
	/**
	 * Header and envelope membership are independent flags, so an address may be in either, both
	 * or neither; both are fixed at construction.
	 */
	private boolean m_inheader;
	private boolean m_inenvelope;

	/**
	 * Constructor.
	 *
	 * @param name The property describing the address
	 * @param address The address
	 * @param charset The character set
	 * @param inheader Denotes if the address is in the header
	 * @param inenvelope Denotes if the address is in the envelope
	 */
	 public Address(String name, String address, String charset, boolean inheader, boolean inenvelope)
	 {
		 super(name, address, charset);
		 m_inheader   = inheader;
		 m_inenvelope = inenvelope;
	 }// end Address constructor//

	/**
	 * Returns if the address is in the header
	 *
	 * @return The flag indicating if the address is in the header
	 */
	public boolean inHeader()
	{
		return m_inheader;
	}// end inHeader//

	/**
	 * Returns if the address is in the envelope
	 *
	 * @return The flag indicating if the address is in the envelope
	 */
	public boolean inEnvelope()
	{
		return m_inenvelope;
	}// end inEnvelope//

}// end Address//
