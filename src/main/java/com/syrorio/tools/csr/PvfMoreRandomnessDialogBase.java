/*
 * Builds the fixed-layout "More Randomness" form: an instruction label, a text area to type into,
 * a percent-complete row, a hidden completion message, and OK and Cancel on a coloured strip. The
 * constructor creates and styles every control inside one try block. It then adds the controls and
 * bindings, sets the tab order and the default and cancel buttons, and calls formLoaded last. OK
 * closes the dialog with Boolean.TRUE and Cancel with null; PvfMoreRandomnessDialog.showDialog
 * turns a non-null result into true. OK starts disabled, and the subclass enables it only when its
 * percent reaches 100.
 */
package com.syrorio.tools.csr;

import com.syrorio.rt.form.AgcButtonImage;
import com.syrorio.rt.form.AgcLabel;
import com.syrorio.rt.form.AgcRectangle;
import com.syrorio.rt.form.AgfForm;
import com.syrorio.rt.gui.AgoColorManager;
import com.syrorio.rt.jform.AgcJTextArea;
import com.syrorio.rt.util.AGC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;

/**
 * Form for the "More Randomness" dialog.  The eventual purpose of this form
 * is to generate more basic Randomness seed bits for use in creating a private key.
**/
public class PvfMoreRandomnessDialogBase extends AgfForm implements ActionListener {


  // --- Controls ---

  public AgcJTextArea Text1;
  /**
   * The scroll pane, not the text area, is the component that is positioned and added to the form.
   */
  public JScrollPane Text1ScrollPane;
  public AgcLabel PercentComplete;
  public AgcLabel Label2;
  public AgcLabel CompleteLabel;
  public AgcLabel Label14;
  public AgcButtonImage OK;
  public AgcButtonImage Cancel;
  public AgcRectangle ButtonRect;


  // --- Generator methods ---


