/*
 * Builds a five-pane wizard form that collects server identity details, a key size, a private key
 * password twice, output paths for a CSR and a private key, and offers a button to copy the CSR.
 * The constructor creates each control with fixed pixel bounds, attaches the controls to panes by
 * zero-based index, registers a value event on the Other key-size radio button, sets a tab order
 * across all panes and then calls formLoaded. Behaviour is left to subclasses: the two Browse
 * buttons and the Copy button reach protected hooks through actionPerformed, and those hooks do
 * nothing here. A change to the Other radio button reaches the abstract otherButtonChanged through
 * valueChanged. All controls are public fields, so a subclass reads what the user typed or
 * selected straight from them.
 */
package com.syrorio.tools.csr;

import com.syrorio.rt.form.AgfWizard;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ButtonGroup;

/**
 * Abstract because otherButtonChanged has no body, so only a subclass can be instantiated. It
 * implements ActionListener for the Browse and Copy buttons, and the property validation listener
 * so that valueChanged, validationTest and validationFailed receive the events registered in
 * addBindings.
 */
public abstract class AgfDigitalIDWizardBase extends AgfWizard implements com.syrorio.rt.event.AgiPropertyValidationListener, java.awt.event.ActionListener {

    /**
     * Hook run when the CSR Browse button is clicked; it does nothing here, so the click has no
     * effect unless a subclass overrides it.
     */
    protected void CSRBrowse() { }

    /**
     * Hook run when the Private Key Browse button is clicked; like CSRBrowse, it is empty until a
     * subclass overrides it.
     */
    protected void PrivateKeyBrowse() { }

    /**
     * Hook run when the Copy CSR to Clipboard button on the last pane is clicked; empty in this
     * class.
     */
    protected void copyCSR() { }

