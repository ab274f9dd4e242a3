/*
 * Checks the upload, MiscTools and UploadClasses command-line tools against a local JDK HttpServer
 * that records every accepted PUT. Each tool runs through ToolTestDb.runJava in a child JVM whose
 * working folder is the temporary directory. Assertions are made on the exit code, the printed
 * output and the recorded paths and bodies. PUTs under /SilverStream/Classes/ pass without a
 * login, other PUTs need the exact Basic header, and every other method gets 200 "hello".
 */
package com.syrorio.srv.dbtools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * upload, UploadClasses and MiscTools, each run in its own JVM as a user runs them (they install the URL handler
 * factory and exit), against a server that asks for a Basic login on PUT.
 */
class ServerToolsTest {

  @Test
  void uploadPutsWithLoginAndMiscToolsChecksTheServer(@TempDir Path dir) throws Exception {
    // The only Authorization value the handler accepts, built from admin and pw as the tools send
    // it.
    String login = "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes());
    List<String> puts = new ArrayList<String>();
    // Port 0 lets the system pick a free port on loopback; base reads it back once the server is
    // bound.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // The body is read for every request, so the record below holds the uploaded content.
      byte[] body = ex.getRequestBody().readAllBytes();
      byte[] reply = "hello".getBytes();
      int status = 200;
      if (ex.getRequestMethod().equals("PUT")) {
        // Class uploads are accepted without a login, so UploadClasses is tested without -U or -W.
        boolean open = ex.getRequestURI().getPath().startsWith("/SilverStream/Classes/");
        // A missing or wrong header gets 401 with a Basic challenge, which prompts the client to
        // send credentials.
        if (!open && !login.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
          ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tools\"");
          status = 401;
        } else {
          puts.add(ex.getRequestURI().getPath() + " " + new String(body, StandardCharsets.UTF_8));
          reply = ("stored " + body.length).getBytes();
        }
      }
      // A length of -1 sends the 401 with no body; other replies carry their exact byte count.
      ex.sendResponseHeaders(status, status == 401 ? -1 : reply.length);
      if (status != 401)
        ex.getResponseBody().write(reply);
      ex.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      Files.writeString(dir.resolve("page.txt"), "tools page");
      // The child JVM runs in dir, so the relative -f page.txt resolves to the file just written.
      ToolTestDb.Run r = ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.upload", "-u", base + "/tools/page.txt", "-f", "page.txt", "-U", "admin", "-W", "pw");
      assertEquals(0, r.exit, r.out);
      // "tools page" is 10 bytes, so the server replies "stored 10" and the tool echoes it along
      // with the status.
      assertTrue(r.out.contains("==> Returned status = 200") && r.out.contains("stored 10"), r.out);
      assertEquals(List.of("/tools/page.txt tools page"), puts);

      // The handler answers any non-PUT request with 200, which isrunning reports as exit code 0.
      assertEquals(0, ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.MiscTools", "isrunning", base).exit);

      Files.createDirectories(dir.resolve("cls/com.syrorio.uploaded"));
      Files.writeString(dir.resolve("cls/com.syrorio.uploaded/A.class"), "cafe");
      r = ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.UploadClasses", "-b", "cls", "-d", "com.syrorio.uploaded", "-h", base.substring(7));
      assertEquals(0, r.exit, r.out);
      // With -d the dotted folder name is used as is in the upload path.
      assertTrue(puts.contains("/SilverStream/Classes/com.syrorio.uploaded/A.class cafe"), puts + r.out);
      // Without -d the default list names package folders, as nested directories under -b.
      Files.createDirectories(dir.resolve("cls/com/syrorio/rt/util"));
      Files.writeString(dir.resolve("cls/com/syrorio/rt/util/B.class"), "babe");
      // No -d here, so the tool falls back to its default package list and finds B.class in the
      // nested folder com/syrorio/rt/util.
      r = ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.UploadClasses", "-b", "cls", "-h", base.substring(7));
      assertTrue(puts.contains("/SilverStream/Classes/com/syrorio/rt/util/B.class babe"), puts + r.out);
      // A refused login ends the tool with 404 (shown as 404 & 255 by the process).
      assertEquals(404 & 255, ToolTestDb.runJava(dir, "com.syrorio.srv.dbtools.MiscTools", "shutdown", base, "-U", "admin", "-W", "bad").exit);
    } finally {
      // Stops with no grace period so the test does not wait on open exchanges.
      server.stop(0);
    }
  }
}
