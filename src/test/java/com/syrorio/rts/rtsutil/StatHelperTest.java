/*
 * Exercises how StatHelper reads statistics paths. A path is either //server[:port]/... or
 * //cluster:name/server/.... getElementFromPath turns a path into the element's name, type and
 * container flag. splitPath cuts it into the cluster, the server URL and the rest of the path.
 */
package com.syrorio.rts.rtsutil;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StatHelperTest {

  private static void assertElement(String path, String name, String type, boolean container) {
    // The expected array is name, type and a Boolean container flag, and the path doubles as the
    // failure message.
    assertArrayEquals(new Object[] { name, type, container }, StatHelper.getElementFromPath(path), path);
  }

  @Test
  void pathsNameTheirElements() {
    assertElement("//srv1:8080", "srv1:8080", "Server", true);
    assertElement("//srv1:8080/Databases/sales", "sales", "Database", true);
    assertElement("//srv1:8080/Databases/sales/EJB2/app.jar/Home", "Home", "Ejb2Home", false);
    assertElement("//srv1:8080/Databases/sales/Objects/Order", "Order", "Object", false);
    assertElement("//srv1:8080/ConnectorConnectionPools/p1", "p1", "ConnectionPool", false);
    assertElement("//cluster:c1", "c1", "Cluster", true);
    assertElement("//cluster:c1/srv2/Threads/t1", "t1", "Thread", false);
    // A segment after a thread's name yields a null type.
    assertEquals(null, StatHelper.getElementFromPath("//srv1/Threads/t1/x")[1]);
  }

  @Test
  void splitGivesClusterServerAndRest() {
    assertArrayEquals(new String[] { null, "http://srv1:8080", "Sessions/42" }, StatHelper.splitPath("//srv1:8080/Sessions/42"));
    // In a cluster path the server is the segment after the cluster, and nothing after it leaves
    // an empty remainder.
    assertArrayEquals(new String[] { "cluster:c1", "http://srv2", "" }, StatHelper.splitPath("//cluster:c1/srv2"));
    // A cluster alone has no server slot.
    assertNull(StatHelper.splitPath("//cluster:c1")[1]);
  }
}
