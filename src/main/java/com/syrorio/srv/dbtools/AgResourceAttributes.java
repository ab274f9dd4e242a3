/*
 * Writes a text listing of every resource in a database and its attributes, to a file or to
 * standard output. main first takes the default user and password from DBRegistry, then parseArgs
 * fills the static option fields and initializes the platform manager. main then builds a dbEnv,
 * binds it with the inherited reset, and calls dumpResources. dumpResources walks the resource
 * SIDs and hands each one to dumpResourceAttributes, which unpickles the stored AttributeHolder
 * and prints each remaining attribute through prettyPrintAttribute.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.resources.Attribute;
import com.syrorio.srv.resources.AttributeHolder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * AgResourceAttributes - dump out the resources and their attributes 
 */


public class AgResourceAttributes extends AgDBBase
{
    private static final String s_filler40 = "                                       ";
    private static final String s_filler25 = "                        ";

    /**
     * Shared scratch buffer that each prettyPrintAttribute call clears and reuses, so calls must
     * not overlap.
     */
    private static StringBuffer g_sbuf = new StringBuffer();
    private static boolean g_verbose = false;

    public void
    init()
    {
    }


    /**
     * Prints one indented line: the attribute name padded with blanks to 40 columns, then the
     * value. A name of 39 characters or more widens the column to its length plus one, so at least
     * one blank always follows it. For example, a 50-character name is cut to 51 characters: the
     * name and one trailing blank. A null name prints only filler, and a null value prints an
     * empty tail.
     */
    private void
    prettyPrintAttribute(PrintStream pout, String attr, String type, Object val)
    {

	String padded = s_filler40;
	int width = 40;

	if ( null != attr )
	{
	    g_sbuf.setLength(0);
	    g_sbuf.append(attr);
	    g_sbuf.append(s_filler40);

	    if ( attr.length() > (width - 1) )
		width = attr.length() + 1;

	    g_sbuf.setLength(width);
	    padded = g_sbuf.toString();
	}

	pout.print("    ");
	pout.print(padded);
	pout.println((null == val) ? "" : val.toString() );
    }



    /**
     * Prints a header with the SID and name, the class name, then one line per attribute. Any
     * exception, including a creator field whose value is not a String, is reported through printX
     * and ends this resource only.
     */
    private void
    dumpResourceAttributes(int sid, PrintStream pout)
    {
	try
	{
	    ByteBufferOutputStream bout = new ByteBufferOutputStream();

	    int id = ResourceHelper.getResource(m_db, sid, bout);

	    // A result of -1 from getResource means no resource data came back, so nothing is printed
	    // for this SID.
	    if ( -1 == id )
		return;

	    String resrcName = ResourceHelper.getResourceName(m_db, sid);

	    ByteBufferInputStream bin = new ByteBufferInputStream(bout);
	    DataInputStream din = new DataInputStream(bin);

	    String clsname = din.readUTF();

	    pout.println("[ " + sid + " ]\t" + resrcName);
	    pout.println("class = "  + clsname);

	    // The class name has already been read, so the stream is reset before unpickling to make
	    // AttributeHolder.unpickle start from the reset position instead of after the name.
	    bin.reset();

	    AttributeHolder ah = AttributeHolder.unpickle(din, null);

	    bin.close();

	    Attribute[] attributes = ah.getAttributes();

	    for ( int i = 0; i < attributes.length; i++ )
	    {
		Attribute attr = attributes[i];

		if ( attr.checkFlag(8) )
		{
		    continue;
		}

		String name = attr.getName();
		String type = attr.getType();

		// Values are looked up by the attribute's index, so the order of getAttributes and
		// getValue must match.
		Object val = ah.getValue(i,null);

		if ( null == val )
		    continue;

		// empty creator fields are not worth printing
		if ( (name.equalsIgnoreCase("creator-username") || name.equalsIgnoreCase("creator-domain"))
		     && ((String)val).length() == 0 )
		{
		    continue;
		}
		
		prettyPrintAttribute(pout,name,type,val);
	    }

	}
	catch ( Exception x )
	{
	    printX("dumpResourceAttributes",x);
	    return;
	}
    }

    


    /**
     * Wraps the target in a PrintStream unless it already is one. An exception while dumping one
     * resource is handled inside dumpResourceAttributes and does not stop the loop.
     */
    public void
    dumpResources(OutputStream out)
    {
	try
	{
	    PrintStream pout = null;

	    if ( out instanceof PrintStream )
		pout = (PrintStream)out;
	    else
		pout = new PrintStream(out);

	    Enumeration e = ResourceHelper.enumerateResourceSIDs(m_db);

	    int cnt = 1;

	    while ( e.hasMoreElements() )
	    {
		// Progress goes to System.out every tenth resource and ends with a carriage return, so it
		// overwrites itself. With 23 resources it shows 10, then 20, then the final total of 23.
		if( cnt % 10 == 0 )
		    System.out.print("dumping resources : " + cnt + "\r");

		Integer sid = (Integer)e.nextElement();
		
		dumpResourceAttributes(
				       sid.intValue(), 
				       pout);

		cnt++;
	    }

	    System.out.print("dumping resources : " + (cnt - 1) + "\r");

	}
	catch ( Exception x )
	{
	    printX("dumpResources",x);
	}
    }

