/*
 * Drives the Digital ID wizard forms inside this JVM by setting their fields and calling
 * wizardNext, then checks which pane is shown and what files step 1 writes to the temp directory.
 * MDUpgrade, the headless wizard and a full server run as child JVMs on the same class path. The
 * last test ties all of this together: it boots a system database, starts the server with every
 * plain listener on one free port, installs a DSA identity through step 2, restarts the server
 * over HTTP, stores objects on it and lets MDUpgrade log on and upgrade them. Each test captures
 * child output to a file or reads it whole before checking the exit status.
 */
package com.syrorio.tools.csr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rts.adminclient.AgAdmin;
import com.syrorio.srv.daemon.HttpServerTest;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client programs: the Digital ID wizard's two steps (headless: the forms driven through
 * their own controls, messages go to the standard error) and MDUpgrade run in its own JVM, the
 * last two against a server run here in its own JVM (all listeners on one port).
 */
class ClientProgramsTest {

  /** A step 1 form in dir with enough randomness collected for any key. */
  private static AgfDigitalIDWizardForm stepOne(Path dir, boolean dsa) {
    // dsa picks the key type, and with it the file prefix: rsa_ or dsa_.
    AgfDigitalIDWizardForm f = new AgfDigitalIDWizardForm(new AgsDigitalIDStep1(), dir.toString(), dsa);
    byte[] seed = new byte[512];
    new SecureRandom().nextBytes(seed);
    // Both counts are 512 × 8 = 4096 bits of collected randomness.
    f.m_randomness.addRandomness(seed, seed.length * 8, seed.length * 8);
    // The name starts as localhost, which the last test expects step 2 to show.
    f.Name.setText("localhost");
    f.Org.setText("Example Org");
    f.City.setText("Springfield");
    f.Country.setText("DE");
    return f;
  }