  public PvfMoreRandomnessDialogBase() {
    // An exception while building controls is only printed; construction then goes on to add
    // controls and bindings.
    try {
      setTransparent(false);
      setBackground(AgoColorManager.getColor(224, 224, 224) );
      setBackgroundImageMode(2);
      agData.setDataMode( 3 );
      agDataMgr.setAutomaticValidationUI(true);



      setName("PvfMoreRandomnessDialogBase");
      // The form is 520 by 290. The button strip at y 269 with height 21 reaches the bottom edge.
      setBounds(10, 10, 520, 290);


      PercentComplete = new AgcLabel();
      PercentComplete.setName("PercentComplete");
      PercentComplete.setBounds(198, 240, 70, 25);
      // Design-time text only; the subclass constructor calls updatePercent, which replaces it
      // with the real percentage.
      PercentComplete.setText("100%");
      PercentComplete.setBorderStyle(0);
      PercentComplete.setTransparent(true);
      PercentComplete.setTextStyle(0);
      PercentComplete.setForeground( AgoColorManager.getColor(140, 173, 198));
      PercentComplete.setTextShadowColor(Color.darkGray);
      PercentComplete.setTextHighlightColor(Color.gray);
      PercentComplete.setBackground(Color.lightGray);
      PercentComplete.setJustification(0);
      PercentComplete.setWordWrap(true);
      PercentComplete.setFont( new Font("Helvetica", Font.BOLD, 16) );
      Text1 = new AgcJTextArea();
      Text1.setName("Text1");
      Text1ScrollPane = new JScrollPane(Text1);
      // Sits between the completion label (y 100 to 125) and the percent row at y 240.
      Text1ScrollPane.setBounds(10, 130, 500, 105);
      Text1.setFont( new Font("Dialog", Font.PLAIN, 12) );
      Text1.setLineWrap(false);
      Text1.setWrapStyleWord(true);
      Text1.setMargin( new Insets(0, 0, 0, 0) );
      Text1.setEditable(true);
      Text1.setForeground( Color.black);
      Text1.setBackground( Color.white);
      Label2 = new AgcLabel();
      Label2.setName("Label2");
      Label2.setBounds(10, 240, 215, 25);
      Label2.setText("Percent complete:");
      Label2.setBorderStyle(0);
      Label2.setTransparent(true);
      Label2.setTextStyle(0);
      Label2.setForeground( AgoColorManager.getColor(140, 173, 198));
      Label2.setTextShadowColor(Color.darkGray);
      Label2.setTextHighlightColor(Color.gray);
      Label2.setBackground(Color.lightGray);
      Label2.setJustification(0);
      Label2.setWordWrap(true);
      Label2.setFont( new Font("Helvetica", Font.BOLD, 16) );
      CompleteLabel = new AgcLabel();
      CompleteLabel.setName("CompleteLabel");
      CompleteLabel.setBounds(10, 100, 450, 25);
      // Hidden until the subclass computes 100 percent.
      CompleteLabel.setVisible(false);
      CompleteLabel.setText("Complete. Press OK to continue.");
      CompleteLabel.setBorderStyle(0);
      CompleteLabel.setTransparent(true);
      CompleteLabel.setTextStyle(0);
      CompleteLabel.setForeground( AgoColorManager.getColor(140, 173, 198));
      CompleteLabel.setTextShadowColor(Color.darkGray);
      CompleteLabel.setTextHighlightColor(Color.gray);
      CompleteLabel.setBackground(Color.lightGray);
      CompleteLabel.setJustification(0);
      CompleteLabel.setWordWrap(true);
      CompleteLabel.setFont( new Font("Helvetica", Font.BOLD, 16) );
      Label14 = new AgcLabel();
      Label14.setName("Label14");
      Label14.setBounds(10, 10, 502, 100);
      Label14.setText("Please type randomly below. The keys you press and mouse movements you make will be used to generate a random private key for your Digital ID.");
      Label14.setBorderStyle(0);
      Label14.setTransparent(true);
      Label14.setTextStyle(0);
      Label14.setForeground( AgoColorManager.getColor(140, 173, 198));
      Label14.setTextShadowColor(Color.darkGray);
      Label14.setTextHighlightColor(Color.gray);
      Label14.setBackground(Color.lightGray);
      Label14.setJustification(0);
      Label14.setWordWrap(true);
      Label14.setFont( new Font("Helvetica", Font.BOLD, 16) );
      OK = new AgcButtonImage();
      OK.setName("OK");
      OK.setBounds(400, 270, 50, 21);
      // Disabled so the dialog cannot be accepted before enough randomness is gathered;
      // updatePercent in the subclass enables it at 100 percent.
      OK.setEnabled(false);
      OK.setText("OK");
      OK.setFont( new Font("Helvetica", Font.BOLD, 16) );
      OK.setHoverMode(true);
      OK.setBezeled(false);
      OK.setTransparent(true);
      Cancel = new AgcButtonImage();
      Cancel.setName("Cancel");
      // Starts where OK ends (x 450) and runs to the right edge at 520, so the two buttons sit
      // side by side on the strip.
      Cancel.setBounds(450, 270, 70, 21);
      Cancel.setText("Cancel");
      Cancel.setFont( new Font("Helvetica", Font.BOLD, 16) );
      Cancel.setHoverMode(true);
      Cancel.setBezeled(false);
      Cancel.setTransparent(true);
      ButtonRect = new AgcRectangle();
      ButtonRect.setName("ButtonRect");
      ButtonRect.setBounds(0, 269, 520, 21);
      ButtonRect.setColor( AgoColorManager.getColor(165, 182, 198));
      ButtonRect.setBorderStyle(0);
      ButtonRect.setText("");
      ButtonRect.setFont( new Font("Dialog", Font.PLAIN, 12) );
      ButtonRect.setForeground( Color.black);
      ButtonRect.setTransparent(false);
    }
    catch ( Exception ex ) {
      AGC.printStackTrace(ex);
    }

    addControls();
    addBindings();



    // Tab cycles from the typing area to OK to Cancel; the labels and strip are left out.
    Component [] tabOrder = { 
      this.Text1, 
      this.OK, 
      this.Cancel 
    };
    setUserDefinedTabOrder( tabOrder);
    // Registers OK and Cancel with the form as its default and cancel buttons.
    setDefaultButton(this.OK);
    setCancelButton(this.Cancel);

    // Called last because it uses ButtonRect, OK and Cancel, which must already exist.
    formLoaded();

  }


  protected void addAllFormControls() {
    add(this.PercentComplete);
    add(this.Text1ScrollPane);
    add(this.Label2);
    add(this.CompleteLabel);
    add(this.Label14);
    add(this.OK);
    // The form itself handles both buttons' actions, and actionPerformed tells them apart by event
    // source.
    this.OK.addActionListener(this);
    add(this.Cancel);
    this.Cancel.addActionListener(this);
    // Added last; in AWT, earlier children paint on top, so the strip lies beneath the buttons.
    add(this.ButtonRect);
  }


  protected void addBindings() {    
    addExpDependencies();


  }


  /**
   * Events from any other source go to the superclass handler.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if ( src == this.Cancel ) {
      handle_Cancel_actionPerformed( evt);
    }
    else if ( src == this.OK ) {
      handle_OK_actionPerformed( evt);
    }
    else {
      super.actionPerformed( evt );
    }
  }


  private void handle_OK_actionPerformed(ActionEvent evt) {
    // Any non-null result counts as acceptance in showDialog.
    closeDialog(Boolean.TRUE);

  }


  private void handle_Cancel_actionPerformed(ActionEvent evt) {
    // A null result makes showDialog return false.
    closeDialog(null);

  }


  protected void formLoaded() {
    agDialog.setDialogSystemColors(ButtonRect, OK, Cancel);
  }




}
