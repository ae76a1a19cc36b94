/*
 * Checks the plugin's start-up and shutdown log lines, that a config.yml is written into its data
 * folder, and that neither log contains an exception.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Boots the stand-in server with the plug-in as standin.Main does, then stops it.
class BootTest {
    @TempDir
    File dir;

    @Test
    void enablesAndDisablesCleanly() {
        Main server = Main.start(dir);
        // Zero ticks, so the returned text is only what was printed while starting.
        String boot = server.ticks(0);
        assertTrue(server.plugin().isEnabled(), boot);
        // (?s) lets .* span lines; the version and the start-up time may be any value.
        assertTrue(boot.matches("(?s).*\\[INFO] MegaEssentialsLite v\\S+ enabled in \\d+ms\\..*"), boot);
        // A new temporary folder holds no saved data, so every count is zero.
        assertTrue(boot.contains("[INFO]   DataStore: 0 homes, 0 warps, 0 active bans."), boot);
        assertTrue(new File(dir, "plugins/MegaEssentialsLite/config.yml").isFile(), boot);
        String stop = server.stop();
        assertTrue(stop.contains("[INFO] MegaEssentialsLite disabled cleanly."), stop);
        assertTrue(!boot.contains("Exception") && !stop.contains("Exception"), boot + stop);
    }
}