    /**
     * Creates and styles every control inside one try block, then places them, wires events, fixes
     * the tab order and signals load. These steps must follow creation, because they read the
     * control fields, which stay null until assigned here.
     */
    public AgfDigitalIDWizardBase() {
        try {
            // build GUI
            setPaneCount(5);
            setTransparent(false);
            setBackground(com.syrorio.rt.gui.AgoColorManager.getColor(224, 224, 224));
            setBackgroundImageMode(2);
      agData.setDataMode(3);
            agDataMgr.setAutomaticValidationUI(true);
            setName("AgfDigitalIDWizardBase");
            // The form is 520 by 300 pixels. The widest right-hand text column, Label1, starts at
            // x 260 and is 240 wide, so it ends at x 500, inside the 520 width.
            setBounds(10, 10, 520, 300);
            // Pane 3 (index 2) password page: two captions, the instruction text and two password
            // fields, stacked as caption above field.
            Label10 = new com.syrorio.rt.form.AgcLabel();
            Label10.setName("Label10");
            Label10.setBounds(15, 50, 120, 20);
            Label10.setText("Confirm password:");
            Label10.setBorderStyle(0);
            Label10.setTransparent(true);
            Label10.setTextStyle(0);
            Label10.setForeground(Color.black);
            Label10.setTextShadowColor(Color.darkGray);
            Label10.setTextHighlightColor(Color.gray);
            Label10.setBackground(Color.lightGray);
            Label10.setJustification(0);
            Label10.setWordWrap(false);
            Label10.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label9 = new com.syrorio.rt.form.AgcLabel();
            Label9.setName("Label9");
            Label9.setBounds(15, 5, 95, 20);
            Label9.setText("Password:");
            Label9.setBorderStyle(0);
            Label9.setTransparent(true);
            Label9.setTextStyle(0);
            Label9.setForeground(Color.black);
            Label9.setTextShadowColor(Color.darkGray);
            Label9.setTextHighlightColor(Color.gray);
            Label9.setBackground(Color.lightGray);
            Label9.setJustification(0);
            Label9.setWordWrap(false);
            Label9.setFont(new Font("Helvetica", Font.PLAIN, 11));
            // Right-hand instruction column for the password pane. The password fields start at x
            // 15 and are 220 wide, so they end at x 235, leaving 25 pixels before this text at x
            // 260.
            Label8 = new com.syrorio.rt.form.AgcLabel();
            Label8.setName("Label8");
            Label8.setBounds(260, 20, 204, 245);
            Label8.setText("Enter your Private Key password twice, then press Next. Be sure to record the password you enter, as you will need it later.");
            Label8.setBorderStyle(0);
            Label8.setTransparent(true);
            Label8.setTextStyle(0);
            Label8.setForeground(com.syrorio.rt.gui.AgoColorManager.getColor(140, 173, 198));
            Label8.setTextShadowColor(Color.darkGray);
            Label8.setTextHighlightColor(Color.gray);
            Label8.setBackground(Color.lightGray);
            Label8.setJustification(0);
            Label8.setWordWrap(true);
            Label8.setFont(new Font("Helvetica", Font.BOLD, 16));
            // First password entry. Its caption, Label9, sits at y 5 and is 20 high, so the field
            // starts at y 25, right below it.
            Password1 = new com.syrorio.rt.jform.AgcJPasswordField();
            Password1.setName("Password1");
            Password1.setBounds(15, 25, 220, 22);
            Password1.setFont(new Font("SansSerif", Font.PLAIN, 12));
            Password1.setHorizontalAlignment(2);
            Password1.setMargin(new java.awt.Insets(0, 0, 0, 0));
            Password1.setEditable(true);
            Password1.setForeground(Color.black);
            Password1.setBackground(Color.white);
            Password1.setMaxLength(Integer.MAX_VALUE);
            Password1.setMinLength(Integer.MAX_VALUE);
            // Second password entry for confirmation, placed at y 70, directly under Label10,
            // which spans y 50 to 70.
            Password2 = new com.syrorio.rt.jform.AgcJPasswordField();
            Password2.setName("Password2");
            Password2.setBounds(15, 70, 220, 22);
            Password2.setFont(new Font("SansSerif", Font.PLAIN, 12));
            Password2.setHorizontalAlignment(2);
            Password2.setMargin(new java.awt.Insets(0, 0, 0, 0));
            Password2.setEditable(true);
            Password2.setForeground(Color.black);
            Password2.setBackground(Color.white);
            Password2.setMaxLength(Integer.MAX_VALUE);
            Password2.setMinLength(Integer.MAX_VALUE);
            // Pane 4 (index 3) header text, spanning most of the 520-pixel width above the two
            // path rows.
            Label13 = new com.syrorio.rt.form.AgcLabel();
            Label13.setName("Label13");
            Label13.setBounds(15, 10, 460, 141);
            Label13.setText("The Server Digital ID Wizard will write your CSR and Private Key to the paths shown. Edit the paths if desired, then press Next. Be sure to record the location of these files, as you will need them later.");
            Label13.setBorderStyle(0);
            Label13.setTransparent(true);
            Label13.setTextStyle(0);
            Label13.setForeground(com.syrorio.rt.gui.AgoColorManager.getColor(140, 173, 198));
            Label13.setTextShadowColor(Color.darkGray);
            Label13.setTextHighlightColor(Color.gray);
            Label13.setBackground(Color.lightGray);
            Label13.setJustification(0);
            Label13.setWordWrap(true);
            Label13.setFont(new Font("Helvetica", Font.BOLD, 16));
            Label12 = new com.syrorio.rt.form.AgcLabel();
            Label12.setName("Label12");
            Label12.setBounds(15, 140, 100, 20);
            Label12.setText("CSR:");
            Label12.setBorderStyle(0);
            Label12.setTransparent(true);
            Label12.setTextStyle(0);
            Label12.setForeground(Color.black);
            Label12.setTextShadowColor(Color.darkGray);
            Label12.setTextHighlightColor(Color.gray);
            Label12.setBackground(Color.lightGray);
            Label12.setJustification(0);
            Label12.setWordWrap(false);
            Label12.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label11 = new com.syrorio.rt.form.AgcLabel();
            Label11.setName("Label11");
            Label11.setBounds(15, 185, 100, 20);
            Label11.setText("Private Key:");
            Label11.setBorderStyle(0);
            Label11.setTransparent(true);
            Label11.setTextStyle(0);
            Label11.setForeground(Color.black);
            Label11.setTextShadowColor(Color.darkGray);
            Label11.setTextHighlightColor(Color.gray);
            Label11.setBackground(Color.lightGray);
            Label11.setJustification(0);
            Label11.setWordWrap(false);
            Label11.setFont(new Font("Helvetica", Font.PLAIN, 11));
            // Path for the CSR output. It spans x 15 to 295, and its Browse button starts at x
            // 300, 5 pixels to the right.
            CSRFile = new com.syrorio.rt.jform.AgcJTextField();
            CSRFile.setName("CSRFile");
            CSRFile.setBounds(15, 160, 280, 22);
            CSRFile.setFont(new Font("SansSerif", Font.PLAIN, 12));
            CSRFile.setHorizontalAlignment(2);
            CSRFile.setMargin(new java.awt.Insets(0, 0, 0, 0));
            CSRFile.setEditable(true);
            CSRFile.setForeground(Color.black);
            CSRFile.setBackground(Color.white);
            CSRFile.setMaxLength(Integer.MAX_VALUE);
            CSRFile.setMinLength(Integer.MAX_VALUE);
            // Path for the private key output, one 45-pixel row below CSRFile (y 160 to y 205),
            // with its caption Label11 20 pixels above at y 185.
            PrivateKeyFile = new com.syrorio.rt.jform.AgcJTextField();
            PrivateKeyFile.setName("PrivateKeyFile");
            PrivateKeyFile.setBounds(15, 205, 280, 22);
            PrivateKeyFile.setFont(new Font("SansSerif", Font.PLAIN, 12));
            PrivateKeyFile.setHorizontalAlignment(2);
            PrivateKeyFile.setMargin(new java.awt.Insets(0, 0, 0, 0));
            PrivateKeyFile.setEditable(true);
            PrivateKeyFile.setForeground(Color.black);
            PrivateKeyFile.setBackground(Color.white);
            PrivateKeyFile.setMaxLength(Integer.MAX_VALUE);
            PrivateKeyFile.setMinLength(Integer.MAX_VALUE);
            // Clicking this button calls CSRBrowse through actionPerformed, once
            // addAllFormControls has registered this form as its listener.
            CSRBrowseButton = new javax.swing.JButton();
            CSRBrowseButton.setName("CSRBrowseButton");
            CSRBrowseButton.setBounds(300, 160, 72, 21);
            CSRBrowseButton.setContentAreaFilled(true);
            CSRBrowseButton.setBorderPainted(true);
            CSRBrowseButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
            CSRBrowseButton.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            CSRBrowseButton.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            CSRBrowseButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
            CSRBrowseButton.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            CSRBrowseButton.setText("Browse...");
            CSRBrowseButton.setFont(new Font("SansSerif", Font.PLAIN, 11));
            // Lines up with PrivateKeyFile at y 205 and reaches PrivateKeyBrowse through
            // actionPerformed.
            PrivateKeyBrowseButton = new javax.swing.JButton();
            PrivateKeyBrowseButton.setName("PrivateKeyBrowseButton");
            PrivateKeyBrowseButton.setBounds(300, 205, 72, 21);
            PrivateKeyBrowseButton.setContentAreaFilled(true);
            PrivateKeyBrowseButton.setBorderPainted(true);
            PrivateKeyBrowseButton.setMargin(new java.awt.Insets(2, 2, 2, 2));
            PrivateKeyBrowseButton.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            PrivateKeyBrowseButton.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            PrivateKeyBrowseButton.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
            PrivateKeyBrowseButton.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            PrivateKeyBrowseButton.setText("Browse...");
            PrivateKeyBrowseButton.setFont(new Font("SansSerif", Font.PLAIN, 11));
            // Pane 5 (index 4) closing text. It ends at y 10 + 197 = 207, just above the Copy
            // button at y 210.
            Label14 = new com.syrorio.rt.form.AgcLabel();
            Label14.setName("Label14");
            Label14.setBounds(15, 10, 450, 197);
            Label14.setText("Your CSR and Private Key have been saved, you can now apply for a Digital ID. To obtain a Digital ID from Verisign, go to http://digitalid.verisign.com and fill out a Server Digital ID request form. Paste the contents of the CSR in the appropriate form field. You may use the button below to copy the CSR to the clipboard.  Press Finish when ready.");
            Label14.setBorderStyle(0);
            Label14.setTransparent(true);
            Label14.setTextStyle(0);
            Label14.setForeground(com.syrorio.rt.gui.AgoColorManager.getColor(140, 173, 198));
            Label14.setTextShadowColor(Color.darkGray);
            Label14.setTextHighlightColor(Color.gray);
            Label14.setBackground(Color.lightGray);
            Label14.setJustification(0);
            Label14.setWordWrap(true);
            Label14.setFont(new Font("Helvetica", Font.BOLD, 16));
            // The only button on the last pane; its click is routed to copyCSR.
            CopyCSR = new javax.swing.JButton();
            CopyCSR.setName("CopyCSR");
            CopyCSR.setBounds(15, 210, 150, 25);
            CopyCSR.setContentAreaFilled(true);
            CopyCSR.setBorderPainted(true);
            CopyCSR.setMargin(new java.awt.Insets(0, 0, 0, 0));
            CopyCSR.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            CopyCSR.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            CopyCSR.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
            CopyCSR.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            CopyCSR.setText("Copy CSR to Clipboard");
            CopyCSR.setFont(new Font("SansSerif", Font.PLAIN, 11));
            // Country shares the bottom row of pane 1 with State. State covers x 15 to 145, so
            // Country starts at x 150 with a 5-pixel gap, and both sit under their captions at y
            // 205.
            Country = new com.syrorio.rt.jform.AgcJTextField();
            Country.setName("Country");
            Country.setBounds(150, 225, 85, 22);
            Country.setFont(new Font("SansSerif", Font.PLAIN, 12));
            Country.setHorizontalAlignment(2);
            Country.setMargin(new java.awt.Insets(0, 0, 0, 0));
            Country.setEditable(true);
            Country.setForeground(Color.black);
            Country.setBackground(Color.white);
            Country.setMaxLength(Integer.MAX_VALUE);
            Country.setMinLength(Integer.MAX_VALUE);
            State = new com.syrorio.rt.jform.AgcJTextField();
            State.setName("State");
            State.setBounds(15, 225, 130, 22);
            State.setFont(new Font("SansSerif", Font.PLAIN, 12));
            State.setHorizontalAlignment(2);
            State.setMargin(new java.awt.Insets(0, 0, 0, 0));
            State.setEditable(true);
            State.setForeground(Color.black);
            State.setBackground(Color.white);
            State.setMaxLength(Integer.MAX_VALUE);
            State.setMinLength(Integer.MAX_VALUE);
            // City sits on the fourth 50-pixel row of pane 1 (y 175); its caption Label3 is at y
            // 155.
            City = new com.syrorio.rt.jform.AgcJTextField();
            City.setName("City");
            City.setBounds(15, 175, 220, 22);
            City.setFont(new Font("SansSerif", Font.PLAIN, 12));
            City.setHorizontalAlignment(2);
            City.setMargin(new java.awt.Insets(0, 0, 0, 0));
            City.setEditable(true);
            City.setForeground(Color.black);
            City.setBackground(Color.white);
            City.setMaxLength(Integer.MAX_VALUE);
            City.setMinLength(Integer.MAX_VALUE);
            OrgUnit = new com.syrorio.rt.jform.AgcJTextField();
            OrgUnit.setName("OrgUnit");
            OrgUnit.setBounds(15, 125, 170, 22);
            OrgUnit.setFont(new Font("SansSerif", Font.PLAIN, 12));
            OrgUnit.setHorizontalAlignment(2);
            OrgUnit.setMargin(new java.awt.Insets(0, 0, 0, 0));
            OrgUnit.setEditable(true);
            OrgUnit.setForeground(Color.black);
            OrgUnit.setBackground(Color.white);
            OrgUnit.setMaxLength(Integer.MAX_VALUE);
            OrgUnit.setMinLength(Integer.MAX_VALUE);
            Org = new com.syrorio.rt.jform.AgcJTextField();
            Org.setName("Org");
            Org.setBounds(15, 75, 170, 22);
            Org.setFont(new Font("SansSerif", Font.PLAIN, 12));
            Org.setHorizontalAlignment(2);
            Org.setMargin(new java.awt.Insets(0, 0, 0, 0));
            Org.setEditable(true);
            Org.setForeground(Color.black);
            Org.setBackground(Color.white);
            Org.setMaxLength(Integer.MAX_VALUE);
            Org.setMinLength(Integer.MAX_VALUE);
            // First identity field on pane 1. The rows step by 50 pixels: Name at 25, Org at 75,
            // OrgUnit at 125, City at 175, and State with Country at 225. Each caption sits 20
            // pixels above its field.
            Name = new com.syrorio.rt.jform.AgcJTextField();
            Name.setName("Name");
            Name.setBounds(15, 25, 220, 22);
            Name.setFont(new Font("SansSerif", Font.PLAIN, 12));
            Name.setHorizontalAlignment(2);
            Name.setMargin(new java.awt.Insets(0, 0, 0, 0));
            Name.setEditable(true);
            Name.setForeground(Color.black);
            Name.setBackground(Color.white);
            Name.setMaxLength(Integer.MAX_VALUE);
            Name.setMinLength(Integer.MAX_VALUE);
            // Right-hand instruction column for pane 1, at x 260, clear of the 220-pixel-wide
            // fields that end at x 235.
            Label1 = new com.syrorio.rt.form.AgcLabel();
            Label1.setName("Label1");
            Label1.setBounds(260, 20, 240, 255);
            Label1.setText("The Digital ID Wizard will generate the files necessary for you to request a Digital ID for your server.  Enter the specified information, then press Next. (For more information on Digital IDs, see http://digitalid.verisign.com)");
            Label1.setBorderStyle(0);
            Label1.setTransparent(true);
            Label1.setTextStyle(0);
            Label1.setForeground(com.syrorio.rt.gui.AgoColorManager.getColor(140, 173, 198));
            Label1.setTextShadowColor(Color.darkGray);
            Label1.setTextHighlightColor(Color.gray);
            Label1.setBackground(Color.lightGray);
            Label1.setJustification(0);
            Label1.setWordWrap(true);
            Label1.setFont(new Font("Helvetica", Font.BOLD, 16));
            // Caption for the Name field.
            Label2 = new com.syrorio.rt.form.AgcLabel();
            Label2.setName("Label2");
            Label2.setBounds(15, 5, 115, 20);
            Label2.setText("Server DNS Name:");
            Label2.setBorderStyle(0);
            Label2.setTransparent(true);
            Label2.setTextStyle(0);
            Label2.setForeground(Color.black);
            Label2.setTextShadowColor(Color.darkGray);
            Label2.setTextHighlightColor(Color.gray);
            Label2.setBackground(Color.lightGray);
            Label2.setJustification(0);
            Label2.setWordWrap(false);
            Label2.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label3 = new com.syrorio.rt.form.AgcLabel();
            Label3.setName("Label3");
            Label3.setBounds(15, 155, 100, 20);
            Label3.setText("City / Locale:");
            Label3.setBorderStyle(0);
            Label3.setTransparent(true);
            Label3.setTextStyle(0);
            Label3.setForeground(Color.black);
            Label3.setTextShadowColor(Color.darkGray);
            Label3.setTextHighlightColor(Color.gray);
            Label3.setBackground(Color.lightGray);
            Label3.setJustification(0);
            Label3.setWordWrap(false);
            Label3.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label4 = new com.syrorio.rt.form.AgcLabel();
            Label4.setName("Label4");
            Label4.setBounds(15, 205, 100, 20);
            Label4.setText("State / Region:");
            Label4.setBorderStyle(0);
            Label4.setTransparent(true);
            Label4.setTextStyle(0);
            Label4.setForeground(Color.black);
            Label4.setTextShadowColor(Color.darkGray);
            Label4.setTextHighlightColor(Color.gray);
            Label4.setBackground(Color.lightGray);
            Label4.setJustification(0);
            Label4.setWordWrap(false);
            Label4.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label5 = new com.syrorio.rt.form.AgcLabel();
            Label5.setName("Label5");
            Label5.setBounds(150, 205, 85, 20);
            Label5.setText("Country:");
            Label5.setBorderStyle(0);
            Label5.setTransparent(true);
            Label5.setTextStyle(0);
            Label5.setForeground(Color.black);
            Label5.setTextShadowColor(Color.darkGray);
            Label5.setTextHighlightColor(Color.gray);
            Label5.setBackground(Color.lightGray);
            Label5.setJustification(0);
            Label5.setWordWrap(false);
            Label5.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label6 = new com.syrorio.rt.form.AgcLabel();
            Label6.setName("Label6");
            Label6.setBounds(15, 55, 100, 20);
            Label6.setText("Organization:");
            Label6.setBorderStyle(0);
            Label6.setTransparent(true);
            Label6.setTextStyle(0);
            Label6.setForeground(Color.black);
            Label6.setTextShadowColor(Color.darkGray);
            Label6.setTextHighlightColor(Color.gray);
            Label6.setBackground(Color.lightGray);
            Label6.setJustification(0);
            Label6.setWordWrap(false);
            Label6.setFont(new Font("Helvetica", Font.PLAIN, 11));
            Label7 = new com.syrorio.rt.form.AgcLabel();
            Label7.setName("Label7");
            Label7.setBounds(15, 105, 135, 20);
            Label7.setText("Organizational Unit:");
            Label7.setBorderStyle(0);
            Label7.setTransparent(true);
            Label7.setTextStyle(0);
            Label7.setForeground(Color.black);
            Label7.setTextShadowColor(Color.darkGray);
            Label7.setTextHighlightColor(Color.gray);
            Label7.setBackground(Color.lightGray);
            Label7.setJustification(0);
            Label7.setWordWrap(false);
            Label7.setFont(new Font("Helvetica", Font.PLAIN, 11));
            // Integer entry for a custom key size, placed at x 100, y 93, on the same row as the
            // Other radio button at y 95.
            KeySizeOtherSize = new com.syrorio.rt.jform.AgcJIntegerField();
            KeySizeOtherSize.setName("KeySizeOtherSize");
            KeySizeOtherSize.setBounds(100, 93, 70, 25);
            KeySizeOtherSize.setFont(new Font("SansSerif", Font.PLAIN, 12));
            KeySizeOtherSize.setHorizontalAlignment(2);
            KeySizeOtherSize.setMargin(new java.awt.Insets(1, 1, 1, 1));
            KeySizeOtherSize.setEditable(true);
            KeySizeOtherSize.setForeground(Color.black);
            KeySizeOtherSize.setBackground(Color.white);
            KeySizeOtherSize.setDisplayPattern("######");
            KeySizeOtherSize.setMaxLength(Integer.MAX_VALUE);
            KeySizeOtherSize.setMinLength(Integer.MAX_VALUE);
            // The four key-size radio buttons are spaced 25 pixels apart, top to bottom: 512 at y
            // 20, 1024 at 45, 2048 at 70 and Other at 95. They are created in a different order
            // from their visual order.
            KeySize2048 = new com.syrorio.rt.jform.AgcJRadioButton();
            KeySize2048.setName("KeySize2048");
            KeySize2048.setBounds(25, 70, 135, 20);
            KeySize2048.setContentAreaFilled(false);
            KeySize2048.setBorderPainted(false);
            KeySize2048.setMargin(new java.awt.Insets(0, 0, 0, 0));
            KeySize2048.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            KeySize2048.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            KeySize2048.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
            KeySize2048.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            KeySize2048.setText("2048 bits");
            KeySize2048.setFont(new Font("SansSerif", Font.PLAIN, 11));
            KeySize2048.setForeground(Color.black);
            KeySize2048.setBackground(Color.lightGray);
            // The group field is initialised at its declaration, which runs before this
            // constructor body, so it already exists here. Because every key-size button joins
            // this one ButtonGroup, Swing lets at most one of them be selected at a time.
            AgfDigitalIDWizardBasePage2JButtonGroup.add(KeySize2048);
            KeySize1024 = new com.syrorio.rt.jform.AgcJRadioButton();
            KeySize1024.setName("KeySize1024");
            KeySize1024.setBounds(25, 45, 135, 20);
            KeySize1024.setContentAreaFilled(false);
            KeySize1024.setBorderPainted(false);
            KeySize1024.setMargin(new java.awt.Insets(0, 0, 0, 0));
            KeySize1024.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            KeySize1024.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            KeySize1024.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
            KeySize1024.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            KeySize1024.setText("1024 bits");
            KeySize1024.setFont(new Font("SansSerif", Font.PLAIN, 11));
            KeySize1024.setForeground(Color.black);
            KeySize1024.setBackground(Color.lightGray);
            AgfDigitalIDWizardBasePage2JButtonGroup.add(KeySize1024);
            KeySize512 = new com.syrorio.rt.jform.AgcJRadioButton();
            KeySize512.setName("KeySize512");
            KeySize512.setBounds(25, 20, 135, 20);
            KeySize512.setContentAreaFilled(false);
            KeySize512.setBorderPainted(false);
            KeySize512.setMargin(new java.awt.Insets(0, 0, 0, 0));
            KeySize512.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            KeySize512.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            KeySize512.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
            KeySize512.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            KeySize512.setText("512 bits");
            KeySize512.setFont(new Font("SansSerif", Font.PLAIN, 11));
            KeySize512.setForeground(Color.black);
            KeySize512.setBackground(Color.lightGray);
            AgfDigitalIDWizardBasePage2JButtonGroup.add(KeySize512);
            // Pane 2 (index 1) explanatory text in the right-hand column.
            Label15 = new com.syrorio.rt.form.AgcLabel();
            Label15.setName("Label15");
            Label15.setBounds(260, 20, 204, 255);
            Label15.setText("Enter the size of the private/public key pair to generate. This is the key pair used to establish a secure server connection. The most common key size is 1024 bits.");
            Label15.setBorderStyle(0);
            Label15.setTransparent(true);
            Label15.setTextStyle(0);
            Label15.setForeground(com.syrorio.rt.gui.AgoColorManager.getColor(140, 173, 198));
            Label15.setTextShadowColor(Color.darkGray);
            Label15.setTextHighlightColor(Color.gray);
            Label15.setBackground(Color.lightGray);
            Label15.setJustification(0);
            Label15.setWordWrap(true);
            Label15.setFont(new Font("Helvetica", Font.BOLD, 16));
            // The Other radio button is the only control whose value changes are registered in
            // addBindings; those changes reach otherButtonChanged.
            KeySizeOther = new com.syrorio.rt.jform.AgcJRadioButton();
            KeySizeOther.setName("KeySizeOther");
            KeySizeOther.setBounds(25, 95, 135, 20);
            KeySizeOther.setContentAreaFilled(false);
            KeySizeOther.setBorderPainted(false);
            KeySizeOther.setMargin(new java.awt.Insets(0, 0, 0, 0));
            KeySizeOther.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
            KeySizeOther.setVerticalAlignment(javax.swing.SwingConstants.CENTER);
            KeySizeOther.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
            KeySizeOther.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
            KeySizeOther.setText("Other:");
            KeySizeOther.setFont(new Font("SansSerif", Font.PLAIN, 11));
            KeySizeOther.setForeground(Color.black);
            KeySizeOther.setBackground(Color.lightGray);
            // The fourth and last member of the key-size group.
            AgfDigitalIDWizardBasePage2JButtonGroup.add(KeySizeOther);
        }
        catch (Exception e) {
            // An exception thrown while building is printed and not rethrown, so the constructor
            // goes on to addControls. Fields assigned after the throwing statement are still null
            // at that point.
            com.syrorio.rt.util.AGC.printStackTrace(e);
        }

        // add controls to form
        addControls();

        // register validation events
        addBindings();

        // set user-defined tab order
        java.awt.Component[] tabOrder = {Name, Org, OrgUnit, City, State, Country, KeySize512, KeySize1024, KeySize2048, KeySizeOther, KeySizeOtherSize, Password1, Password2, CSRFile, CSRBrowseButton, PrivateKeyFile, PrivateKeyBrowseButton, CopyCSR};
        // Focus moves through the inputs pane by pane, from the identity fields through the key
        // size, passwords and paths to CopyCSR. Labels are not listed.
        setUserDefinedTabOrder(tabOrder);

        // Runs last, after the controls, bindings and tab order are all in place.
        formLoaded();
    }


