/*
 * Lays out a three-pane wizard form for a Digital ID. Pane 0 takes pasted certificate text; pane 1
 * takes the private key file path, a browse button and the password; pane 2 takes the server name
 * and port. The constructor creates and styles every control, then runs addControls, addBindings,
 * the custom tab order and formLoaded, in that order. Controls that share coordinates do not
 * collide, because addAllFormControls places each on a different pane. Browse clicks pass through
 * actionPerformed to the PrivateKeyBrowse hook, which subclasses override.
 */
package com.syrorio.tools.csr;

import com.syrorio.rt.form.AgcLabel;
import com.syrorio.rt.form.AgcTextArea;
import com.syrorio.rt.form.AgfWizard;
import com.syrorio.rt.gui.AgoColorManager;
import com.syrorio.rt.jform.AgcJIntegerField;
import com.syrorio.rt.jform.AgcJPasswordField;
import com.syrorio.rt.jform.AgcJTextField;
import com.syrorio.rt.util.AGC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * The form is its own ActionListener; the browse button is the only source it registers.
 */
public class AgfDigitalIDWizardBaseStep2 extends AgfWizard implements  ActionListener {

	//Controls
	public AgcTextArea Certificate;
	public AgcJIntegerField ServerPort;
	public AgcJTextField ServerName;
	public ButtonGroup AgfDigitalIDWizardBaseStep2Page2JButtonGroup = new ButtonGroup();
	public JButton PrivateKeyFileBrowseButton;
	public AgcJPasswordField Password;
	public AgcJTextField PrivateKeyFile;
	public JScrollPane CertificateScrollPane;
	public AgcLabel Label1;
	public AgcLabel Label2;
	public AgcLabel Label5;
	public AgcLabel Label6;
	public AgcLabel Label7;
	public AgcLabel Label3;
	public AgcLabel Label4;
	public AgcLabel Label8;

 
	public AgfDigitalIDWizardBaseStep2() {
		super();

		// Every control is built inside one try. An exception is only printed, so any control
		// after the failing one stays null, yet construction still continues to addControls.
		try {
			// Three panes, numbered 0 to 2 in the addControl calls.
			this.setPaneCount(3);
			setTransparent(false);
			// A light gray background: 224 on each of red, green and blue.
			setBackground(AgoColorManager.getColor(224,224,224));
			setBackgroundImageMode(2);
			agData.setDataMode(3);
			agDataMgr.setAutomaticValidationUI(true);

			setName("AgfDigitalIDWizardBaseStep2");

			setBounds( 10, 10, 520, 300 );

            // Sits at x 15, y 110 on pane 0, the same spot ServerName and PrivateKeyFile take on
            // their own panes.
            Certificate = new AgcTextArea("",50,25, 3);
			Certificate.setName("Certificate");
			Certificate.setBounds( 15, 110, 435, 130 );
			Certificate.setFont( new Font("Helvetica", 0, 12 ) );
			// Left editable so the Digital ID text can be pasted in.
			Certificate.setEditable( true );
			Certificate.setForeground( Color.black );
			Certificate.setBackground( Color.white );
			 
            // Lies on pane 2 beside ServerName, at the same height of y 110.
            ServerPort = new AgcJIntegerField();
			ServerPort.setName("ServerPort");
			ServerPort.setBounds( 238, 110, 80, 22 );
			ServerPort.setFont(new Font("SansSerif", 0, 12));
			// 2 is the value of SwingConstants.LEFT, so the text is left-aligned.
			ServerPort.setHorizontalAlignment(2);
			ServerPort.setMargin(new Insets(0,0,0,0));
			ServerPort.setEditable(true);
			ServerPort.setForeground(Color.black);
			ServerPort.setBackground(Color.white);
			ServerPort.setDisplayPattern( "######" );
			ServerPort.setMaxLength(Integer.MAX_VALUE);
			ServerPort.setMinLength(Integer.MAX_VALUE);
			 
            ServerName = new AgcJTextField();
			ServerName.setName("ServerName");
			ServerName.setBounds( 15, 110, 215, 22 );
			ServerName.setFont(new Font("SansSerif", 0, 12));
			ServerName.setHorizontalAlignment(2);
			ServerName.setMargin(new Insets(0,0,0,0));
			ServerName.setEditable(true);
			ServerName.setForeground(Color.black);
			ServerName.setBackground(Color.white);
			ServerName.setMaxLength(Integer.MAX_VALUE);
			ServerName.setMinLength(Integer.MAX_VALUE);
			 
			PrivateKeyFileBrowseButton = new JButton();
			PrivateKeyFileBrowseButton.setName("PrivateKeyFileBrowseButton");
			// On pane 1 next to PrivateKeyFile. That field starts at x 15 and is 320 wide, so it
			// ends at x 335, just before the button at x 340.
			PrivateKeyFileBrowseButton.setBounds( 340, 109, 75, 22 );
			PrivateKeyFileBrowseButton.setContentAreaFilled( true );
			PrivateKeyFileBrowseButton.setBorderPainted( true );
			PrivateKeyFileBrowseButton.setMargin(new Insets(2,2,2,2));
  			PrivateKeyFileBrowseButton.setHorizontalAlignment( JButton.CENTER );
			PrivateKeyFileBrowseButton.setVerticalAlignment( JButton.CENTER );
			PrivateKeyFileBrowseButton.setHorizontalTextPosition( JButton.LEFT );
			PrivateKeyFileBrowseButton.setVerticalTextPosition( JButton.CENTER );
			PrivateKeyFileBrowseButton.setText( "Browse..." );
			PrivateKeyFileBrowseButton.setFont( new Font("SansSerif", 0, 11 ) );
			 
            Password = new AgcJPasswordField();
			Password.setName("Password");
			// On pane 1 below the key file field, under the Label4 caption at y 140.
			Password.setBounds( 15, 160, 240, 22 );
			Password.setFont(new Font("SansSerif", 0, 12));
			Password.setHorizontalAlignment(2);
			Password.setMargin(new Insets(0,0,0,0));
			Password.setEditable(true);
			Password.setForeground(Color.black);
			Password.setBackground(Color.white);
			Password.setMaxLength(Integer.MAX_VALUE);
			Password.setMinLength(Integer.MAX_VALUE);
			 
            PrivateKeyFile = new AgcJTextField();
			PrivateKeyFile.setName("PrivateKeyFile");
			PrivateKeyFile.setBounds( 15, 110, 320, 22 );
			PrivateKeyFile.setFont(new Font("SansSerif", 0, 12));
			PrivateKeyFile.setHorizontalAlignment(2);
			PrivateKeyFile.setMargin(new Insets(0,0,0,0));
			PrivateKeyFile.setEditable(true);
			PrivateKeyFile.setForeground(Color.black);
			PrivateKeyFile.setBackground(Color.white);
			PrivateKeyFile.setMaxLength(Integer.MAX_VALUE);
			PrivateKeyFile.setMinLength(Integer.MAX_VALUE);
			 
            // Label1, Label8 and Label7 head panes 0, 1 and 2. Each sits at the top left with word
            // wrap so its sentence fits in the box.
            Label1 = new AgcLabel();
			Label1.setName("Label1");
			Label1.setBounds( 15, 10, 465, 80 );
			Label1.setText( "Paste the contents of your Digital ID into the area below, then press Next." );
            Label1.setBorderStyle( 0 );
            Label1.setTransparent( true );
            Label1.setTextStyle( 0 );
            // Headings share the text color RGB(140,173,198); the field captions use black.
            Label1.setForeground( AgoColorManager.getColor(140,173,198) );
            Label1.setTextShadowColor( Color.darkGray );
            Label1.setTextHighlightColor( Color.gray );
            Label1.setBackground( Color.lightGray );
            Label1.setJustification( 0 );
            Label1.setWordWrap( true );
			// Style 1 is Font.BOLD; the captions below use style 0, Font.PLAIN.
			Label1.setFont( new Font("Helvetica", 1, 16 ) );
			 
            // Each caption sits 20 pixels above its control: Label2 at y 90 over Certificate at y
            // 110.
            Label2 = new AgcLabel();
			Label2.setName("Label2");
			Label2.setBounds( 15, 90, 125, 20 );
			Label2.setText( "Digital ID:" );
            Label2.setBorderStyle( 0 );
            Label2.setTransparent( true );
            Label2.setTextStyle( 0 );
            Label2.setForeground( Color.black );
            Label2.setTextShadowColor( Color.darkGray );
            Label2.setTextHighlightColor( Color.gray );
            Label2.setBackground( Color.lightGray );
            Label2.setJustification( 0 );
            Label2.setWordWrap( false );
			Label2.setFont( new Font("Helvetica", 0, 11 ) );
			 
            Label5 = new AgcLabel();
			Label5.setName("Label5");
			Label5.setBounds( 15, 90, 115, 20 );
			Label5.setText( "Server name:" );
            Label5.setBorderStyle( 0 );
            Label5.setTransparent( true );
            Label5.setTextStyle( 0 );
            Label5.setForeground( Color.black );
            Label5.setTextShadowColor( Color.darkGray );
            Label5.setTextHighlightColor( Color.gray );
            Label5.setBackground( Color.lightGray );
            Label5.setJustification( 0 );
            Label5.setWordWrap( false );
			Label5.setFont( new Font("Helvetica", 0, 11 ) );
			 
            Label6 = new AgcLabel();
			Label6.setName("Label6");
			// Starts at x 240, lined up over ServerPort at x 238.
			Label6.setBounds( 240, 90, 105, 20 );
			Label6.setText( "Port number:" );
            Label6.setBorderStyle( 0 );
            Label6.setTransparent( true );
            Label6.setTextStyle( 0 );
            Label6.setForeground( Color.black );
            Label6.setTextShadowColor( Color.darkGray );
            Label6.setTextHighlightColor( Color.gray );
            Label6.setBackground( Color.lightGray );
            Label6.setJustification( 0 );
            Label6.setWordWrap( false );
			Label6.setFont( new Font("Helvetica", 0, 11 ) );
			 
            Label7 = new AgcLabel();
			Label7.setName("Label7");
			Label7.setBounds( 15, 10, 455, 85 );
			Label7.setText( "Enter the name and port number of the server for which you are assigning a Digital ID, then press Finish." );
            Label7.setBorderStyle( 0 );
            Label7.setTransparent( true );
            Label7.setTextStyle( 0 );
            Label7.setForeground( AgoColorManager.getColor(140,173,198) );
            Label7.setTextShadowColor( Color.darkGray );
            Label7.setTextHighlightColor( Color.gray );
            Label7.setBackground( Color.lightGray );
            Label7.setJustification( 0 );
            Label7.setWordWrap( true );
			Label7.setFont( new Font("Helvetica", 1, 16 ) );
			 
            Label3 = new AgcLabel();
			Label3.setName("Label3");
			Label3.setBounds( 15, 90, 130, 20 );
			Label3.setText( "Private key file:" );
            Label3.setBorderStyle( 0 );
            Label3.setTransparent( true );
            Label3.setTextStyle( 0 );
            Label3.setForeground( Color.black );
            Label3.setTextShadowColor( Color.darkGray );
            Label3.setTextHighlightColor( Color.gray );
            Label3.setBackground( Color.lightGray );
            Label3.setJustification( 0 );
            Label3.setWordWrap( false );
			Label3.setFont( new Font("Helvetica", 0, 11 ) );
			 
            Label4 = new AgcLabel();
			Label4.setName("Label4");
			Label4.setBounds( 15, 140, 120, 20 );
			Label4.setText( "Password:" );
            Label4.setBorderStyle( 0 );
            Label4.setTransparent( true );
            Label4.setTextStyle( 0 );
            Label4.setForeground( Color.black );
            Label4.setTextShadowColor( Color.darkGray );
            Label4.setTextHighlightColor( Color.gray );
            Label4.setBackground( Color.lightGray );
            Label4.setJustification( 0 );
            Label4.setWordWrap( false );
			Label4.setFont( new Font("Helvetica", 0, 11 ) );
			 
            Label8 = new AgcLabel();
			Label8.setName("Label8");
			Label8.setBounds( 15, 10, 460, 85 );
			Label8.setText( "Enter the path name of the Private Key file and the password from Step 1, then press Next." );
            Label8.setBorderStyle( 0 );
            Label8.setTransparent( true );
            Label8.setTextStyle( 0 );
            Label8.setForeground( AgoColorManager.getColor(140,173,198) );
            Label8.setTextShadowColor( Color.darkGray );
            Label8.setTextHighlightColor( Color.gray );
            Label8.setBackground( Color.lightGray );
            Label8.setJustification( 0 );
            Label8.setWordWrap( true );
			Label8.setFont( new Font("Helvetica", 1, 16 ) );
			 
        }
		catch( Exception ex )
        {
            AGC.printStackTrace( ex );
        }

		// Runs only after every field has been assigned, or left null by a failure above.
		addControls();

		addBindings();

		// Tab order follows the panes: the pane 0 text area, then the pane 1 file field, browse
		// button and password, then the pane 2 name and port. The trailing comma is legal in a
		// Java array initializer.
		Component[] cArray = { 
			Certificate,
			PrivateKeyFile,
			PrivateKeyFileBrowseButton,
			Password,
			ServerName,
			ServerPort,
		};
        setUserDefinedTabOrder(cArray);

		// Called last, once controls, bindings and tab order are in place.
		formLoaded();
	
	}

