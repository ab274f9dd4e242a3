/*
 * A command-line tool that lists, clears or installs license strings in the AgUserLicense table.
 * main sends output to a log file, calls processArgs to read the switches and an optional property
 * file, and initializes the platform manager and, when needed, CloudscapeHelper. It then opens a
 * connection and runs the list, clear or install branch. allLics is a static cache of parsed
 * licenses, filled lazily by FindTypedLicStr, DropTypedLicStr and FindDuplicate, and
 * DropTypedLicStr removes entries from it as it deletes them. Failures are raised through myRTE,
 * which appends everything logged so far through dbgOut.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.srv.ambry.DBXFailedInitialization;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.AgUserLicenseException;
import com.syrorio.srv.dbutil.AgUserLicenseHelper;
import com.syrorio.srv.dbutil.JDBCDriverNotFound;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.http.AgUserLicense;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.Informix.Cloudscape.CloudscapeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * utility for uploading a user license to the DB
 */
class AgUploadLicense
{
    static boolean echoing  = false;
    static boolean verbose  = false;
    static Vector  allLics  = null;
    static boolean clearEval= false;
    static boolean clearAll = false;
    static boolean listLics = false;
 
    static String  propFileName = null;
    static String  masterDB	= null;
    static String  masterUser   = null;
    static String  masterPwd    = null;
    static String  jdbcURL      = null;
    static String  jdbcURLAttr  = null;
    static String  jdbcDriver   = null;
    static String  ldsKey       = null;
    static String  dbDriver     = null;
    static String  pltMgr       = null;
    static String  webMaster    = null;
    static String  licStr       = null;

    static boolean dbginit = true;
    /**
     * Runs only until a redirect succeeds. If opening the log file fails, the error is swallowed,
     * the streams stay unchanged and dbginit stays true.
     */
    static void dbgInit() throws Exception
    {
        if( dbginit)
        {
            try
            {
                System.setOut(new PrintStream
                (new FileOutputStream("aguploadlic.log")));
                System.setErr(System.out);
                dbginit = false;
            }
            catch( Throwable T){}
        }
    }
    static void dbgOut(){ dbgOut("");}
    static StringBuffer errBuf = new StringBuffer();
    /**
     * Each message is printed and also added to errBuf, with no separator, so myRTE can attach the
     * whole log to the exception text.
     */
    static void dbgOut(String s)
    {
        System.out.println(s);
        errBuf.append(s);
    }
    static void dbgFlush(){}
    static void errOut(){ errOut("");}
    static void errOut(String s)
    {
        dbgOut("ERR: "+s);
    }
    static RuntimeException myRTE(String msg)
    {
        return new RuntimeException(
            msg + "\n-----------------------------\n"+errBuf.toString());
    }


    // returns count of deleted licenses
    static int DeleteLics(AgConnection dbConn)
    {
        Statement dbstmt = null;
        int ndel = 0;
        try
        {
            dbstmt = dbConn.createStatement();
            ndel = dbstmt.executeUpdate("DELETE FROM AgUserLicense");
        }catch(SQLException x)
        {
            errOut("Delete all failed: "+x);
            ndel = -1;
        }
        finally
        {
            if( dbstmt != null)
            {
                try
                {
                    dbstmt.close();
                }catch(Exception e){}
            }
        }
        return ndel;
    }

    /**
     * Replaces the raw strings from getLicenses with parsed AgUserLicense objects. The index
     * advances only on success, because a string that fails to parse is removed from the cache
     * (not the database) and the next element moves into its slot.
     */
    static void loadLics(AgConnection dbConn)
    {
        allLics = new java.util.Vector();
        AgUserLicenseHelper.getLicenses(dbConn,allLics);
        for( int i=0; i < allLics.size(); )
        {
            Object e = allLics.elementAt(i);
            try
            {
                e = new AgUserLicense((String)e);
                allLics.setElementAt(e,i);
                i++;
            }catch(Exception ex)
            {
                allLics.removeElementAt(i);
            }
        }
    }

