/*
 * Stand-in for the ORB's singleton (the maker's ORB is not rebuilt here), with the members this
 * project's code calls: the one SecurityCurrent of the process, the ORB (GlassFish's, through
 * AgoOrbStandIn), the ORB's start with a transient name service, cipher suites by id and the
 * custom policy controller.
 */
package com.syrorio.orb.util;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CipherSuite;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

import java.util.Properties;

import org.omg.CORBA.ORB;

public class AgoOrbSingleton
{
    private static final AgoOrbSingleton g_singleton = new AgoOrbSingleton();

    private final SecurityCurrent m_securityCurrent = new SecurityCurrent();
    private ORB m_orb = null;
    private boolean m_started = false;
    private final AgoCustomPolicyController m_policyController = new AgoCustomPolicyController();

    public static AgoOrbSingleton getOrbSingleton()
    {
        return g_singleton;
    }

    public SecurityCurrent getSecurityCurrent()
    {
        return m_securityCurrent;
    }

    /** The ORB of the process: the one startOrb started, else one made on first use that serves no name service. */
    public synchronized ORB getOrb()
    {
        if (m_orb == null)
            m_orb = ORB.init(new String[0], orbProperties());
        return m_orb;
    }

    /**
     * Starts the ORB of the process with a transient name service on port, reached as
     * corbaname:iiop:host:port, and returns it. The process has one: a second call returns the
     * ORB the first started.
     */
    public synchronized ORB startOrb(String host, int port)
    {
        if (!m_started)
        {
            Properties props = orbProperties();
            props.put("org.omg.CORBA.ORBInitialHost", host);
            props.put("org.omg.CORBA.ORBInitialPort", String.valueOf(port));
            props.put("com.sun.corba.ee.POA.ORBPersistentServerPort", String.valueOf(port));
            props.put("com.sun.corba.ee.ORBServerHost", host);
            m_orb = ORB.init(new String[0], props);
            new TransientNameService((com.sun.corba.ee.spi.orb.ORB) m_orb);
            m_started = true;
        }
        return m_orb;
    }

    private static Properties orbProperties()
    {
        // The ORB describes itself to its management library (gmbal), which refuses the type
        // variables of several bounds that Java 17's classes have unless told to take the first.
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", AgoOrbStandIn.class.getName());
        return props;
    }

    public CipherSuite[] buildCipherSuites(int[] ids)
    {
        CipherSuite[] suites = new CipherSuite[ids.length];
        for (int i = 0; i < ids.length; i++)
            suites[i] = new CipherSuite(ids[i]);
        return suites;
    }

    public AgoCustomPolicyController getCustomPolicyController()
    {
        return m_policyController;
    }
}
