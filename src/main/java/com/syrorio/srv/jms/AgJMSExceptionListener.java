package com.syrorio.srv.jms;

import com.syrorio.srv.resourcepool.trans.AgTxResource;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

/**
*                 AgJMSExceptionListener 
* Exception listener for a connection wrapper; notifies the
* child sessions of the connection when an exception occurs
*
**/

public class AgJMSExceptionListener implements ExceptionListener
{
    private AgJMSConnection m_conn;
    private static boolean m_debug = false;
	private static boolean m_deep_debug = false;  
	
	public AgJMSExceptionListener(AgJMSConnection conn) 
	{
		 // Null is rejected here, because onException dereferences the connection on every call.
		 if (null == conn) throw new IllegalArgumentException();
		 m_conn = conn;
		 // The flags are static, so each new listener resets them for all listeners.
		 m_debug = m_conn.getDebug();
		 m_deep_debug = m_conn.getDeepDebug();
	} 
    
    /**
    * when an exception occurs notify all the child (AgJMSTxResourceListeners)
    * so that indirect access to underlying AgTxResSessionHolder is possible
    *  
    **/
     
    public void onException(JMSException exception)
    {
        AgJMSSession session = null;
        AgTxResource pooledRes = null;
       
        // The connection must be initialized, otherwise this iterator is null.
        Iterator sessions = m_conn.getChildSessions(); 
		
        /* The iteration should work correctly although children may be created during the
        iteration. However need to handle the case where the children may be removed
        during the iteration and the iterator becomes invalid. Under these circumstances
        we retry the iteration from the beginning again, which has the undesirable consequence
        of re-handling the same exception again.
        */
        
        
        while (sessions.hasNext() ) 	    
        {	
            try
            {		            
                // Each child session's resource listener is told its resource is closed, so the
                // pool can discard it.
                session = (AgJMSSession)sessions.next();
                pooledRes = session.getTxResource();
                (pooledRes.getTxResourceListener()).resourceClosed();
	        } catch (ConcurrentModificationException cme) 
            {
                if( m_debug )
                System.out.println("ConcurrentModificationException occured while iterating through" +
                                   " child sessions of connection and processing error handling ");
                sessions = m_conn.getChildSessions();
            }
        }
    }
    
}
