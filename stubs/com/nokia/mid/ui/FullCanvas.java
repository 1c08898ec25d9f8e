/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what the game
 * calls, written from its callers. A MIDP 2.0 Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
