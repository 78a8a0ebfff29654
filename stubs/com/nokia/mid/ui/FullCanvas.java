/*
 * Stand-in for Nokia's UI API class of the same name, which no package registry serves:
 * a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand does not throw here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
