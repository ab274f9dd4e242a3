package com.syrorio.srv.dbtools;

import com.syrorio.srv.mail.AgDecodedInputStreamBase64;
import com.syrorio.srv.mail.AgoReaderInputStream;
import com.syrorio.rt.util.StreamHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

class B64ToDer
{
  //--------------------------------------------------------
  // B64ToDer takes a base-64 encoded file representing a DER
  //     Certificate and converts it to binary

  //      will read in the specified file and convert to DER
  //      (Distinguished Encoding Rules)
  //      replaces the extension of the input with .der;
  //         xxx.cer becomes xxx.der
  //         xxx     becomes xxx.der
  //--------------------------------------------------------

  static final String sBEGIN = "-----BEGIN CERTIFICATE-----";
  static final String sEND = "-----END CERTIFICATE-----";
  
  /**
   * Keeps only the text between the BEGIN and END markers. A missing marker means the start or the
   * end of the input, so bare base64 is accepted too. The buffer is sized to the encoded length
   * because base64 decodes 4 chars to 3 bytes: 1000 chars give at most 750 bytes.
   */
  static byte[] decodeBase64(String encdata) throws IOException
  {
    // strip the Begin/End identifiers
    int iBeg = encdata.indexOf(sBEGIN);
    int iEnd = encdata.indexOf(sEND);
    if (iBeg == -1)
      iBeg = 0;
    else
      iBeg += sBEGIN.length();
    if (iEnd == -1)
      iEnd = encdata.length();

    encdata = encdata.substring(iBeg, iEnd);
    byte[] tmpdata = new byte[encdata.length()];
    AgDecodedInputStreamBase64 decoder = null;
    decoder = new AgDecodedInputStreamBase64(new AgoReaderInputStream(new StringReader(encdata)));
    
    int size = decoder.read(tmpdata);

    byte[] decdata = new byte[size];
    System.arraycopy(tmpdata, 0, decdata, 0, size);
    return decdata;
  }
  
  /**
   * Cuts the name at its first dot and keeps the directory: a.b.cer becomes a.der. A name starting
   * with a dot is kept whole, so .cer becomes .cer.der.
   */
  private static String derName(File f)
  {
    String full = f.getAbsolutePath();
    String name = f.getName();
    int ix1 = full.lastIndexOf(name);

    int ix2 = name.indexOf('.');
    if (ix2 > 0)
      name = name.substring(0, ix2);

    name = name + ".der";
    return full.substring(0, ix1) + name;
  }
  
  public static void main(String[] args)
  {
    // With no file named, only the usage text is printed, as DerToB64 does.
    if (args.length == 0)
      B64ToDerUsage.main(args);
    for (int i = 0; i < args.length; i++)
    {
      // Arguments equal to "----" are ignored.
      if (args[i].equals("----"))
        continue;
      try
      {
        String fn = args[i];
        System.out.println("openning file: " + fn);
        File fi = new File(fn);
        byte[] da = StreamHelper.readFully(fi);

        System.out.println("decoding contents");
        da = decodeBase64(new String(da));

        fn = derName(fi);
        System.out.println("writing to file: " + fn);
        FileOutputStream os = new FileOutputStream(fn);
        try
        {
          os.write(da);
        } finally
        {
          os.close();
        }
      } catch (IOException e)
      {
        System.out.println("==> " + e);
      }
    }
  }
}