	/**
	 * The first argument is the pane index and matches the headings: 0 for the certificate, 1 for
	 * the key file and password, 2 for the server. agData goes on pane 0.
	 */
	protected void addAllFormControls()
	{
		addControl(0, Certificate );
		addControl(2, ServerPort );
		addControl(2, ServerName );
		addControl(1, PrivateKeyFileBrowseButton );
		// The form listens to the button itself, so its clicks arrive in actionPerformed below.
		PrivateKeyFileBrowseButton.addActionListener( this );
		addControl(1, Password );
		addControl(1, PrivateKeyFile );
		addControl(0, Label1 );
		addControl(0, Label2 );
		addControl(2, Label5 );
		addControl(2, Label6 );
		addControl(2, Label7 );
		addControl(1, Label3 );
		addControl(1, Label4 );
		addControl(1, Label8 );
		addControl(0, agData );
	}

	protected void addBindings()
	{
		addExpDependencies();
	}


	//=============================================================================================
    //
    //
    //    Control Handlers
    //
    //
    //=============================================================================================
    public void actionPerformed( ActionEvent evt )
    {
        // Sources are compared by identity. Events from any other source go to AgfWizard's
        // handler, so the wizard's own behavior is kept.
        Object src = evt.getSource();
        if( src == PrivateKeyFileBrowseButton )
        {
            handle_PrivateKeyFileBrowseButton_actionPerformed( evt );
        }
        else
        	super.actionPerformed( evt );
    }

	private void handle_PrivateKeyFileBrowseButton_actionPerformed( ActionEvent evt )
    {
        PrivateKeyBrowse();
    }

    /**
     * Empty hook called on each browse click; a subclass overrides it to act on the click.
     */
    protected void PrivateKeyBrowse()
    {
		// to be implemented by user
    }

    /**
     * Empty hook that a subclass may override, like PrivateKeyBrowse.
     */
    protected void CertificateBrowse()
    {
		// to be implemented by user
    }

}
