/*
 * Runs a cave-flying game on a full-screen canvas. When run executes on a thread, it loops forever
 * and dispatches on the integer state: it advances physics, redraws an off-screen buffer through
 * updateGame, then waits on the platform string for a delay or until restartGame notifies it. Key
 * and command callbacks change the state, the thrust bits and the current screen, while paint
 * copies the buffer and draws messages and the 16-pixel HUD strip. Levels are 40x40 byte maps
 * generated repeatably from the level number. Collisions come from drawing the scene under the
 * ship into a 16x16 mask and comparing it with ship pixels captured at start-up.
 */
package unnamed;

import com.prilavan.midp.games.jewels.Main;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

// class JewelHunterCanvas
public class JewelHunterCanvas extends FullCanvas implements CommandListener, Runnable
{
	// members
	public int speedLimit = 80; // ship's max speed limit

	// members
	public String platform;   // used to wait on
	public Main midlet;     // main class
	/**
	 * Values used: 1 playing, 2 menu reachable behind the intro, 3 paused, 4 game over, 5 splash
	 * intro, 6 idle after opening the menu, 7 radar map, 8 ship exploding; run, keyPressed,
	 * keyReleased and paint all branch on it.
	 */
	public int state;       // current main state
	public int gameWidth;   // drawing area width
	/**
	 * Screen height minus 16; the bottom 16 rows are the HUD strip, drawn straight to the screen
	 * in paint and never into the back buffer.
	 */
	public int gameHeight;  // drawing area height
	public int screenHeight, screenWidth;
	/**
	 * Overwritten by startGame with the refresh gauge value (at least 1), or with 40 in emulator
	 * mode.
	 */
	public int frameDelay = 50; // game refresh delay
	/**
	 * World units per screen pixel: world coordinates are divided by it for drawing and map
	 * lookups, so it must be at least 1, which startGame ensures.
	 */
	public int worldScale;  // stored scale selected from the gauge
	public int objectCount; // number of objects in level

	// members - images
	public Image spriteImage = null; // sprite sheet
	public Image	tilesImage = null;	// back sheet
	public Image	titleImage = null; // splash logo
	public Image	beeperImage = null; // splash logo
	public Image	logoImage = null; // other splash logo
	public Image depthImage = null; // back texture
	public Image backBuffer; // back buffer for drawing off-screen
	public Graphics backGraphics; // used for drawing
	public DirectGraphics backDirect; // used for drawing
	/**
	 * Each frame this receives the tiles, bases and sprites lying under the ship's 16x16 screen
	 * square; its pixels are then compared with the ship's own pixels.
	 */
	public Image maskImage; // mask image
	public Graphics maskGraphics; // used for drawing in mask
	public DirectGraphics maskDirect; // used for drawing in mask
	/**
	 * Byte masks are used when the native format is not 4444 or 444: 32 bytes for 256 pixels, so
	 * eight pixels per byte. frame* holds the current scene under the ship, loaded* the ship
	 * captured once in the constructor.
	 */
	public byte frameMaskBytes[]; // frame pixels
	public byte loadedMaskBytes[]; // loaded pixels
	/**
	 * Used instead of the byte arrays for the 4444 and 444 formats, one short per pixel.
	 */
	public short frameMaskShorts[]; // frame pixels
	public short loadedMaskShorts[]; // loaded pixels

	// members - level data
	public Random random = new Random(); // random number generator
	/**
	 * generateLevel reseeds this with 0, so each level's layout is repeatable; random stays
	 * unseeded for in-play outcomes such as what a bombed mound becomes.
	 */
	public Random levelRandom = new Random(); // random number generator for level
	public boolean hudRedraw; // used to redraw the hud
	public int frameCounter; // number of frames drawn
	/**
	 * Bit set: 0x01 up, 0x04 left, 0x08 right. keyPressed sets the bits, keyReleased clears them,
	 * and resetLevel and destroyShip zero them.
	 */
	public int thrustKeys;	// thrust keys held
	public int defaultThrust = 0;// default thrust direction
	public int motionDir; // current thrust
	public int velocityX, velocityY; // current velocity
	/**
	 * Top-left corner of the ship sprite in the back buffer; the camera keeps the ship here while
	 * the world scrolls.
	 */
	public int shipScreenY, shipScreenX;	// screen co-ordinates of the ship
	/**
	 * In world units, which are pixels times worldScale; the map column is worldX/worldScale/32.
	 */
	public int worldX, worldY; // position of ship on map
	public int cameraY, cameraX; // map co-ordinates of the view
	public int cameraOffsetY, cameraOffsetX; // screen offset of the view
	public int restoreVelY, restoreVelX; // storage for previous state
	public int prevWorldY, prevWorldX; // storage for previous position
	public int prevVelY, prevVelX; // storage for previous state
	public int tileHalf = 8;// half of a low res tile	
	public int speedDivisor; // used to scale and adjust speed
	public int savedMotionDir; // thrust direction for back-up
	/**
	 * wobbleOffset bounces between 0 and 15, moving by wobbleStep every second frame; drawObjects
	 * shifts moving objects by it.
	 */
	public int wobbleOffset, wobbleStep; // used to add wobble to sprites
	public long demoStartTime; // used to time the demo
	/**
	 * Shared counter: during the intro it is the intro step, otherwise the number of paints left
	 * for the current message. showMessage writes the same field, so the two uses must not
	 * overlap.
	 */
	public int stage; // used to stage transitions and messages
	public String message; // message to display in periods
	public boolean messageBlink; // whetehr to blink the message
	public int fuel; // fuel level 0-3600
	public int hull; // hull level 0-360
	/**
	 * The bar lengths are fuel/100 and hull/10, both 0 to 36 pixels; the last* values let drawHud
	 * repaint a bar only when its length changes.
	 */
	public int fuelBarLength; // used to draw elements of the HUD
	public int hullBarLength; // used to draw elements of the HUD
	public int lastFuelBar; // used to draw elements of the HUD
	public int lastHullBar; // used to draw elements of the HUD
	/**
	 * Set the first time the hull drops below 40, so the Damage message shows once; cleared by
	 * resetLevel.
	 */
	public boolean hullWarned; // used to warn player of hull damage

	// members - game data
	public int level, maxLevel; // current and max level
	public int jewelsBanked; // number of jewels delivered
	public int jewelsCarried; // number of jewels collected
	/**
	 * Upper-case base-36 string of a random non-negative int; stored as record 1 and shown on the
	 * register form.
	 */
	public String quoteRef; // Quote refernece after loading
	/**
	 * Cleared when the stored or entered key matches the quote; while it is set, updateGame ends
	 * play four minutes after startLevel.
	 */
	public boolean demoMode = true; // registered or demo mode
	/**
	 * Set when demo time runs out; reset by startLevel.
	 */
	public boolean demoExpired;
	/**
	 * True while resting on a base: gravity is suspended and the docking test is skipped. Any
	 * thrust key clears it.
	 */
	public boolean docked;

	// members - single instances of UI classes
	public List menuList;  // menu list
	public Form registerForm; // form for key entry
	public Form keysForm; // form showing control keys
	public Form instructionsForm; // form showing instructions
	public Form configForm; // form showing for config
	public TextField keyField;	// text field for entering key
	public Command acceptCommand, backCommand;	// accept and back commands
	public Alert registeredAlert, invalidAlert; // alerts for key verfication

	// SETTINGS
	public int nativeFormat; // stored native format of the screen
	/**
	 * Length of the mask arrays (256 shorts or 32 bytes); the collision loop walks this many
	 * elements.
	 */
	public int pixelCount;
	/**
	 * Set by the vibration probe in the constructor; it guards the vibration on collision.
	 */
	public boolean vibraSupported;
	
	// level map
	public byte map[][] = new byte[40][40];
	
	public boolean autoThrust; // auto thrust on
	public boolean autoHover; // auto hover on
	
	public int introSize; // reveal size for intro
	public int	animFrame; // animation refresh frame
	public int	shipFrame; // animation ship frame
	public int	flashTimer; // flash timer to trigger animations
	/**
	 * Parallel arrays for placed objects, used from index 0 to objectCount-1. objectType is a
	 * sprite index into the 11-column sprite sheet, and objectMoving 1 enables wobble along the
	 * signs of objectVelX and objectVelY.
	 */
	public int objectType[] = new int[100];
	public int objectX[] = new int[100];
	public int objectY[] = new int[100];
	public int objectVelX[] = new int[100];
	public int objectVelY[] = new int[100];
	public int objectPhase[] = new int[100];
	public int objectMoving[] = new int[100];
	/**
	 * Fifteen bases, five of each of three kinds, given as world-unit top-left positions.
	 * pickupState is 0 repair, 1 re-arm, 2 refuel, and 3 for a used base that only banks jewels.
	 */
	public int pickupX[] = new int[15];
	public int pickupY[] = new int[15];
	public int pickupState[] = new int[15];
	public int bombVelX, bombVelY;
	public int bombX, bombY;
	
