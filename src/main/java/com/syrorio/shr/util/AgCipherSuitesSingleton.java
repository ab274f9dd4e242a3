package com.syrorio.shr.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The SSL cipher suites the server knows, by their TLS code: those the Java runtime supports, the
 * ones it enables by default, with their names, descriptions and key types (RSA or DSA
 * certificates).
 */
public class AgCipherSuitesSingleton
{
    private static final Object[][] g_suites = {
        {new Short((short) 0x002F), "TLS_RSA_WITH_AES_128_CBC_SHA"},
        {new Short((short) 0x0035), "TLS_RSA_WITH_AES_256_CBC_SHA"},
        {new Short((short) 0x003C), "TLS_RSA_WITH_AES_128_CBC_SHA256"},
        {new Short((short) 0x003D), "TLS_RSA_WITH_AES_256_CBC_SHA256"},
        {new Short((short) 0x009C), "TLS_RSA_WITH_AES_128_GCM_SHA256"},
        {new Short((short) 0x009D), "TLS_RSA_WITH_AES_256_GCM_SHA384"},
        {new Short((short) 0x0033), "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"},
        {new Short((short) 0x0039), "TLS_DHE_RSA_WITH_AES_256_CBC_SHA"},
        {new Short((short) 0x009E), "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256"},
        {new Short((short) 0x009F), "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"},
        {new Short((short) 0xC013), "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA"},
        {new Short((short) 0xC014), "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"},
        {new Short((short) 0xC02F), "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"},
        {new Short((short) 0xC030), "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"},
        {new Short((short) 0x0032), "TLS_DHE_DSS_WITH_AES_128_CBC_SHA"},
        {new Short((short) 0x0038), "TLS_DHE_DSS_WITH_AES_256_CBC_SHA"},
        {new Short((short) 0x00A2), "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256"},
        {new Short((short) 0x00A3), "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384"},
    };

    private static AgCipherSuitesSingleton g_instance = null;

    public static synchronized AgCipherSuitesSingleton getCipherSuitesSingleton()
    {
        if (g_instance == null)
            g_instance = new AgCipherSuitesSingleton();
        return g_instance;
    }

    /** The known suites the Java runtime supports. */
    public static short[] getSupportedCS()
    {
        return select(((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getSupportedCipherSuites());
    }

    /** The known suites the Java runtime enables unless told otherwise. */
    public static short[] getDefaultCS()
    {
        return select(((SSLServerSocketFactory) SSLServerSocketFactory.getDefault()).getDefaultCipherSuites());
    }

    /** The suites the ORB's secure connections offer: the default ones. */
    public static short[] getCORBACipherSuites()
    {
        return getDefaultCS();
    }

    /** A suite authenticated by an RSA certificate. */
    public static boolean isRSA(short code)
    {
        String name = name(code);
        return name != null && (name.startsWith("TLS_RSA_") || name.indexOf("_RSA_WITH_") > 0);
    }

    /** A suite authenticated by a DSA certificate. */
    public static boolean isDSA(short code)
    {
        String name = name(code);
        return name != null && name.indexOf("_DSS_") > 0;
    }

    public String getCipherSuiteName(short code)
    {
        String name = name(code);
        return (name == null) ? "0x" + Integer.toHexString(code & 0xFFFF) : name;
    }

    /** "key exchange / cipher / MAC" from the suite's name. */
    public String getCipherSuiteDesc(short code)
    {
        String name = name(code);
        if (name == null)
            return getCipherSuiteName(code);
        int with = name.indexOf("_WITH_");
        String cipher = name.substring(with + 6);
        int mac = cipher.lastIndexOf('_');
        return name.substring(4, with).replace('_', ' ') + " / " + cipher.substring(0, mac).replace('_', ' ')
            + " / " + cipher.substring(mac + 1);
    }

    /**
     * Reads the settings of outbound SSL connections from url, a properties file: "ciphersuites",
     * the TLS codes of the suites offered separated by '|' (decimal, or hex with 0x), and
     * "allowSSL3" and "allowTLS1" (true unless set false).
     */
    public static ConfigurationFile getConfig(URL url) throws IOException
    {
        if (url == null)
            throw new IOException("No cipher suites configuration file");
        Properties props = new Properties();
        try (InputStream in = url.openStream())
        {
            props.load(in);
        }
        return new ConfigurationFile(props);
    }

    /** The settings getConfig reads. */
    public static class ConfigurationFile
    {
        private final Properties m_props;

        ConfigurationFile(Properties props)
        {
            m_props = props;
        }

        /** The suites' codes; null when none is given. */
        public short[] getCipherSuites() throws IOException
        {
            String list = m_props.getProperty("ciphersuites", "").trim();
            if (list.length() == 0)
                return null;
            String[] codes = list.split("\\|");
            short[] suites = new short[codes.length];
            try
            {
                for (int i = 0; i < codes.length; i++)
                    suites[i] = Integer.decode(codes[i].trim()).shortValue();
            }
            catch (NumberFormatException e)
            {
                throw new IOException("Bad cipher suite code: " + e.getMessage());
            }
            return suites;
        }

        public boolean allowSSL3()
        {
            return !"false".equalsIgnoreCase(m_props.getProperty("allowSSL3", "true").trim());
        }

        public boolean allowTLS1()
        {
            return !"false".equalsIgnoreCase(m_props.getProperty("allowTLS1", "true").trim());
        }
    }

    private static String name(short code)
    {
        for (int i = 0; i < g_suites.length; i++)
        {
            if (((Short) g_suites[i][0]).shortValue() == code)
                return (String) g_suites[i][1];
        }
        return null;
    }

    private static short[] select(String[] names)
    {
        List list = Arrays.asList(names);
        short[] codes = new short[g_suites.length];
        int n = 0;
        for (int i = 0; i < g_suites.length; i++)
        {
            if (list.contains(g_suites[i][1]))
                codes[n++] = ((Short) g_suites[i][0]).shortValue();
        }
        return Arrays.copyOf(codes, n);
    }
}
