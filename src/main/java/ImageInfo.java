/*
 * Stores display settings for one image (name, centering, border color, multilingual flag) and
 * makes the image name a full path as soon as it is constructed. The constructor copies its
 * arguments and then calls completeImagePathName, so javaHome and i18n must already be set when
 * the name is resolved. A plain name gets the pixmaps directory under javaHome as a prefix. A
 * multilingual name is looked up in a per-language directory, falling back to language "4" and
 * trying the default extensions. imageFileExist then checks the resolved path on disk.
 */
import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class ImageInfo {

	String imageName;
	String borderColor;	
	String languageID;
	String javaHome;
	boolean center, i18n;
	
	/**
	 * Extensions are tried in this order and the first match wins, so with both "sky.bmp" and
	 * "sky.png" present, the name "sky" resolves to "sky.bmp".
	 */
	static String defaultExts[] = {".bmp", ".xpm", ".png", ".gif", ".jpg", ".jpeg"};
	static ResourceBundle resources = ResourceBundle.getBundle("BackgroundStrings", Locale.getDefault());
	/**
	 * Marker for no image, read from the default-locale bundle; path completion leaves it
	 * unchanged and imageFileExist reports it as existing.
	 */
	final static String noneStr = resources.getString("noneStr");
	
	public ImageInfo(String name, boolean centerState, String color, boolean multilingual, String langID, String jHome)	{
		center = centerState;
		imageName = new String(name);
		borderColor = new String(color);	
		i18n = multilingual;
		if(langID != null)
			languageID = new String(langID);
		if(jHome != null)
			javaHome = new String(jHome);
			

		completeImagePathName();
	}

	public String getImageName() {
		return imageName;
	}
	
	public void setImageName(String name) {
		imageName = new String(name);
	}

	public boolean getI18N() {
		return i18n;
	}
	
	public boolean getCenter() {
		return center;
	}

	public String getBorderColor() {
		return borderColor;
	}

	public boolean imageFileExist() {
		if(imageName.equals(ImageInfo.noneStr)) {
			return true;
		} else {
			File file = new File(imageName);
			return file.exists();
		}
	}

	public void completeImagePathName() {
	
		if(imageName.equals(ImageInfo.noneStr))
			return;

		// A name containing a colon, such as a drive-letter path, counts as already complete and
		// is left as is.
		if(imageName.indexOf(":") != -1)
			return;		
			
		if(i18n == false) {	
			imageName = new String(javaHome + "\\nwgfx\\pixmaps\\" + imageName);
		} else {	
			String dir = new String(javaHome + "\\nwgfx\\locale\\pixmaps\\");
			String platformDir = getPlatformName();
			if(platformDir != null) {
				String platformDirPath = new String(javaHome + "\\nwgfx\\locale\\pixmaps\\" + platformDir + "\\");
				// The platform subdirectory replaces the plain locale directory only when it
				// really exists as a directory.
				if((new File(platformDirPath)).isDirectory())
					dir = platformDirPath;
			}
			String langID = String.valueOf(SetBG.getOSLanguageID());
			imageName = findImageFile(dir, langID, imageName);
		}
	}


	private String findImageFile(String path, String langID, String fileName) {
		String completePath = new String(path + langID);
		String image = findCompleteImageName(completePath, fileName);
		// Language "4" is the fallback; after it, completePath names the fallback directory even
		// when nothing was found there.
		if(image == null && !langID.equals("4")) {
			completePath = new String(path + "4");
			image = findCompleteImageName(completePath, fileName);
		}
		return new String(completePath + "\\" + image);		
	}	

	private boolean nameHasExtension(String name) {
		if(name.indexOf(".") == -1)
			return false;
		else
			return true;
	}

	private String findCompleteImageName(String path, String imageName) {
		if(nameHasExtension(imageName)) {
			if(((new File(path, imageName)).isFile()))
				return imageName;
			else
				return null;
		} else {
			for(int i = 0; i < defaultExts.length; ++i) {
				String fullname = new String(imageName + defaultExts[i]);
				if((new File(path, fullname)).isFile())
					return fullname;
			}
			return null;
		}
	}

	private String getPlatformName() {
		String ver = System.getProperty("os.version");
	
		// Returns null for versions beginning "4", "5.0", "5.00", "5.01" or "5.10", and "6pack"
		// for any other version.
		if(ver.startsWith("4"))
			return null;
		if(ver.equals("5.0") || ver.startsWith("5.00") || ver.startsWith("5.01") || ver.startsWith("5.10"))
			return null;
				
		return ( new String("6pack") );
	}

}
