package com.syrorio.rt.jform;

import java.awt.event.ItemEvent;

import javax.swing.JRadioButton;

/**
 * A radio button of a form; its state is its "Value" property (a Boolean), whose changes the
 * form's data manager hears.
 */
public class AgcJRadioButton extends JRadioButton
{
    public AgcJRadioButton()
    {
        addItemListener(e -> {
            boolean on = (e.getStateChange() == ItemEvent.SELECTED);
            firePropertyChange("Value", !on, on);
        });
    }

    public boolean getState()
    {
        return isSelected();
    }

    public void setState(boolean state)
    {
        setSelected(state);
    }
}
