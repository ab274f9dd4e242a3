/*
 * Checks full-text indexing with the default engine, on a server started over a database of its
 * own. Tests register and remove the AgResources table through its metadata, send index notices
 * over HTTP, and run the text reader tool in a child JVM. The indexer thread is found by name
 * among the live threads. stop takes it before shutting the server down, then restores the shared
 * database name and waits up to ten seconds for the thread to end.
 */
package com.syrorio.srv.daemon;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.agents.AgFullText;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.fulltextsearch.FullTextSearch;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The full-text search on the server of HttpServerTest, with the default (Dummy) engine: the
 * server starts the indexer, tables are registered, the indexer resource takes notices, and the
 * text reader tool runs until it needs the Fulcrum engine.
 */
class FullTextServerTest
{
    /**
     * Holds the name in force before start changes it, so stop can restore it for classes that
     * later use HttpServerTest in the same JVM.
     */
    static final String SHARED_DB = HttpServerTest.DB;

    @BeforeAll
    static void start() throws Exception
    {
        HttpServerTest.DB = "daemon_fulltext" + ProcessHandle.current().pid();
        HttpServerTest.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Looked up before shutdown, because a thread that has ended is no longer among the live
        // threads.
        Thread indexer = indexerThread();
        HttpServerTest.stop();
        HttpServerTest.DB = SHARED_DB;
        indexer.join(10000);
        assertFalse(indexer.isAlive(), "the indexer stops with the server");
    }

    /** The indexer's thread, which the server starts. */
    static Thread indexerThread()
    {
        // Scans the live threads for that name; orElseThrow fails when no such thread exists.
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("Full-Text-Indexer")).findFirst().orElseThrow();
    }

    static AgMetaData table() throws Exception
    {
        return AgWebbaseMgr.lookup(HttpServerTest.DB).getTableMeta("AgResources");
    }

    @Test
    void tablesRegisterWithTheSettingsEngine() throws Exception
    {
        assertTrue(indexerThread().isAlive());
        AgMetaData meta = table();
        // Until !TxtSrchCols names a column, the table has no text columns and tableAdd returns
        // false.
        assertFalse(FullTextIndexer.tableAdd(meta, HttpServerTest.DB), "a table without text columns is not indexed");
        meta.setProperty("!TxtSrchCols", "Resource_Name");
        // index registers the table, so the next tableAdd returns false; after tableRemove the
        // table can be added again.
        AgFullText.index(HttpServerTest.DB, "AgResources");
        assertFalse(FullTextIndexer.tableAdd(meta, HttpServerTest.DB), "already registered");
        FullTextIndexer.tableRemove(meta, HttpServerTest.DB);
        assertTrue(FullTextIndexer.tableAdd(meta, HttpServerTest.DB));
        FullTextSearch engine = FullTextIndexer.getFTSInstance(HttpServerTest.DB, "AgResources");
        assertEquals("FullTextDummy", engine.getClass().getSimpleName());
        // The dummy engine returns no row for "server".
        assertFalse(engine.query("server").next());
    }

    @Test
    void indexerResourceTakesNotices() throws Exception
    {
        String path = "/SilverStream/FullTextIndexer?action=index&database=" + HttpServerTest.DB;
        assertEquals(200, HttpServerTest.status(HttpServerTest.send("PUT", path + "&table=AgResources", null, null)));
        // Without a table parameter the notice gets 400, and the error message closes the reply.
        String missing = HttpServerTest.send("POST", path, null, null);
        assertEquals(400, HttpServerTest.status(missing));
        assertTrue(missing.endsWith("The action parameter is missing."), missing);
    }

    @Test
    void textReaderToolNeedsTheFulcrumEngine() throws Exception
    {
        // Runs the text reader in a child JVM with the same boot and class paths and this server's
        // settings file. The merged error stream lets one read collect everything; the tool must
        // exit non-zero and name the missing driver class.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Xbootclasspath/a:target/boot", "-cp", System.getProperty("java.class.path"),
            "com.syrorio.srv.dbtools.FTDBTRMain", "-", HttpServerTest.props.getPath(), "D=" + HttpServerTest.DB + " T=AgResources")
            .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertNotEquals(0, p.waitFor());
        assertTrue(out.contains("SSDBTRConnect failed") && out.contains("jdbc.searchserver.SSDriver"), out);
    }
}
