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

public class AgsDigitalIDStep2 extends AgsSubprogram {

  private AgoCmdLine m_cmdline;



  // --- Main point of entry ---

  /**
   * Standard main point of entry.
   */
  public static final void main(String [] args) {
    // Hands startup to the application framework under this class name.
    AgaApplication.main("com.syrorio.tools.csr.AgsDigitalIDStep2", args);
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
    return "Digital ID Wizard Step 2"; 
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
    // Only '?' is a flag and 'd' is read as a string. Positional arguments are ignored.
    m_cmdline = getCmdLine(args, "?", "d");
    if (m_cmdline.hasSwitch('?'))
      usage();
  }


  /**
   * Start the subprogram.  
   */
  public void startSubprogram() throws Exception {

    // If this is empty, the form builds a default directory under the application root.
    String dir = m_cmdline.getSwitchString('d');

    AgfDigitalIDWizardFormStep2 f = new AgfDigitalIDWizardFormStep2(this, dir);
    addPrimaryComponent(f.getComponent());
  }


  public void addStatusBar(Component component) {
    // no status bar is used
  }



  /**
   * Package access lets AgfDigitalIDWizardFormStep2 close the wizard from Cancel or Finish.
   */
  void pleaseQuitNow() {
    quit();
  }


  // --- Utilities ---

  private void usage() {
    System.out.println("");
    System.out.println("Usage :");
    System.out.println("\t-d <out dir>                  - output directory");

    // Never returns. On POSIX systems the exit status seen is 999 mod 256, which is 231.
    System.exit(999);
  }
}
