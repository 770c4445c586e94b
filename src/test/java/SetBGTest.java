/*
 * Checks SetBG end to end: each test lays out images and a background.properties under a java home
 * in the temp folder, runs SetBG in a separate JVM with that home as JAVA_HOME and a chosen
 * os.version and LANGUAGE_ID, then reads the exit status, the combined output and screen pixels
 * through Robot. Expected messages come from the same BackgroundStrings bundle, so the tests
 * follow its wording. The last two tests call SetBG and ImageInfo directly instead.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs SetBG as its own process on the test's X screen and reads the root window back. */
class SetBGTest {
    static final ResourceBundle STRINGS = ResourceBundle.getBundle("BackgroundStrings");
    /**
     * A and B are image colours distinct from the border colours GREEN and BLUE, so a pixel shows
     * whether image or border was painted there.
     */
    static final int GREEN = 0x00FF00, BLUE = 0x0000FF, A = 0x336699, B = 0x996633;

    @TempDir
    Path dir;
    String home; // the java home: the colon makes image names that start with it complete
    String output;
    String languageId = "4";
    String libraryPath = "target/native";

    @BeforeEach
    void home() {
        // Reset before each test because the first test moves home to a different folder.
        home = dir.resolve("sys:java").toString();
    }

    String pixmap(String name) {
        // The backslashes are part of the string; where backslash is not a path separator, this
        // names a single file directly in the temp folder, so no folders have to be created.
        return home + "\\nwgfx\\pixmaps\\" + name;
    }

