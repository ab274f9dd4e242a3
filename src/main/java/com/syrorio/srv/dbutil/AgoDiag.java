/*
 * Checks a Java and broker installation from the command line. main reads flags and then runs one
 * or more of three checks. Each check reads folders from a registry-style lookup string or from
 * environment variables, tests that they exist and compares them; the PATH check also confirms
 * that the JDK bin entry comes before the JRE bin entry. Every failure goes through fatal, which
 * either exits with status 1 or prints a notice and returns, so a check can keep going after a
 * failure. The quiet, verbose and case flags are static and shared by all instances, and every
 * constructor overwrites the case flag.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AGC;
import com.syrorio.shr.util.EnvVarHelper;

import java.io.File;

public class AgoDiag
{
	// various environment variables and registry keys
	final static String RegistryVarJNE="${Software/JavaSoft/Java Runtime Environment/1.2,JavaHome}";
	final static String RegistryVarJDK="${Software/JavaSoft/Java Development Kit/1.2,JavaHome}";
	final static String envVarJREHOME="${JRE_HOME}";
	final static String envVarJAVAHOME="${JAVA_HOME}";
	final static String envVarJBROKERHOME="${JBROKER_HOME}";
	final static String envVarPATH="${PATH}";
		
	private static boolean g_noisy = true;   // if false, don't report successes
	private static boolean g_verbose = false; // print various debug messages
	
	/**
	 * When false, filenameEquals ignores case. The -c flag sets it, and every constructor resets
	 * it, including the no-argument one that main uses.
	 */
	private static boolean g_sensitivity = false;
	/**
	 * When true, fatal exits the process after printing. The default constructor leaves this
	 * false, so a command-line run reports fatal errors and continues.
	 */
	private boolean m_exitOnFatalError = false;
	/**
	 * Extra line that fatal prints just before exiting; null prints nothing extra.
	 */
	private String m_fatalErrorMessage = null;
   
	public AgoDiag ( ) 
	{
		m_exitOnFatalError = false;
		m_fatalErrorMessage = null;
		g_sensitivity=false;
	}
	
	public AgoDiag ( boolean exitOnFatalError, String fatalErrorMessage, boolean sensitivity ) 
	{
		m_exitOnFatalError = exitOnFatalError;
		m_fatalErrorMessage = fatalErrorMessage;
		g_sensitivity = sensitivity;
	}
	
   public static void main ( String args[] )
	{   
		// Built before the flags are parsed because the constructor resets g_sensitivity; building
		// it after -c was read would undo that flag.
		AgoDiag  test = new AgoDiag ( );
		boolean testAll = true;
		int len = args.length;
		
		AGC.initFromApplication(null, null, args);
		
		// Flags act in order. -1, -2 and -3 run their check as soon as they are seen, so -v, -q or
		// -c only affect checks named after them; for example, "-1 -v" runs test 1 without verbose
		// output.
		for (int looper = 0; looper < len; looper++) 
		{
			if (args[looper].equals("-?"))
			{
				// Prints usage and stops, skipping later flags and the default full run; checks
				// named earlier on the line have already run.
				showUsage();
				return;
			}
			else if (args[looper].equals("-c"))
			{
				g_sensitivity=true;
			}
			else if (args[looper].equals("-v"))
			{
				g_verbose=true;
			}
			else if (args[looper].equals("-q"))
			{
				g_noisy=false;
			}
			else if (args[looper].equals("-1"))
			{
				testAll = false;
	         test.testJDK12_Configuration();
			}
			else if (args[looper].equals("-2"))
			{
				testAll = false;
				test.testJbroker_Configuration();
			}
			else if (args[looper].equals("-3"))
			{
				testAll = false;
				test.testPathOrdering();
			}
		}
		// Runs all three checks only when no -1, -2 or -3 flag was given.
		if (testAll)
			test.testAll();
   }

	public static void showUsage()  
	{
		System.out.println("AgoDiag:  -q ");
		System.out.println("-q = quiet mode (only warnings and errors are displayed)");
		System.out.println("-v = verbose mode (extra information is displayed)");
		System.out.println("-c = case sensitive file system mode (default is to ignore case)");
		System.out.println("-1 = run test 1 (jdk1.2 configuration test)");
		System.out.println("-2 = run test 3 (jbroker configuration test)");
		System.out.println("-3 = run test 4 (path ordering test)");
	}
	
	/**
	 * Used for PATH entries. Backslashes become forward slashes, so "C:\jdk\bin" matches
	 * "C:/jdk/bin", and then the case rule from g_sensitivity applies. A null on either side never
	 * matches.
	 */
	private boolean filepathEquals( String name1,String name2)
	{
		// first make sure we have a value to compare
		if ((name1 == null) || (name2 == null))
			return false;
			
		// change all windows back slashes to forward slashes before comparing
		name1=name1.replace('\\','/');
      name2=name2.replace('\\','/');

		return filenameEquals(name1,name2);
	 }

	/**
	 * Does no slash normalisation. It is called directly for the JRE_HOME and JAVA_HOME
	 * comparisons, so those must match the detected folder character for character, apart from
	 * case when g_sensitivity is false.
	 */
	private boolean filenameEquals( String name1,String name2)
	{
 		if (g_sensitivity)
			return name1.equals(name2);
		else
			return name1.equalsIgnoreCase(name2);
	 }
 
	
	public void testAll()  
	{
		// An exception in any check skips the checks after it and is reported as one message.
		try	
		{
			testJDK12_Configuration();
         testJbroker_Configuration();
        	testPathOrdering();
		}
		catch(java.lang.Exception ex)  
		{
			System.out.println(DbUtilRsrc.getIC().buildMessage(8, "AgoDiag.testAll", ex.getMessage()) );
		}
	}
	

	/**
	 * True only when the path names an existing directory. A missing path or a plain file gives
	 * false, and a SecurityException is printed and also gives false.
	 */
	public boolean folderTest(String folder)
	{
		File folderTest;
		
		folderTest = new File(folder);
		
		try
		{
			if (false != folderTest.isDirectory())
			{
				return true;
			}
			else
			{
         	return false;
			}
		}
		catch(SecurityException ex) 
		{
			System.out.println(DbUtilRsrc.getIC().buildMessage(9, ex.getMessage(), folder ) );
			return false;
		}
	}
	
	/** 
	 * Checks that the JDK 1.2 and JRE 1.2 folders exist and that
	 * JRE_HOME and JAVA_HOME agree with them.
	 **/
	public void testJDK12_Configuration() 
	{
		String jre = getJREDir();   // windows registry or JRE_HOME
				
		if (jre == null && g_verbose)
			System.out.println(DbUtilRsrc.getIC().buildMessage(10,
                           "JRE 1.2", RegistryVarJNE) );
	         
		String jdk = getJDKDir();   // windows registry or JAVA_HOME
				
		if (jdk == null && g_verbose)
			System.out.println(DbUtilRsrc.getIC().buildMessage(10,
                           "JDK 1.2", RegistryVarJDK) );
			
		// Folder checks run only for values that were found; a missing JRE or JDK is only noted,
		// and only in verbose mode.
		if (jdk != null && false == folderTest(jdk))
			fatal(DbUtilRsrc.getIC().buildMessage(13,
                 "JDK 1.2", jdk) );

		if (jre != null && false == folderTest(jre))
			fatal(DbUtilRsrc.getIC().buildMessage(13,
                 "JRE 1.2", jre ) );

		String jreHomeenv = getJREHOME_env();

		if (null == jreHomeenv && g_verbose)
			System.out.println(DbUtilRsrc.getIC().buildMessage(14,
                           "JRE home", envVarJREHOME) );

		// Because getJREDir falls back to JRE_HOME, when the registry lookup yields nothing this
		// compares JRE_HOME with itself and passes.
		if (jre != null && jreHomeenv != null)     
		{
			if (! filenameEquals(jreHomeenv,jre))
	        fatal(DbUtilRsrc.getIC().buildMessage(15,
                 "JRE_HOME ("+jreHomeenv+")", "JDK 1.2 ("+jre+")") );
		}

      String javaHomeenv = getJAVAHOME_env();
	  
	  // Unlike a missing JRE_HOME, a missing JAVA_HOME is fatal.
	  if (null == javaHomeenv)
		fatal(DbUtilRsrc.getIC().buildMessage(14,
						"Java home", envVarJAVAHOME) );
								  
	  if (javaHomeenv != null && jdk != null)     
	  {
	     if (! filenameEquals(javaHomeenv,jdk))
	        fatal(DbUtilRsrc.getIC().buildMessage(15,
                 "JAVA_HOME ("+javaHomeenv+")", "JDK 1.2 ("+jdk+")") );
	        
	  }
		// Reached even after ignored fatal errors, so the success line can follow error output
		// unless -q was given.
		if (g_noisy)
			System.out.println(DbUtilRsrc.getIC().buildMessage(16, "JDK1.2", null) );
	}
	
	
	/** 
	 * Checks that JBROKER_HOME is set and names an existing folder.
	 **/
	public void testJbroker_Configuration() 
	{
		String jbrokerHomeenv = getJBROKERHOME_env();

		if (null == jbrokerHomeenv)
			fatal(DbUtilRsrc.getIC().buildMessage(14,
                 "Jbroker home", envVarJBROKERHOME ) );

		// When fatal returns, this null guard keeps folderTest from building a File from a null
		// name.
		if (jbrokerHomeenv != null && false == folderTest(jbrokerHomeenv))
			fatal(DbUtilRsrc.getIC().buildMessage(13,
                 "Jbroker", jbrokerHomeenv ) );

		if (g_noisy)
			System.out.println(DbUtilRsrc.getIC().buildMessage(16, "JBROKER", null) );
	}

	/**
	 * Joins a folder and a child name with the platform separator, adding one only if it is
	 * missing. On Windows, "C:\jdk" plus "bin" and "C:\jdk\" plus "bin" both give "C:\jdk\bin". If
	 * either argument is null the result is null.
	 */
	public String addToPath(String path,String addToPath)
	{
		if (path == null || addToPath == null)
			return null;

		if (! path.endsWith(File.separator) )
			path += File.separator;

		path += addToPath;
		return path;
	}

	public void testPathOrdering() 
	{
	    int jdkPosition = -1;
		int jrePosition = -1;
		int looper = 0;  
		// Counts only matching entries, not every entry, so the two positions give the order in
		// which the bin folders appear rather than their index in PATH.
		int pos = 0;  //  position in path
	    
		String jreHomeenv = getJREDir();
		String jrebin = addToPath(jreHomeenv,"bin");  
	    
		String javaHomeenv = getJDKDir();
		String jdkbin = addToPath(javaHomeenv,"bin");

		String path = getPATH_env();
		String entrySeparator = File.pathSeparator;
		
		if (path == null)
			fatal(DbUtilRsrc.getIC().buildMessage(14,
                 "Path",  envVarPATH ) );
	  
		// fatal may return when termination is disabled
		int len = (path == null) ? 0 : path.length();                
		// Splits PATH on File.pathSeparator by hand. Each pass takes the text up to the next
		// separator, or to the end, and then steps past the separator. A trailing separator adds
		// no empty entry.
		while (looper < len) 
		{
			int current = looper;
			looper = path.indexOf(entrySeparator,looper);
			
			if (looper == -1) 
			{
				looper=len;
			}
			
			String entry = path.substring(current,looper);
			
			// Only the first occurrence of each bin folder is recorded. On Windows, PATH
			// "C:\x;C:\jdk\bin;C:\jre\bin" gives jdkPosition 0 and jrePosition 1, which passes;
			// swapping the two bin entries gives 1 and 0, which triggers fatal at the ordering
			// check.
			if (filepathEquals(jrebin,entry) && jrePosition == -1)  
				jrePosition = pos++;    
			else if (filepathEquals(jdkbin,entry) && jdkPosition == -1)
				jdkPosition = pos++;
				 
			looper++;
			if (g_verbose)
				System.out.println("path entry ="+entry);
		}

		// Skipped when the folder itself was not found, since addToPath then returned null.
		if (jdkPosition == -1 && jdkbin != null)
			fatal(DbUtilRsrc.getIC().buildMessage(11,
                 "JDK BIN", jdkbin ) );

		if (jrePosition == -1 && jrebin != null)
			fatal(DbUtilRsrc.getIC().buildMessage(11,
                 "JRE BIN", jrebin ) );

		// Order is checked only when both entries were found; a missing one has already been
		// reported above.
		if (jdkPosition != -1 && jrePosition != -1)
		{
			if (jdkPosition > jrePosition) 
				fatal(DbUtilRsrc.getIC().buildMessage(12,
                 jdkbin, jrebin) );
		}
		if (g_noisy)
			System.out.println(DbUtilRsrc.getIC().buildMessage(16, "PATH", null ) );
	}
	
	/**
	 * Always prints the error first. With exit disabled it returns to the caller, which is why
	 * callers guard later steps against the values they just reported.
	 */
	public  void fatal(String error)
	{
		System.out.println(error);
		if (m_exitOnFatalError)
      {
			if (m_fatalErrorMessage != null)
				System.out.println(m_fatalErrorMessage);
			System.exit(1);
		}
		else
		{
			System.out.println("*****  AgoDiag:  FATAL ERROR WAS IGNORED (termination is disabled) ****");
		}
	}
	
	/**
	 * Tries the registry-style lookup first. Any Throwable from it is swallowed and printed only
	 * in verbose mode; that case, like a null result, falls back to JRE_HOME. Returns null when
	 * neither source gives a value.
	 */
	public static String getJREDir()
	{		
		String value = null;
		
		try
		{	
			value = EnvVarHelper.getEnvVar(RegistryVarJNE);
		}
		catch (Exception e)
		{
			if (g_verbose)
				System.out.println("getJREDir: got exception = "+ e.getMessage());
		}
		catch (Throwable e)
		{
			if (g_verbose)
				System.out.println("getJREDir: got exception = "+ e.getMessage());
		}
	  
		
		if (value  == null)
			value = getJREHOME_env();
		
		return value;
	}
	
	/**
	 * Same fallback as getJREDir, but with the JDK lookup string and JAVA_HOME.
	 */
	public static String getJDKDir()
	{		
		String value = null;
		
		try
		{
			value = EnvVarHelper.getEnvVar(RegistryVarJDK);
		}
		catch (Exception e)
		{
			if (g_verbose)
				System.out.println("getJDKDir: got exception = "+ e.getMessage());
		}
		catch (Throwable e)
		{
			if (g_verbose)
				System.out.println("getJDKDir: got exception = "+ e.getMessage());
		}
		
		if (value  == null)
			value = getJAVAHOME_env();
		
		return value;
	}

	/**
	 * Unlike getJREDir and getJDKDir, these four lookups catch nothing, so an exception from
	 * EnvVarHelper reaches the caller; under testAll it is printed and the remaining checks are
	 * skipped.
	 */
	public static String getJREHOME_env()
	{
		return EnvVarHelper.getEnvVar(envVarJREHOME);
	}
		
	public static String getJAVAHOME_env()
	{
		return EnvVarHelper.getEnvVar(envVarJAVAHOME);
	}
		
	public static String getJBROKERHOME_env()
	{
		return EnvVarHelper.getEnvVar(envVarJBROKERHOME);
	}
	
	public static String getPATH_env()
	{
		return EnvVarHelper.getEnvVar(envVarPATH);
	}
}
