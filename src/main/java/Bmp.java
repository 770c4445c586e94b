import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

/**
 * Loads an uncompressed 4, 8 or 24-bit BMP with a 40-byte info header into an AWT Image. The
 * fields hold the state of the last file loaded, so one instance handles one load at a time.
 */
class Bmp {
	int[] pixelData;
	byte[] header;
	byte infoHeader[];
	/* This is where we save the various parts of the file that we care about. */
	int HEADER_LENGTH = 14;
	int INFO_LENGTH = 40;
	int imageSize;
	int imageWidth, imageHeight, imagePlanes, imageBitsPerPixel;

	public Bmp() {
	}

	/**
	 * Returns null when the file is rejected and when any exception is thrown while reading it.
	 */
	public Image loadBitmap(String filename) {
		boolean invFlag = false;
		FileInputStream in = null;

		try {
			in = new FileInputStream(filename);

			/* get the Bitmap file header info */
			header = new byte[HEADER_LENGTH];
			// The headers are read back to back. Later reads assume the palette and pixel data
			// follow directly, and the data offset field in the file header is not consulted.
			in.read(header, 0, HEADER_LENGTH);

			/* get the Bitmap information header */
			infoHeader = new byte[INFO_LENGTH];
			in.read(infoHeader, 0, INFO_LENGTH);

			if (!isBMType()) {
				in.close();
				return null;
			}

			// Only the 40-byte info header layout is accepted, because every field offset below
			// assumes it.
			if (getInfoHeaderSize() != INFO_LENGTH) {
				in.close();
				return null;
			}

			/* find out about the image */

			if (isImageCompressed()) {
				System.out.println("Exit, image is compressed");
				in.close();
				return null;
			}

			imageBitsPerPixel = getImageBitsPerPixel();

			if (!isSupportedDepth(imageBitsPerPixel)) {
				in.close();
				return null;
			}

			imageWidth = getImageWidth();
			imageHeight = getImageHeight();
			imagePlanes = getImagePlanes();

			// A negative height marks rows stored top row first. It must be made positive before
			// getImageSize, which computes the size from the height when the header gives none,
			// and hasValidDimensions, which rejects heights of zero or less.
			if (imageHeight < 0) {
				invFlag = true;
				imageHeight *= -1;
			}
			imageSize = getImageSize(imageWidth, imageHeight, imageBitsPerPixel);			

			// The file length from the channel bounds the declared dimensions before any pixel
			// buffer is allocated.
			if (!hasValidDimensions(in.getChannel().size())) {
				in.close();
				return null;
			}
			
			if (imageBitsPerPixel == 24) {
				/*-------------------------------------/
				 * It is a 24 bit file
				 *-------------------------------------*/
				readTrueColorImage(in);			
				
			} else if (imageBitsPerPixel == 8) {
				/*-------------------------------------/
				 * 256 color bitmap image
				 *-------------------------------------*/
				if (!read256ColorImage(in))
					return null;
				
			} else if (imageBitsPerPixel == 4) {
				/*-------------------------------------/
				 * Read the 16 color bitmap image
				 *-------------------------------------*/
				if (!read16ColorImage(in))
					return null;
				
			} else {
				/* Not a 24, 8 or 4 bits per pixel bitmap, Abort... */
				System.out.print("Not a 24, 8 or 4-bit Windows Bitmap");
				System.out.println(" aborting...");
				in.close();
				return null;
			}
			in.close();			
			/*----------------------------------------------------/
			 * Check if the image was flipped upside down.
			 * Most bitmap files store image starting from lower
			 * left of screen. We want to start painting from
			 * upper left.
			 *----------------------------------------------------*/
			if (invFlag == true) {
				// The readers always place the first stored row at the bottom. For a top-down file
				// this reverses the rows again so the first stored row ends up on top.
				pixelData = invertImage(pixelData, imageWidth, imageHeight);
			}
			
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			
			// Pixels are ARGB ints in the default RGB model, and the scan length equals the width
			// because rows are unpadded here.
			Image img = toolkit.createImage(new MemoryImageSource(
					imageWidth, imageHeight, pixelData, 0,
					imageWidth));

			return img;

		} catch (Exception e) {
			System.out.println("Caught exception in loadbitmap! " + e);
			e.printStackTrace(System.out);
			try { if (in != null) in.close(); } catch (IOException ce) {}
			return null;
		}
	}
	
