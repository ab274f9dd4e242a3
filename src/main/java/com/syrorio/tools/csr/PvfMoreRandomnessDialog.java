package com.syrorio.tools.csr;

import com.syrorio.rt.application.AgaDialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Form for the "More Randomness" dialog.  The eventual purpose of this form
 * is to generate more basic Randomness seed bits for use in creating a private key.
 * When the user is typing into this dialog, the randomness bits are accumulated.
 * This dialog takes an existing Randomness object and adds events to the
 * randomness object as they occur.
 *
**/
class PvfMoreRandomnessDialog extends PvfMoreRandomnessDialogBase 
  implements KeyListener, MouseListener, MouseMotionListener {
  /**
   * The randomness object we accumulate randomness bits for.
   */
  private Randomness m_randomness;
  /**
   * The previous event that occurred.  Used to find out how long the time
   * between events was.
   */
  InputEvent m_previousEvent;

  /** 
   * The desired number of bits to accumulate. When the user has generated this 
   * many bits, then the Ok button is enabled. 
   */
  private int m_desiredBits;
  /**
   * The number of bits of randomness in the generator at the beginning.
   */
  private int m_initialBits;


  /**
   * Show the dialog and allow the user to type, which will generate
   * randomness.
   * True mean that m_desiredBits of randomness was added to the generator, false
   * means it wasn't.
   */
  static boolean showDialog(Frame frame, String title, Randomness randomness, int desiredBits) {
    
    PvfMoreRandomnessDialog f = new PvfMoreRandomnessDialog(randomness, desiredBits);
    // Only OK closes with a non-null result, and OK is enabled only at 100%, so true means the
    // target was reached.
    return AgaDialog.showFormModally(frame, f, title) != null;
  }

  private PvfMoreRandomnessDialog(Randomness randomness, int desiredBits) {
    m_randomness = randomness;
    m_desiredBits = desiredBits;
    // The starting count is recorded so the progress shows only bits added while this dialog is
    // open.
    m_initialBits = randomness.getBitsOfRandomness();
    updatePercent();
    // The enabled masks let the process methods on the dialog itself see input. Child components
    // are covered by the listeners added below.
    enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    listen(this);
  }

  /**
   * Listen to everything on the dialog and listen to all the components on
   * the dialog.
   */
  private void listen(Container container) {
    Component [] children = container.getComponents();
    for (int i = 0; i < children.length; i++) {
      Component c = children[i];
      c.addMouseListener(this);
      c.addMouseMotionListener(this);
      c.addKeyListener(this);
      // Recursion reaches nested components such as the scroll pane around Text1, so typing there
      // is counted.
      if (c instanceof Container)
        listen((Container)c);
    }
  }

  // ***** Input event handlers *******

  public void mousePressed(MouseEvent e) { doInputEvent(e); }
  public void mouseReleased(MouseEvent e) { doInputEvent(e); }
  public void mouseClicked(MouseEvent e) { doInputEvent(e); }

  public void mouseMoved(MouseEvent e) { doInputEvent(e); }
  public void mouseDragged(MouseEvent e) { doInputEvent(e); }

  public void mouseEntered(MouseEvent e) { doInputEvent(e); }
  public void mouseExited(MouseEvent e) { doInputEvent(e); }

  public void keyPressed(KeyEvent e) { doInputEvent(e); }
  public void keyTyped(KeyEvent e) { doInputEvent(e); }
  public void keyReleased(KeyEvent e) { doInputEvent(e); }

  public void processMouseEvent(MouseEvent e) { doInputEvent(e); super.processMouseEvent(e); }
  public void processMouseMotionEvent(MouseEvent e) { doInputEvent(e); super.processMouseMotionEvent(e); }
  public void processKeyEvent(KeyEvent e) { doInputEvent(e); super.processKeyEvent(e); }

  /**
   * Add randomness from the input event to the generator and update
   * the percent complete.
   */
  public void doInputEvent(InputEvent event) {
    m_randomness.addRandomness(event, m_previousEvent);
    // Kept so the next event can be measured against this one.
    m_previousEvent = event;
    updatePercent();
  }

  /**
   * Update the percent complete field.
   */ 
  private void updatePercent() {
    int bitsObtained = (m_randomness.getBitsOfRandomness() - m_initialBits);
    int bitsNeeded = m_desiredBits - m_initialBits;
    // desiredBits must exceed the starting bits, or bitsNeeded is zero. Example: starting at 64
    // with 128 desired, 16 new bits give 16*100/64 = 25%, and 63 give 98% because integer division
    // truncates. Any overshoot is capped at 100.
    int percent = Math.min(bitsObtained*100/bitsNeeded, 100);
    PercentComplete.setText(percent + "%");
    // OK and the completion notice appear only once the capped value reaches exactly 100.
    CompleteLabel.setVisible(percent == 100);
    OK.setEnabled(percent == 100);
  }

}
