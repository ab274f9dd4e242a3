/*
 * Reads and writes credential values in the machine registry through the toolkit, opening and
 * closing a key on each access under the root key plus a version suffix. Each entry is encrypted
 * text in hex, and the list values (database names, mail accounts) are newline-joined strings that
 * readList and writeList split and join. The read helpers turn any failure into null or an empty
 * list and the write helpers into false, while initialize lets failures propagate and encrypt
 * throws IllegalStateException. Methods that rewrite the names list are synchronized on the class,
 * so that list's read-modify-write is not interleaved within one process.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stored database credentials: one encrypted "user:::password" value per database name, the
 * default user under the name "?def-db?", the server key's password and the POP3 mail accounts.
 * They live in the registry (the toolkit's registry keys), under a key per registry version; the
 * methods without a version use the current one. Values are kept AES encrypted; older RC4
 * values are read by decryptRC4 and rewritten by convertRC4ToAES.
 */
public class DBRegistry
{
    private static final String s_ROOT_KEY = "SOFTWARE\\Syrorio\\Databases";
    private static final String s_CUR_VERSION = "\\5.0";

    /**
     * Reserved value names kept in the same key as the per-database entries; setDefaultUser goes
     * through addDBUserPass, so the default entry also joins the names list.
     */
    private static final String s_DEFAULT_DB = "?def-db?";
    private static final String s_DBNAMES = "?db-names?";
    private static final String s_PRIKEY_PWD = "?prikey-pwd?";
    private static final String s_MAIL_USERS = "?mail-users?";
    private static final String s_SEP = ":::";
    private static final String s_LIST_SEP = "\n";
    private static final String s_MAIL_SEP = "|";

    /**
     * The only key material: aesKey and aesIv take the two halves of its SHA-256 digest, and
     * decryptRC4 uses its MD5 digest.
     */
    private static final byte[] s_KEY_SEED = "com.syrorio.rts.rtsutil.DBRegistry".getBytes(StandardCharsets.UTF_8);

    /**
     * Opens the registry once; fails when the registry cannot be read or written.
     */
    public static synchronized void initialize() throws Exception
    {
        // Unlike the other methods, a failure to open for writing propagates here; the key is
        // closed at once.
        AgiRegKey key = open(s_CUR_VERSION, AgToolkit.OPEN_WRITE);
        key.close();
    }

    // ---------------------------------------------------------------- databases

    public static Enumeration getDBNames()
    {
        return getDBNames(s_CUR_VERSION);
    }

    /**
     * The names of the stored databases, or null when there are none.
     */
    public static Enumeration getDBNames(String version)
    {
        Vector names = readList(version, s_DBNAMES);
        return names.isEmpty() ? null : names.elements();
    }

    public static String[] getDBUserPass(String dbname)
    {
        return getDBUserPass(dbname, s_CUR_VERSION);
    }

    /**
     * Returns { user, password }; both are empty strings when nothing is stored for dbname.
     */
    public static String[] getDBUserPass(String dbname, String version)
    {
        String[] up = { "", "" };
        String val = readValue(version, dbname);
        if (null != val) {
            String s = decrypt(val);
            // The first ":::" splits: "sa:::p:::w" gives user "sa" and password "p:::w"; a value
            // that fails to decrypt or has no separator leaves both empty.
            int idx = (null == s) ? -1 : s.indexOf(s_SEP);
            if (idx >= 0) {
                up[0] = s.substring(0, idx);
                up[1] = s.substring(idx + s_SEP.length());
            }
        }
        return up;
    }

    public static boolean addDBUserPass(String dbname, String user, String pwd)
    {
        return addDBUserPass(dbname, user, pwd, s_CUR_VERSION);
    }

    public static synchronized boolean addDBUserPass(String dbname, String user, String pwd, String version)
    {
        if (null == dbname || null == user)
            return false;
        // The value is written before the names list, so a failed list write still leaves a
        // readable entry; a null pwd is stored as empty.
        if (!writeValue(version, dbname, encrypt(user + s_SEP + (null == pwd ? "" : pwd))))
            return false;
        Vector names = readList(version, s_DBNAMES);
        // Adding an existing name only overwrites its value, so this path never puts duplicates in
        // the list.
        if (!names.contains(dbname)) {
            names.addElement(dbname);
            return writeList(version, s_DBNAMES, names);
        }
        return true;
    }

    public static boolean delDBUserPass(String dbname)
    {
        return delDBUserPass(dbname, s_CUR_VERSION);
    }