    /**
     * Places each control on a pane by zero-based index; the inline comments count panes from 1.
     * Action listeners are attached here, on the three buttons only, so button clicks are handled
     * only once this method has run.
     */
    protected void addAllFormControls() {
        // add pane 3
        addControl(2, Label10); // confirm password
        addControl(2, Label9); // password
        addControl(2, Label8); // enter password
        addControl(2, Password1);
        addControl(2, Password2);

        // add pane 4
        addControl(3, Label13); // output paths
        addControl(3, Label12); //CSR
        addControl(3, Label11); // Private Key
        addControl(3, CSRFile);
        addControl(3, PrivateKeyFile);
        addControl(3, CSRBrowseButton);
        // Registers this form itself as the listener; actionPerformed then tells the buttons apart
        // by event source.
        CSRBrowseButton.addActionListener(this);
        addControl(3, PrivateKeyBrowseButton);
        PrivateKeyBrowseButton.addActionListener(this);

        // add pane 5
        addControl(4, Label14); // saved
        addControl(4, CopyCSR);
        CopyCSR.addActionListener(this);

        // add pane 1
        addControl(0, Country);
        addControl(0, State);
        addControl(0, City);
        addControl(0, OrgUnit);
        addControl(0, Org);
        addControl(0, Name);
        addControl(0, Label1); // This wizard will generate
        addControl(0, Label2); //server DNS name
        addControl(0, Label3); // City / Locale
        addControl(0, Label4); // State / Region
        addControl(0, Label5); // Country
        addControl(0, Label6); // organization
        addControl(0, Label7); // Organizational Unit
      // The data handler object agData is placed on the first pane alongside the identity fields.
      addControl(0, agData); // data handler

        // add pane 2
        addControl(1, KeySizeOtherSize);
        addControl(1, KeySize2048);
        addControl(1, KeySize1024);
        addControl(1, KeySize512);
        addControl(1, Label15); // Enter the key size
        addControl(1, KeySizeOther);

  }


