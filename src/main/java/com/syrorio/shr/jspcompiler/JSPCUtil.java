package com.syrorio.shr.jspcompiler;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;

import org.apache.jasper.JspC;

/**
 * The JSP compiler of a web application that runs from the filesystem: translates one of its
 * JSP pages into the Java source of a servlet, with Apache Jasper's JSP translator. The caller
 * (AgWarFilesystemHelper) compiles that source with the JDK's compiler.
 */
public class JSPCUtil
{
    /** The package of the generated servlets. */
    public static final String PACKAGE_NAME = "com.syrorio.gen.jsp";

    private File m_baseDir;
    private ClassLoader m_loader;

    private JSPCUtil(File baseDir, ClassLoader loader)
    {
        m_baseDir = baseDir;
        m_loader = loader;
    }

    /**
     * A compiler for the pages of the application whose root is baseDir; loader is the
     * application's class loader. The translator finds the tag libraries and tag handlers in
     * WEB-INF/classes and the jars of WEB-INF/lib (libJars) itself.
     */
    public static JSPCUtil createJSPCompiler(File baseDir, ClassLoader loader, List libJars)
    {
        return new JSPCUtil(baseDir, loader);
    }

    /**
     * Writes to out the Java source of the servlet className (in PACKAGE_NAME) that jspFile, a
     * page under the application's root, translates to. A page that doesn't translate throws
     * the translator's message.
     */
    public void compile(PrintWriter out, String className, File jspFile) throws Exception
    {
        File outDir = Files.createTempDirectory("jspc").toFile();
        Thread thread = Thread.currentThread();
        ClassLoader saved = thread.getContextClassLoader();
        try {
            JspC jspc = new JspC();
            jspc.setUriroot(m_baseDir.getPath());
            jspc.setJspFiles(jspFile.getPath());
            jspc.setPackage(PACKAGE_NAME);
            jspc.setClassName(className);
            jspc.setOutputDir(outDir.getPath());
            jspc.setCompile(false);
            // The translator takes the thread's loader as the parent of its own: a URL loader.
            thread.setContextClassLoader(new URLClassLoader(new URL[0], m_loader));
            jspc.execute();
            File source = new File(outDir, PACKAGE_NAME.replace('.', File.separatorChar) + File.separator
                                           + className + ".java");
            out.write(new String(Files.readAllBytes(source.toPath()), jspc.getJavaEncoding()));
        }
        finally {
            thread.setContextClassLoader(saved);
            delete(outDir);
        }
    }

    private static void delete(File file) throws IOException
    {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }
}
