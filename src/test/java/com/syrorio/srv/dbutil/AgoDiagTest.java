/*
 * Writes a JavaHome entry into a registry held in a temporary application root. It then captures
 * what AgoDiag.testPathOrdering prints. The output must name the made-up JDK's bin folder and say
 * a fatal error was ignored, since that folder cannot be on PATH.
 */
package com.syrorio.srv.dbutil;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.rt.toolkit.AgToolkit;
import com.syrorio.rt.toolkit.AgiRegKey;
import com.syrorio.srv.dbtools.ToolTestDb;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgoDiagTest {

  /** The JDK's folder comes from the registry; its bin folder is missing from PATH. */
  @Test
  void pathTestReportsTheJdkMissingFromPath(@TempDir Path dir) throws Exception {
    // A one-element array carries the output out of the lambda, which cannot assign a local
    // variable.
    String[] out = new String[1];
    ToolTestDb.inRoot(dir, () -> {
      // Opened for writing under the machine root; inRoot keeps the change in dir, not in the real
      // registry.
      AgiRegKey key = AgToolkit.getToolkit().openRegKey("Software\\JavaSoft\\Java Development Kit\\1.2",
          AgToolkit.ROOT_MACHINE, AgToolkit.OPEN_WRITE);
      key.setValue("JavaHome", dir.resolve("test-jdk").toString());
      key.close();
      // The AgoDiag arguments are passed exactly as given; only the printed text is checked.
      out[0] = ToolTestDb.out(() -> new AgoDiag(false, null, false).testPathOrdering());
    });
    assertTrue(out[0].contains(dir.resolve("test-jdk") + File.separator + "bin"), out[0]);
    assertTrue(out[0].contains("FATAL ERROR WAS IGNORED"), out[0]);
  }
}
