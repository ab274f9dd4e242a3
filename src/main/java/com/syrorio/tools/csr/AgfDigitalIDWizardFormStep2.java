/*
 * Collects a certificate string, a private key file and its password, turns them into encoded
 * server certificate data, and installs that data on a server. wizardNext checks the current pane
 * before it lets the base class advance. Pane 0 stores the certificate and chooses the DSA or RSA
 * layout and default key file name. Pane 1 reads the key file, builds m_data from the stored
 * certificate, and pre-fills the server name and port. wizardFinish posts m_data to the server and
 * then tries to switch on the listener properties, so the panes must succeed in that order before
 * finishing.
 */
package com.syrorio.tools.csr;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StreamHelper;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminclient.AgAdmin;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;

/**
 * Step 2 form of the Digital ID Wizard.
 **/
public class AgfDigitalIDWizardFormStep2 extends AgfDigitalIDWizardBaseStep2 {

  /**
   * Owning subprogram; it is asked to quit on cancel and after a successful finish.
   */
  private AgsDigitalIDStep2 m_subprogram;
  /**
   * Directory for the default private key path; the constructor fills it in when it is empty.
   */
  private String m_outputDir;
  private String m_certificate64;
  /**
   * Set only by handlePane1. wizardFinish both sends it and reads listener property names from it.
   */
  private byte[] m_data;
  private boolean m_dsa;

  // --- Constructors ---

  /**
   * Constructor; uses directory to store output files.
   */
  AgfDigitalIDWizardFormStep2(AgsDigitalIDStep2 subprogram, String dir) {
    JButton [] adjustButtons = { 
      PrivateKeyFileBrowseButton 
    };
    AgfDigitalIDWizardForm.adjustJButtons(adjustButtons);

    m_subprogram = subprogram;
    m_outputDir = dir;


    // With no directory given, the default is <application root>/DigitalID. Example: root
    // "/opt/app" gives "/opt/app/DigitalID". If the root is null or canonicalizing it throws
    // IOException, "." is used instead, giving "./DigitalID".
    if (StringMisc.isEmpty(m_outputDir)) {
      String root = ".";
      try {
        File appRoot = AGC.getApplicationRoot();
        if (appRoot != null)
          root = appRoot.getCanonicalPath();
      }
      catch (IOException ignore) {}

      m_outputDir = new StringBuffer()
      .append(root)
      .append(File.separatorChar)
      .append("DigitalID")
      .toString();
    }
    // Starting default only; handlePane0 replaces it with a dsa_ or rsa_ prefixed name.
    PrivateKeyFile.setText(new StringBuffer()
    .append(m_outputDir).append(File.separatorChar)
    .append("privkey.der")
    .toString());
  } 



  protected void PrivateKeyBrowse() {
    String result = browse("Locate Private Key file:",
    PrivateKeyFile.getText() );
    if (result != null)
      PrivateKeyFile.setText(result);
  }

  /**
   * Starts the load dialog on the folder and name of the current path. It returns the chosen
   * directory text joined directly to the file name, or null when either part is empty, so the
   * caller keeps the old text.
   */
  private String browse(String title, String filename) {
    File f = new File(filename);

    FileDialog fd = new FileDialog(getFrame(), title, FileDialog.LOAD);
    fd.setDirectory(f.getParent());
    fd.setFile(f.getName());

    // An AWT FileDialog is modal by default, so this blocks until the user closes it.
    fd.setVisible(true);

    String name = fd.getFile(),
    dir = fd.getDirectory();

    if (StringMisc.isEmpty(name) || StringMisc.isEmpty(dir))
      return null;
    return new StringBuffer().append(dir).append(name).toString();
  }



  /**
   * Cancel entire wizard.
   */
  protected void wizardCancel() {
    m_subprogram.pleaseQuitNow();
  }



  /** 
   * Move on to the next page of the wizard
   */
  protected void wizardNext() { 
    boolean proceed = true;

    // Panes other than 0 and 1 advance without checks; a false result keeps the user on the
    // current pane.
    switch (getCurrentPane()) {
      case 0: proceed = handlePane0();
              break;
      case 1: proceed = handlePane1();
              break;
    }

    if (proceed)
      super.wizardNext();
  }


