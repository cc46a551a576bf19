/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that takes
 * the whole screen, so getWidth() and getHeight() give all of the display.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
