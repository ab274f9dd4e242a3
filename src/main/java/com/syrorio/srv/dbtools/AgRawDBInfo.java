/*
 * Command-line tool that reports on a database's JDBC metadata. main calls parseArgs, which turns
 * switches into the static settings below, exits with a code when a required value is missing, and
 * loads the platform profiles file. main then builds a dbEnv and an instance writing to a file or
 * System.out, calls reset with that env, and runs each enabled report in a fixed order: table
 * types, type mapping, column-name diffs, index-name diffs. Reports write to m_out, use the m_db
 * connection from AgDBBase, and catch their own exceptions, so one failing report does not stop
 * the later ones.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.rts.rtsutil.SQLInfo;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Vector;

class AgRawDBInfo extends AgDBBase
{
//#######################################
//      -= fields  =-           E
//#######################################
    private static final String s_filler = "                                       ";
    /**
     * A static scratch buffer shared by every instance; prettyPrintTypeMap clears it with
     * setLength(0) before building each column.
     */
    private static StringBuffer g_sbuf = new StringBuffer();
    private PrintStream m_out;
    /**
     * Set only by -v; gates vdp and is passed to reset in main.
     */
    private static boolean g_verbose;

    /**
     * Report flags, false unless parseArgs sets them; main runs one report per true flag.
     */
    private static boolean g_getTableTypes;
    private static boolean g_getTypeMappings;
    private static boolean g_getColumnMetaNameDiffs;
    /**
     * No switch of its own; only -a turns this report on.
     */
    private static boolean g_getMetaIndexColumnNameDiffs;

    /**
     * Each stays null unless its switch is given; g_db, g_profiles and g_ldsKey are required by
     * parseArgs, the rest are passed on as null when absent.
     */
    private static String g_db;
    private static String g_user;
    private static String g_passwd;
    private static String g_outFile;
    private static String g_ldsKey;
    private static String g_profiles;
    private static String g_jdbcURL;

//#######################################
//      -= private methods  =-          E
//#######################################
    /**
    *   Verbose Debugging Print (control by global flag).
    */
    private static void vdp( String s )
    {
        // Prints to System.out, not m_out, so these messages never go into the -o file.
        if( g_verbose )
        {
            System.out.println( s );
        }
    }
