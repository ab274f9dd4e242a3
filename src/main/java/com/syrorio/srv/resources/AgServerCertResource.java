package com.syrorio.srv.resources;

import com.phaos.SSL.SSLCertificate;
import com.phaos.cert.KeyPairPKCS12;
import com.phaos.cert.X509;
import com.phaos.crypto.DSARandomBitsSource;
import com.phaos.crypto.PBEAlgorithmIdentifier;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.SpinnerEntropySource;
import com.phaos.utils.Utils;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.shr.http.HttpFactory;
import com.syrorio.shr.mime.MimeType;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.DBDatabase;
import com.syrorio.srv.ambry.DBXception;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.dbutil.CertificateHelper;
import com.syrorio.srv.forms.AgoURLDecoder;
import com.syrorio.srv.forms.ParameterHolder;
import com.syrorio.srv.http.ClientException;
import com.syrorio.srv.http.HTTPException;
import com.syrorio.srv.http.Reply;
import com.syrorio.srv.http.Request;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.tools.csr.AgCERT;
import com.syrorio.tools.csr.AgCSR;
import com.syrorio.tools.csr.Randomness;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
* The server certificate object.<p>
*
* This class is based on the AgFileResource base class.
* It exposes the server certificate stored in the database and allows
* certificate requests, private keys and certificates to be generated,
* imported, exported and deleted.
*/
public class AgServerCertResource extends AgFileResource {
	//
	// values for maximum key sizes
	//
	static final int MAX_RSA_KEY_SIZE = AgCrypto.maxRSAKeySize();
	/**
	 * The DSA key size is capped at 1024 and never exceeds the RSA cap. For example, an RSA cap of
	 * 512 gives a DSA cap of 512.
	 */
	static final int MAX_DSA_KEY_SIZE = Math.min(MAX_RSA_KEY_SIZE, 1024);
	//
	// Messages for exceptions
	//
	static final String s_IOEXCEPT	= "An I/O error occurred while accessing Server Certificate.";
	static final String s_SQLEXCEPT	= "A database error occurred while accessing Server Certificate.";
	//
	static final Integer g_CertTypeSrv = new Integer(1);
	static final Integer g_CertNumbSrv = new Integer(0);