    private static String g_db = "Silvermaster";
    private static String g_file = null;
    private static String g_user = null;
    private static String g_passwd = null;
    private static String g_dbPlatformMeta = null;
    private static String g_jdbcURL = null;
    private static String g_ldsKey = null;

    /**
     * A negative exitStatus prints the text and returns. Any other value exits the JVM with that
     * status.
     */
    static void
    usage(int exitStatus)
    {
	dp("");
	dp("======================================================");
	dp("Usage :");
	dp("\t-v                - verbose");
	dp("\t-d <datasource>   - use this database as source");
	dp("\t-J <lds Key>      - Logical Data Source Key - used to look up JDBC Driver");
	dp("\t-L <jdbc db URL>  - jdbc DB Driver Specific URL");
	dp("\t-f < file name>    - save to this file");
	dp("\t-U <user>         - user account to login");
	dp("\t-P <password>     - pass word for user account");
	dp("\t-D <db platforms> - database platform meta file");
	dp("======================================================");

	if ( exitStatus > -1 )
	    System.exit(exitStatus);
    }

    
    static void
    parseArgs(String[] args)
    {
	// The valueless switches are ? and v. Each letter in the second string takes a value.
	AgoCmdLine cmdline = AgoCmdLine.getCmdLine(args,"?v","dfDUPLJ");

	if ( cmdline.hasSwitch('?') )
	    usage(0);
	    
	if ( cmdline.hasSwitch('v') )
	{
	    g_verbose = true;
	    dp("-v=verbose on");
	}

	String value = null;

	if ( null != (value = cmdline.getSwitchString('d'))  )
	{
	    g_db = value;
	    dp("-d=" + g_db);
	}

	if ( null != (value = cmdline.getSwitchString('f'))  )
	{
	    g_file = value;
	    dp("-f=" + g_file);
	}

	if ( null != (value = cmdline.getSwitchString('U'))  )
	{
	    g_user = value;
	    dp("-U=" + g_user);
	}
	
	if ( null != (value = cmdline.getSwitchString('P'))  )
	{
	    g_passwd = value;
	    dp("-P=********");
	}

	if ( null != (value = cmdline.getSwitchString('D'))  )
	{
	    g_dbPlatformMeta = value;
	    dp("-D=" + value);
	}

	if ( null != (value = cmdline.getSwitchString('L'))  )
	{
	    g_jdbcURL = value;
	    dp("-L=" + g_jdbcURL);
	}

	if ( null != (value = cmdline.getSwitchString('J'))  )
	{
	    g_ldsKey = value;
	    dp("-J=" + g_ldsKey);
	}


	if ( null == g_db )
	{
	    dp("** Must Specify Database Name!");
	    usage(101);
	}

	
	if ( null == g_dbPlatformMeta )
	{
	    dp("** Must Specify Database Platform Meta file!");
	    usage(102);
	}

	// The platform meta file must exist before AgDBMSPlatformMgr.initialize runs. This check comes
	// before the LDS key check, so a missing file exits with 103 even when -J is also missing.
	File file = new File(g_dbPlatformMeta);

	if ( ! file.exists() )
	{
	    dp("** Could not find database platform profile file : " + g_dbPlatformMeta);
	    System.exit(103);
	}

	AgDBMSPlatformMgr.initialize(g_dbPlatformMeta);

	if ( null == g_ldsKey )
	{
	    dp("** Must specify Logical Data Source Key - used to look up JDBC driver\n");
	    usage(104);
	}


    }


    public static void
    main(String[] args)
    {
	try
	{
	    DBRegistry.initialize();
	    
	    // The registry defaults are set before parseArgs, so -U and -P override them.
	    g_user = DBRegistry.getDefaultUser();
	    g_passwd = DBRegistry.getDefaultPwd();

	    parseArgs(args);

	    dbEnv env = null;

	    env = dbEnv.create(g_db,g_user,g_passwd,g_ldsKey,g_jdbcURL,null,null);

	    AgResourceAttributes dump = new AgResourceAttributes();

	    dump.reset(env,g_verbose);

	    OutputStream out = null;

	    if ( null != g_file )
	    {
		FileOutputStream fout = new FileOutputStream(g_file);
		out = fout;
	    }
	    else
	    {
		out = System.out;
	    }

	    dump.dumpResources(out);
	    dump.close();

	    // Only a stream this method opened is closed. System.out stays open.
	    if ( out != System.out )
		out.close();

	}
	catch ( SQLException x )
	{
	    dp("** Unexpected SQLException : " + x.getMessage());
	}
	catch ( Exception x )
	{
	    dp("** Unexpected Exception : " + x.getClass().getName() + "\n\t" + x.getMessage());
	}
    }

   

}
