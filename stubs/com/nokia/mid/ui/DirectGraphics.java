/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no package registry serves. Only the
 * members the game calls are here; DirectUtils gives an implementation over MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    /**
     * Draws img at (x, y) mirrored as manipulation says: FLIP_HORIZONTAL, FLIP_VERTICAL or 0.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