//#######################################
//      -= public methods  =-         E
//#######################################
    /**
    *   Constructor. Uses System.out for output stream when pout is null
    */
    public AgRawDBInfo( PrintStream pout )
    {
        m_out = (null == pout) ? System.out : pout;
    }

    /**
    *   init any or subclass stuf.
    */
    public void init()
    {
        // subclass
    }
    /**
    *   Get Table types
    */
    public void getTableTypes()
    {
        // A null result and an empty list both produce the same "no table types" banner.
        Vector v = PvDBMeta.getSupportedTableTypes( m_db );
        m_out.println("");
        if( (null == v) || (v.size() == 0) )
        {
            m_out.println("==============================================" );
            m_out.println(" ** No Table Types Returned From JDBC Meta API" );
            m_out.println("==============================================" );
        }
        else
        {
            m_out.println("==============================================" );
            m_out.println("Supported Table Types (From JDBC Meta API)");
            int i = 1;
            for( Enumeration e = v.elements(); e.hasMoreElements(); )
            {
                // Entries are numbered from 1 in the order the Vector returns them.
                m_out.println(  "\t" + i + ".\t" + (String)e.nextElement() );
                i++;
            }

           m_out.println("==============================================" );
        }

        m_out.println("");
    }

    /**
     * Prints one row of the type map as fixed-width columns: the index with ". " set to 10
     * characters, the type name set to 20 characters, the native value set to 10, then the
     * java.sql.Types name from SQLInfo.
     */
    private void prettyPrintTypeMap( int index, String typeName, int nativeType )
    {
        String s = s_filler;
        int len = 20;
        m_out.print("\t");
        g_sbuf.setLength(0);
        g_sbuf.append( Integer.toString(index) );
        g_sbuf.append(".      " );
        // For index 7, "7." plus six spaces is 8 characters and setLength(10) fixes the width at
        // 10; for index 123 the text is exactly 10.
        g_sbuf.setLength(10);
        m_out.print( g_sbuf.toString() );

        g_sbuf.setLength(0);
        g_sbuf.append( typeName );
        g_sbuf.append( s );

        // A name longer than 20 characters widens its column to length + 1, so a 25-character name
        // gets width 26: the name is kept whole and one filler space still separates it from the
        // native value.
        if( typeName.length() > 20 ) len = typeName.length() + 1;
        g_sbuf.setLength( len );
        m_out.print( g_sbuf.toString() );

        g_sbuf.setLength(0);
        g_sbuf.append( Integer.toString( nativeType ) );
        g_sbuf.append("      " );
        g_sbuf.setLength(10);
        m_out.print( g_sbuf.toString() );
        m_out.println( SQLInfo.getSQLTypeString( nativeType ) );
    }

    /**
    *   Get DB-Jdbc Type Mapping info
    */
    public void getSQLTypeMapping()
    {
        try
        {
            // Any failure here, including a null connection, is caught below and reported through
            // printX instead of propagating to main.
            DatabaseMetaData dmd = m_db.getConnection().getMetaData();

            String dbPlatform = dmd.getDatabaseProductName();
            ResultSet rs = dmd.getTypeInfo();
            // The result set is closed in finally even when printing a row throws.
            try
            {
            m_out.println("==============================================" );
            m_out.println("=  Native DB Type Mapping To JDBC SQL Types  =" );
            m_out.println("==============================================" );
            m_out.println("Database platform : " + dbPlatform );
            m_out.println("");
            m_out.println("\t          Type Name      Native Value   java.sql.Types" );
            m_out.println("\t          =========      ============   ==============" );
            int i = 1;
            // One row per type from getTypeInfo, using its TYPE_NAME and DATA_TYPE columns,
            // numbered from 1.
            while( rs.next() )
            {
                String typeName = rs.getString("TYPE_NAME");
                int dataType = rs.getInt("DATA_TYPE");
                prettyPrintTypeMap( i, typeName, dataType );
                i++;
            }
            m_out.println("==============================================" );
            m_out.println("");
            }
            finally
            {
                rs.close();
            }
        } catch( Exception x )
        {
            printX( "getSQLTypeMapping", x );
        }
    }

    /**
    *   print meta column name diffs, if any
    */
    public void printMetaColumnNameDiffs()
    {
        try
        {
            // Delegates to AgRawColumnMeta; its SQLException is caught so main can continue to the
            // index report.
            AgRawColumnMeta.printMetaNameDiffs( m_db, m_out );
        } catch( Exception x )
        {
            printX( "printMetaColumnNameDiffs", x );
        }
    }

    /**
    *   print meta column name diffs from the index info, if any
    */
    public void printMetaIndexColumnNameDiffs()
    {
        try
        {
            // Same pattern as printMetaColumnNameDiffs, but compares getIndexInfo columns through
            // AgRawIndexMeta.
            AgRawIndexMeta.printMetaNameDiffs( m_db, m_out );
        } catch( Exception x )
        {
            printX( "printMetaIndexColumnNameDiffs", x );
        }
    }
