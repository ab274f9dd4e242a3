/*
 * Implements the exit command: exit shell sets the shell's stop flag, exit server restart asks the
 * server to restart, exit server shuts it down, and with no subcommand the usage text is printed.
 */
package com.syrorio.srv.commandshell;

import com.syrorio.srv.http.httpd;
import com.syrorio.srv.resources.AgAdminResource;

class exitCommand implements AgiCommand
{
	public void execute(String[] args)
	{
		// args[0] is exit itself; an unrecognised second token does nothing but the final flush.
		if (args.length > 1)
		{
			if (args[1].equals("shell"))
			{
				// Only a flag is set here; the shell's read loop checks it after this command
				// returns, so no further line is read.
				dp("Exiting command shell, further commands cannot be entered until you restart the server.");

				// disable the shell
				AgCommandShell.exitShell();
			}
			else if ((args[1].equals("server")) && (args.length > 2) && (args[2].equals("restart")))
			{
				// This branch must come before the plain server branch because both start with
				// server; exit server followed by any other word falls through to a shutdown.
				httpd server = AgAdminResource.getAdminResource().getServer();
				server.restart();
			}
			else if (args[1].equals("server"))
			{
				httpd server = AgAdminResource.getAdminResource().getServer();
				// shutdown the server
				server.shutdown();
			}
		}
		else
		{
			// bring up the extended help
			dp(getExtendedHelp(args));
		}
		// Runs after every branch, so any printed message is pushed to the console before
		// returning.
		System.out.flush();
	}

	public String getName()
	{
		return "exit           ";
	}

	public String getHelp(String[] args)
	{
		return getName() + " - terminate the server process or the command shell";
	}

	public String getExtendedHelp(String[] args)
	{
		String dot = "\n";
		String val = "";

		val += dot + "  To terminate the command shell, use the following command:"
			+ dot + "    exit shell"
			+ dot + "  The 'exit shell' command will disable the command shell until the server is started again."+dot
			+ dot + "  To terminate the server process, use the following command:  "
			+ dot + "    exit server"
			+ dot + "  The 'exit server' command will cause a graceful shutdown of the server process."+dot
			+ dot + "  To restart the server process (monitor must be running), use the following command:  "
			+ dot + "    exit server restart"
			+ dot + "  The 'exit server restart' command will cause a graceful shutdown of the server process."
			+ dot + "  The server monitor will start the new server after completion of current server process.";
		return val;
	}


	/**
	* Some private methods that help with responses.
	*/
	private void dp(String m)
	{
		System.out.println(m);
	}
}
