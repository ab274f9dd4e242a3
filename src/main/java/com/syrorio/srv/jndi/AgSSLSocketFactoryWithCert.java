/*
 * The same socket factory as its parent, but it sends the server's certificate as the client
 * certificate when one is found.
 */
package com.syrorio.srv.jndi;

import javax.net.SocketFactory;

public class AgSSLSocketFactoryWithCert extends AgSSLSocketFactory
{
	static AgSSLSocketFactory m_sockFactWithCert = new AgSSLSocketFactoryWithCert();

	private AgSSLSocketFactoryWithCert()
	{
		super(true);
	}

	public static SocketFactory getDefault()
	{
		return m_sockFactWithCert;
	}

}
