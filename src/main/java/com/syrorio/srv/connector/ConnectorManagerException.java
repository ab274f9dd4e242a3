package com.syrorio.srv.connector;

/**
		The <code>ConnectorManagerException</code> is thrown when an exception occurs
		when creating or managing a connector.
*/
public class ConnectorManagerException extends Exception 
{
		 
	 /**
		  Constructs the exception with a descriptive message.
		  @param	descriptor	A descriptive text message
	*/
	public ConnectorManagerException(String descriptor) 
	{
		// Carries only a message; no cause is recorded.
		super(descriptor);		
	}
}
