/*
 * A command-line uploader that PUTs local class files, class bundles and resource files to a
 * server, at URLs built from a protocol, a host and server paths fixed when the class loads.
 * parseArgs fills the static settings, and main then installs a URL stream handler factory that
 * uses this class as its login callback. After that, main uploads the zip bundle, the cab bundle,
 * each runtime directory under -b and each resource entry under -r, in that order. uploadDir walks
 * directories recursively and calls uploadFile, which skips a file when a HEAD request shows the
 * server copy is at least as new, unless -f was given.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoURLConnectionEx;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.AgoUserLoginInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.StringTokenizer;

// uploads the runtime classes from the indicated directory to the
// indicated server

class UploadClasses implements AgiUserLogin
{
    /** Static data */
    static String   g_host;             // destination host name (default is localhost)
    static String   g_dir;              // classpath to upload from
    static String   g_zipfile;          // file that contains a bundle of runtime classses
    static String   g_cabfile;          // file that contains a bundle of runtime classses
    static String   g_resourcedir;      // filepath to upload from
    static String   g_protocol;         // http, file, etc
    static String   g_classesdir;       // directory files will be uploaded to
    static String   g_resourcebase;     // directory resources will be uploaded to
    static boolean  g_verbose;
    static boolean  g_force          = false; // override mod time checking

    /**
     * The -z and -c files are stored on the server under these fixed names, whatever their local
     * names are.
     */
    static final String g_zipFileName = "SilverClasses.jar";
    static final String g_cabFileName = "SilverClasses.cab";
    

    // handled in static constructor below

    static {
        g_host = "localhost";
        g_zipfile           = null;
        g_cabfile           = null;
        g_dir               = null;
        g_resourcedir       = null;
        g_protocol          = "http";
        // Both server paths come from AGC when the class loads. The class path is wrapped in
        // slashes, while "Resources/" is added straight onto the media path with no separator
        // inserted.
        g_classesdir        = "/" + AGC.getClassPath() + "/";
        g_resourcebase = "/" + AGC.getMediaPath() + "Resources/";
    }

    private UploadClasses() { }

    private static void dp(String s) { System.out.println(s); }

    private static void vdp(String s) { if (g_verbose) System.out.println(s); }

    /**
     * The extension starts at the last dot. Because idx must be above 0, a name whose only dot is
     * its first character falls through to application/octet-stream; for example, "Util/A.class"
     * gives ".class" and so text/java-class.
     */
    static String guessType(String fileName)
    {
        int idx = fileName.lastIndexOf('.');
        if (idx > 0)
        {
            String extension = fileName.substring(idx);
            if (extension.equalsIgnoreCase(".html") || extension.equalsIgnoreCase(".htm"))
                return "text/html";
            if (extension.equalsIgnoreCase(".class") || extension.equalsIgnoreCase(".zip")
                    || extension.equalsIgnoreCase(".cab"))
                return "text/java-class";
            if (extension.equalsIgnoreCase(".gif"))
                return "image/gif";
            if (extension.equalsIgnoreCase(".jpg"))
                return "image/jpeg";
            if (extension.equalsIgnoreCase(".png"))
                return "image/png";
            if (extension.equalsIgnoreCase(".txt") || extension.equalsIgnoreCase(".props"))
                return "text/plain";
        }
        return "application/octet-stream";
    }

    static String makeUrlStr( String baseDir, String file )
    {
        String url, urlTry = g_protocol + "://" + g_host + baseDir + file;
        url = urlTry.replace('\\', '/');
        vdp( "++ Setting URL to " + url );
        return url;
    }
    
    // quick and dirty parsing
    static void parseArgs( String[] args )
        {
            // The characters in "?fv" are switches without values, and those in "bcdhrz" are
            // switches that take a value.
            AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?fv", "bcdhrz");
            
            // string args
            String  str;
                    
            if (cmdline.hasSwitch('v'))
            {
                g_verbose = true;
                dp("-v=verbose on");
            }

            if (cmdline.hasSwitch('f'))
            {
                g_force = true;
                dp("-f=force on");
            }

            if (( str = cmdline.getSwitchString('b')) != null)
            {
                g_dir = str;
                dp("-b=" + g_dir);
            }

            if (( str = cmdline.getSwitchString('d')) != null)
            {
                String dirStr = str;
                // strip off leading and trailing quotes if present
                if ((dirStr.startsWith("\"") && dirStr.endsWith("\"")))
                    dirStr = dirStr.substring(1,dirStr.length() -1); 
                dp("-d=" +  dirStr);
                // -d replaces the default runtime directory list with its semicolon-separated
                // entries.
                g_runtimeDirs = getArgVector(dirStr);
            }

            if (( str = cmdline.getSwitchString('h')) != null)
            {
                g_host = str;
                dp("-h=" + g_host);
            }

            if (( str = cmdline.getSwitchString('r')) != null)
            {
                g_resourcedir = str;
                dp("-r=" + g_resourcedir);
            }               

            if ((str = cmdline.getSwitchString('z')) != null)
            {
                g_zipfile = str;
                dp("-z=" + g_zipfile);
            }
            
            if ((str = cmdline.getSwitchString('c')) != null)
            {
                g_cabfile = str;
                dp("-c=" + g_cabfile);
            }
            

            // Help is checked last, so any other switches are echoed before the usage text is
            // shown and the process exits with 1.
            if (cmdline.hasSwitch('?'))
            {
                dp("Usage : {-v||-f|-d <dir>|-h <host>}" + 
                    "\n\t-v            - verbose" +
                    "\n\t-f            - force (override mod time check)" + 
                    "\n\t-b <dir>      - use this directory as classes base" +
                    "\n\t-d <dir>;<dir>;... - restrict to uploading these class directories" +
                    "\n\t-h <host>     - destination host" +
                    "\n\t-r <dir>      - use this directory as resources base" + 
                    "\n\t-z < file>     - This file contains the zipp'ed runtime classes" + 
                    "\n-c < file>     - This file contains the cab'ed runtime classes" +
                    "\n\tt-?            - print this message\n");
                System.exit(1);
            }
        }

    /**
     * These are the default directories, relative to the -b base, that are uploaded recursively to
     * the classes path.
     */
    static String[] g_runtimeDirs =
    {
       "com/syrorio/rt/application", "com/syrorio/rt/atlas", "com/syrorio/rt/dnd",
       "com/syrorio/rts/expreval", "com/syrorio/rt/form", "com/syrorio/rt/gui",
       "com/syrorio/rt/rteditor", "com/syrorio/rt/tview", "com/syrorio/rt/util",
       "w3c/www/protocol/http"
       };
    

    /**
     * These entries are relative to the -r base, and some are single files; uploadDir uploads a
     * non-directory directly.
     */
    static String[] g_resourceDirs = 
        {
        "AgSystemIni.props", "Exprbuild", "Form", "Http", "LocalAccess",
        "RTEditor", "SqlGen", "System", "TView", "Util"
        };
        
    /**
     * Splits on semicolons and skips empty pieces, so "a;;b" gives {"a","b"}. The result is null
     * for a null string or one with no tokens.
     */
    private static String[] getArgVector( String strCmdLine )
    {
        String[] argv = null;
        if (strCmdLine != null)
        {
            StringTokenizer st = new StringTokenizer(strCmdLine, ";");
            int argc = st.countTokens();
            if (argc > 0)
            {
                argv = new String[argc];
                for (int i = 0; i < argc; i++)
                    argv[i] = st.nextToken();
            }
       }
       return argv;
    }

    /**
     * Returns true only when the upload should be skipped. -f, a non-OK status and any exception
     * all return false, so the file is uploaded. Equal timestamps count as the server copy being
     * current.
     */
    private static boolean checkFileModTime( File file, String dest )
    {
        if (g_force)
            return false;
        
        try
        {
            URL url = new URL(dest);
            AgoURLConnectionEx UC = (AgoURLConnectionEx)url.openConnection();

            // A HEAD request fetches the server's status and last-modified time without
            // downloading the file.
            UC.setInputMethod("HEAD");
            InputStream in = UC.getInputStream();
            int status = UC.getStatus(); 
            long lastMod = UC.getLastModified();

            if (in != null)
                in.close();

            if (UC.getStatus() != HttpURLConnection.HTTP_OK)
            {
                vdp( "Status " + status + " getting last mod time for file " + file + "; forcing upload");
                return false;
            }
            
            vdp("got mod time for file: " + file + " : url is " + lastMod + ", file is " + file.lastModified());
            // The upload happens only when the local file is strictly newer than the server copy.
            if (file.lastModified() > lastMod)
                return false;
            else
            {
                dp("No need to upload file " + file + "; version on server is more recent");
                return true;
            }
        }
        catch (Exception ex)
        {
            // if this fails, ugly, but force the upload    
            vdp("Exception getting last mod time for file " + file + "; forcing upload\n" + ex);
            return false;
        }
    } 

    private static void uploadFile( File file, String dest ) throws IOException
    {
        if (checkFileModTime( file, dest ))
            return;
        
        // A one-element array receives any message that the server returns with the PUT.
        String[] s = new String[1];
        FileInputStream fin = new FileInputStream(file);
        try
        {
        // The file length is cast to int for the upload call.
        int status = AgoUpload.putWithResult(
            new URL(dest), fin, s, guessType(file.toString()), (int)file.length());
        vdp( file + " -- status = " + status );
        if (null != s[0])
        {
            dp( file + " -- message : " + s[0]);
            s[0] = null;
        }
        }
        finally
        {
            // The stream is closed even when the PUT throws an exception.
            fin.close();
        }
    }
    
    /**
     * Recurses through the tree, keeping the relative path in subDirName so the URL mirrors it.
     * For example, dirName "/b", subDirName "com/x" and entry "A.class" read "/b/com/x/A.class"
     * and upload to the base plus "com/x/A.class".
     */
    private static void uploadDir( String dirName, String subDirName, String urlBaseDir ) throws IOException
    {
        File theDir = new File( dirName, subDirName );

        if (!theDir.isDirectory())
        {
            String urlStr = makeUrlStr(urlBaseDir, subDirName );
            uploadFile(theDir, urlStr);
            return;
        }

        String[] theFiles = theDir.list();
        // list returns null when the directory cannot be read, and that ends the process with
        // status 1.
        if (null == theFiles)
        {
            dp( "Error: " + theDir + " doesn't appear to be a directory!");
            System.exit(1);
        }

        for (int i = 0; i < theFiles.length; i++)
        {
            // note - using the subDirName here is deliberate.
            File nextFile = new File( subDirName, theFiles[i] );
            uploadDir(dirName, nextFile.toString(), urlBaseDir);
        }
    }

    /**
     * Answers every login request with a null username and password.
     */
    public AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog)
    {
        return new AgoUserLoginInfo(null, null);
    }
    
    public static void main(String[] args)
    {
        parseArgs(args);
        UploadClasses uc = new UploadClasses();

        dp( "++ putting to - " + g_host);

        try
        {
            // The factory class is loaded by name through AGC and used only through the interface.
            AgiURLStreamHandlerFactory factory = (AgiURLStreamHandlerFactory)
                AGC.createObjectInstanceT("com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory",
                                           "com.syrorio.rt.util.AgiURLStreamHandlerFactory");
            // set up to use http
            factory.setUserLogin(uc);
            // This must run before any upload so that every URL opened afterwards uses this
            // factory's handlers.
            AGC.setURLStreamHandlerFactory(factory);
            
            if (g_zipfile != null)
                uploadFile( new File(g_zipfile), makeUrlStr(g_classesdir, g_zipFileName));
            
            if (g_cabfile != null)
                uploadFile( new File(g_cabfile), makeUrlStr(g_classesdir, g_cabFileName));
                
            if (g_dir != null)
            {
                for (int i = 0; i < g_runtimeDirs.length; i++)
                {
                    uploadDir( g_dir, g_runtimeDirs[i], g_classesdir );
                }
            }

            if (g_resourcedir != null)
            {
                for (int i = 0; i < g_resourceDirs.length; i++ )
                {
                    uploadDir( g_resourcedir, g_resourceDirs[i], g_resourcebase );
                }
            }
        }
        catch (Exception eX)
        {
            dp("** Exception : " + eX.getMessage());
            eX.printStackTrace();
        }
        // The process exits with 0 even after an exception was caught and reported.
        System.exit(0);
    }
}
