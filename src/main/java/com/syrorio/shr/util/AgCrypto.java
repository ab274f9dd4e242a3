package com.syrorio.shr.util;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;

import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.crypto.RSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The program's cryptography: digests, and the encryption of values kept in the registry (see
 * AgToolkit), which is AES in CBC mode under the program's registry key, the random IV leading
 * the result; and an RSA key pair made from given random bits.
 */
public class AgCrypto
{
    private static final int IV_LENGTH = 16;

    private KeyPair m_keys;

    /** The largest RSA key this program makes. */
    public static int maxRSAKeySize()
    {
        return 2048;
    }

    /** True when strong cryptography may be used (no export limit applies). */
    public static boolean isDomestic()
    {
        return true;
    }

    /** The MD5 digest of salt (if any) followed by the UTF-8 bytes of s. */
    public static byte[] MessDigFive(String s, byte[] salt)
    {
        MessageDigest md = digest("MD5");
        if (salt != null)
            md.update(salt);
        return md.digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The SHA-1 digest of data. */
    public static byte[] checkSum(byte[] data)
    {
        return digest("SHA-1").digest(data);
    }

    /** Every Java platform has MD5 and SHA-1. */
    private static MessageDigest digest(String algorithm)
    {
        try {
            return MessageDigest.getInstance(algorithm);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException(algorithm, e);
        }
    }

    public static byte[] RegEncrypt(byte[] data) throws AgCryptoException
    {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv, data, 0, data.length);
        byte[] out = new byte[IV_LENGTH + enc.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
        return out;
    }

    public static byte[] RegDecrypt(byte[] data) throws AgCryptoException
    {
        if (data == null || data.length <= IV_LENGTH)
            throw new AgCryptoException(null, "not an encrypted registry value");
        return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private static byte[] cipher(int mode, byte[] iv, byte[] data, int off, int len) throws AgCryptoException
    {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = Arrays.copyOf(checkSum("com.syrorio registry".getBytes(StandardCharsets.UTF_8)), 16);
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data, off, len);
        }
        catch (GeneralSecurityException e) {
            throw new AgCryptoException(e, e.getMessage());
        }
    }

    /**
     * Makes an RSA key pair of keysize bits; randombits seed the JDK's random generator, adding
     * to its own entropy.
     */
    public void generateKeys(byte[] randombits, int keysize) throws IOException
    {
        try {
            SecureRandom random = new SecureRandom();
            random.setSeed(randombits);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keysize, random);
            m_keys = generator.generateKeyPair();
        }
        catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("RSA key generation: " + e.getMessage());
        }
    }

    /** The public key in its X.509 encoding. */
    public byte[] getPublicKey()
    {
        return m_keys.getPublic().getEncoded();
    }

    public RSAPrivateKey getPrivateKeyKey()
    {
        return new RSAPrivateKey(m_keys.getPrivate());
    }

    /** The private key as a PKCS #8 EncryptedPrivateKeyInfo locked by password. */
    public byte[] getEncPrivateKey(String password) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PrivateKeyPKCS8(getPrivateKeyKey(), password).output(out);
        return out.toByteArray();
    }

    /** Sets the binary value valueName of the machine's registry key keyPath. */
    public static void regSetBinaryValue(String keyPath, String valueName, byte[] data) throws IOException
    {
        AgiRegKey key = AgToolkit.getToolkit().openRegKey(keyPath, AgToolkit.ROOT_MACHINE, AgToolkit.OPEN_WRITE);
        try {
            key.setValue(valueName, data);
        }
        finally {
            key.close();
        }
    }

    /**
     * Checks a user's password against the NIS+ domain named by authority. This machine has no
     * NIS+ client (it is a native service of the original platform), so no NIS+ user is verified.
     */
    public static boolean verifyNisPlusUser(String authority, String user, String password)
    {
        return false;
    }
}
