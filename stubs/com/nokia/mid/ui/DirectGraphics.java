/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics, which no registry serves. It holds only
 * what GameScreen uses: drawPixels, and the name of the 16-bit ARGB 4444 format it draws in.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Widens each 4444 pixel to ARGB 8888 and draws the block through an image with alpha, because
     * the host's drawRGB ignores alpha. Without transparency every pixel is opaque. Only format
     * 4444 and no manipulation are supported, the one form GameScreen calls.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
    {
        if (format != TYPE_USHORT_4444_ARGB)
        {
            throw new IllegalArgumentException("format " + format);
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int column = 0; column < width; column++)
            {
                int pixel = pixels[offset + row * scanlength + column] & 0xffff;
                int argb = 0;
                // Each 4-bit channel n becomes n * 0x11, so 0xF widens to 0xFF.
                for (int shift = 12; shift >= 0; shift -= 4)
                {
                    argb = (argb << 8) | (((pixel >> shift) & 0xf) * 0x11);
                }
                if (!transparency)
                {
                    argb |= 0xff000000;
                }
                rgb[row * width + column] = argb;
            }
        }
        graphics.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