    /**
     * Removes the entry; false when there was none.
     */
    public static synchronized boolean delDBUserPass(String dbname, String version)
    {
        Vector names = readList(version, s_DBNAMES);
        if (!names.removeElement(dbname))
            return false;
        // An empty value is the delete marker, since readValue reports it as null; if that write
        // fails, && skips rewriting the list.
        return writeValue(version, dbname, "") && writeList(version, s_DBNAMES, names);
    }

    public static String getDefaultUser()
    {
        // Each of these reads and decrypts the entry anew.
        return getDBUserPass(s_DEFAULT_DB)[0];
    }

    public static String getDefaultPwd()
    {
        return getDBUserPass(s_DEFAULT_DB)[1];
    }

    public static boolean setDefaultUser(String user, String pwd)
    {
        return addDBUserPass(s_DEFAULT_DB, user, pwd);
    }

    public static boolean setPrikeyPwd(String pwd)
    {
        return setPrikeyPwd(pwd, s_CUR_VERSION);
    }

    public static boolean setPrikeyPwd(String pwd, String version)
    {
        // A null pwd makes encrypt throw IllegalStateException.
        return writeValue(version, s_PRIKEY_PWD, encrypt(pwd));
    }

    // ---------------------------------------------------------------- mail accounts

    /**
     * The POP3 accounts, each stored as server|port|user|protocol|mailopt|password; null when
     * none is stored.
     */
    public static Vector getMailUsers()
    {
        Vector lines = readList(s_CUR_VERSION, s_MAIL_USERS);
        if (lines.isEmpty())
            return null;
        Vector users = new Vector();
        for (Enumeration e = lines.elements(); e.hasMoreElements();) {
            // An entry that fails to decrypt is dropped, so the result can be an empty vector
            // rather than null.
            String line = decrypt((String)e.nextElement());
            if (null == line)
                continue;
            // the password comes last and keeps any '|' it holds
            String[] f = line.split("\\|", 6);
            // Example: "srv|110|bob|POP3|opt|pa|ss" splits into six fields with password "pa|ss";
            // a line with fewer than six fields is skipped.
            if (f.length < 6)
                continue;
            // slot order of POP3User.initialize: server, port, user, password, protocol, mailopt
            POP3User u = new POP3User();
            // An account whose port does not parse as an int is rejected by initialize and left
            // out.
            if (u.initialize(new String[] { f[0], f[1], f[2], f[5], f[3], f[4] }))
                users.addElement(u);
        }
        return users;
    }

    public static synchronized boolean setMailUsers(Vector users)
    {
        Vector lines = new Vector();
        for (Enumeration e = users.elements(); e.hasMoreElements();) {
            POP3User u = (POP3User)e.nextElement();
            // Each account is encrypted on its own; hex text holds no newline, so the joined list
            // splits back into the same entries.
            lines.addElement(encrypt(u.getServer() + s_MAIL_SEP + u.getPort() + s_MAIL_SEP + u.getUser()
                + s_MAIL_SEP + u.getProtocol() + s_MAIL_SEP + u.getMailopt() + s_MAIL_SEP + u.getPassword()));
        }
        // An empty vector writes an empty string, which getMailUsers then reads as null.
        return writeList(s_CUR_VERSION, s_MAIL_USERS, lines);
    }

    // ---------------------------------------------------------------- encryption