  /**
   * Decode the certificate.
   */
  private boolean handlePane0() {
    m_certificate64 = Certificate.getText();
    if (m_certificate64.length() == 0) {
      agDialog.showMessage("Please enter the Certificate string.");
      return false;
    }

    m_dsa = AgCERT.isDSAKeyInCert(m_certificate64);
    if (m_dsa) {
      Label8.setText("Enter the path name of the Private Key file from Step 1, then press Next.");
      Password.setVisible(false);
      Label4.setVisible(false);
    }
    else {
      Label8.setText("Enter the path name of the Private Key file and the password from Step 1, then press Next.");
      Password.setVisible(true);
      Label4.setVisible(true);
    }

    // This runs every time pane 0 is left and overwrites any path chosen earlier. Example: a DSA
    // certificate with dir "/opt/app/DigitalID" gives "/opt/app/DigitalID/dsa_privkey.der".
    String prefix = m_dsa ? "dsa_" : "rsa_";
    PrivateKeyFile.setText(new StringBuffer()
    .append(m_outputDir)
    .append(File.separatorChar)
    .append(prefix)
    .append("privkey.der")
    .toString());

    return true;
  }


  /**
   * Read in the private key file and generate
   * encoded certificate.
   */
  private boolean handlePane1() {
    String privkey = PrivateKeyFile.getText(),
    password = Password.getText();

    if (privkey.equals("")) {
      agDialog.showMessage("Please enter the location of the Private Key file.");
      return false;
    }

    // readFile has already shown the reason when it returns null.
    byte [] privateKey = readFile(privkey);
    if (privateKey == null)
      return false;

    try {
      m_data = AgCERT.genServerCertInfo(m_certificate64, privateKey, password);
      String server = AgCERT.getServerName(m_data);

      ServerName.setText(server);
      ServerPort.setValue(80);
    }
    catch (Exception ex) { 
      // A null message makes showException display only the exception's own text.
      showException(null, ex); 
      return false;
    }
    return true;
  }


  /**
   * Returns the whole file as bytes, or shows a message and returns null when the file is missing
   * or cannot be read.
   */
  private byte [] readFile(String filename) {
    File f = new File(filename);
    if (!f.exists()) {
      agDialog.showMessage(new StringBuffer()
      .append("The file '")
      .append(filename)
      .append("' does not exist.")
      .toString());
      return null;
    }

    try {
      return StreamHelper.readFully(f);
    }
    catch (Exception ex) { 
      showException(
        new StringBuffer()
        .append("An error occurred while reading from the file '")
        .append(filename)
        .append("'.")
        .toString(), ex);
    }
    return null;
  }


  /**
   * Finish the wizard
   */
  protected void wizardFinish() {
    try {
      String serverName = ServerName.getText();
      if (serverName.equals("")) {
        agDialog.showMessage("Please enter the server name.");
        return;
      }

      int serverPort = ServerPort.getValue();
      if (serverPort > 0)
        serverName = serverName + ":" + serverPort;

      //add servlet path here
      serverName = serverName + "/SilverStream/Meta/ServerCertificate?action=new";

      URL url;
      if (serverName.startsWith("http://") || serverName.startsWith("https://"))
        url = new URL(serverName);

      else
        url = new URL("http://" + serverName);

      AgMetaData meta = new AgMetaData();
      meta.setValue("Value", m_data);

      // If sending fails, control goes to the outer catch, so the wizard stays open and the user
      // can retry.
      MetaDataStreamer.toURL(meta, url, null, 0);

      agDialog.showMessage(new StringBuffer()
      .append("The Digital ID has been successfully installed in the server '")
      .append(ServerName.getText())
      .append("'.")
      .toString());

      // Try to turn on the HTTPS listener
      try {
        // A failure in this block only shows a message and is swallowed, so the wizard still quits
        // after a successful install. A port of 0 is replaced by 80 for the admin connection.
        String[] propnames = AgCERT.getListenerPropNames(m_data);
        if (propnames != null) {
          AgiAdmServer admin = AgAdmin.getServer(ServerName.getText(), (serverPort == 0 ? 80 : serverPort));
          Boolean value = new Boolean(true);

          // set each listener property to true
          for (int i = 0; i < propnames.length; i++)
            admin.setProperty(propnames[i], value);

          admin.saveChanges();
        }
      } catch (Exception ex) {
        agDialog.showMessage("Unable to modify server property to enable HTTPS listener");
      }
    }

    catch (Exception ex) { 
      showException(
        "An error occurred while trying to send the Digital ID to the server.",
        ex);
      return;
    }

    // Reached only after the data was sent without an exception.
    m_subprogram.pleaseQuitNow();
  }


  // --- Helpers ---

  private void showException(String message, Exception ex) {
    if (message == null)
      message = AgoException.getExceptionMessage(ex);
    else  
      message = new StringBuffer()
      .append(message)
      .append("\n\n")
      .append(AgoException.getExceptionMessage(ex))
      .toString();
    agDialog.showMessage("Error", message);
  }



  // --- Methods not needed ---

  protected boolean formScrollDimensions(Dimension d) {
    // Always reports true.
    return true;
  }

}
