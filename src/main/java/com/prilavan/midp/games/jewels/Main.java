/*
 * MIDlet entry point that builds the game canvas once, then makes it the current screen and runs
 * it on its own thread when started; quit ends the MIDlet.
 */
package com.prilavan.midp.games.jewels;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.JewelHunterCanvas;

public class Main extends MIDlet {
	public JewelHunterCanvas canvas;
	
	public Main() throws Exception {
		canvas=new JewelHunterCanvas(this);

	}

	public final void pauseApp() {

	}

	public final void startApp() {
		
		
		Display.getDisplay(this).setCurrent(canvas);
		try {
			System.out.println("starting thread");
			// The canvas is run as a Runnable on a new thread, so startApp can return to the
			// platform.
			Thread thread=new Thread(canvas);
			thread.start();
			System.out.println("thread started");
		}
		catch(Exception e) { destroyApp(false); notifyDestroyed();}
	}
	/**
	 * destroyApp
	 * @param unconditional
	 */
	public final void destroyApp(boolean unconditional) {
		
	}
	/**
	 * quit
	 */
	public final void quit()
	{
		destroyApp(false);
		// Tells the platform the MIDlet has finished.
		notifyDestroyed();
	}
}
