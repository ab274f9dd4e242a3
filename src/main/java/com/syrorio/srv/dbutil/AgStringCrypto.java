/*
 * Command-line tool that stores an encrypted string in a registry value or reads one back and
 * decrypts it. main parses flags d, h and ? and valued switches e, k, v and o, needs both -k and
 * -v, then runs processEncrypt for -e or processDecrypt for -d. Every outcome except the help text
 * goes through reportStatus, which writes a status line and a message line to the -o file.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.shr.util.AgCrypto;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class AgStringCrypto {

    private static final String m_flags  = "dh?";
    /**
     * Switches that take a value: -e data, -k key name, -v value name, -o output file.
     */
    private static final String m_params = "ekvo";
    private static final String m_success = "OK";
    private static final String m_failure = "failure";

    private static final AgToolkit m_toolkit = AgToolkit.getToolkit();

    public static void main(String[] args)
    {
	AgoCmdLine cmd;

	cmd = AgoCmdLine.getCmdLine(args, m_flags, m_params);

	if ((cmd.hasSwitch('h') || cmd.hasSwitch('?')) || (null == args)) {
	    printUsage();
	    return;
	}

	String regKey, regVal, data, outFile;

	regKey  = cmd.getSwitchString('k');
	regVal  = cmd.getSwitchString('v');
	outFile = cmd.getSwitchString('o');

	// -e is checked before -d, so if both are given only encryption runs.
	if ((null != regKey) && (null != regVal)) {
	    boolean status = false;
	    if (null != (data = cmd.getSwitchString('e'))) {
		if (processEncrypt(data, regKey, regVal)) {
		    reportStatus(outFile, true, "Data encrypted and saved correctly");
		} else {
		    reportStatus(outFile, false, "Encryption failed, regKey = ["+regKey+"], regVal = ["+regVal+"]");
		}
	    } else if (cmd.hasSwitch('d')) {
		String rez;
		if (null != (rez = processDecrypt(regKey, regVal))) {
		    reportStatus(outFile, true, rez);
		} else {
		    reportStatus(outFile, false, "Decryption failed, regKey = ["+regKey+"], regVal = ["+regVal+"]");
		}
	    } else {
		reportStatus(outFile, false, "Had neither -e nor -d switch, see usage...");
	    }
	} else {
	    reportStatus(outFile, false, "Must have both -k and -v parameters, see usage...");
	}

	return;
    }

    private static boolean processEncrypt(String data, String keyName, String valName) {
	try {
	    // getBytes here and new String in processDecrypt both use the platform default charset, so
	    // text survives the round trip only when both runs share it.
	    byte[] bin = data.getBytes();
	    AgiRegKey key = m_toolkit.openRegKey(keyName, 2, 2);
	    key.setValue(valName, AgCrypto.RegEncrypt(bin));
	    key.close();
	    return true;
	} catch (Exception ex) {
	}
	return false;
    }

    private static String processDecrypt(String keyName, String valName) {
	try {
	    AgiRegKey key = m_toolkit.openRegKey(keyName, 2, 1);
	    byte[] bin = key.getBinaryValue(valName);
	    return new String(AgCrypto.RegDecrypt(bin));
	} catch (Exception ex) {
	}
	return null;
    }

    private static void printUsage() {
	System.out.println("\nAgStringCrypto\n\n"
			   +"\tEncode data, write result to the registry and status to output file:\n"
			   +"\t\tAgStringCrypto -e <data> -k <regkey> -v <regval> -o < file>\n"
			   +"\tDecode data from registry key, write result to the output file:\n"
			   +"\t\tAgStringCrypto -d -k <regkey> -v <regval> -o < file>\n"
			   +"\nOutput file format:\n"
			   +"\tOK | failure\n"
			   +"\tdata | verbose explanation");
    }

    private static void reportStatus(String fileName, boolean status, String msg) {
	// With status true and message m the file holds OK, CRLF, m, CRLF; a false status writes
	// failure in place of OK.
	String data = new StringBuffer().append(status ? m_success : m_failure).append("\r\n")
	    .append(msg).append("\r\n").toString();
	try {
	    // Overwrites any existing file; with no -o, fileName is null, the constructor throws, and
	    // the catch prints the message to standard output instead.
	    FileOutputStream fos = new FileOutputStream(fileName);
	    PrintStream ps = new PrintStream(fos);
	    ps.print(data);
	    ps.close(); fos.close();
	} catch (Exception ioe) {
	    System.out.println("Failed writing to file ["+fileName+"], message = ["+data+"].\n"
			       +"Reason for failure -- "+ioe.getMessage());
	}
    }

}