    /** A 4 x 4 image of one colour, in the format its extension names. */
    static void image(String file, int rgb) throws Exception {
        String ext = file.substring(file.lastIndexOf('.') + 1);
        if (ext.equals("xpm")) {
            Files.writeString(Path.of(file), String.format("/* XPM */\nstatic char *i[] = {\n\"4 4 1 1\",\n"
                + "\"a c #%06X\",\n\"aaaa\",\n\"aaaa\",\n\"aaaa\",\n\"aaaa\"};\n", rgb));
            return;
        }
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++)
            image.setRGB(i % 4, i / 4, rgb);
        ImageIO.write(image, ext, new File(file));
    }

    void properties(String text) throws Exception {
        Files.writeString(Path.of(home + "\\nwgfx\\background.properties"), text);
    }

    int setBG(String osVersion, String... args) throws Exception {
        // The exports open sun.awt and java.awt.peer to SetBG's classes; os.version goes in as a
        // system property so each test picks the OS level SetBG sees.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "--add-exports", "java.desktop/java.awt.peer=ALL-UNNAMED",
            "-Djava.library.path=" + libraryPath, "-Dos.version=" + osVersion, "-cp", "target/classes", "SetBG"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read collect every message; reading to the end
        // before waitFor keeps the child from blocking on a full pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("JAVA_HOME", home);
        builder.environment().put("LANGUAGE_ID", languageId);
        Process process = builder.start();
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    static int pixel(int x, int y) throws Exception {
        return new Robot().getPixelColor(x, y).getRGB() & 0xFFFFFF;
    }

    /** Asserts the screen's corner and middle colours. */
    static void screen(int corner, int middle) throws Exception {
        assertEquals(corner, pixel(0, 0), "corner");
        assertEquals(middle, pixel(511, 383), "middle");
    }

    @Test
    void firstRunWritesTheDefaultsAndPaintsTheDefaultImage() throws Exception {
        image(pixmap("Image_Gesture640x480.gif"), A);
        // With no properties file, os.version 6.0 writes red, centred defaults; Properties.store
        // escapes the '#', hence the backslash in the expected text.
        assertEquals(0, setBG("6.0"), output);
        String saved = Files.readString(Path.of(home + "\\nwgfx\\background.properties"));
        assertTrue(saved.contains("bgcolor=\\#CC0000") && saved.contains("image.style=center"), saved);
        screen(0xCC0000, A);

        // A fresh home on 5.0 gets blue tiled defaults naming Nw_tile.xpm; that file is absent, so
        // the run ends with 255 and the file error, yet the defaults are still saved.
        home = dir.resolve("nw5:java").toString();
        assertEquals(255, setBG("5.0"), output);
        assertTrue(output.contains(STRINGS.getString("fileErrStr")), output);
        saved = Files.readString(Path.of(home + "\\nwgfx\\background.properties"));
        assertTrue(saved.contains("bgcolor=\\#0000FF") && saved.contains("Nw_tile.xpm") && saved.contains("image.style=tile"), saved);
    }

    @ParameterizedTest
    @CsvSource({ "a.xpm, -tile, 0x336699", "a.bmp, -center, 0x00FF00", "a.png, -center, 0x00FF00", "NONE, -center, 0x00FF00" })
    void eachLoaderPaintsItsImage(String name, String style, int corner) throws Exception {
        // bgimage=NONE keeps the file's image out of the way, so only the arguments pick the image
        // and border.
        properties("bgimage=NONE\n");
        if (!name.equals("NONE"))
            image(pixmap(name), A);
        assertEquals(0, setBG("5.0", "-np", "-fn", name, style, "-border", "#00FF00"), output);
        // A tiled image covers the corner too, a centred one leaves the border colour there, and
        // with NONE the whole screen is the border colour.
        screen(corner, name.equals("NONE") ? GREEN : A);
    }

    @Test
    void argumentsOverrideTheFileAndSplashEndsOnTheFilesImage() throws Exception {
        properties("bgimage=a.png\nbgcolor=#0000FF\nimage.style=center\n");
        image(pixmap("a.png"), A);
        image(pixmap("b.gif"), B);
        // Arguments win over the file: green border, b.gif in the middle.
        assertEquals(0, setBG("5.0", "-np", "-fn", "b.gif", "-border", "#00FF00"), output);
        screen(GREEN, B);
        // With -splash the screen ends on the file's own a.png and blue colour rather than the
        // arguments.
        assertEquals(0, setBG("5.0", "-np", "-splash", "-fn", "b.gif", "-border", "#00FF00"), output);
        screen(BLUE, A);
    }

    @ParameterizedTest
    @CsvSource({ "7, 0x336699", "9, 0x996633" })
    void i18nFindsTheLanguagesImageOrFallsBackToLanguage4(String language, int colour) throws Exception {
        properties("bgimage=NONE\n");
        String pixmaps = home + "\\nwgfx\\locale\\pixmaps\\6pack\\";
        new File(pixmaps).mkdir();
        // Language 7 has both a png and a gif named logo, language 4 only a gif, and language 9
        // has no folder at all.
        for (String[] image : new String[][] { { "7", "logo.png", "" + A }, { "7", "logo.gif", "" + B }, { "4", "logo.gif", "" + B } }) {
            new File(pixmaps + image[0]).mkdir(); // looked up as a folder, opened by its full name
            image(pixmaps + image[0] + "/" + image[1], Integer.parseInt(image[2]));
            image(pixmaps + image[0] + "\\" + image[1], Integer.parseInt(image[2]));
        }
        languageId = language;
        assertEquals(0, setBG("6.0", "-np", "-i18n", "-fn", "logo", "-center"), output);
        // Language 7 shows A, so its png is chosen over the gif of the same name; language 9 shows
        // B, language 4's gif.
        assertEquals(colour, pixel(511, 383));
    }

    @ParameterizedTest
    @CsvSource({ "bcArgErrStr, -border", "fnArgErrStr, -fn", "extErrStr, -fn x.txt", "fileErrStr, -fn missing.gif",
                 "nativeErrorStr, -np" })
    void mistakesEndWithStatus255AndAMessage(String message, String args) throws Exception {
        properties("bgimage=NONE\n");
        // A library path holding no native library makes loading fail, which gives the native
        // error.
        if (message.equals("nativeErrorStr"))
            libraryPath = "none";
        // Every case starts with -np and the rest is split on spaces, so -border with no colour
        // and -fn with no name test missing values.
        assertEquals(255, setBG("5.0", ("-np " + args).split(" ")), output);
        assertTrue(output.contains(STRINGS.getString(message)), output);
    }

    @Test
    void supportedImageTypesIgnoreCase() {
        assertTrue(SetBG.isSupportedImageType("photo.JpEg"));
        // The special name none counts as supported even without an extension.
        assertTrue(SetBG.isSupportedImageType("none"));
        assertFalse(SetBG.isSupportedImageType("photo.tif"));
    }

    @Test
    void bareImageNamesGetThePixmapsFolder() {
        assertEquals("c:\\x.gif", new ImageInfo("c:\\x.gif", true, "#000000", false, null, "h").getImageName());
        // A name holding a colon is kept as given, while a bare name is put under the home's
        // nwgfx\pixmaps folder.
        assertEquals("h\\nwgfx\\pixmaps\\x.gif", new ImageInfo("x.gif", true, "#000000", false, null, "h").getImageName());
    }
}