    /**
     * Returns the license string of the first cached entry of the given type, in load order, or
     * null if there is none.
     */
    static String FindTypedLicStr(AgConnection dbConn, int type)
    {
        if( allLics == null)
            loadLics(dbConn);
        for( int i=0; i < allLics.size(); i++)
        {
            AgUserLicense ulc = (AgUserLicense)allLics.elementAt(i);
            if( ulc.m_licType == type)
            {
                return ulc.m_license;
            }
        }
        return null;
    }

    /**
     * Deletes every license of the given type from both the cache and the database. The index
     * stays put after a removal so the shifted next element is still checked, and the result of
     * delLicense is ignored.
     */
    static void DropTypedLicStr(AgConnection dbConn, int type)
    {
        if( allLics == null)
            loadLics(dbConn);
        for( int i=0; i < allLics.size(); )
        {
            AgUserLicense ulc = (AgUserLicense)allLics.elementAt(i);
            if( ulc.m_licType == type)
            {
                allLics.removeElementAt(i);
                AgUserLicenseHelper.delLicense(dbConn,ulc.m_license);
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * A duplicate means a cached license of the same type whose serial number matches the new one,
     * ignoring case. A string that does not parse never counts as a duplicate.
     */
    static boolean FindDuplicate(AgConnection dbConn, int type, String licStr)
    {
        AgUserLicense newUlc = null;
        if( allLics == null)
            loadLics(dbConn);
        try
        {
            newUlc = new AgUserLicense(licStr);
        }catch(AgUserLicenseException e)
        {
            return false;
        }
        if( echoing) dbgOut("Searching for duplicate of "+ licStr);
        for( int i=0; i < allLics.size(); i++)
        {
            AgUserLicense ulc = (AgUserLicense)allLics.elementAt(i);
            if( echoing) dbgOut("+ " + ulc.m_serialNum);
            if( ulc.m_licType == type &&
                    ulc.m_serialNum.equalsIgnoreCase(newUlc.m_serialNum))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false, with no fields changed, when the file cannot be read. Otherwise it sets
     * jdbcURL, jdbcURLAttr, ldsKey, dbDriver and pltMgr from keys under the http-server. prefix
     * (for example http-server.Jdbc.URL), assigning null for any key that is missing.
     */
    static boolean readProps(String propFileName)
    {
        File propfile = new File(propFileName);

        DaemonProperties props =
            new DaemonProperties(System.getProperties());

        try
        {
         FileInputStream propIn = new FileInputStream(propfile);
         try
         {
          props.load(propIn);
         } finally
         {
          propIn.close();
         }

        }catch(Exception e)
        {
            return false;
        }

        String propRoot = "http-server.";
        jdbcURL     = props.getString(propRoot+"Jdbc.URL", null);
        jdbcURLAttr = props.getString(propRoot+"Jdbc.URL.Attributes", null);
        ldsKey      = props.getString(propRoot+"Jdbc.LDSKey", null);

        dbDriver = props.getString(propRoot+"DB.Driver", null);
        pltMgr = props.getString(propRoot+"com.syrorio.db.dbplatforms",null);
        webMaster = props.getString(propRoot+"com.syrorio.srv.http.webmaster","Silvermaster");
        return true;
    }

    static boolean processArgs(String[] args)
    {
        AGC.initFromApplication(null,null,args);

        // C, D, L and v take no value. d, l, J, U, P and R each take a value, and the first
        // positional argument is the license string.
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args,"CDLv","dlJUPR");

        String value;

        if (null != (value = cmdline.getSwitchString('d'))) masterDB = value;
        if (null != (value = cmdline.getSwitchString('U'))) masterUser = value;
        if (null != (value = cmdline.getSwitchString('P'))) masterPwd = value;
        if (null != (value = cmdline.getSwitchString('R'))) propFileName = value;
        if (null != (value = cmdline.getSwitchString('l'))) jdbcURL = value;
        if (null != (value = cmdline.getSwitchString('J'))) ldsKey = value;

        clearEval = cmdline.hasSwitch('C');
        clearAll = cmdline.hasSwitch('D');
        listLics = cmdline.hasSwitch('L');

        verbose = cmdline.hasSwitch('v');
        echoing = verbose;
	licStr = cmdline.getArgString(0);

	// This runs after -l and -J are stored, and readProps assigns jdbcURL and ldsKey
	// unconditionally, so with -R the property file's values, or null, replace them. The boolean
	// result is not checked.
	if ( null != propFileName ) readProps(propFileName);

        // Without -R, webMaster is still null, so masterDB stays null unless -d was given.
        if( masterDB == null) masterDB = webMaster;
        // Registry credentials are fetched only when the user or the password is missing, and both
        // are then overwritten. Lookup failures are ignored.
        if( masterUser == null || masterPwd == null)
        {
            try
            {
                DBRegistry.initialize();
                String[] userpass = DBRegistry.getDBUserPass(masterDB);
                masterUser = userpass[0];
                masterPwd = userpass[1];
            }
            catch( Exception e) {}
        }

	if ( null == ldsKey )
        {
	    errOut("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
            throw myRTE("License Install Failed: Must specify Logical Data Source Key");
        }

	return true;
    }


    public static void main(String[] args) throws Throwable 
    {
        try
        {
            dbgInit();
            dbgOut("");
            processArgs(args);

            if ( verbose )
            {
                AgUserLicenseHelper.setTrace(true);
                AgUserLicenseHelper.setXTrace(true);
            }

            if( echoing)
            {
                dbgOut("verbose:     "+verbose);
                dbgOut("httpd.props: "+propFileName);
                dbgOut("masterDB:    "+masterDB);
                dbgOut("masterUser:  "+masterUser);
                dbgOut("masterPwd:   "+(masterPwd == null ? null : "********"));
                dbgOut("ldsKey:      "+ldsKey);
                dbgOut("jdbcURL:     "+jdbcURL);
                dbgOut("dbDriver:    "+dbDriver);
                dbgOut("jdbcURLAttr: "+jdbcURLAttr);
                dbgOut("pltMgr:      "+pltMgr);
                dbgOut();
                dbgOut("clearEval:   "+clearEval);
		dbgOut("license:     "+licStr);
            }

            AgDBMSPlatformMgr pmgr = null;

             // pltMgr is only ever set by readProps, so a run without -R stops here.
             if( pltMgr == null)
             {
                 throw myRTE("(1) License Install Failed: DBMSPlatformMgr file not found\n");
             }
             else
             {
                try
                {
                    pmgr = AgDBMSPlatformMgr.initialize(pltMgr);
                }catch(RuntimeException e)
                {
                    throw myRTE("(1) License Install Failed: DBMSPlatformMgr initialization\n");
                }
            }

	    if ( CloudscapeHelper.isCloudscapeDB(ldsKey) )
	    {
		try
		{
		    CloudscapeHelper.initialize(pmgr,false);
		}
		catch ( JDBCDriverNotFound dnf )
		{
		    throw myRTE("(1) License Install Failed: Couldn't load Cloudscape Driver");
		}
		catch ( DBXFailedInitialization fi )
		{
		    throw myRTE("(1) License Install Failed: Couldn't start Cloudscape");
		}
	    }

	    AgConnection dbConn = null;

	    // if no license and not clearing, nothing to do
            if ( licStr == null && !clearEval && !clearAll && !listLics )
                return;

	    try
	    {
		dbEnv env = dbEnv.create(masterDB, masterUser, masterPwd, ldsKey, jdbcURL, dbDriver, jdbcURLAttr);

                if( echoing) dbgOut("env: "+env.toString());
		dbConn = AgConnectionFactory.create(env,true);
	    }
	    catch ( Exception e )
            {
                e.printStackTrace();
		throw myRTE("(1) License Install Failed\n" + e);
            }

	    try
	    {
                // -L takes precedence over every other action, and -D takes precedence over -C.
                if( listLics)
                {
                    loadLics(dbConn);
                    dbgOut("Loaded Licenses: ");
                    for( int i=0; i < allLics.size(); i++)
                    {
                        AgUserLicense ulc = (AgUserLicense)allLics.elementAt(i);
                        dbgOut(" "+ulc.m_license);
                    }
                    dbgFlush();
                }
                else 
                {
                    if( clearAll)
                    {
                        int cnt = DeleteLics(dbConn);
                        if( echoing) dbgOut("Deleted "+cnt+" licenses");
                    }
                    else if( clearEval)
                    {
                        DropTypedLicStr(dbConn, 11);
                        DropTypedLicStr(dbConn, 10);
                    }

                    if( licStr !=null )
                    {
                        int cnt;
                        AgUserLicense ulc = new AgUserLicense(licStr);

                        // A type-10 license is refused if a cached type-10 license has the same
                        // serial number. Otherwise every stored license is deleted before it is
                        // added. The cache is not reloaded after DeleteLics.
                        if( ulc.m_licType == 10)
                        {
                            if( FindDuplicate(dbConn,10,licStr))
                            {
                                throw myRTE("Duplicate evaluation license found");
                            }

                            cnt = DeleteLics(dbConn);
                            if( echoing) dbgOut("Deleted "+cnt+" licenses");
                        }
                        else if( ulc.m_licType == 11)
                        {
                            DropTypedLicStr(dbConn, 11);
                            DropTypedLicStr(dbConn, 10);
                        }
                        else if( FindTypedLicStr(dbConn, 11) != null ||
                                 FindTypedLicStr(dbConn, 10) != null)
                        {
                            throw myRTE("Non commercial license found");
                        }

                        try
                        {
                            // Deletes any existing copy of the same string first, so putLicense
                            // does not store it twice. A failure here is ignored.
                            AgUserLicenseHelper.delLicense(dbConn,licStr);
                        }
                        catch(Exception e){}

                        boolean res= AgUserLicenseHelper.putLicense(dbConn,licStr);
                        if( echoing) dbgOut("Put License: "+res+" "+
                                        AgUserLicenseHelper.lastError);

                        if( !res)
                        {
                            throw myRTE(AgUserLicenseHelper.lastError);
                        }
                    }
                }
	    }
	    catch ( Exception e )
	    {
		// Every failure in this block, including the myRTE errors above, is wrapped again with the
		// (2) prefix.
		throw myRTE("(2) License Install Failed \n" + e);
	    }
            finally    
            {
                // Closes the connection and shuts down CloudscapeHelper when the key uses it. Any
                // error here is ignored.
                try { dbConn.close();
		      if ( CloudscapeHelper.isCloudscapeDB(ldsKey) )
		      {
			  CloudscapeHelper.shutdown();
		      }} catch ( Exception e ) {}
            }
        }
        catch( Throwable T)
        {
            // Prints the stack trace to the redirected output and rethrows, so the caller still
            // sees the failure.
            dbgOut("-----[ STACK TRACE OF LAST ERROR]-----");
            T.printStackTrace();
            dbgOut("--------------------------------------");
            throw T;
    }
    finally
    {
        dbgFlush();
    }
    }

    /**
     * A separate entry point that initializes AGC from args and stores data under keyPath and
     * valueName through AgCrypto.regSetBinaryValue. It returns false on any Throwable.
     */
    public static boolean init(String[] args,
				String keyPath, String valueName, byte[] data)
        {
            try {
		AGC.initFromApplication(null,null,args);
        	AgCrypto.regSetBinaryValue(keyPath,valueName,data);
		return true;
	    } catch ( Throwable T ) {
		return false;
	    }
        }

}
