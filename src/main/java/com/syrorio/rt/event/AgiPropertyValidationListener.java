package com.syrorio.rt.event;

import com.syrorio.rt.util.AgoValidationException;

/**
 * Hears the changes of the control values a form's data manager watches: validationTest may
 * refuse a new value (validationFailed is then called), else valueChanged follows.
 */
public interface AgiPropertyValidationListener
{
    public void validationTest(AgoPropertyChangeEvent ev) throws AgoValidationException;

    public void validationFailed(AgoPropertyChangeEvent ev) throws AgoValidationException;

    public void valueChanged(AgoPropertyChangeEvent ev);
}