    /**
     * Registers the Value property of KeySizeOther as a validation event with the data manager,
     * which leads to valueChanged calls for that button. It then calls addExpDependencies.
     */
    protected void addBindings() {
       agDataMgr.addValidationEvent(KeySizeOther, "Value");

       addExpDependencies();
    }

    /**
     * Thin wrapper so that actionPerformed can dispatch by source; it forwards straight to
     * copyCSR.
     */
    private void handle_CopyCSR_actionPerformed(java.awt.event.ActionEvent ev) {
        copyCSR();
    }

    /**
     * Forwards the Private Key Browse click to the overridable PrivateKeyBrowse hook.
     */
    private void handle_PrivateKeyBrowseButton_actionPerformed(java.awt.event.ActionEvent ev) {
        PrivateKeyBrowse();
    }

    /**
     * Forwards the CSR Browse click to the overridable CSRBrowse hook.
     */
    private void handle_CSRBrowseButton_actionPerformed(java.awt.event.ActionEvent ev) {
        CSRBrowse();
    }

    /**
     * Compares the event source by reference against the three buttons and returns after the first
     * match, so each click runs exactly one hook.
     */
    public void actionPerformed(java.awt.event.ActionEvent ev) {
        Object src = ev.getSource();
        if (src == PrivateKeyBrowseButton) {
            handle_PrivateKeyBrowseButton_actionPerformed(ev);
            return;
        }
        if (src == CopyCSR) {
            handle_CopyCSR_actionPerformed(ev);
            return;
        }
        if (src == CSRBrowseButton) {
            handle_CSRBrowseButton_actionPerformed(ev);
            return;
        }
        // Any source other than the three buttons here is handed to the AgfWizard superclass, so
        // events that this class does not own still reach it.
        super.actionPerformed(ev);
    }

