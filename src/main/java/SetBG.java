/*
 * Sets the desktop background from an image file. main loads the native library, finds the Java
 * home directory, optionally runs Upgrade, and reads background.properties for colour, image and
 * style, using defaults that depend on whether os.version starts with 6. Command-line flags then
 * build a second ImageInfo. Both settings are checked for a supported extension and an existing
 * file before anything is drawn. setBackground decodes the image by extension, waits for it, turns
 * it into a native pixmap and hands that to paintBG. The static props and javaHome fields are
 * shared with saveProps, so main must set them first.
 */
import com.novell.awt.nawt.NGraphics;
import com.novell.awt.nawt.NToolkit;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

class SetBG {

    /**
     * Message strings come from the BackgroundStrings bundle for the default locale; an image name
     * equal to noneStr means paint only the border colour, with no image.
     */
    static ResourceBundle resources = ResourceBundle.getBundle("BackgroundStrings", Locale.getDefault());
    static final String noneStr = resources.getString("noneStr");
    static final String errorStr = resources.getString("errorStr");
    static final String nativeErrorStr = resources.getString("nativeErrorStr");

    /**
     * Holds the image last decoded by setBackground; each call resets it to null before decoding.
     */
    static Image image;
    static String javaHome;
    static Properties props;
    /**
     * propImageInfo holds the settings from the properties file; argImageInfo stays null unless at
     * least one command-line argument was given.
     */
    static ImageInfo propImageInfo;
    static ImageInfo argImageInfo;

    /**
     * Suffixes accepted by isSupportedImageType; setBackground separately picks its decoder from
     * the upper-cased suffix.
     */
    static String[] supportedExts = { ".GIF", ".gif",
				      ".JPG", ".jpg",
				      ".JPEG",".jpeg",
				      ".XPM", ".xpm",
				      ".BMP", ".bmp",
      				      ".PNG", ".png" };


