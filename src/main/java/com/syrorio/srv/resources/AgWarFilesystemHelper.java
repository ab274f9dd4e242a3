package com.syrorio.srv.resources;

import com.syrorio.rt.util.ByteBufferOutputStream;
import com.sun.tools.javac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Compiles JSPs found under the base directory: generated sources go to com/syrorio/gen/jsp under the
 * base directory, classes go to WEB-INF/classes, and each compiled page is registered with the
 * resource as a servlet holder.
 */
public class AgWarFilesystemHelper {

    private AgWarResource m_resource    = null;
    private String        m_classpath   = null;
    private Map           m_taglibMapping = null;
    private String        m_errors      = null;
    private List          m_globalRoleNames = null;
    private File          m_baseDir     = null;
    private File          m_targetDir   = null;

    public static final String JSP_PACKAGE_NAME = "com.syrorio.gen.jsp";
    public static final String JSP_PATH_NAME    = "com/syrorio/gen/jsp";
    public static final String JAVA_SOURCE_CHARSET = "UTF8";
    public static final String RELOAD_FILE = "RELOAD";
    public static final String WEBAPP_DIR        = "webapps";
    public static final String SUPPORT_DIR       = "__support";
    public static final String WEBINF_DIR        = "WEB-INF";
    public static final String WEBINF_CLASSES_DIR = "/WEB-INF/classes";
    public static final String WEBINF_LIB_DIR     = "/WEB-INF/lib";
    public static final String CLASSES_DIR  	  = "classes";
    public static final String LIB_DIR      	  = "lib";

    /** <p>Marker inside a mangled jar name; everything after it is the
     *  real jar file name.
     */
    private static final String DASH_LIB_DASH 	  = "-lib-";

    /**
     * Filled lazily on first use by compileJSP through classForName. A concurrent first use only
     * repeats the same lookup.
     */
    static Class fileClass;
    static Class classLoaderClass;
    static Class listClass;
    static Class printWriterClass;
    static Class stringClass;

    public
    AgWarFilesystemHelper(File baseDir, Map taglibMapping, List globalRoleNames, AgWarResource resource)
            throws AgWarConfigurationException {
        m_baseDir = baseDir;
        m_taglibMapping = taglibMapping;
        m_globalRoleNames = globalRoleNames;
        m_resource = resource;
        // Generated .java files live here, so this directory must exist before any compile writes
        // a source file.
        m_targetDir = new File(baseDir, JSP_PATH_NAME);


        if (!m_targetDir.exists()) {
            boolean didMkdirs = m_targetDir.mkdirs();

            if (!didMkdirs) {
                throw new AgWarConfigurationException();
            }
        }
        // if the target directory still holds files, there is no way of knowing
        // whether their timestamp is more recent than the timestamp of their
        // corresponding JSPs (if still present). This means that the process
        // may not be able to compile JSPs that have been modified since the
        // last time the process ran.
        // So we wipe out the directory as soon as we access it.
        cleanJSPs();
    }

    /** <p>Accepts a path name to a JSP page, with a leading "/", and compiles it
     *  if needed. It also accepts a reference to a class loader used to load
     *  the JSP compiler.
     *
     *  <p>If the JSP indicated by the supplied jsp file name does not exist,
     *  any previously-compiled class and its java source are removed. In this case,
     *  0 is returned.
     *
     *  <p>Otherwise, if a class compiled earlier exists and is newer than the
     *  JSP, 0 is returned to indicate that compilation is not necessary.
     *  Otherwise, the JSP is compiled.
     *
     *  <p>The supplied classpath is saved off here for the java compiler.
     *
     *  <p>If compilation fails, -1 is returned, otherwise 0 is returned.
     *
     */
    public int compile(String jspFileName, ClassLoader cl, String classpath, Map structureMappings)
        throws Exception {

        m_classpath = classpath;
        File classFile    = null;
        File javaSrcFile  = null;

        // The map key is the JSP path with its leading "/", and the value is the fully qualified
        // class name. For example, "com.syrorio.gen.jsp.x" maps to
        // WEB-INF/classes/com/syrorio/gen/jsp/x.class and to com/syrorio/gen/jsp/x.java under the base
        // directory.
        String oldClassName = (String) structureMappings.get(jspFileName);

        if (oldClassName != null) {
            oldClassName = oldClassName.replace('.','/');
            classFile    = new File(getClassesDir(), oldClassName + ".class");
            javaSrcFile  = new File(getBaseDir(),    oldClassName + ".java");
        }

        File jspFile = new File(m_baseDir, jspFileName);

        // The JSP is gone, so its class, source and mapping are dropped so that no later lookup
        // finds the stale class.
        if (!jspFile.exists()) {
            if (oldClassName == null)
                return 0;

            else {
                if (classFile.exists())
                	classFile.delete();

                if (javaSrcFile.exists())
                	javaSrcFile.delete();

                structureMappings.remove(jspFileName);
                return 0;
            }
        }

        if (oldClassName != null) {

            oldClassName = oldClassName.replace('.','/');

            if (!classFile.exists()) {
                // The entry was in the index and its corresponding .jsp source exists
                // but the class did not exist so we must compile it despite its
                // timestamp

            }
            else {
                // Equal timestamps count as out of date and cause a recompile.
                if (jspFile.lastModified()   < classFile.lastModified())
                	return 0;
                else {
                    if (classFile.exists())
                        classFile.delete();

                    if (javaSrcFile.exists())
                        javaSrcFile.delete();

                    // The mapping is removed before recompiling, so a failed compile leaves no
                    // entry that points at the deleted class.
                    structureMappings.remove(jspFileName);
                }
            }
        }

        // The leading "/" is stripped here; compileJSP adds it back for the mapping key and the
        // servlet holder name.
        return compileJSP(jspFileName.substring(1), structureMappings, cl);
    }

