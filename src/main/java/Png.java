/*
 * Builds an AWT image from PNG bytes through native decoder calls. The width, height and pixel
 * calls follow pngInit; when pngInit returns nonzero, image stays null.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

class Png {
	int imageWidth, imageHeight;
	Image image = null;
	public static native int getPngPixelData(int[] data);
	public static native int getPngWidth();
	public static native int getPngHeight();
	public static native int pngInit(byte[] pngFile);
	
	public Png(byte[] pngFile) {
		if(pngInit(pngFile) == 0) {
			imageWidth = getPngWidth();
			imageHeight = getPngHeight();

			int[] dataArray;
			dataArray = new int[imageWidth * imageHeight];

			// The array holds one int per pixel, row after row, with the row length equal to the
			// image width.
			getPngPixelData(dataArray);

			Toolkit toolkit = Toolkit.getDefaultToolkit();
			image = toolkit.createImage(new MemoryImageSource(
				imageWidth, imageHeight, dataArray, 0, imageWidth ));
		}
	}

	public Image getImage() {
		return image;
	}
}
