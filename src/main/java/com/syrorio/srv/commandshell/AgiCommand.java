package com.syrorio.srv.commandshell;

interface AgiCommand
{
	/**
	 * Element 0 of args is the command keyword; args is null when the command is executed bare.
	 */
	public void execute(String[] args);
	public String getName();

	/**
	* This returns an abbreviated help from for the command as it appears in the
	* main list of commands.  Make sure to include the command in the class
	* name in the help line.
	*/
	public String getHelp(String[] args);

	/**
	* This should return a beefed-up help message that can be used to describe
	* the commands complete options.
	*/
	public String getExtendedHelp(String[] args);
}
