package com.syrorio.srv.commandshell;

/**
 * This is a simple class that holds a command and its arguments. Once the
 * command has been matched to a concrete class, this object is built and passed
 * into the execute method of the command shell.
 */
class AgCommandContainer
{
  private AgiCommand m_cmd;
  private String[] m_args;

  /**
   * The arguments array is stored as given, not copied, and element 0 is the command keyword
   * itself.
   */
  public AgCommandContainer(AgiCommand cmd, String[] arguments)
  {
    m_cmd = cmd;
    m_args = arguments;
  }

  /**
   * The command associated with this container.
   */
  public AgiCommand getCommand()
  {
    return m_cmd;
  }

  /**
   * The arguments to be passed to the command in this container.
   */
  public String[] getArgs()
  {
    return m_args;
  }
}
