/*
 * Prints the server's version string to standard output for the shell's version command; if
 * getting it throws, only the exception message is printed.
 */
package com.syrorio.srv.commandshell;

import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgAdminResource;

class versionCommand implements AgiCommand {
	public void execute(String [] args) {
		try {
			httpd server = AgAdminResource.getAdminResource().getServer();
			String val = server.getVersion();
			dp( val );
		}
		catch( Exception e ) { dp( e.getMessage() ); }
		return;
	}

	/**
	 * Padded to 15 characters to align help output.
	 */
	public String getName() { return("version        "); }

	public String getHelp(String [] args) {
		return(getName() + " - " + "show version information");
	}

	/**
	 * No extra detail exists, so the one-line summary is returned.
	 */
	public String getExtendedHelp(String [] args) {
		String val = null;
		val = getHelp(args);
		return(val);
	}
	private void dp( String m ) {
		System.out.println( m );
	}
}
