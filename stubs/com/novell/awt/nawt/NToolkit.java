/*
 * Stand-in for the server JVM's AWT toolkit, for running off the server. It wraps the platform
 * toolkit, handing each call on to it; the nwbg stand-in library installs it as the default
 * toolkit. Canvases hand out NGraphics, and images become X pixmaps on nwbg's display.
 */
package com.novell.awt.nawt;

import java.awt.*;
import java.awt.datatransfer.Clipboard;
import java.awt.im.InputMethodHighlight;
import java.awt.image.BufferedImage;
import java.awt.peer.*;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import sun.awt.LightweightFrame;
import sun.awt.SunToolkit;
import sun.awt.UNIXToolkit;

public class NToolkit extends UNIXToolkit {
    private final SunToolkit platform;

    public NToolkit(Toolkit platform) {
        this.platform = (SunToolkit) platform;
    }

    /** Draws the image into an X pixmap of its size; returns the pixmap id, or 0. */
    public int getNativePixmapFromImage(NGraphics graphics, Image image) {
        int width = image.getWidth(null), height = image.getHeight(null);
        BufferedImage pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = pixels.getGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return createPixmap(width, height, pixels.getRGB(0, 0, width, height, null, 0, width));
    }

    private static native int createPixmap(int width, int height, int[] rgb);

    public native void freeNativePixmap(int pixmap);

    public FramePeer createFrame(Frame target) {
        return platform.createFrame(target);
    }

    public CanvasPeer createCanvas(Canvas target) {
        CanvasPeer peer = platform.createCanvas(target);
        return (CanvasPeer) Proxy.newProxyInstance(CanvasPeer.class.getClassLoader(),
            new Class<?>[] { CanvasPeer.class }, (proxy, method, args) -> {
                Object result = method.invoke(peer, args);
                return method.getName().equals("getGraphics") && result != null
                    ? new NGraphics((Graphics) result) : result;
            });
    }

    public FramePeer createLightweightFrame(LightweightFrame target) {
        return platform.createLightweightFrame(target);
    }

    public TrayIconPeer createTrayIcon(TrayIcon target) throws AWTException {
        return platform.createTrayIcon(target);
    }

    public SystemTrayPeer createSystemTray(SystemTray target) {
        return platform.createSystemTray(target);
    }

    public boolean isTraySupported() {
        return platform.isTraySupported();
    }

    public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() {
        return platform.getKeyboardFocusManagerPeer();
    }

    /** The platform's own is protected, so this flushes the display and reports no events. */
    protected boolean syncNativeQueue(long timeout) {
        platform.sync();
        return false;
    }

    public void grab(Window w) {
        platform.grab(w);
    }

    public void ungrab(Window w) {
        platform.ungrab(w);
    }

    public boolean isDesktopSupported() {
        return platform.isDesktopSupported();
    }

    public boolean isTaskbarSupported() {
        return platform.isTaskbarSupported();
    }

    public int getScreenResolution() {
        return platform.getScreenResolution();
    }

    public void sync() {
        platform.sync();
    }

    public PrintJob getPrintJob(Frame frame, String title, Properties props) {
        return platform.getPrintJob(frame, title, props);
    }

    public void beep() {
        platform.beep();
    }

    public Clipboard getSystemClipboard() {
        return platform.getSystemClipboard();
    }

    public java.awt.im.spi.InputMethodDescriptor getInputMethodAdapterDescriptor() throws AWTException {
        return platform.getInputMethodAdapterDescriptor();
    }

    public Map<java.awt.font.TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) {
        return platform.mapInputMethodHighlight(highlight);
    }
}