	static String   str_allow[]={ "GET", "PUT", "DELETE" };
/**
* Registers the HTTP methods allowed on this resource.
*/
static { 	_allowed = HttpFactory.makeStringList(str_allow);

			Attribute attr=null;

	Class cls=null;

	try {
			cls = Class.forName("com.syrorio.srv.resources.AgServerCertResource");
	}
	catch( Exception x ){ x.printStackTrace(); System.exit(0); }
}
/**
* Initializes the object after construction with default values for the attributes.<p>
*
* The object is also declared as a PUTable.
*
* @param values the default initial property values
*/
public void initialize(Object[] values) {

	super.initialize(values);

	// The resource is marked PUTable so that PUT requests are accepted.
	setBoolean(ATTR_PUTABLE, true);

}
/**
* HTTP GET method handler.<p>
*
* Only served on the admin port; the reply is sent as plain text.
*
* @param req the incoming client/server request
* @return the outgoing response message
* @exception HTTPException thrown if any HTTP violations
*/
public Reply get(Request req) throws HTTPException {

	// The admin-port check runs before any content is read.
	checkAdminPort(req);

	Reply rep = super.get(req);

	rep.setContentType(MimeType.TEXT_PLAIN);

	return rep;
}

/**
* HTTP PUT method handler.<p>
*
* Requires edit rights on the admin resource.
*
* @param req the incoming client/server request
* @return the outgoing response message
* @exception HTTPException thrown if there is a HTTP protocol violation
* @exception ClientException thrown if there is a client protocol violation
*/
public synchronized Reply put( Request req ) throws HTTPException, ClientException {

	AgAdminResource.getAdminResource().checkSecurityHttp(req, 2);

	return put(req, false);
}
/**
* HTTP POST method handler.<p>
*
* POST is like PUT, but assumes it is handling a webform response.
*
* The following formvars are supported:<br>
*
* <dl>
*   <dt>action= <dd> Values: new, delete
*
* </dl>
*
* @param req the incoming client/server request
*
* @return the outgoing response message
*
* @exception HTTPException thrown if there is a HTTP protocol violation
* @exception ClientException thrown if there is a client protocol violation
*/
public synchronized Reply post( Request req ) throws HTTPException, ClientException {

checkAdminPort(req);

	String actStr=null;
	String queryStr = req.getQueryString();

	// throwHTTPExcept always throws, so a null query never reaches the decoder.
	if ( queryStr == null )
		throwHTTPExcept(req, 400, "Query string missing", null);

	AgoURLDecoder d = new AgoURLDecoder(new StringBufferInputStream(queryStr));

	try {	d.parse();
	}
	catch( Exception e ){
		throwHTTPExcept(req, 400, "URL parameter parse error", "Decoder raised exception: "+e);
	}

	if ( null == (actStr=d.getValue("action")) )
		throwHTTPExcept(req, 400, "Missing action field in query string", null);

	// put(req) performs its own edit-rights check before storing.
	if ( actStr.equals("new") ) {
		req.setContentType(MimeType.TEXT_PLAIN);

		return put(req);
	}
	else if ( actStr.equals("delete") ) {
		// deleteCert checks the rights itself, so a failed check throws before the success reply
		// is built.
		deleteCert(req);

		Reply rep = req.makeReply(200);
		rep.setLocation(getURL());

		rep.setContent("<p>Certificate was successfully deleted");

		return rep;
	}
	else
		throwHTTPExcept(req, 400, "Invalid action "+actStr+" in query string", null);

	// This is never reached, because throwHTTPExcept always throws. The return is still needed
	// because the compiler cannot know that.
	return null;
}
/**
* Generates an XML representation of the state of the resource.<p>
*
* With an "action" query parameter the CSR, the PKCS12 certificate or
* the PKCS8 private key of the given host is exported.
*
* @param ap session object
* @param query the query parameters
* @return file contents
* @exception AgCertLicException if it occurs
*/
public synchronized InputStream getContent(AgiSession ap, Hashtable query)  throws AgCertLicException {
	InputStream		inp=null;
	// Without an action, the plain certificate information is returned. That path checks access
	// itself.
	if( null == query || null == query.get("action") )
		return getContent(ap);
	try {
		// Access is checked before any database connection is taken. Exporting key material needs
		// the same rights as modification.
		String strAct = (query.get("action")).toString();
		AgAdminResource.getAdminResource().checkAccess( (0 == strAct.compareTo("cert") || 0 == strAct.compareTo("pri")) ? 2 : 1 );
	} catch (IOException e) {
		throw new AgCertLicException(s_IOEXCEPT, 500, e.getMessage(), e);
	} catch (SQLException e) {
		throw new AgCertLicException(s_SQLEXCEPT, 500, e.getMessage(), e);
	} catch (AccessRightsViolation arv) {
		throw new AgCertLicException( "Request for Certificate information denied",
									  403,
									  arv.getMessage(),
									  arv );
	}

	AgConnection	dbConn=null;
	AmbryWebbase	wbs = getWebbase();
	try{
		AgMetaData	rootMeta = new AgMetaData();
		dbConn = wbs.getConnection();
		String strHost;
		// Without a "host" parameter, the export is made for this server's host.
		if( null == query.get("host")){
		 strHost = getServer().getHost();
		}
		else
		 strHost = (query.get("host")).toString();

		// compareTo() == 0 is an exact, case-sensitive match. An unrecognised action still returns
		// metadata, but with no "Value" property.
		if( 0 == (query.get("action")).toString().compareTo("CSR")){
				byte[] bCSR = CertificateHelper.getCSR(dbConn, strHost);
				if( null != bCSR ) {
					String strCSR = AgCSR.convertCSRFromBinaryToBase64(bCSR);
					rootMeta.setProperty("Value", strCSR);
				}
		}
		else if( 0 == (query.get("action")).toString().compareTo("cert")){
				if( null == query.get("pass"))
		  		throw new AgCertLicException("Exporting server cert error", 500, "Exporting PKCS12 Cert need password", null);
				String strPassword = (query.get("pass")).toString();
		    	SSLCertificate SSLCert = CertificateHelper.getServerCert(dbConn, strHost);
		    	// The caller's password protects both the rewrapped PKCS8 key and the PKCS12
		    	// container built from it.
		    	PrivateKeyPKCS8 PKCS8PrivateKey = new PrivateKeyPKCS8(SSLCert.getPrivateKey(), strPassword);
		    	Vector vCertChain = SSLCert.getCertificateList();
		    	KeyPairPKCS12 PKCS12ExportCert = new KeyPairPKCS12( strPassword, PKCS8PrivateKey, vCertChain, PBEAlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC, strHost );
		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	PKCS12ExportCert.output(bos);
		    	byte[] bCertificatePKCS12 = bos.toByteArray();
				if( null != bCertificatePKCS12 ) {
					String strCertificatePKCS12 = Utils.toBase64(bCertificatePKCS12);
					rootMeta.setProperty("Value", strCertificatePKCS12);
				}
		}
		else if( 0 == (query.get("action")).toString().compareTo("pri")){
				if( null == query.get("pass"))
		  		throw new AgCertLicException("Exporting private key error", 500, "Exporting PKCS8 Private Key need password", null);
			    String strNewPassword = (query.get("pass")).toString();
				// Index 0 holds the encoded private key and index 1 holds its stored password.
				byte[][] bPrivateKeyAndOldPass = CertificateHelper.getPrivateKeyAndPassword(dbConn, strHost);
				ByteArrayInputStream bis = new ByteArrayInputStream(bPrivateKeyAndOldPass[0]);
				PrivateKeyPKCS8 PKCS8PrivateKey = new PrivateKeyPKCS8();
				// The stored password must be set before input() so that the stored key can be
				// read. It is then replaced with the caller's password, so the output is encrypted
				// under that password.
				PKCS8PrivateKey.setPassword(new String(bPrivateKeyAndOldPass[1]));
				PKCS8PrivateKey.input(bis);
				PKCS8PrivateKey.setAllowExport(true);
				PKCS8PrivateKey.setPassword(strNewPassword);

		    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    	PKCS8PrivateKey.output(bos);
		    	byte[] bPKCS8 = bos.toByteArray();

				if( null != bPKCS8 ) {
					// This branch stores the PKCS8 key as raw bytes, while the "cert" branch
					// stores a Base64 string.
					rootMeta.setProperty("Value", bPKCS8);
				}
		}
		//write into buffer
		inp = MetaDataStreamer.toInputStream(rootMeta, null, 0);
	}
	catch (Exception e) {
		// An AgCertLicException is rethrown unchanged, which keeps the specific password messages.
		// Any other failure becomes a 500 with the database message.
		if( e instanceof AgCertLicException )
			throw (AgCertLicException)e;
		throw new AgCertLicException(s_SQLEXCEPT, 500, e.getMessage(), e);
	}
	finally {
		//release connection
		if (dbConn != null) wbs.releaseConnection(dbConn);
	}

	return inp;
}

/**
* Generates an XML representation of the state of the resource.<p>
*
* @param session session object
* @return file contents
* @exception AgCertLicException if it occurs
*/
public synchronized InputStream getContent(AgiSession session)  throws AgCertLicException {
	InputStream		inp=null;
	try {
		AgAdminResource.getAdminResource().checkAccess(1);
	} catch (IOException e) {
		throw new AgCertLicException(s_IOEXCEPT, 500, e.getMessage(), e);
	} catch (SQLException e) {
		throw new AgCertLicException(s_SQLEXCEPT, 500, e.getMessage(), e);
	} catch (AccessRightsViolation arv) {
		throw new AgCertLicException( "Request for Certificate information denied",
									  403,
									  arv.getMessage(),
									  arv );
	}

	AgConnection	dbConn=null;
	AmbryWebbase	wbs = getWebbase();
	try{
		AgMetaData	rootMeta = new AgMetaData();
		dbConn = wbs.getConnection();
		// This path uses getCertHostname(), while the action paths default to getHost().
		CertificateHelper.getServerCertInfo(dbConn, rootMeta, getServer().getCertHostname());

		inp = MetaDataStreamer.toInputStream(rootMeta, null, 0);
	}
	catch (Exception e) {
		if( e instanceof AgCertLicException )
			throw (AgCertLicException)e;
		throw new AgCertLicException(s_SQLEXCEPT, 500, e.getMessage(), e);
	}
	finally {
		//release connection
		if (dbConn != null) wbs.releaseConnection(dbConn);
	}

	return inp;
}

/**
* Stores the server certificate data sent in the request.<p>
*
* @param inp the input stream to read
* @param newContentLength the length of the content
* @exception AgCertLicException thrown if any server errors happen
*/
protected synchronized void newContent(InputStream inp, int newContentLength) throws AgCertLicException, IOException {

	// The store methods use the webmaster webbase, while the getContent methods use getWebbase().
	AmbryWebbase wbmstr = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
	AgConnection dbConn = null;

	//read the MetaDataStream
	AgMetaData meta = MetaDataParser.fromStreamNE(inp);
	if (meta == null)
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get metadata from request contents", null);

	Object value = meta.getObjectValue("Value");
	if( value == null )
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get license string from contents", null);

	//now we have data, save it

	try {
		dbConn = wbmstr.getConnection();
		AgMetaData tabmeta = DBDatabase.getTable(wbmstr.getDBSchema(), "AgCertificates");

		boolean rc = false;
		// A "Value" that is not a byte[] throws ClassCastException. The catch below reports it as
		// a 400 "Invalid server certificate."
		byte[] data = (byte[])value;
		rc = CertificateHelper.putServerCert(dbConn, data, tabmeta, getServer().getHost());
		if( !rc ){
			throw new AgCertLicException(s_SQLEXCEPT, 400, "Could not insert server certificate", null);
		}

	}
	catch (Exception e) {
		if( e instanceof AgCertLicException )
			throw (AgCertLicException)e;
		// The cause is not attached, so the underlying database or parse error is not passed on.
		throw new AgCertLicException(s_SQLEXCEPT, 400, "Invalid server certificate.", null);
	}
	finally {
		//release connection
		if (dbConn != null) wbmstr.releaseConnection(dbConn);
	}

}
/**
* Processes PUT request content, dispatching on the "action" query parameter.<p>
*
* @param inp the input stream to read
* @param newContentLength the length of the content
* @param query the query parameters
* @param ap session object
* @exception DBXception thrown if the database calls return an error
* @exception IOException thrown if the read method throws an exception
* @exception InvalidResourceException thrown if the resource is not found
* @exception AgResourceException thrown if any server errors happen
*/
protected synchronized void newContent(InputStream inp, int newContentLength, Hashtable query, AgiSession ap) throws
			    DBXception, IOException, InvalidResourceException, AgResourceException {

	// A missing action and an unrecognised action both fall back to storing the content as a
	// server certificate.
	if( null == query || null == query.get("action") ) {
		newContent(inp, newContentLength);
		return;
	}

	String strAction = (query.get("action")).toString();
	if( 0 == strAction.compareTo("new") )
		newContent(inp, newContentLength);
	else if( 0 == strAction.compareTo("DN") )
		newContentDN(inp, newContentLength);
	else if( 0 == strAction.compareTo("cert") )
		newContentCert(inp, newContentLength);
	else if( 0 == strAction.compareTo("pri") ){
		String strPass = null;
		String strHost = null;
		if( null != query.get("pass")){
			strPass = (query.get("pass")).toString();
		}
		if( null != query.get("host")){
		 	strHost = (query.get("host")).toString();
		}
		else{
		 	// With no "host" parameter, the key is imported for this server's host.
		 	strHost = getServer().getHost();
		}
		newContentPri(inp, newContentLength, strPass, strHost);
	}
	else
		newContent(inp, newContentLength);
}


/**
* Imports a PKCS8 private key and puts it to database together with the host's CSR
*
* @param inp the input stream to read
* @param newContentLength the length of the content
* @param strPass the private key password
* @param strHost the host the key belongs to
* @exception AgCertLicException thrown if any server errors happen
*/
protected synchronized void newContentPri(InputStream inp, int newContentLength, String strPass, String strHost) throws AgCertLicException, IOException {

	AmbryWebbase wbmstr = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
	AgConnection dbConn = null;

	//read the MetaDataStream
	AgMetaData meta = MetaDataParser.fromStreamNE(inp);
	if (meta == null)
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get metadata from request contents for importing private key", null);

	byte[] bPKCS8 = (byte[])meta.getObjectValue("Value");
	if( bPKCS8 == null )
		throw new AgCertLicException("The supplied request had bad content.", 400, "Unable to get PKCS8 from contents", null);
	if( strPass == null )
		throw new AgCertLicException("Can not import PKCS8 private key.", 400, "Importing PKCS8 Private Key need password", null);

	//now we have data, save it

	try {
		dbConn = wbmstr.getConnection();
		AgMetaData tabmeta = DBDatabase.getTable(wbmstr.getDBSchema(), "AgCertificates");

		// A key can only be imported for a host that already has a CSR. The CSR is stored again
		// together with the new key and password.
		byte[] bCSR = CertificateHelper.getCSR(dbConn, strHost);
		if( bCSR == null )
			throw new AgCertLicException("Can not import PKCS8 private key.", 400, "Unable to get CSR for "+strHost+" from database", null);

		boolean rc = false;
		rc = CertificateHelper.putCSRPrivateKeyPassword(dbConn, bCSR, bPKCS8, strPass.getBytes(), tabmeta, strHost);
		if( !rc ){
			throw new AgCertLicException(s_SQLEXCEPT, 400, "Could not import PKCS8", null);
		}

	}
	catch (Exception e) {
		if( e instanceof AgCertLicException )
			throw (AgCertLicException)e;
		throw new AgCertLicException(s_SQLEXCEPT, 400, "Invalid import PKCS8 request.", null);
	}
	finally {
		//release connection
		if (dbConn != null) wbmstr.releaseConnection(dbConn);
	}

}

/**
* Imports a server certificate in Base64 and put it to database
*
* @param inp the input stream to read
* @param newContentLength the length of the content
* @exception AgCertLicException thrown if any server errors happen
*/
protected synchronized void newContentCert(InputStream inp, int newContentLength) throws AgCertLicException, IOException {

	AmbryWebbase wbmstr = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
	AgConnection dbConn = null;

	//read the MetaDataStream
	AgMetaData meta = MetaDataParser.fromStreamNE(inp);
	if (meta == null)
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get metadata from request contents for installing cert", null);

	String strCertB64 = meta.getStringValue("Value");
	if( strCertB64 == null )
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get Base64 certificate string from contents", null);

	//now we have data, save it

	try {
		AgCERT agcert = new AgCERT();
		byte[] bCert = agcert.decodeBase64(strCertB64);

		X509  x509Cert = new X509(bCert);
		// The host comes from the certificate's subject CN. It must match the host under which the
		// key and password were stored by the DN request or the key import.
		String strHost = (x509Cert.getSubject()).getCommonName();

		dbConn = wbmstr.getConnection();
		AgMetaData tabmeta = DBDatabase.getTable(wbmstr.getDBSchema(), "AgCertificates");

		byte[][] bPrivateKeyAndPassword = CertificateHelper.getPrivateKeyAndPassword(dbConn, strHost);
		// This pairs the imported certificate with the key and password already stored for that
		// host.
		byte[] data = AgCERT.genServerCertInfo(bCert, bPrivateKeyAndPassword[0], new String(bPrivateKeyAndPassword[1]));

		boolean rc = false;
		rc = CertificateHelper.putServerCert(dbConn, data, tabmeta, strHost);
		if( !rc ){
			throw new AgCertLicException(s_SQLEXCEPT, 400, "Could not insert server certificate", null);
		}

	}
	catch (Exception e) {
		if( e instanceof AgCertLicException )
			throw (AgCertLicException)e;
		throw new AgCertLicException(s_SQLEXCEPT, 400, "Invalid server certificate.", null);
	}
	finally {
		//release connection
		if (dbConn != null) wbmstr.releaseConnection(dbConn);
	}

}

/**
* From the given DN, generates either a DSA server certificate or an RSA
* key pair with a CSR, and puts the result into the database
*
* @param inp the input stream to read
* @param newContentLength the length of the content
* @exception AgCertLicException thrown if any server errors happen
*/
protected synchronized void newContentDN(InputStream inp, int newContentLength) throws AgCertLicException, IOException {

	AmbryWebbase wbmstr = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
	AgConnection dbConn = null;

	//read the MetaDataStream
	AgMetaData meta = MetaDataParser.fromStreamNE(inp);
	if (meta == null)
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get metadata from request contents for certificate request", null);

	Object value = meta.getObjectValue("Value");
	if( value == null )
		throw new AgCertLicException("The supplied request had no content.", 400, "Unable to get DN info from contents", null);

	// The DN bytes are decoded with the platform default charset and then read as a query string.
	String strDN = new String((byte[])value);

	//read DN:
	String strCN,strO,strOU,strL,strST,strC,strKeySize,strRSA;
	try {
		strCN = ParameterHolder.getValueFromQueryString(strDN, "CN");
		strO = ParameterHolder.getValueFromQueryString(strDN, "O");
		strOU = ParameterHolder.getValueFromQueryString(strDN, "OU");
		strL = ParameterHolder.getValueFromQueryString(strDN, "L");
		strST = ParameterHolder.getValueFromQueryString(strDN, "ST");
		strC = ParameterHolder.getValueFromQueryString(strDN, "C");
		strKeySize = ParameterHolder.getValueFromQueryString(strDN, "KeySize");
		strRSA = ParameterHolder.getValueFromQueryString(strDN, "RSA");

	}
	catch( Exception e ){
		throw new AgCertLicException("The supplied request had wrong content.", 400, "Unable to get DN from contents", null);
	}

	// DN order: C, ST, L, O, OU, CN
	String[] DN = new String[6];

	DN[5] = strCN;
	DN[0] = strC;
	DN[2] = strL;
	DN[1] = strST;
	DN[3] = strO;
	DN[4] = strOU;

	// A missing or non-numeric KeySize throws NumberFormatException here, outside the try blocks.
	// Any RSA value other than "true" (ignoring case) means DSA.
	int intKeySize = (new Integer(strKeySize)).intValue();
	boolean isRSA = (new Boolean(strRSA)).booleanValue();

	//now we have data, generate certificate

	if ( isRSA )
		intKeySize = Math.min(intKeySize, MAX_RSA_KEY_SIZE);
	else
		intKeySize = Math.min(intKeySize, MAX_DSA_KEY_SIZE);

    int randomSeedSize=256;
    AgCSR csr=null;

	try {
		csr = new AgCSR(DN);
	}
	catch( Exception e ){
		throw new AgCertLicException("The supplied request had wrong content.", 400, "Unable to build CSR", null);
	}

    Randomness randomness=new Randomness(randomSeedSize);

    SpinnerEntropySource  spinnerSeed=new SpinnerEntropySource();
    DSARandomBitsSource randbits = new DSARandomBitsSource(false);
    // The bits source is seeded before it supplies bytes for the password.
    randbits.seed(spinnerSeed);

	//generate password for generating certificate
	int iLen = (randbits.randomByte()+128)*5/256 + 10;//10-14
	byte[] byteTmp = new byte[iLen];
	for( int i=0; i<iLen; i++ )
		byteTmp[i]=(byte)((randbits.randomByte()+128)*95/256 + 32); //32-126
	String strPassword = new String(byteTmp);

	// Each call adds one spinner byte counted as 8 bits. This gathers the 256 bytes that
	// getRandomness(randomSeedSize) hands to key generation.
	for(int i=0;i<randomSeedSize;i++)
	randomness.addRandomness(spinnerSeed.generateByte(),8,1);

	try {
		if( !isRSA ) {//generate DSA signed certificate

			String strCert = csr.generateDSACert( randomness.getRandomness(randomSeedSize), intKeySize );
			byte[] bPrivateKey = csr.getPrivateKey();
			// A DSA certificate is stored complete with its private key and an empty password, so
			// no CSR step follows for it.
			byte[] bData = AgCERT.genServerCertInfo(strCert, bPrivateKey, "");
			try {
				dbConn = wbmstr.getConnection();
				AgMetaData tabmeta = DBDatabase.getTable(wbmstr.getDBSchema(), "AgCertificates");

				boolean rc = false;
				rc = CertificateHelper.putServerCert(dbConn, bData, tabmeta, getServer().getHost());
				if( !rc ){
					throw new AgCertLicException(s_SQLEXCEPT, 400, "Could not insert server certificate DSA", null);
				}

			}
			catch (Exception e) {
				if( e instanceof AgCertLicException )
					throw (AgCertLicException)e;
				throw new AgCertLicException(s_SQLEXCEPT, 400, "Invalid server certificate DSA.", null);
			}
			finally {
				//release connection
				if (dbConn != null) wbmstr.releaseConnection(dbConn);
			}

		}
		else {

			// The random password encrypts the RSA private key and is stored next to it. The "pri"
			// export and the certificate install later read it back to decrypt the key.
			csr.generateKeyPair( randomness.getRandomness(randomSeedSize), intKeySize, strPassword);
			byte[] bCSR = csr.generateRawCSR();
			byte[] bPrivateKey = csr.getPrivateKey();
			byte[] bPassword = strPassword.getBytes();

			try {
				dbConn = wbmstr.getConnection();
				AgMetaData tabmeta = DBDatabase.getTable(wbmstr.getDBSchema(), "AgCertificates");

				boolean rc = false;
				// RSA results are stored under the CN from the request, but the DSA branch stores
				// under getServer().getHost(). The "cert" import later finds the key by the
				// certificate's subject CN.
				rc = CertificateHelper.putCSRPrivateKeyPassword(dbConn, bCSR, bPrivateKey, bPassword, tabmeta, strCN);
				if( !rc ){
					throw new AgCertLicException(s_SQLEXCEPT, 400, "Could not insert CSR|PrivateKey|Password", null);
				}

			}
			catch (Exception e) {
				if( e instanceof AgCertLicException )
					throw (AgCertLicException)e;
				throw new AgCertLicException(s_SQLEXCEPT, 400, "Invalid CSR.", null);
			}
			finally {
				//release connection
				if (dbConn != null) wbmstr.releaseConnection(dbConn);
			}
		}
	}
	catch( Exception e ){
		// Everything is rethrown here as "Unable to generate CSR", including the
		// AgCertLicException raised by the inner catches, so their messages do not reach the
		// caller.
		e.printStackTrace();
		throw new AgCertLicException("The supplied request had wrong content.", 400, "Unable to generate CSR", null);
	}

}
/**
* Deletes the server certificate of this host from the database.<p>
*
* @param req the incoming client/server request
*
* @exception HTTPException thrown if there is a HTTP protocol violation
* @exception ClientException thrown if there is a client protocol violation
*/
protected synchronized void deleteCert(Request req)
		throws HTTPException, ClientException {

	// The continue is sent before the rights check and before the delete.
	sendContinue(req);
	AgAdminResource.getAdminResource().checkSecurityHttp(req, 2);

	AmbryWebbase	wbs = getWebbase();
	AgConnection	dbConn = null;

	boolean rc = false;
	try {
		dbConn = wbs.getConnection();
		// Only the certificate of this server's host is deleted.
		rc = CertificateHelper.delServerCert(dbConn, getServer().getHost());
	}
	catch (SQLException e) {
		throwHTTPExcept(req, 500, s_SQLEXCEPT, e.getMessage());
	}
	finally {
		//release connection
		if (dbConn != null) wbs.releaseConnection(dbConn);
	}

	// This is reached only when delServerCert() returned without an exception, because the catch
	// always throws.
	if( !rc ){
		throwHTTPExcept(req, 400, "Could not delete server certificate ", null);
	}
}
/**
* Handle HTTP exceptions.<p>
*
* @param req the incoming client/server request
* @param stat HTTP status
* @param msg1  status message
* @param msg2 optional private message
* @exception HTTPException always thrown with the error reply
*/
void throwHTTPExcept(Request req, int stat, String msg1, String msg2) throws HTTPException
	{
	// The error reply is built against the root resource of this resource's webbase.
	Reply err = ErrorLogResource.errorReply(
		(HTTPResource)getWebbase().getRootResource(),
		req, stat, msg1, msg2, null);
	throw new HTTPException(err);
	}
}
