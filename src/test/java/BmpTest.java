/*
 * Builds tiny 2 x 2 BMP files in memory in 24-, 8- and 4-bit forms, writes each to the temp folder
 * and checks what Bmp.loadBitmap makes of them. The pixel test paints the loaded image onto an RGB
 * buffer and compares every pixel with PICTURE. The broken-file test changes one header byte and
 * expects null. The viewer test runs Bmp.main and inspects the window it shows.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JButton;
import javax.swing.JFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BmpTest {
    /** The 2 x 2 picture: top left, top right, bottom left, bottom right. */
    static final int[] PICTURE = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF };

    @TempDir
    Path dir;

    /** The picture as a BMP file with no image size in its header, rows padded to 4 bytes. */
    byte[] bmp(int bits, boolean topDown) {
        // palette is 0 for 24 bits and otherwise 2 to the bits (256 for 8, 16 for 4); rowBytes
        // rounds a 2-pixel row up to whole 4-byte words, so 24 bits gives 4 * ((48 + 31) / 32) =
        // 8, and 8 or 4 bits give 4.
        int palette = bits == 24 ? 0 : 1 << bits, rowBytes = 4 * ((2 * bits + 31) / 32);
        // 54 bytes of file and info header, 4 bytes per palette entry, then the two rows.
        ByteBuffer b = ByteBuffer.allocate(54 + 4 * palette + 2 * rowBytes).order(ByteOrder.LITTLE_ENDIAN);
        // File header: signature, total size, reserved, then the offset where pixel data starts,
        // just past the palette.
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(54 + 4 * palette);
        // Info header: its own size, width 2, a negative height to mark top-down row order, one
        // plane and the bit depth.
        b.putInt(40).putInt(2).putInt(topDown ? -2 : 2).putShort((short) 1).putShort((short) bits);
        // Compression 0 (none), image size 0, both resolutions, colours used and important colours
        // all zero.
        b.putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        // Little-endian putInt writes each RGB as blue, green, red, 0, which is the BMP palette
        // order; only the first four entries are the picture, so palette index n is PICTURE[n].
        for (int i = 0; i < palette; i++)
            b.putInt(i < 4 ? PICTURE[i] : 0);
        for (int row = 0; row < 2; row++) {
            // Bottom-up files store the bottom row first, so stored row 0 is picture row 1.
            int y = topDown ? row : 1 - row, start = b.position();
            // At 4 bits both pixels share one byte, the left one in the high nibble, as palette
            // indices 2y and 2y + 1.
            if (bits == 4)
                b.put((byte) (2 * y << 4 | 2 * y + 1));
            for (int x = 0; x < 2 && bits != 4; x++) {
                int rgb = PICTURE[2 * y + x];
                if (bits == 8)
                    b.put((byte) (2 * y + x));
                else
                    b.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
            }
            // Skips the row's padding, which stays zero because the buffer starts zeroed, e.g. 2
            // bytes after a 6-byte 24-bit row.
            b.position(start + rowBytes);
        }
        return b.array();
    }

    Image load(byte[] file) throws Exception {
        Path path = dir.resolve("test.bmp");
        Files.write(path, file);
        return new Bmp().loadBitmap(path.toString());
    }

    @ParameterizedTest
    @CsvSource({ "24, false", "24, true", "8, false", "4, false" })
    void loadsThePixels(int bits, boolean topDown) throws Exception {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        // Drawing into a TYPE_INT_RGB buffer turns whatever Image the loader returns into readable
        // pixels; the mask below drops alpha.
        image.getGraphics().drawImage(load(bmp(bits, topDown)), 0, 0, null);
        for (int i = 0; i < 4; i++)
            assertEquals(PICTURE[i], image.getRGB(i % 2, i / 2) & 0xFFFFFF, "pixel " + i);
    }

    @ParameterizedTest
    @CsvSource({ "1, 65", "30, 1", "19, 100" }) // not BM, compressed, wider than the file holds
    void rejectsABrokenFile(int offset, byte value) throws Exception {
        byte[] file = bmp(24, false);
        file[offset] = value;
        assertNull(load(file));
    }

    @Test
    void viewerOpensItsWindowWithTheImage() throws Exception {
        Files.write(dir.resolve("test.bmp"), bmp(24, false));
        Bmp.main(new String[] { dir.resolve("test.bmp").toString() });
        for (Frame frame : Frame.getFrames()) {
            if (frame.isVisible()) {
                // Disposed before the asserts so a failing check still closes the window.
                frame.dispose();
                assertEquals("BMP Image Test", frame.getTitle());
                // The content pane's first component must be a button whose icon is the
                // 2-pixel-wide image.
                assertEquals(2, ((JButton) ((JFrame) frame).getContentPane().getComponent(0)).getIcon().getIconWidth());
                return;
            }
        }
        fail("no window");
    }
}