     /**
      * Called only from valueChanged, when the source is KeySizeOther.
      */
     private void handle_KeySizeOther_valueChanged(com.syrorio.rt.event.AgoPropertyChangeEvent ev){
      otherButtonChanged();
    }

    /**
     * A subclass must implement this to respond when the Other key-size option changes, for
     * example to react to the custom size field.
     */
    protected abstract void otherButtonChanged();

    /**
     * Property change events from any other source are ignored; only KeySizeOther is acted on,
     * matching the single registration in addBindings.
     */
    public void valueChanged(com.syrorio.rt.event.AgoPropertyChangeEvent ev) {
        Object src = ev.getSource();
        if (src == KeySizeOther) {
            handle_KeySizeOther_valueChanged(ev);
            return;
        }
    }

    /**
     * Empty, so no property change is rejected by this class; a subclass may override it and throw
     * AgoValidationException to reject a value.
     */
    public void validationTest(com.syrorio.rt.event.AgoPropertyChangeEvent ev) throws com.syrorio.rt.util.AgoValidationException {
    }

    /**
     * Also empty: a failed validation produces no extra handling here.
     */
    public void validationFailed(com.syrorio.rt.event.AgoPropertyChangeEvent ev) throws com.syrorio.rt.util.AgoValidationException {
    }


