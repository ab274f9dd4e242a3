/*
 * Uses HttpServerTest's start and stop with a database name of its own, so every test here runs
 * against one server in this JVM on the system database. Code that needs the server's naming runs
 * through inServer, on a new thread that carries the server's session as a request thread does.
 * EJB jar metadata is written by jar and stored by put over HTTP; statistics are reached through
 * an AgoServer on the running server, and the shell through Shell.run. The tests check lookups
 * under EJBLocalHome, java:comp/env, java:pm, EIS and JDBCSys, the statistics tree and the shell's
 * commands.
 */
package com.syrorio.srv.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.admin.AgoServer;
import com.syrorio.srv.commandshell.Shell;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgEISResourceAdapter;
import com.syrorio.srv.connector.AgEISResourceAdapterManager;
import com.syrorio.srv.connector.AgoConnectionManagerFactory;
import com.syrorio.srv.ejb2.base.AgiLocalHome;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;
import com.syrorio.srv.resources.AgEjbJarResource;
import com.syrorio.srv.resources.HTTPResource;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JNDI inside the server, EJB homes on the system database, the EJB 2 statistics and the shell's
 * commands, on a server started as HttpServerTest starts it.
 */
class ServerNamingTest
{
    /**
     * A Basic Authorization header line for admin, ending in CRLF so the type header can follow
     * it.
     */
    static final String AUTH = "Authorization: Basic "
        + Base64.getEncoder().encodeToString("admin:adminpw".getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";

    /** A local home as the deployer generates it. */
    public static class CartHome extends AgoHome implements AgiLocalHome
    {
    }

    /** A resource adapter's connection factory that hands out its connection manager. */
    public static class EchoMCF implements ManagedConnectionFactory
    {
        /**
         * Returns the connection manager it is given, so the connection factory a lookup yields is
         * that manager itself.
         */
        public Object createConnectionFactory(ConnectionManager cm) { return cm; }
        /**
         * The rest return null or do nothing; the test creates no managed connection.
         */
        public Object createConnectionFactory() { return null; }
        public ManagedConnection createManagedConnection(Subject s, ConnectionRequestInfo i) { return null; }
        public ManagedConnection matchManagedConnections(Set set, Subject s, ConnectionRequestInfo i) { return null; }
        public void setLogWriter(PrintWriter out) { }
        public PrintWriter getLogWriter() { return null; }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // The name must be set before HttpServerTest.start, which boots and drops the database
        // under that name.
        HttpServerTest.DB = "daemon_naming" + ProcessHandle.current().pid();
        HttpServerTest.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        HttpServerTest.stop();
    }

    /** Runs job on a thread of its own, as a request or an agent runs, with the server's session. */
    static <T> T inServer(Callable<T> job) throws Exception
    {
        try {
            // The session is set on the worker thread before the job runs; get waits for the job
            // and returns its result.
            return Executors.newSingleThreadExecutor().submit(() -> {
                AmbryThread.setCurrentSession(((httpd) HttpServerTest.server).getSession());
                return job.call();
            }).get();
        } catch (ExecutionException x) {
            // Rethrowing the cause lets callers and assertThrows see the job's own exception, such
            // as NameNotFoundException, not the ExecutionException that wraps it.
            throw (Exception) x.getCause();
        }
    }

    static String jar(String name, String jndiName, String homeClass)
    {
        // jar("cart.jar", "test/Cart", CartHome's name) describes one bean Cart of type 0 in the
        // jar cart.jar, whose local home class is CartHome and whose local JNDI name is test/Cart.
        return "EJBJAR { Name = \"" + name + "\" EJBJarName = \"" + name + "\" Active = true DeploymentVersion = \"1\"\n"
            + " EJBInfo { EJBRuntimeInfo { EJBContainerVersion = 2 EJBBeans {\n"
            + "  BEAN { EJBName = \"Cart\" EJBBeanType = 0 EJBLocalHomeGeneratedClass = \"" + homeClass + "\""
            + " EJBLocalJndiName = \"" + jndiName + "\" } } } } }\n";
    }

    static String put(String path, String body) throws Exception
    {
        // The type header names AgEjbJarResource as the resource class of the stored jar metadata.
        return HttpServerTest.send("PUT", "/" + HttpServerTest.DB + "/SilverStream/Objectstore/Jars/" + path,
            AUTH + HttpServerTest.type("AgEjbJarResource"), body);
    }

    /** The child of the statistics tree named name. */
    static AgiAdmStatElement child(AgiAdmStatElement parent, String name) throws Exception
    {
        // Scans the container's children by name and returns the first match.
        for (Enumeration e = ((AgiAdmStatContainer) parent).getChildren(0); e.hasMoreElements();)
        {
            AgiAdmStatElement c = (AgiAdmStatElement) e.nextElement();
            if (name.equals(c.getName()))
                return c;
        }
        // fail throws, so the return only satisfies the compiler.
        fail(name + " not under " + parent.getName());
        return null;
    }

    static List<String> names(NamingEnumeration e) throws Exception
    {
        List<String> names = new ArrayList<>();
        // Collects the names of the bindings in the order the enumeration gives them.
        while (e.hasMore())
            names.add(((NameClassPair) e.next()).getName());
        return names;
    }

    /**
     * An EJB jar PUT on the system database deploys its bean: the local home is found by its JNDI
     * name, through java:comp/env in a component, its properties name it, the statistics tree
     * shows it, and DELETE takes it away.
     */
    @Test
    void ejbJarOnTheSystemDatabase() throws Exception
    {
        String reply = put("Cart", jar("cart.jar", "test/Cart", CartHome.class.getName()));
        assertEquals(201, HttpServerTest.status(reply), reply);

        // The component's deployment metadata maps the reference ejb/Cart to the bean's JNDI name
        // test/Cart.
        AgMetaData deploy = MetaDataParser.fromString(
            "APP { EJBLocalRefs { REF { Name = \"ejb/Cart\" EJBLink = \"test/Cart\" } } }", null);
        Object[] found = inServer(() -> {
            // The environment is set on the thread before the InitialContext is made, so
            // java:comp/env resolves against it.
            AmbryThread.setJavaCompEnvMeta(AppEnvMetaDataConverter.processEnvironmentMeta((httpd) HttpServerTest.server, deploy));
            InitialContext ctx = new InitialContext();
            return new Object[] { ctx.lookup("EJBLocalHome/test/Cart"), ctx.lookup("java:comp/env/ejb/Cart") };
        });
        assertTrue(found[0] instanceof CartHome);
        // Both names lead to the same home object.
        assertSame(found[0], found[1]);

        AgEjbJarResource res = inServer(() -> (AgEjbJarResource) HTTPResource.lookupResource(
            (HTTPResource) ((httpd) HttpServerTest.server).getRootResource(), "/" + HttpServerTest.DB + "/SilverStream/Objectstore/Jars/Cart"));
        AgMetaData props = res.getProperties();
        assertArrayEquals(new String[] {"test/Cart"}, props.findChild(null, "Name", "EjbJndiNames").getStringArrayValue("Value"),
                          "a local home is listed by its local JNDI name");

        AgoServer admin = new AgoServer((httpd) HttpServerTest.server, ((httpd) HttpServerTest.server).getSession());
        // The path runs Databases, the database's name in lower case, EJB2, then the jar's name.
        AgiAdmStatContainer jarStats = (AgiAdmStatContainer) child(child(child(child(admin.getStatServer(),
            "Databases"), HttpServerTest.DB.toLowerCase()), "EJB2"), "cart.jar");
        AgiAdmStatElement home = child(jarStats, CartHome.class.getName());
        assertEquals("Ejb2Home", home.getType());
        // The owner path from the jar's Active statistic addresses it in the stat set query, which
        // counts one home.
        String owner = jarStats.getStatInfo("Active").getOwnerPath();
        assertArrayEquals(new long[] {1}, admin.getStatSet(MetaDataParser.fromString(
            "SET { STAT { StatName = \"Active\" OwnerPath = \"" + owner + "\" } }", null)).getValues(), "homes deployed from the jar");

        // "jndi 2 EJBLocalHome" lists that context two levels deep.
        assertTrue(Shell.run("jndi 2 EJBLocalHome").contains("test/Cart"));
        assertTrue(Shell.run("dump ejb Cart").contains("Dumping Information for Local bean: test/Cart"));

        // After the DELETE, the local home's name is unbound.
        assertEquals(2, HttpServerTest.status(HttpServerTest.send("DELETE",
            "/" + HttpServerTest.DB + "/SilverStream/Objectstore/Jars/Cart", AUTH, null)) / 100);
        assertThrows(NameNotFoundException.class, () -> inServer(() -> new InitialContext().lookup("EJBLocalHome/test/Cart")));
    }

    /** A home class that the jar lacks fails the deployment and binds nothing. */
    @Test
    void missingHomeClassFailsTheDeployment() throws Exception
    {
        // The home class cannot be loaded, so the PUT answers 500.
        assertEquals(500, HttpServerTest.status(put("Broken", jar("broken.jar", "test/Broken", "no.such.Home"))));
        assertThrows(NameNotFoundException.class, () -> inServer(() -> new InitialContext().lookup("EJBLocalHome/test/Broken")));
    }

    /** A component's environment entries resolve under java:comp/env; an unknown name does not. */
    @Test
    void javaCompEnvFromAComponent() throws Exception
    {
        AgMetaData deploy = MetaDataParser.fromString(
            "APP { EJBEnvironment { ENTRY { Name = \"greeting\" Type = \"java.lang.String\" Value = \"hello\" }\n"
            + " ENTRY { Name = \"limits/max\" Type = \"java.lang.Integer\" Value = \"7\" } } }", null);
        Object[] found = inServer(() -> {
            AmbryThread.setJavaCompEnvMeta(AppEnvMetaDataConverter.processEnvironmentMeta((httpd) HttpServerTest.server, deploy));
            InitialContext ctx = new InitialContext();
            return new Object[] { ctx.lookup("java:comp/env/greeting"), ctx.lookup("java:comp/env/limits/max"),
                                  ctx.lookup("java:pm/TransactionManager") };
        });
        assertEquals("hello", found[0]);
        // The Integer type turns the stored text "7" into an Integer.
        assertEquals(7, found[1]);
        // java:pm/TransactionManager is the server's own transaction manager object.
        assertSame(((httpd) HttpServerTest.server).getTransactionManager(), found[2]);
        assertThrows(NameNotFoundException.class, () -> inServer(() -> new InitialContext().lookup("java:comp/env/nothing")));
    }

    /** A connector pool is bound under EIS, and JDBCSys lists the databases' connection sets. */
    @Test
    void eisListsConnectorPools() throws Exception
    {
        // The flag is set only around the create and reset in finally, so it is false again for
        // the other tests even if create throws.
        AgConnectionManager.m_testStandAlone = true;
        AgEISResourceAdapterManager.getEISResourceAdapterManager().addResourceAdapter(new AgEISResourceAdapter(
            "echo-ra", EchoMCF.class.getName(), false, AgEISResourceAdapter.NO_TRANSACTION, null, "/echo.rar", "echo", null, null));
        Hashtable props = new Hashtable();
        props.put(AgoConnectionManagerFactory.USER, "u");
        props.put(AgoConnectionManagerFactory.PASSWD, "p");
        props.put(AgoConnectionManagerFactory.RA_NAME, "echo-ra");
        props.put(AgoConnectionManagerFactory.IS_XA, Boolean.FALSE);
        Object pool;
        try {
            pool = AgoConnectionManagerFactory.getConnectionManagerFactory().create("acct", props);
        } finally {
            AgConnectionManager.m_testStandAlone = false;
        }

        List<String> eis = inServer(() -> names(new InitialContext().list("EIS")));
        // The pool is the only binding under EIS.
        assertEquals(List.of("acct"), eis);
        // The object bound as EIS/acct is the very object create returned.
        assertSame(pool, inServer(() -> new InitialContext().lookup("EIS/acct")));
        assertTrue(inServer(() -> names(new InitialContext().list("JDBCSys"))).contains(HttpServerTest.DB));
        assertTrue(Shell.run("jndi 2 EIS").contains("acct"));
    }

    /** help lists every command; jndi walks the whole name space; trace ejb2 sets the EJB 2 debug bits. */
    @Test
    void shellCommands() throws Exception
    {
        String help = Shell.run("help");
        // Each keyword must appear followed by a space in the help text.
        for (String keyword : Shell.keywords())
            assertTrue(help.contains(keyword + " "), keyword + " in " + help);
        String jndi = Shell.run("jndi");
        for (String name : new String[] {"Databases", "JDBCSys", "EIS", "java:pm", "EJBLocalHome", "Completed retrieval"})
            assertTrue(jndi.contains(name), name + " in " + jndi);
        // A flag in the place of the depth is refused with the maxLevels message.
        assertTrue(Shell.run("jndi -c").contains("Invalid value for maxLevels"), "a flag in the place of the depth");
        // 12 is 8 + 4, so bit 8 is set and bit 1 is not.
        Shell.run("trace ejb2 12");
        assertTrue(AgoEJB2Debug.isDebug(8) && !AgoEJB2Debug.isDebug(1));
        Shell.run("trace ejb2");
        assertFalse(AgoEJB2Debug.isDebug(8), "no bitmask turns the tracing off");
    }
}
