/*
 * Checks a database's setup from the command line. Switches, optionally preceded by a properties
 * file, fill the static settings inherited from AgDBBase. main then builds a dbEnv from them,
 * connects through init, and runs checkInfo followed by checkRootResource, closing the connection
 * in a finally block once init has succeeded. Every problem goes through checkFailed, which throws
 * a RuntimeException; main catches any exception and prints a failure line instead of the pass
 * message.
 */
package com.syrorio.tools.db;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resources.AttributeHolder;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

//=========================================================

public class AgCheckDBSetup extends AgDBBase
{
    
    //=================================================================
    // Constructor(s)

    public AgCheckDBSetup(String dbname, boolean verbose)
    {
        super(dbname, verbose);
    }

    //=================================================================
    // Private Methods

    void checkFailed(String xmsg)
    {
        // The message is printed only in verbose mode, but the throw always happens, so the code
        // after each guarded call can rely on the value just checked being found or non-null.
        if(m_verbose)
            dp(xmsg);
        throw new RuntimeException(xmsg);
    }

    //=================================================================
    // Public Methods

    public void checkRootResource() throws SQLException, IOException
    {
        vdp("\n==> Checking Root Resource");
        // A root SID of -1 is treated as meaning the database has no root resource.
        int rootSID = ResourceHelper.getRootSID(m_agConn);
        if(-1 == rootSID)
            checkFailed("No Root Resource found for " + m_dbname);
        
        vdp("==> Root Resource SID = " + rootSID);

        //read the root resource's attributes to check its name.
        ByteBufferOutputStream bout = new ByteBufferOutputStream();
        // The resource bytes are written into bout and then read back through bin and din so that
        // AttributeHolder.unpickle can decode them; a result of -1 means no data was written.
        if(-1 == ResourceHelper.getResource(m_agConn, rootSID, bout))
            checkFailed("No Root Resource Data Found for SID=" + rootSID);
        ByteBufferInputStream bin = new ByteBufferInputStream(bout);
        DataInputStream din = new DataInputStream(bin);
        AttributeHolder ah = AttributeHolder.unpickle(din, null);
        din.close();

        //Look for "identifier" attribute and compare to name of DB
        String name = (String)ah.getValue("identifier", null);
        if(null == name)
            checkFailed("Root Resource Name not set in attributes");
        // The comparison ignores case, so an identifier of "SALES" matches the database name
        // "sales".
        if(!name.equalsIgnoreCase(m_dbname))
            checkFailed("Root Resource Name does not match specified db : " +
                        m_dbname);
    }

    /**
     * Both the schema name and the JDBC URL must contain the database name as a case-sensitive
     * substring. For example, dbname "sales" passes for a URL ending in "/sales" but fails for one
     * ending in "/SALES".
     */
    public void checkInfo() throws SQLException, IOException
    {
        boolean status = false;
        int idx;                // used to find substrings

        vdp("==> Fetching Info entry for : " + m_dbname);
        AgInfo dbInfo = InfoHelper.lookup(m_agConn, m_dbname);
        if(null == dbInfo)
            checkFailed("No Info entry found for : " + m_dbname);

        vdp("==> Checking Database Schema");
        AgMetaData schema = dbInfo.getDBSchema();
        if(null == schema)
            checkFailed("No DB Schema found in Info entry for : " + m_dbname);
        
        vdp("==> Checking Database Schema Name");
        String name = schema.getNameProperty();
        // lastIndexOf is used only as a contains test; a match at any position passes.
        idx = name.lastIndexOf(m_dbname);
        if(-1 == idx)
            checkFailed("No mention of " + m_dbname + " in DB Schema name : "+name);

        vdp("==> Checking JDBC Driver Connection URL");
        String url = dbInfo.getJdbcURL();
        idx = url.lastIndexOf(m_dbname);
        if(-1 == idx){
            checkFailed("No mention of " + m_dbname + " in JDBC Driver URL : "+url);
        }
    }

