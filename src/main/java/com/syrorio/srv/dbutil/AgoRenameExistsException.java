package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgoException;

/**
Defines a rename failure because the new name already exists.

@see     AgoException

*/
public class AgoRenameExistsException extends AgoException 
{

   /**
    * The message is handed unchanged to AgoException.
    */
   public AgoRenameExistsException( String message ) 
   {
		super( message);
	}
}
