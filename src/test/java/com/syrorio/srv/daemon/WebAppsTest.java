/*
 * Runs the server as a separate JVM so tests can stop and restart it, with HTTP and HTTPS
 * listening on two free ports. start boots the database, adds HTTPS, starts the process, compiles
 * a servlet and a page class with the system compiler against this test's class path, and uploads
 * a classes jar and a contents jar that every WAR made by war shares. Tests store metadata with
 * deploy and read through get and body; put, which every upload goes through, asserts a 2xx reply
 * and shows the server log on failure. The temporary folder holds the sources, compiled classes,
 * the server log and the server's application root; stop ends the process, drops the database and
 * deletes the folder.
 */
package com.syrorio.srv.daemon;

import static com.syrorio.srv.daemon.HttpServerTest.status;
import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.resources.AgWarListenerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.ServletContext;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deploys web applications and dynamic pages the way a user uploads them (jars under
 * SilverStream/Classes, deployment metadata under SilverStream/Objectstore/Jars) to a server
 * started as a program, so that it can be restarted; its application root (where WARs deployed
 * to the filesystem unpack) and servlet temporary folders are in a temporary folder.
 */
class WebAppsTest
{
    /**
     * The process id in the name keeps concurrent runs on one database server from sharing a
     * database.
     */
    static final String DB = "daemon_web" + ProcessHandle.current().pid();
    static final String AUTH = "Authorization: Basic "
        + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
    static Path work;
    static File props;
    static int port;
    static int httpsPort;
    static Process server;