    static boolean g_printSettings = false;

    /**
     * Prints the current settings, showing the password as "******" when it is set and as null
     * otherwise, then exits with status 0, so it never returns.
     */
    static void printSettings() 
    {
        dp("");
        dp(kBorder);
        dp("== verbose\t\t\t: " + g_verbose);
        dp("== dbname\t\t\t: " + g_dbname);
        dp("== jdbc URL\t\t\t: " + g_jdbcURL);
        dp("== Logical Data Source Key\t: " + g_ldsKey);
        dp("== user\t\t\t\t: " + g_user);
        dp("== passwd\t\t\t: " + (null == g_passwd ? null : "******"));
        dp("== props File\t\t\t: " + g_propsFile);
        dp("== DB Platform AgMetaData file\t: " + g_dbPlatformMeta);
        dp(kBorder);
        dp("");
        System.exit(0);
    }

    static String g_propsFile;

    static void usage()
    {
        genericUsage(false);
        // add other args before border line
        dp("\t-x                    - print settings and exit");
        dp("\t-p <props file>       - property file (instead of command line args)");
        dp(kBorder);
        dp("");
    }

    /**
     * If a key is missing, dbname falls back to "Silvermaster". Any verbose value other than a
     * case-insensitive "true" gives false. User and password are not read from the file. Any
     * exception, including a missing file, exits with status 200.
     */
    static void parsePropsFile(String file) {
        try (FileInputStream fin = new FileInputStream(file)) {
            Properties props = new Properties();
            props.load(fin);
            g_dbname = props.getProperty("dbname.current", "Silvermaster");
            g_jdbcURL = props.getProperty("jdbc.url");
            g_ldsKey = props.getProperty("jdbc.ldsKey", null);
            g_dbPlatformMeta = props.getProperty("dbplatforms.metafile");
            String s = props.getProperty("verbose", "FALSE");
            Boolean bool = Boolean.valueOf(s);
            g_verbose = bool.booleanValue();
        }
        catch(Exception x) {
            dp("** exception while processing property file : " + file);
            dp("** " + x.toString());
            System.exit(200);
        }
    }

    static void parseArgs(String[] args)
    {
        // The switches tested with hasSwitch below come from the first string, and those read with
        // getSwitchString come from the second.
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args, "?vx", "dLJUPpDno");
        if(cmdline.hasSwitch('?')) {
            usage();
            System.exit(0);
        }

        // -p fills the settings first; switches given with it override the file's values.
        if(null != (g_propsFile = cmdline.getSwitchString('p')))
            parsePropsFile(g_propsFile);
        // This ends in checkGenericOptions, which exits if a required setting is missing, so -x
        // prints settings only after that validation passes.
        parseGlobalArgs(cmdline);
        if(cmdline.hasSwitch('x')) {
            g_printSettings = true;
            dp("-x=print settings");
        }
        if(g_printSettings) 
            printSettings();

        dp("");
    }
    
    public static void main(String[] args)
    {
        parseArgs(args);
        // The platform manager is loaded from the metafile before any connection is made;
        // checkGenericOptions has already exited if that file does not exist.
        AgDBMSPlatformMgr.initialize(g_dbPlatformMeta);
        try {
            AgCheckDBSetup check = new AgCheckDBSetup(g_dbname, g_verbose);
            dbEnv env = dbEnv.create(g_dbname, g_user, g_passwd, g_ldsKey,
                                     g_jdbcURL, null, null);
            // init stores the environment and connects; the finally block below releases the
            // connection even when a check throws.
            check.init(env);
            try {
                check.checkInfo();
                check.checkRootResource();
            } finally {
                check.close();
            }
            dp("\nDatabase consistency test passed!");
        }
        catch(Exception x) {
            dp("** Database Consistency Test Failed : Please Contact Vendor Support");
            dp("** Exception : "+x.toString());
        }
    }
}
