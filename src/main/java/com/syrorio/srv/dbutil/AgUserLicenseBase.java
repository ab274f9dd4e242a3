package com.syrorio.srv.dbutil;

import com.syrorio.shr.util.AgCrypto;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 *  AgUserLicenseBase Class
 *
 *  Base class to handle the functions for a user license -- both
 *  generation and verification.  It contains the bare bones
 *  functionality and does not check for expiration.
 */

public class AgUserLicenseBase {
    // Default values for each of the tokens
    protected static final String emptyToken     = " ";
    protected static final String defIssuer      = "SilverStream Software";
    protected static final String defSrvrName    = emptyToken;
    protected static final String defExpDate     = emptyToken;

    // Just a separator character in the license string
    protected static final String sepChar = ";";

    // Digits used for hex representation of binary data
    protected static final String hexdigs = "0123456789ABCDEF";

    // Index of each token in the character string (0 based)
    protected static final int idxIssuer    = 0;
    protected static final int idxSerialNum = 1;
    protected static final int idxNumUser   = 2;
    protected static final int idxExpDate   = 3;
    protected static final int idxSrvrName  = 4;
    protected static final int idxNumCPUs   = 5;
    protected static final int idxSignature = 6;

    // Number of tokens making up the hashed digest
    //   these tokens are received as input to calculate the digest
    protected static final int numSigTokens = idxSignature;

    // Number of tokens making up the total license
    protected static final int numTokens = idxSignature + 1;

    protected static DateFormat dtfmtUS = DateFormat.getDateInstance(DateFormat.LONG, Locale.US);

    /**
       Generate a user license string.  The resulting string is comprised of the
       issuer, the serial number, the allowed number of users, the expiration date,
       the server name, the CPU count and the license digest.
    */

    public static String genLicense (String issuer,
				     String serialNum,
				     int numUser,
				     int numCPUs,
				     Date expDate,
				     String srvrName)
	throws AgUserLicenseException
    {
	String[] tks = new String[numTokens];
        String licStr;

	if (null == issuer)
	    issuer = defIssuer;
	tks[idxIssuer] = issuer;

	if (null == serialNum)
	    throw new AgUserLicenseException("Serial number is required for license generation");
	tks[idxSerialNum] = serialNum;

	// Special number of user of -1 indicates unlimited
	if (numUser < -1)
	    throw new AgUserLicenseException("Invalid user count [" + numUser + "] for license generation");
	tks[idxNumUser] = Integer.toString(numUser);

	if (numCPUs < 1)
	    throw new AgUserLicenseException("Invalid CPU count [" + numCPUs + "] for license generation");
	tks[idxNumCPUs] = Integer.toString(numCPUs);

	tks[idxExpDate] = DateToString(expDate);
	if (null == srvrName)
	    srvrName = defSrvrName;
	tks[idxSrvrName] = srvrName;

	// Join the signed tokens, each followed by the separator
        licStr = "";
        for (int i = 0; i < numSigTokens; i++)
	    licStr = licStr + tks[i] + sepChar;

        // Create the digest
        byte[] sign = digestBuffer(licStr.getBytes());
        licStr = licStr + BytesToString(sign);
	
	return licStr;
    }

    // Convert string to integer, throw exception if parse failure
    protected static int StringToInt(String str) throws AgUserLicenseException {
        int val;
	try {
	    val = Integer.parseInt(str);
	} catch (NumberFormatException e) {
	    throw new AgUserLicenseException("Invalid user count in license");
	}
	return val;
    }

    // Convert Date type to string
    protected static String DateToString(Date dt) throws AgUserLicenseException {
        if (null != dt) {
            return dtfmtUS.format(dt);
        } else {
            return "";
        }
    }

    // Convert a date string to its Date type
    protected static Date StringToDate(String str) throws AgUserLicenseException {
        if (!str.equals(emptyToken)) {
	    try {
		return dtfmtUS.parse(str);
	    } catch (ParseException e) {
		throw new AgUserLicenseException("Invalid expiration date in license");
	    }
        } else {
            return null;
        }
    }

    // Convert a raw byte array to its hex string representation
    protected static String BytesToString(byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append(hexdigs.charAt((b[i] & 0xF0) >> 4 & 0xF));
            s.append(hexdigs.charAt(b[i] & 0xF));
        }
        return s.toString();
    }

    // Convert a hex string to its raw byte array representation
    protected static byte[] StringToBytes(String s) {
        int n = s.length() / 2;
        byte[] bs = new byte[n];
        for (int i = 0; i < n; i++)
            bs[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);

        return bs;
    }

    // Compare two digests byte by byte
    protected static boolean digestsEqual (byte[] a, byte[] b) {
        if ((null == a) || (null == b))
            return false;
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i])
                return false;
        return true;
    }

    // Put out an interface to the crypto algorithm so that if it gets
    //  changed everything remains the same for callers
    protected static byte[] digestBuffer(byte[] source) throws AgUserLicenseException {
        try {
            return AgCrypto.checkSum(source);
        } catch (Exception e) {
            throw new AgUserLicenseException(e.getMessage());
        }
    }


}
