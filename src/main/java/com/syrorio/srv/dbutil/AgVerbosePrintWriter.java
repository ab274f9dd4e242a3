/*
 * Filters text by verbosity before passing it to an inner PrintWriter. The print and println
 * methods that take a level write only when that level is at or below the current print level, so
 * a higher threshold lets more through. The write, flush and close methods go straight to the
 * inner writer with no filtering. The constructors choose the destination: standard output, a
 * given stream or writer, or a named file.
 */
package com.syrorio.srv.dbutil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * This class wraps a standard <code>PrintWriter</code> in order
 * provide verbose output capabilities.  A message is written only
 * if its level is not above the current print level.
 */
public class AgVerbosePrintWriter extends Writer
{
   private PrintWriter m_out;

   private String m_outFile;
   private int m_printLevel;

   /**
    * Constructor.  Sends output to System.out.
    */
   public AgVerbosePrintWriter(int level)
   {
      m_out = new PrintWriter(System.out, true);
      m_printLevel = level;
   }

   public AgVerbosePrintWriter(int level, OutputStream os)
   {
      // Unlike the System.out and file constructors, this one does not autoflush, so output may
      // stay buffered until flush or close is called.
      m_out = new PrintWriter(os);
      m_printLevel = level;
   }

   public AgVerbosePrintWriter(int level, Writer wr)
   {
      m_out = new PrintWriter(wr);
      m_printLevel = level;
   }

   public AgVerbosePrintWriter(int level, String filename)
   {
      OutputStream os = null;

      m_outFile = filename;

      try {
         os = new FileOutputStream(filename);
      } catch (IOException x) {
         // If the file cannot be opened, output goes to standard output instead and m_outFile is
         // cleared.
         os = System.out;
         m_outFile = null;
      }
      m_out = new PrintWriter(os, true);
      m_printLevel = level;
   }

   public void setPrintLevel(int level)
   {
      m_printLevel = level;
   }

   /**
    * Writes unconditionally, because levels apply only to print and println.
    */
   public void write(char[] cbuf, int off, int len)
   {
      m_out.write(cbuf, off, len);
   }

   public void flush()
   {
      m_out.flush();
   }

   public void close()
   {
      m_out.close();
   }

   public void println(int lvl, String message)
   {
      // Example: with print level 3, messages at levels 1, 2 and 3 are printed, and levels 4 and 5
      // are dropped.
      if (lvl <= m_printLevel) {
         m_out.println(message);
      }
   }

   public void print(int lvl, String message)
   {
      if (lvl <= m_printLevel) {
         m_out.print(message);
      }
   }
	
	public static void dp(String s)
	{
		System.out.println(s);
	}
	
	public static void main(String[] args)
	{
		dp("+++ Testing AgVerbosePrintWriter +++");
		AgVerbosePrintWriter wr = new AgVerbosePrintWriter(3);
		
		dp("--> created writer with level 3 output");
		wr.println(1, "... testing level 1 output");
		wr.println(2, "... testing level 2 output");
		wr.println(3, "... testing level 3 output");
		wr.println(4, "... testing level 4 output");
		wr.println(5, "... testing level 5 output");
		
		AgVerbosePrintWriter fwr = new AgVerbosePrintWriter(4, "c:\\temp\\testfile.txt");
		dp("--> created file writer with level 4 output");
		fwr.println(1, "... testing level 1 output");
		fwr.println(2, "... testing level 2 output");
		fwr.println(3, "... testing level 3 output");
		fwr.println(4, "... testing level 4 output");
		fwr.println(5, "... testing level 5 output");
		// Raising the level to 5 lets the next level-5 message through, where the earlier one was
		// dropped at level 4.
		fwr.setPrintLevel(5);
		fwr.println(5, "... after set level=5 : testing level 5 output");
	}
}
