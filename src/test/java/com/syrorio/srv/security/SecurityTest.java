/*
 * Exercises users, groups and logging on against a system database that the fixture opens once for
 * the whole class. Users and groups are written through SSUser and SSGroup and then read back four
 * ways: through the helper lookups, through Java serialisation, through the naming context and
 * through AgLoginContext. Setup builds a dynamic proxy that implements AgiHttpd, answering only
 * the calls listed in its handler, and passes it to AgPrincipal.initialize before any test runs.
 * Each test works on principal names of its own, so the tests share the one database without
 * sharing rows.
 */
package com.syrorio.srv.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.jndi.AgoNameAlreadyBoundException;
import com.syrorio.rt.jndi.SystemDatabaseFixture;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.daemon.HttpsServerTest;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users and groups of the system database as the boot tool makes them, and logging on against
 * them as the server does, on MariaDB.
 */
class SecurityTest
{
    /**
     * Database name handed to the fixture both when it opens and when it closes.
     */
    static final String DB = "security_users";

    /**
     * The field is static, so JUnit makes this directory once for the class, and the fixture keeps
     * it as its root for the whole run.
     */
    @TempDir static Path root;
    static AmbryWebbase webmaster;
    static AgMetaData schema;
    static AgiHttpd server;

    @BeforeAll
    static void openSystemDatabase() throws Exception
    {
        // schema is read from the fixture's static field only after open has run.
        webmaster = SystemDatabaseFixture.open(DB, root);
        schema = SystemDatabaseFixture.schema;
        DaemonProperties props = new DaemonProperties(new Properties());
        // A one-element array lets the proxy's handler return a manager that is created after the
        // proxy. The manager's constructor takes the proxy itself, so neither object can be built
        // first without this indirection.
        AgoCsiv2SecurityPolicyMgr[] policy = new AgoCsiv2SecurityPolicyMgr[1];
        // Any method not named in the handler gets -1 if it returns int and null otherwise. A
        // proxy whose handler returns null for an int method throws, so the int branch must stay.
        server = (AgiHttpd) Proxy.newProxyInstance(AgiHttpd.class.getClassLoader(), new Class[] { AgiHttpd.class },
            (proxy, method, args) -> "getProperties".equals(method.getName()) ? props
                : "getIdentifier".equals(method.getName()) ? "http-server"
                : "getSecurityPolicyMgr".equals(method.getName()) ? policy[0]
                : int.class == method.getReturnType() ? Integer.valueOf(-1) : null);
        // Until this assignment runs, getSecurityPolicyMgr on the proxy answers null.
        policy[0] = new AgoCsiv2SecurityPolicyMgr(server, AgoOrbSingleton.getOrbSingleton().getSecurityCurrent());
        // AgPrincipal gets the finished proxy, so any getSecurityPolicyMgr call it makes from here
        // on sees the manager.
        AgPrincipal.initialize(server);
    }

    @AfterAll
    static void dropSystemDatabase() throws Exception
    {
        // Closes with the same connection source and database name that open returned and used.
        SystemDatabaseFixture.close(webmaster, DB);
    }

    /** The admin user and its groups as BootCreateWebbase.populateUsersGroups makes them. */
    static SSUser addUserInGroup(String name, String password, String group) throws Exception
    {
        // The borrowed connection goes back in the finally block, even when an add throws.
        AgConnection conn = webmaster.getConnection();
        try {
            // 16384 is the permission mask that the first test later checks with
            // checkPermission(16384).
            SSUser user = new SSUser(conn, schema, new AgoPrincipalName(name), "Administrator", "The administrator",
                                     16384, password);
            user.add();
            SSGroup g = new SSGroup(conn, schema, new AgoPrincipalName(group), "Administrators", 0);
            g.add();
            // The membership is added only after both the user and the group have been added.
            g.addUser(user);
            return user;
        } finally {
            webmaster.releaseConnection(conn);
        }
    }

    @Test
    void usersAndGroupsAreStoredWithTheirMemberships() throws Exception
    {
        SSUser user = addUserInGroup("security_admin", "secret", "security_admins");
        AgConnection conn = webmaster.getConnection();
        try {
            // Lookup is by name; matching UUIDs show that it reaches the row written by add.
            AgUser found = UserHelper.lookupUser(conn, new AgoPrincipalName("security_admin"));
            assertEquals(user.getUUID(), found.getUUID());
            assertTrue(found.checkPermission(16384));
            // The enumeration is flattened to its string form, so this is a substring match on the
            // list's text.
            assertTrue(Collections.list(UserHelper.enumerateUsers(conn)).toString().contains("security_admin"));
            AgGroup group = GroupHelper.lookupGroup(conn, new AgoPrincipalName("security_admins"));
            assertTrue(GroupHelper.isMember(conn, group, found));
            // The group is new in this test, so exactly one member is expected.
            assertEquals(1, GroupHelper.getGroupUsers(conn, group).size());
            // the password is kept hashed, never as given
            try (Connection c = DriverManager.getConnection(SystemDatabaseFixture.URL + DB, SystemDatabaseFixture.USER, SystemDatabaseFixture.PASSWORD)) {
                // Reads the raw table over plain JDBC, bypassing the helpers, so the check sees
                // exactly what was stored.
                ResultSet rs = c.createStatement().executeQuery("SELECT Password FROM AgPasswords");
                assertTrue(rs.next());
                assertFalse(rs.getString(1).contains("secret"));
            }
            // A name that differs only in letter case is refused as already bound.
            assertThrows(AgoNameAlreadyBoundException.class,
                () -> new SSUser(conn, schema, new AgoPrincipalName("SECURITY_ADMIN"), "", "", 0, "x").add());
            // An unknown name gives null from lookupUser rather than an exception.
            assertNull(UserHelper.lookupUser(conn, new AgoPrincipalName("security_nobody")));
        } finally {
            webmaster.releaseConnection(conn);
        }
    }

