package unnamed;

import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import com.prilavan.midp.games.jewels.Main;

// Runs the MIDlet in MicroEmulator, headless and in this JVM, and plays it through its canvas and screens.
class Phone
{
	static Main midlet;
	static JewelHunterCanvas canvas;

	// start the MIDlet as the host does; a first start has no save data
	static JewelHunterCanvas start(boolean firstStart) throws Exception
	{
		if (canvas != null) {
			synchronized (canvas.platform) {
				canvas.state = 6; // the old game thread waits from now on
			}
		}
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] {"--appclassloader", "system", Main.class.getName()});
		} else {
			if (firstStart) {
				try {
					RecordStore.deleteRecordStore("sisdemo");
				} catch (RecordStoreNotFoundException e) {
				}
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		return canvas;
	}

	static void waitFor(String what, BooleanSupplier check) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			synchronized (canvas.platform) {
				if (check.getAsBoolean())
					return;
			}
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	static Displayable current()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	static void shows(Displayable d) throws InterruptedException
	{
		waitFor("screen " + d.getTitle(), () -> current() == d);
	}

	// let the intro end, then any key shows the menu
	static void toMenu() throws InterruptedException
	{
		waitFor("end of intro", () -> canvas.state == 2);
		canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM0);
		shows(canvas.menuList);
	}

	static void select(String label)
	{
		List list = canvas.menuList;
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(label)) {
				list.setSelectedIndex(i, true);
				canvas.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no menu entry " + label + " in the menu");
	}

	static JewelHunterCanvas newGame() throws Exception
	{
		start(true);
		toMenu();
		select("New Game");
		waitFor("the game", () -> canvas.state == 1 && current() == canvas);
		return canvas;
	}

	static void message(String text) throws InterruptedException
	{
		waitFor("message " + text, () -> text.equals(canvas.message));
	}

	// whether the phone's screen shows the text at (x, y) as the HUD draws it: in colour on black
	static boolean screenShows(String text, int color, int x, int y)
	{
		Font font = Font.getDefaultFont();
		int w = font.stringWidth(text), h = 16;
		Image expected = Image.createImage(w, h);
		Graphics g = expected.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		g.setColor(color);
		g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
		int[] want = new int[w * h], seen = new int[w * h];
		expected.getRGB(want, 0, w, 0, 0, w, h);
		screen().getRGB(seen, 0, w, x, y, w, h);
		return Arrays.equals(want, seen);
	}

	static int screenPixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static Image screen()
	{
		return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
	}

	// the first map cell (x, y), away from the edges, that satisfies the test
	interface Cell { boolean is(int x, int y); }

	static int[] find(Cell cell)
	{
		for (int y = 2; y < 38; y++)
			for (int x = 2; x < 38; x++)
				if (cell.is(x, y))
					return new int[] {x, y};
		fail("no such cell in level " + canvas.level);
		return null;
	}

	// put the ship at the top left of a map cell, as it was there the frame before too
	static void placeShip(int x, int y, int velocityY)
	{
		canvas.worldX = canvas.prevWorldX = x * 32 * canvas.worldScale;
		canvas.worldY = canvas.prevWorldY = y * 32 * canvas.worldScale;
		canvas.velocityX = 0;
		canvas.velocityY = velocityY;
	}
}
