/*
 * Keeps certificate material in the AgCertificates table, where each row has a numeric Cert_Type
 * and an opaque Cert_Data blob. Writers first delete the rows of the same kind that match the
 * host, then insert through putCertificate. Readers select every row of a type, decode each blob
 * and keep the rows whose stored name matches the host through compareServerNames. Password and
 * CSR-bundle blobs pass through the bXOR transform on write and on read; server certificate blobs
 * are decoded with the password found in the password row. buildServerCert then extends a matched
 * server certificate into a chain using the stored CA certificates.
 */
package com.syrorio.srv.dbutil;

import com.phaos.ASN1.ASN1Sequence;
import com.phaos.SSL.SSLCertificate;
import com.phaos.cert.CertificateRequest;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.crypto.PublicKey;
import com.phaos.crypto.RSAPublicKey;
import com.phaos.utils.Utils;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.rtsutil.ServerCertificateInfo;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.shr.util.AgX509;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Apart from getHelperName, every member here is static, so callers use the class without an
 * instance; the only shared mutable state is the debug flag.
 */
public class CertificateHelper extends TableHelper{
	
	/**
	 * Matches the table name written literally into the SQL strings below.
	 */
	public static final String g_CERT_TABNAME = "AgCertificates";
	
	/**
	 * Values stored in the Cert_Type column. putServerCert stores ServerCertificateInfo type 1 as
	 * SERVER and type 2 as SRVDSA, and getCertInfo keeps RSA keys under SERVER and any other
	 * algorithm under SRVDSA.
	 */
	public static final int g_CERT_TYPE_SERVER = 1;
	public static final int g_CERT_TYPE_CA = 2;
	public static final int g_CERT_TYPE_PUBKEY = 3;
	public static final int g_CERT_TYPE_SRVDSA = 4;
	public static final int g_CERT_TYPE_CSRPKP = 5; // Certificate Signing Request and Private Key and Password
	public static final int g_CERT_TYPE_PRIPWD = 6; // Private Key Password
	
	/**
	 * Returns every row of one type; callers read column 1 as the row id and column 2 as the blob.
	 */
	private final static String SELECT_CERT_S = 
			"SELECT Cert_Number, Cert_Data FROM AgCertificates Where Cert_Type = ?";
			
	/**
	 * Same text as SELECT_CERT_S; getCertInfo is the only method that uses it.
	 */
	private final static String SELECT_CERT_INFO_S = 
			"SELECT Cert_Number, Cert_Data FROM AgCertificates Where Cert_Type = ?";

	/**
	 * Narrows to a single row, so a reader can fetch one row by the id an earlier select returned.
	 */
	private final static String SELECT_CERT_DATA_ONTYPE_ONNUM_S = 
			"SELECT Cert_Number, Cert_Data FROM AgCertificates Where Cert_Type = ? AND Cert_Number = ?";
	
	/**
	 * Cert_Number is not listed, so its value is not supplied by this insert; parameter 1 takes
	 * the type and parameter 2 the blob.
	 */
	private final static String[]  s_INSERT_COLS = {
			"Cert_Type", 
			"Cert_Data"
	};
	
	/**
	 * One placeholder for each entry in s_INSERT_COLS, in the same order.
	 */
	private final static String[]  s_INSERT_VALS = {
			"?", 
			"?" 
	};
	/**
	 * Reused by the del* loops, which rebind the type and the id for each row they delete.
	 */
	private final static String s_DELETE_CERT_S = "DELETE FROM AgCertificates WHERE Cert_Type = ? AND Cert_Number = ?";
	/**
	 * The string ends at "Cert_Number = ", and callers append the number as text to form the full
	 * statement.
	 */
	private final static String s_DELETE_CERT_C = "DELETE FROM AgCertificates WHERE Cert_Type = 2 AND Cert_Number = ";
	/**
	 * Removes every license public key row, whatever host it belongs to.
	 */
	private final static String s_DELETE_PUBKEY= "DELETE FROM AgCertificates WHERE Cert_Type = 3";
	
	
    /**
     * Uses the runtime class, so a subclass reports its own name.
     */
    public String getHelperName() {
        return this.getClass().getName();
    }
	