    public String
    getCompilerErrors() {
        return m_errors;
    }

    public void
    cleanJSPs() {
        // listFiles gives null if the directory is missing or cannot be read. File.delete does not
        // remove non-empty subdirectories.
        File[] oldFiles = m_targetDir.listFiles();

        if (oldFiles != null) {
            int count = oldFiles.length;
            for (int i = 0; i < count; i++)
                oldFiles[i].delete();
        }
    }

    /** <p>Given a mangled jar name, return the part after the "-lib-" marker,
     *  which is its real jar file name.
     *  If the supplied <code>jarName</code> was not 'mangled', it will be returned unchanged.
     */
    public static String
    unmangleLibJarName(String jarName) {
        // Only the first marker counts. For example, "a-lib-foo.jar" gives "foo.jar", and
        // "x-lib-y-lib-z.jar" gives "y-lib-z.jar".
        int libDash = jarName.indexOf(DASH_LIB_DASH);

        if (libDash == -1)
            return jarName;

        else
            return jarName.substring(libDash + DASH_LIB_DASH.length());
    }

    public File
    getBaseDir() {
        return m_baseDir;
    }

    public File
    getClassesDir() {
        return new File(m_baseDir, WEBINF_CLASSES_DIR);
    }


    private String
    jspNameToBaseName(String jspFileName) {
        // Only a name with a suffix gets a class name; otherwise null is returned.
        int dot = jspFileName.lastIndexOf(".");

        if (dot == -1)
            return null;

        String mangledClassName = jspToBaseJavaName(jspFileName);
        return mangledClassName;
    }