    /** A group written to a stream (only its id is kept) reads back from the database. */
    @Test
    void groupsReadBackFromAStream() throws Exception
    {
        addUserInGroup("security_streamed", "pw", "security_streameds");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The group is fetched by name through the static getGroup before it is written out.
            out.writeObject(AgGroup.getGroup(new AgoPrincipalName("security_streameds")));
        }
        AgGroup group = (AgGroup) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("security_streameds", group.getUnqualifiedNameString());
    }

    /** Logging on through the server's login configuration checks the stored password. */
    @Test
    void logOnChecksThePassword() throws Exception
    {
        addUserInGroup("security_user", "right", "security_users");
        // Every login in these tests uses the configuration name "SSSW"; the callback handler
        // supplies the name and the password.
        AgLoginContext lc = new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("security_user", "right"));
        lc.login();
        assertEquals("security_user", lc.getAgUser().getUnqualifiedNameString());
        assertTrue(Collections.list(lc.getAgUser().enumerateGroups()).toString().contains("security_users"));

        // A wrong password must raise FailedLoginException specifically.
        assertThrows(FailedLoginException.class, () ->
            new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("security_user", "wrong")).login());
        // For an unknown user only the broader LoginException is required.
        assertThrows(LoginException.class, () ->
            new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("security_nobody", "right")).login());

        // the anonymous user logs on without credentials, and with a password it is refused
        String anonymous = new AnonUser().getQualifiedNameString();
        // A null password means no credentials are given.
        AgLoginContext anon = new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler(anonymous, null));
        anon.login();
        assertTrue(anon.getAgUser() instanceof AnonUser);
        assertThrows(FailedLoginException.class, () ->
            new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler(anonymous, "x")).login());
    }

    /** The DER form of a self-signed certificate for cn. */
    static byte[] certificate(String cn) throws Exception
    {
        // Takes the certificate stored under alias "me" and returns its DER encoding.
        return HttpsServerTest.certificate(cn).getCertificate("me").getEncoded();
    }

    /** A certificate user logs on with its own certificate, and another one is refused. */
    @Test
    void certificateLogOnChecksThePresentedCertificate() throws Exception
    {
        byte[] mine = certificate("Security Holder");
        // The qualified name is derived from the certificate itself plus "CERT", so the stored
        // user and the login below use the same string.
        String name = new AgoPrincipalName(UserHelper.makeCertName(new AgX509(new ByteArrayInputStream(mine)), true),
                                           null, "CERT").getQualifiedNameString();
        new CertificateUser(mine, new AgoPrincipalName(name)).add();
        // Instead of a password, the handler is given an array of DER certificates.
        AgLoginContext lc = new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler(name, new byte[][] {mine}));
        lc.login();
        assertTrue(lc.getAgUser() instanceof CertificateUser);
        // A fresh certificate with the same cn is refused. The test therefore presumes that each
        // call makes a different certificate, and that login compares the certificate, not just
        // the name derived from it.
        assertThrows(FailedLoginException.class, () -> new AgLoginContext("SSSW", new Subject(),
            new AgCallbackHandler(name, new byte[][] {certificate("Security Holder")})).login());
    }

    /** The realm resources list and add users through the server's name space. */
    @Test
    void usersAreBoundInTheNameSpace() throws Exception
    {
        addUserInGroup("security_named", "pw", "security_nameds");
        Hashtable env = new Hashtable();
        // This factory class name selects the server's own naming implementation.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.rt.jndi.AgInitCtxFactory");
        DirContext users = (DirContext) new InitialDirContext(env).lookup("Security/SilverSecurity/SilverUsers");
        List names = new ArrayList();
        // list("") enumerates the bindings of the users context itself.
        for (NamingEnumeration e = users.list(""); e.hasMore();)
            names.add(((NameClassPair) e.next()).getName());
        assertTrue(names.contains("security_named"));
        // Looking up a name in the users context yields an SSUser.
        assertEquals("security_named", ((SSUser) users.lookup("security_named")).getUnqualifiedNameString());
        // This SSUser is built without a connection; bind is what stores it.
        users.bind("security_bound", new SSUser(new AgoPrincipalName("security_bound"), "", "", 0, "pw"));
        // A fresh InitialDirContext lists the SilverUsers child through its parent, so the binding
        // is visible from a new lookup too.
        assertTrue(((DirContext) new InitialDirContext(env).lookup("Security/SilverSecurity")).list("SilverUsers")
                   .hasMore());
        // The user added by bind can be read back through AgUser.getUser.
        assertNotNull(AgUser.getUser(new AgoPrincipalName("security_bound")));
        // Unlike UserHelper.lookupUser, which returns null, the naming context throws for an
        // unknown name.
        assertThrows(NameNotFoundException.class, () -> users.lookup("security_nobody"));
    }

    /** A logged-on context is stacked for the thread (run-as identities) and unstacked again. */
    @Test
    void loginContextsStackPerThread() throws Exception
    {
        addUserInGroup("security_runas", "pw", "security_runners");
        AgLoginContext lc = new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("security_runas", "pw"));
        lc.login();
        // The stack is built on the proxy server and starts empty, so current is null.
        AgoLoginContextStack stack = new AgoLoginContextStack(server);
        assertNull(stack.getCurrentLoginContext());
        stack.pushCurrentLoginContext(lc);
        assertSame(lc, stack.getCurrentLoginContext());
        // pop returns the context that was pushed, and the stack is then empty again.
        assertSame(lc, stack.popCurrentLoginContext());
        assertNull(stack.getCurrentLoginContext());
    }
}