    /**
     * Finds the CSR-bundle rows that match hostname, re-reads the first one by id, XOR-decodes it
     * and splits it into three length-prefixed fields. It returns {second field, third field},
     * which putCSRPrivateKeyPassword stored as bPKCS8 and bPass, and it skips the CSR. If no row
     * matches, both slots stay null.
     */
    public static byte[][] getPrivateKeyAndPassword(AgConnection dbConn, String hostname)
    throws Exception {
    	String strFunc = "getPKP: ";
    	Vector vIds = new Vector();
    	int iCont = 0;
    	PreparedStatement stmt = null;
        ResultSet rslt = null;
		byte[] bData = null;
		int iLen;
		// Two slots, so the caller always gets an array, even when nothing is found.
		byte[][] bPrivateKeyAndPassword = new byte[2][];
		bPrivateKeyAndPassword[0] = null;
		bPrivateKeyAndPassword[1] = null;
		
		try {
			// vCSR is null because only the ids are needed here; vIds is filled in result-set
			// order.
			iCont = selectCSRPrivateKeyPassword(dbConn, hostname, null, vIds);
		} catch (Exception e) {
			if (debug) DBGECHO(strFunc + "select for " + hostname, e);
			throw e;
		}
		if (debug) DBGECHO(strFunc + "found " + iCont + " " + g_CERT_TYPE_CSRPKP + " CSRPKP for " + hostname);
		
		if(iCont > 0) try{
	        stmt = dbConn.prepareStatement(SELECT_CERT_DATA_ONTYPE_ONNUM_S);
	        // Only the first match is read, even if iCont is greater than 1.
	        int id = ((Integer)vIds.elementAt(0)).intValue();
	        
	        stmt.setInt(1, g_CERT_TYPE_CSRPKP);
	        stmt.setInt(2, id);
			if (debug) DBGECHO(strFunc + "retrieve ID-" + id);
			
			if (debug) DBGECHO(strFunc + "retrieve 1 of " + iCont + " CSRPKP");
	        rslt = stmt.executeQuery();
	        if(rslt.next()) {
	        	id = rslt.getInt(1);
	        	byte[] da = rslt.getBytes(2);
				da = DecryptBytes(da);
				InputStream is = new ByteArrayInputStream(da);
	        	// Each field is preceded by its length as a 4-byte big-endian integer, the layout
	        	// written by CombineCSRPrivateKeyPassword.
	        	byte[] bLen= new byte[4];
	        	is.read(bLen,0,4);
	        	// Masking with 0xff stops a negative byte from sign-extending. For example, bytes
	        	// 00 00 01 2C give (1<<8)+44 = 300, and a byte 0x80 contributes 128 instead of
	        	// -128.
	        	iLen = ((((bLen[0])&0xff)<<24)+(((bLen[1])&0xff)<<16)+(((bLen[2])&0xff)<<8)+((bLen[3])&0xff));
	        	bData = new byte[iLen];
	        	// The first field is the CSR; it is read only to move past it, and the next
	        	// allocation replaces bData.
	        	is.read(bData,0,iLen);
	        	is.read(bLen,0,4);
	        	iLen = ((((bLen[0])&0xff)<<24)+(((bLen[1])&0xff)<<16)+(((bLen[2])&0xff)<<8)+((bLen[3])&0xff));
	        	bData = new byte[iLen];
	        	is.read(bData,0,iLen);
	        	bPrivateKeyAndPassword[0] = bData;
	        	is.read(bLen,0,4);
	        	iLen = ((((bLen[0])&0xff)<<24)+(((bLen[1])&0xff)<<16)+(((bLen[2])&0xff)<<8)+((bLen[3])&0xff));
	        	bData = new byte[iLen];
	        	is.read(bData,0,iLen);
	        	bPrivateKeyAndPassword[1] = bData;
	            return bPrivateKeyAndPassword;
	        }
			} catch (SQLException e) {
				if (dbConn != null)
					dbConn.notifyError(e);
				if (debug) DBGECHO(strFunc,e);
				throw e;
		  	} finally {
		  		// Both closes sit in their own try, so a failure closing the statement still lets
		  		// the result set close.
		  		if(stmt != null) {
		  			try { stmt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc,e); }
		  		}
		  		if(rslt != null) {
		  			try { rslt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc,e); }
		  		}
		  	}
		
		return(bPrivateKeyAndPassword);
    }

    /**
     * Finds the password rows that match hostname, re-reads the first by id and returns its
     * password string, or null when no row matches.
     */
    public static String getPrikeyPwd(AgConnection dbConn, String hostname)
    throws Exception {
    	String strFunc = "getPrikeyPwd: ";
    	Vector vIds = new Vector();
    	int iCont = 0;
    	PreparedStatement stmt = null;
        ResultSet rslt = null;
        
		try {
			iCont = selectPrikeyPwd(dbConn, hostname, null, vIds);
		} catch (Exception e) {
			if (debug) DBGECHO(strFunc + "select for " + hostname, e);
			throw e;
		}
		if (debug) DBGECHO(strFunc + "found " + iCont + " " + g_CERT_TYPE_PRIPWD + " PRIPWD for " + hostname);
		
		if(iCont > 0) try{
	        stmt = dbConn.prepareStatement(SELECT_CERT_DATA_ONTYPE_ONNUM_S);
	        int id = ((Integer)vIds.elementAt(0)).intValue();
	        
	        stmt.setInt(1, g_CERT_TYPE_PRIPWD);
	        stmt.setInt(2, id);
			if (debug) DBGECHO(strFunc + "retrieve ID-" + id);
			
			if (debug) DBGECHO(strFunc + "retrieve 1 of " + iCont + " PRIPWD");
	        rslt = stmt.executeQuery();
	        if(rslt.next()) {
	        	id = rslt.getInt(1);
	        	byte[] da = rslt.getBytes(2);
				da = DecryptBytes(da);
				// The blob is two Java-serialized Strings, host then password, and they must be
				// read in the order putPrikeyPwd wrote them.
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(da));
				String strHost = (String)ois.readObject();
				String strPass = (String)ois.readObject();
				return(strPass);
	        }
			} catch (SQLException e) {
				if (dbConn != null)
					dbConn.notifyError(e);
				if (debug) DBGECHO(strFunc,e);
				throw e;
		  	} finally {
		  		if(stmt != null) {
		  			try { stmt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc,e); }
		  		}
		  		if(rslt != null) {
		  			try { rslt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc,e); }
		  		}
		  	}
		
		return(null);
    }

    // XOR key (placeholder values)
    static final byte[] bXOR = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * XORs byte i with key byte i % bXOR.length, repeating the key along the data, so with the
	 * 18-byte key, index 20 uses key byte 2. The output has the same length as the input, and
	 * applying the transform twice gives back the input.
	 */
	private static byte[] DecryptBytes(byte[] bData) {
		byte[] bNew = new byte[bData.length];
		for(int i = 0; i < bData.length; i++)
			bNew[i] = (byte)(bData[i] ^ bXOR[i % bXOR.length]);
		return(bNew);
	}
	/**
	 * Same operation as DecryptBytes; XOR is its own inverse, so either one undoes the other.
	 */
	private static byte[] EncryptBytes(byte[] bData) {
		byte[] bNew = new byte[bData.length];
		for(int i = 0; i < bData.length; i++)
			bNew[i] = (byte)(bData[i] ^ bXOR[i % bXOR.length]);
		return(bNew);
	}

    /**
     * Uses the same lookup as getPrivateKeyAndPassword but returns only the first length-prefixed
     * field, the CSR, or null when no row matches.
     */
    public static byte[] getCSR(AgConnection dbConn, String hostname)
    throws Exception {
    	String strFunc = "getCSR: ";
    	Vector vIds = new Vector();
    	int iCont = 0;
    	PreparedStatement stmt = null;
        ResultSet rslt = null;
		byte[] bCSR = null;
		
		try {
			iCont = selectCSRPrivateKeyPassword(dbConn, hostname, null, vIds);
		} catch (Exception e) {
			if (debug) DBGECHO(strFunc + "select for " + hostname, e);
			throw e;
		}
		if (debug) DBGECHO(strFunc + "found " + iCont + " " + g_CERT_TYPE_CSRPKP + " CSRPKP for " + hostname);
		
		if(iCont > 0) try{
	        stmt = dbConn.prepareStatement(SELECT_CERT_DATA_ONTYPE_ONNUM_S);
	        int id = ((Integer)vIds.elementAt(0)).intValue();
	        
	        stmt.setInt(1, g_CERT_TYPE_CSRPKP);
	        stmt.setInt(2, id);
			if (debug) DBGECHO(strFunc + "retrieve ID-" + id);
			
			if (debug) DBGECHO(strFunc + "retrieve 1 of " + iCont + " CSRPKP");
	        rslt = stmt.executeQuery();
	        if(rslt.next()) {
	        	id = rslt.getInt(1);
	        	byte[] da = rslt.getBytes(2);
				da = DecryptBytes(da);
				InputStream is = new ByteArrayInputStream(da);
	        	byte[] bLenCSR = new byte[4];
	        	is.read(bLenCSR,0,4);
	        	int iLenCSR = ((((bLenCSR[0])&0xff)<<24)+(((bLenCSR[1])&0xff)<<16)+(((bLenCSR[2])&0xff)<<8)+((bLenCSR[3])&0xff));
	        	bCSR = new byte[iLenCSR];
	        	is.read(bCSR,0,iLenCSR);
	        	return(bCSR);
	        }
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(strFunc,e);
			throw e;
	  	} finally {
	  		if(stmt != null) {
	  			try { stmt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc,e); }
	  		}
	  		if(rslt != null) {
	  			try { rslt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc,e); }
	  		}
	  	}
		
		return(bCSR);
    }

	/**
	 * Looks up the RSA server certificate type.
	 */
	public static SSLCertificate getServerCert(AgConnection dbConn, String hostname) throws Exception 
	{
		return buildServerCert(dbConn, hostname, g_CERT_TYPE_SERVER);
	}
	
	/**
	 * Looks up the DSA server certificate type.
	 */
	public static SSLCertificate getServerCertDSA(AgConnection dbConn, String hostname) throws Exception 
	{
		return buildServerCert(dbConn, hostname, g_CERT_TYPE_SRVDSA);
	}
	
	/**
	 * Picks the first row matching hostname whose leaf certificate passes AgX509.verify; rows that
	 * fail are reported on stdout and skipped. It returns null if no row qualifies. A self-signed
	 * leaf is returned alone. Otherwise certificateList is replaced by a chain that runs from the
	 * leaf up through stored CA certificates.
	 */
	public static SSLCertificate buildServerCert(AgConnection dbConn, String hostname, int type) throws Exception 
	{
		Vector cert = new Vector();
		SSLCertificate sslCert;
		AgX509 x509Cert;
		String func = "getServerCert: ";
		SSLCertificate srvCert;
		
		if(selectServerCert(dbConn, hostname, type, cert, null) > 0)
		{
			srvCert = null;
			for(int i=0; i<cert.size(); i++)
			{
				sslCert = (SSLCertificate)cert.elementAt(i);
				x509Cert = new AgX509((X509)sslCert.certificateList.firstElement());
				if (x509Cert.verify()) {
					srvCert = sslCert;
					break;
				}
				else {		
					System.out.println("The server certificate \"" + x509Cert.getSubjectString() + "\" with serial number " + 
						x509Cert.getSerialNumber() + " has expired or is not valid. It will be ignored.");
				}
			}
			if(srvCert == null)
				return null;
			
			// A self-signed leaf needs no issuer, so the single-element certificateList from
			// selectServerCert is returned as it is.
			if(new AgX509((X509)srvCert.certificateList.firstElement()).isSelfSigned())
			{
				if(debug) DBGECHO(func + "Server cert is Self Signed. Done");
				return srvCert;
			}

			Vector chain = new Vector();
			if(debug) DBGECHO(func + "SERVER CERT " + srvCert.certificateList.firstElement() + " to start of chain.");
			chain.addElement(srvCert.certificateList.firstElement());

			// OK, we haven't hit the primary cert in the chain, and this is not
			// self-signed, so dig one up.
			Vector caCerts = new Vector();
			// The CA list is loaded once and scanned again on every pass of the loop below.
			int caCertCount = getCACerts(dbConn, caCerts);
			X509 ccCert;
			AgX509 caCert;
			int chainIndex = 0;
			boolean addedCert;

			do {
				if(debug) DBGECHO(func + "We have " + caCertCount + " CA certs to look through.");
				addedCert = false;
				for(int i=0; i<caCertCount; i++) {
					ccCert = (X509)caCerts.elementAt(i);
					caCert = new AgX509(ccCert);
					// chainIndex moves forward inside the for loop, so the CAs that come later in
					// the same pass are compared against the newest tail.
					if(new AgX509((X509)chain.elementAt(chainIndex)).isSignedBy(caCert)) {

						if(debug) DBGECHO(func + "ADDING INTERMEDIATE" + caCert.getSubjectString());

						chain.addElement(ccCert);
						chainIndex++;
						if(caCert.isSelfSigned())
						{
							if(debug) DBGECHO(func  + "ROOT CA FOUND. We're done. " + caCert.getSubjectString());
							// Clearing addedCert before break ends the do-while too, since the
							// root ends the chain.
							addedCert = false;
							break;
						}
						addedCert = true;
					}
				}
			} while(addedCert);

			if(chain != null)
				srvCert.certificateList = chain;

			if(debug) DBGECHO(func + "Returning chain of length " + srvCert.certificateList.size());
			return srvCert;
		}
		return (null);
	}
	/**
	 * Compares names ignoring case, and lets a dotless short name match the first label of a
	 * dotted name. "host" matches "HOST.a.b" because the holder length 4 equals the hostname's dot
	 * index 4 and the first 4 characters match. "host.a" against "host.b" falls into the
	 * equal-index branch and fails. "hosts.a" against "host" fails because 4 is not 5.
	 */
	private static boolean compareServerNames(String hostname, String holder)
	{
		boolean ok = false;
		int idxHost = hostname.indexOf('.');
		int idxHold = holder.indexOf('.');
		// Also covers two dotless names, since both indexOf calls give -1, which then need full
		// equality.
		if (idxHost == idxHold)
			ok = holder.equalsIgnoreCase(hostname);
		else if(idxHold == -1 && holder.length() == idxHost)
			ok = hostname.regionMatches(true, 0, holder, 0, idxHost);
		else if(idxHost == -1 && hostname.length() == idxHold)
			ok = holder.regionMatches(true, 0, hostname, 0, idxHold);
		return(ok);
	}	
    /**
     * Scans every password row, decodes the serialized host and password, and collects the
     * password and id of each row whose host matches. Any exception, including a corrupt blob,
     * aborts the whole scan with the generic DbUtilRsrc message 4, and the original cause is
     * dropped.
     */
    private static int selectPrikeyPwd(AgConnection dbConn, 
    	String hostname, Vector vPrikeyPwd, Vector vIds)
        throws Exception
    {
        String func = "selectPrikeyPwd: ";
        PreparedStatement stmt = null;
        ResultSet rslt = null;
        
        int iCont = 0;

        try {
            stmt = dbConn.prepareStatement(SELECT_CERT_S);
            stmt.setInt(1, g_CERT_TYPE_PRIPWD);
            rslt = stmt.executeQuery();
            while(rslt.next()) {
            	int id = rslt.getInt(1);
            	byte[] da = rslt.getBytes(2);
				da = DecryptBytes(da);
				ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(da));
				String strHost = (String)ois.readObject();
				String strPass = (String)ois.readObject();
            	
	            if(strHost != null) {
	                if(debug) 
	                    DBGECHO(func + "ID-" + id + " comparing host<" + hostname + "> Password <" + strHost + ">");
	                // A null hostname means any host: the first row with a non-null stored host is
	                // taken and the scan stops.
	                if(hostname == null) {
	                    if( vPrikeyPwd != null) 
	                        vPrikeyPwd.addElement( strPass);
						if(vIds != null) vIds.addElement(new Integer(id));
						iCont++;
						break;
	                }
	                if(compareServerNames(hostname, strHost)){
						if( vPrikeyPwd != null) 
							vPrikeyPwd.addElement( strPass);
						if(vIds != null) vIds.addElement(new Integer(id));
						iCont++;
	                }
	            }
		    }
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			String msg = DbUtilRsrc.getString(4);
			if (debug) DBGECHO(func + msg);
			// The SQLException is passed to notifyError on the connection before it is replaced by
			// the plain Exception.
			throw new Exception(msg);

		} catch(Exception e) {
			String msg = DbUtilRsrc.getString(4);
			if (debug) DBGECHO(func + msg);
			throw new Exception(msg);
		} finally {
			if(rslt != null) {
				try { rslt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
		return(iCont);
	}

    /**
     * Decodes only the leading CSR field of each CSR-bundle row and matches on the CSR subject's
     * common name. A CSR that fails to parse is logged and skipped. An error while reading the
     * blob still aborts the scan through the catch blocks below.
     */
    private static int selectCSRPrivateKeyPassword(AgConnection dbConn, 
    	String hostname, Vector vCSR, Vector vIds)
        throws Exception
    {
        String func = "selectCSRPrivateKeyPassword: ";
        PreparedStatement stmt = null;
        ResultSet rslt = null;
        
        int iCont = 0;

        try {
            stmt = dbConn.prepareStatement(SELECT_CERT_S);
            stmt.setInt(1, g_CERT_TYPE_CSRPKP);
            rslt = stmt.executeQuery();
            while(rslt.next()) {
            	int id = rslt.getInt(1);
            	byte[] da = rslt.getBytes(2);
				da = DecryptBytes(da);
				InputStream is = new ByteArrayInputStream(da);
	        	byte[] bLenCSR = new byte[4];
	        	is.read(bLenCSR,0,4);
	        	int iLenCSR = ((((bLenCSR[0])&0xff)<<24)+(((bLenCSR[1])&0xff)<<16)+(((bLenCSR[2])&0xff)<<8)+((bLenCSR[3])&0xff));
	        	byte[] bCSR = new byte[iLenCSR];
	        	is.read(bCSR,0,iLenCSR);
	        	CertificateRequest csr = null;
	        	// The parse failure is caught here, per row, so one bad CSR does not stop the
	        	// other rows from being checked.
	        	try {
	        		csr = new CertificateRequest(bCSR);
	        	} catch(Exception e) {
	                if( debug) DBGECHO(func + "found screwed up CSR ID-" + id + " : " + e);
	        	}
	        	if(csr != null){
		            if( debug){ 
		                    DBGECHO(func + "ID-" + id + " comparing host<" + hostname + "> CSR <" + 
		                             csr.getSubject().getCommonName() + ">");
				}
	            if(hostname == null) {
	                if( vCSR != null) 
	                    vCSR.addElement( csr);
							if(vIds != null) vIds.addElement(new Integer(id));
							iCont++;
							break;
	            }
	            if(compareServerNames(hostname, csr.getSubject().getCommonName())){
							if( vCSR != null) 
								vCSR.addElement( csr);
							if(vIds != null) vIds.addElement(new Integer(id));
							iCont++;
	            }
	        	}
		    }
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			String msg = DbUtilRsrc.getString(4);
			if (debug) DBGECHO(func + msg);
			throw new Exception(msg);

		} catch(Exception e) {
			String msg = DbUtilRsrc.getString(4);
			if (debug) DBGECHO(func + msg);
			throw new Exception(msg);
		} finally {
			if(rslt != null) {
				try { rslt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
		return(iCont);
	}
    
	/**
	 * Fetches the stored password for hostname once, then tries to open every row of certype with
	 * it as a ServerCertificateInfo; rows that fail are skipped. Matches are found by the
	 * certificate holder name. certs receives the SSLCertificate objects for buildServerCert, and
	 * ctids receives the ids for delServerCertificate.
	 */
	static private int selectServerCert(AgConnection dbConn, 
                                        String             hostname,
                                        int                certype,
                                        Vector             certs,
                                        Vector             ctids) 
        throws Exception {
        String func = "selectServerCert: ";
        PreparedStatement stmt = null;
        ResultSet rslt = null;
        
        int cnt = 0;
        
        try {
            InputStream is;
            
			// If no password row matches, strPass is null and is passed on as null to every row's
			// decode.
			String strPass = getPrikeyPwd(dbConn, hostname);
            stmt = dbConn.prepareStatement(SELECT_CERT_S);
            stmt.setInt(1, certype);
            rslt = stmt.executeQuery();
            while(rslt.next()) {
            	int id = rslt.getInt(1);
            	// Server certificate blobs are used as stored, with no XOR step, unlike the CSR
            	// and password rows.
            	byte[] da = rslt.getBytes(2);
                is = new ByteArrayInputStream(da);
                
                ServerCertificateInfo sc = null;
                SSLCertificate          cert = null;
                try {
                    sc = new ServerCertificateInfo(is, strPass);
                    cert = new SSLCertificate();
                    // Only the leaf certificate goes into certificateList here; buildServerCert
                    // extends it into a chain.
                    cert.certificateList.addElement(sc.getCertificate());
                    cert.privateKey = sc.getPrivateKey();
                } catch(Exception e) {
                    if( debug) DBGECHO(func + "found screwed up cert ID-" + id + " : " + e);
                    if (debug) e.printStackTrace();
                }
                if(cert != null){
                    if( debug){ 
                        DBGECHO(func + "ID-" + id + " comparing host<" + hostname + "> cert<" + 
                                 sc.getCertificate().getHolder().getName() + ">");
                    }
                    if(hostname == null) {
                        if( certs != null) certs.addElement( cert );
                        if(ctids != null) ctids.addElement(new Integer(id));
                        cnt++;
                        break;
                    }
                    if(compareServerNames(hostname, sc.getCertificate().getHolder().getName())){
                        if( certs != null) certs.addElement( cert );
                        if(ctids != null) ctids.addElement(new Integer(id));
                        cnt++;
                    }
                }
		    }
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			String msg = DbUtilRsrc.getString(4);
			if (debug) DBGECHO(func + msg);
			throw new Exception(msg);

		} catch(Exception e) {
			String msg = DbUtilRsrc.getString(4);
			if (debug) DBGECHO(func + msg);
			throw new Exception(msg);
		} finally {
			if(rslt != null) {
				try { rslt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
		return cnt;
	}

	/**
	 * Appends every CA row that parses as an X509 to vect and returns how many it added.
	 */
	public static int getCACerts(AgConnection dbConn, Vector vect)
    {
    	return(getCACertsI(dbConn, vect, null));
    }
    /**
     * An id is added only after its certificate parses, so index i in cert and in ids refers to
     * the same row; removeDuplicatesCA relies on this. A SQL failure is rethrown unchecked as
     * RuntimeException.
     */
    static private int getCACertsI(AgConnection dbConn, Vector cert, Vector ids)
    {
        String func = "getCACerts: ";
        int ccnt = 0;
        PreparedStatement stmt = null;
        ResultSet rslt = null;

        try
			{
            InputStream is;

			stmt = dbConn.prepareStatement(SELECT_CERT_S);
			stmt.setInt(1, g_CERT_TYPE_CA);
            rslt = stmt.executeQuery();
	        while(rslt.next()) {
            	int id = rslt.getInt(1);
            	byte[] da = rslt.getBytes(2);
                is = new ByteArrayInputStream(da);
                try {
			X509 x509 = new X509(is);
                    cert.addElement(x509);
					if (ids != null) ids.addElement(new Integer(id));
					ccnt++;
                }
                catch (Exception e) {
                    if( debug) DBGECHO(func, e);
                }
		    }
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(func, e);
			throw new RuntimeException(e);

		} finally {
			if(rslt != null) {
				try { rslt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
		return(ccnt);
	}

	
	/**
	 * Adds one AgMetaData child to root for each readable row of the type, with Id,
	 * CertificateType and Name (a 19-string array). Matching rows are appended at once; the others
	 * are held in certVector and appended after the loop, so matches come first. A SQLException is
	 * rethrown; any other exception ends the scan quietly and keeps the children already added.
	 */
	public static void getCertInfo(AgConnection dbConn, int type, AgMetaData root, String hostname) 
		throws SQLException 
	{
	    
		String func = "getCertInfo: ";
	    AgMetaData chld = null;
	    PreparedStatement stmt = null;
		ResultSet rslt = null;
		
		Vector certVector = new Vector();
		boolean ifMatch = true;
		
        try
        {
        	stmt = dbConn.prepareStatement(SELECT_CERT_INFO_S);
        	stmt.setInt(1, type);
        	rslt = stmt.executeQuery();
            while(rslt.next())
            {
				int certNum = rslt.getInt(1);
            	byte[] certData = rslt.getBytes(2);
            	
            	// Layout: 0 fingerprint in hex, 1–2 start and expiry dates, 3–9 holder country,
            	// state, locality, organization, unit, name and email, 10–16 the same issuer
            	// fields, 17 PEM text, 18 the "true"/"false" match flag.
            	String[] strs = new String[19];
            	String sType = null;
            	X509 x509;
            	AgX509 agX509;
				try {
					if(type == g_CERT_TYPE_CA) {
						// CA rows are always flagged false, so for CA queries every child is
						// appended in the final loop.
						ifMatch = false;
						sType = "CA_Certificate";
						x509 = new X509(new ByteArrayInputStream(certData));
					} 
					else {
						// Only the certificate is extracted from the server blob, so no password
						// lookup is needed to list it.
						x509 = ServerCertificateInfo.getX509withoutPwd(new ByteArrayInputStream(certData));
						String certAlg = x509.getPublicKey().getAlgorithm();

						// If this cert is not one of requested type, skip
						if(certAlg.equals("RSA")) {
							if(type == g_CERT_TYPE_SRVDSA) 
								continue;
							sType = "Server_Certificate_RSA";
						}
						else {
							if(type == g_CERT_TYPE_SERVER)
								continue;
							sType = "Server_Certificate_DSA";
						}

						// Reset on every row because ifMatch carries over from the previous
						// iteration.
						ifMatch = true;						
						if(hostname != null && !compareServerNames(hostname, x509.getHolder().getName())) 
							ifMatch = false;
					}
					agX509 = new AgX509(x509);
				}
				catch(Exception e) {
					continue;
				}
                
                
                strs[0] = Utils.toHexString(x509.getFingerprint());
                strs[1] = agX509.getStartDate();
                strs[2] = agX509.getExpDate();
                X500Name x500Name = (X500Name)x509.getHolder();
                strs[3] = x500Name.getCountryName();
                strs[4] = x500Name.getStateName();
                strs[5] = x500Name.getLocalityName();
                strs[6] = x500Name.getOrganizationName();
                strs[7] = x500Name.getOrgUnitName();
                strs[8] = x500Name.getName();
                strs[9] = x500Name.getEmail();
		    	x500Name = x509.getIssuer();
		    	strs[10] = x500Name.getCountryName();
     			strs[11] = x500Name.getStateName();
     			strs[12] = x500Name.getLocalityName();
     			strs[13] = x500Name.getOrganizationName();
     			strs[14] = x500Name.getOrgUnitName();
     			strs[15] = x500Name.getName();
     			strs[16] = x500Name.getEmail();
                strs[17] = "-----BEGIN CERTIFICATE-----\n"
                + Utils.toBase64(x509.getEncoded())
                + "-----END CERTIFICATE-----\n";
                
                if(ifMatch)
                	strs [18] = "true";
                else
                	strs[18] = "false";
                
                // Fields the certificate lacks become empty strings, so no slot is null.
                for(int i=0; i<19; i++)
                {
                	if(strs[i] == null)
                		strs[i] = "";
                }
                
                chld = new AgMetaData();
                chld.setProperty("Id", 
                	new Integer(certNum));
                chld.setProperty("CertificateType", sType);
                chld.setProperty("Name", strs);
                if(ifMatch)
                	root.appendTail(chld);
                else
                	certVector.add(chld);
            }
            
            // This runs after the loop, which keeps the non-matching entries after the matching
            // ones in root.
            Object[] certs = certVector.toArray();
            if(certs != null)
            {
            	for(int i=0; i<certs.length; i++)
            	{
            		root.appendTail((AgMetaData)certs[i]);
            	}
           	}
			
        } catch(SQLException e) {
            if (dbConn != null)
            	dbConn.notifyError(e);
            if (debug) DBGECHO(func, e);
            throw e;
        } catch(Exception e) {
            if (debug) DBGECHO(func, e);
        } finally {
        	if(rslt != null)
        	{
        		try{ rslt.close(); } catch(Exception e) { if(debug) DBGECHO(func, e);}
        	}
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
	}
	
	/**
	 * The resulting order in root is RSA matches, RSA others, DSA matches, then DSA others.
	 */
	public static void getServerCertInfo(AgConnection dbConn, AgMetaData root, String hostname) throws SQLException {
		getCertInfo(dbConn, g_CERT_TYPE_SERVER, root, hostname);
		getCertInfo(dbConn, g_CERT_TYPE_SRVDSA, root, hostname);
	}
	
	/**
	 * With a null hostname, every CA child is flagged "false".
	 */
	public static void getCACertInfo(AgConnection dbConn, AgMetaData root)
		throws SQLException {
		getCertInfo(dbConn, g_CERT_TYPE_CA, root, null);
	}
		
	/**
	 * Parses the first PUBKEY row in result order as an RSA public key. It returns null when there
	 * is no row, or when a SQL error occurs, which is logged instead of thrown.
	 */
	static public PublicKey getLicPubKey( AgConnection dbConn, String hostname)
            throws Exception
    {
        String func = "getLicPubKey: ";
        PublicKey        key = null;
        PreparedStatement stmt = null;
        ResultSet rslt = null;
        byte[] data = null;
        
        try {
            stmt = dbConn.prepareStatement(SELECT_CERT_S);
            stmt.setInt(1, g_CERT_TYPE_PUBKEY);
            rslt = stmt.executeQuery();
            if(rslt.next()) {
            	rslt.getInt(1);
            	data = rslt.getBytes(2);
                key = new RSAPublicKey(data);
            }
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(func, e);

		} finally {
			if(rslt != null) {
				try { rslt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
        return(key);
    }

	/**
	 * Parses each DER array as an X509 and writes them, in input order, as one ASN.1 SEQUENCE.
	 */
	public static byte[]
	wrapCertChain(byte[][] certChain)    throws IOException {
		Vector x509Chain = new Vector();

		int count = certChain.length;
		for(int i=0; i<count; i++)
		{
			x509Chain.add(new X509(certChain[i]));
		}

		ASN1Sequence asn1 = new ASN1Sequence(x509Chain);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		asn1.output(bos);
		return  bos.toByteArray();
	}
	
	/**
	 * Elements must already be X509 objects; any other element fails the cast.
	 */
	public static byte[]
	wrapCertChain(Vector certChain)    throws IOException {
		Vector x509Chain = new Vector();

		int count = certChain.size();
		for(int i=0; i<count; i++)
		{
			x509Chain.add((X509)certChain.get(i));
		}
		ASN1Sequence asn1 = new ASN1Sequence(x509Chain);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		asn1.output(bos);
		return  bos.toByteArray();
	}

	/**
	 * Wraps one certificate in a single-element ASN.1 SEQUENCE.
	 */
	public static byte[]
	wrapCert(byte[] cert)    throws IOException {
		X509 x509Cert = new X509(cert);
		ASN1Sequence asn1 = new ASN1Sequence(x509Cert);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		asn1.output(bos);
		return  bos.toByteArray();
	}
	
	// Not implemented; always returns null.
	public static byte[]
	unwrapCertChain(    byte[] wrappedCertChain) {
		return (null);
	}

	/**
	 * Any failure parsing the blob becomes an Exception with DbUtilRsrc message 3. A key longer
	 * than AgCrypto.maxRSAKeySize() is rejected with message 6 naming both sizes: for example 4096
	 * against 2048 fails, and equal sizes pass. The method never returns false.
	 */
	static public boolean
	validateServerCert(    byte[] data) throws Exception
	{
		int				ksize = 0;
		int				ssize = 0;
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			ServerCertificateInfo sc = new ServerCertificateInfo(is);
			is.close();
			ksize = sc.getKeyBitLength();
			ssize = AgCrypto.maxRSAKeySize();
		}
		catch (Throwable T) {
			String msg = DbUtilRsrc.getString(3);
			throw new Exception(msg);
		}
		if(ksize > ssize) {
			String msg = DbUtilRsrc.getIC().buildMessage(6,
								Integer.toString(ksize), Integer.toString(ssize));
			throw new Exception(msg);
		}
		return(true);
	}

	/**
	 * Packs the CSR, key and password, XOR-encodes them, deletes the existing bundles that match
	 * hostname, then inserts the new one, so normally one bundle remains per host. The result
	 * comes from putCertificate.
	 */
	static public boolean
	putCSRPrivateKeyPassword(AgConnection dbConn, byte[] bCSR, byte[] bPKCS8, byte[] bPass,
									AgMetaData tabmeta, String hostname)
	{
		byte[] bData = CombineCSRPrivateKeyPassword(bCSR, bPKCS8, bPass);
		bData = EncryptBytes(bData);
		delCSRPrivateKeyPassword(dbConn, hostname);
		return(putCertificate(dbConn, bData, g_CERT_TYPE_CSRPKP, tabmeta));
	}
	/**
	 * Output layout: [len1][b1][len2][b2][len3][b3], with each len a 4-byte big-endian int, so the
	 * size is the sum of the lengths plus 12.
	 */
	static private byte[] CombineCSRPrivateKeyPassword(byte[] b1, byte[] b2, byte[] b3) {
		byte[]	  bOut = new byte[b1.length + b2.length + b3.length + 12];
		int iPtr = 0;
		int i, iVal;
		
		iVal = b1.length;
		// Example with a length of 300: >>>24 and >>>16 give 0, >>>8 gives 0x01, and subtracting
		// 256 leaves 44, written as 0x2C; the bytes are 00 00 01 2C.
		bOut[iPtr++] = (byte)(iVal>>>24);
		// Removes the byte just written, so the next shift reads only the next lower byte.
		iVal -= ((iVal>>>24)<<24);
		bOut[iPtr++] = (byte)(iVal>>>16);
		iVal -= ((iVal>>>16)<<16);
		bOut[iPtr++] = (byte)(iVal>>>8);
		iVal -= ((iVal>>>8)<<8);
		bOut[iPtr++] = (byte)iVal;
		for(i=0; i<b1.length; i++) bOut[iPtr++] = b1[i];
		
		iVal = b2.length;
		bOut[iPtr++] = (byte)(iVal>>>24);
		iVal -= ((iVal>>>24)<<24);
		bOut[iPtr++] = (byte)(iVal>>>16);
		iVal -= ((iVal>>>16)<<16);
		bOut[iPtr++] = (byte)(iVal>>>8);
		iVal -= ((iVal>>>8)<<8);
		bOut[iPtr++] = (byte)iVal;
		for(i=0; i<b2.length; i++) bOut[iPtr++] = b2[i];
		
		iVal = b3.length;
		bOut[iPtr++] = (byte)(iVal>>>24);
		iVal -= ((iVal>>>24)<<24);
		bOut[iPtr++] = (byte)(iVal>>>16);
		iVal -= ((iVal>>>16)<<16);
		bOut[iPtr++] = (byte)(iVal>>>8);
		iVal -= ((iVal>>>8)<<8);
		bOut[iPtr++] = (byte)iVal;
		for(i=0; i<b3.length; i++) bOut[iPtr++] = b3[i];
		
		return(bOut);
	}

	/**
	 * Type-1 records must pass key and certificate checks and carry a password. The password is
	 * stripped from the blob and stored in its own row. Type-2 records are checked and stored as
	 * given. Any other type, or any parse failure, returns false. Steps that already deleted or
	 * stored rows are not undone when a later step fails.
	 */
	static public boolean
	putServerCert(    AgConnection	dbConn,
							  byte[]		data,
							  AgMetaData	tabmeta,
							  String		hostname) {
		ByteArrayInputStream		is = null;
		ServerCertificateInfo		sc = null;
		String password = null;
		int certype=g_CERT_TYPE_SERVER;
		
		try {
			is = new ByteArrayInputStream(data);
			sc = new ServerCertificateInfo(is);
			
			switch (sc.getCertType())  {
				case 1:
					if(!sc.verifyKeys() || !sc.verifyCertificate()) 
						return(false);
					password = sc.getPassword();
					if(password == null) 
						return(false);
					// Re-serializes the record without its password, so the stored server blob and
					// the password row are kept apart.
					sc.setPassword(null);  // set it null before storing
					data = sc.getBytes();
					certype=g_CERT_TYPE_SERVER;
					break;
				case 2:
					if(!sc.verifyKeys() || !sc.verifyCertificate()) 
						return(false);
					certype=g_CERT_TYPE_SRVDSA;
					break;
				default:
					return(false);
			}
			// The certificate's own hostname replaces the argument and is used for every delete
			// and insert below.
			hostname = sc.getCertHostname();

		} catch (Exception e) {
			return(false);
		}

		// This must run before putPrikeyPwd: selectServerCert opens the old rows with the password
		// stored now, and after a swap they could fail to decode, go unmatched and stay in the
		// table.
		if(!delServerCertificate(dbConn, hostname, certype))
			return(false);

		if(sc != null && sc.getCertType()==1) {
			try {
				putPrikeyPwd(dbConn, hostname, password, tabmeta);
			} catch(Exception e) {
				return(false);
			}
		}

		return(putCertificate(dbConn, data, certype, tabmeta));
	}
	
	/**
	 * Serializes host then password, in the order selectPrikeyPwd reads them, XOR-encodes the
	 * bytes, removes the old rows for the host and inserts. Any failure becomes an Exception with
	 * a fixed message, and the cause is dropped.
	 */
	static public boolean
	putPrikeyPwd(    AgConnection	dbConn,
							  String		strHost,
							  String		strPass,
							  AgMetaData	tabmeta) throws Exception
	{
		try {
			ByteArrayOutputStream ios = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(ios);
			oos.writeObject(strHost);
			oos.writeObject(strPass);
			oos.flush();
			byte[] bData = EncryptBytes(ios.toByteArray());
			delPrikeyPwd(dbConn, strHost);
			return(putCertificate(dbConn, bData, g_CERT_TYPE_PRIPWD, tabmeta));
		} catch(Exception e) {
			String msg = "Storing privatekey password";
			throw new Exception(msg);
		}
	}
	
	/**
	 * Parses the blob only to reject an unreadable certificate (DbUtilRsrc message 5). It then
	 * deletes the CAs with the same subject, so a reissued CA replaces the older one.
	 */
	static public boolean
	putCACert(AgConnection	dbConn, byte[] data,
										 AgMetaData	tabmeta) throws Exception {
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			new X509(is);
			is.close();
		}
		catch (Exception e) {
			String msg = DbUtilRsrc.getString(5);
			throw new Exception(msg);
		}
		removeDuplicatesCA(dbConn, data);
		return(putCertificate(dbConn, data, g_CERT_TYPE_CA, tabmeta));
	}

	/**
	 * Deletes each stored CA whose subject string equals the new certificate's subject. Failures
	 * are only logged, so putCACert still inserts.
	 */
	private static void
	removeDuplicatesCA(    AgConnection dbConn, byte[] data) {
		String				     func = "removeDuplicatesCA: ";
		try {
			InputStream        is = new ByteArrayInputStream(data);
			X509 cert = new X509(is);
            AgX509 agct = new AgX509(cert);
            String name = agct.getSubjectString();
            
            Vector ids = new Vector();
            Vector cas = new Vector();
			int cnt = getCACertsI(dbConn, cas, ids);
			// Remove all CAs with the same subject
            if(debug) DBGECHO(func + "Remove duplicates for " + name);
            for(int i=0; i<cnt; i++) {
				cert = (X509)cas.elementAt(i);
                agct = new AgX509(cert);
                if(agct.getSubjectString().equals(name)) {
					int id = ((Integer)ids.elementAt(i)).intValue();
					if(debug) DBGECHO(func + "Remove duplicate " + id);
					delCertificate(dbConn, s_DELETE_CERT_C + id);
                }
            }
		}
		catch(Exception e) {
			if(debug) DBGECHO(func + "Failed to remove " + e);
		}
		return;
	}
	/**
	 * Builds the INSERT through PvDatabase.generateInsert with tabmeta, then binds the type and
	 * streams the blob with its exact length. Any exception is logged, and the result stays false.
	 */
	static private boolean
	putCertificate(    AgConnection	dbConn,
							 byte[]			data,
							 int			type,
							 AgMetaData	tabmeta) {
		String			func = "putCertificate: ";
		boolean 	res = false;
		String			inStr = null;
		PreparedStatement dbstmt = null;

		try {
			inStr = PvDatabase.generateInsert(dbConn, s_INSERT_COLS, s_INSERT_VALS, tabmeta);
			if (debug) DBGECHO(func + inStr);
			dbstmt = dbConn.prepareStatement(inStr);
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				dbstmt.setInt(1, type);
				dbstmt.setBinaryStream(2, is, data.length);

				// since we got here, return true.
				res = (1==dbstmt.executeUpdate());
				res = true;
				is.close();
			} finally {
				// The inner finally closes the statement even when binding or the update throws.
				dbstmt.close();
			}
		} catch (Exception e) {
			if (debug) DBGECHO(func, e);
		}

		return (res);
	}
	
	/**
	 * Removes every PUBKEY row first, whatever host they belong to, then inserts; it returns true
	 * only if exactly one row was inserted.
	 */
	static public boolean
	putLicPubKey(    AgConnection	dbConn,
							  byte[]		data,
							  AgMetaData	tabmeta,
							  String		hostname)
	{
		delLicPubKey(dbConn, hostname);
		
		String			func = "putLicPubKey: ";
		boolean 	res = false;
		String			inStr = null;
		PreparedStatement dbstmt = null;

		try {
			inStr = PvDatabase.generateInsert(dbConn, s_INSERT_COLS, s_INSERT_VALS, tabmeta);
			if (debug) DBGECHO(func + inStr);
			dbstmt = dbConn.prepareStatement(inStr);
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				dbstmt.setInt(1, g_CERT_TYPE_PUBKEY);
				dbstmt.setBinaryStream(2, is, data.length);

				res = (1==dbstmt.executeUpdate());
				is.close();
			} finally {
				dbstmt.close();
			}
		} catch (Exception e) {
			if (debug) DBGECHO(func, e);
		}

		return (res);
	}

	/**
	 * Removes the RSA server certificates matching hostname.
	 */
	public static boolean
	delServerCert(    AgConnection dbConn, String hostname) {
		return(delServerCertificate(dbConn, hostname, g_CERT_TYPE_SERVER));
	}
	
	/**
	 * Removes the DSA server certificates matching hostname.
	 */
	public static boolean
	delServerCertDSA(    AgConnection dbConn, String hostname) {
		return(delServerCertificate(dbConn, hostname, g_CERT_TYPE_SRVDSA));
	}
	
	/**
	 * The number becomes part of the SQL text; the result is true only when exactly one row is
	 * deleted.
	 */
	public static boolean
	delCACert(    AgConnection	dbConn, int certNum) {

		return(delCertificate(dbConn, s_DELETE_CERT_C + certNum));
	}
	
	/**
	 * Deletes all PUBKEY rows, so the result is false both when none existed and when several did.
	 */
	public static boolean
	delLicPubKey(    AgConnection dbConn, String hostname) {

		return(delCertificate(dbConn, s_DELETE_PUBKEY));
	}

	/**
	 * Collects the matching ids, then deletes each with one reused statement. It returns false
	 * only when the select fails; SQL errors during deletion are logged and true is still
	 * returned.
	 */
	static private boolean
	delPrikeyPwd(    AgConnection dbConn, String hostname) {
		String		strFunc = "delPrikeyPwd: ";
    	Vector vIds = new Vector();
    	int iCont = 0;
    	PreparedStatement stmt = null;
        
		try {
			iCont = selectPrikeyPwd(dbConn, hostname, null, vIds);
		} catch (Exception e) {
			if (debug) DBGECHO(strFunc + "select for " + hostname, e);
			return(false);
		}
		if (debug) DBGECHO(strFunc + "found " + iCont + " " + g_CERT_TYPE_PRIPWD + " PRIPWD for " + hostname);
		
		if(iCont > 0) try {
	        stmt = dbConn.prepareStatement(s_DELETE_CERT_S);
		    int iNumDel = 0;
			for(int i=0; i<iCont; i++) {
		        int id = ((Integer)vIds.elementAt(i)).intValue();
		        stmt.setInt(1, g_CERT_TYPE_PRIPWD);
		        stmt.setInt(2, id);
				if (debug) DBGECHO(strFunc + "remove ID-" + id);
				iNumDel += stmt.executeUpdate();
			}
			if (debug) DBGECHO(strFunc + "removed " + iNumDel + " of " + iCont + " PRIPWD");
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(strFunc, e);
	  	} finally {
	  		if(stmt != null) {
	  			try { stmt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc, e); }
	  		}
	  	}
		return(true);
	}
	/**
	 * Works like delPrikeyPwd, matching CSR bundles by their CSR common name.
	 */
	static private boolean
	delCSRPrivateKeyPassword(    AgConnection dbConn, String hostname) {
		String		strFunc = "delCSRPrivateKeyPassword: ";
    	Vector vIds = new Vector();
    	int iCont = 0;
    	PreparedStatement stmt = null;
        
		try {
			iCont = selectCSRPrivateKeyPassword(dbConn, hostname, null, vIds);
		} catch (Exception e) {
			if (debug) DBGECHO(strFunc + "select for " + hostname, e);
			return(false);
		}
		if (debug) DBGECHO(strFunc + "found " + iCont + " " + g_CERT_TYPE_CSRPKP + " CSRPKP for " + hostname);
		
		if(iCont > 0) try {
	        stmt = dbConn.prepareStatement(s_DELETE_CERT_S);
		    int iNumDel = 0;
			for(int i=0; i<iCont; i++) {
		        int id = ((Integer)vIds.elementAt(i)).intValue();
		        stmt.setInt(1, g_CERT_TYPE_CSRPKP);
		        stmt.setInt(2, id);
				if (debug) DBGECHO(strFunc + "remove ID-" + id);
				iNumDel += stmt.executeUpdate();
			}
			if (debug) DBGECHO(strFunc + "removed " + iNumDel + " of " + iCont + " CSRPKP");
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(strFunc, e);
	  	} finally {
	  		if(stmt != null) {
	  			try { stmt.close(); } catch(Exception e) { if (debug) DBGECHO(strFunc, e); }
	  		}
	  	}
		return(true);
	}
	/**
	 * Deletes the rows of the type that selectServerCert matches for hostname. It returns false if
	 * the select or any delete fails, and true when nothing matched.
	 */
	static private boolean
	delServerCertificate(    AgConnection dbConn, String hostname, int type) {
        String func = "delServerCertificate: ";
        Vector cIds = new Vector();
        int				cnt = 0;
        PreparedStatement stmt = null;

		try {
			cnt = selectServerCert(dbConn, hostname, type, null, cIds);
		} catch (Exception e) {
			if (debug) DBGECHO(func + "select for " + hostname, e);
			return(false);
		}
		if (debug) DBGECHO(func + "found " + cnt + " " + type + " certificates for " + hostname);
		
		if(cnt > 0) try {
			stmt = dbConn.prepareStatement(s_DELETE_CERT_S);
			int nrmv = 0;
			for(int i=0; i<cnt; i++) {
		        int id = ((Integer)cIds.elementAt(i)).intValue();
				stmt.setInt(1, type);
				stmt.setInt(2, id);
				if (debug) DBGECHO(func + "remove ID-" + id);
				nrmv += stmt.executeUpdate();
			}
			if (debug) DBGECHO(func + "removed " + nrmv + " of " + cnt + " ServerCertificates");
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(func,e);
			return(false);

		} finally {
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
		return(true);
	}
	/**
	 * Runs a complete SQL string and reports true only when exactly one row was affected.
	 */
	static private boolean
	delCertificate(    AgConnection dbConn, String sqlStr) {
		String		func = "delCertificate: ";
		boolean 	res = false;
		Statement   stmt = null;

		try {
			if (debug) DBGECHO(func + sqlStr);
			stmt = dbConn.createStatement();
			res = (1==stmt.executeUpdate(sqlStr));
		} catch (SQLException e) {
			if (dbConn != null)
				dbConn.notifyError(e);
			if (debug) DBGECHO(func,e);
		} finally {
			if(stmt != null) {
				try { stmt.close(); } catch (Exception e) { if (debug) DBGECHO(func, e); }
			}
		}
		return(res);
	}

	/**
	 * Reads up to 1000 bytes, and while the buffer comes back full, grows it by 100 and reads into
	 * the new space, then trims it to the bytes read. Example with a 1050-byte stream: the first
	 * read gives 1000, the buffer grows to 1100, the next read gives 50, so len is 1050, the loop
	 * ends and the result has 1050 bytes.
	 */
	private static byte[] readBytes(InputStream is) throws IOException
    {
        int len = -1;
        byte[] b = new byte[1000];

        len = is.read(b);
        while(len>= b.length) {
           int  i = len;
            byte[] t = new byte[i + 100];
            System.arraycopy(b, 0, t, 0, i);
            b = t;
            int n = is.read(b, i, 100);
            if(n <= 0)
                break;
            len = i + n;
        }
        if(len < b.length) {
            byte[] t = new byte[len];
            System.arraycopy(b, 0, t, 0, len);
            b = t;
        }
        return b;
    }

    /**
     * Logs without an exception.
     */
    private static void
	DBGECHO(	String			s) {
		DBGECHO( s, null);
	}
	/**
	 * Prints to stdout with a "<----->CertHelper." prefix, and adds the stack trace when an
	 * exception is given; it prints nothing unless debug is set.
	 */
	private static void
	DBGECHO(	String			s,
						   Exception	e) {
				if(debug){
			if (e == null)
						System.out.println("<----->CertHelper." + s);
			else{
						System.out.println("<----->CertHelper." + s + e);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True when the system property sssw.dbg.cert is set to any value; it is read once, when the
	 * class is initialized.
	 */
	public static boolean debug =
    	System.getProperty("sssw.dbg.cert") != null ?
        true : false;
	
}