//#######################################
//      -= static methods  =-         S
//#######################################
    static void usage()
    {
        dp("" );
        dp("======================================================" );
        dp( "Usage :" );
        dp( "\t-a                - do all tests" );
        dp( "\t-v                - verbose" );
        dp( "\t-m                - get DB Type To java.sql.Types Mapping" );
        dp( "\t-D                - get Differences in Column Meta Names from JDBC Spec" );
        dp( "\t-t                - get Supported Table Types" );
        dp( "\t-d <datasource>   - use this database as source" );
        dp( "\t-J <lds Key>      - Logical Data Source Key - used to look up JDBC Driver" );
        dp( "\t-L <jdbc db URL>  - jdbc DB Driver Specific URL" );
        dp( "\t-U <user>         - user account to login" );
        dp( "\t-P <password>     - pass word for user account" );
        dp( "\t-o < file name>    - send output to this file" );
        dp( "\t-p <profile file> - db platform profiles file" );
        dp("======================================================" );
    }

    static void parseArgs( String[] args )
    {
        // The letters tested with hasSwitch below appear in the first string, and those read with
        // getSwitchString appear in the second.
        AgoCmdLine cmdline = AgoCmdLine.getCmdLine( args, "?avmtD", "dopLJUP" );

        if( cmdline.hasSwitch( '?' ) )
        {
            usage();
            // Help exits with status 0 before any other switch is examined.
            System.exit(0);
        }

        // -a enables all four reports; later switches only add flags, so combining -a with -m or
        // -t changes nothing.
        if( cmdline.hasSwitch( 'a' ) )
        {
            g_getTableTypes = true;
            g_getTypeMappings = true;
            g_getColumnMetaNameDiffs = true;
            g_getMetaIndexColumnNameDiffs = true;
            dp( "-a=do all tests" );
        }

        if( cmdline.hasSwitch( 'v' ) )
        {
            g_verbose = true;
            dp("-v=verbose on");
        }

        if( cmdline.hasSwitch( 'm' ) )
        {
            g_getTypeMappings = true;
            dp("-m=get DB Type To java.sql.Types Mapping" );
        }

        if( cmdline.hasSwitch( 't' ) )
        {
            g_getTableTypes = true;
            dp( "-t=get Table Types" );
        }

        if( cmdline.hasSwitch( 'D' ) )
        {
            g_getColumnMetaNameDiffs = true;
            dp( "-D=get Differences in Column Meta Names from JDBC Spec" );
        }

        // db switch
        String str = null;
        if( null != (str = cmdline.getSwitchString( 'd' )) )
        {
            g_db = str;
            dp("-d=" + g_db);
        }

        if( null != (str = cmdline.getSwitchString( 'o' )) )
        {
            g_outFile = str;
            dp("-o=" + g_outFile);
        }

        if( null != (str = cmdline.getSwitchString( 'U' )) )
        {
            g_user = str;
            dp("-U=" + g_user );
        }

        if( null != (str = cmdline.getSwitchString( 'P' )) )
        {
            g_passwd = str;
            // The password is stored but echoed only as asterisks.
            dp("-P=********" );
        }

        if( null != (str = cmdline.getSwitchString( 'J' )) )
        {
            g_ldsKey = str;
            dp("-J=" + g_ldsKey );
        }
        
        if( null != (str = cmdline.getSwitchString( 'p' )) )
        {
            g_profiles = str;
            dp("-p=" + g_profiles );
        }

        if( null != (str = cmdline.getSwitchString( 'L' ) ) )
        {
            g_jdbcURL = str;
            dp("-L=" + g_jdbcURL );
        }
        
        // Exit codes tell failures apart: 1 no database, 2 no profiles file given, 3 profiles file
        // not found, 4 no logical data source key.
        if( null == g_db )
        {
            dp("** Must specify database" );
            usage();
            System.exit(1);
        }

        if( null == g_profiles )
        {
            dp( "** Must specify Database Profiles file");
            usage();
            System.exit(2);
        }

        File file = new File( g_profiles );
        if( ! file.exists() )
        {
            dp("** Could not find database platform profile file : " + g_profiles );
            System.exit( 3 );
        }

        // The profiles are loaded before the -J check, so a missing key is reported only after
        // this initialize has run.
        AgDBMSPlatformMgr.initialize( g_profiles );

        if( null == g_ldsKey )
        {
            dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
            usage();
            System.exit(4);
        }
    }

    public static void main( String[] args )
    {
        File file = null;
        FileOutputStream fout = null;
        PrintStream pout = null;
        try
        {
            //
            // initialize the registry before parsing arguments
            //
            DBRegistry.initialize();

            parseArgs( args );

            // create a dbEnv
            dbEnv env = dbEnv.create( g_db, g_user, g_passwd, g_ldsKey, g_jdbcURL, null, null );

            // Without -o, pout stays null and the constructor falls back to System.out.
            if( null != g_outFile )
            {
                // send all output to a file
                vdp("++ sending output to " + g_outFile );
                file = new File( g_outFile );
                fout = new FileOutputStream( file );
                pout = new PrintStream( fout );
            }

            AgRawDBInfo dbInfo = new AgRawDBInfo( pout );
            // reset must run before any report, since every report reads m_db.
            dbInfo.reset( env, g_verbose );

            // The reports run in this order regardless of the order of switches on the command
            // line.
            if( g_getTableTypes )
            {
                dbInfo.getTableTypes();
            }

            if( g_getTypeMappings )
            {
                dbInfo.getSQLTypeMapping();
            }

            if( g_getColumnMetaNameDiffs )
            {
                dbInfo.printMetaColumnNameDiffs();
            }

            if( g_getMetaIndexColumnNameDiffs )
            {
                dbInfo.printMetaIndexColumnNameDiffs();
            }

            dbInfo.close();

        }
        catch( Exception x )
        {
            // Any exception from parsing, setup or close ends the run here with its class, message
            // and stack trace; main itself returns normally.
            dp("** Exception - " + x.getClass().getName() + " : " + x.getMessage() );
            x.printStackTrace();
        }
    }
}
