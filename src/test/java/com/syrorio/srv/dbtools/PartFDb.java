package com.syrorio.srv.dbtools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/** The MariaDB test databases of the tool tests (names start with partf_). */
public class PartFDb {
  public static final String URL = System.getProperty("test.db.url", "jdbc:mariadb://localhost:3306/");
  public static final String USER = System.getProperty("test.db.user", "syrotest");
  public static final String PASSWORD = System.getProperty("test.db.password", "syrotest");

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
