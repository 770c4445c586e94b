/*
 * Stand-in for the server JVM's native graphics context, for running off the server: a plain
 * graphics wrapper around the platform's own, handed out by NToolkit's canvases.
 */
package com.novell.awt.nawt;

import java.awt.Graphics;
import javax.swing.DebugGraphics;

public class NGraphics extends DebugGraphics {
    public NGraphics(Graphics graphics) {
        super(graphics);
    }
}
