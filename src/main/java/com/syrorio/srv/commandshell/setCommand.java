package com.syrorio.srv.commandshell;

/**
 * This class implements the set command.
 */
class setCommand implements AgiCommand
{

  public void execute(String[] args)
  {
    // A name and at least one value word are required. With fewer the command does nothing, so no
    // property can be set to an empty value.
    if (args.length > 2) // specified variable and value
    {
      String name = args[1]; // name of the sys property
      String value = args[2]; // value to set
      // Words from the third on are appended with single spaces. For example, "set a b c" sets
      // property a to "b c".
      for (int looper = 3; looper < args.length; looper++)
      {
        value += " " + args[looper];
      }
      System.setProperty(name, value);
    }
  }

  /**
   * @return  the command name 
   */  
  public String getName()
  {
    return "set            ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - set system property";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    val += "\nSet the specified system property to the indicated String value";
    val += "\ncommand syntax is as follows:";
    val += "\nUsage:\nset propertyName propertyValue";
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
