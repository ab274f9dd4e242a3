/*
 * Encodes each binary file named on the command line as Base64 and writes it next to the input
 * under a .b64 name. With no arguments main prints usage and returns. Otherwise it reads each file
 * whole, derives the output path with b64Name and writes through the Base64 encoder. An
 * IOException on one file is printed, and the loop continues with the next argument.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.srv.mail.AgEncodedOutputStreamBase64;
import com.syrorio.rt.util.StreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class DerToB64
{
  //-----------------------------------------------------------------
  //      converting a X509 certificate:
  //
  //      step 1) `java -classpath $CLASSPATH sun.security.tools.KeyTool -export
  //       -alias aliasname -file certname.cer -keystore ./keystore
  //          creates binary X509 file
  //
  //       step 2) `java -classpath $CLASSPATH DerToB64  certname.cer `
  //          creates certname.b64 containing base64 encoding
  //
  //-----------------------------------------------------------------

  public static void main(String[] args)
  {
    if (null == args || args.length == 0)
    {
      System.out.println("");
      System.out
          .println("========================================================");
      System.out.println("DerToB64 - Converts a binary file into Base64 encoding.\n");
      System.out.println("Usage: DerToB64 filename.der");
      System.out.println("       creates  filename.b64");
      System.out
          .println("========================================================");
      return;
    }

    for (int i = 0; i < args.length; i++)
    {
      try
      {
        AgEncodedOutputStreamBase64 encoder = null;
        String fn = args[i];
        System.out.println("openning file: " + fn);
        File fi = new File(fn);
        // The whole input is held in memory before encoding.
        byte[] da = StreamHelper.readFully(fi);

        System.out.println("encoding contents");

        fn = b64Name(fi);
        System.out.println("writing to file: " + fn);
        FileOutputStream os = new FileOutputStream(fn);
        encoder = new AgEncodedOutputStreamBase64(os);
        try
        {
          encoder.write(da);
        } finally
        {
          // The encoder is closed even when the write throws.
          encoder.close();
        }

      } catch (IOException e)
      {
        System.out.println("==> " + e);
      }
    }
  }

  /**
   * Cuts the file name at its first dot and appends .b64 in the same directory. For example,
   * /tmp/cert.x.cer becomes /tmp/cert.b64. Because the test is ix2 > 0, a name that starts with a
   * dot, such as .cer, keeps its name and becomes .cer.b64.
   */
  private static String b64Name(File f)
  {
    String full = f.getAbsolutePath();
    String name = f.getName();
    int ix1 = full.lastIndexOf(name);

    int ix2 = name.indexOf('.');
    if (ix2 > 0)
      name = name.substring(0, ix2);

    name = name + ".b64";
    return full.substring(0, ix1) + name;
  }
}