    // Variable Declarations

    public ButtonGroup AgfDigitalIDWizardBasePage2JButtonGroup = new ButtonGroup();

    /**
     * Holds the typed custom key size; it sits next to the Other option on pane 2.
     */
    public com.syrorio.rt.jform.AgcJIntegerField KeySizeOtherSize;

    public com.syrorio.rt.form.AgcLabel Label10;

    public com.syrorio.rt.form.AgcLabel Label9;

    public com.syrorio.rt.form.AgcLabel Label8;

    /**
     * First password entry on pane 3; compare it with Password2 to confirm the user typed the same
     * password twice.
     */
    public com.syrorio.rt.jform.AgcJPasswordField Password1;

    /**
     * Confirmation password entry on pane 3.
     */
    public com.syrorio.rt.jform.AgcJPasswordField Password2;

    public com.syrorio.rt.form.AgcLabel Label13;

    public com.syrorio.rt.form.AgcLabel Label12;

    public com.syrorio.rt.form.AgcLabel Label11;

    /**
     * Editable CSR output path on pane 4; CSRBrowse is the hook for filling it from a chooser.
     */
    public com.syrorio.rt.jform.AgcJTextField CSRFile;

    /**
     * Editable private key output path on pane 4, paired with PrivateKeyBrowseButton.
     */
    public com.syrorio.rt.jform.AgcJTextField PrivateKeyFile;