	/**
	 * Five explosion slots in world pixels, not scaled by worldScale; a slot is free when its x is
	 * zero or negative.
	 */
	public int explosionX[] = new int[5];
	public int explosionY[] = new int[5];
	public int explosionFrame[] = new int[5];
	
	/**
	 * Read in startGame, where each value is raised to at least 1 because all three are used as
	 * delays or divisors.
	 */
	public Gauge refreshGauge, worldScaleGauge, speedGauge;
	public ChoiceGroup setupChoice;

	// JewelHunterCanvas constructor
	public JewelHunterCanvas(Main m) throws Exception
	{
		// alerts for key verification
		registeredAlert = new Alert("Register", "Your Key is OK", null, AlertType.INFO);
		invalidAlert = new Alert("Register", "Your Key is Invalid!", null, AlertType.ERROR);

		this.midlet = m; // store midlet reference

		// startVibra throws IllegalStateException when the device cannot vibrate, so a
		// one-millisecond pulse doubles as a capability probe.
		try {
			DeviceControl.startVibra(1, 1);
			vibraSupported = true;
		} catch (IllegalStateException e) {
			vibraSupported = false;
		}

		// display info
		platform =  System.getProperty("microedition.platform");
		System.out.println("Platform = " + platform);

		screenWidth = getWidth();
		screenHeight = getHeight();
		gameWidth = screenWidth;
		// Reserve 16 rows at the bottom for the HUD.
		gameHeight = screenHeight-16;
		         System.out.println("size="+gameWidth+","+gameHeight);

		// load/create app info data & upldate menu
		loadSaveData();

		// store screen offsets
		shipScreenX = (gameWidth - 16)/2;
		shipScreenY = (gameHeight - 16)/2;
		cameraOffsetX = (gameWidth/2) - tileHalf; 
		cameraOffsetY = (gameHeight/2) - tileHalf ;
		
		// create off-screen buffer and get an appropriate Graphics
		backBuffer = Image.createImage(gameWidth, gameHeight);
		backGraphics = backBuffer.getGraphics();
		backDirect = DirectUtils.getDirectGraphics(backGraphics);
		maskImage = Image.createImage(16, 16);
		maskGraphics = maskImage.getGraphics();
		maskDirect = DirectUtils.getDirectGraphics(maskGraphics);
		// The native format decides whether masks are read as 16-bit shorts or as packed bytes.
		nativeFormat = backDirect.getNativePixelFormat();
		 System.out.println("native="+backDirect.getNativePixelFormat()+", "+nativeFormat);		
		
		// 4444 and 444 are the 16 bit pixel formats
		if (nativeFormat == 4444 ||
				nativeFormat == 444) {
			// 16x16 pixels at one short each.
			pixelCount = 256;
			frameMaskShorts = new short[pixelCount];
			loadedMaskShorts = new short[pixelCount];
		} else {
			// 256 pixels packed into 32 bytes.
			pixelCount = 32;
			frameMaskBytes = new byte[pixelCount];
			loadedMaskBytes = new byte[pixelCount];
		}

		System.out.println( ">>A");
		
		// load resources from jar
		titleImage = Image.createImage("/icons/title.png");
		beeperImage = Image.createImage("/icons/beeper.png");
		try {
			logoImage = Image.createImage("/logo.png");
			 System.out.println( ">>B");
		} catch (Exception e) {
			logoImage = null;			
		}
		tilesImage = Image.createImage("/icons/back.png");
		 System.out.println( ">>C");
		depthImage = Image.createImage("/icons/depth.png");
		System.out.println( ">>D");
		spriteImage = Image.createImage("/icons/sprites.png");
		System.out.println( ">>E");
		// Captures the top-left 16x16 cell of the sprite sheet over black as the reference mask.
		// That cell is the ship frame drawn when motionDir is 0.
		maskGraphics.setClip(0, 0, 16, 16);
		maskGraphics.setColor(0x000000);
		maskGraphics.fillRect(0, 0, 16, 16);		
		maskGraphics.setClip(0, 0, 16, 16);
		maskGraphics.drawImage(spriteImage, 0, 0, Graphics.TOP|Graphics.LEFT);		
		
		System.out.println( ">>F");
		if (nativeFormat == 4444 ||
				nativeFormat == 444) {
			maskDirect.getPixels(loadedMaskShorts, 0, 16, 0, 0, 16, 16, nativeFormat);
		} else {
			maskDirect.getPixels(loadedMaskBytes, null, 0, 16, 0, 0, 16, 16, nativeFormat);
		}
		
		System.out.println( ">>G");
		if (nativeFormat == 4444 ||
				nativeFormat == 444) {
			// Prints the captured mask to the console: three hex digits per pixel and sixteen
			// pixels per line.
			for (int i=0; i<pixelCount; i++) {
				String s = Integer.toHexString(0xfff & loadedMaskShorts[i]);
				for (int k=0; k<3-s.length(); k++)
					System.out.print("0");
				System.out.print(s);
				if (i%16 == 15)
					System.out.println("");
			}
			System.out.println("-------------------------");
			
		} else {
			// Binary printout with eight bits per byte and two bytes per line, which makes one
			// 16-pixel row per line.
			for (int i=0; i<pixelCount; i++) {
				String s = Integer.toBinaryString(0xff & loadedMaskBytes[i]);
				for (int k=0; k<8-s.length(); k++)
					System.out.print("0");
				System.out.print(s);
				if (i%2 == 1)
					System.out.println("");
			}
			System.out.println("-------------------------");
		}

		// create menu
		menuList = new List("Jewel Hunter", List.IMPLICIT);
		menuList.append("New Game", null);
		menuList.append("", null);
		level = 1;
		updateLevelMenu();
		menuList.append("Register Demo", null);
		menuList.append("Keys", null);
		menuList.append("Instructions", null);
		menuList.append("Config", null);
		menuList.append("Exit", null);
		menuList.setCommandListener(this);
		
		// create commands
		backCommand = new Command("Back", Command.BACK, 1);
		// create form for config
		configForm = new Form("Configure");
		refreshGauge= new Gauge ("Refresh Speed", true, 100, 10);
		configForm.append(refreshGauge);
		worldScaleGauge= new Gauge ("World Scale", true, 8, 4);
		configForm.append(worldScaleGauge);
		speedGauge= new Gauge ("Speed Tweek", true, 8, 2);
		configForm.append(speedGauge);
		configForm.addCommand(backCommand);
		// startGame reads this group by index (0 auto hover, 1 fixed emulator values), so the
		// order of the entries must stay.
		setupChoice= new ChoiceGroup("Setup", ChoiceGroup.MULTIPLE);
		setupChoice.append("Auto Hover", null); // defaults
		setupChoice.append("Emulator", null);
		configForm.append(setupChoice);
		configForm.setCommandListener(this);

		// create form for showing keys
		keysForm = new Form("Keys");
		keysForm.append("2 - Thrust Up\n1 - Thrust Left\n3 - Thrust Right\n5 - Auto-Thrust\n6 - Release Bomb\n8 - Display Map\n");
		keysForm.addCommand(backCommand);
		keysForm.setCommandListener(this);

		// create form for showing instructions
		instructionsForm = new Form("Instructions");
		instructionsForm.append("Complete as many levels as you can, get the hightest score.\n"+
				"To complete a level you must collect a number of jewels and bring them back to any 'empty' base.\n"+
				"Collect jewels by bombing the mounds.\n"+
				"Once a special base is used, it becomes empty. Keep an eye of your fuel and damage guages!");
		instructionsForm.addCommand(backCommand);
		instructionsForm.setCommandListener(this);

		// form for registering
		registerForm = new Form("Register");
		// quoteRef was loaded or created by loadSaveData earlier in this constructor.
		registerForm.append(new StringItem("Quote Ref:", quoteRef));
		keyField = new TextField("Entry Key:", "", 20, TextField.ANY);
		registerForm.append(keyField);
		registerForm.append("For details on how to register the full version of this game, goto http://register.example or "+
				"call <number soon> to obtain a key (calls cost £1.50/min and last approx 3 min)");
		acceptCommand = new Command("Accept", Command.OK, 0);
		registerForm.addCommand(acceptCommand);
		registerForm.addCommand(backCommand);
		registerForm.setCommandListener(this);
		
		// start state
		stage = 0;
		// Starts the splash at intro stage 0; run repaints it every frameDelay/2 ms.
		state = 5; // splash
	}