	/**
	 * Only the 'BM' signature is accepted.
	 */
	private boolean isBMType() {
		/*---------------------------------------/
		 * Check to see if it is a valid bitmap 
		 * file. Bitmaps can start with 
		 * the letter 'BM' or the word 'BA'.
		 * if it doesn't start with
		 * 'BM' abort.
		 *---------------------------------------*/
		if ((char) header[0] != 'B' || (char) header[1] != 'M') {
			return false;
		}
		
		return true;
	}
	
	protected boolean isImageCompressed() {
		int compression;
		/*-------------------------------------------/
		 * compression - if not 0 then it is 
		 * compressed and we must quit
		 *-------------------------------------------*/
		compression = (infoHeader[19] << 24)
				| (infoHeader[18] << 16) | (infoHeader[17] << 8) | (infoHeader[16]);
		
		if (compression != 0)
			return true;
		else
			return false;
	}
	
	protected boolean isSupportedDepth(int bitsPerPixel) {
		if (bitsPerPixel == 4 || bitsPerPixel == 8 || bitsPerPixel == 24)
			return true;
		else
			return false;
	}
		
	private int getFileSize(byte[] header) {
		int fileSize;
		
		fileSize = ((header[5] & 0xff) << 24) | ((header[4] & 0xff)  << 16)	| ((header[3] & 0xff) << 8) | (header[2] & 0xff);

		return fileSize;
	}
	
	private int getInfoHeaderSize() {
		int infoSize;
		
		infoSize = ((infoHeader[3] & 0xff) << 24) | ((infoHeader[2] & 0xff)  << 16)	| ((infoHeader[1] & 0xff) << 8) | (infoHeader[0]& 0xff);
		
		return infoSize;
	}	
	
	private int getImageWidth() {
		int width;
		
		/* get the width of the image from the header */
		width = ((infoHeader[7] & 0xff) << 24) | ((infoHeader[6] & 0xff)  << 16) | ((infoHeader[5] & 0xff) << 8) | (infoHeader[4]& 0xff);
			
		return width;
	}
	
	private int getImageHeight() {
		int height;
		
		height = ((infoHeader[11] & 0xff) << 24) | ((infoHeader[10] & 0xff)  << 16)	| ((infoHeader[9] & 0xff) << 8) | (infoHeader[8] & 0xff);
		
		return height;
	}
	
	private int getImagePlanes() {
		int planes;
		
		/*-------------------------------------------/
		 * get the number of planes (supposed to be 1)
		 *-------------------------------------------*/
		planes = ((infoHeader[13] & 0xff) << 8) | infoHeader[12] & 0xff;
		
		return planes;
	}
	
	private int getImageBitsPerPixel() {
		/*-------------------------------------------------/
		 * get the number of bits per pixel supported 
		 * (should be at least 1 for
		 * monochrome, 4 for 16 colors, 8 for 256, or 24 
		 * for 24 bit colour...)
		 *-------------------------------------------------*/
		int bitsPerPixel = ((infoHeader[15] & 0xff) << 8) | infoHeader[14] & 0xff;
		
		return bitsPerPixel;
	}
	
	private int getImageSize(int width, int height, int bitsPerPixel) {
		/*------------------------------------------------/
		 * get the image size from the file header. 
		 * Note the image size includes padding 
		 * and must be divisible by 4 bytes
		 *------------------------------------------------*/
		int size = ((infoHeader[23] & 0xff) << 24) | ((infoHeader[22] & 0xff)  << 16) | ((infoHeader[21] & 0xff) << 8) | (infoHeader[20] & 0xff);
		
		/*--------------------------------------/
		 * If the image size is zero, then we must
		 * calculate it by hand, that should be
		 * pretty easy to do
		 *--------------------------------------*/

		if (size == 0) {
			// Each row is padded to a multiple of 32 bits. For example, width 3 at 8 bits gives 24
			// + 31 = 55, masked to 32 bits, which is 4 bytes per row, so height 2 gives 8.
			int bytes = width * bitsPerPixel + 31;
			bytes &= ~31;
			bytes = bytes >>3;
			size = bytes*height;
		}
		return size;
	}
	
