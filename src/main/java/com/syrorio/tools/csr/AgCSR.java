/*
 * Builds a six-part X.500 distinguished name and uses it either for an RSA certificate request or
 * for a self-signed DSA certificate. The RSA request is signed with keys made by the AgCrypto
 * native helper, while the DSA certificate is made in Java. The constructor fixes the name.
 * generateKeyPair must run before generateCSR or generateRawCSR, while generateDSACert makes its
 * own key pair. Both paths share haveKeys and encprikey, so getPrivateKey returns whichever key
 * the last successful path stored. Output is either DER bytes or Base64 wrapped in PEM-style
 * header and footer lines.
 */
package com.syrorio.tools.csr;

import com.phaos.cert.CertificateRequest;
import com.phaos.cert.X500Name;
import com.phaos.cert.X509;
import com.phaos.crypto.DSAKeyPairGenerator;
import com.phaos.crypto.DSARandomBitsSource;
import com.phaos.crypto.KeyPair;
import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PublicKey;
import com.phaos.crypto.RSAPrivateKey;
import com.phaos.crypto.RSAPublicKey;
import com.phaos.crypto.SignatureException;
import com.phaos.utils.Utils;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoException;
import com.syrorio.shr.util.AgCrypto;
import com.syrorio.srv.mail.AgEncodedOutputStreamBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 *	Supported CSR/DSA Certificate Generation Functions
 */
public class AgCSR {
	/**
	 * Positions in the distinguished-name array. With ixLAST equal to ixName (5), ixSIZE is 6, the
	 * exact length the constructor demands.
	 */
	public static final int ixCountry	= 0;
	public static final int ixState		= 1;
	public static final int ixLocality	= 2;
	public static final int ixOrg		= 3;
	public static final int ixOrgUnit	= 4;
	public static final int ixName		= 5;
	public static final int ixLAST		= ixName;

	public static final int ixSIZE	= ixLAST + 1;

	private static final String BEGIN_CSR = "-----BEGIN CERTIFICATE REQUEST-----\n";
	private static final String END_CSR = "-----END CERTIFICATE REQUEST-----";
	private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----\n";
	private static final String END_CERT = "-----END CERTIFICATE-----\n";

	private static final int[] attrID = {
		6, // Country
		8, // State
		7, // Locality
		10, // Organization
		11, // OrganizationalUnit
		3 // Name
	};

	private static final int[] ALGID_RSAEnc = {1, 2, 840, 113549, 1, 1, 1};
	private static final int[] ALGID_MD5withRSAEnc = {1, 2, 840, 113549, 1, 1, 4};
	private static final int[] ALGID_MD5 = {1, 2, 840, 113549, 2, 5};

	private static final int[] ALGID_DSA = {1, 3, 14, 3, 2, 12};
	private static final int[] ALGID_SHA1withDSA = {1, 3, 14, 3, 2, 13};

	/**
	 * Static, so it is shared by all instances; after one successful load, later calls skip
	 * System.loadLibrary.
	 */
	private static boolean dllloaded = false;

	private AgCrypto agcrypto = null;
	private String[] dname = null;

	private boolean haveKeys = false;
	private RSAPublicKey pubKey = null;
	private RSAPrivateKey priKey = null;
	private KeyPair dsaKeyPair = null;
	/**
	 * Holds the password-encrypted RSA private key after generateKeyPair, or the DSA private key's
	 * encoding after generateDSACert.
	 */
	private byte[] encprikey = null;

	private byte[] derdata = null;
	private byte[] b64data = null;

	/**
	 * The array must have exactly ixSIZE entries. It is copied into a new array, so later changes
	 * to the caller's array do not alter the name. A null array throws NullPointerException at the
	 * length check.
	 */
	public AgCSR(String[] a_dname) throws AgoException {
		agcrypto = new AgCrypto();

		if (a_dname.length != ixSIZE)
			throw new AgoException("Distingushed name array size invalid");

		dname = new String[ixSIZE];
		for (int i = 0; i < ixSIZE; i++)
			dname[i] = a_dname[i];
	}

