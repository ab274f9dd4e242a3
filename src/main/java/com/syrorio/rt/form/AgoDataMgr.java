package com.syrorio.rt.form;

import com.syrorio.rt.event.AgiPropertyValidationListener;
import com.syrorio.rt.event.AgoPropertyChangeEvent;
import com.syrorio.rt.util.AgoValidationException;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

/**
 * The data manager of a form: hands the changes of the control properties registered with
 * addValidationEvent to the form, when it is an AgiPropertyValidationListener. A value its
 * validationTest refuses goes to validationFailed (and, with the automatic validation UI, the
 * refusal's message is shown); one it accepts to valueChanged.
 */
public class AgoDataMgr
{
    private final AgfForm m_form;
    private boolean m_automaticValidationUI;

    public AgoDataMgr(AgfForm form)
    {
        m_form = form;
    }

    public void setAutomaticValidationUI(boolean on)
    {
        m_automaticValidationUI = on;
    }

    public void addValidationEvent(Component source, String property)
    {
        source.addPropertyChangeListener(property, this::propertyChanged);
    }

    private void propertyChanged(PropertyChangeEvent e)
    {
        if (!(m_form instanceof AgiPropertyValidationListener))
            return;
        AgiPropertyValidationListener listener = (AgiPropertyValidationListener) m_form;
        AgoPropertyChangeEvent ev = new AgoPropertyChangeEvent(e.getSource(), e.getPropertyName(), e.getOldValue(), e.getNewValue());
        try
        {
            listener.validationTest(ev);
        }
        catch (AgoValidationException refused)
        {
            try
            {
                listener.validationFailed(ev);
            }
            catch (AgoValidationException ignore) {}
            if (m_automaticValidationUI)
                m_form.agDialog.showMessage(refused.getMessage());
            return;
        }
        listener.valueChanged(ev);
    }
}
