package com.syrorio.srv.connector;

/**
        The <code>ConnectorException</code> is thrown when a problem 
        has been encountered when attempting to create, or 
        manipulate a connection to the underlying resource supported
        by an EIS provided connector.
*/
public class ConnectorException extends Exception 
{
    /**
     * Kept only in this field and not passed to the superclass. It is null when the message-only
     * constructor is used.
     */
    private Throwable       m_root;
    
    
    /**
            Constructor
            @param  msg The meaningful exception message.
    */
    public ConnectorException(String msg) 
    {
        super(msg);
    }
    
    
    /**
            Another constructor that takes a root
            exception.
            @param  msg The meaningful exception message.
            @param  root The root exception.
    */
    public ConnectorException(String msg, Throwable root) 
    {
        this(msg);
        m_root = root;
    }

    
    /**
            Returns the root exception for this exception.
            @return The <code>Throwable</code>
    */
    public Throwable getRootCause() 
    {
        // null unless the two-argument constructor was used.
        return m_root;
    }    
}