	public void terminate() {

	}

	public byte[] getPrivateKey() throws AgoException {
		if (!haveKeys)
			throw new AgoException("Key paired required");
		return encprikey;
	}

	public void generateKeyPair(byte[] randombits, int keysize, String password) throws AgoException {
		if (!dllloaded) {
			String dllname = null;
			try {
				// The library name depends on AGC.isMSVM. A load failure becomes an AgoException
				// and leaves dllloaded false, so the next call tries again.
				if (AGC.isMSVM) {
					dllname = "agcrypto_rni";
				} else {
					dllname = "agcrypto_jni";
				}
				System.loadLibrary(dllname);
				dllloaded = true;
			} catch (UnsatisfiedLinkError e) {
				throw new AgoException(e, "Unable to load " + dllname + ".dll");
			}
		}

		// loc records the last step reached and is appended to the error message: 1 is generate
		// and encrypt, 2 is parse the public key, 3 is fetch the private key.
		int loc = 0;
		try {
			// Cleared first, so that after any failure getPrivateKey and the CSR methods refuse to
			// use the keys.
			haveKeys = false;
			loc = 1;
			agcrypto.generateKeys(randombits, keysize);
			encprikey = agcrypto.getEncPrivateKey(password);
			loc = 2;
			pubKey = new RSAPublicKey();
			pubKey.input(new ByteArrayInputStream(agcrypto.getPublicKey()));
			loc = 3;
			priKey = agcrypto.getPrivateKeyKey();
			haveKeys = true;
		}
		catch (IOException e) {
			encprikey = null;
			pubKey = null;
			priKey = null;
			throw new AgoException(e, "Key pair generation error " + loc);
		}
	}


	/**
	 * Returns the actual CSR binary data
	 * @return The CSR binary data
	 * @throws AgoException When Public and Private keys are not available
	 */
	public byte[] generateRawCSR() throws AgoException{
		// Requires a successful generateKeyPair. generateDSACert also sets haveKeys but not the RSA keys.
		if (!haveKeys || pubKey == null || priKey == null)
		{
			throw new AgoException("RSA key paired required");
		}
		try {
			X500Name name = genX500Name();
			KeyPair kpair = new KeyPair(pubKey, priKey);
			CertificateRequest csr = new CertificateRequest(name, kpair);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			csr.output(os);
			return os.toByteArray();
		} catch (IOException e) {
			throw new AgoException("CSR Generation raw format - " + e);
		}
	}

	/**
	 * Returns the CSR string from the binary data
	 * It's up to the caller to provide the binary data
	 * @param rawCSR Binary data used for conversion
	 * @return The CSR string that was base64 encoded
	 * @throws AgoException On conversion exception
	 */
	public static String convertCSRFromBinaryToBase64(byte[] rawCSR) throws AgoException {
		String strCSR = null;

		try {
			// Uses Utils.toBase64 instead of genB64, so it needs no instance or keys. The header
			// ends in a newline; the footer does not.
			strCSR = BEGIN_CSR
			+ Utils.toBase64(rawCSR)
			+END_CSR;			
		} catch (Exception e) {
			throw new AgoException("CSR Converting from binary to base64 - " + e);
		}

		return (strCSR);			

	}
	/**
	 * Generates the CSR and returns it base64 encoded between the CSR header and footer.
	 * It will fail if the public and private keys are not available
	 * @return The resulting CSR Request
	 * @throws AgoException On any type of failure
	 */
	public String generateCSR() throws AgoException {
		String csrstr = null;

		if (!haveKeys || pubKey == null || priKey == null)
			throw new AgoException("RSA key paired required");

		try {
			X500Name name = genX500Name();
			KeyPair kpair = new KeyPair(pubKey, priKey);
			CertificateRequest csr = new CertificateRequest(name, kpair);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			csr.output(os);

			// genB64 produces the Base64 bytes, which are turned into a String with the platform
			// default charset.
			byte[] data = genB64(os.toByteArray());
			csrstr = BEGIN_CSR
			+ new String(data)
			+END_CSR;			
		} catch (IOException e) {
			throw new AgoException("CSR Generation - " + e);
		}

		return (csrstr);			
	}