	// run method called by thread
	public final void run()
	{
		// Each pass holds the platform monitor while updating and repainting, and wait releases
		// it. Timed waits drive animation, while untimed waits (states 3, 4 and 6) sleep until
		// restartGame calls notifyAll. Exceptions are caught so the loop keeps running.
		while (true) {
			try {
				synchronized(platform) {
					switch(state) {
					case 5: // splash
					case 2: // menu
						repaint();	platform.wait(frameDelay/2);
						break;
					case 6:
						repaint();	platform.wait();
						break;
					case 3: // paused
						// In the paused state updateGame lets velocity decay, and neither gravity
						// nor collisions act, because both need state 1. The buffer is refreshed
						// once before sleeping.
						updateGame();
						showMessage("Paused", 1, false); 
						repaint();	platform.wait();
						break;
					case 4: // game over
						updateGame();
						showMessage("Game Over", 1, false); 
						repaint();	platform.wait();
						break;
					case 1: // playing
					case 8: // exploding
						updateGame();
						// State 8 keeps updating so the explosion animates and the Destroyed
						// message counts down; updateGame switches to state 4 when it ends.
						repaint();	platform.wait(frameDelay);
						break;
					case 7: // map
						// The radar only repaints, at half the playing rate; no physics runs while
						// it is shown.
						repaint();	platform.wait(frameDelay*2);
						break;
					}
				}
			} catch (InterruptedException ex) {
				// do nothing
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// handle key pressed events
	public final void keyPressed(int k)
	{
		// -6 and -7 are the soft key codes handled here; in play both pause the game.
		if (state == 1) {
			switch (k) {
			case -7: // right soft key
				pauseGame();
				break;
			case -6: // left soft key
				pauseGame();
				break;
			case Canvas.KEY_NUM1:
				thrustKeys |= 0x04;	// thrust left
				break;
			case Canvas.KEY_NUM2:
				autoThrust = false; // disable auto thrust
				thrustKeys |= 0x01; // thrust up
				break;
			case Canvas.KEY_NUM3:
				thrustKeys |= 0x08;	// thrust right
				break;
			case Canvas.KEY_NUM5:
				autoThrust = true;
				break;
			case Canvas.KEY_NUM6:
				// Drops a bomb half a tile below the ship, carrying the ship's velocity plus 8
				// downward; with worldScale 4 that is 32 units, or 8 pixels. A new press replaces
				// any bomb already falling.
				if (bombX>=0) {
					
				}
				bombX = worldX;
				bombY = worldY+tileHalf*worldScale;
				bombVelX = velocityX;
				bombVelY = velocityY+8;
				break;
			case Canvas.KEY_NUM8:
				showMessage("Level "+level, 5, false);
				state = 7;
				break;
			// Moves to the next level in place: the map and the ship's position are regenerated,
			// fuel, hull and jewels are kept, and maxLevel is raised if needed.
			case Canvas.KEY_NUM9:
				level++;
				generateLevel();
				updateLevelMenu();
				break;
			default: break;
			}
			// Thrust keys choose the ship sprite column only when defaultThrust is nonzero;
			// otherwise motionDir keeps its value.
			if (thrustKeys != 0 && defaultThrust != 0) {
				motionDir = thrustKeys; // use keys if real thrust
			}
		}
		else if (state == 2) {
			// A key in the menu state leaves the intro: state 6 stops repainting until a game
			// starts, and the menu list takes the display.
			stage = 0;
			state = 6;
			Display.getDisplay(midlet).setCurrent(menuList);
		}
		else if (state == 4) {
			Display.getDisplay(midlet).setCurrent(menuList);
		}
		else if (state == 3) {
			// Paused: the right soft key resumes by waking the run loop; the left soft key ends
			// the game and shows the menu.
			switch (k) {
			case -7: // resume
				state = 1;
				restartGame();
				break;
			case -6: // end
				state = 4;
				Display.getDisplay(midlet).setCurrent(menuList);
				break;
			default: break;
			}
		}
	}

	/**
	 * Deletes the first entry whose string is the same object as name, compared with ==, then
	 * stops; with no match the list is unchanged.
	 */
	public final void removeMenuItem(String name) {			
		for (int i=0; i<menuList.size(); i++) {
			if (menuList.getString(i) == name) {
				menuList.delete(i);
				break;
			}
		}
	}
	
	// handle key released events
	public final void keyReleased(int k)
	{
		if (state == 1) {
			switch (k) {
			case Canvas.KEY_NUM1: // release thrust keys
				thrustKeys &= ~0x04; break;
			case Canvas.KEY_NUM2:
				autoThrust = false; // disable auto thrust
				thrustKeys &= ~0x01; break;
			case Canvas.KEY_NUM3:
				thrustKeys &= ~0x08; break;
			default: break;
			}
		}
		else if (state == 7) {
			// Releasing 8 returns from the radar to play and forces a full HUD repaint, since the
			// radar covered the whole screen.
			switch (k) {
			case Canvas.KEY_NUM8: // leave the map
				hudRedraw = true;
				state = 1;
				break;
			default: break;
			}
		}
	}

	// paint drawing method
	public final void paint(Graphics g)
	{
		// States 5 and 2 draw the intro and state 7 the radar; every other state shows the back
		// buffer built by updateGame.
		if (state == 5 || state == 2) {
			drawIntro(g);
		} else if (state == 7) { // display map
			drawRadar(g);
			// stage counts paints, so a message lasts that many repaints; blinking stops when it
			// expires.
			if (stage > 0) {
				drawMessage(message, 10, g);
				stage--;
				if (stage == 0)
					messageBlink = false;
			}
		} else {
			// draw buffered image
			g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

			// draw message
			if (stage > 0) {
				drawMessage(message, 10, g);
				stage--;
				if (stage == 0)
					messageBlink = false;
			}

			// The full HUD strip is drawn only when hudRedraw is set; otherwise drawHud repaints
			// only the bars whose length changed.
			if (hudRedraw) {					
				g.setClip(0, gameHeight, gameWidth, 16);
				// While paused the strip shows soft key labels, and hudRedraw stays set so the
				// full HUD is drawn again after resuming.
				if (state == 3) {
					g.setColor(0xf0f0f0); //background
					g.fillRect(0, gameHeight, gameWidth, 16);
					g.setColor(0xf00000);
					g.drawString("End", 0, gameHeight, Graphics.LEFT|Graphics.TOP);
					g.drawString("Resume", gameWidth, gameHeight, Graphics.RIGHT|Graphics.TOP);
				} else {
					g.setColor(0x000000); //background
					g.fillRect(0, gameHeight, gameWidth, 16);
					g.setColor(0xb3e1ae);
					g.fillRoundRect(1+1, gameHeight+1, 40, 6, 2, 2);
					g.setColor(0xe673d2);
					g.fillRoundRect(1+1, gameHeight+7+1, 40, 6, 2, 2);
					g.setColor(0xe3e39c);
					g.drawString("SCORE", 44, gameHeight, Graphics.LEFT|Graphics.TOP);
					g.setColor(0xf0f0f0);
					// Adding 100000 and dropping the first digit pads to five digits: 42 becomes
					// '00042'. A total of 100042 would show as '00042' as well.
					g.drawString((""+(100000+jewelsBanked)).substring(1), 44+42, gameHeight, Graphics.LEFT|Graphics.TOP);
					drawHud(g, true);
					hudRedraw = false;
				}
			} else {
				drawHud(g, false);
			}
		}
	}

	/**
	 * Draws the text in red four times at diagonal one-pixel offsets, then once in white on top,
	 * giving an outline. When blinking, the whole text shifts one pixel right on odd frames.
	 */
	public final void drawMessage(String message, int y, Graphics g) {
		int blinkOffset = 0;
		if (messageBlink)
			blinkOffset = frameCounter%2; 
		g.setClip(0, 0, gameWidth, gameHeight);
		g.setColor(0xf00000);
		g.drawString(message, gameWidth/2-1+blinkOffset, y-1, Graphics.TOP|Graphics.HCENTER);
		g.drawString(message, gameWidth/2-1+blinkOffset, y+1, Graphics.TOP|Graphics.HCENTER);
		g.drawString(message, gameWidth/2+1+blinkOffset, y-1, Graphics.TOP|Graphics.HCENTER);
		g.drawString(message, gameWidth/2+1+blinkOffset, y+1, Graphics.TOP|Graphics.HCENTER);
		g.setColor(0xf0f0f0);
		g.drawString(message, gameWidth/2+blinkOffset, y, Graphics.TOP|Graphics.HCENTER);
	}

	/**
	 * Enters the exploding state; updateGame turns it into game over once the ten-paint Destroyed
	 * message has counted down. The 32-pixel explosion is centred on the 16-pixel ship by
	 * subtracting half a tile.
	 */
	public final void destroyShip() {
		state = 8;
		thrustKeys = 0;
		showMessage("Destroyed!");
		addExplosion(worldX/worldScale-tileHalf, worldY/worldScale-tileHalf);
	}
	
	// game logic (updated every frame)
	public final void updateGame()
	{
		// Demo play ends 240000 ms (four minutes) after startLevel.
		if (demoMode && !demoExpired) {
			if ((System.currentTimeMillis() - demoStartTime) > 240000) {
				demoExpired = true;
				showMessage("Demo Expired");
			}
		}
		
		// Destruction waits until the current message has expired (stage 0), so 'Demo Expired' is
		// seen first.
		if (demoExpired) {
			if (stage == 0 && state != 8) {
				destroyShip();
			}
		}
		// State 8 lasts as long as the Destroyed message: once paint has counted stage down to 0,
		// the game is over.
		if (state == 8 && stage == 0) {
			state = 4;
		}
		
		// turn off docked if ship is escaping
		if (thrustKeys != 0) {
			if (docked) {
				docked = false;
				showMessage("Launched!");
			}
		}
		
		// control automatic thrust
		int autoThrustOn = 0;
		// Auto hover fires only while falling, which holds height; plain auto thrust fires for 4
		// frames out of every 8.
		if (autoThrust && state == 1) {
			if (autoHover) {
				if (velocityY > 0) // falling
					autoThrustOn = 1;
			} else {				
				if (frameCounter/4%2 == 0) {
					autoThrustOn= 1;
				}
			}
		}

		// thrust up, falling down
		if ((thrustKeys&0x01) != 0 || autoThrustOn != 0) {
			// Thrust adds -2 against gravity's +1, so holding up gains 1 upward per frame. The
			// limit is checked before each step, so speed can pass it by one step (-79 becomes
			// -81).
			if (velocityY > -speedLimit) // go upwards
				velocityY-=2;
		}
		// direction of thrust
		if ((thrustKeys&0x04) != 0) {
			if (velocityX > -speedLimit) // go left
				velocityX-=2;
		} else if ((thrustKeys&0x08) != 0) {
			if (velocityX < speedLimit) // go right
				velocityX+=2;
		}
		// add gravity
		if (state == 1 && !docked) {
			if (velocityY < speedLimit) // falling
				velocityY++; // falling
		}
		// slow the ship
		if (state != 1) { // suspend by cutting velocity
			// Outside play, vertical speed decays toward 0 instead of gravity acting.
			if (velocityY > 0)
				velocityY--;
			else if (velocityY < 0)
				velocityY++;
		}
		// Horizontal speed always loses 1 per frame, so holding sideways thrust nets +1 per frame.
		if (velocityX > 0) // damp horizontal velocity
			velocityX--;
		else if (velocityX < 0)
			velocityX++;
		
		// Integer division: with speedDivisor 4 a velocity of 10 moves 2 units, and any velocity
		// from -3 to 3 moves nothing.
		worldX+=velocityX/speedDivisor;
		worldY+=velocityY/speedDivisor;
		
		// drain fuel
		if (thrustKeys != 0) {
			// drain fuel
			if (fuel != 0) {
				// Only held keys spend fuel, one unit per frame; auto thrust does not, so 3600
				// units last 3600 frames of key thrust.
				fuel--;
				if (fuel == 0) {
					showMessage("No Fuel Left!");
				} else if (fuel == 50) {
					showMessage("Low Fuel", true);
				}
			}
		}
		
		// draw background
		int backTileX = (worldX/(worldScale*2))%64;
		int backTileY = -(worldY/(worldScale*2))%64;
		if (depthImage != null) {
			for (int y=backTileY; y<gameHeight; y+=64) {
				for (int x=-backTileX; x<gameWidth; x+=64) {
					backGraphics.setClip(x, y, 64, 64);
					backGraphics.drawImage(depthImage, x, y, Graphics.TOP|Graphics.LEFT);
				}
			}	
		}

		// calculate camera position
		cameraX = worldX/worldScale-cameraOffsetX;
		cameraY = worldY/worldScale-cameraOffsetY;
		int mapX = cameraX/32; // put map offset in tiles
		int mapY = cameraY/32; // put map offset in tiles
		// animFrame flips every 2 frames, shipFrame cycles 0 to 2 for the flame, and flashTimer
		// runs for 32 frames once every 128.
		animFrame = (frameCounter/2)%2;
		shipFrame = frameCounter%3;
		if (flashTimer > 0) {
			flashTimer--;
		} else {
			if (frameCounter%128 == 0)
				flashTimer = 4*8;
		}
		// wobbleOffset runs 0 to 15 and back, one step every second frame, so a full cycle takes
		// 60 frames.
		if (frameCounter%2 == 0) {
			wobbleOffset+=wobbleStep;
			if (wobbleStep == 1 && wobbleOffset == 15)
				wobbleStep = -1;
			else if (wobbleStep == -1 && wobbleOffset == 0)
				wobbleStep = 1;
		}
		
		// add thrust icon
		if ((thrustKeys&0x01) != 0 || autoThrustOn != 0) {
			// The flame comes from the sheet's top row, column shipFrame+1, drawn just under the
			// ship and overlapping it by one pixel.
			backGraphics.setClip(shipScreenX, shipScreenY+16-1, 16, 16);
			backGraphics.drawImage(spriteImage, shipScreenX-16*shipFrame-16, shipScreenY+16-1, Graphics.TOP|Graphics.LEFT);
		}
		
		// clear the collision mask
		maskGraphics.setClip(0, 0, 16, 16);	
		maskGraphics.setColor(0x000000);		
		maskGraphics.fillRect(0, 0, 16, 16);			

		// draw cave tiles
		int rawTile;
		// modX/modY is the screen position of the first tile, between 0 and -31. For example,
		// cameraX 70 gives mapX 2 and modX -6, so tile 2 (pixels 64 to 95) starts at -6.
		int modX = -(worldX/worldScale-cameraOffsetX)%32;
		int modY = -(worldY/worldScale-cameraOffsetY)%32;
		int offsetX, offsetY, tileX, mapX2, tileY, mapY2;
		for (tileY=modY, mapY2=mapY; tileY < gameHeight; tileY+=32, mapY2++) {
			for (tileX=modX, mapX2=mapX; tileX < gameWidth; tileX+=32, mapX2++) {
				if (mapX2 >= 0 && mapX2 < 40 &&
						mapY2 >= 0 && mapY2 < 40) {
					// The low four bits minus one index the 7-column tile sheet, and 0 means
					// empty. A -1 cell reads as 15 and draws tile 14 (row 2, column 0); cells off
					// the map draw nothing.
					rawTile = (0xf & map[mapX2][mapY2])-1;
				} else {
					rawTile = -1;
				}
				if (rawTile >= 0) {
					int rawTileY = rawTile/7;
					int rawTileX =  rawTile%7;
					backGraphics.setClip(tileX, tileY, 32, 32);
					backGraphics.drawImage(tilesImage, tileX-32*rawTileX, tileY-32*rawTileY, Graphics.TOP|Graphics.LEFT);
					
					// The same tile is drawn into the mask shifted by the ship's screen position,
					// so only the part under the ship's square lands in the mask.
					maskGraphics.setClip(tileX-shipScreenX, tileY-shipScreenY, 32, 32);	
					maskGraphics.drawImage(tilesImage, tileX-32*rawTileX-shipScreenX, tileY-32*rawTileY-shipScreenY, Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		
		// draw base/pickups
		for (int o=0; o<15; o++) {
			if (pickupState[o] >= 0) {
				offsetX = (pickupX[o]/worldScale-cameraX);
				offsetY = (pickupY[o]/worldScale-cameraY);
				int index = pickupState[o];
				if (offsetX+32 >= 0 && offsetX < gameWidth &&
						offsetY+16 >= 0 && offsetY < gameHeight) {
					// draw base
					backGraphics.setClip(offsetX, offsetY, 16, 16);
					backGraphics.drawImage(spriteImage, offsetX-16*4, offsetY, Graphics.TOP|Graphics.LEFT);
					backGraphics.setClip(offsetX+16, offsetY, 16, 16);
					backGraphics.drawImage(spriteImage, offsetX-(4+index)*16, offsetY, Graphics.TOP|Graphics.LEFT);
					
					// draw mask base
					maskGraphics.setClip(offsetX-shipScreenX, offsetY-shipScreenY, 16, 16);
					maskGraphics.drawImage(spriteImage, offsetX-16*4-shipScreenX, offsetY-shipScreenY, Graphics.TOP|Graphics.LEFT);
					maskGraphics.setClip(offsetX+16-shipScreenX, offsetY-shipScreenY, 16, 16);
					maskGraphics.drawImage(spriteImage, offsetX-(4+index)*16-shipScreenX, offsetY-shipScreenY, Graphics.TOP|Graphics.LEFT);
					
					// Docking needs the base top exactly 16 pixels below the ship top, horizontal
					// alignment within one pixel, no keys held, the playing state and a downward
					// speed of at most 10. generateLevel places the ship so these hold at the
					// start.
					if (!docked && offsetY == shipScreenY+16 && thrustKeys == 0) {
						if (offsetX <= shipScreenX+1 && offsetX >= shipScreenX-1) {
							if (state == 1 && velocityY <= 10) {
								docked = true;
								velocityX = 0;
								velocityY = 0;
								if (index == 0) {
									showMessage("Docked & Repair");
									repair();
								} else if (index == 1) {
									showMessage("Docked & Re-Arm");
									rearm();
								} else if (index == 2) {
									showMessage("Docked & Refuel");
									refuel();
								} else {
									if (jewelsCarried > 0) {
										showMessage("Jewels = "+jewelsCarried);
										jewelsBanked += jewelsCarried;
										jewelsCarried = 0;
										hudRedraw = true;
									} else {										
										showMessage("You're Docked!");
									}
								}
								// A used base switches to state 3, so its right sprite becomes
								// column 7 and later docks there only bank jewels.
								pickupState[o] = 3;
							}
						}
					}
				}
			}
		}
		
		// draw objects
		drawObjects();
		drawExplosions();
		
		// draw bomb
		if (bombX > 0) {
			// The bomb is live while x is positive, and x is set to -1 on impact.
			if (bombVelY < speedLimit) // falling
				bombVelY++; // falling
			if (bombVelX > 0) // suspend by cutting velocity
				bombVelX--;
			else if (bombVelX < 0)
				bombVelX++;
			
			bombX+=bombVelX/speedDivisor;
			bombY+=bombVelY/speedDivisor;
			offsetX = (bombX/worldScale-cameraX);
			offsetY = (bombY/worldScale-cameraY);
			if (offsetX+16 >= 0 && offsetX < gameWidth &&
					offsetY+16 >= 0 && offsetY < gameHeight) {
				backGraphics.setClip(offsetX, offsetY, 16, 16);
				backGraphics.drawImage(spriteImage, offsetX-16*6, offsetY-16, Graphics.TOP|Graphics.LEFT);
			}			
			// The map cell is taken at the bomb sprite's horizontal centre and at its top edge.
			int gridX = (bombX/worldScale+tileHalf)/32;
			int gridY = bombY/(32*worldScale);
			int gridHit = map[gridX][gridY];
			// Any nonzero cell stops the bomb. Mound 8 becomes 10, and mound 7 becomes 10 or 9 at
			// random; other cells keep their value.
			if (gridHit > 0) {
				System.out.println("hit = "+map[gridX][gridY]+" at "+gridX+","+gridY);
				if (gridHit == 8) {
					map[gridX][gridY]=10; // destroy map
				} else if (gridHit == 7) {
					if (Math.abs(random.nextInt() % 2) == 0)
						map[gridX][gridY]=10; // destroy map
					else
						map[gridX][gridY]=9; // destroy map
				}
				addExplosion(bombX/worldScale-tileHalf, bombY/worldScale-tileHalf);
				bombX = -1;			
			}
		}				

		// create wireframe mask
		maskGraphics.setClip(0, 0, 16, 16);
		// Reads the scene under the ship into frameMask for the comparison below.
		if (nativeFormat == 4444 ||
				nativeFormat == 444) {
			maskDirect.getPixels(frameMaskShorts, 0, 16, 0, 0, 16, 16, nativeFormat);
		} else {
			maskDirect.getPixels(frameMaskBytes, null, 0, 16, 0, 0, 16, 16, nativeFormat);
		}
		
		// draw the ship
		if ( state != 4 &&
			 state != 8) 
		{
			// Sheet column motionDir selects the ship frame; the ship is hidden while exploding
			// and after game over.
			backGraphics.setClip(shipScreenX, shipScreenY, 16, 16);
			backGraphics.drawImage(spriteImage, shipScreenX-16*motionDir, shipScreenY, Graphics.TOP|Graphics.LEFT);
		}
		
		// test collision with ship at the simplest level (any pixel overlap)
		int d1, d2;
		boolean hit;
		// A hit is any element where both masks have content. In 16-bit formats both 12-bit
		// colours must be nonzero; in the byte format the frame byte is inverted before being
		// ANDed with the captured byte. Hits count only in state 1.
		for (int i=0; i<pixelCount; i++) {
			hit = false;
			if (nativeFormat == 4444 ||
					nativeFormat == 444) {
				d1 = 0xfff & frameMaskShorts[i];
				d2 = 0xfff & loadedMaskShorts[i];
				if (state == 1 && d2 != 0 && d1 != 0) {
					hit = true;
				}
			} else {
				d1 = 0xff & ~frameMaskBytes[i];
				d2 = 0xff & loadedMaskBytes[i];
				if (state == 1 && (d2&d1) != 0) {
					hit = true;
				}
			}
			if (hit) {
					// Contact inside a cell holding 10 collects it, turning 10 into 9 and adding 4
					// jewels, instead of causing damage. The cell is taken at the ship's
					// horizontal centre and top edge.
					int gridX = (worldX/worldScale+tileHalf)/32;
					int gridY = worldY/(32*worldScale);
				if (map[gridX][gridY] == 10) { // jewel pickup
					map[gridX][gridY] = 9;			
					jewelsCarried+=4;
				} else {
					if (vibraSupported) 
						DeviceControl.startVibra(1, 500);
					// Damage equals the speed: velocities 12 and -8 cost 20 of the 360 hull. The
					// hull is floored at 0.
					hull-=Math.abs(velocityX)+Math.abs(velocityY);
					if (hull < 40 && !hullWarned) {
						hullWarned = true;
						showMessage("Damage!", true);
					}
					if (hull < 0)
						hull = 0;
				}
				// bounce back to the previous position
				motionDir = savedMotionDir;			
				// Any hit, jewel or not, restores last frame's position and reverses the velocity
				// at half size, so 20 becomes -10. The loop breaks at the first hit, so this
				// happens once per frame.
				worldX = prevWorldX;
				worldY = prevWorldY;
				restoreVelX = prevVelX;
				restoreVelY = prevVelY;
				velocityX/=-2;
				velocityY/=-2;			
				break;
			}
		}
		// remember this frame's position
		prevWorldX = worldX;
		// Saved after collision handling, so the next bounce returns here.
		prevWorldY = worldY;
		prevVelX = restoreVelX;
		prevVelY = restoreVelY;
		savedMotionDir = motionDir;
		frameCounter++;

		// Running out of hull or fuel destroys the ship once the current message has finished.
		if (state == 1) {
			if (hull == 0 || fuel == 0) {
				if (stage == 0)
					destroyShip();
			}
		}
	}

	/**
	 * Fills the first free slot (x zero or negative); when all five are busy the explosion is
	 * dropped.
	 */
	public final void addExplosion(int x, int y) {
		for (int o=0; o<5; o++) {
			if (explosionX[o] <= 0) {
				explosionX[o] = x;
				explosionY[o] = y;
				explosionFrame[o] = 0;
				break;
			}
		}
	}
	
	/**
	 * Frames come from row 1, columns 3 to 6 of the tile sheet. The frame advances every second
	 * update, so an explosion lasts about eight frames before its slot is freed.
	 */
	public final void drawExplosions() {
		int offsetX, offsetY;
		for (int o=0; o<5; o++) {
			if (explosionX[o] <= 0)
				continue;
			offsetX = (explosionX[o]-cameraX);
			offsetY = (explosionY[o]-cameraY);
			if (offsetX+16 >= 0 && offsetX < gameWidth &&
					offsetY+16 >= 0 && offsetY < gameHeight) {
				backGraphics.setClip(offsetX, offsetY, 32, 32);
				backGraphics.drawImage(tilesImage, offsetX-32*(3+explosionFrame[o]), offsetY-32, Graphics.TOP|Graphics.LEFT);
			}
			if (frameCounter%2 == 0) {
				explosionFrame[o]++;
			}
			if (explosionFrame[o] == 4) {
				explosionX[o] = -1;
			}
		}
	}

	public final void showMessage(String str, boolean blink) {
		showMessage(str, 10, blink);
	}
	public final void showMessage(String str) {
		showMessage(str, 10, false);
	}
	/**
	 * t is the number of paints the message stays on screen; the other overloads use 10.
	 */
	public final void showMessage(String str, int t, boolean blink) {
		messageBlink = blink;
		message = str;	
		stage = t;
	}
	
	// start level
	public final void startLevel(int n) 
	{
		// The demo timer restarts with every level started here.
		motionDir = defaultThrust;
		demoExpired = false;
		level = n;
		resetLevel();
		demoStartTime = System.currentTimeMillis();
	}

	// reset level
	public final void resetLevel() 
	{
		// Order matters: generateLevel places the ship on a base, and docked is then set so
		// gravity stays off until the player thrusts.
		hullWarned = false;
		generateLevel(); // reset level	
		velocityX = velocityY = 0; // reset velocities
		docked = true;
		thrustKeys = 0;
		refuel(); 
		repair();
		rearm();
		jewelsCarried = 0;
		jewelsBanked = 0;
		bombX = -1;
	}

	// refuel
	public final void refuel() 
	{
		// 3600 fills the 36-pixel fuel bar at 100 units per pixel.
		fuel = 3600; 
	}

	// repair
	public final void repair() 
	{
		// 360 fills the 36-pixel hull bar at 10 units per pixel.
		hull = 360;		
	}

	// rearm
	public final void rearm() 
	{
		// doesn't actually do anything!
	}

	// restart a game (after unpause)
	public final void restartGame()
	{
		// Wakes the run loop from an untimed wait (pause, game over or menu idle) so the new state
		// takes effect at once.
		System.out.println("Game Restart!");
		hudRedraw = true;
		// resume
		synchronized(platform) {
			platform.notifyAll();
		}
	}

	/**
	 * draw forces both bars; otherwise each bar is redrawn only when its pixel length changed. The
	 * filled part is blue and the rest, up to 36 pixels, red.
	 */
	public final void drawHud(Graphics g, boolean draw)
	{
		g.setClip(0, gameHeight, gameWidth, 16);
		fuelBarLength = fuel/100;
		hullBarLength = hull/10;
		if (lastFuelBar != fuelBarLength || draw) {					
			g.setColor(0x000000f0);
			g.fillRect(4, gameHeight+3, fuelBarLength, 2);
			g.setColor(0x00f00000);
			g.fillRect(4+fuelBarLength, gameHeight+3, 36-fuelBarLength, 2);
			lastFuelBar = fuelBarLength;
		}				
		if (lastHullBar != hullBarLength || draw) {					
			g.setColor(0x000000f0);
			g.fillRect(4, gameHeight+8+2, hullBarLength, 2);
			g.setColor(0x00f00000);
			g.fillRect(4+hullBarLength, gameHeight+8+2, 36-hullBarLength, 2);
			lastHullBar = hullBarLength;
		}				
	}

	// pause game
	public final void pauseGame()
	{
		// Only play can be paused; hudRedraw makes paint replace the HUD with the soft key labels.
		if (state == 1) {
			// and display pause screen			
			hudRedraw = true;
			state = 3;
		}
	}

	// Called by the system to indicate a command has been invoked on a particular displayable
	public final void commandAction(Command c, Displayable d)
	{
		// Menu entries are matched by string; the level entry is recognised by its 'Start' prefix
		// and starts at maxLevel.
		if (c == List.SELECT_COMMAND) {
			int sel = menuList.getSelectedIndex();
			String name = menuList.getString(sel);
			if (name == "Exit") {
				midlet.quit();
			} else if (name == "Instructions") { // show instructions
				Display.getDisplay(midlet).setCurrent(instructionsForm);
			} else if (name == "Keys") { // show keys
				Display.getDisplay(midlet).setCurrent(keysForm);
			} else if (name == "Config") { // show config
				Display.getDisplay(midlet).setCurrent(configForm);
			} else if (name == "Register Demo") { // register
				keyField.setString("");
				Display.getDisplay(midlet).setCurrent(registerForm);							
			} else if (name == "New Game") { // start from the first level
				startGame(1);
			} else if (name.startsWith("Start")) { // start
				startGame(maxLevel);
			}
		} else if (c == backCommand) {
			Display.getDisplay(midlet).setCurrent(menuList);			
		} else if (c == acceptCommand) {
			// On a valid key the register entry is removed; the alert is set current, and the menu
			// is set current straight after it.
			if (checkKey(keyField.getString())) {
				removeMenuItem("Register Demo");
				registeredAlert.setTimeout(2000);
				Display.getDisplay(midlet).setCurrent(registeredAlert);			
				Display.getDisplay(midlet).setCurrent(menuList);			
			} else {							
				invalidAlert.setTimeout(2000);
				Display.getDisplay(midlet).setCurrent(invalidAlert);			
			}
		}
	}

	public final void startGame(int lev) 
	{
		// drawIntro checks each of these images for null before drawing.
		titleImage = null;
		beeperImage = null;
		logoImage = null;
		if (setupChoice.isSelected(0)) {
			autoHover = true;
		} else {
			autoHover = false;
		}
		// Emulator mode fixes a delay of 40 ms, scale 4 and speed divisor 4. Otherwise the gauge
		// values are used, raised to 1 because 0 would divide by zero in the position and map
		// calculations.
		if (setupChoice.isSelected(1)) {
			frameDelay = 40;
			worldScale = 4;
			speedDivisor = 4;
		} else {
			frameDelay = Math.max(1, refreshGauge.getValue());
			worldScale = Math.max(1, worldScaleGauge.getValue());
			speedDivisor = Math.max(1, speedGauge.getValue());
		}
		// The canvas becomes current and state becomes 1 before restartGame wakes the loop, so the
		// first pass already runs play.
		startLevel(lev);
		Display.getDisplay(midlet).setCurrent(this); 
		showMessage("Collect Jewels!"); 		
		state =  1;
		restartGame();
	}

	/**
	 * A key is valid when its base-36 value equals the quote's value divided by 7 (integer
	 * division) times 3; quotes worth 700 and 706 both need a key worth 300. A match is stored as
	 * record 2 so loadSaveData accepts it on the next start. Unparsable input or an absent store
	 * returns false.
	 */
	public final boolean checkKey(String keyStr) {
		boolean valid = false;
		try {
			// load midlet data
			RecordStore recordStore = RecordStore.openRecordStore("sisdemo", false);
			byte[] stored = recordStore.getRecord(1);
			quoteRef = new String(stored).toUpperCase();
			int val1, val2;
			val1 = Integer.parseInt(quoteRef, 36);
			System.out.println("read: "+quoteRef+", "+val1);
			val2 = Integer.parseInt(keyStr, 36);
			
			if (val1/7*3 == val2) {
				valid = true;
				stored = Integer.toString(val1/7*3, 36).getBytes();
				System.out.println("no demo");
				demoMode = false;
				recordStore.setRecord(2, stored, 0, stored.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return valid;
	}
	
	// load midlet data
	public final void loadSaveData()
	{
		// Record layout: 1 quote reference, 2 registration key ('0' when unregistered), 3 highest
		// level. A new store gets all three records; a store with exactly three is read, and its
		// key is checked against the quote as in checkKey. Any other record count is left
		// untouched.
		try {
			// load midlet data
			RecordStore recordStore = RecordStore.openRecordStore("sisdemo", true);
			int count = recordStore.getNumRecords();
			System.out.println("records: "+count);
			if (count == 0) {
				int val = Math.abs(random.nextInt());
				quoteRef = Integer.toString(val, 36).toUpperCase();
				System.out.println("write: "+quoteRef+", "+val);
				byte[] stored = quoteRef.getBytes(); // quote
				recordStore.addRecord(stored, 0, stored.length);
				stored = new String("0").getBytes(); // registration key
				recordStore.addRecord(stored, 0, stored.length);
				stored = new String("1").getBytes(); // last level
				recordStore.addRecord(stored, 0, stored.length);
			} else if (count == 3)
			{
				int val1;
				byte[] stored = recordStore.getRecord(1);
				quoteRef = new String(stored).toUpperCase();
				val1 = Integer.parseInt(quoteRef, 36);
				System.out.println("read: "+quoteRef+", "+val1);
				stored = recordStore.getRecord(2);
				int val2;
				val2 = Integer.parseInt(new String(stored).toUpperCase(), 36);
				if (val1/7*3 == val2) {
					removeMenuItem("Register Demo");
					System.out.println("no demo");
					demoMode = false;
				}
				stored = recordStore.getRecord(3);
				maxLevel = Integer.parseInt(new String(stored));
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	} 

	// update the level menu item name
	public final void updateLevelMenu()
	{
		// Only a new highest level is written to record 3. Menu entry 1 shows maxLevel, which can
		// be above the level being played.
		if (level > maxLevel) {
			maxLevel = level;
			try {
				// load midlet data
				RecordStore recordStore = RecordStore.openRecordStore("sisdemo", true);
				byte[] stored = (""+level).getBytes();
				recordStore.setRecord(3, stored, 0, stored.length);
				recordStore.closeRecordStore();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		menuList.set(1, "Start Level "+maxLevel, null);
	}	


	// place monkeys, blocks and plants in the caves
	public final void placeObjects()
	{
		// Each group keeps trying random cells until ten fit; every cell used is marked -1, so no
		// later object lands in it.
		int count = 10, i = 0;

		// place monkeys (11)
		i = 0;
		while(i < count)
		{
			int x = Math.abs(levelRandom.nextInt() % 40);
			int y = Math.abs(levelRandom.nextInt() % 40);
			// Floor cells (2 or 3) exist only at y of 1 or more, so y-1 stays on the map. The
			// sprite sits in the lower half of the empty cell above the floor, and its x sign sets
			// the wobble direction.
			if (	(map[x][y] == 2 || map[x][y] == 3) && 
					map[x][y-1] == 0	)
			{
				int dir = Math.abs(levelRandom.nextInt() % 2);
				map[x][y-1] = -1;
				objectType[objectCount] = 11;
				objectX[objectCount] = (x)*worldScale*32;
				objectY[objectCount] = ((y)*32-16)*worldScale;
				objectVelX[objectCount] = Math.abs(levelRandom.nextInt() % 2)*2-1;
				objectVelY[objectCount] = 0;
				objectMoving[objectCount] = 1;
				i++;			
				objectCount++;			
			}
		}
		// place blocks left (9)
		i = 0;
		while(i < count)
		{
			int x = Math.abs(levelRandom.nextInt() % 40);
			int y = Math.abs(levelRandom.nextInt() % 40);
			// generateLevel makes left walls (6) only where x is below 39, so x+1 is on the map.
			// The block sits at the empty cell's left edge, shifted 4 pixels into the wall, and
			// wobbles vertically.
			if (	map[x][y] == 6 && 
					map[x+1][y] == 0	)
			{
				map[x+1][y] = -1;
				objectType[objectCount] = 9;
				objectX[objectCount] = (x+1)*32-4;
				objectX[objectCount] *= worldScale;
				objectY[objectCount] = (y)*32;
				objectY[objectCount] *= worldScale;
				objectVelX[objectCount] = 0;
				objectVelY[objectCount] = Math.abs(levelRandom.nextInt() % 2)*2-1;
				objectMoving[objectCount] = 1;
				i++;			
				objectCount++;			
			}
		}
		// place blocks right (10)
		i = 0;
		while(i < count)
		{
			int x = Math.abs(levelRandom.nextInt() % 40);
			int y = Math.abs(levelRandom.nextInt() % 40);
			// Mirror case: right walls (5) have x above 0. The block starts 12 pixels left of the
			// wall, so 4 of its 16 pixels overlap it.
			if (	map[x][y] == 5 && 
					map[x-1][y] == 0	)
			{
				map[x-1][y] = -1;
				objectType[objectCount] = 10;
				objectX[objectCount] = (x)*32-12;
				objectX[objectCount] *= worldScale;
				objectY[objectCount] = (y)*32;
				objectY[objectCount] *= worldScale;
				objectVelX[objectCount] = 0;
				objectVelY[objectCount] = Math.abs(levelRandom.nextInt() % 2)*2-1;
				objectMoving[objectCount] = 1;
				i++;			
				objectCount++;			
			}
		}
		// place plants (13,14)
		i = 0;
		while(i < count)
		{
			int x = Math.abs(levelRandom.nextInt() % 40);
			int y = Math.abs(levelRandom.nextInt() % 40);
			if (	(map[x][y] == 2 || map[x][y] == 3) && 
					map[x][y-1] == 0	)
			{
				int dir = Math.abs(levelRandom.nextInt() % 2);
				map[x][y-1] = -1;
				objectType[objectCount] = 13+Math.abs(levelRandom.nextInt() % 2);
				objectX[objectCount] = (x)*worldScale*32;
				objectY[objectCount] = ((y)*32-16)*worldScale;
				objectVelX[objectCount] = 0;
				objectVelY[objectCount] = 0;
				objectMoving[objectCount] = 0;
				i++;			
				objectCount++;
				// Sprite 14 gets a second, moving object with sprite 20, placed 48 pixels higher;
				// at most 50 objects are placed in all.
				if (objectType[objectCount-1] == 14) {
					objectType[objectCount] = 20; // plant leaves
					objectX[objectCount] = (x)*worldScale*32;
					objectY[objectCount] = ((y-2)*32+16)*worldScale;
					objectVelY[objectCount] = Math.abs(levelRandom.nextInt() % 2)*2-1;
					objectVelX[objectCount] = 0;
					objectMoving[objectCount] = 1;
					objectCount++;
				}		
			}
		}
	}

	public final void drawObjects()
	{
		int type;
		int x, y;
		int velX, velY;
		// Wobble: +1 moves with the offset (0 to 15) and -1 against it (16 down to 1), so objects
		// with opposite signs move in opposite directions.
		for (int i=0; i<objectCount; i++) {
			type = objectType[i];
			x = (objectX[i]/worldScale-cameraX);
			y = (objectY[i]/worldScale-cameraY);
			velX = objectVelX[i];
			velY = objectVelY[i];

			if (objectMoving[i] == 1) {
				if (velX == 1) {
					x += wobbleOffset;
				} else if (velX == -1) {
					x += 16 - wobbleOffset;
				}
				if (velY == 1) {
					y += wobbleOffset;
				} else if (velY == -1) {
					y += 16 - wobbleOffset;
				}
			}
			// Sprites 11 and 20 alternate with the next sheet index every two frames.
			if (type == 11 || type == 20) { // animated
				type+=animFrame;
			}
			drawSprite(type, x, y);
			// While flashTimer runs, blocks show sprite 15 or 16 on their open side: right of type
			// 9, left of type 10.
			if (type == 9 && flashTimer > 0) // blocks R
				drawSprite(15+animFrame, x+16, y);
			if (type == 10 && flashTimer > 0) // blocks L
				drawSprite(15+animFrame, x-16, y);
		}
	}

	// sprited drawing method
	public final boolean drawSprite(int index, int offsetX, int offsetY) {
		// Sheet index i lies at column i%11, row i/11; for example, 20 is column 9, row 1. Drawing
		// into the mask as well makes every visible object solid to the ship. Returns whether the
		// sprite was on screen.
		int x, y;
		boolean ret = false;
		if (offsetX+16 >= 0 && offsetX < gameWidth &&
				offsetY+16 >= 0 && offsetY < gameHeight) {
			x = index%11;
			y = index/11;
			backGraphics.setClip(offsetX, offsetY, 16, 16);
			backGraphics.drawImage(spriteImage, offsetX-16*x, offsetY-y*16, Graphics.TOP|Graphics.LEFT);
			maskGraphics.setClip(offsetX-shipScreenX, offsetY-shipScreenY, 16, 16);
			maskGraphics.drawImage(spriteImage, offsetX-16*x-shipScreenX, offsetY-y*16-shipScreenY, Graphics.TOP|Graphics.LEFT);
			ret = true;
		}	
		return ret;
	}

	// generate a random walk across the grid

	public final void carveCaves() {
		// Directions are 0 up, 1 right, 2 down and 3 left. The walk stays in columns 1 to 38 and
		// rows 1 to 37 because a direction is reversed before the step that would leave that
		// range, so the map border stays solid.
		int x = Math.abs(levelRandom.nextInt() % 38)+1;	// x within board	
		int y = Math.abs(levelRandom.nextInt() % 37)+1;	// y within board	
		int direction = Math.abs(levelRandom.nextInt() % 4);	// direction of travel - 0, 1, 2, 3
		int steps = Math.abs(levelRandom.nextInt() % 10)+5;	// max number of steps in direction
		// carve out certain size of area (that is greater than minimum size
		int count = 0, dugCount = 40*40*1/3; // needn't be highly accurate!
		// takeTile returns the old value, 1 for solid and 0 if already dug, so count is the number
		// of newly opened cells; the walk stops at 533 (1600/3).
		while (count < dugCount) {
			// remove up/down or left/right
			if (direction == 0 || direction == 2) {
				count += takeTile(x, y);
				if (direction == 0) {
					if (y == 1)
						direction = 2;
				} else if (direction == 2) {
					if (y == 37)
						direction = 0;
				}
			}
			// Horizontal runs open (x,y) and (x,y+1), making passages two cells tall.
			if (direction == 1 || direction == 3) {
				count += takeTile(x, y);
				count += takeTile(x, y+1);
				if (direction == 3) {
					if (x == 1)
						direction = 1;
				} else if (direction == 1) {
					if (x == 38)
						direction = 3;
				}
			}
			if (direction == 0)
				y--;
			else if (direction == 2)
				y++;
			else if (direction == 1)
				x++;
			else if (direction == 3)
				x--;
			steps--;
			// After 5 to 14 steps the walk turns onto the other axis in a random direction.
			if (steps == 0) { // try another direction
				if (direction == 0 || direction == 2)
					direction = 1+(Math.abs(levelRandom.nextInt() % 2)) * 2;
				else
					direction = (Math.abs(levelRandom.nextInt() % 2)) * 2;
				steps = Math.abs(levelRandom.nextInt() % 10)+5;	// max number of steps in direction
			}
		}
	}

	/**
	 * Returns the byte as it was before clearing, so callers can count only the cells that
	 * changed.
	 */
	public final int takeTile(int x, int y) {
		byte b;
		b = map[x][y];
		map[x][y] = 0;
		return b;
	}

	public final void drawRadar(Graphics g)
	{
		int xx, yy;
		// Centres a 120x120 area: 40 cells at 3 pixels each, with filled cells brown and empty
		// ones dark blue.
		int jx = (screenWidth-120)/2;
		int jy = (screenHeight-120)/2;
		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);

		for (int y=0; y<map.length; y++) {
			for (int x=0; x<map[0].length; x++) {
				if (map[x][y] != 0) {
					g.setColor(0x84694A);
				} else {
					g.setColor(0x313463);
				}
				g.fillRect(x*3+jx, y*3+jy, 3, 3);
			}
		}

		// All 15 base slots blink every 4 frames and the ship every frame. frameCounter is
		// advanced here because updateGame does not run in the map state.
		for (int i=0; i<15; i++) { // bases
			xx = pickupX[i]/(worldScale*32);
			yy = pickupY[i]/(worldScale*32);
			if (frameCounter/4%2 == 0){
				g.setColor(0xe7e3e7);
			} else {
				g.setColor(0x313463);				
			}
			g.fillRect(xx*3+jx, yy*3+jy, 3, 3);
		}

		xx = worldX/worldScale/32;
		yy = worldY/worldScale/32;
		if (frameCounter%2 == 0){ // ship
			g.setColor(0xadf7ff);
		} else {
			g.setColor(0x313463);
		}
		g.fillRect(xx*3+jx, yy*3+jy, 3, 3);
		frameCounter++;
	}


	public final void generateLevel()
	{
		// Seed 0 followed by discarding level values makes each level number produce the same map
		// every time while differing between levels.
		objectCount = 0;
		levelRandom.setSeed(0); // random seed is the same each time
		for (int i=0; i<level; i++) {
			levelRandom.nextInt();
		}
		// start with everything else solid
		for (int y=0; y<40; y++) {
			for (int x=0; x<40; x++) {
				map[x][y] = 1;
			}
		}		
		carveCaves();
		// turn floor tiles -> ceilings and caves tiles -> floors
		for (int y=0; y<40; y++) {
			// Each solid cell takes the first test that matches: empty above makes a floor (2 or
			// 3), else empty right makes a left wall (6), else empty left a right wall (5), else
			// empty below a ceiling (4). Edge cells skip tests that would read off the map.
			for (int x=0; x<40; x++) {
				if (y > 0 && map[x][y] == 1) {
					if (map[x][y-1] == 0) {
						if (Math.abs(levelRandom.nextInt() % 2) == 0)
							map[x][y] = 2;	// cave floor
						else
							map[x][y] = 3;	// cave floor
					}
				}
				if (x < 39 && map[x][y] == 1) {
					if (map[x+1][y] == 0) {
						map[x][y] = 6;	// cave left
					}
				}
				if (x > 0 && map[x][y] == 1) {
					if (map[x-1][y] == 0) {
						map[x][y] = 5;	// cave right
					}
				}
				if (y < 39 && map[x][y] == 1) {
					if (map[x][y+1] == 0) {
						map[x][y] = 4;	// cave ceiling
					}
				}
			}
		}

		// place jewel mounds on floors
		int mx, my;
		// Forty floor cells become plain solid with a mound (7 or 8) in the cell above, which
		// bombs can open.
		int copies = 40;
		int c = 0, index = 0;
		while(c < copies) {
			mx = Math.abs(levelRandom.nextInt() % 40);
			my = Math.abs(levelRandom.nextInt() % 40);
			if (map[mx][my] == 2 ||	map[mx][my] == 3) {
				map[mx][my] = 1;
				index = Math.abs(levelRandom.nextInt() % 2)+7;
				map[mx][my-1] = (byte) index; // mound
				c++;
			}
		}		
		
		int i = 0;
		int found = 0;
		for ( int p=0; p<15; p++) {
			pickupX[p] = -1;
		}
		// Places five bases of each kind 0 to 2 on floor cells and marks the cell above -1. The
		// ship is moved one cell above each base found, so the last one, a refuel base, is the
		// start; its top is 16 pixels below the ship top at the same x, matching the dock test.
		for ( int p=0; p<3; p++) {
			found = 0;
			while(found < 5) {
				mx = Math.abs(levelRandom.nextInt() % 40);
				my = Math.abs(levelRandom.nextInt() % 40);
				if (	map[mx][my] == 2 ||	map[mx][my] == 3) {
					map[mx][my] = 1; // floor
					map[mx][my-1] = -1; // remove the block
					// put pickup on base
					pickupX[i] = mx*worldScale*32;
					pickupY[i] = (my*32-16)*worldScale;
					pickupState[i] = p;
					i++;
					found++;
					
					worldX = (mx)*worldScale*32;
					worldY = ((my-1)*32)*worldScale;
					
				}
			}
		}
		// place objects
		placeObjects();
		// reset circle offset
		wobbleOffset = 0;
		// The wobble restarts at 0, counting up.
		wobbleStep = 1;
	}

	// intro method
	public final void drawIntro(Graphics g)
	{
		// Wide screens: stage 1 drops the first image from above, overshoots by 6 pixels, rises to
		// 8 above its rest line and settles 32 pixels above the bottom. The logo then scrolls up
		// to the top, the intro pauses 100 frames, and the title is revealed by a square clip
		// growing from the centre. Stage 5 switches to the menu state, and after 100 frames the
		// cycle repeats from the logo.
		if (screenWidth >= 128) {
			if (stage == 0) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				worldY = -32;
				motionDir = 4;
				stage++;
			} else if (stage == 1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, worldY-4, screenWidth, 40);
				if (beeperImage != null) 
					g.drawImage(beeperImage, 0, worldY, Graphics.TOP|Graphics.LEFT);
				if (motionDir == 2 && worldY == screenHeight-32) {
					stage++;
					worldY = screenHeight-32;
				} else if (motionDir == 4 && worldY >= screenHeight-32+6) {
					motionDir = -2;
				} else if (motionDir == -2 && worldY <= screenHeight-32-8) {
					motionDir = 2;
				} else {
					worldY+=motionDir;
				}
			} else if (stage == 2 && logoImage == null) {
				// Without a logo, the logo stages are skipped and the title reveal starts
				// directly.
				stage = 4;
				worldX = gameWidth/2;
				worldY = (gameHeight-32)/2;
				frameCounter = 0;
				introSize = 0;
			} else if (stage == 2) {
				g.setClip(0, 0, screenWidth, screenHeight-32);
				if (logoImage != null) 
					g.drawImage(logoImage, 0, worldY, Graphics.TOP|Graphics.LEFT);
				if (worldY == 0) {
					stage++;
					worldX = gameWidth/2;
					worldY = (gameHeight-32)/2;
					introSize = 0;
					frameCounter = 0;			
				} else {
					worldY--;
				}
			} else if (stage == 3) {
				frameCounter++;
				if (frameCounter == 100) {
					stage++;
				}
			} else if (stage == 4) {
				// The clip corner moves up-left by 1 while its size grows by 2, so the square
				// stays centred until worldX reaches 0.
				g.setClip(worldX, worldY, introSize, introSize);
				if (titleImage != null) 
					g.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);
				if (worldX == 0) {
					stage++;
					frameCounter = 0;
				} else {
					worldX--;
					worldY--;
					introSize+=2;
				}
			} else if (stage == 5) {
				// From here a key press opens the menu; frameCounter counts the frames before the
				// loop restarts.
				state = 2;
				frameCounter++;
				if (frameCounter == 100) {
					stage++;
				}
			} else if (stage == 6) {
				stage = 2;
				worldY = screenHeight-32;
			}
		}

		// 96 pixel wide screens
		if (screenWidth == 96) {
			// 96-wide screens: the first image slides in from the right to -24, moves back to 8
			// and settles at x 0. Pauses of 75 frames separate the logo scroll and the title
			// reveal, and stage 7 restarts the whole sequence.
			if (stage == 0) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				worldX = screenWidth;
				motionDir = -4;
				stage++;
				frameCounter = 0;
			} else if (stage == 1) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.fillRect(worldX-4, 0, 4, screenHeight);
				g.fillRect(worldX+screenWidth, 0, 4, screenHeight);
				if (beeperImage != null) 
					g.drawImage(beeperImage, worldX, 0, Graphics.TOP|Graphics.LEFT);
				if (motionDir == -2 && worldX == 0) {
					stage++;
					worldY = screenHeight;
				} else if (motionDir == -4 && worldX <= -32+8) {
					motionDir = 4;
				} else if (motionDir == 4 && worldX >= 8) {
					motionDir = -2;
				} else {
					worldX+=motionDir;
				}
			} else if (stage == 2 || stage == 4 || stage == 6) {
				frameCounter++;
				if (frameCounter == 75) {
					stage++;
				}
			} else if (stage == 3 && logoImage == null) {
				stage = 5;
				worldX = gameWidth/2;
				worldY = (gameHeight)/2;
				frameCounter = 0;
				introSize = 0;
			} else if (stage == 3) {
				g.setClip(0, 0, screenWidth, screenHeight);
				if (logoImage != null) 
					g.drawImage(logoImage, 0, worldY, Graphics.TOP|Graphics.LEFT);
				if (worldY == 0) {
					stage++;
					worldX = gameWidth/2;
					worldY = (screenHeight)/2;
					introSize = 0;
					frameCounter = 0;			
				} else {
					worldY--;
				}
			} else if (stage == 5) {
				state = 2;
				g.setClip(worldX, worldY, introSize, introSize);
				if (titleImage != null) 
					g.drawImage(titleImage, 0, 0, Graphics.TOP|Graphics.LEFT);
				if (worldX == 0) {
					stage++;
					frameCounter = 0;
				} else {
					worldX--;
					worldY--;
					introSize+=2;
				}
			} else if (stage == 7) {
				worldX = screenWidth;
				motionDir = -4;
				stage = 1;
				frameCounter = 0;
			}
		}
	}

}
