/*
 * Builds a fresh system database for a test. It sets the server root, drops and recreates the
 * database, and loads the platform definitions and the shipped schema. It then creates the tables
 * and the info entry over one connection and opens the database as the webmaster. close shuts the
 * webmaster down, drops the database and clears the root property, undoing open in reverse.
 */
package com.syrorio.rt.jndi;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A system database made afresh on MariaDB from the shipped schema and opened as the webmaster,
 * for the naming and security tests (each names its own database).
 */
public class SystemDatabaseFixture
{
    public static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
    public static final String USER = System.getProperty("test.db.user", "syrotest");
    public static final String PASSWORD = System.getProperty("test.db.password", "syrotest");

    public static AgMetaData schema;

    /**
     * Each statement gets its own connection, which is closed at once.
     */
    public static void sql(String statement) throws Exception
    {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
            c.createStatement().execute(statement);
        }
    }

    public static AmbryWebbase open(String db, Path root) throws Exception
    {
        // The root is set before the registry and everything after it are initialized.
        System.setProperty(AGC.ROOT_PROPERTY, root.toString());
        DBRegistry.initialize();
        // Dropping first clears whatever a run that ended before close left behind.
        sql("DROP DATABASE IF EXISTS " + db);
        sql("CREATE DATABASE " + db);
        AgDBMSPlatformMgr.initialize("src/main/resources/dbplatforms.meta");
        // The database name goes at the end of the server URL.
        dbEnv env = dbEnv.create(db, USER, PASSWORD, "MySQL", URL + db, null, null);
        schema = MetaDataParser.fromFile("conf/dbboot/masterschema.meta");
        AgConnection conn = AgConnectionFactory.create(env, false);
        try {
            PvDatabase.createTables(conn, schema);
            AmbryWebbase.createInfoEntry(conn, env, null, "system database", schema, 1, 2);
        } finally {
            // The connection closes even when creating the tables fails.
            conn.close();
        }
        return AgWebbaseMgr.getWebbaseMgr().initWebMaster(env, null, 1, 2);
    }

    public static void close(AmbryWebbase webmaster, String db) throws Exception
    {
        // webmaster is null when open failed, yet the database is still dropped.
        if (null != webmaster)
            webmaster.shutdown();
        sql("DROP DATABASE IF EXISTS " + db);
        // Cleared so that later tests don't run under this root.
        System.clearProperty(AGC.ROOT_PROPERTY);
    }
}
