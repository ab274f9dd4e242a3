/*
 * Runs a step-by-step wizard that checks a server's identity details, key size, password and
 * output paths, then makes an RSA key pair and signing request, or in DSA mode a self-signed DSA
 * Digital ID, and writes the result and the private key to disk. Every mouse and key event on the
 * form and on all its nested components feeds a shared Randomness pool. Before generating, the
 * pool must hold at least as many bits as the chosen key size. Next checks the current pane before
 * moving on, and skips the key-size pane outside domestic builds and the password pane in DSA
 * mode. Back skips the same panes in reverse.
 */
package com.syrorio.tools.csr;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.AgCrypto;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class AgfDigitalIDWizardForm extends AgfDigitalIDWizardBase implements KeyListener, MouseListener, MouseMotionListener {

	// Maximum RSA Key Size
	static final int MAX_RSA_KEY_SIZE = AgCrypto.maxRSAKeySize();
	/**
	 * The DSA limit is the RSA limit capped at 1024: an RSA maximum of 2048 gives 1024, and an RSA
	 * maximum of 512 gives 512.
	 */
	static final int MAX_DSA_KEY_SIZE = Math.min(MAX_RSA_KEY_SIZE,1024);
	
	/**
	 * Pane indices follow the wizard order, and wizardNext and wizardBack step by adding or taking
	 * away one, so these values must stay consecutive from zero.
	 */
	private static final int INFO_PANE = 0;
	private static final int KEY_SIZE_PANE = 1;
	private static final int PASSWORDS_PANE = 2;
	private static final int FILE_PATHS_PANE = 3;
	private static final int SUMMARY_PANE = 4;
	
	private static final String BAD_ORG_CHARS = "!@#$%^&*()~?></\\";
	/**
	 * Shown only in error messages, so it must list the same characters as BAD_ORG_CHARS.
	 */
	private static final String BAD_ORG_CHARS_WITH_SPACES = "! @ # $ % ^ & * ( ) ~ ? > < / \\";
	
	
	private boolean m_dsa;
	private AgsDigitalIDStep1 m_subprogram;
	private String m_outputDir;
	/**
	 * Set by handleKeySizePane; outside domestic builds that pane is skipped, so the constructor
	 * fixes it at 512 instead.
	 */
	private int m_keySize;
	private boolean m_isDomestic;
	
	byte[] m_privateKey;
	/**
	 * Text made by generateCSR; it is written to the CSR path and copied by copyCSR, and stays
	 * null until a generation succeeds.
	 */
	String m_csr;
	Randomness m_randomness;
	
	/**
	 * Passed along with each new event so the pool can draw on the relation between successive
	 * events.
	 */
	InputEvent m_previousEvent;
	
	
	/**
	 * Acts only under the Motif look and feel, where each button grows 8 pixels on every side, for
	 * example 80x24 becoming 96x40.
	 */
	static void adjustJButtons(JButton[] buttons) {
		LookAndFeel laf = UIManager.getLookAndFeel();
		if ("Motif".equals(laf.getID())) {
			for (int i=0; i < buttons.length; ++i) {
				Rectangle r = buttons[i].getBounds();
				r.grow(8,8);
				buttons[i].setBounds(r);
			}
		}
	}
	
	AgfDigitalIDWizardForm(AgsDigitalIDStep1 subprogram, String dir, boolean dsa)  {
		JButton jbuts[] = {CSRBrowseButton, PrivateKeyBrowseButton, CopyCSR};
		adjustJButtons(jbuts);
		
		m_dsa = dsa;
		
		// The pool is sized for the largest RSA key, which also covers the smaller DSA limit.
		m_randomness = new Randomness(MAX_RSA_KEY_SIZE);
		m_subprogram = subprogram;
		m_outputDir = dir;
		if (StringMisc.isEmpty(m_outputDir)) {
			// default to a DigitalID directory under the application root
			String root = ".";
			try {
				File appRoot = AGC.getApplicationRoot();
				if (appRoot != null) {
					root = appRoot.getCanonicalPath();
				}
			} catch (IOException ex) {		/* ignored */ }
			m_outputDir = root + File.separatorChar + "DigitalID";
		}
		
		// 1024 is selected by default, and the custom size field stays disabled until
		// otherButtonChanged sees the Other option chosen.
		KeySize1024.setState(true);
		KeySizeOtherSize.setEnabled(false);
		m_isDomestic = AgCrypto.isDomestic();
		if (!m_isDomestic) {
			m_keySize = 512;		// serve exportable 
		}
		String csrName = (dsa)?"dsa_cert.txt":"rsa_csr.txt";
		CSRFile.setText(m_outputDir + File.separatorChar + csrName);
		String prefix = (dsa)?"dsa_":"rsa_";
		PrivateKeyFile.setText(m_outputDir + File.separatorChar + prefix + "privkey.der");
		
		
		// Lets the form's own process*Event overrides receive events aimed at the form itself,
		// while listen covers its children.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
		
		// Walks only the components present now, so anything added to the form later feeds no
		// randomness.
		listen(this);
		if (dsa) {
			setupFormForDSA();
		}
	}
	
	
	/**
	 * Hides the 2048 option and moves the Other option and its size field up into its place, so no
	 * gap is left. It also preselects 512 and rewords the labels for a Digital ID.
	 */
	private void setupFormForDSA() {
		
		Label1.setText("The Digital ID Wizard will generate a self-signed DSA Digital ID (Certificate) for your server.  Enter the specified information, then press Next.");
		
		// remove 2048 option
		Point pt = KeySize2048.getLocation();
		KeySize2048.setVisible(false);
		KeySizeOther.setLocation(pt);			// pull up the other option
		KeySizeOtherSize.setLocation(KeySizeOtherSize.getX(), pt.y);	// pull up the other size
		
		KeySize512.setState(true);
		
		Label15.setText("Enter the size of the private/public key pair to generate. This is the key pair used to establish a secure server connection. The most common key size for DSA key pair is 512 bits.");
		
		Label13.setText("The Digital ID Wizard will write your Digital ID and Private Key to the paths shown. Edit the paths if desired, then press Next. Be sure to record the location of these files, as you will need them later.");
		
		Label12.setText("Digital ID:");
		
		Label14.setText("Your Digital ID and Private Key have been saved. Now go to Step 2 of the Digital ID Wizard. Paste the contents of the Digital ID in the appropriate field. You may use the button below to copy the Digital ID to the clipboard.  Press Finish when ready.");
		
		CopyCSR.setText("Copy Digital ID to Clipboard");
	}
	
	
	/**
	 * Recurses through nested containers so that events on deeply nested fields reach doInputEvent
	 * too.
	 */
	private void listen(Container container) {
		Component[] children = container.getComponents();
		for (int i=0; i < children.length; ++i) {
			Component c = children[i];
			c.addMouseListener(this);
			c.addMouseMotionListener(this);
			c.addKeyListener(this);
			if (c instanceof Container) {
				listen((Container) c);
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {
		doInputEvent(e);
	}
	public void mouseReleased(MouseEvent e) {
		doInputEvent(e);
	}
	public void mouseClicked(MouseEvent e) {
		doInputEvent(e);
	}
	public void mouseMoved(MouseEvent e) {
		doInputEvent(e);
	}
	public void mouseDragged(MouseEvent e) {
		doInputEvent(e);
	}
	public void mouseEntered(MouseEvent e) {
		doInputEvent(e);
	}
	public void mouseExited(MouseEvent e) {
		doInputEvent(e);
	}
	public void keyPressed(KeyEvent e) {
		doInputEvent(e);
	}
	public void keyTyped(KeyEvent e) {
		doInputEvent(e);
	}
	public void keyReleased(KeyEvent e) {
		doInputEvent(e);
	}
	public void processMouseEvent(MouseEvent e) {
		doInputEvent(e);
		// The event is sampled first and then passed to super, so normal dispatch to the form's
		// components carries on.
		super.processMouseEvent(e);
	}
	public void processMouseMotionEvent(MouseEvent e) {
		doInputEvent(e);
		super.processMouseMotionEvent(e);
	}
	public void processKeyEvent(KeyEvent e) {
		doInputEvent(e);
		super.processKeyEvent(e);
	}
	
	
	/**
	 * Child components report through the listener methods and the form itself through the
	 * process*Event overrides, and both end here.
	 */
	public void doInputEvent(InputEvent event) {
		m_randomness.addRandomness(event, m_previousEvent);
		m_previousEvent = event;
	}
	
	
	//--------------------------------------------------------
	// Event Handlers
	//--------------------------------------------------------
	
	protected void otherButtonChanged() {
		KeySizeOtherSize.setEnabled(KeySizeOther.getState());
	}
	
	protected void CSRBrowse() {
		String result = browse("Save CSR file:", CSRFile.getText());
		if (result != null) {
			CSRFile.setText(result);
		}
	}
	
	protected void PrivateKeyBrowse() {
		String result = browse("Save Private Key file:", PrivateKeyFile.getText());
		if (result != null) {
			PrivateKeyFile.setText(result);
		}
	}
	
	/**
	 * Returns null when the dialog is cancelled, because the dialog then reports no file name.
	 * Callers keep the old path in that case.
	 */
	private String browse(String title, String filename) {
		File f = new File(filename);
		FileDialog fd = new FileDialog(getFrame(), title, FileDialog.SAVE);
		fd.setDirectory( f.getParent() );
		fd.setFile( f.getName() );
		fd.setVisible(true);
		String name = fd.getFile();
		String dir = fd.getDirectory();
		if ( (!StringMisc.isEmpty(name)) && (!StringMisc.isEmpty(dir)) ) {
			return dir + name;
		}
		return null;
	}
	
	protected void wizardCancel() {
		m_subprogram.pleaseQuitNow();
	}
	
	/**
	 * A handler that returns false keeps the current pane. For example, a non-domestic RSA run
	 * leaving the info pane computes 1, the key-size check moves it to 2, and the password pane is
	 * shown. A DSA run in a non-domestic build goes 1, then 2, then 3. The key-size check must
	 * come before the password check for the skips to chain.
	 */
	protected void wizardNext() {

		boolean proceed = true;		// do the the transitional stuff between panes
		int currentPane = getCurrentPane();
		
		switch(currentPane) {
			case INFO_PANE:
				proceed = handleInfoPane();
				break;
			case KEY_SIZE_PANE:
				proceed = handleKeySizePane();
				break;
			case PASSWORDS_PANE:
				proceed = handlePasswordsPane();
				break;
			case FILE_PATHS_PANE:
				proceed = handleFilePathsPane();
				break;
			default:
				//SUMMARY_PANE: 4
				break;
		}
		if (proceed) {
			int nextPane = currentPane + 1;

		// Key sizes in currently not allowed in nonDomestic regions.
		// If we don't have the Password Pane, kick that out too.

			if ((nextPane == KEY_SIZE_PANE) && (!m_isDomestic)) ++nextPane;
			if ((nextPane == PASSWORDS_PANE) && m_dsa) ++nextPane;

			// Stops Next from moving past the last pane, such as when it is pressed on the summary
			// pane.
			if (nextPane < getPaneCount()) {
				setCurrentPane(nextPane);
			}
		}
	}
	
	protected void wizardBack() {
		int currentPane = getCurrentPane();
		int prevPane = currentPane - 1;

		// The checks run in reverse order from wizardNext so that the skips chain backwards, for
		// example from 3 through 2 and 1 to 0 for DSA in a non-domestic build.
		if ((prevPane == PASSWORDS_PANE) && m_dsa) --prevPane;
		if ((prevPane == KEY_SIZE_PANE) && (!m_isDomestic)) --prevPane;

		if (prevPane >= 0) {
			setCurrentPane(prevPane);
		}
	}
	
	/**
	 * Checks run in a fixed order and stop at the first failure, showing one message for that
	 * field.
	 */
	private boolean handleInfoPane() {
		// m is mandatory, nm non-mandatory, no Abbreviations please!

		String name = Name.getText();
		if (name.equals("")) {
			agDialog.showMessage("The Server DNS Name is required.");
			return false;
		} else if (name.startsWith("http://") || name.startsWith("https://")) {
			agDialog.showMessage("Please enter your Server DNS Name without the 'http://' specification.");
			return false;
		} else if (!isValidDNS(name)) {
			agDialog.showMessage("Please enter valid Server DNS Name, containing only ASCII letter, number and hyphen characters.");
			return false;
		}
		
		String org = Org.getText();
		if (org.equals("")) {
			agDialog.showMessage("The Organization is required.");
			return false;
		} else if (org.length() > 72) {
			agDialog.showMessage("The Organization is limited to 72 characters.");
			return false;
		} else if ((org.length() > 0 && org.charAt(0) == ' ') || StringMisc.containsAnyChar(org, BAD_ORG_CHARS) >= 0) {
			agDialog.showMessage("The Organization should contain only alphabetical or numerical characters and should not contain any of these characters: " + BAD_ORG_CHARS_WITH_SPACES);
			return false;
		}
		
		String orgUnit = OrgUnit.getText();
		if ((orgUnit.length() > 0 && orgUnit.charAt(0) == ' ') || StringMisc.containsAnyChar(orgUnit, BAD_ORG_CHARS) >= 0) {
			agDialog.showMessage("The Organizational Unit should contain only alphabetical or numerical characters and should not contain any of these characters: " + BAD_ORG_CHARS_WITH_SPACES);
			return false;
		}

		// Uppercase is used only for these checks; generateCSR reads the raw Country text.
		String country = Country.getText().toUpperCase();
		if (country.equals("")) {
			agDialog.showMessage("The Country is required.");
			return false;
		} else {
			if( country.length() != 2) {
				agDialog.showMessage("Please enter a valid 2-letter ISO country code. See http://digitalid.verisign.com/ccodes.html for a list of valid codes.");
				return false;
			} else {
				if ( (country.equals("US")) || (country.equals("CA")) ){
					// State is m
					if (State.getText().equals("")) {
						agDialog.showMessage("The State or Province is required for US and Canadian organizations.");
						return false;
					}
					if( State.getText().length() < 4) {
						agDialog.showMessage("Please enter the full State/Province name. Do not abbreviate.");
						return false;
					}
				} else {
					// City or State is nm
					if ( (City.getText().equals("")) && (State.getText().equals("")) ) {
						agDialog.showMessage("Either the City/Locality or State/Province must be provided.");
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	private boolean isValidDNS(String name) {
		if (name == null) {
			return false;
		}
		for (int i=0; i < name.length(); ++i) {
			char c = name.charAt(i);
			if ( (c != '.')
				&& (c != '-')
				&& ('a' > c || c > 'z')
				&& ('A' > c || c > 'Z')
				&& ('0' > c || c > '9') ) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The radio states are checked in order, and the Other field is read only when none of the
	 * fixed sizes is selected. A value of zero is taken to mean nothing was entered.
	 */
	private boolean handleKeySizePane() {
		if (KeySize512.getState()) {
			m_keySize = 512;
		} else if (KeySize1024.getState()) {
			m_keySize = 1024;
		} else if (KeySize2048.getState()) {
			m_keySize = 2048;
		} else {
			m_keySize = KeySizeOtherSize.getValue();
		}
		if (m_keySize == 0) {
			agDialog.showMessage("Please enter a key size.");
			return false;
		}
		if (m_dsa) {
			if (m_keySize > MAX_DSA_KEY_SIZE) {
				agDialog.showMessage("The DSA key size may not be greater than " + MAX_DSA_KEY_SIZE + ".");
				return false;
			}
			if (m_keySize < 512) {
				agDialog.showMessage("The DSA key size may not be less than 512.");
				return false;
			}
			// DSA sizes must run from 512 up to the DSA limit in steps of 8, so 520 is accepted
			// and 516 is not. RSA has a floor of 256 and no step rule.
			if (m_keySize % 8 != 0) {
				agDialog.showMessage("The DSA key size must be a multiple of 8.");
				return false;
			}
		} else {
			if (m_keySize > MAX_RSA_KEY_SIZE) {
				agDialog.showMessage("The RSA key size may not be greater than " + MAX_RSA_KEY_SIZE + ".");
				return false;
			}
			if (m_keySize < 256) {
				agDialog.showMessage("The RSA key size may not be less than 256.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The confirmed password is later passed to generateKeyPair for RSA. DSA runs never show this
	 * pane.
	 */
	private boolean handlePasswordsPane() {
		if (Password1.getText().equals("")) {
			agDialog.showMessage("Please enter a password.");
			return false;
		} else if (!Password1.getText().equals(Password2.getText())) {
			agDialog.showMessage("The password was not correctly confirmed. Please be sure the two passwords match.");
			return false;
		}
		return true;
	}
	
	/**
	 * Keys are generated only after the overwrite prompt and the randomness check pass, and before
	 * anything is written, so a failed generation leaves existing files as they were. If the CSR
	 * is saved but the key save then fails, the new CSR file stays on disk. Each Next on this pane
	 * makes a fresh key pair.
	 */
	private boolean handleFilePathsPane() {
		if ( (CSRFile.getText().equals("")) || (PrivateKeyFile.getText().equals("")) ) {
			agDialog.showMessage("Please enter locations for the CSR and Private Key files.");
			return false;
		}
		
		File f1 = new File(CSRFile.getText());
		File f2 = new File(PrivateKeyFile.getText());
		
		String msg = null;
		if (f1.exists()) {
			if (f2.exists()) {
				msg = "The files '" + f1 + "' and '" + f2 + "' already exist. Replace existing files?";
			} else {
				msg = "The file '" + f1 + "' already exists. Replace existing file?";
			}
		} else { /* !f1.exists */
			if (f2.exists()) {
				msg = "The file '" + f2 + "' already exists. Replace existing file?";
			}
		}
		
		if (msg != null) {
			boolean result = agDialog.showMessageYesNo("SilverStream", msg);
			if (result == false) {
				return false;
			}
		}
		
		// For example, a 1024-bit key with 700 bits gathered opens the dialog. If it returns
		// false, the wizard stays on this pane.
		if (m_randomness.getBitsOfRandomness() < m_keySize) {
			if (!PvfMoreRandomnessDialog.showDialog(getFrame(), "Digital ID Wizard", m_randomness, m_keySize)) {
				return false;
			}
		}

			// generate CSR and Private Key
		try {
			generateCSR();
		} catch (Exception ex) {
			if (m_dsa) {
				showException("An error occurred while creating the CERT and Private Key.", ex);
			} else {
				showException("An error occurred while creating the CSR and Private Key.", ex);
			}
			return false;
		}
		
		//-- If the parent directories don't
		//-- exist, then create them.
		FileOutputStream fileout = null;
		PrintWriter printWriter = null;
		try {	/* save CSR to file */
			String filename = CSRFile.getText();
			File f = new File(filename);
			// The absolute form gives a bare name such as "csr.txt" a parent directory, so the
			// existence check has a directory to test.
			File dir = f.getAbsoluteFile().getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			fileout = new FileOutputStream(f);
			printWriter = new PrintWriter(fileout);
			printWriter.write(m_csr);
		} catch (Exception ex) {
	 		showException("An error occurred while trying to save the CSR to '" + CSRFile.getText() + "'.", ex);
			return false;
		} finally {
			if (printWriter != null) {
				// Closing the writer flushes its buffered text to the stream, so it must happen
				// before the stream is closed.
				printWriter.close();
			}
			try {
				if (fileout != null) {
					fileout.close();
				}
			} catch (Exception ignore) {}
		}
		
		fileout = null;
		try {	/* save Private Key to file */
			String filename = PrivateKeyFile.getText();
			File f = new File(filename);
			File dir = f.getAbsoluteFile().getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			fileout = new FileOutputStream(f);
			// The key bytes are written exactly as AgCSR returned them, with no text encoding.
			fileout.write(m_privateKey);
		} catch (Exception ex) {
			showException("An error occurred while trying to save the Private Key to '" + PrivateKeyFile.getText() + "'.", ex);
			return false;
		} finally {
			try {
				if (fileout != null) {
					fileout.close();
				}
			} catch (Exception ignore) {}
		}
		
		return true;
	}
	
	/**
	 * Passed unchanged to getRandomness whatever the key size.
	 */
	private int m_randSize = 256;
	private void generateCSR() throws Exception {
		
		// AgCSR reads the fields by position: 0 country, 1 state, 2 city, 3 organization, 4 unit,
		// 5 server name.
		String[] dn = new String[6];	// hack... look in AgCSR.java      
			
		dn[5] = Name.getText();
		dn[0] = Country.getText();
		dn[2] = City.getText();
		dn[1] = State.getText();
		dn[3] = Org.getText();
		dn[4] = OrgUnit.getText();
		
		AgCSR csr = new AgCSR(dn);
		
		System.out.println("- Obtained " + m_randomness.getBitsOfRandomness() + " bits of randomness");
		
		System.out.println("- Generating key pair ("+ m_keySize +" bits)...");
		// DSA returns the self-signed Digital ID text in one call. RSA first makes the key pair,
		// protected by the password, and then signs the request.
		if (m_dsa) {
			m_csr = csr.generateDSACert(m_randomness.getRandomness(m_randSize), m_keySize);
			System.out.println("- Creating DSA Digital ...");
		} else {
			csr.generateKeyPair(m_randomness.getRandomness(m_randSize), m_keySize, Password1.getText());
			System.out.println("- Signing CSR  ...");
			m_csr = csr.generateCSR();
		}
		// The private key is read before terminate, which is the last call made on csr.
		m_privateKey = csr.getPrivateKey();
		csr.terminate();
		System.out.println("- Done");
	}
	
	protected void copyCSR() {
		StringSelection s = new StringSelection(m_csr);
		Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
		// A StringSelection also serves as the clipboard owner, which the call requires.
		clip.setContents(s, new StringSelection("owner"));
	}
	
	/**
	 * Finish and Cancel both end the subprogram the same way, because the files were already
	 * written on the file-paths pane.
	 */
	protected void wizardFinish() {
		m_subprogram.pleaseQuitNow();
	}
	
	private void showException(String message,  Exception ex) {
		// The dialog shows the caller's message followed by the exception's own message, and the
		// full stack trace goes to AGC.
		agDialog.showMessage("Error", message + "\n\n" + AgoException.getExceptionMessage(ex));
		AGC.printStackTrace(ex);
	}

	/**
	 * Returns true without changing sz.
	 */
	protected boolean formScrollDimensions(Dimension sz) {

		// Tell the Superclass to Adjust the Dimension of the viewing window
		//
		return true;
	}

}
