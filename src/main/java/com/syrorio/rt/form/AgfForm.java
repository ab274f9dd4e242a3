package com.syrorio.rt.form;

import com.syrorio.rt.application.AgaDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingUtilities;

/**
 * A form: a panel whose controls sit at the bounds they are given. A generated form builds its
 * controls in its constructor, then calls addControls (which calls addAllFormControls),
 * addBindings, setUserDefinedTabOrder and formLoaded. agData is its data control, agDataMgr its
 * data manager and agDialog shows its messages; a form shown as a dialog
 * (AgaDialog.showFormModally) ends it with closeDialog.
 */
public class AgfForm extends JPanel implements ActionListener
{
    protected AgcData agData = new AgcData();
    protected AgoDataMgr agDataMgr = new AgoDataMgr(this);
    protected AgaDialog agDialog = new AgaDialog(this);
    private int m_backgroundImageMode;
    private Object m_dialogResult;

    public AgfForm()
    {
        super(null);
    }

    public void setTransparent(boolean transparent)
    {
        setOpaque(!transparent);
    }

    /** How a background image would be laid out (2: tiled); these forms have none. */
    public void setBackgroundImageMode(int mode)
    {
        m_backgroundImageMode = mode;
    }

    protected void addControls()
    {
        addAllFormControls();
    }

    /** Adds the form's controls; generated forms override it. */
    protected void addAllFormControls()
    {
    }

    /** Registers the expressions that depend on the controls' values; these forms have none. */
    protected void addExpDependencies()
    {
    }

    /** Called once the form is built. */
    protected void formLoaded()
    {
    }

    /** The controls' own events; a form overrides it for its buttons. */
    public void actionPerformed(ActionEvent ev)
    {
    }

    /** Tab and shift-tab move through order (skipping what is hidden or disabled). */
    public void setUserDefinedTabOrder(Component[] order)
    {
        final List<Component> list = Arrays.asList(order);
        setFocusCycleRoot(true);
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
            public Component getComponentAfter(Container root, Component c)
            {
                int i = list.indexOf(c);
                Component next = (i < 0) ? null : step(i, 1);
                return (next != null) ? next : super.getComponentAfter(root, c);
            }

            public Component getComponentBefore(Container root, Component c)
            {
                int i = list.indexOf(c);
                Component next = (i < 0) ? null : step(i, -1);
                return (next != null) ? next : super.getComponentBefore(root, c);
            }

            public Component getFirstComponent(Container root)
            {
                Component first = step(-1, 1);
                return (first != null) ? first : super.getFirstComponent(root);
            }

            private Component step(int from, int direction)
            {
                for (int k = 1; k <= list.size(); k++)
                {
                    Component next = list.get(Math.floorMod(from + k * direction, list.size()));
                    if (next != null && next.isShowing() && next.isEnabled() && next.isFocusable())
                        return next;
                }
                return null;
            }
        });
    }

    /** Enter presses the button. */
    public void setDefaultButton(AbstractButton button)
    {
        bindKey(KeyEvent.VK_ENTER, button);
    }

    /** Escape presses the button. */
    public void setCancelButton(AbstractButton button)
    {
        bindKey(KeyEvent.VK_ESCAPE, button);
    }

    private void bindKey(int key, final AbstractButton button)
    {
        getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), button);
        getActionMap().put(button, new AbstractAction() {
            public void actionPerformed(ActionEvent e)
            {
                if (button.isEnabled())
                    button.doClick();
            }
        });
    }

    /** Ends the dialog that shows this form; showFormModally returns result. */
    public void closeDialog(Object result)
    {
        m_dialogResult = result;
        Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null)
            w.dispose();
    }

    public Object getDialogResult()
    {
        return m_dialogResult;
    }

    /** The frame the form is shown in (that of its dialog's owner), null when none. */
    public Frame getFrame()
    {
        Window w = SwingUtilities.getWindowAncestor(this);
        while (w != null && !(w instanceof Frame))
            w = w.getOwner();
        return (Frame) w;
    }

    /** What a frame or dialog shows for this form, as large as the form's bounds. */
    public Component getComponent()
    {
        setPreferredSize(new Dimension(getWidth(), getHeight()));
        return this;
    }
}
