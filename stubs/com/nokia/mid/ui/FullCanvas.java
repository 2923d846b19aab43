/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas, which no registry serves. It holds only what
 * GameScreen uses: a Canvas that takes the whole screen, and the codes of its two soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
