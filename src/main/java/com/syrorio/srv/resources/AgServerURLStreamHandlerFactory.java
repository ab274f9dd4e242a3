package com.syrorio.srv.resources;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLCertificateVerifier;
import com.phaos.SSL.SSLParams;
import com.phaos.cert.TrustedCAPolicy;
import com.phaos.cert.X509;
import com.phaos.https.HttpsURLStreamHandler;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoClientPKCS12Info;
import com.syrorio.shr.util.AgCipherSuitesSingleton;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * This class creates stream handlers for various external URL protocols.  Currently, it produces 
 * handlers for webbase, an internal producer to allow a page to produce inline output of static content
 * as part of the page in which it is inlined, and https, for secure https connections from SilverStream
 * to other entities via the API.
 */
public class AgServerURLStreamHandlerFactory implements URLStreamHandlerFactory
{

    /** JAR file containing default CA certificates */
    private static final String ROOT_CA_JAR = "agrootca.jar";
    
	/** System prop that disables HTTPS server cert checking */
	private static final String NOCACHECK_PROP = "sssw.ssl.nocacheck";

	/*
	 * the cipher suites for outbound HTTPS connections
	 */
	private static short[] m_cipherSuites = null;

	/*
	 * whether the SSL 3.0 protocol is allowed
	 */
	private static boolean m_allowSSL3 = true;

	/*
	 * whether the TLS 1.0 protocol is allowed
	 */
	private static boolean m_allowTLS1 = true;

    public URLStreamHandler createURLStreamHandler(String protocol)
    {
		if(protocol.equals("webbase")) 
			return new AgFileURLStreamHandler();

		if(protocol.equals("https"))
		{
			//
			// cipher suites are read once from ciphersuitesclient.props
			//
			if (null == m_cipherSuites )
			{
				try
				{
					final URL csFile = ((selfClass == null? selfClass = classForName("com.syrorio.srv.resources.AgServerURLStreamHandlerFactory") : selfClass)).getClassLoader().getResource("ciphersuitesclient.props");
					AgCipherSuitesSingleton.ConfigurationFile conf =  AgCipherSuitesSingleton.getConfig(csFile);
					m_cipherSuites = conf.getCipherSuites();
					m_allowSSL3 = conf.allowSSL3();
					m_allowTLS1 = conf.allowTLS1();
		        }
		        catch(Exception e)
		        {
		        	System.out.println(e.getMessage());
		            System.out.println("Cannot open cipher suites config file ciphersuitesclient.props for outbound HTTPS connection. Using default.");
		        }
	
				// if cipher suites were not set by valid ciphersuitesclient.props, default is used.
	        	if ( null == m_cipherSuites )
	        		m_cipherSuites = AgCipherSuitesSingleton.getDefaultCS();
			}
			SSLParams sslParams = new SSLParams();
			sslParams.setClientCipherSuites(m_cipherSuites);
			sslParams.setAllowSSL3(m_allowSSL3);
			sslParams.setAllowTLS1(m_allowTLS1);
			sslParams.setDebug(false);
			sslParams.setResumableSessions(true);
			if ( System.getProperty(NOCACHECK_PROP) != null )
			    sslParams.setCertVerifier(new SSLCertificateVerifier(false));
			else
			    loadCACerts(sslParams);
			
			AgoClientPKCS12Info pkcs12info = AgoClientPKCS12Info.getClientPKCS12Info();

			SSLCertificate cert = pkcs12info.getSSLCert();

			// set only if a client certificate is available
			if ( cert != null ) { sslParams.setClientCert(cert); }

			return new HttpsURLStreamHandler(sslParams,null,-1);
			
		}
		
		return null;
    }

    private void loadCACerts(SSLParams params)
    {
        JarFile jar = null;
        TrustedCAPolicy pol = new TrustedCAPolicy();

        try
        {
            String path = AGC.getCommonLibraryPath(ROOT_CA_JAR);
            jar = new JarFile(path);
        }
        catch (Exception ex)
        {
        	//
        	// a missing jar is not an error; no CA policy is set then
        	//
        }

        if (jar != null)
        {
	        try {
	        Enumeration e = jar.entries();
	        while (e.hasMoreElements()) {
	            JarEntry ent = (JarEntry)e.nextElement();
	            if (!ent.getName().startsWith("META-INF/")) {
	                try {
	                    InputStream is = jar.getInputStream(ent);
	                    try {
	                        X509 cert = new X509(is);
	                        pol.addTrustedCA(cert);
	                    } finally {
	                        is.close();
	                    }
	                } catch (IOException ex) {
	                    ex.printStackTrace();
	                    // an entry that is not a certificate is skipped
	                } 
	            } 
	        }
	        pol.setRequireCAFlag(false);
	        params.setCertificateTrustPolicy(pol);
	        } finally {
	            try {
	                jar.close();
	            } catch (IOException ex) {
	                // nothing more to release
	            }
	        }
        }
    }
	
    static Class selfClass;

    /**
     * Get a java Class based on a given name. This is a wrapper around Class.forName(), 
     * but the Class.forName() throws a checked ClassNotFoundException which we convert 
     * to a NoClassDefFoundError.
     *
     * @param   className
     *          The name of the class for which to return the Java Class.
     * @return  The Java Class for the given className.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // error if an attempt is made to use a class that doesn't exist
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