	/*--------------------------------------------------/
	 * the pixel data described by the header must fit
	 * inside the file
	 *--------------------------------------------------*/
	private boolean hasValidDimensions(long fileLength) {
		if (imageWidth <= 0 || imageHeight <= 0)
			return false;
		// Computed in long so width times depth cannot overflow. For example, width 5 at 24 bits
		// gives 120 + 31 = 151, masked to 128 bits, which is 16 bytes.
		long rowBytes = (((long) imageWidth * imageBitsPerPixel + 31) & ~31L) >> 3;
		// The height is compared against fileLength / rowBytes instead of multiplying, so the
		// product cannot overflow. rowBytes is at least 1 because the width is positive and the
		// depth is at least 4.
		if (rowBytes > fileLength || imageHeight > fileLength / rowBytes)
			return false;
		return imageSize <= fileLength;
	}

	private int getColorsUsed() {
		int colorsUsed = ((infoHeader[35] & 0xff) << 24) | ((infoHeader[34] & 0xff)  << 16) | ((infoHeader[33] & 0xff) << 8) | (infoHeader[32] & 0xff);
		return colorsUsed;
	}
	
	/*--------------------------------------------------/
	 * routine to invert image if height is negative
	 *--------------------------------------------------*/
	private int[] invertImage(int[] srcImg, int width, int height) {
		int destPos, srcPos;

		int[] destImg = new int[srcImg.length];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				destPos = y * width + x;
				srcPos = ((height - 1 - y)) * width + x;
				destImg[destPos] = srcImg[srcPos];
			}
		}
		return destImg;
	}
	
	/*--------------------------------------------/
	 * Helper function to read in the red-green-blue
	 * colour index pairs
	 *--------------------------------------------*/
	protected int[] readColorMap(FileInputStream in, int bitsPerPixel) {
		byte[] colorIndex;
		int[] rgbs;
		int numberOfColors;
		int BYTES_PER_COLOR = 4;
		int buffIndex = 0;

		numberOfColors = getColorsUsed();

		if (numberOfColors > (1 << bitsPerPixel))
			return null;
		
		if (numberOfColors > 0)
			rgbs = new int[numberOfColors];
		else
			rgbs = new int[1 << bitsPerPixel];
			
		colorIndex = new byte[rgbs.length * BYTES_PER_COLOR];

		try {
			in.read(colorIndex, 0, rgbs.length * BYTES_PER_COLOR);
		} catch (IOException e) {
			return null;
		}

		for (int i = 0; i < rgbs.length; i++) {
			// Entries are stored blue, green, red, reserved. The reserved byte is ignored and
			// alpha is set to 255 so every color is opaque.
			rgbs[i] = (255 << 24)	| ((colorIndex[buffIndex + 2] & 0xff) << 16) | ((colorIndex[buffIndex+1] & 0xff) << 8) | (colorIndex[buffIndex] & 0xff);
			buffIndex += BYTES_PER_COLOR;
		}
		return rgbs;
	}
	
	/*-----------------------------------/
	 * True color images must be read in
	 * a value at a time, (b,g,r) = 3 bytes
	 *-----------------------------------*/	
	public boolean readTrueColorImage(FileInputStream in)
	  throws IOException
	{
		byte rgb[];
		int buffIndex = 0;
		int paddingBytes;
		
		// This is the per-row gap after the pixel bytes. For example, width 5 with 16 bytes per
		// row gives 16 - 15 = 1.
		paddingBytes = imageSize / imageHeight - imageWidth * 3;
		pixelData = new int[imageHeight * imageWidth];
		rgb = new byte[(imageWidth+paddingBytes) * 3 * imageHeight];
		
		in.read(rgb, 0, (imageWidth+paddingBytes)*3*imageHeight);

		for (int y = 0; y < imageHeight; y++) {
			for (int x = 0; x < imageWidth; x++) {
				// The first row read is written to the bottom line, because files store the bottom
				// row first unless the height was negative.
				pixelData[(imageHeight - y - 1) * imageWidth + x] =
					(255 << 24) |
					((rgb[buffIndex + 2] & 0xff) << 16) |
					((rgb[buffIndex + 1] & 0xff) << 8) |
					 (rgb[buffIndex] & 0xff);
				buffIndex += 3;
			}
			buffIndex += paddingBytes;
		}
		return true;
	}
	
	public boolean read256ColorImage(FileInputStream in)
	throws IOException
	{
		int[] rgbs;
		byte buff[];
		int buffIndex = 0;
		int paddingBytes;		
		
		rgbs = readColorMap(in, imageBitsPerPixel);
		
		if (rgbs == null) {
			in.close();
			return false;
		}
		
		// For example, width 3 with 4 bytes per row gives 1 padding byte.
		paddingBytes = imageSize / imageHeight - imageWidth;
		pixelData = new int[imageWidth * imageHeight];
		buff = new byte[(imageWidth+paddingBytes) * imageHeight];

		in.read(buff, 0, (imageWidth+paddingBytes)*imageHeight);
		try {
			for (int y = 0; y < imageHeight; y++) {
				for (int x = 0; x < imageWidth; x++) {
					pixelData[imageWidth * (imageHeight - y - 1) + x] =
					rgbs[buff[buffIndex] & 0xff];
	
					buffIndex++;
				}
				buffIndex += paddingBytes;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			in.close();
			return false;
		}
		return true;
	}
	
	public boolean read16ColorImage(FileInputStream in)
	throws IOException
	{
		int[] rgbs;
		int i = 0;
		int mod = 0;
		
		
		rgbs = readColorMap(in, imageBitsPerPixel);
		
		if (rgbs == null) {
			in.close();
			return false;
		}		
		
		
		/*-----------------------------------------/
		 * Need to compute padding 
		 * Every scan line on the screen must fall 
		 * on a byte boundary, since we are
		 * using four bits per pixel, each byte
		 * will contain two pixel.  So every
		 * get a pixel just for odd even or 2.
		 * So padding is more or less easy 
		 * calculated.
		 *----------------------------------------*/
		if (imageWidth % 8 == 0 || imageWidth % 8 > 6)
			mod = 0;
		else if (imageWidth % 8 <= 2)
			mod = 3;
		else if (imageWidth % 8 <= 4)
			mod = 2;
		else mod = 1;
			
		pixelData = new int[imageWidth * imageHeight];
		byte buff[];
		buff = new byte[((imageWidth + 1)/ 2 + mod) * imageHeight];
		
		in.read(buff, 0, ((imageWidth + 1)/ 2 + mod)*imageHeight);

		/*-----------------------------/
		 * Really not right, but can get away 
		 * with it.
		 *-----------------------------*/
		 
		byte pixValue;
		int pixelX = 0;
		int pointX = 0;
		
		for (int line = 0; line < imageHeight; line++) {
			pointX = 0;
			// This is the byte offset of the stored row that belongs on screen line `line`. Stored
			// rows run bottom up.
			int limit = ((imageHeight - 1) - line) * ((imageWidth + 1)/2 + mod);
			for (int j = 0; j < imageWidth; j++) {
				pixValue = buff[limit + j];
				
				// The high nibble is the left pixel of each pair. The break after either nibble
				// stops the row at exactly imageWidth pixels.
				pixelData[pixelX] = rgbs[(pixValue >> 4) & 0x0f];
				pixelX++;
				pointX++;
				if (pointX == imageWidth)
					break;
					
				pixelData[pixelX] = rgbs[pixValue & 0xf];
				pixelX++; 
				pointX++;
				if (pointX == imageWidth) 
					break;				
			}		
						
		}
		return true;
	}
	
	public static void main(String[] args) {
		Bmp bm = new Bmp();
		String filename;
		
		if(args.length > 0)
			filename = args[0];
		else	
			filename = new String("c:\\test.bmp");
			
		Image i1 = bm.loadBitmap(filename);
		
		if(i1 != null)
			bm.showIt(i1);
	}

	public void showIt(Image  i1)
	{
		JFrame frame = new JFrame        ("BMP Image Test");
		JButton b1 = new JButton("test", new ImageIcon(i1));		
    	frame.addWindowListener (new MyWindowListener(this));  
    	frame.getContentPane().add  (b1, BorderLayout.CENTER);
    	frame.pack();
    	frame.show();		    
	}
    static class MyWindowListener extends WindowAdapter {
        private final Bmp owner;
        public MyWindowListener(Bmp bmp) {
            owner = bmp;
        }
        public void windowClosed(WindowEvent e) {
	        System.out.println(" windowClosed: ");
        }

        /**
         * Closing the window ends the whole JVM.
         */
        public void windowClosing(WindowEvent e) {
	        System.exit(0);
        }
    }
}
