/*
 * Adjusts background.properties before the background is set. If the file exists and os.version
 * starts with 6, the file is deleted when it points at either of the two older tile images, so
 * that the new defaults apply. If the file is missing but pixmaps\background.xpm exists and is
 * neither tile, a properties file that tiles that image is written. isNW5Tile and isOldNWDefault
 * recognise a file by its name or by a marker in its first read.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

class Upgrade {

    static String javaHome;

    public static void upgrade() {

	// find the java home subtree
	javaHome = System.getProperty("java.home");
	// Java home comes from the java.home property, falling back to sys:/java, and loses any
	// trailing separator before paths are appended.
	if (javaHome == null)
	    javaHome = new String("sys:/java");
        if (javaHome.endsWith("\\") || javaHome.endsWith("/"))
	    javaHome = new String(javaHome.substring(0, javaHome.length()-1 ) );

	File bgProps = new File(javaHome +"\\nwgfx\\background.properties");
	if (bgProps.exists() ) { // background.properties exists
	    // An existing file is examined only when os.version starts with 6.
	    if (! System.getProperty("os.version").startsWith("6")) { // not nw6, must be nw5
	        return; // nothing to upgrade
	    }
	    Properties props = new Properties();
	    FileInputStream pis = null;
	    String bgImage = null;
	    try {
		pis = new FileInputStream(javaHome +"\\nwgfx\\background.properties");
		props.load(pis);	
		bgImage = props.getProperty("bgimage", javaHome +"\\nwgfx\\pixmaps\\Nw_tile.xpm");
		pis.close();

		String bgImageName = bgImage;
		// make sure image names have path
		if (bgImage.toUpperCase().indexOf("NWGFX") == -1)
		    bgImageName = new String(javaHome +"\\nwgfx\\pixmaps\\" + bgImage);
		File f = new File(bgImageName);
		// if bgImage is the NW5_TILE pixmap or the old NW default, drop the properties
		if (f.exists() && 
		       (isNW5Tile(f) || isOldNWDefault(f))) {
		    try {
			File pFile;
			pFile = new File(javaHome +"\\nwgfx\\background.properties");
		        // Once the file is deleted, SetBG finds no properties file, treats the run as a
		        // first run and saves the new defaults.
		        pFile.delete();
	            }
	            catch (SecurityException e) {
	            }
		}
	    }
	    catch (IOException ie) {
	    }
	}
	else {  // background.properties does not exist
	    String bgImageName = new String(javaHome +"\\nwgfx\\pixmaps\\background.xpm");
	    File f = new File(bgImageName);
	    // if background.xpm exists and it is not NW5_Tile and not Old NW default
	    if (f.exists() && (!isNW5Tile(f)) && (!isOldNWDefault(f)))  {
	        Properties props = new Properties();
		FileOutputStream fos;

	        // bgimage is stored as a bare name, which the existing-file branch above resolves
	        // against the pixmaps directory.
	        props.put("bgimage", "background.xpm");
		props.put("image.style", "tile");
		props.put("i18n", "false");
		try {
	            fos = new FileOutputStream(javaHome +"\\nwgfx\\background.properties");
	            props.save(fos, null);
	            fos.close();
                }
                catch (Exception e) {
    		}
	    }
	}
    } /* end upgrade() */



    /**
     * True when the file name contains NW5_TILE, or when the first read of up to 80 bytes contains
     * NW5_TILE_FORMAT, ignoring case. A missing or unreadable file gives false.
     */
    public static boolean isNW5Tile(File f) {
	FileInputStream fis;
	boolean retVal = false;
	byte[] bbuf = new byte[80];
	int x;

	// know it's NW5_Tile by its name
	if (f.getName().toUpperCase().indexOf("NW5_TILE") != -1) 
	    return true;

	try {
	    fis = new FileInputStream(f);
	    try  {
	        x = fis.read(bbuf);
	        if (x>0) {
		    String sbuf = new String(bbuf, 0, x);
		    if (sbuf.toUpperCase().indexOf("NW5_TILE_FORMAT")!=-1)
		        retVal = true;
	        }
	        fis.close();
	    } catch (IOException ie) {
	        try { fis.close(); } catch (IOException ee) {}
	    }
	} catch (FileNotFoundException fe) {
	}
	return retVal;
    }

    /**
     * Runs the same test as isNW5Tile, using NW_TILE and NW_TILE_FORMAT; NW5_TILE does not contain
     * NW_TILE, so the two name checks do not overlap.
     */
    public static boolean isOldNWDefault(File f) {
	FileInputStream fis;
	boolean retVal = false;
	byte[] bbuf = new byte[80];
	int x;

	// know it's old NW default by its name
	if (f.getName().toUpperCase().indexOf("NW_TILE") != -1) 
	    return true;

	try {
	    fis = new FileInputStream(f);
	    try  {
	        x = fis.read(bbuf);
	        if (x>0) {
		    String sbuf = new String(bbuf, 0, x);
		    if (sbuf.toUpperCase().indexOf("NW_TILE_FORMAT")!=-1)
		        retVal = true;
	        }
	        fis.close();
	    } catch (IOException ie) {
	        try { fis.close(); } catch (IOException ee) {}
	    }
	} catch (FileNotFoundException fe) {
	}
	return retVal;

    }



    /**
     * Lets the upgrade run on its own, without setting the background.
     */
    public static void main(String[] args) {
	upgrade();
    }
}