    @BeforeAll
    static void start() throws Exception
    {
        work = Files.createTempDirectory("webapps");
        // Both sockets are open at once, so the two ports differ; closing them frees the ports for
        // the server.
        try (ServerSocket free = new ServerSocket(0); ServerSocket free2 = new ServerSocket(0))
        {
            port = free.getLocalPort();
            httpsPort = free2.getLocalPort();
        }
        props = HttpServerTest.bootSystemDatabase(DB, port);
        // The HTTPS settings are appended after those the boot tool wrote.
        Files.writeString(props.toPath(), "http-server.com.syrorio.srv.https.listen_rsa_rt=true\n"
            + "http-server.com.syrorio.srv.https.port_rsa_rt=" + httpsPort + "\n", java.nio.file.StandardOpenOption.APPEND);
        startServer();
        // The WAR's servlet and the page's class are compiled here, off the server's class path.
        Files.writeString(work.resolve("Hello.java"), """
            package demo;
            public class Hello extends javax.servlet.http.HttpServlet {
              protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp)
                  throws java.io.IOException {
                String name = req.getParameter("name");
                if (name == null) { resp.sendError(400, "no name"); return; }
                resp.getWriter().print("Hello, " + name + " from " + getInitParameter("greeter"));
              }
            }""");
        // Greeter replaces $NAME in m_html; the dynamic page test stores Greeter.html with the
        // text that this replacement works on.
        Files.writeString(work.resolve("Greeter.java"), """
            package com.syrorio.gen.pages;
            public class Greeter extends com.syrorio.shr.page.AgpPage {
              protected void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse res)
                  throws java.io.IOException {
                String name = req.getParameter("name");
                if (name == null) { res.sendError(400, "no name"); return; }
                res.getWriter().print(m_html.replace("$NAME", name));
              }
            }""");
        // The compiler's exit code is 0 on success; -proc:none turns annotation processing off and
        // -d writes the classes under work/classes.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d",
            work.resolve("classes").toString(), "-cp", System.getProperty("java.class.path"),
            work.resolve("Hello.java").toString(), work.resolve("Greeter.java").toString()));
        // The classes jar holds only Hello; the contents jar holds a static page, a JSP that
        // prints its who parameter and 6*7, a JSP that does not compile, and a JSP whose name
        // starts with a digit.
        put("/SilverStream/Classes/Jars/demo-classes.jar", "application/java-archive",
            jar(Map.of("demo/Hello.class", Files.readAllBytes(work.resolve("classes/demo/Hello.class")))));
        put("/SilverStream/Classes/Jars/demo-contents.jar", "application/java-archive", jar(Map.of(
            "hello.html", "<p>static</p>".getBytes(),
            "time.jsp", "<%@ page contentType=\"text/plain\" %><% String who = request.getParameter(\"who\"); %>JSP to <%= who %>, 6*7=<%= 6*7 %>".getBytes(),
            "broken.jsp", "<% int x = ; %>".getBytes(),
            "404.jsp", "<%@ page contentType=\"text/plain\" %>not found".getBytes())));
    }

    @AfterAll
    static void stop() throws Exception
    {
        // server is null if start failed before the process began.
        if (server != null)
            stopServer();
        try (Connection c = DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD);
             Statement s = c.createStatement())
        {
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
        }
        try (java.util.stream.Stream<Path> files = Files.walk(work))
        {
            // Reverse order puts each file before the directory that holds it, so directories are
            // empty when deleted.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    static void startServer() throws Exception
    {
        // The child JVM runs ServerHandlerManager on the properties file, with the application
        // root and the home in the work folder and its output in server.log.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Xbootclasspath/a:target/boot", "-cp", System.getProperty("java.class.path"),
            "-Dcom.syrorio.ApplicationRoot=" + work, "-Dsssw.home=" + work + File.separator,
            "com.syrorio.srv.daemon.ServerHandlerManager", props.getPath())
            .redirectErrorStream(true).redirectOutput(work.resolve("server.log").toFile()).start();
        // Up to 600 tries at 100 ms apart, so about a minute, before the start counts as failed.
        for (int i = 0; i < 600; i++)
        {
            // The HTTPS listener opens after the HTTP one.
            try (Socket s = new Socket("localhost", port); Socket secure = new Socket("localhost", httpsPort))
            {
                return;
            }
            catch (java.io.IOException notYet)
            {
                // A process that has ended stops the wait at once, with its log in the message.
                assertTrue(server.isAlive(), () -> "the server stopped: " + log());
                Thread.sleep(100);
            }
        }
        fail("the server did not start: " + log());
    }

    static void stopServer() throws Exception
    {
        // waitFor makes sure the process has ended before a restart binds the same ports.
        server.destroy();
        server.waitFor();
    }

    static String log()
    {
        try
        {
            return Files.readString(work.resolve("server.log"));
        }
        catch (java.io.IOException ex)
        {
            return ex.toString();
        }
    }

    static byte[] jar(Map<String, byte[]> entries) throws Exception
    {
        // The jar is built in memory; closing the JarOutputStream finishes it before toByteArray.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes))
        {
            for (Map.Entry<String, byte[]> e : entries.entrySet())
            {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** Stores content under the system database's path, as a user with the admin's rights. */
    static String put(String path, String type, byte[] content) throws Exception
    {
        // ISO-8859-1 maps each byte to one char, so binary content such as class files can pass as
        // the String body.
        String reply = HttpServerTest.send(port, "PUT", "/" + DB + path, AUTH + "Content-Type: " + type + "\r\n",
                                           new String(content, StandardCharsets.ISO_8859_1));
        // The message is built only on failure and carries the server log.
        assertEquals(2, status(reply) / 100, () -> reply + log());
        return reply;
    }

    static void deploy(String name, String resourceClass, String meta) throws Exception
    {
        // The content type's resource-class parameter names the resource class that holds the
        // metadata.
        put("/SilverStream/Objectstore/Jars/" + name, "text/plain; resource-class=com.syrorio.srv.resources."
            + resourceClass, meta.getBytes(StandardCharsets.UTF_8));
    }

    static String get(String path) throws Exception
    {
        return HttpServerTest.send(port, "GET", "/" + DB + path, null, null);
    }

    static String body(String reply)
    {
        // The body starts after the first blank line; +4 skips the CRLF CRLF.
        return reply.substring(reply.indexOf("\r\n\r\n") + 4);
    }

    static String war(String name, String extra)
    {
        // war("shop", extra) gives a WAR at URL shop whose servlet Hello is mapped to /hello with
        // greeter "shop", so /shop/hello?name=Ann answers "Hello, Ann from shop".
        return "WAR { Name = \"" + name + "\" DeploymentVersion = \"1\" URL = [\"" + name + "\"] " + extra
            + " WarContentsJar = \"demo-contents.jar\" WarClassesJar = \"demo-classes.jar\""
            + " WarServletMapping = [\"/hello\", \"Hello\"]"
            + " WarServlet { Name = \"Hello\" WarServletClass = \"demo.Hello\" WarServletInitParams = [\"greeter\", \"" + name + "\"] } }";
    }

    void assertServes(String war) throws Exception
    {
        // The greeting's last word comes from the init parameter that war set to the WAR's name.
        assertEquals("Hello, Ann from " + war, body(get("/" + war + "/hello?name=Ann")));
        assertEquals("Hello, Bob from " + war, body(get("/" + war + "/hello?name=Bob")));
        assertEquals(400, status(get("/" + war + "/hello")), "the servlet refuses a request without a name");
        assertEquals("<p>static</p>", body(get("/" + war + "/hello.html")));
    }

    /** A WAR deployed to the filesystem serves its servlet, static file and JSP source, also when
     *  deployed again and after the server's restart (its stored metadata keeps its size). */
    @Test
    void warServesServletStaticFileAndJspAcrossRedeployAndRestart() throws Exception
    {
        String meta = war("shop", "WarDeployToFilesystem = true");
        deploy("shop", "AgWarResource", meta);
        assertServes("shop");
        assertEquals("JSP to Cy, 6*7=42", body(get("/shop/time.jsp?who=Cy")).trim());
        assertEquals("not found", body(get("/shop/404.jsp")).trim(), "a JSP whose name starts with a digit");
        // The same metadata stored again redeploys the WAR, after which the JSP still answers.
        deploy("shop", "AgWarResource", meta);
        assertEquals("JSP to Di, 6*7=42", body(get("/shop/time.jsp?who=Di")).trim());
        stopServer();
        startServer();
        assertServes("shop");
        assertEquals("JSP to Ed, 6*7=42", body(get("/shop/time.jsp?who=Ed")).trim());
        // The stored metadata is read back with admin's rights after the restart.
        String stored = HttpServerTest.send(port, "GET", "/" + DB + "/SilverStream/Objectstore/Jars/shop", AUTH, null);
        assertEquals(200, status(stored), stored);
        assertTrue(stored.contains("WarDeployToFilesystem = true"), stored);
    }

    /** A JSP that doesn't compile answers 500 with the compiler's output. */
    @Test
    void brokenJspAnswersTheCompilersOutput() throws Exception
    {
        deploy("broken", "AgWarResource", war("broken", "WarDeployToFilesystem = true"));
        String reply = get("/broken/broken.jsp");
        assertEquals(500, status(reply));
        assertTrue(reply.contains("JSP Compilation Failure on /broken.jsp") && reply.contains("error:"), reply);
    }

    /** A constraint on GET guards its path also after a request with a method it doesn't list. */
    @Test
    void constraintGuardsItsMethodAfterAnUnlistedOne() throws Exception
    {
        deploy("guarded", "AgWarResource", war("guarded", "WarSecurityConstraint { WarSecurityRoleNames = [\"boss\"]"
            + " WarWebRsrcCollection { WarURLPatterns = [\"/hello\"] WarHTTPMethods = [\"GET\"] } }"));
        // The POST's reply serves only as the message; what counts is that the GET after it is
        // still refused.
        String post = HttpServerTest.send(port, "POST", "/" + DB + "/guarded/hello", null, "");
        assertEquals(401, status(get("/guarded/hello?name=Ann")), post);
    }

    /** A constraint of a WAR that logs on by client certificate refuses a request without one; a
     *  path that needs a confidential transport answers plain HTTP with a redirect to HTTPS, and its
     *  servlet doesn't run (it would refuse the request without a name). */
    @Test
    void securityConstraintsStopTheRequestBeforeTheServlet() throws Exception
    {
        deploy("certified", "AgWarResource", war("certified", "WarAuthMethod = \"CLIENT-CERT\" WarSecurityConstraint {"
            + " WarSecurityRoleNames = [\"boss\"] WarWebRsrcCollection { WarURLPatterns = [\"/hello\"] } }"));
        // A request without a client certificate is refused with 401 before the servlet runs.
        String reply = get("/certified/hello?name=Ann");
        assertEquals(401, status(reply), reply);

        deploy("private", "AgWarResource", war("private", "WarSecurityConstraint { WarTransportGurarantee = \"CONFIDENTIAL\""
            + " WarWebRsrcCollection { WarURLPatterns = [\"/hello\"] } }"));
        reply = get("/private/hello");
        assertEquals(302, status(reply), reply);
        // The redirect keeps the path and changes scheme and port to the HTTPS listener's.
        assertTrue(reply.contains("Location: https://localhost:" + httpsPort + "/private/hello"), reply);
    }

    /** A context listener that sets an attribute as its application starts. */
    public static class AttributeSettingListener implements javax.servlet.ServletContextListener, javax.servlet.ServletContextAttributeListener
    {
        /**
         * Static, so the listener instance, which the manager creates from its class name, can
         * call back into the manager.
         */
        static AgWarListenerManager manager;
        /**
         * Calling the manager from inside its own contextInitialized dispatch gives the nested
         * call the test checks.
         */
        public void contextInitialized(javax.servlet.ServletContextEvent e) { manager.contextAttributeAdded(e.getServletContext(), "started", "yes"); }
        public void contextDestroyed(javax.servlet.ServletContextEvent e) { }
        public void attributeAdded(javax.servlet.ServletContextAttributeEvent e) { }
        public void attributeRemoved(javax.servlet.ServletContextAttributeEvent e) { }
        public void attributeReplaced(javax.servlet.ServletContextAttributeEvent e) { }
    }

    /** The listeners' calls put back the caller's java:comp/env, also where one calls the others. */
    @Test
    void listenerSettingAnAttributeAtStartLeavesTheCallersEnvironment() throws Exception
    {
        AgMetaData war = new AgMetaData();
        war.setProperty("WarListenerList", new String[] {AttributeSettingListener.class.getName()});
        // The server is a proxy whose every method returns 0; the manager needs no real server for
        // this test.
        AttributeSettingListener.manager = new AgWarListenerManager((AgiHttpd) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AgiHttpd.class}, (p, m, a) -> 0), war, new AgMetaData());
        AttributeSettingListener.manager.init(getClass().getClassLoader());
        AgMetaData callers = new AgMetaData();
        // The caller's environment is set before the call; finally clears it so later code on this
        // thread starts without one.
        AmbryThread.setJavaCompEnvMeta(callers);
        try
        {
            // A ServletContext proxy whose every method returns null.
            AttributeSettingListener.manager.contextInitialized((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletContext.class}, (p, m, a) -> null));
            assertSame(callers, AmbryThread.getJavaCompEnvMeta());
        }
        finally
        {
            AmbryThread.setJavaCompEnvMeta(null);
        }
    }

    /** A WAR of an EAR (run from the database) starts with its EAR, also at the server's start. */
    @Test
    void warInsideEarStartsWithTheEar() throws Exception
    {
        deploy("earweb", "AgWarResource", war("earweb", "J2EEParentName = \"store\""));
        // A WAR whose parent EAR is not deployed answers 404.
        assertEquals(404, status(get("/earweb/hello?name=Ann")), "not started before its EAR");
        deploy("store", "AgEarResource", "EAR { Name = \"store\" DeploymentVersion = \"1\" EarWARJar { Name = \"earweb\" } }");
        assertServes("earweb");
        stopServer();
        startServer();
        assertServes("earweb");
    }

    /** A dynamic page answers at its own URL; with a URL list, it answers at those URLs instead. */
    @Test
    void dynamicPageAnswersItsParametersAtItsUrls() throws Exception
    {
        String dir = "/SilverStream/Classes";
        // dir grows by one segment per turn, so the directories com, com/syrorio, com/syrorio/gen
        // and com/syrorio/gen/pages are created in that order, each inside the one before.
        for (String d : new String[] {"com", "syrorio", "gen", "pages"})
            put(dir += "/" + d, "text/plain; resource-class=com.syrorio.srv.resources.AgDirectoryResource", new byte[0]);
        put(dir + "/Greeter.class", "application/java-vm", Files.readAllBytes(work.resolve("classes/com/syrorio/gen/pages/Greeter.class")));
        put(dir + "/Greeter.html", "text/html", "<b>Hi $NAME</b>".getBytes());
        // Closing a fresh ObjectOutputStream leaves only its stream header, a beans file that
        // holds no objects.
        ByteArrayOutputStream beans = new ByteArrayOutputStream();
        new java.io.ObjectOutputStream(beans).close();
        put(dir + "/Greeter.beans", "application/octet-stream", beans.toByteArray());
        String page = "PAGE { Name = \"Greeter\" PackageName = \"com.syrorio.gen.pages\" ";
        // Page metadata without a URL list answers at the page's own path.
        put("/SilverStream/Pages/Greeter.html", "text/plain; resource-class=com.syrorio.srv.resources.AgDynamicPageResource",
            (page + "}").getBytes());
        assertEquals("<b>Hi Ann</b>", body(get("/SilverStream/Pages/Greeter.html?name=Ann")));
        assertEquals("<b>Hi Bob</b>", body(get("/SilverStream/Pages/Greeter.html?name=Bob")));
        assertEquals(400, status(get("/SilverStream/Pages/Greeter.html")));

        // With a URL list, the page answers at greet and hi/there, under the database's path that
        // get adds.
        put("/SilverStream/Pages/Greeter.html", "text/plain; resource-class=com.syrorio.srv.resources.AgDynamicPageResource",
            (page + "URL = [\"greet\", \"hi/there\"] }").getBytes());
        assertEquals("<b>Hi Cy</b>", body(get("/greet?name=Cy")));
        assertEquals("<b>Hi Di</b>", body(get("/hi/there?name=Di")));
        // A DELETE at a page URL answers 501, and the reply names the method.
        String delete = HttpServerTest.send(port, "DELETE", "/" + DB + "/greet", null, null);
        assertEquals(501, status(delete));
        assertTrue(delete.contains("DELETE"), delete);
    }
}
