package com.syrorio.rt.event;

import java.beans.PropertyChangeEvent;

/**
 * A control's property (such as "Value") changed from the old value to the new one.
 */
public class AgoPropertyChangeEvent extends PropertyChangeEvent
{
    public AgoPropertyChangeEvent(Object source, String property, Object oldValue, Object newValue)
    {
        super(source, property, oldValue, newValue);
    }
}
