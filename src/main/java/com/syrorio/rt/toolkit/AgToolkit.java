package com.syrorio.rt.toolkit;

import com.syrorio.rt.util.AGC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;

/**
 * Stand-in for the platform toolkit's registry (the Windows registry on the original platform):
 * the keys and values live in one properties file, registry.properties under the application
 * root, or the file named by the system property com.syrorio.registry. A value is stored under
 * "root\key\name"; binary values are kept in base64.
 */
public class AgToolkit
{
    public static final String FILE_PROPERTY = "com.syrorio.registry";

    private static final String s_BINARY = "bin:";
    private static final String s_TEXT = "txt:";

    private static final AgToolkit s_toolkit = new AgToolkit();

    public static AgToolkit getToolkit()
    {
        return s_toolkit;
    }

    private static File getFile()
    {
        String name = System.getProperty(FILE_PROPERTY);
        return (null != name) ? new File(name) : new File(AGC.getApplicationRoot(), "registry.properties");
    }

    /**
     * Opens the key under the root key (1 classes, 2 local machine, 3 current user). access 1
     * reads; 2 also writes, and the key is made when missing.
     */
    public AgiRegKey openRegKey(String key, int root, int access) throws IOException
    {
        return new RegKey(root + "\\" + key, access >= 2);
    }

    private static synchronized Properties load() throws IOException
    {
        Properties props = new Properties();
        File f = getFile();
        if (f.isFile()) {
            InputStream in = new FileInputStream(f);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        return props;
    }

    private static synchronized void store(Properties values) throws IOException
    {
        Properties props = load();
        props.putAll(values);
        File f = getFile();
        if (null != f.getParentFile())
            f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        try {
            props.store(out, "registry");
        } finally {
            out.close();
        }
    }

    private static class RegKey implements AgiRegKey
    {
        private final String m_path;
        private final boolean m_writable;
        private final Properties m_values;
        private final Properties m_changed = new Properties();

        RegKey(String path, boolean writable) throws IOException
        {
            m_path = path;
            m_writable = writable;
            m_values = load();
        }

        private String valueKey(String name)
        {
            return m_path + "\\" + ((null == name) ? "" : name);
        }

        public String getStringValue(String name)
        {
            String v = m_values.getProperty(valueKey(name));
            if (null == v)
                return null;
            return v.startsWith(s_BINARY) ? new String(Base64.getDecoder().decode(v.substring(s_BINARY.length())))
                                          : v.substring(s_TEXT.length());
        }

        public byte[] getBinaryValue(String name)
        {
            String v = m_values.getProperty(valueKey(name));
            if (null == v)
                return null;
            return v.startsWith(s_BINARY) ? Base64.getDecoder().decode(v.substring(s_BINARY.length()))
                                          : v.substring(s_TEXT.length()).getBytes();
        }

        public void setValue(String name, String value)
        {
            put(name, s_TEXT + value);
        }

        public void setValue(String name, byte[] value)
        {
            put(name, s_BINARY + Base64.getEncoder().encodeToString(value));
        }

        private void put(String name, String stored)
        {
            if (!m_writable)
                throw new IllegalStateException("Registry key opened for reading: " + m_path);
            m_values.setProperty(valueKey(name), stored);
            m_changed.setProperty(valueKey(name), stored);
        }

        public void close()
        {
            if (m_changed.isEmpty())
                return;
            try {
                store(m_changed);
            } catch (IOException x) {
                throw new IllegalStateException("Cannot write the registry " + getFile() + ": " + x.getMessage());
            }
            m_changed.clear();
        }
    }
}
