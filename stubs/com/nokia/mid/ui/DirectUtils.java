// Stand-in for the phone's Nokia UI API (served by no registry). It reads the pixels of the image that a
// MicroEmulator Graphics draws on, in one native format: 4444 ARGB, one short a pixel. The MIDlet must be
// loaded by the system class loader (--appclassloader system) for the cast to MicroEmulator's class to work.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectUtils
{
	private static final int TYPE_USHORT_4444_ARGB = 4444;

	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		final Image image = ((DisplayGraphics) g).getImage();
		return new DirectGraphics() {
			public int getNativePixelFormat()
			{
				return TYPE_USHORT_4444_ARGB;
			}

			public void getPixels(short[] pix, int offset, int scanlen, int x, int y, int width, int height, int format)
			{
				if (format != TYPE_USHORT_4444_ARGB)
					throw new IllegalArgumentException("format " + format);
				int[] argb = new int[width * height];
				image.getRGB(argb, 0, width, x, y, width, height);
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = argb[row * width + col];
						pix[offset + row * scanlen + col] = (short) (((p >>> 16) & 0xf000) | ((p >>> 12) & 0x0f00)
								| ((p >>> 8) & 0x00f0) | ((p >>> 4) & 0x000f));
					}
				}
			}

			public void getPixels(byte[] pix, byte[] alpha, int offset, int scanlen, int x, int y, int width, int height, int format)
			{
				throw new IllegalArgumentException("format " + format);
			}
		};
	}
}
