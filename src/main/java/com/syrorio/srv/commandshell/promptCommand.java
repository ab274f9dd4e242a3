package com.syrorio.srv.commandshell;

/**
 * This class implements the prompt command.
 */
class promptCommand implements AgiCommand
{

  /**
   * Every word after the command is joined with a single space. For example, "prompt my shell"
   * sets "my shell". With no words the prompt is left unchanged.
   */
  public void execute(String[] args)
  {
    if (args.length > 1) // Specified a prompt?
    {
      String prompt = "";
      String separator = "";
      for (int looper = 1; looper < args.length; looper++)
      {
        prompt += "" + separator + args[looper];
        separator = " ";
      }
      AgCommandShell.setPrompt(prompt);
    }
  }

  /**
   * @return  the command name 
   */  
  public String getName()
  {
    return "prompt         ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - set command prompt";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    val += "\nThis can be used to set the command prompt to the value of your choice.";
    val += "\nUse the following command syntax to do this.";
    val += "\nprompt value";
    val += "\nYou may specify multiple words for the prompt value.";
    return val;
  }

  /**
   * print a message 
   */  
  private void dp(String m)
  {
    System.out.println(m);
  }
}
