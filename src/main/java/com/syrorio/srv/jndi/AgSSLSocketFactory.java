package com.syrorio.srv.jndi;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLParams;
import com.phaos.SSL.SSLSocket;
import com.phaos.cert.TrustedCAPolicy;
import com.phaos.cert.X509;
import com.syrorio.shr.util.AgCipherSuitesSingleton;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.SocketFactory;

/**
 * SSL socket factory for outbound LDAP over SSL. It trusts the CA certificates stored in the
 * webmaster database and can also send the server certificate as a client certificate.
 */
public class AgSSLSocketFactory extends SocketFactory
{
	/**
	 * Shared instance returned by getDefault(); it sends no client certificate.
	 */
	static AgSSLSocketFactory m_sockFact = new AgSSLSocketFactory();
	SSLParams m_params;
	/**
	 * Loaded once and shared by every instance, including the subclass.
	 */
	private static short[] m_cipherSuites = null;

	private AgSSLSocketFactory()
	{
		this(false);
	}

	protected AgSSLSocketFactory(boolean bSendCert)
	{
		// Both stay true unless the config file says otherwise. Once the suites are cached, later
		// instances skip the file and keep both true.
		boolean allowSSL3 = true;
		boolean allowTLS1 = true;
		m_params = new SSLParams();
		setCertInfo(m_params, bSendCert);
		
		URL cscFile = AgSSLSocketFactory.class.getClassLoader().getResource("ciphersuitesclient.props");
		// Set the cipher suites properties
		if(null == m_cipherSuites)
		{
			try{
				AgCipherSuitesSingleton.ConfigurationFile conf = AgCipherSuitesSingleton.getConfig(cscFile);
				m_cipherSuites = conf.getCipherSuites();
				allowSSL3 = conf.allowSSL3();
				allowTLS1 = conf.allowTLS1();
			}catch(Exception e){
				System.out.println(e.getMessage());
				System.out.println("Cannot open cipher suites config file ciphersuitesclient.props for outbound LDAP over SSL connection. Using default.");
			}

			// If the file could not be read or gave no suites, the defaults are used.
			if(null == m_cipherSuites)
				m_cipherSuites = AgCipherSuitesSingleton.getDefaultCS();
		}
		m_params.setClientCipherSuites(m_cipherSuites);
		m_params.setAllowSSL3(allowSSL3);
		m_params.setAllowTLS1(allowTLS1);
	}

	private void setCertInfo(SSLParams params, boolean bSendCert)
	{
		TrustedCAPolicy pol = new TrustedCAPolicy();
		Vector caCerts = new Vector();
		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		AgConnection dbconn = null;

		// Any failure is printed and swallowed, which can leave the params without a trust policy
		// or a client certificate.
		try
		{
			dbconn = webmaster.getConnection();

			int numCAs = CertificateHelper.getCACerts(dbconn, caCerts);

			for(int i=0; i<numCAs; i++)
			{
				pol.addTrustedCA((X509) caCerts.elementAt(i));
			}

			params.setCertificateTrustPolicy(pol);

            if (bSendCert)
            {
                // Without a stored server certificate, no client certificate is sent.
                SSLCertificate servCert = CertificateHelper.getServerCert(dbconn,null);
                if (servCert != null)
                    params.setClientCert(servCert);
            }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The connection goes back to the webmaster on both success and failure.
			if(dbconn != null)
			{
				webmaster.releaseConnection(dbconn);
			}
		}
	}

	/**
	 * Create a socket and connect it to the specified host and port.
	 *
	 * @param host the server host
	 * @param port the port to use for the TLS or SS socket.
	 *
	 * @return the socket
	 *
	 * @exception java.io.IOException if an I/O error occurs
	 * @exception java.net.UnknownHostException if the host name passed in
	 *  cannot be resolved
	 */
	public Socket createSocket(String host, int port)
		throws IOException, UnknownHostException
	{
		return new SSLSocket(host, port, m_params);
	}

	/**
	 * Create a socket and connect it to the specified host and port.
	 *
	 * @param host the server host
	 * @param port the port to use for the TLS or SS socket
	 * @param clientHost the local host used for the socket
	 * @param clientPort the local port used for the socket
	 *
	 * @return the socket
	 *
	 * @exception java.io.IOException if an I/O error occurs
	 * @exception java.net.UnknownHostException if the host name passed in
	 *  cannot be resolved
	 */
	public Socket createSocket(String host, int port,
		InetAddress clientHost, int clientPort)
		throws IOException, UnknownHostException
	{
		return new SSLSocket(host, port, clientHost, clientPort, m_params);
	}

	/**
	 * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
	 */
	public Socket createSocket(InetAddress host, int port)
		throws IOException
	{
		return new SSLSocket(host, port, m_params);
	}

	/**
	 * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
	 */
	public Socket createSocket(
		InetAddress address,
		int port,
		InetAddress clientAddress,
		int clientPort)
		throws IOException
	{
		return new SSLSocket(address, port, clientAddress, clientPort, m_params);
	}

	public static SocketFactory getDefault()
	{
		return m_sockFact;
	}

}
