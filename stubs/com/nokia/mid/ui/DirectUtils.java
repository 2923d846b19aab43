/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils, which no registry serves. It holds only the
 * member GameScreen calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics graphics)
    {
        return new DirectGraphics(graphics);
    }
}