  @Test
  void stepOneRefusesAnEmptyNameAndWritesARequest(@TempDir Path dir) throws Exception {
    AgfDigitalIDWizardForm f = stepOne(dir, false);
    f.Name.setText("");
    f.wizardNext();
    assertEquals(0, f.getCurrentPane(), "an empty server name is refused");
    f.Name.setText("www.example.com");
    f.wizardNext();
    assertEquals(1, f.getCurrentPane());

    assertFalse(f.KeySizeOtherSize.isEnabled());
    f.KeySizeOther.setState(true);
    assertTrue(f.KeySizeOtherSize.isEnabled(), "choosing Other enables its size");
    // Text with a non-digit makes getValue answer 0.
    f.KeySizeOtherSize.setText("1024x");
    assertEquals(0, f.KeySizeOtherSize.getValue(), "the size field takes digits only");
    f.KeySizeOtherSize.setText("1024");
    f.wizardNext();
    assertEquals(2, f.getCurrentPane());

    f.Password1.setText("pw1");
    f.Password2.setText("pw2");
    f.wizardNext();
    assertEquals(2, f.getCurrentPane(), "passwords that differ are refused");
    f.Password2.setText("pw1");
    // Two steps move from pane 2 to pane 4; the request and key files exist after this.
    f.wizardNext();
    f.wizardNext();
    assertEquals(4, f.getCurrentPane());

    // dsa is false, so the request is written under the rsa_ prefix.
    String pem = Files.readString(dir.resolve("rsa_csr.txt"));
    assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), pem);
    // The PEM armour lines are stripped, and the MIME decoder tolerates the line breaks in the
    // Base64 text.
    PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
        pem.replaceAll("-----[A-Z ]+-----", "")));
    // The request is checked against its own public key.
    assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    // BouncyCastle prints the subject parts in C, L, O, CN order.
    assertEquals("C=DE,L=Springfield,O=Example Org,CN=www.example.com", csr.getSubject().toString());
    assertTrue(Files.size(dir.resolve("rsa_privkey.der")) > 0);
  }

  @Test
  void withoutADisplayTheWizardTellsWhyAndFails(@TempDir Path dir) throws Exception {
    // Same JVM binary and class path as the test, so only the missing display differs.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "com.syrorio.tools.csr.AgsDigitalIDStep2", "-d", dir.toString())
        .redirectErrorStream(true);
    // With DISPLAY removed, AWT has no display to open.
    pb.environment().remove("DISPLAY");
    Process p = pb.start();
    // All output is read before waiting, so the child can never block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
    assertEquals(1, p.exitValue(), out);
    assertTrue(out.startsWith("java.awt.HeadlessException"), out);
  }

  @Test
  void stepTwoTellsAWrongKeyPassword(@TempDir Path dir) throws Exception {
    AgfDigitalIDWizardForm one = stepOne(dir, false);
    // Step one keeps its defaults: name localhost, default key size, password pw1.
    one.wizardNext();
    one.wizardNext();
    one.Password1.setText("pw1");
    one.Password2.setText("pw1");
    one.wizardNext();
    one.wizardNext();
    PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
        Files.readString(dir.resolve("rsa_csr.txt")).replaceAll("-----[A-Z ]+-----", "")));
    KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    // Serial 1, valid for 86400000 ms (24 hours); the subject and public key are copied from the
    // request, so the certificate matches the stored private key.
    byte[] cert = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE, new Date(),
        new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();

    AgfDigitalIDWizardFormStep2 two = new AgfDigitalIDWizardFormStep2(new AgsDigitalIDStep2(), dir.toString());
    two.Certificate.setText(Base64.getMimeEncoder().encodeToString(cert));
    // This moves to pane 1, where the key password is asked for.
    two.wizardNext();
    two.Password.setText("wrong");
    PrintStream err = System.err;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // Per the class javadoc the wizard reports to standard error, so that stream is captured.
    System.setErr(new PrintStream(shown, true));
    try {
      two.wizardNext();
    } finally {
      System.setErr(err);
    }
    // A wrong password keeps the wizard on pane 1.
    assertEquals(1, two.getCurrentPane());
    assertEquals("Error: Invalid password for private key file.", shown.toString().trim());
    two.Password.setText("pw1");
    two.wizardNext();
    assertEquals(2, two.getCurrentPane());
  }

  @Test
  void mdUpgradeUpgradesAFolderOfFormFiles(@TempDir Path dir) throws Exception {
    // The form file sits in a sub folder, so the upgrade must walk down into it.
    Files.createDirectories(dir.resolve("forms/sub"));
    Files.writeString(dir.resolve("forms/sub/f1.fdl"), "FORM { Name = \"f1\" }");
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
        "com.syrorio.srv.dbtools.MDUpgrade", "-L", dir.resolve("upgrade.log").toString(), "-s", dir.resolve("forms").toString())
        .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
    // The wait is at most 60 seconds; destroy runs either way, so a hung child does not outlive
    // the test.
    boolean ended = p.waitFor(60, TimeUnit.SECONDS);
    p.destroy();
    String out = Files.readString(dir.resolve("out.txt"));
    assertTrue(ended, out);
    assertTrue(out.contains("Upgrade complete") && out.contains(": 0 error(s)"), out);
    // The upgrade rewrites the file in place, adding the version.
    assertTrue(Files.readString(dir.resolve("forms/sub/f1.fdl")).contains("Version = 1"));
  }

  private static boolean listening(int port) {
    // Reports whether a connection to the port succeeds right now.
    try (java.net.Socket s = new java.net.Socket("localhost", port)) {
      return true;
    } catch (java.io.IOException x) {
      return false;
    }
  }

  @Test
  void stepTwoInstallsTheIdAndTurnsItsListenersOnAndMDUpgradeLogsOnAndUpgrades(@TempDir Path dir) throws Exception {
    // One port is shared by the plain runtime, des and admin listeners; the DSA HTTPS listener has
    // a port of its own.
    int port = HttpServerTest.freePort(), dsaPort = HttpServerTest.freePort();
    String db = "csr_client" + ProcessHandle.current().pid();
    File props = HttpServerTest.bootSystemDatabase(db, "http-server.com.syrorio.srv.port_rt=" + port
        + "\nhttp-server.com.syrorio.srv.http.listen_des=true\nhttp-server.com.syrorio.srv.port_des=" + port
        + "\nhttp-server.com.syrorio.srv.http.listen_admin=true\nhttp-server.com.syrorio.srv.port_admin=" + port
        + "\nhttp-server.com.syrorio.srv.https.port_dsa_rt=" + dsaPort + "\n", true);
    // The boot class path entry is relative, so the test must run from the project directory.
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Xbootclasspath/a:target/boot", "-cp", System.getProperty("java.class.path"),
        "com.syrorio.srv.daemon.ServerHandlerManager", props.getPath())
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
    // Waits at most 150 × 200 ms = 30 seconds, then goes on; a server that never came up makes the
    // later steps fail instead.
    for (int i = 0; i < 150 && !listening(port); i++)
      Thread.sleep(200);
    // The default Authenticator answers HTTP authentication challenges for calls made in this JVM,
    // such as step 2's call to the server.
    Authenticator.setDefault(new Authenticator() {
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication("admin", "adminpw".toCharArray());
      }
    });
    try {
      // step 1 makes a self-signed DSA certificate (no password pane), step 2 installs it
      AgfDigitalIDWizardForm one = stepOne(dir, true);
      one.wizardNext();
      one.wizardNext();
      // After two steps the wizard is on pane 3, because a DSA key skips the password pane.
      assertEquals(3, one.getCurrentPane(), "a DSA key takes no password");
      one.wizardNext();
      AgfDigitalIDWizardFormStep2 two = new AgfDigitalIDWizardFormStep2(new AgsDigitalIDStep2(), dir.toString());
      two.Certificate.setText(Files.readString(dir.resolve("dsa_cert.txt")));
      two.wizardNext();
      two.wizardNext();
      assertEquals(2, two.getCurrentPane());
      // The server name is carried over from step 1's Name field.
      assertEquals("localhost", two.ServerName.getText());
      two.ServerPort.setValue(port);
      two.wizardFinish();
      // Reading the property through the admin client shows that finishing step 2 turned the DSA
      // listener on.
      assertEquals(Boolean.TRUE, AgAdmin.getServer("localhost", port).getProperties().get("com.syrorio.srv.https.listen_dsa_rt"));
    } finally {
      // Cleared so that later HTTP calls in this JVM do not pick up the credentials.
      Authenticator.setDefault(null);
    }

    try {
      String base = "http://localhost:" + port;
      // The raw sends below get no Authenticator help, so the Basic header is built by hand.
      String auth = "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes()) + "\r\n";
      // step 2's HTTPS listener opens when the server restarts, as the README says
      assertFalse(listening(dsaPort));
      // The restart request carries a one-space body.
      HttpServerTest.send(port, "PUT", "/SilverStream/Administration?action=restart", auth, " ");
      // Waits at most 50 × 200 ms = 10 seconds for the DSA listener.
      for (int i = 0; i < 50 && !listening(dsaPort); i++)
        Thread.sleep(200);
      assertTrue(listening(dsaPort), "the DSA listener opens with the restart");
      // Appended to a content type, this names the resource class that the server should make.
      String r = "; resource-class=com.syrorio.srv.resources.";
      // a view, a form, a page, an agent at the top and one in a package folder (made as the README says)
      String[][] objects = { { "Meta/Views/orders", "text/plain", "VIEW { Name = \"orders\" }" },
          { "Meta/Forms/f1", "text/plain", "FORM { Name = \"f1\" }" },
          { "Pages/Greeter.html", "text/plain" + r + "AgDynamicPageResource", "PAGE { Name = \"Greeter\" }" },
          { "Meta/Agents/Types/Top", "text/plain" + r + "AgAgentResource", "AGENT { ClassName = \"Top\" }" },
          { "Meta/Agents/Types/demo", "text/x-silver-package" + r + "AgDirectoryResource", null },
          { "Meta/Agents/Types/demo/Orders", "text/plain" + r + "AgAgentResource", "AGENT { ClassName = \"demo.Orders\" }" } };
      // Any status below 300 counts as stored.
      for (String[] o : objects)
        assertTrue(HttpServerTest.status(HttpServerTest.send(port, "PUT", "/" + db + "/SilverStream/" + o[0],
            auth + "Content-Type: " + o[1] + "\r\n", o[2])) < 300, o[0]);
      // MDUpgrade runs with the temp directory as its working directory, so any relative files it
      // writes land there.
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
          "com.syrorio.srv.dbtools.MDUpgrade", "-L", dir.resolve("upgrade.log").toString(), base)
          .directory(dir.toFile()).redirectErrorStream(true).start();
      // The first login uses a wrong password and the second the right one. Input is closed before
      // output is read, so the child sees end of input.
      p.getOutputStream().write("admin\nwrong\nadmin\nadminpw\n".getBytes());
      p.getOutputStream().close();
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
      assertTrue(out.contains("The server refused the login of admin."), out);
      for (String[] o : objects)
        if (o[2] != null) {
          assertTrue(out.contains("Upgrading " + base + "/" + db + "/SilverStream/" + o[0] + "\n    Upgrade complete"), out);
          // accessMode=text fetches the stored text so the version written by the upgrade can be
          // checked.
          String saved = HttpServerTest.send(port, "GET", "/" + db + "/SilverStream/" + o[0] + "?accessMode=text", auth, null);
          assertTrue(saved.contains("Version = 1"), saved);
        }
      assertTrue(out.contains(": 0 error(s), 4 warning(s)"), out);
    } finally {
      // The server is stopped, with a wait of up to 30 seconds, before its database is dropped;
      // this runs even when an assertion failed.
      server.destroy();
      server.waitFor(30, TimeUnit.SECONDS);
      try (java.sql.Connection c = java.sql.DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD)) {
        c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + db);
      }
    }
  }
}
