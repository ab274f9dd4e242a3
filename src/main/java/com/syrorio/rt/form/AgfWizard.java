package com.syrorio.rt.form;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A form in panes shown one at a time, with Back, Next, Finish and Cancel under them. Each control
 * is added to its pane (addControl); the buttons call wizardBack, wizardNext, wizardFinish and
 * wizardCancel. Back works from the second pane on, Next up to the last, Finish on the last; a
 * pane shown takes the focus to its first control in tab order.
 */
public class AgfWizard extends AgfForm
{
    private JPanel[] m_panes = new JPanel[0];
    private int m_currentPane;
    private final JButton m_back = new JButton("< Back");
    private final JButton m_next = new JButton("Next >");
    private final JButton m_finish = new JButton("Finish");
    private final JButton m_cancel = new JButton("Cancel");

    public AgfWizard()
    {
        JButton[] buttons = { m_back, m_next, m_finish, m_cancel };
        for (int i = 0; i < buttons.length; i++)
            buttons[i].addActionListener(this);
    }

    public void setPaneCount(int count)
    {
        for (int i = 0; i < m_panes.length; i++)
            remove(m_panes[i]);
        m_panes = new JPanel[count];
        for (int i = 0; i < count; i++)
        {
            m_panes[i] = new JPanel(null);
            m_panes[i].setOpaque(false);
            add(m_panes[i]);
        }
        setCurrentPane(0);
    }

    public int getPaneCount()
    {
        return m_panes.length;
    }

    public void addControl(int pane, Component control)
    {
        m_panes[pane].add(control);
    }

    public int getCurrentPane()
    {
        return m_currentPane;
    }

    public void setCurrentPane(int pane)
    {
        m_currentPane = pane;
        for (int i = 0; i < m_panes.length; i++)
            m_panes[i].setVisible(i == pane);
        m_back.setEnabled(pane > 0);
        m_next.setEnabled(pane < m_panes.length - 1);
        m_finish.setEnabled(pane == m_panes.length - 1);
        Component first = isFocusCycleRoot() ? getFocusTraversalPolicy().getFirstComponent(this) : null;
        if (first != null)
            first.requestFocusInWindow();
        repaint();
    }

    public void doLayout()
    {
        for (int i = 0; i < m_panes.length; i++)
            m_panes[i].setBounds(0, 0, getWidth(), getHeight());
    }

    protected void wizardNext()
    {
        if (m_currentPane + 1 < m_panes.length)
            setCurrentPane(m_currentPane + 1);
    }

    protected void wizardBack()
    {
        if (m_currentPane > 0)
            setCurrentPane(m_currentPane - 1);
    }

    /** What Finish does; a wizard overrides it. */
    protected void wizardFinish()
    {
    }

    /** What Cancel does; a wizard overrides it. */
    protected void wizardCancel()
    {
    }

    public void actionPerformed(ActionEvent ev)
    {
        Object src = ev.getSource();
        if (src == m_next)
            wizardNext();
        else if (src == m_back)
            wizardBack();
        else if (src == m_finish)
            wizardFinish();
        else if (src == m_cancel)
            wizardCancel();
    }

    /** The panes with the wizard's buttons under them. */
    public Component getComponent()
    {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(m_back);
        buttons.add(m_next);
        buttons.add(m_finish);
        buttons.add(m_cancel);
        JPanel all = new JPanel(new BorderLayout());
        all.add(super.getComponent(), BorderLayout.CENTER);
        all.add(buttons, BorderLayout.SOUTH);
        return all;
    }
}
