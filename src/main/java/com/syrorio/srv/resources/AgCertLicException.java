package com.syrorio.srv.resources;

import com.syrorio.srv.ambry.DBXception;

/**
* Database exception carrying a status, a second message and
* the causing exception.
*/
class AgCertLicException extends DBXception {

	String msg2;
	int    status;
	Exception excp;

	AgCertLicException( String msg,int sts,String msg2,
				Exception ex ){
		super( msg );
		status = sts;
		this.msg2 = msg2;
		// Without a cause, excp refers to this exception, so it is never null.
		excp = (ex == null)? this: ex; 
	}

} // AgCertLicException
