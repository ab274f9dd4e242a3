package com.syrorio.srv.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.jndi.AgoNameAlreadyBoundException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Properties;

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
    static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    static final String USER = System.getProperty("test.db.user", "syrotest");
    static final String PASSWORD = System.getProperty("test.db.password", "syrotest");
    static final String DB = "partg_security";

    @TempDir static Path root;
    static AmbryWebbase webmaster;
    static AgMetaData schema;

    static void sql(String statement) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute(statement);
        }
    }

    @BeforeAll
    static void openSystemDatabase() throws Exception
    {
        System.setProperty(AGC.ROOT_PROPERTY, root.toString());
        DBRegistry.initialize();
        sql("DROP DATABASE IF EXISTS " + DB);
        sql("CREATE DATABASE " + DB);
        AgDBMSPlatformMgr.initialize("src/main/resources/dbplatforms.meta");
        dbEnv env = dbEnv.create(DB, USER, PASSWORD, "MySQL", URL + DB, null, null);
        schema = MetaDataParser.fromFile("conf/dbboot/masterschema.meta");
        AgConnection conn = AgConnectionFactory.create(env, false);
        try {
            PvDatabase.createTables(conn, schema);
            AmbryWebbase.createInfoEntry(conn, env, null, "system database", schema, 1, 2);
        } finally {
            conn.close();
        }
        webmaster = AgWebbaseMgr.getWebbaseMgr().initWebMaster(env, null, 1, 2);
        DaemonProperties props = new DaemonProperties(new Properties());
        AgPrincipal.initialize((AgiHttpd) Proxy.newProxyInstance(AgiHttpd.class.getClassLoader(),
            new Class[] { AgiHttpd.class }, (proxy, method, args) ->
                "getProperties".equals(method.getName()) ? props
                : "getIdentifier".equals(method.getName()) ? "http-server" : null));
    }

    @AfterAll
    static void dropSystemDatabase() throws Exception
    {
        if (null != webmaster)
            webmaster.shutdown();
        sql("DROP DATABASE IF EXISTS " + DB);
        System.clearProperty(AGC.ROOT_PROPERTY);
    }

    /** The admin user and its groups as BootCreateWebbase.populateUsersGroups makes them. */
    static SSUser addUserInGroup(String name, String password, String group) throws Exception
    {
        AgConnection conn = webmaster.getConnection();
        try {
            SSUser user = new SSUser(conn, schema, new AgoPrincipalName(name), "Administrator", "The administrator",
                                     16384, password);
            user.add();
            SSGroup g = new SSGroup(conn, schema, new AgoPrincipalName(group), "Administrators", 0);
            g.add();
            g.addUser(user);
            return user;
        } finally {
            webmaster.releaseConnection(conn);
        }
    }

    @Test
    void usersAndGroupsAreStoredWithTheirMemberships() throws Exception
    {
        SSUser user = addUserInGroup("partg_admin", "secret", "partg_admins");
        AgConnection conn = webmaster.getConnection();
        try {
            AgUser found = UserHelper.lookupUser(conn, new AgoPrincipalName("partg_admin"));
            assertEquals(user.getUUID(), found.getUUID());
            assertTrue(found.checkPermission(16384));
            assertTrue(Collections.list(UserHelper.enumerateUsers(conn)).toString().contains("partg_admin"));
            AgGroup group = GroupHelper.lookupGroup(conn, new AgoPrincipalName("partg_admins"));
            assertTrue(GroupHelper.isMember(conn, group, found));
            assertEquals(1, GroupHelper.getGroupUsers(conn, group).size());
            // the password is kept hashed, never as given
            try (Connection c = DriverManager.getConnection(URL + DB, USER, PASSWORD)) {
                ResultSet rs = c.createStatement().executeQuery("SELECT Password FROM AgPasswords");
                assertTrue(rs.next());
                assertFalse(rs.getString(1).contains("secret"));
            }
            assertThrows(AgoNameAlreadyBoundException.class,
                () -> new SSUser(conn, schema, new AgoPrincipalName("PARTG_ADMIN"), "", "", 0, "x").add());
            assertNull(UserHelper.lookupUser(conn, new AgoPrincipalName("partg_nobody")));
        } finally {
            webmaster.releaseConnection(conn);
        }
    }

    /** Logging on through the server's login configuration checks the stored password. */
    @Test
    void logOnChecksThePassword() throws Exception
    {
        addUserInGroup("partg_user", "right", "partg_users");
        AgLoginContext lc = new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("partg_user", "right"));
        lc.login();
        assertEquals("partg_user", lc.getAgUser().getUnqualifiedNameString());
        assertTrue(Collections.list(lc.getAgUser().enumerateGroups()).toString().contains("partg_users"));

        assertThrows(FailedLoginException.class, () ->
            new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("partg_user", "wrong")).login());
        assertThrows(LoginException.class, () ->
            new AgLoginContext("SSSW", new Subject(), new AgCallbackHandler("partg_nobody", "right")).login());
    }
}
