/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only what the game
 * calls, written from its callers. ROTATE_90 turns the image a quarter counter-clockwise, so its
 * left edge ends at the bottom (IslandWorld.drawMap's offsets rest on that); ROTATE_270 turns it
 * clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
