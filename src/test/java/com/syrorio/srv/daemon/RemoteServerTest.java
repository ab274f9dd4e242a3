/*
 * Boots a system database with IIOP listening and a name service on a second free port, starts the
 * http-server handler in this JVM, and looks up its remote server through that name service. Every
 * test then calls the one stub held in remote. The static fields are shared state: start fills
 * them, the tests read them, and stop shuts the server down, drops the database and then checks
 * the stub against the stopped server. session is set only by opensSessionsOfTheServer, so stop
 * checks it only when that test ran.
 */
package com.syrorio.srv.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgiRemoteServer;
import com.syrorio.rt.util.AgiRemoteSession;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.srv.http.httpd;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Locale;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * A server started with the ORB on, reached as its client programs reach it: the remote server
 * (AgoRMIServer through AgoRMIServerPOATie) looked up by its corbaname in the server's name service.
 */
public class RemoteServerTest
{
    /**
     * The process id in the name keeps concurrent runs on one database server from sharing a
     * database.
     */
    static final String DB = "daemon_rmi" + ProcessHandle.current().pid();
    static httpd server;
    static int port;
    static int nameServicePort;
    static AgiRemoteServer remote;
    static AgiRemoteSession session;

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket closes on return,
     * so the port is free for the server to bind.
     */
    static int freePort() throws Exception
    {
        try (ServerSocket free = new ServerSocket(0))
        {
            return free.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        port = freePort();
        nameServicePort = freePort();
        File props = HttpServerTest.bootSystemDatabase(DB, port);
        // The IIOP lines are appended after the settings the boot tool wrote, so the server starts
        // with both.
        Files.writeString(props.toPath(), "http-server.com.syrorio.srv.iiop.listen=true\n"
            + "http-server.com.syrorio.srv.iiop.nameServicePort=" + nameServicePort + "\n", StandardOpenOption.APPEND);
        DaemonProperties dp = new DaemonProperties();
        dp.load(new FileInputStream(props));
        // The handler is cast to httpd so that stop and the session test can reach shutdown and
        // the session manager.
        server = (httpd) new ServerHandlerManager(dp).lookupServerHandler("http-server");
        // The part before '#' is the name service's host and port; the part after it is the name
        // the handler is bound under.
        Object ref = new InitialContext().lookup("corbaname:iiop:localhost:" + nameServicePort + "#RMI/http-server");
        // A CORBA reference from the lookup is not a plain Java cast target, so narrow turns it
        // into the interface type.
        remote = (AgiRemoteServer) PortableRemoteObject.narrow(ref, AgiRemoteServer.class);
    }

    @AfterAll
    static void stop() throws Exception
    {
        // If start failed before the handler existed, there is nothing to stop or check.
        if (server == null)
            return;
        server.shutdown();
        try (Connection c = DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD);
             Statement s = c.createStatement())
        {
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
        }
        // After shutdown the stub still exists but its calls fail with the transient exception.
        assertThrows(AgoTransientSystemException.class, () -> remote.getAnonymousSession(Locale.US),
                     "a stopped server opens no sessions");
        if (session != null)
            assertTrue(((ObjectImpl) session)._non_existent(), "the sessions left the ORB with the server");
    }

    @Test
    void checksVersionsAndCredentials() throws Exception
    {
        assertEquals(new AgVersionNumber(11, 0), remote.versionCheck(new AgVersionNumber(11, 0)));
        AgoVersionUnsupportedException refused = assertThrows(AgoVersionUnsupportedException.class,
            () -> remote.versionCheck(new AgVersionNumber(3, 0)));
        assertEquals(AgVersionNumber.CUR_VALUE, refused.getPreferredVersionNumber());
        // Version 10 is accepted as well; the next assertion repeats the refusal of 3.0 after this
        // check.
        assertEquals(new AgVersionNumber(10, 0), remote.versionCheck(new AgVersionNumber(10, 0)));
        assertEquals(AgVersionNumber.CUR_VALUE, assertThrows(AgoVersionUnsupportedException.class,
            () -> remote.versionCheck(new AgVersionNumber(3, 0))).getPreferredVersionNumber(),
            "an older client's check sets the version of no other client");
        assertTrue(remote.verifyClientCredentials("admin", "adminpw", Locale.US));
        assertFalse(remote.verifyClientCredentials("admin", "nope", Locale.US));
    }

    @Test
    void opensSessionsOfTheServer() throws Exception
    {
        int before = server.getSessionManager().getSessionCount();
        session = remote.getAnonymousSession(Locale.GERMANY);
        assertFalse(((ObjectImpl) session)._non_existent());
        assertNotNull(remote.getSession(new AgoUserLoginInfo("admin", "adminpw"), Locale.US));
        assertThrows(AgoSecurityException.class, () -> remote.getSession(new AgoUserLoginInfo("admin", "nope"), Locale.US));
        // Two sessions are added, the anonymous one and admin's; the refused log-on adds none.
        assertEquals(before + 2, server.getSessionManager().getSessionCount());
    }

    @Test
    void versionResourceAndNamespaceNameTheNameService() throws Exception
    {
        String version = HttpServerTest.send(port, "GET", "/SilverStream/Version", "User-Agent: SilverStream Client/11.0\r\n", null);
        // The version resource's reply ends with the name service port on a line of its own.
        assertTrue(version.endsWith("\n" + nameServicePort + "\n"), version);
        assertEquals("corbaname:iiop:localhost:" + nameServicePort, remote.getNamespaceURL());
    }

    @Test
    void tieRefusesUnknownOperations()
    {
        ObjectImpl ref = (ObjectImpl) remote;
        // _request and _invoke send an operation name that the tie's dispatch does not know.
        assertThrows(BAD_OPERATION.class, () -> ref._invoke(ref._request("noSuchOperation", true)));
    }
}