    public static void main(String[] args) {

	boolean promptToUpgrade;
	boolean center = true; // default
	boolean i18n = false; // default
	boolean splash = false; // default
	String borderColor;
	String imageName;
	String imageStyle;
	String i18nStr;
        int i, langId;

	// paintBG, getOSLanguageID and getJavaHomeEnv are native, so nothing below can run without
	// nwbg, and a failed load exits with -1.
	if (loadNative() != 0) {
	    System.out.println(nativeErrorStr);
    	    System.exit(-1);
	}

	// find the java home subtree
	javaHome = getJavaHomeEnv();
        if (javaHome == null)
            javaHome = new String("sys:/java");
        // A trailing separator is stripped so that paths built below, which start with a
        // backslash, get no doubled separator.
        if (javaHome.endsWith("\\") || javaHome.endsWith("/"))
	    javaHome = new String(javaHome.substring(0, javaHome.length()-1 ) );

	promptToUpgrade = true;	// default

	// -np is searched for among all arguments first, because the upgrade must run, or be skipped,
	// before the properties file is read.
	if (args.length > 0) {
	    for (i=0; i < args.length; i++) {
	        if (args[i].equals("-np")) {  // skip the properties upgrade
		    promptToUpgrade = false;
		    break;
		}
	    }
	}
    	if (promptToUpgrade == true)
	    Upgrade.upgrade();

	// load background.properties file	
	props = new Properties();
        boolean firstTime = false;
	// A missing or unreadable properties file counts as a first run; the empty props then yield
	// the defaults below.
	try {
	    FileInputStream pis = new FileInputStream(javaHome +"\\nwgfx\\background.properties");
	    props.load(pis);
	    pis.close();
	}
	catch (IOException ie) {
	    firstTime = true;
	}

	// When os.version starts with 6, the defaults are a red border and a centred GIF; otherwise
	// they are a blue border and a tiled XPM. Any style other than exactly tile means centred.
	if (System.getProperty("os.version").startsWith("6")) { // NW6
            borderColor = props.getProperty("bgcolor", "#CC0000");
            imageName = props.getProperty("bgimage", javaHome + "\\nwgfx\\pixmaps\\Image_Gesture640x480.gif");
	    imageStyle = props.getProperty("image.style", "center");
	} else { // NW5
            borderColor = props.getProperty("bgcolor",  "#0000FF");
            imageName = props.getProperty("bgimage", javaHome + "\\nwgfx\\pixmaps\\Nw_tile.xpm");
	    imageStyle = props.getProperty("image.style", "tile");
	}

	if (imageStyle.equals("tile"))
	    center = false;

	i18nStr = props.getProperty("i18n", "false");
	if (i18nStr.equals("true"))
	    i18n = true;
	else
	    i18n = false;


	langId = getOSLanguageID();

	// create image info object from background.properties
	propImageInfo = new ImageInfo(imageName, center, borderColor, i18n, String.valueOf(langId), javaHome);
	// The file-error message for the properties image must print this copy, because -fn overwrites
	// imageName.
	String propImageName = imageName; // -fn below replaces imageName

	// save properties as we found them the first time
	if ((firstTime == true) && (promptToUpgrade == true))
            saveProps(borderColor, imageName, imageStyle, i18nStr);

	    
        // The flags start from the property values, so each argument changes only what it names.
        // -border and -fn consume the next argument and exit with -1 if it is missing; other
        // arguments such as -np are skipped. For example, -tile -fn a.gif gives a tiled a.gif with
        // the properties border colour.
        if (args.length > 0) {
            // override properties with command line args			
	    for (i = 0; i < args.length; ) {		
		if (args[i].equals("-border")) {
		    if (++i < args.length) 
		        borderColor = args[i];
		    else {
		        System.out.println(resources.getString("bcArgErrStr"));
			System.exit( -1);
		    }
		}
		else if (args[i].equals("-fn")) {
		    if (++i < args.length)
		        imageName = args[i];
		    else {
		        System.out.println(resources.getString("fnArgErrStr"));
			System.exit( -1);
		    }
		    	
		}
		else if (args[i].equals("-i18n"))
		    i18n = true;
		else if (args[i].equals("-center"))
		    center = true;
		else if (args[i].equals("-tile"))
		    center = false;
		else if (args[i].equals("-splash"))
		    // show the command line image for 1 second
		    // before showing the properties image
		    splash = true;
		// Moves past the flag, or past the value that ++i already stepped onto.
		i++;
	    }
	     argImageInfo = new ImageInfo(imageName, center, borderColor, i18n, String.valueOf(langId), javaHome);
	}
	// make sure image names have proper extension
	if ((!propImageInfo.getImageName().equals(noneStr)) && 
		(propImageInfo.getI18N() == false) &&
		(!isSupportedImageType(propImageInfo.getImageName()))) {
	    System.out.println(resources.getString("extErrStr"));
	    System.exit( -1);
	}
	if ( (argImageInfo != null) &&
		(!argImageInfo.getImageName().equals(noneStr)) && 
		(argImageInfo.getI18N() == false) &&
		(!isSupportedImageType(argImageInfo.getImageName()))) {
	    System.out.println(resources.getString("extErrStr"));
	    System.exit( -1);
	}

	// Both image files are checked before any painting, so a bad name exits before the background
	// changes.
	if (propImageInfo.imageFileExist() == false) {
	    System.out.println(resources.getString("fileErrStr"));
	    System.out.println(propImageName);
	    System.exit( -1);
	}

	if ( (argImageInfo != null) && (argImageInfo.imageFileExist() == false) ) {
	    System.out.println(resources.getString("fileErrStr"));
	    System.out.println(imageName);
	    System.exit( -1);
	}

	// With -splash the argument image is shown for one second and then replaced by the properties
	// image, so the stored setting is what stays on screen.
	if (splash == true) {
	    setBackground(argImageInfo);
	    try {
	        Thread.sleep(1000);
		// delay for 1 second
	    } catch (InterruptedException ie) {
	    }
	    setBackground(propImageInfo);
	}
        else if (argImageInfo != null) {
	    setBackground(argImageInfo);
	}
	else {
	    setBackground(propImageInfo);
	}
	// The explicit exit is needed because creating AWT components starts non-daemon threads that
	// would otherwise keep the process alive.
	System.exit(0);
    }

