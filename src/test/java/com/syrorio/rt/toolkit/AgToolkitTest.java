/*
 * Checks the registry that the toolkit keeps in a file under the application root. Each test
 * points the root property at a fresh temporary folder, opens keys by path, root number and open
 * mode, writes values and closes, then reopens the keys to read the values back.
 */
package com.syrorio.rt.toolkit;

import static org.junit.jupiter.api.Assertions.*;

import com.syrorio.rt.util.AGC;
import com.syrorio.shr.util.AgCrypto;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgToolkitTest
{
    @TempDir
    Path root;

    @AfterEach
    void restoreRoot()
    {
        // Without this, a later test that expects the working folder as its root would still see
        // this test's temporary folder.
        System.clearProperty(AGC.ROOT_PROPERTY);
    }

    @Test
    void encryptedValueKeptInTheRegistryFile() throws Exception
    {
        System.setProperty(AGC.ROOT_PROPERTY, root.toString());
        AgToolkit tk = AgToolkit.getToolkit();
        // Nothing has been written yet, so opening with mode 1 throws; the next open, with mode 2,
        // creates the key.
        assertThrows(FileNotFoundException.class, () -> tk.openRegKey("SOFTWARE\\Syrorio\\DB", 2, 1));

        AgiRegKey w = tk.openRegKey("SOFTWARE\\Syrorio\\DB", 2, 2);
        w.setValue("Password", AgCrypto.RegEncrypt("s3cret".getBytes()));
        w.setValue(null, "default");
        w.close();
        // The raw registry file must not contain the plain text, so what is stored under Password
        // is the encrypted bytes.
        assertFalse(new String(Files.readAllBytes(root.resolve(AgToolkit.REGISTRY_FILE))).contains("s3cret"));

        AgiRegKey r = tk.openRegKey("SOFTWARE\\Syrorio\\DB", 2, 1);
        assertEquals("s3cret", new String(AgCrypto.RegDecrypt(r.getBinaryValue("Password"))));
        // A null value name reads and writes the key's default value.
        assertEquals("default", r.getStringValue(null));
        assertNull(r.getStringValue("Missing"));
        // The user's keys (root 3) are apart from the machine's.
        assertThrows(FileNotFoundException.class, () -> tk.openRegKey("SOFTWARE\\Syrorio\\DB", 3, 1));
    }

    @Test
    void closingAParentKeepsWhatASubkeyWroteMeanwhile() throws Exception
    {
        System.setProperty(AGC.ROOT_PROPERTY, root.toString());
        AgToolkit tk = AgToolkit.getToolkit();
        // The parent is opened before the subkey writes and closed after it. If closing the parent
        // wrote back what it held when it was opened, the subkey's User value would be lost.
        AgiRegKey parent = tk.openRegKey("SOFTWARE\\Syrorio", 2, 2);
        AgiRegKey sub = tk.openRegKey("SOFTWARE\\Syrorio\\DB", 2, 2);
        sub.setValue("User", "joe");
        sub.close();
        parent.setValue("Version", "5.0");
        parent.close();
        assertEquals("joe", tk.openRegKey("SOFTWARE\\Syrorio\\DB", 2, 1).getStringValue("User"));
        assertEquals("5.0", tk.openRegKey("SOFTWARE\\Syrorio", 2, 1).getStringValue("Version"));
    }
}
