// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only drawPixels, for the
// ARGB4444 format (4444) and the left-right mirror (8192). The pixels are drawn as a MIDP RGB image,
// since MicroEmulator's Graphics.drawRGB neither clips nor blends transparent pixels.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * format is never read, so all pixels decode as ARGB4444, and manipulation bits other than
     * 8192 are ignored; the Nokia API also flips vertically and rotates.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                int pixel = pixels[offset + row * scanlength + column];
                // Each 4-bit channel is widened to 8 bits: 0xf becomes 0xff.
                int argb = ((pixel >> 12 & 0xf) * 0x11) << 24 | ((pixel >> 8 & 0xf) * 0x11) << 16
                        | ((pixel >> 4 & 0xf) * 0x11) << 8 | (pixel & 0xf) * 0x11;
                if (!transparency) {
                    argb |= 0xff000000;
                }
                int target = (manipulation & 8192) != 0 ? width - 1 - column : column;
                rgb[row * width + target] = argb;
            }
        }
        graphics.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