    /**
     * AES encryption of s, as hex text.
     */
    public static String encrypt(String s)
    {
        try {
            // Key and IV are derived afresh from the fixed seed on each call, so any later decrypt
            // call can reverse the output.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, aesKey(), new IvParameterSpec(aesIv()));
            return toHex(c.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception x) {
            // Any failure, including a null s, surfaces as this unchecked exception.
            throw new IllegalStateException("Encryption failed: " + x);
        }
    }

    /**
     * Reverses encrypt; null when s is not an AES value of this registry.
     */
    public static String decrypt(String s)
    {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, aesKey(), new IvParameterSpec(aesIv()));
            // Bad hex from fromHex, wrong padding or a wrong length all end in the catch below and
            // give null.
            return new String(c.doFinal(fromHex(s)), StandardCharsets.UTF_8);
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Reads a value of the older RC4 form; null when s is not hex text.
     */
    public static String decryptRC4(String s)
    {
        try {
            Cipher c = Cipher.getInstance("ARCFOUR");
            // The whole 16-byte MD5 digest of the seed is the RC4 key; no IV is used.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest("MD5"), "ARCFOUR"));
            return new String(c.doFinal(fromHex(s)), StandardCharsets.UTF_8);
        } catch (Exception x) {
            return null;
        }
    }

    /**
     * Rewrites every stored value that is still in the RC4 form with the AES form. Returns how
     * many were converted.
     */
    public static synchronized int convertRC4ToAES()
    {
        int count = 0;
        try {
            Vector names = readList(s_CUR_VERSION, s_DBNAMES);
            // The key password is not in the names list, so it is added to this local copy only.
            names.addElement(s_PRIKEY_PWD);
            for (Enumeration e = names.elements(); e.hasMoreElements();) {
                String name = (String)e.nextElement();
                String val = readValue(s_CUR_VERSION, name);
                // A value that already decrypts as AES counts as converted and is left alone, so a
                // repeated run finds nothing to count.
                if (null == val || null != decrypt(val))
                    continue;
                String plain = decryptRC4(val);
                // Counted only when both the RC4 read and the write succeed.
                if (null != plain && writeValue(s_CUR_VERSION, name, encrypt(plain)))
                    count++;
            }
        } catch (RuntimeException x) {
            // no registry yet: nothing to convert
        }
        // An encrypt failure mid-loop lands in the catch as IllegalStateException, so the count
        // covers only the entries rewritten before it.
        return count;
    }

    // ---------------------------------------------------------------- registry access

    private static AgiRegKey open(String version, int mode) throws Exception
    {
        // A null version opens the root key itself; the version is appended as is, so it carries
        // its own leading backslash, as s_CUR_VERSION does.
        return AgToolkit.getToolkit().openRegKey(s_ROOT_KEY + (null == version ? "" : version), AgToolkit.ROOT_MACHINE, mode);
    }

    private static String readValue(String version, String name)
    {
        try {
            AgiRegKey key = open(version, AgToolkit.OPEN_READ);
            try {
                String v = key.getStringValue(name);
                // A missing and an empty value both read as null; this is what lets an empty
                // string act as a deletion.
                return (null == v || v.length() == 0) ? null : v;
            } finally {
                // Closed even when the read throws; the outer catch then reports null.
                key.close();
            }
        } catch (Exception x) {
            return null;
        }
    }

    private static boolean writeValue(String version, String name, String value)
    {
        try {
            AgiRegKey key = open(version, AgToolkit.OPEN_WRITE);
            try {
                key.setValue(name, value);
            } finally {
                key.close();
            }
            // Only reached when setValue and close both succeed; a failing close also gives false.
            return true;
        } catch (Exception x) {
            return false;
        }
    }

    private static Vector readList(String version, String name)
    {
        Vector v = new Vector();
        String s = readValue(version, name);
        if (null != s) {
            // StringTokenizer drops empty tokens, so stray or doubled newlines yield no empty
            // names.
            StringTokenizer tok = new StringTokenizer(s, s_LIST_SEP);
            while (tok.hasMoreTokens())
                v.addElement(tok.nextToken());
        }
        return v;
    }

    private static boolean writeList(String version, String name, Vector v)
    {
        StringBuffer buf = new StringBuffer();
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            // The separator goes between entries only, so one entry writes as itself and none
            // writes an empty string.
            if (buf.length() > 0)
                buf.append(s_LIST_SEP);
            buf.append(e.nextElement());
        }
        return writeValue(version, name, buf.toString());
    }

    private static byte[] digest(String alg) throws Exception
    {
        return MessageDigest.getInstance(alg).digest(s_KEY_SEED);
    }

    private static SecretKeySpec aesKey() throws Exception
    {
        byte[] k = new byte[16];
        // The first half of the 32-byte SHA-256 digest is the 128-bit AES key; aesIv takes the
        // second half.
        System.arraycopy(digest("SHA-256"), 0, k, 0, 16);
        return new SecretKeySpec(k, "AES");
    }

    private static byte[] aesIv() throws Exception
    {
        byte[] iv = new byte[16];
        System.arraycopy(digest("SHA-256"), 16, iv, 0, 16);
        return iv;
    }

    private static String toHex(byte[] b)
    {
        StringBuffer buf = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The & 0xf drops sign extension: byte -1 gives 15 and 15, written as "ff".
            buf.append(Character.forDigit((b[i] >> 4) & 0xf, 16));
            buf.append(Character.forDigit(b[i] & 0xf, 16));
        }
        return buf.toString();
    }

    private static byte[] fromHex(String s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() / 2);
        // Stops before a lone last digit, so "abc" gives the single byte 0xab.
        for (int i = 0; i + 1 < s.length(); i += 2) {
            int hi = Character.digit(s.charAt(i), 16);
            int lo = Character.digit(s.charAt(i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException(s);
            out.write((hi << 4) | lo);
        }
        return out.toByteArray();
    }
}
