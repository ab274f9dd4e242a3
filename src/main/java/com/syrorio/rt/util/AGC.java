package com.syrorio.rt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Locale;
import java.util.Properties;

/**
 * The application's settings. The application root is the folder named by the system property
 * com.syrorio.ApplicationRoot, else the working folder. The settings file is syrorio.ini under the
 * root, in the properties form (key=value a line); getStringFromIni answers the caller's default
 * for a key it lacks, and the one-argument form the usual default of the setting (null where it
 * has none). The locations of the server's own resources are such settings.
 */
public class AGC
{
    public static final String ROOT_PROPERTY = "com.syrorio.ApplicationRoot";
    public static final String INI_FILE = "syrorio.ini";

    private static final String OS = System.getProperty("os.name", "").toLowerCase();

    public static final boolean isOS_AnyWindows = OS.startsWith("windows");
    public static final boolean isOS_AnyWindowsServer = isOS_AnyWindows && OS.indexOf("server") >= 0;
    public static final boolean isOS_SunSolaris = OS.startsWith("sunos") || OS.startsWith("solaris");
    public static final boolean isOS_AnyUNIX = !isOS_AnyWindows;
    /** True on Microsoft's own virtual machine. */
    public static final boolean isMSVM = System.getProperty("java.vendor", "").startsWith("Microsoft");

    private static Properties g_ini;
    private static final Properties g_defaults = new Properties();
    static
    {
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.Classes", "SilverStream/Classes");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.Jars", "SilverStream/Classes/Jars/");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.JarObjects", "SilverStream/Objectstore/Jars/");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.Entities", "SilverStream/Meta/Entities/");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.Media", "SilverStream/Objectstore/");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.Pages", "SilverStream/Pages/");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.InvokedAgents", "SilverStream/Meta/Agents/Types/");
        g_defaults.setProperty("com.syrorio.srv.ambry.Location.Agents", "SilverStream/Meta/Agents/Types/");
    }
    private static File g_iniFile;
    private static long g_iniStamp;

    /**
     * Sets the application up for a program started from a main: the settings are read afresh on
     * next use. The arguments are the program's own and are not looked at here.
     */
    public static synchronized void initFromApplication(Object applet, Object frame, String[] args)
    {
        g_ini = null;
    }

    public static File getApplicationRoot()
    {
        String root = System.getProperty(ROOT_PROPERTY);
        if (root == null || root.length() == 0)
            root = System.getProperty("user.dir");
        return new File(root).getAbsoluteFile();
    }

    /**
     * The value of key in the settings file, else the setting's usual default, else null.
     */
    public static String getStringFromIni(String key)
    {
        return getStringFromIni(key, g_defaults.getProperty(key));
    }

    public static synchronized String getStringFromIni(String key, String defaultValue)
    {
        File f = new File(getApplicationRoot(), INI_FILE);
        if (g_ini == null || !f.equals(g_iniFile) || f.lastModified() != g_iniStamp) {
            Properties p = new Properties();
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    p.load(in);
                }
                catch (IOException e) {
                    printStackTrace(e);
                }
            }
            g_ini = p;
            g_iniFile = f;
            g_iniStamp = f.lastModified();
        }
        String value = g_ini.getProperty(key);
        return (value != null) ? value.trim() : defaultValue;
    }

    public static void printStackTrace(Throwable e)
    {
        e.printStackTrace();
    }

    // Locations in a database's resource tree.

    public static String getClassPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Classes");
    }

    public static String getJarsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Jars");
    }

    public static String getJarObjectsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.JarObjects");
    }

    public static String getEntitiesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Entities");
    }

    public static String getMediaPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Media");
    }

    public static String getDynamicPagesPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.Pages");
    }

    public static String getInvokedAgentsPath()
    {
        return getStringFromIni("com.syrorio.srv.ambry.Location.InvokedAgents");
    }

    // Files and folders under the application root.

    public static String getResourcesPath(String name)
    {
        return new File(new File(getApplicationRoot(), "Resources"), name).getPath();
    }

    public static String getCommonLibraryPath(String name)
    {
        return new File(new File(getApplicationRoot(), "lib"), name).getPath();
    }

    public static String getExecutablePath(String name)
    {
        return new File(new File(getApplicationRoot(), "bin"), name).getPath();
    }

    public static String getCloudscapePath()
    {
        return new File(getApplicationRoot(), "Cloudscape").getPath();
    }

    public static String getTempDirectory()
    {
        return getStringFromIni("com.syrorio.TempDirectory", System.getProperty("java.io.tmpdir"));
    }

    /**
     * The file: URL of f, or null when none can be made.
     */
    public static URL buildUrlFromFile(File f)
    {
        try {
            return f.getAbsoluteFile().toURI().toURL();
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The URL of relative resolved against base. A malformed result is an application error.
     */
    public static URL buildRelativeUrl(URL base, String relative)
    {
        try {
            return new URL(base, relative);
        }
        catch (MalformedURLException e) {
            throw new AgoApplicationException(e, e.getMessage());
        }
    }

    /**
     * The locale of an HTTP language tag such as "en", "en-US" or "fr_CA".
     */
    public static Locale dialectToLocale(String dialect)
    {
        String[] parts = dialect.trim().split("[-_]", 3);
        if (parts.length == 1)
            return new Locale(parts[0]);
        return (parts.length == 2) ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * Makes factory the handler of all URL streams of this program; it can be set once only.
     */
    public static void setURLStreamHandlerFactory(URLStreamHandlerFactory factory)
    {
        URL.setURLStreamHandlerFactory(factory);
    }

    /**
     * Makes an object of class className, which must be of type typeName.
     */
    public static Object createObjectInstanceT(String className, String typeName) throws Exception
    {
        Class c = Class.forName(className);
        if (!Class.forName(typeName).isAssignableFrom(c))
            throw new ClassCastException(className + " is not a " + typeName);
        return c.getDeclaredConstructor().newInstance();
    }
}