	public String generateDSACert(byte[] randombits, int keysize) throws AgoException {
		genDSAKey(randombits, keysize);

		// Holder and issuer are the same name, and the certificate is signed with its own private
		// key, so it is self-signed.
		X500Name name1 = genX500Name();
		X500Name name2 = genX500Name();

		byte[] cert = genDSACert(name1, name2, dsaKeyPair.getPublic(), dsaKeyPair.getPrivate());
		byte[] data = genB64(cert);

		// Set only after the certificate is built. It replaces any RSA key stored earlier, so
		// getPrivateKey then returns the DSA key encoding.
		encprikey = dsaKeyPair.getPrivate().getEncoded();

		StringBuffer chrs = new StringBuffer();

		chrs.append(BEGIN_CERT);
		// Each Base64 byte is appended as one char. The newline check puts the footer on its own
		// line, and needs data to hold at least one byte.
		for (int i = 0; i < data.length; i++)
			chrs.append((char)(data[i]));
		if (data[data.length-1] != '\n')
			chrs.append("\n");
		chrs.append(END_CERT);

		return new String(chrs);
	}


	private X500Name genX500Name() {
		X500Name name = new X500Name();

		// Country, organization and name are always set. State, locality and unit are added only
		// when non-empty, and must not be null because length() is called on them.
		name.setCountryName(dname[ixCountry]);
		if (dname[ixState].length() > 0)
			name.setStateName(dname[ixState]);
		if (dname[ixLocality].length() > 0)
			name.setLocalityName(dname[ixLocality]);
		name.setOrganizationName(dname[ixOrg]);
		if (dname[ixOrgUnit].length() > 0)
			name.setOrgUnitName(dname[ixOrgUnit]);

		name.setName(dname[ixName]);

		return(name);
	}


	private void genDSAKey(byte[] randombits, int keysize) throws AgoException {
		try {
			haveKeys = false;
			DSAKeyPairGenerator DSAKeyPairGen = new DSAKeyPairGenerator();
			DSARandomBitsSource rbs = new DSARandomBitsSource(false);

			// The caller's bytes seed the bit source that initializes the generator at the given
			// key size.
			rbs.seed(randombits);
			DSAKeyPairGen.initialize(keysize, rbs);
			dsaKeyPair = DSAKeyPairGen.generateKeyPair();
			haveKeys = true;
		} catch(Throwable t) {
			throw new AgoException(t, "Key pair generation error");
		}
	}

	private byte[] genDSACert(X500Name holder, X500Name issuer,
		PublicKey holderPubKey, PrivateKey issuerPriKey) throws AgoException {
		byte[] ba = null;

		try {
			X509 cert = new X509(holder, holderPubKey, issuer, issuerPriKey,
				BigInteger.ONE, 365);
			ba = cert.getEncoded();
		} catch (SignatureException e) {
			throw new AgoException("DSA Certificate Generation - " + e);
		}

		return(ba);
	}

	private byte[] genB64(byte[] dder) throws AgoException{
		byte[] barray = null;
		ByteArrayOutputStream os;

		try {
			os = new ByteArrayOutputStream();
			AgEncodedOutputStreamBase64 b64 = new AgEncodedOutputStreamBase64(os);
			b64.write(dder);
			// flush pushes any output the encoder still holds into os before its bytes are read.
			b64.flush();
			barray = os.toByteArray();
		} catch (IOException e) {
			throw new AgoException(e, "Unable to create Base64 encoded data");
		}
		return(barray);
	}

}
