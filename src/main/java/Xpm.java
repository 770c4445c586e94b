/**
 * Wraps the native XPM reader. getXpmImage returns 0 on success; the image is held natively until
 * freeXpmImage.
 */
class Xpm {
	public static native int getXpmImage(byte[] xpmFile);
	public static native int getXpmWidth();
	public static native int getXpmHeight();
	public static native int getXpmNumberOfColors();
	public static native String getXpmIndexedColorStr(int index);
	public static native Integer getColorRGB(String color);
	public static native int getXpmPixelData(int[] data);
	public static native void freeXpmImage();
}
