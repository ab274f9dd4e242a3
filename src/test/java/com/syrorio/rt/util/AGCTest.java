/*
 * Checks how the application root and the ini settings under it are found. With the root property
 * set, the root is that folder and lookups read an ini file written there; without the property,
 * the root is the JVM's working directory.
 */
package com.syrorio.rt.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AGCTest
{
    @TempDir
    Path root;

    @AfterEach
    void restoreRoot()
    {
        System.clearProperty(AGC.ROOT_PROPERTY);
    }

    @Test
    void iniUnderTheRootWithTheCallersDefault() throws Exception
    {
        System.setProperty(AGC.ROOT_PROPERTY, root.toString());
        assertEquals(root.toFile().getAbsoluteFile(), AGC.getApplicationRoot());
        // No ini file exists yet in the fresh folder, so these answers come from built-in
        // defaults.
        assertEquals("SilverStream/Classes", AGC.getClassPath());
        assertEquals("SilverStream/Meta/Agents/Types/", AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Agents"),
                     "the one-argument form answers the setting's usual default");

        Files.write(root.resolve(AGC.INI_FILE), "com.syrorio.srv.ambry.Location.Classes = Web/Classes\n".getBytes());
        // Once the ini names a key, its value wins over the caller's default. A key with no entry
        // falls back to the given default, or to null in the one-argument form.
        assertEquals("Web/Classes", AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Classes", "SilverStream/Classes"));
        assertEquals("dflt", AGC.getStringFromIni("no.such.key", "dflt"));
        assertNull(AGC.getStringFromIni("no.such.key"));
        assertEquals(new File(new File(root.toFile(), "Resources"), "AgOrbs.conf").getPath(), AGC.getResourcesPath("AgOrbs.conf"));
    }

    @Test
    void rootIsTheWorkingFolderWithoutTheProperty()
    {
        assertEquals(new File(System.getProperty("user.dir")).getAbsoluteFile(), AGC.getApplicationRoot());
    }
}
