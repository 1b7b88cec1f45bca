// Stand-in for the phone's Nokia UI API (served by no registry): reads the pixels a Graphics has drawn.
package com.nokia.mid.ui;

public interface DirectGraphics
{
	public int getNativePixelFormat();

	public void getPixels(short[] pix, int offset, int scanlen, int x, int y, int width, int height, int format);

	public void getPixels(byte[] pix, byte[] alpha, int offset, int scanlen, int x, int y, int width, int height, int format);
}