    /** <p>Here we make an assumption about the safety of compiling a
     *  JSP by assuming that the passed in jsp file name is a JSP whose timestamp
     *  is more recent than its target byte code class file, if present. This
     *  assumption is well-founded because our caller ensures this for us.
     */
    private int
    compileJSP(String jspFileName, Map structureMappings, ClassLoader loader) {

        // The base name includes the current time, so a recompiled JSP never reuses the class name
        // of an earlier compile.
        String jspBaseFileName = jspNameToBaseName(jspFileName);
        String javaClassName = JSP_PACKAGE_NAME + "." + jspBaseFileName;
        File javaSrcFile = new File(getBaseDir(), JSP_PATH_NAME + File.separator +
                                                  jspBaseFileName + ".java");

        // The old holder is removed before any step that can fail, so after a failed compile
        // nothing is served under this path.
        m_resource.removeServletHolderByName("/" + jspFileName);

        File jspFile;

        jspFile = new File(m_baseDir, jspFileName);

        Method compileMethod = null;
        Object jspCompilerBase = null;

        PrintWriter javaSrcWriter;

        try {
            // The compiler is reached only through the supplied loader, so its classes need not be
            // visible to this class's own loader.
            Class jspcUtilClass = loader.loadClass("com.syrorio.shr.jspcompiler.JSPCUtil");

            Method createJSPCompilerMethod = jspcUtilClass.getMethod("createJSPCompiler",
                                                                     fileClass == null ? (fileClass = classForName("java.io.File"))
                                                                                       : fileClass,
                                                                     classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader"))
                                                                                           : classLoaderClass,
                                                                     listClass == null ? (listClass = classForName("java.util.List"))
                                                                                       : listClass);

            jspCompilerBase =   createJSPCompilerMethod.invoke(null, m_baseDir, loader,
                                                            m_resource.getWebInfLibJarNames());

            Class jspCompilerBaseClass = jspCompilerBase.getClass();


            compileMethod = jspCompilerBaseClass.getMethod("compile",
                                                           printWriterClass == null ? (printWriterClass = classForName("java.io.PrintWriter"))
                                                                                    : printWriterClass,
                                                           stringClass == null ? (stringClass = classForName("java.lang.String"))
                                                                               : stringClass,
                                                           fileClass == null ? (fileClass = classForName("java.io.File"))
                                                                             : fileClass);

            javaSrcWriter = null;
        }
        
        catch (InvocationTargetException ex) {
            // The message comes from the exception thrown inside createJSPCompiler, not from the
            // reflective wrapper.
            Throwable targetEx = ex.getTargetException();
            m_errors = "Unable to create the JSP compiler: "+targetEx.getMessage();
            return -1;
        }
        
        catch (Exception ex) {
            m_errors = "Unable to create the JSP compiler: "+ex.getMessage();
            return -1;
        }
        
        try {
            // The source is written in UTF8 to match the -encoding option given to javac.
            javaSrcWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                                        new FileOutputStream(javaSrcFile),JAVA_SOURCE_CHARSET)));
        }
        
        catch (Exception ex) {
            m_errors = "Error in creating the generated Java file: "+ex.getMessage();
            return -1;
        }
        
        try {
            compileMethod.invoke(jspCompilerBase,javaSrcWriter,jspBaseFileName,jspFile);
        }
        
        catch (InvocationTargetException ex) {
            // The translator's own message, as for createJSPCompiler above.
            m_errors="Error invoking the JSP compiler: "+ex.getTargetException().getMessage();
            return -1;
        }

        catch (Exception ex) {
            m_errors="Error invoking the JSP compiler: "+ex.getMessage();
            return -1;
        }
        
        finally {
            // Closing flushes the buffered source before javac reads the file.
            if (javaSrcWriter != null)
                javaSrcWriter.close();
        }
        
        if (compileJavaFile(javaSrcFile) != 0)
            return -1;

        // The mapping and the holder are registered only after both the JSP and the Java compile
        // succeed.
        structureMappings.put("/" + jspFileName,javaClassName);

        AgWarServletHolder holder = new AgWarServletHolder(javaClassName,javaClassName,m_globalRoleNames);

        m_resource.addServletHolder(holder);
        return 0;
    }


    /** @return  0 if successful, -1 if unsuccessful.
     */
    private int
    compileJavaFile(File sourceFile) {

        // The -d root is WEB-INF/classes, so the package path puts the class where compile() looks
        // for it.
        String[] args = {"-d",getClassesDir().getPath(),"-g","-encoding",JAVA_SOURCE_CHARSET,
                         "-classpath",m_classpath,sourceFile.getPath()};

        PrintStream sysOut = System.out;
        PrintStream sysErr = System.err;

        ByteBufferOutputStream errlog = new ByteBufferOutputStream();
        PrintStream newOut = new PrintStream(errlog);

        try {
            // Capture the compiler output
            System.setOut(newOut);
            // System.out and System.err are process-wide, so output from other threads during the
            // compile is captured as well. Both are restored in finally.
            System.setErr(newOut);
            new Main();

            int status = Main.compile(args);

            if (status == 0) {
                return 0;
            }

            // A nonzero status means javac failed; everything it printed becomes the error text.
            m_errors = errlog.toString();

            return -1;
        }

        catch (Exception ex) {
            ex.printStackTrace();
            m_errors = "Invocation of the Java compiler failed: "+ex.getMessage();
            return -1;
        }

        finally {
            System.setOut(sysOut);
            System.setErr(sysErr);
        }
    }
    /** <p>Accept a String representing a JSP file name, including the '.' and suffix,
     *  and return a java identifier for the generated class, without the package
     *  prefix.
     *
     *  <p>Characters that are not allowed in a java identifier become '_'; the
     *  absolute hash code of the name and the current time are appended.
     */
    private static String
    jspToBaseJavaName(String jspName) {
        // For example, "dir/a.jsp" with hash code h at time t becomes "dir_a_jsp_h_t", where h is
        // the absolute value of the hash code.
        int         len = jspName.length();
        StringBuffer sb = new StringBuffer(len + 1);

        if (len > 0 && !Character.isJavaIdentifierStart(jspName.charAt(0)))
            sb.append('_');

        for (int i = 0; i < len; i++) {
            char c = jspName.charAt(i);

            if (Character.isJavaIdentifierPart(c))
                sb.append(c);

            else
                sb.append('_');
        }

        sb.append('_');
        sb.append(Math.abs(jspName.hashCode()));
        sb.append('_');
        sb.append((new Long(System.currentTimeMillis())).toString());

        return sb.toString();
    }

    /**
     * The checked ClassNotFoundException is turned into an Error so this can be called inside the
     * field-caching expressions.
     */
    static Class classForName(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
