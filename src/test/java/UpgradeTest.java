/*
 * Runs Upgrade.main in this JVM against a java home in the temp folder and checks what becomes of
 * nwgfx\background.properties. Since Upgrade reads java.home and os.version as system properties,
 * upgrade swaps both in and restores them in a finally block so later tests see the real values
 * even after a failure. It returns the file's text, or null when no file is left.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class UpgradeTest {
    @TempDir
    Path dir;

    String file(String name) {
        // The backslashes are part of the name, so where they are not path separators this is one
        // file directly in the temp folder.
        return dir.resolve("sys:java") + "\\nwgfx\\" + name;
    }

    /** Runs Upgrade with java.home at the test's folder; returns background.properties, or null. */
    String upgrade(String osVersion) throws Exception {
        String javaHome = System.getProperty("java.home"), os = System.getProperty("os.version");
        System.setProperty("java.home", dir.resolve("sys:java").toString());
        System.setProperty("os.version", osVersion);
        try {
            Upgrade.main(new String[0]);
        } finally {
            System.setProperty("java.home", javaHome);
            System.setProperty("os.version", os);
        }
        Path properties = Path.of(file("background.properties"));
        return Files.exists(properties) ? Files.readString(properties) : null;
    }

    @ParameterizedTest
    @CsvSource({ "6.0, nw5_tile.xpm, '/* XPM */', true", "6.0, nw_tile.xpm, '/* XPM */', true",
                 "6.0, custom.xpm, '/* NW5_TILE_FORMAT */', true", "6.0, custom.xpm, '/* NW_TILE_FORMAT */', true",
                 "6.0, custom.xpm, '/* XPM */', false", "5.0, nw_tile.xpm, '/* XPM */', false" })
    void anOldTileImageDropsThePropertiesOnNW6(String os, String image, String text, boolean dropped) throws Exception {
        Files.writeString(Path.of(file("pixmaps\\" + image)), text);
        Files.writeString(Path.of(file("background.properties")), "bgimage=" + image + "\n");
        assertEquals(dropped, upgrade(os) == null);
    }

    @Test
    void aCustomBackgroundXpmGetsProperties() throws Exception {
        // With no properties file, a background.xpm in pixmaps is enough for Upgrade to write
        // properties that tile it.
        Files.writeString(Path.of(file("pixmaps\\background.xpm")), "/* XPM */");
        String saved = upgrade("6.0");
        assertTrue(saved.contains("bgimage=background.xpm") && saved.contains("image.style=tile"), saved);
    }
}
