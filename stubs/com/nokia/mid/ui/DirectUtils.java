/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only what the game
 * calls, written from its callers. Wraps a MIDP 2.0 Graphics as a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
