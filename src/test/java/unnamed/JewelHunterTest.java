/*
 * Plays the JewelHunter MIDlet end to end in MicroEmulator through the Phone helpers: tests start
 * the MIDlet, pick menu entries, send key codes straight to the canvas, then poll canvas fields
 * with waitFor until the game thread gets there. Every test but one begins with start(true), which
 * clears the "sisdemo" record store, so each starts with no save data. Where a test moves the ship
 * or sets hull, fuel or map cells, it does so inside synchronized(c.platform). Under that lock the
 * game thread never runs a frame on half-set values. The state numbers compared here are the
 * canvas's own values.
 */
package unnamed;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class JewelHunterTest
{
	@Test
	public void splashPlaysThenAnyKeyShowsTheMenu() throws Exception
	{
		JewelHunterCanvas c = start(true);
		assertEquals(5, c.state);
		assertNotNull(c.spriteImage);
		// The stub DirectUtils hands back pixels as 4444 ARGB, so the low 12 bits are the colour
		// nibbles; a non-zero value means real pixels were read from the sprite.
		assertTrue("ship mask read from the sprite", (c.loadedMaskShorts[0] & 0xfff) != 0);
		waitFor("intro to reach the menu state", () -> c.state == 2);
		// Any key leaves the intro; this test uses 7 while toMenu uses 0.
		c.keyPressed(KEY_NUM7);
		shows(c.menuList);
		String[] entries = {"New Game", "Start Level 1", "Register Demo", "Keys", "Instructions", "Config", "Exit"};
		assertEquals(entries.length, c.menuList.size());
		for (int i = 0; i < entries.length; i++)
			assertEquals(entries[i], c.menuList.getString(i));
	}

	@Test
	public void newGameStartsLevelOne() throws Exception
	{
		JewelHunterCanvas c = newGame();
		assertEquals(1, c.level);
		assertEquals("Collect Jewels!", c.message);
		assertEquals(4, c.worldScale);
		assertTrue(c.docked);
		// screenShows redraws "SCORE" in that colour on black and compares pixels at x 44 on the
		// first row below the game area.
		waitFor("the HUD", () -> screenShows("SCORE", 0xe3e39c, 44, c.gameHeight));
	}

	@Test
	public void startLevelStartsTheLevelItNames() throws Exception
	{
		JewelHunterCanvas c = start(true);
		toMenu();
		select("Start Level 1");
		waitFor("the game", () -> c.state == 1);
		assertEquals(1, c.level);
	}

	@Test
	public void registerRefusesWrongAndEmptyKeys() throws Exception
	{
		JewelHunterCanvas c = start(true);
		toMenu();
		select("Register Demo");
		shows(c.registerForm);
		assertEquals(c.quoteRef, ((StringItem) c.registerForm.get(0)).getText());
		for (String key : new String[] {"ZZZ", ""}) {
			c.keyField.setString(key);
			// Calls commandAction directly, as the emulator would when the Accept command is
			// chosen.
			c.commandAction(c.acceptCommand, c.registerForm);
			shows(c.invalidAlert);
			assertEquals("Your Key is Invalid!", c.invalidAlert.getString());
			shows(c.registerForm);
		}
		assertTrue(c.demoMode);
		RecordStore store = RecordStore.openRecordStore("sisdemo", false);
		// Record 2 still holds "0" after both refusals, so a refused key is never saved.
		assertEquals("0", new String(store.getRecord(2)));
		store.closeRecordStore();
		c.commandAction(c.backCommand, c.registerForm);
		shows(c.menuList);
		assertEquals("Register Demo", c.menuList.getString(2));
	}

	@Test
	public void keysAndInstructionsGoBackToTheMenu() throws Exception
	{
		JewelHunterCanvas c = start(true);
		toMenu();
		select("Keys");
		shows(c.keysForm);
		c.commandAction(c.backCommand, c.keysForm);
		shows(c.menuList);
		select("Instructions");
		shows(c.instructionsForm);
		c.commandAction(c.backCommand, c.instructionsForm);
		shows(c.menuList);
	}

	@Test
	public void configChangesTheNextGame() throws Exception
	{
		JewelHunterCanvas c = start(true);
		toMenu();
		select("Config");
		shows(c.configForm);
		c.refreshGauge.setValue(30);
		c.worldScaleGauge.setValue(2);
		c.speedGauge.setValue(3);
		c.commandAction(c.backCommand, c.configForm);
		shows(c.menuList);
		select("New Game");
		waitFor("the game", () -> c.state == 1);
		assertArrayEquals(new int[] {30, 2, 3}, new int[] {c.frameDelay, c.worldScale, c.speedDivisor});
		assertFalse(c.autoHover);
		// Soft key -6 pauses a running game; pressed again while paused, it goes back to the menu.
		c.keyPressed(-6);
		waitFor("pause", () -> c.state == 3);
		c.keyPressed(-6);
		shows(c.menuList);
		// With every gauge at zero the game must still run frames and answer to thrust.
		for (Gauge gauge : new Gauge[] {c.refreshGauge, c.worldScaleGauge, c.speedGauge})
			gauge.setValue(0);
		select("New Game");
		waitFor("the game", () -> c.state == 1);
		int y = c.worldY;
		c.keyPressed(KEY_NUM2);
		waitFor("the ship to rise with the gauges at zero", () -> c.worldY < y);
		c.keyReleased(KEY_NUM2);
		c.keyPressed(-6);
		waitFor("pause", () -> c.state == 3);
		c.keyPressed(-6);
		shows(c.menuList);
		// Selecting both setup choices gives back the values 40, 4 and 4 and turns autoHover on,
		// as asserted below.
		c.setupChoice.setSelectedIndex(0, true);
		c.setupChoice.setSelectedIndex(1, true);
		select("New Game");
		waitFor("the game", () -> c.state == 1);
		assertArrayEquals(new int[] {40, 4, 4}, new int[] {c.frameDelay, c.worldScale, c.speedDivisor});
		assertTrue(c.autoHover);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		start(true);
		toMenu();
		select("Exit");
		// After Exit the emulator holds no context for the old MIDlet and no longer reports it as
		// current.
		assertNull(MIDletBridge.getMIDletContext(midlet));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void thrustMovesTheShipAndGravityPulls() throws Exception
	{
		JewelHunterCanvas c = newGame();
		int y = c.worldY;
		c.keyPressed(KEY_NUM2);
		// A full tank is 3600, so fuel below that shows the thrust burned fuel.
		waitFor("the ship to rise", () -> c.velocityY < 0 && c.worldY < y && c.fuel < 3600);
		c.keyReleased(KEY_NUM2);
		// The cell and its neighbours below, left and right are all empty, so a ship placed there
		// at rest can fall and slide without hitting anything.
		int[] open = find((x, z) -> c.map[x][z] == 0 && c.map[x][z + 1] == 0 && c.map[x - 1][z] == 0 && c.map[x + 1][z] == 0);
		synchronized (c.platform) {
			placeShip(open[0], open[1], 0);
		}
		waitFor("gravity", () -> c.velocityY > 0);
		// Each pair holds a key and the sign of the velocityX it should give: key 1 left (-1), key
		// 3 right (+1); a positive product means the ship moves that way.
		int[][] sideKeys = {{KEY_NUM1, -1}, {KEY_NUM3, 1}};
		for (int[] key : sideKeys) {
			synchronized (c.platform) {
				placeShip(open[0], open[1], 0);
				c.keyPressed(key[0]);
			}
			waitFor("thrust to the side", () -> c.velocityX * key[1] > 0);
			c.keyReleased(key[0]);
		}
		c.keyPressed(KEY_NUM5);
		assertTrue(c.autoThrust);
	}

	@Test
	public void collisionsDamageAndBounceButJewelsArePickedUp() throws Exception
	{
		JewelHunterCanvas c = newGame();
		// An empty cell with a cell valued 1 to 6 above it; starting with velocityY -20, the ship
		// moves up into that cell.
		int[] rock = find((x, y) -> c.map[x][y] == 0 && c.map[x][y - 1] >= 1 && c.map[x][y - 1] <= 6);
		synchronized (c.platform) {
			c.docked = false;
			// Undocked and with 45 hull, so the hit is counted as damage.
			c.hull = 45;
			placeShip(rock[0], rock[1], -20);
		}
		waitFor("a hit", () -> c.hull < 45);
		int[] free;
		synchronized (c.platform) {
			// The ship is pushed back to the top of its own cell: row times 32 times worldScale,
			// e.g. row 5 at scale 4 gives 640.
			assertEquals("bounced back", rock[1] * 32 * c.worldScale, c.worldY);
			assertTrue("bounced down", c.velocityY > 0);
			assertEquals("Damage!", c.message);
			free = find((x, y) -> c.map[x][y] == 0);
			// Value 10 is a jewel cell; picking it up turns the cell into 9 and adds 4 to
			// jewelsCarried, while hull stays at 360.
			c.map[free[0]][free[1]] = 10;
			c.hull = 360;
			placeShip(free[0], free[1], 0);
			c.docked = true;
		}
		waitFor("the jewel", () -> c.jewelsCarried == 4);
		assertEquals(9, c.map[free[0]][free[1]]);
		assertEquals(360, c.hull);
	}

	@Test
	public void bombOnAMoundLeavesAJewelAndOneExplosion() throws Exception
	{
		JewelHunterCanvas c = newGame();
		// A mound cell (8) with empty space above it, where the ship is placed before dropping the
		// bomb.
		int[] mound = find((x, y) -> c.map[x][y] == 8 && c.map[x][y - 1] == 0);
		synchronized (c.platform) {
			placeShip(mound[0], mound[1] - 1, 0);
			c.docked = true;
			// Key 6 drops the bomb while the lock is held, so it starts from the ship's new place.
			c.keyPressed(KEY_NUM6);
		}
		waitFor("the bomb to land", () -> c.map[mound[0]][mound[1]] == 10);
		int explosions = 0;
		// Five explosion slots; a slot in use has an x above 0, and exactly one is expected.
		for (int i = 0; i < 5; i++)
			if (c.explosionX[i] > 0)
				explosions++;
		assertEquals(1, explosions);
		// -1 means no bomb is in flight any more.
		assertEquals(-1, c.bombX);
	}

	// dock the ship on a base of the given kind (3 is an empty base)
	private static int dock(JewelHunterCanvas c, int kind) throws Exception
	{
		int base = 0;
		synchronized (c.platform) {
			// Scans pickupState for the first base of the wanted kind; if none exists the index
			// runs past the array and the test fails with an exception.
			while (c.pickupState[base] != kind)
				base++;
			c.docked = false;
			c.worldX = c.prevWorldX = c.pickupX[base];
			// Puts the ship 16 × worldScale above the base, e.g. 64 at scale 4, from where the
			// game thread docks it.
			c.worldY = c.prevWorldY = c.pickupY[base] - 16 * c.worldScale;
			c.velocityX = c.velocityY = 0;
		}
		waitFor("docking", () -> c.docked);
		return base;
	}

	@Test
	public void basesRepairRearmRefuelThenBankJewels() throws Exception
	{
		JewelHunterCanvas c = newGame();
		String[] docked = {"Docked & Repair", "Docked & Re-Arm", "Docked & Refuel"};
		for (int kind = 0; kind < 3; kind++) {
			synchronized (c.platform) {
				c.hull = 100;
				c.fuel = 100;
			}
			int base = dock(c, kind);
			assertEquals(docked[kind], c.message);
			// Only a repair base restores hull (360) and only a refuel base restores fuel (3600);
			// every base used becomes an empty base, kind 3.
			assertEquals(kind == 0 ? 360 : 100, c.hull);
			assertEquals(kind == 2 ? 3600 : 100, c.fuel);
			assertEquals(3, c.pickupState[base]);
		}
		// An empty base banks all the jewels carried and shows their count.
		c.jewelsCarried = 8;
		dock(c, 3);
		assertEquals("Jewels = 8", c.message);
		assertEquals(8, c.jewelsBanked);
		assertEquals(0, c.jewelsCarried);
		// Key 2 launches a docked ship.
		c.keyPressed(KEY_NUM2);
		message("Launched!");
		assertFalse(c.docked);
	}

	@Test
	public void scoreShowsTheJewelsBanked() throws Exception
	{
		JewelHunterCanvas c = newGame();
		// The score digits are drawn 42 pixels right of the SCORE label, at x 86.
		waitFor("score 0", () -> screenShows("00000", 0xf0f0f0, 44 + 42, c.gameHeight));
		c.jewelsCarried = 12;
		// Docking at the refuel base turns it into kind 3, so the next call has an empty base to
		// find.
		dock(c, 2);
		dock(c, 3);
		waitFor("score 12", () -> screenShows("00012", 0xf0f0f0, 44 + 42, c.gameHeight));
	}

	@Test
	public void mapShowsWhileKeyEightIsHeld() throws Exception
	{
		JewelHunterCanvas c = newGame();
		c.keyPressed(KEY_NUM8);
		// State 7 shows the map for only as long as key 8 is held.
		assertEquals(7, c.state);
		assertEquals("Level 1", c.message);
		c.keyReleased(KEY_NUM8);
		assertEquals(1, c.state);
	}

	@Test
	public void softKeysPauseResumeAndEnd() throws Exception
	{
		JewelHunterCanvas c = newGame();
		// Soft key -7 pauses and, pressed again, resumes.
		c.keyPressed(-7);
		message("Paused");
		c.keyPressed(-7);
		waitFor("resume", () -> c.state == 1);
		c.keyPressed(-6);
		waitFor("pause", () -> c.state == 3);
		c.keyPressed(-6);
		shows(c.menuList);
		assertEquals(4, c.state);
	}

	@Test
	public void shipWithNoHullIsDestroyedAndTheGameEnds() throws Exception
	{
		JewelHunterCanvas c = newGame();
		c.hull = 0;
		// With no hull left the game thread moves to state 8 and shows "Destroyed!".
		waitFor("destruction", () -> c.state == 8);
		assertEquals("Destroyed!", c.message);
		message("Game Over");
		assertEquals(4, c.state);
		// After Game Over any key returns to the menu.
		c.keyPressed(KEY_NUM0);
		shows(c.menuList);
	}

	// the licence check
	@Test
	public void demoExpiresAfterFourMinutes() throws Exception
	{
		JewelHunterCanvas c = newGame();
		synchronized (c.platform) {
			// Moves the demo's start back 240001 ms, one past four minutes (240000 ms).
			c.demoStartTime -= 240001;
		}
		message("Demo Expired");
		message("Game Over");
		assertTrue(c.demoMode);
	}

	// the level reached is offered, also after a restart
	@Test
	public void skippedLevelIsOfferedAndKept() throws Exception
	{
		JewelHunterCanvas c = newGame();
		// Each press of key 9 skips one level, from 1 to 3, and the menu entry follows.
		c.keyPressed(KEY_NUM9);
		c.keyPressed(KEY_NUM9);
		assertEquals(3, c.level);
		assertEquals("Start Level 3", c.menuList.getString(1));
		String quoteRef = c.quoteRef;
		// start(false) keeps the record store, so the quote reference and level reached survive
		// the restart.
		JewelHunterCanvas again = start(false);
		assertEquals(quoteRef, again.quoteRef);
		toMenu();
		select("Start Level 3");
		waitFor("the game", () -> again.state == 1);
		assertEquals(3, again.level);
	}

	@Test
	public void saveDataHoldsQuoteRefKeyAndLevel() throws Exception
	{
		JewelHunterCanvas c = start(true);
		RecordStore store = RecordStore.openRecordStore("sisdemo", false);
		// Record 1 holds the quote reference, record 2 the key ("0" before registering), record 3
		// the level reached.
		assertEquals(3, store.getNumRecords());
		assertEquals(c.quoteRef, new String(store.getRecord(1)));
		assertEquals("0", new String(store.getRecord(2)));
		assertEquals("1", new String(store.getRecord(3)));
		store.closeRecordStore();
	}

	@Test
	public void levelsAreTheSameEachTimeAndDifferFromEachOther() throws Exception
	{
		JewelHunterCanvas c = newGame();
		synchronized (c.platform) {
			c.level = 2;
			c.generateLevel();
			// Copies each column, so the next generateLevel call cannot change the copy kept for
			// comparison.
			byte[][] first = new byte[40][];
			for (int x = 0; x < 40; x++)
				first[x] = c.map[x].clone();
			c.generateLevel();
			assertArrayEquals(first, c.map);
			c.level = 3;
			c.generateLevel();
			assertFalse(java.util.Arrays.deepEquals(first, c.map));
		}
	}

	@Test
	public void runningOutOfFuelWarnsThenDestroys() throws Exception
	{
		JewelHunterCanvas c = newGame();
		synchronized (c.platform) {
			// Sixty units of fuel with thrust held pass through the low-fuel and empty warnings.
			c.fuel = 60;
			c.hull = 100000; // no crash ends this flight first
		}
		c.keyPressed(KEY_NUM2);
		message("Low Fuel");
		message("No Fuel Left!");
		// Pure red at (4, gameHeight + 3) is how the HUD draws an empty fuel gauge.
		waitFor("an empty fuel gauge", () -> screenPixel(4, c.gameHeight + 3) == 0xf00000);
		message("Destroyed!");
		message("Game Over");
	}
}