    /**
     * Identity-compared in actionPerformed; replacing this field after addAllFormControls has run
     * would stop its clicks from being recognised.
     */
    public javax.swing.JButton CSRBrowseButton;

    /**
     * Identity-compared in actionPerformed, like the other two buttons.
     */
    public javax.swing.JButton PrivateKeyBrowseButton;

    public com.syrorio.rt.form.AgcLabel Label14;

    /**
     * Identity-compared in actionPerformed; its click leads to copyCSR.
     */
    public javax.swing.JButton CopyCSR;

    /**
     * Key-size options in the one Page2 ButtonGroup; which one is selected tells a subclass the
     * chosen size.
     */
    public com.syrorio.rt.jform.AgcJRadioButton KeySize2048;

    public com.syrorio.rt.jform.AgcJRadioButton KeySize1024;

    public com.syrorio.rt.jform.AgcJRadioButton KeySize512;

    public com.syrorio.rt.form.AgcLabel Label15;

    /**
     * The Other option; its value changes are the trigger for otherButtonChanged.
     */
    public com.syrorio.rt.jform.AgcJRadioButton KeySizeOther;

    public ButtonGroup AgfDigitalIDWizardBasePage4JButtonGroup = new ButtonGroup();

    /**
     * Country value from the bottom row of pane 1, next to State.
     */
    public com.syrorio.rt.jform.AgcJTextField Country;

    public com.syrorio.rt.jform.AgcJTextField State;

    public com.syrorio.rt.jform.AgcJTextField City;

    public com.syrorio.rt.jform.AgcJTextField OrgUnit;

    public com.syrorio.rt.jform.AgcJTextField Org;

    /**
     * Server DNS name field, the first control in the tab order.
     */
    public com.syrorio.rt.jform.AgcJTextField Name;

    public ButtonGroup AgfDigitalIDWizardBasePage3JButtonGroup = new ButtonGroup();

    /**
     * Instruction text column for pane 1; the remaining labels are the captions placed above each
     * pane 1 field.
     */
    public com.syrorio.rt.form.AgcLabel Label1;

    public com.syrorio.rt.form.AgcLabel Label2;

    public com.syrorio.rt.form.AgcLabel Label3;

    public com.syrorio.rt.form.AgcLabel Label4;

    public com.syrorio.rt.form.AgcLabel Label5;

    public com.syrorio.rt.form.AgcLabel Label6;

    public com.syrorio.rt.form.AgcLabel Label7;

  }
