package com.syrorio.tools.csr;

import com.syrorio.rt.application.AgaApplication;
import com.syrorio.rt.application.AgsSubprogram;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;

import java.awt.Component;
import java.awt.Menu;
import java.awt.MenuBar;

/**
 * Main class for the Digital ID Wizard.
 **/

public class AgsDigitalIDStep1 extends AgsSubprogram {

  private AgoCmdLine m_cmdline;



  // --- Main point of entry ---

  /**
   * Standard main point of entry.
   */
  public static final void main(String [] args) {
    // Hands startup to the application framework under this class name.
    AgaApplication.main("com.syrorio.tools.csr.AgsDigitalIDStep1", args);
    try {
      // brief pause after launching the application
      java.lang.Thread.sleep(2000);
    } catch(Throwable e) {
      e.printStackTrace();
    }
  }


  // --- AgsSubprogram Implementation ---

  /**
   * Get the title associated with this subprogram.
   */
  public String getTitle() {
    return "Digital ID Wizard Step 1"; 
  }


  /**
   * Get a menubar to display on the subprogram's frame.
   * 
   * @param windowmenu - the "Windows" menu
   */
  public MenuBar getMenuBar(Menu windowmenu) {
    return null;
  }



  /**
   * Process the command line arguments.  If help has been requested,
   * this method should call usage() to display the help and then not
   * return.
   */
  public void processArguments(String args[]) throws AgoException {
    // 'k' and '?' are tested only as present or absent. 'd' is read as a string.
    m_cmdline = getCmdLine(args, "k?", "d");
    if (m_cmdline.hasSwitch('?'))
      usage();
  }


  /**
   * Start the subprogram.  
   */
  public void startSubprogram() throws Exception {

    getFrame().setResizable(false);

    String dir = m_cmdline.getSwitchString('d');
    // DSA is chosen only when the first positional argument is "dsa", in any letter case. Anything
    // else, or no argument, gives RSA.
    boolean dsa = (m_cmdline.getArgCount() > 0 && "dsa".equalsIgnoreCase(m_cmdline.getArgString(0)));


    // print the maximum key size if requested
    if (m_cmdline.hasSwitch('k')) 
    {
      if (dsa) {
        System.out.println("Max DSA Key size is " + AgfDigitalIDWizardForm.MAX_DSA_KEY_SIZE);
      }
      else {
        System.out.println("Max RSA Key size is " + AgfDigitalIDWizardForm.MAX_RSA_KEY_SIZE);
      }
    }

    AgfDigitalIDWizardForm f = new AgfDigitalIDWizardForm(this, dir, dsa);
    addPrimaryComponent(f.getComponent());
  }


  public void addStatusBar(Component component) {
    // no status bar is used
  }



  /**
   * Package access lets the wizard form close this subprogram.
   */
  void pleaseQuitNow() {
    quit();
  }


  // --- Utilities ---

  private void usage() {
    System.out.println("");
    System.out.println("Usage :");

    System.out.println("\trsa              - create RSA certificate request (default)");
    System.out.println("\tdsa              - create self-signed DSA certificate");
    System.out.println("\t-d <out dir>     - output directory");
    System.out.println("\t-k               - print max key size");

    // Never returns, as processArguments requires after usage. On POSIX systems the parent sees
    // 999 mod 256, which is 231.
    System.exit(999);
  }
}
