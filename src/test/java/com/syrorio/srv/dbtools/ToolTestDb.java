package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AGC;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** The MariaDB test databases of the tool tests (names start with tools_). */
public class ToolTestDb {
  public static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
  public static final String USER = System.getProperty("test.db.user", "syrotest");
  public static final String PASSWORD = System.getProperty("test.db.password", "syrotest");

  /** The platform profiles the tools read (-p), with the MySQL key for MariaDB. */
  public static final String PLATFORMS = Paths.get("src/main/resources/dbplatforms.meta").toAbsolutePath().toString();
  public static final String LDS_KEY = "MySQL";

  public interface Body {
    void run() throws Exception;
  }

  /** Runs body with the application root (the registry file, the settings) in dir. */
  public static void inRoot(Path dir, Body body) throws Exception {
    String old = System.getProperty(AGC.ROOT_PROPERTY);
    System.setProperty(AGC.ROOT_PROPERTY, dir.toString());
    try {
      body.run();
    } finally {
      if (old == null)
        System.clearProperty(AGC.ROOT_PROPERTY);
      else
        System.setProperty(AGC.ROOT_PROPERTY, old);
    }
  }

  /** What body prints on System.out. */
  public static String out(Body body) throws Exception {
    PrintStream old = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      body.run();
    } finally {
      System.setOut(old);
    }
    return buf.toString();
  }

  /** Runs a tool's main in its own JVM (for tools that end with System.exit) in dir. */
  public static final class Run {
    public final int exit;
    public final String out;

    Run(int exit, String out) {
      this.exit = exit;
      this.out = out;
    }
  }

  public static Run runJava(Path dir, String... args) throws Exception {
    java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.List.of(
        System.getProperty("java.home") + java.io.File.separator + "bin" + java.io.File.separator + "java",
        "-D" + AGC.ROOT_PROPERTY + "=" + dir, "-cp", System.getProperty("java.class.path")));
    cmd.addAll(java.util.List.of(args));
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new Run(p.waitFor(), out);
  }

  /** The switches of a tool that connects through the platform layer to database db. */
  public static String[] connArgs(String db, String dbSwitch, String keySwitch, String... more) {
    String[] base = { dbSwitch, db, keySwitch, LDS_KEY, "-L", URL + db, "-U", USER, "-P", PASSWORD };
    String[] all = new String[base.length + more.length];
    System.arraycopy(base, 0, all, 0, base.length);
    System.arraycopy(more, 0, all, base.length, more.length);
    return all;
  }

  public static Connection connect(String db) throws SQLException {
    return DriverManager.getConnection(URL + db, USER, PASSWORD);
  }

  /** Drops and makes the database afresh, then runs the given statements in it. */
  public static void create(String db, String... sql) throws SQLException {
    try (Connection c = connect(""); Statement s = c.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + db);
      s.executeUpdate("CREATE DATABASE " + db);
    }
    try (Connection c = connect(db); Statement s = c.createStatement()) {
      for (String q : sql)
        s.executeUpdate(q);
    }
  }

  public static void drop(String db) throws SQLException {
    try (Connection c = connect(""); Statement s = c.createStatement()) {
      s.executeUpdate("DROP DATABASE IF EXISTS " + db);
    }
  }
}
