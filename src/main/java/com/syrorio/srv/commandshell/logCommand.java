package com.syrorio.srv.commandshell;

import com.syrorio.rt.util.MuxPrintStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class implements the log command.
 */
class logCommand implements AgiCommand
{

  /**
   * With no file name the command only stops any active echo. An existing file is refused rather
   * than overwritten, and the current echo is still stopped.
   */
  public void execute(String[] args)
  {
    if (args.length < 2) // specified output file?
    {
      EchoToPrintStream(null, null);
    }
    else
    {
      try
      {
        File test = new File(args[1]);
        if (test.exists())
        {
          dp("Error, file " + args[1] + ", already exists, you must specify the name of a file that doesn't exist.");
          EchoToPrintStream(null, null);
        }
        else
        {
          // If the file cannot be opened, the catch reports it and any echo already active stays
          // in place.
          PrintStream out = new PrintStream(new FileOutputStream(args[1]));
          EchoToPrintStream(out, args[1]);
        }
      }
      catch (Exception e)
      {
        dp("could not open file '" + args[1] + "', error = " + e.getMessage());
      }
    }
  }

  /** Indicates what stream will contain the system.out and system.err data values. <br>  */
  private static PrintStream m_echoToHere = null;
  /** The name of the stream that the system.out and system.err data is being echoed to. <br> Mainly of use to log/notice it to the user. */
  private static String      m_streamName = null;

  /**
   *  Turns off stream echo if there was one active, also turns on echo if parameter out is not null.
   */
  private void EchoToPrintStream(PrintStream out, String streamName)
  {
      // The casts below rely on System.out and System.err being MuxPrintStream once this call
      // returns.
      MuxPrintStream.makeSystemOutErrMultiplexer();
      MuxPrintStream muxpsOut = (MuxPrintStream) System.out;
      MuxPrintStream muxpsErr = (MuxPrintStream) System.err;
      // If we have an echo stream already, then we must turn off echoing.
      if (m_echoToHere != null)
      {
          // Both multiplexers are flushed before the file is detached and closed, so buffered
          // output reaches it first.
          muxpsOut.flush();
          muxpsErr.flush();
          m_echoToHere.flush();
          muxpsOut.removeStream( m_echoToHere );
          muxpsErr.removeStream( m_echoToHere );
          m_echoToHere.close();
          m_echoToHere = null;
          // This is printed after removal, so the stop message does not go into the closed file.
          dp("stop logging output to '" + m_streamName + "'");
          m_streamName = null;
      }

      // Now if we have a new stream, then we must add it to both multiplexers.
      if (out != null)
      {
          // The fields are static, so only one echo file is active at a time across all instances.
          m_echoToHere = out;
          m_streamName = streamName;
          muxpsOut.addStream( out );
          muxpsErr.addStream( out );
          // This is printed after both adds, so the start message is the first line in the new
          // file.
          dp("logging output to '" + m_streamName + "'");
      }
  }


  /**
   * @return  the command name 
   */  
  public String getName()
  {
    return "log            ";
  }

  /**
   * @return basic command helptext 
   */
  public String getHelp(String[] args)
  {
    return getName() + " - log output to specified file";
  }

  /**
   * @return extended (detailed) command helptext 
   */
  public String getExtendedHelp(String[] args)
  {
    String val = getHelp(args);
    val += "\nThis can be used to echo output to a file.";
    val += "\nUse the following command syntax to do this.";
    val += "\nlog [filename]";
    val += "\nThe named file must not exist in the filesystem.";
    val += "\nIf no filename is specified, the current log file will be closed.";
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