    /**
     * Puts the four settings into the shared props and writes background.properties under
     * javaHome; any write failure is ignored.
     */
    static void saveProps(String border, String filename, String imageStyle, String i18n) {
	props.put("bgcolor", border);
        props.put("bgimage", filename);
	props.put("image.style", imageStyle);
        props.put("i18n", i18n);

	try {
	    FileOutputStream fos;
	    fos = new FileOutputStream(javaHome + "\\nwgfx\\background.properties");
	    props.save(fos, null);
	    fos.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Wraps the arguments in an ImageInfo with i18n off and a null language and Java home.
     */
    public static void setBackground(String fileName, boolean center, String borderColor) {
	setBackground(new ImageInfo(fileName, center, borderColor, false, null, null));
    }

    /**
     * Paints either the border colour alone, for the noneStr name, or a decoded image. The XPM and
     * PNG decoders take the name as a zero-terminated byte array, while BMP and the default
     * toolkit take the Java string. On an error it prints a message and returns without painting.
     */
    public static void setBackground(ImageInfo iInfo) {
	int pixmap;
	NGraphics cg = null;
	String borderColor, imageName;
	boolean center;
	
	pixmap = 0; // default NULL

	imageName = iInfo.getImageName();
	borderColor = iInfo.getBorderColor();
	center = iInfo.getCenter();

	if (imageName.equals(noneStr)) {
	    paintBG(false, center, 0, borderColor);
	    return;
	}


	// Copies the default-encoding bytes and adds one zero byte, so for example a.xpm becomes 6
	// bytes, the last of them 0.
	byte[] imageNameBuf;
	String ucImageName = imageName.toUpperCase();
	try {
	    byte[] theBytes = imageName.getBytes(); // use default encoding
	    imageNameBuf = new byte[theBytes.length+1];

	    for (int i=0; i < theBytes.length; i++)
	        imageNameBuf[i] = theBytes[i];

	    imageNameBuf[theBytes.length] = 0;  // NULL terminate
	} catch (Exception ee) {
	    System.out.println(errorStr + ": " + imageName);
	    return; 

	}
	image = null;
	// The decoder is picked by the upper-cased suffix, so .xpm and .XPM are handled alike; any
	// other suffix goes to the default toolkit.
	if (ucImageName.endsWith(".XPM")) {

	    int width, height, numcolors, i;
	    int[] pixel;
	    int[] data;
	    Integer rgb;

	    // A return value of 0 means the XPM loaded; otherwise image stays null and the else branch
	    // at the end reports the error.
	    if (Xpm.getXpmImage(imageNameBuf) == 0) {
		width = Xpm.getXpmWidth();
		height = Xpm.getXpmHeight();
		numcolors = Xpm.getXpmNumberOfColors();
        
		/* Collect RGB color for each color index in the xpm image */
		pixel = new int[numcolors];
		// Builds a palette from the image's colour strings; each indexed pixel is then replaced by
		// its palette entry, so index 2 becomes pixel[2].
		for (i = 0; i < numcolors; i++) {
		    rgb = Xpm.getColorRGB(Xpm.getXpmIndexedColorStr(i));
		    pixel[i] =  (new Color(rgb.intValue())).getRGB();
		}

		int[] indexedData = new int[width*height];
		data = new int[width*height];
		Xpm.getXpmPixelData(indexedData);
		Xpm.freeXpmImage();
		for (i=0; i < width*(height); i++)
		    data[i] = pixel[indexedData[i]];

		// The packed RGB pixels, stored row by row with a scan length of width, become an Image.
		image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, data, 0, width));
	    }
        } else if (ucImageName.endsWith(".BMP")) {
    	    Bmp bmp = new Bmp();
            image = bmp.loadBitmap(imageName);
	} else if (ucImageName.endsWith(".PNG")) {
	    Png png = new Png(imageNameBuf);
	    image =  png.getImage();
	} else {  // GIF, JPG, and JPEG
	    image = Toolkit.getDefaultToolkit().getImage(imageName);
	}

	// Waiting on the MediaTracker makes sure the image, including a GIF or JPEG that the toolkit
	// loads asynchronously, is complete, so its width and height are known before sizing.
	if (image != null) {
	    MediaTracker tracker;
	    Component dummyC = new Canvas();
	    tracker = new MediaTracker(dummyC);
	    tracker.addImage(image, 1);
	    try { tracker.waitForID(1); } catch (InterruptedException e) {}
	    if (tracker.isErrorID(1)) {
		System.out.println(errorStr);
		return; // error
	    }
	    NToolkit toolkit = (NToolkit)Toolkit.getDefaultToolkit();
	    dummyC.setSize(image.getWidth(null), image.getHeight(null));
	    // Placing the canvas in a packed Frame gives it a peer, so getGraphics returns a context;
	    // the size is set again after pack because pack may change it.
	    Frame f = new Frame();
	    f.add(dummyC);
	    f.pack();
	    dummyC.setSize(image.getWidth(null), image.getHeight(null));

	    cg = (NGraphics)dummyC.getGraphics();
		
	    toolkit.sync();

	    // create pixmap from image
	    pixmap = toolkit.getNativePixmapFromImage(cg, image);
	    // Only centred images pass the border colour; tiled images pass an empty string.
	    if (center == true)
		paintBG(true, true, pixmap, borderColor);
	    else
		paintBG(true, false, pixmap, "");
	    // The pixmap and the frame are released once paintBG has returned.
	    toolkit.freeNativePixmap(pixmap);
	    f.dispose();
	} else {
	    System.out.println(errorStr + ": " + imageName);
	}
    }


    /**
     * Returns true for noneStr or for any name ending in one of supportedExts, comparing against
     * the upper-cased name.
     */
    public static boolean isSupportedImageType(String imageName) {
	int i;
	String ucImageName = imageName.toUpperCase();
	if (ucImageName.equals(noneStr))
	    return true;
	for (i=0; i < supportedExts.length; i++) {
	    if (ucImageName.endsWith(supportedExts[i]))
		return true;
	}
	return false;
    }


    /**
     * Returns 0 when nwbg loads and -1 when it cannot be linked.
     */
    public static int loadNative() {
	int retVal = 0;
  	try {
            System.loadLibrary("nwbg");
      	} catch (UnsatisfiedLinkError e) {
	   retVal = -1;
    	}
	return retVal;
    }

    /**
     * When imageNameSet is false, pixmap is 0 and only the border colour applies.
     */
    public static native int paintBG(boolean imageNameSet, boolean center, int pixmap, String borderColor);
    public static native int getOSLanguageID();

    /* return internal java home env */
    public static native String getJavaHomeEnv();

}
