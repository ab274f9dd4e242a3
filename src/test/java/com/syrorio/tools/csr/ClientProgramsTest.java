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
    AgfDigitalIDWizardForm f = new AgfDigitalIDWizardForm(new AgsDigitalIDStep1(), dir.toString(), dsa);
    byte[] seed = new byte[512];
    new SecureRandom().nextBytes(seed);
    f.m_randomness.addRandomness(seed, seed.length * 8, seed.length * 8);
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
    f.wizardNext();
    f.wizardNext();
    assertEquals(4, f.getCurrentPane());

    String pem = Files.readString(dir.resolve("rsa_csr.txt"));
    assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----"), pem);
    PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
        pem.replaceAll("-----[A-Z ]+-----", "")));
    assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
    assertEquals("C=DE,L=Springfield,O=Example Org,CN=www.example.com", csr.getSubject().toString());
    assertTrue(Files.size(dir.resolve("rsa_privkey.der")) > 0);
  }

  @Test
  void withoutADisplayTheWizardTellsWhyAndFails(@TempDir Path dir) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "com.syrorio.tools.csr.AgsDigitalIDStep2", "-d", dir.toString())
        .redirectErrorStream(true);
    pb.environment().remove("DISPLAY");
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes());
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
    assertEquals(1, p.exitValue(), out);
    assertTrue(out.startsWith("java.awt.HeadlessException"), out);
  }

  @Test
  void stepTwoTellsAWrongKeyPassword(@TempDir Path dir) throws Exception {
    AgfDigitalIDWizardForm one = stepOne(dir, false);
    one.wizardNext();
    one.wizardNext();
    one.Password1.setText("pw1");
    one.Password2.setText("pw1");
    one.wizardNext();
    one.wizardNext();
    PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(
        Files.readString(dir.resolve("rsa_csr.txt")).replaceAll("-----[A-Z ]+-----", "")));
    KeyPair ca = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    byte[] cert = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), BigInteger.ONE, new Date(),
        new Date(System.currentTimeMillis() + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
        .build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())).getEncoded();

    AgfDigitalIDWizardFormStep2 two = new AgfDigitalIDWizardFormStep2(new AgsDigitalIDStep2(), dir.toString());
    two.Certificate.setText(Base64.getMimeEncoder().encodeToString(cert));
    two.wizardNext();
    two.Password.setText("wrong");
    PrintStream err = System.err;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    System.setErr(new PrintStream(shown, true));
    try {
      two.wizardNext();
    } finally {
      System.setErr(err);
    }
    assertEquals(1, two.getCurrentPane());
    assertEquals("Error: Invalid password for private key file.", shown.toString().trim());
    two.Password.setText("pw1");
    two.wizardNext();
    assertEquals(2, two.getCurrentPane());
  }

  private static boolean listening(int port) {
    try (java.net.Socket s = new java.net.Socket("localhost", port)) {
      return true;
    } catch (java.io.IOException x) {
      return false;
    }
  }

  @Test
  void stepTwoInstallsTheIdAndTurnsItsListenersOnAndMDUpgradeLogsOnAndUpgrades(@TempDir Path dir) throws Exception {
    int port = HttpServerTest.freePort();
    String db = "i20_client" + ProcessHandle.current().pid();
    File props = HttpServerTest.bootSystemDatabase(db, "http-server.com.syrorio.srv.port_rt=" + port
        + "\nhttp-server.com.syrorio.srv.http.listen_des=true\nhttp-server.com.syrorio.srv.port_des=" + port
        + "\nhttp-server.com.syrorio.srv.http.listen_admin=true\nhttp-server.com.syrorio.srv.port_admin=" + port
        + "\nhttp-server.com.syrorio.srv.https.port_dsa_rt=" + HttpServerTest.freePort() + "\n", true);
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Xbootclasspath/a:target/boot", "-cp", System.getProperty("java.class.path"),
        "com.syrorio.srv.daemon.ServerHandlerManager", props.getPath())
        .redirectErrorStream(true).redirectOutput(dir.resolve("server.out").toFile()).start();
    for (int i = 0; i < 150 && !listening(port); i++)
      Thread.sleep(200);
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
      assertEquals(3, one.getCurrentPane(), "a DSA key takes no password");
      one.wizardNext();
      AgfDigitalIDWizardFormStep2 two = new AgfDigitalIDWizardFormStep2(new AgsDigitalIDStep2(), dir.toString());
      two.Certificate.setText(Files.readString(dir.resolve("dsa_cert.txt")));
      two.wizardNext();
      two.wizardNext();
      assertEquals(2, two.getCurrentPane());
      assertEquals("localhost", two.ServerName.getText());
      two.ServerPort.setValue(port);
      two.wizardFinish();
      assertEquals(Boolean.TRUE, AgAdmin.getServer("localhost", port).getProperties().get("com.syrorio.srv.https.listen_dsa_rt"));
    } finally {
      Authenticator.setDefault(null);
    }

    try {
      String base = "http://localhost:" + port;
      assertEquals(201, HttpServerTest.status(HttpServerTest.send(port, "PUT", "/" + db + "/SilverStream/Meta/Views/orders",
          "Authorization: Basic " + Base64.getEncoder().encodeToString("admin:adminpw".getBytes()) + "\r\nContent-Type: text/plain\r\n",
          "VIEW { Name = \"orders\" }")));
      Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
          "com.syrorio.srv.dbtools.MDUpgrade", "-L", dir.resolve("upgrade.log").toString(), base)
          .directory(dir.toFile()).redirectErrorStream(true).start();
      p.getOutputStream().write("admin\nwrong\nadmin\nadminpw\n".getBytes());
      p.getOutputStream().close();
      String out = new String(p.getInputStream().readAllBytes());
      assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
      assertTrue(out.contains("The server refused the login of admin."), out);
      assertTrue(out.contains("Upgrading " + base + "/" + db + "/SilverStream/Meta/Views/orders\n")
                 && out.contains("Upgrade complete"), out);
      assertTrue(out.contains(": 0 error(s), 1 warning(s)"), out);
      String view = HttpServerTest.send(port, "GET", "/" + db + "/SilverStream/Meta/Views/orders", "", null);
      assertTrue(view.contains("Version = 1"), view);
    } finally {
      server.destroy();
      server.waitFor(30, TimeUnit.SECONDS);
      try (java.sql.Connection c = java.sql.DriverManager.getConnection(HttpServerTest.URL, HttpServerTest.USER, HttpServerTest.PASSWORD)) {
        c.createStatement().executeUpdate("DROP DATABASE IF EXISTS " + db);
      }
    }
  }
}
