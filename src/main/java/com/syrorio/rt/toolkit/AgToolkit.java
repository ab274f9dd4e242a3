package com.syrorio.rt.toolkit;

import com.syrorio.rt.util.AGC;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * STAND-IN for the platform toolkit. On the original platform its registry keys are the Windows
 * registry; here the registry is the plain file registry.properties under the application root
 * (AGC.getApplicationRoot()), one value a line:
 * <pre>  ROOT\key\path\valueName=text          (a binary value is written hex:0a1b...)</pre>
 * ROOT is the root key's number (2 the machine's keys, 3 the user's); an unnamed value has an
 * empty name. A key exists once a value was set in it.
 */
public class AgToolkit
{
    public static final int ROOT_MACHINE = 2;
    public static final int ROOT_USER = 3;
    public static final int OPEN_READ = 1;
    public static final int OPEN_WRITE = 2;
    public static final String REGISTRY_FILE = "registry.properties";
    private static final String HEX = "hex:";

    private static final AgToolkit g_toolkit = new AgToolkit();

    public static AgToolkit getToolkit()
    {
        return g_toolkit;
    }

    /**
     * Opens key path under root key rootKey, to read (OPEN_READ) or to read and write
     * (OPEN_WRITE, which makes the key when it is new).
     * @throws FileNotFoundException when a key opened to read does not exist
     */
    public AgiRegKey openRegKey(String path, int rootKey, int mode) throws IOException
    {
        final String prefix = rootKey + "\\" + path + "\\";
        final Properties all = load();
        if (mode != OPEN_WRITE && !hasKey(all, prefix))
            throw new FileNotFoundException("registry key " + rootKey + "\\" + path);
        return new AgiRegKey() {
            private boolean m_changed;

            public String getStringValue(String name)
            {
                String v = all.getProperty(prefix + (name == null ? "" : name));
                return (v != null && v.startsWith(HEX)) ? new String(fromHex(v)) : v;
            }

            public byte[] getBinaryValue(String name)
            {
                String v = all.getProperty(prefix + (name == null ? "" : name));
                return (v == null) ? null : v.startsWith(HEX) ? fromHex(v) : v.getBytes();
            }

            public void setValue(String name, String value)
            {
                all.setProperty(prefix + (name == null ? "" : name), value);
                m_changed = true;
            }

            public void setValue(String name, byte[] value)
            {
                StringBuffer sb = new StringBuffer(HEX);
                for (int i = 0; i < value.length; i++)
                    sb.append(Character.forDigit((value[i] >> 4) & 0xf, 16)).append(Character.forDigit(value[i] & 0xf, 16));
                setValue(name, sb.toString());
            }

            public void close() throws IOException
            {
                if (m_changed)
                    store(all, prefix);
                m_changed = false;
            }
        };
    }

    private static boolean hasKey(Properties all, String prefix)
    {
        for (Object k : all.keySet())
            if (((String)k).startsWith(prefix))
                return true;
        return false;
    }

    private static byte[] fromHex(String v)
    {
        byte[] b = new byte[(v.length() - HEX.length()) / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(v.substring(HEX.length() + 2 * i, HEX.length() + 2 * i + 2), 16);
        return b;
    }

    private static File file()
    {
        return new File(AGC.getApplicationRoot(), REGISTRY_FILE);
    }

    private static synchronized Properties load() throws IOException
    {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    private static boolean inKey(Object k, String prefix)
    {
        String s = (String)k;
        return s.startsWith(prefix) && s.indexOf('\\', prefix.length()) < 0;
    }

    /** Writes the values of the key prefix of changed over those in the file now. */
    private static synchronized void store(Properties changed, String prefix) throws IOException
    {
        Properties p = load();
        for (Object k : p.keySet().toArray())
            if (inKey(k, prefix))
                p.remove(k);
        for (Object k : changed.keySet())
            if (inKey(k, prefix))
                p.put(k, changed.get(k));
        try (OutputStream out = new FileOutputStream(file())) {
            p.store(out, "Registry stand-in (see com.syrorio.rt.toolkit.AgToolkit)");
        }
    }
}
