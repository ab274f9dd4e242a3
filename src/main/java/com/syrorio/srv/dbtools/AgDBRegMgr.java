/*
 * Command-line tool that lists and edits the database user and password entries held by
 * DBRegistry. main initialises the application environment and the registry, then walks the
 * arguments left to right. Each handler takes its values through getArgs and returns the index of
 * the last one it used, which the loop then steps past. g_regVer selects the registry version key
 * for the registry calls and g_argVer is the number printed in headers, so -ver affects only the
 * options after it.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AGC;
import com.syrorio.rts.rtsutil.DBRegistry;

import java.util.Enumeration;
import java.util.StringTokenizer;

class AgDBRegMgr
{
    /**
     * Printed in place of any non-null password.
     */
    private static final String dsp_PassWord = "****";
    /**
     * Thirty spaces, used by doShow to pad database names to a 30-character column.
     */
    private static final String dsp_fill = "                              ";
    /**
     * Registry version key with a leading backslash; main reads g_argVer from the text after it,
     * so the default gives 5.0.
     */
    private static String g_regVer = "\\5.0";
    private static double g_argVer = 0.0;

    /**
     * AgDBRegMgr  
     * command line tool to show and edit the database
     * user/password entries of the registry.
     */


    public static void main(String[] args) 
    {
	    // With no arguments, help is printed and the process exits with -1.
	    if (args.length==0) 
            doHelp();

        try
        {
		    // initialize the application environment from the arguments
  	        AGC.initFromApplication(null, null, args);
	        DBRegistry.initialize();
        }
        catch (Exception e) { 
  		    // An initialisation failure is only reported; argument handling still goes ahead.
  		    System.out.println(dbtoolsRsrc.getIC().getString(16)+e);
        }


	    g_argVer = (new Double(g_regVer.substring(1))).doubleValue();

	    for (int i=0; i<args.length; i++) {
    	    // The run-time options listed below are skipped here; any other unknown argument goes
    	    // to doError, which shows help and exits.
    	    if      (args[i].startsWith("-ver")) i=doVer(i,args);
    	    else if (args[i].startsWith("-convert")) i=doConvert(i,args);
    	    else if (args[i].startsWith("-show")) i=doShow(i,args);
    	    else if (args[i].startsWith("-add")) i=doAdd(i,args);
    	    else if (args[i].startsWith("-del")) i=doDel(i,args);
    	    else if (args[i].startsWith("-pass")) i=doPass(i,args);	
	        else if (args[i].startsWith("-as_dev") ||
	                 args[i].startsWith("-ss_dev") ||
	                 args[i].startsWith("-as_noconsole") ||
	                 args[i].startsWith("-ss_noconsole") ||
	                 args[i].startsWith("-AS_ROOT=") ||
	                 args[i].startsWith("-SS_ROOT=")) ;
    	    else if (args[i].startsWith("-?"))  doHelp();
    	    else if (args[i].startsWith("-h"))  doHelp();
    	    else doError(args[i]);
        }
    }

    /**
     * A null password shows as <null>, any other value as the fixed mask.
     */
    private static String showPassWord(String ins) {
        return (ins==null) ? "<null>" : dsp_PassWord;
    }


    private static String parseMail(String ins) {
      String o = "";
      StringTokenizer p = new StringTokenizer(ins,"|",false);
      int n = p.countTokens();
      for (int i=0; i<n-1; i++) {
	    o = o + p.nextToken()+"|";
      }
      o = o+showPassWord(p.nextToken());

      return o;
    }


    /**
     * Returns the cnt arguments after index argx without moving the caller's index. There must be
     * more than argx+cnt arguments: with 4 arguments, argx 0 and cnt 3, the check 4 <= 3 fails and
     * indices 1 to 3 are returned. A value starting with a dash is rejected, so a missing value is
     * not filled by the next option.
     */
    private static String[] getArgs(int argx, String[] args, int cnt) throws Exception
	{
	    int nargs=args.length;
	    String rargs[] = new String[cnt];
    
	    // make sure there are enought
	    if (nargs <= (argx+cnt))
    		throw new Exception(dbtoolsRsrc.getIC().getString(17));

	    for (int i=0; i<cnt; i++) 
	    {       
		    argx++; 
    		String arg=args[argx];
    		if (arg.startsWith("-"))
		    	throw new Exception(dbtoolsRsrc.getIC().getString(18));
    		rargs[i]=arg;
	    }
 
	    return rargs;
	}  


    /**
     * Uses no values, so the index comes back unchanged; a failure is printed and later options
     * still run.
     */
    private static int doConvert(int argc, String[] args) 
    {
	    try {
    		System.out.println("Convert old encrypted registry data into FIPS approved ones");
	    	DBRegistry.convertRC4ToAES();
	    }
	    catch(Exception e) { e.printStackTrace(); }

	    return argc;
	}


    private static int doShow(int argc, String[] args) 
    {
	    System.out.println();
	    System.out.println(dbtoolsRsrc.getIC().getString(9)+g_argVer);
	    System.out.println();

	    Enumeration dbs = (g_regVer==null) ? DBRegistry.getDBNames() : DBRegistry.getDBNames(g_regVer);
	    if (dbs==null) {
	        System.out.println("  "+dbtoolsRsrc.getIC().getString(7));
	    } else {
		    System.out.println(dbtoolsRsrc.getIC().getString(10));
	        System.out.println("  ------------------------------  --------------------");
	        while (dbs.hasMoreElements()) {
		        String dbna = (String)dbs.nextElement();
		        String[] info = (g_regVer==null) ? DBRegistry.getDBUserPass(dbna) : DBRegistry.getDBUserPass(dbna,g_regVer);
		        // The registry's default entry is listed under a resource label instead of its
		        // internal name.
		        if (dbna.equalsIgnoreCase("?def-db?")) {
      		        dbna = dbtoolsRsrc.getIC().getString(8);
		        }
		        int nlen = dbna.length();
		        if (nlen<30) dbna = dbna+dsp_fill.substring(0,30-nlen);
		        // An empty password leaves the user name off the line.
		        if (info[1].length() > 0) {
         	        System.out.println("  "+dbna+"  "+info[0]+"("+(showPassWord(info[1]))+")");
		        } else {
         	        System.out.println("  "+dbna+"  "+"("+(showPassWord(info[1]))+")");
		        }
	        }
	    }

        return argc;
	}


    private static int doAdd(int argc, String[] args) 
    { 
	    System.out.println();
	    System.out.println(dbtoolsRsrc.getIC().getString(9)+g_argVer);
	    System.out.println();

	    // Takes database, user and password triples until the next argument is an option or the
	    // list ends, so -add a u1 p1 b u2 p2 adds two entries; any error exits with -1.
	    do {
	        String[] name=null;
    	    try {
		        name=getArgs(argc,args,3);
		        argc+=3;
		        System.out.print(dbtoolsRsrc.getIC().getString(11)+name[0]+"[ "+
		            name[1]+"/"+showPassWord(name[2])+" ] ");
		        boolean rsl = (DBRegistry.addDBUserPass(name[0],name[1],name[2],g_regVer));
		        if (rsl)
			        System.out.println(dbtoolsRsrc.getIC().getString(5));
		        else 
			        System.out.println(dbtoolsRsrc.getIC().getString(6));
    	    } 
            catch(Exception e) { 
		        System.out.println(dbtoolsRsrc.getIC().getString(14)+e);
		        System.out.println(dbtoolsRsrc.getIC().getString(2));
		        System.exit(-1);
	        }
	    } while ((argc+1<args.length) && !(args[argc+1].startsWith("-")));

	    return argc;
	}


        private static int doDel(int argc, String[] args) 
        {
	        System.out.println();
	        System.out.println(dbtoolsRsrc.getIC().getString(9)+g_argVer);
	        System.out.println();

	        // Takes one database name per pass, as doAdd does; argc advances only after a delete
	        // attempt, and an error exits with -1.
	        do {
	            String[] name=null;
	            try 
                {
	                name=getArgs(argc,args,1);
		            System.out.print(dbtoolsRsrc.getIC().getString(12)+name[0]+" ... ");
		            boolean rsl = DBRegistry.delDBUserPass(name[0], g_regVer);
		            if (rsl)
			            System.out.println(dbtoolsRsrc.getIC().getString(5));
		            else 
			            System.out.println(dbtoolsRsrc.getIC().getString(6));
		            argc++;
	            } 
                catch(Exception e) 
                { 
		            System.out.println(dbtoolsRsrc.getIC().getString(14)+e);
		            System.out.println(dbtoolsRsrc.getIC().getString(3));
		            System.exit(-1);
	            }
            } while ((argc+1<args.length) && !(args[argc+1].startsWith("-")));

	        return argc;
	}


    /**
     * Reads one value for DBRegistry.setPrikeyPwd. Unlike doAdd and doDel, a failure is printed
     * without exiting, and the index still moves past the value.
     */
    private static int doPass(int argc, String[] args) 
    {
	    System.out.println();
	    System.out.println(dbtoolsRsrc.getIC().getString(9)+g_argVer);
	    System.out.println();

	    String[] name=null;
            try {
                name=getArgs(argc,args,1);
	    	    System.out.print(dbtoolsRsrc.getIC().getString(13));
	            boolean rsl = DBRegistry.setPrikeyPwd(name[0], g_regVer);
	            if (rsl)
		            System.out.println(dbtoolsRsrc.getIC().getString(5));
	            else 
		            System.out.println(dbtoolsRsrc.getIC().getString(6));
	        } catch(Exception e) { 
		        System.out.println(dbtoolsRsrc.getIC().getString(14)+e);
		        System.out.println(dbtoolsRsrc.getIC().getString(4));
            }

	    return ++argc;
	}


    private static void doError(String arg) 
    { 
	    System.out.println();
	    System.out.println(dbtoolsRsrc.getIC().getString(15)+arg);
	    doHelp();
	}


    /**
     * Ends the process, so doError and the help options never return.
     */
    private static void doHelp() 
    { 
	    AgDBRegistryUsage.main(null);
	    System.exit(-1);
	}


    /**
     * Maps the version argument to a registry key: a value from 1.0 up to but not including 2.0
     * gives the empty key, 2.0 gives \2.0, and anything else is used as written after a backslash,
     * so 5.0 gives \5.0. A missing or unparsable value leaves both fields unchanged.
     */
    private static int doVer(int argc, String[] args) 
    {
	    String[] name=null;
        try {
            name=getArgs(argc,args,1);
	        g_argVer=(new Double(name[0])).doubleValue();
	        if (g_argVer>=1.0 && g_argVer<2.0)
  		        g_regVer="";
	        else
		    if (g_argVer==2.0)
  		        g_regVer="\\2.0";
	        else
		        g_regVer = "\\" + name[0];
	        } catch(Exception e) { 
		        System.out.println(dbtoolsRsrc.getIC().getString(14)+e);
		        System.out.println(dbtoolsRsrc.getIC().getString(4));
	            }

	    return ++argc;
	}

}
