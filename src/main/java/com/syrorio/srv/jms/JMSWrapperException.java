/*
 * A checked exception that holds an optional linked exception in its own field, next to the
 * message.
 */
package com.syrorio.srv.jms;

public class JMSWrapperException extends Exception
{
    private Exception m_linkedEx;

    public JMSWrapperException()
    {
    }
    
    public JMSWrapperException(String msg)
    {
        super(msg);
    }

    public JMSWrapperException(Exception linkedEx)
    {
        // The message is copied from the linked exception, so passing null here throws
        // NullPointerException.
        super(linkedEx.getMessage());
        m_linkedEx = linkedEx;
    }

    public JMSWrapperException(Exception linkedEx,String msg)
    {
        super(msg);
        m_linkedEx = linkedEx;
    }

    public Exception getLinkedException()
    {
        return m_linkedEx;
    }

    public void setLinkedException(Exception linkedEx)
    {
        m_linkedEx = linkedEx;
    }

}
