/*
 * Runs the game's MIDP canvas: a game thread loops handleKeys, update and repaint at frameDelayMs
 * per frame, and a second thread only repaints every 100 ms until the intro starts, so the loading
 * bar keeps animating while loadAssets blocks the game thread. Control is a pair of codes,
 * gameState and subState, which only setState assigns; its entry actions build menus, read and
 * write saves and place the camera, and update, paint and the key handlers all dispatch on that
 * pair. Story and levels come from a byte-coded script loaded from /pf1: runScript runs the
 * command at scriptIndex, holding on it while scriptWaiting is set and chaining through the
 * following commands in the same frame otherwise. The map is drawn from a grid of off-screen chunk
 * images that scrollMap rotates and patches as stepCamera moves the camera, with most state held
 * in static fields shared with LevelManager and BitmapFont.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implements Runnable so that the same object backs both threads started in start(); run() tells
 * them apart by comparing the current thread with gameThread and repaintThread.
 */
public final class AppController extends GameScreen implements Runnable
{
	public static String appVersion = "";

	/**
	 * Level-select entry i stays locked while storyProgress <= unlockThresholds[i] and the bonus
	 * is not unlocked. Example: with storyProgress 203, entry 0 is open (203 > 134) and entry 1 is
	 * still locked (203 <= 203). It is read by handleMenuBoxKeys, updateMenuBox, sub-state 35 and
	 * drawBestScores, so all five arrays indexed by level must stay the same length.
	 */
	public static final int[] unlockThresholds={134,203,260,334,418};
	/**
	 * Script index that updateMenuBox jumps to when level-select entry i is chosen; parallel to
	 * unlockThresholds.
	 */
	public static final int[] levelStartIndices={115,136,223,269,347};
	/**
	 * Par time per level in game frames, the unit elapsedTime counts and drawResults shows as
	 * tenths of a second. Sub-state 36 awards (par - elapsed) * 100 when a level ends under par in
	 * capture mode: for level 0 finished at 600, the bonus is 35 * 100 = 3500.
	 */
	public static final int[] parTimes={635,3300,2700,2400,3300};
	/**
	 * Slide-menu item codes for the title banner. handleBannerKeys acts on menuItems[2], the entry
	 * drawn in the middle of the banner, and tells this list from mainMenuWithoutContinue only by
	 * its length, so the two lengths must stay different.
	 */
	public static final byte[] mainMenuWithContinue={0x0b,0x07,0x08,0x1a,0x15,0x09,0x0a};
	public static final byte[] mainMenuWithoutContinue={0x0a,0x0b,0x07,0x1a,0x15,0x09};
	/**
	 * Slide-menu codes shown by the pause banner (sub-state 40); they go through the same
	 * handleBannerKeys switch as the title codes.
	 */
	public static final byte[] pauseMenuCodes={0x09,0x16,0x0f,0x15,0x0b};
	/**
	 * Language menu rows. The cursor position is the mode passed to saveStore.setMode by
	 * applyMenuChoice, so row i selects mode i and the list must keep five rows to match cases 0
	 * to 4.
	 */
	public static final byte[] languageMenuCodes={0,1,2,3,4};
	/**
	 * Sound menu rows: cursor 0 turns audio on and any other row turns it off (toggleSound).
	 */
	public static final byte[] soundMenuCodes={5,6};
	/**
	 * Settings menu rows: in updateMenuBox cursor 0 opens the language menu, 1 the sound menu and
	 * 2 returns to the previous screen.
	 */
	public static final byte[] settingsMenuCodes={0x27,0x28,0x21};
	/**
	 * Rows of the menu shown after a failed capture (sub-state 19); in updateMenuBox cursor 0
	 * reloads the saved game (state 11) and the other row returns to the title.
	 */
	public static final byte[] retryMenuCodes={0x19,0x10};
	/**
	 * Yes/no rows of the confirm menu; setState places the cursor on row 1, and updateMenuBox
	 * treats only row 0 as accepting.
	 */
	public static final byte[] confirmMenuCodes={0x17,0x18};
	/**
	 * Text ids for the first about page, drawn by drawAboutPage: entry 0 in font 0 as a heading
	 * and the rest in font 3, with the version string drawn in place of entry 2.
	 */
	public static final short[] aboutPage1={0xc,0x4c,77,0xad,0xae,0xd,0x4e,0x4f,80,0x51,0x52,0x53,0x54};
	public static final short[] aboutPage2={0x24,0x25,0x9c,0x9d,158,0x9f,0xa0,0xa1,0xa2,0xa3,0xaf};
	public static final short[] aboutPage3={0x26,0xa4,0xa5,0xa6,0xa7,0xa8};
	public static final byte[] aboutPage4={0xe,0x55,0x56,0x57,0x58,0x59,90,0x5b,0x5c};
	public static final byte[] aboutPage5={0x5d,0x5e,0x5f,0x60,0x61};
	public static final byte[] aboutPage6={0x62,0x63,100,101,102,0x67,0x68};
	public static final short[] aboutPage7={0x69,0x6a,0x6b,0x6c,0x6d,110,0x6f,0x70,0xaa,0xab,0xac};
	public static final short[] aboutPage8={44,0xb0,0xb1};
	/**
	 * Help pages drawn by drawHelpPage: entry 0 of each page is a font 0 heading and the rest are
	 * font 3 lines, with extra gaps before fixed positions.
	 */
	public static final short[] helpPage1={0x2e,0xb3,0xb4,0xb5,0xb6,0xb7,0xb8,0xb9,0xba,0xbb,0xbc,0xbd,190,0xbf};
	public static final short[] helpPage2={0x11,0x71,0x72,0xc0,0x73,0x74,0x75,0x76,0x77,0xc1};
	public static final byte[] helpPage3={0x12,120,0x79,0x7a,0x7b};
	public static final short[] helpPage4={0x13,0x7c,0x7d,0x7e,0x7f,0x80,0x81};
	public static final short[] helpPage5={0x14,0x82,0x83,0x84,0x85};
	/**
	 * Keeps the game loop alive; clearing it (stop() or state 8) lets run() leave the loop and
	 * destroy the MIDlet.
	 */
	private boolean running=true;
	/**
	 * Keeps the repaint thread alive; cleared when the intro starts (state 3), on exit, and when
	 * the language menu first opens.
	 */
	private boolean renderRunning=true;
	/**
	 * Instance used for hero and level drawing and per-frame updates, while positions and states
	 * live in LevelManager statics.
	 */
	private LevelManager hero=null;
	/**
	 * Loads packed resources, lays out and draws text pages and glyph tables; saves go through the
	 * static BitmapFont.saveState and loadSavedState.
	 */
	public BitmapFont saveStore=null;
	/**
	 * Tile bytes of the current map, row-major, mapWidth * mapHeight long; bit 7 picks one of the
	 * two sheets in mapTileSheets and the low 7 bits the tile.
	 */
	public static byte[] mapTiles=null;
	public static int mapWidth=-1;
	public static int mapHeight=-1;
	public static byte[] mapTileSheets=null;
	/**
	 * Five bytes per map object, laid out as described at drawObjects; resetObjects clears the
	 * type nibble to hide objects.
	 */
	public static byte[][] mapObjects=null;
	/**
	 * Per object set, rows of four bytes (crop x, crop y, width, height) filled by loadObjectSet;
	 * 15 slots, of which loadAssets fills the 12 listed in objectSetIds.
	 */
	public static byte[][][] objectSets=null;
	/**
	 * Id of the map currently in mapTiles; loadMap skips reloading the same id except for map 4.
	 */
	public static int loadedMapId=-1;
	public static byte[][] scriptCommands=null;
	public static byte[] scriptOpcodes=null;
	/**
	 * Current script command; runScript advances it, and several key handlers and menus jump it
	 * directly.
	 */
	public static int scriptIndex=0;
	/**
	 * True while the current script command is still running; runScript moves on to the next
	 * command only once it is false.
	 */
	public static boolean scriptWaiting=false;
	/**
	 * When false, paint draws nothing; opcode 21 clears it so chunks can be rebuilt unseen, and
	 * opcode 22 sets it again after refreshChunks.
	 */
	public static boolean drawEnabled=true;
	/**
	 * Cleared by runScript whenever it advances, so the next paint is skipped once; paint always
	 * sets it back.
	 */
	public static boolean paintPending=true;
	/**
	 * Frame countdown for opcode 18; opcode 24 uses -1 to mean no matching player state seen yet.
	 */
	public static int waitCounter=0;
	/**
	 * Set by opcode 4 and cleared by opcode 5 (or by menus and skips); while set, key input is
	 * locked out and drawWorld draws letterbox bars.
	 */
	public static boolean cutsceneActive=false;
	public static int letterboxHeight=0;
	public static int bannerIndex;
	/**
	 * Frames left for the opcode 26 banner; any value above -1 makes drawCutscene draw drawIntro
	 * instead of the world.
	 */
	public static int bannerTimer=-1;
	public static boolean clearScreenPending=false;
	public static Image[] bannerImages=null;
	/**
	 * Makes drawWorld and drawCutscene fill the screen white instead of drawing the world; toggled
	 * by the opcode 29 flash.
	 */
	public static boolean worldHidden=false;
	public static int flashTicks=0;
	/**
	 * Set by page keys when a text page can scroll no further; opcode 6 then ends its wait.
	 */
	public static boolean exitPending=false;
	/**
	 * Opcode 17 area: min x, min y, max x, max y in world pixels, then a mode byte.
	 */
	public static short[] triggerBounds=null;
	public static boolean inTrigger=false;
	public static boolean triggerConfirmed=false;
	/**
	 * Scratch array for drawStripes, recreated whenever the right edge passed to it changes.
	 */
	public static boolean[] visitedFlags=null;
	/**
	 * Passed to hero.update; set by scripted walks (opcode 13) and cleared when the letterbox
	 * closes (opcode 5).
	 */
	public static boolean cameraFollows=false;
	public static int selectedItem=-1;
	public static boolean selectPending=false;
	/**
	 * Frame timeout for opcodes 24 and 31, started at 80; when it runs out the script jumps back
	 * by the command's first byte.
	 */
	public static int holdTimer=0;
	/**
	 * Tile and chunk sizes are paired with shifts used throughout (x >> tileShift, x & (chunkTiles
	 * - 1)), so each size must stay 1 << its shift: 16 = 1 << 4 and 4 = 1 << 2. chunkPixels is
	 * then 4 * 16 = 64.
	 */
	public static int tileSize=16;
	public static int tileShift=4;
	public static int chunkTiles=4;
	public static int chunkShift=2;
	public static int chunkPixels=chunkTiles*tileSize;

	/**
	 * Grid of chunk slots covering the screen plus one partial chunk per axis; set by
	 * createChunks.
	 */
	public static int chunksPerRow=-1;
	public static int chunksPerColumn=-1;
	public static int chunkCount=-1;
	public static Image[] chunkImages=null;
	public static Graphics[] chunkGraphics=null;
	/**
	 * Maps each screen slot (row-major) to the chunk image it shows, so scrolling rotates indices
	 * instead of copying pixels.
	 */
	public static byte[] chunkMap=null;
	/**
	 * Pixel offset of the chunk grid on screen. stepCamera moves it opposite to the camera, and
	 * scrollMap keeps it between -chunkPixels and 0 by rotating chunkMap a whole chunk at a time.
	 */
	public static int scrollX=0;
	public static int scrollY=0;
	public static int cameraX=0;
	public static int cameraY=0;
	/**
	 * Camera position the chunk images were last brought up to date for; scrollMap draws only the
	 * tiles exposed between this and cameraX/cameraY.
	 */
	public static int lastCameraX=-1;
	public static int lastCameraY=-1;
	public static int moveFrames=0;
	/**
	 * Screen size in whole tiles, from width >> tileShift; used as the visible tile span when
	 * scrolling and clamping.
	 */
	public static int viewTilesX;
	public static int viewTilesY;
	public static int walkTargetX;
	public static int walkTargetY;
	/**
	 * Direction of the opcode 13 walk, chosen from the larger axis: 2 ends once x <= target, 3
	 * once x >= target, 0 once y <= target, 1 once y >= target.
	 */
	public static byte walkDirection;
	/**
	 * Main state: 1 blank, 2 loading, 3 intro script, 4 title map and menus, 5 play, 6 pause
	 * overlay, 8 exit, 9 language menu, 10 sound menu, 11 restore from save. The 8 and 11 entry
	 * actions jump on, so gameState rests there only until setState returns.
	 */
	public static byte gameState=-1;
	public static byte subState=-1;
	public static Thread gameThread=null;
	public static Thread repaintThread=null;
	public static Thread currentThread=null;
	/**
	 * Minimum length of a game-loop frame; a frame that takes longer starts the next one at once.
	 */
	public static int frameDelayMs=100;
	/**
	 * While set, update skips all per-state work except pause menu boxes, and drawWorld tiles
	 * uiImages[5] over the screen; set on entering the pause state and during number entry.
	 */
	public static boolean transitionActive=false;
	public static Random random=null;
	/**
	 * Set by hideNotify; the game loop sleeps in 100 ms steps instead of running frames while it
	 * is set.
	 */
	public static boolean hidden=false;
	/**
	 * Loading percentage 0 to 100 drawn by drawLoadingBar; loadAssets raises it step by step as
	 * resources arrive.
	 */
	public static byte loadProgress;
	/**
	 * Counts updated frames; the game loop forces garbage collection every 16th frame and the
	 * opcode 29 flash toggles on its low bit.
	 */
	public static int frameCounter;
	/**
	 * Set to 10 on entering dialog sub-states 15 and 17 and decremented each frame; handleKeys
	 * ignores dialog keys until it drops below 10, so the key that opened the dialog cannot close
	 * it.
	 */
	public static int dialogTimer;
	public static boolean firstRun=true;
	/**
	 * True once save byte 43 is set, which the first entry into the title writes.
	 */
	public static boolean saveExists=false;
	/**
	 * True once save byte 44 is set, which the first language menu writes, so the language choice
	 * is offered once.
	 */
	public static boolean languageChosen=false;
	public static int animStep=0;
	public static boolean bonusMode=false;
	/**
	 * Number entry for jumping to a script index, only reachable when
	 * SuperMIDlet.jumpCheatEnabled; textInputImage holds the typed digits ready for drawing.
	 */
	public static boolean textInputMode=false;
	public static String textInput="";
	public static byte[] textInputImage=null;
	public static Image[] tileSheets=null;
	public static Image[] objectImages=null;
	public static Image[] uiImages=null;
	/**
	 * Saved script index read on entering the title; level-select entries unlock against it.
	 */
	public static int storyProgress=0;
	public static int pageIconIndex=0;
	/**
	 * Object shown in the pickup box (sub-state 13), or -1 for none; timeLeftSeconds is its
	 * countdown.
	 */
	public static int pickupIndex=-1;
	public static int timeLeftSeconds=0;
	/**
	 * Level ids of opcode 9 in shuffled order; shuffleIndex is the next one to load.
	 */
	public static int [] shuffleOrder=null;
	public static int shuffleIndex=-1;
	/**
	 * Holds the last stepCamera result: true while the camera still moved this frame. setTarget
	 * sets it, and commands that pan the camera wait until it turns false.
	 */
	public static boolean reachedTarget=false;
	/**
	 * Explicit camera target in world pixels; -1 in both means follow the player.
	 */
	public static int targetPixelX=-1;
	public static int targetPixelY=-1;
	/**
	 * World point the camera is trying to place on its target, recomputed by stepCamera; also the
	 * base for free-look moves and shakes.
	 */
	public static int focusX=-1;
	public static int focusY=-1;
	public static boolean followLocked=false;
	/**
	 * Frames of camera shake left; -1 means none. Opcode 25 sets it and waits until it drops below
	 * 0.
	 */
	public static int shakeTimer=-1;
	public static int lastShakeDir=-1;
	public static int shakeDir=-1;
	/**
	 * Largest camera step per frame in pixels; -1 leaves only clampStep's own limit of 32.
	 */
	public static int scrollSpeed=-1;
	/**
	 * Opcode 27 schedule state: the command holding the (speed, count) pairs, the offset of the
	 * current pair and the frames spent in it.
	 */
	public static int repeatScriptIndex=-1;
	public static byte repeatOffset=0;
	public static int repeatCount=0;
	/**
	 * Two speech-bubble slots with their positions and a timer that both sets the rise offset and
	 * ends the bubble.
	 */
	public static byte[][] speechBubbles=new byte[2][];
	public static int[] bubbleX=new int[2];
	public static int[] bubbleY=new int[2];
	public static int[] bubbleTimer=new int[2];
	/**
	 * Capture rating in percent computed by addScore from the five slots; below 50 the script
	 * jumps to its failure commands.
	 */
	public static int percentValue=0;
	public static byte[] statusTextA=null;
	public static byte[] statusTextB=null;
	/**
	 * Inputs to the addScore rating: slotValues are running values, slotMaxValues their scale
	 * (half of each is the neutral start), slotWeights the weight of each slot.
	 */
	public static int baseValue=60;
	public static int[] slotValues={52,206,118,214,94};
	public static int[] slotMaxValues={105,415,237,428,191};
	public static int[] slotWeights={4,14,6,10,6};

	/**
	 * Sum of absolute changes to the current slot since it started; addScore subtracts it from the
	 * slot's maximum.
	 */
	public static int totalMoved=0;
	public static byte slotIndex=0;
	/**
	 * Mini-game tallies: score, bonus for beating par, and how many additions were positive or
	 * negative.
	 */
	public static int score=0;
	public static int bonusScore=0;
	public static int upCount=0;
	public static int downCount=0;
	public static int elapsedTime=0;
	/**
	 * Set by waiting script commands on each frame they run, so elapsedTime only grows while the
	 * player is in play.
	 */
	public static boolean timeTicking=false;
	public static int currentLevel=0;
	/**
	 * Best score per level, kept in save bytes 23 to 42 as four little-endian bytes each.
	 */
	public static int[] bestScores={0,0,0,0,0};
	public static int leftLabelId;
	public static int rightLabelId;
	public static int headerTextId;
	public static int pageTextId;
	/**
	 * Index of the last opcode 7 command; opcodes 20 and 30 read their header and page text ids
	 * from that command's arguments.
	 */
	public static int stateStartIndex=0;
	public static boolean particlesVisible=true;
	/**
	 * In story play, opcode 30 sets it for every capture dialog except the last command; in level
	 * select it is always set and opens the par bonus.
	 */
	public static boolean captureMode=false;
	/**
	 * True while playing a level from level select; addScore then counts score instead of moving
	 * slots, and saves are skipped.
	 */
	public static boolean inMiniGame=false;
	public static boolean bonusUnlocked=false;
	public static boolean bonusPending=false;
	/**
	 * Slide banner geometry; bannerHeight grows by 4 up to 36 and menuSlide by 3 up to 14 while
	 * the banner animates.
	 */
	public static int bannerY;
	public static int bannerLeft;
	public static int bannerWidth;
	public static int bannerHeight;
	public static int menuSlide;
	/**
	 * Direction of the current slide; drawSlideMenu rotates menuItems once per slide in this
	 * direction.
	 */
	public static boolean slideRight;
	public static byte[] menuItems=null;
	public static byte[] mainMenuItems=null;
	public static boolean quitRequested=false;
	public static boolean redrawWorldOnce=false;
	/**
	 * Which action key 32 performs in play, cycled 0, 1, 2 by key 128.
	 */
	public static byte actionMode=0;
	public static boolean hudVisible=false;
	/**
	 * Free-look frame: inset grows to 15 and borderColor pulses between its limits.
	 */
	public static byte borderInset=0;
	public static int borderColor=43520;
	public static boolean borderBrightening=false;
	/**
	 * Vertical menu box: cursor row, full height, current animated height (negative once closed),
	 * and whether it is opening.
	 */
	public static byte menuCursor=0;
	public static int menuHeight=0;
	public static int menuAnimY=0;
	public static boolean menuAnimating=true;
	public static byte[] menuItemCodes=null;
	/**
	 * Current page and last page index of the help or about box.
	 */
	public static byte optionIndex;
	public static byte optionMax;
	/**
	 * Frames left to show the save bar drawn after opcode 12 saves.
	 */
	public static byte saveBarTimer=0;
	public static String footerText="5/OK";
	/**
	 * Set after the first intro paint; skipping the intro needs it.
	 */
	public static boolean introDone=false;

	/**
	 * Makes this canvas current and derives the visible tile counts from the inherited width and
	 * height, so the screen size must already be known here.
	 */
	public AppController()
	{
		Display.getDisplay(SuperMIDlet.instance).setCurrent(this);
		viewTilesX=width>>tileShift;
		viewTilesY=height>>tileShift;
		hero=new LevelManager();
		saveStore=new BitmapFont();
		random=new Random();
		// Read from the MIDlet-Version attribute; the first about page shows it.
		AppController.appVersion=SuperMIDlet.instance.getAppProperty("MIDlet-Version");
	}

	/**
	 * Draws by gameState; case 9 and 10 draw the language or sound box over a black screen. The
	 * number-entry box is drawn over any state while number entry is open.
	 */
	public final void paint(Graphics graphics){
		if(drawEnabled&&paintPending){
			switch(gameState){
			case 1:
				clearScreen(graphics);
				break;
			case 2:
				drawLoadingBar(graphics);
				break;
			case 3:
				drawCutscene(graphics);
				// Set only after an intro frame has been drawn, so handleKeys cannot skip the
				// intro before anything has shown.
				introDone=true;
				break;
			case 4:
				drawMapView(graphics);
				break;
			case 5:
				if(!transitionActive){
					drawWorld(graphics,true);
				}
				break;
			case 6:
				drawScene(graphics);
				break;
			case 9:
			case 10:
				drawMenu(graphics,(width>>1)+10,false,-1);
				break;
			default:
				break;
			}
			if(textInputMode && SuperMIDlet.jumpCheatEnabled){
				drawInfoBox(graphics);
			}

		}
		// Re-armed on every paint, so a cleared paintPending suppresses exactly one frame.
		paintPending=true;
		if(!SuperMIDlet.overlayVisible){
			SuperMIDlet.drawInfoOverlay(graphics,getWidth(),getHeight());
		}
	}

	/**
	 * A key press re-arms hideNotify and showNotify, and each of them re-arms the other. Without
	 * one, only the first of repeated notifications of one kind is handled.
	 */
	public final void keyPressed(int whichKey){
		showHandled=false;
		hideHandled=false;
		super.keyPressed(whichKey);
	}

	public final void keyReleased(int whichKey){
		super.keyReleased(whichKey);
	}

	/**
	 * Guards that let hideNotify and showNotify run once per change of visibility; keyPressed
	 * clears both.
	 */
	public boolean showHandled=false;
	public boolean hideHandled=false;

	/**
	 * Only the first hide stops playback; later hides before a show or key press return at once.
	 */
	public final void hideNotify(){
		if(hideHandled){
			return;
		}

		hideHandled=true;
		showHandled=false;
		if(!hidden){
			stopPlayback(true);
		}
		hidden=true;
	}

	/**
	 * Leaving hidden lets the game loop run frames again; resumeState then chooses between pause,
	 * redraw or title music.
	 */
	public final void showNotify(){
		if(showHandled){
			return;
		}
		showHandled=true;
		hidden=false;
		resumeState();
		hideHandled=false;
	}

	/**
	 * Both threads enter here and split by identity. The game thread handles keys, updates and
	 * paints each frame; the repaint thread only repaints, which keeps the loading screen live
	 * while loadAssets runs inside update.
	 */
	public final void  run(){
		currentThread=Thread.currentThread();
		if(currentThread==gameThread){
			try{
				while(running){
					if(!hidden){
						currentTime=System.currentTimeMillis();
						handleKeys();
						update();
						repaint();
						serviceRepaints();

						// Every 16th frame (low four bits all set) the loop asks for garbage
						// collection.
						if((frameCounter&0xf)==0xf){
							System.gc();
						}
						System.currentTimeMillis();
						// Busy-yields until frameDelayMs has passed since the frame began, so at
						// 100 ms the game runs at most ten frames per second.
						while(System.currentTimeMillis()-currentTime<frameDelayMs){
							Thread.yield();
						}
						continue;
					}
					// While hidden, polls every 100 ms instead of running frames; an exception
					// from the loop ends it without reaching the exit below unless running was
					// cleared.
					Thread.sleep(100L);
				}
			}catch(Exception ex){}
		}
		else if(currentThread==repaintThread){
			long startTime;
			// Repaints every 100 ms until renderRunning is cleared, which happens when the intro
			// starts, on exit, or when the language menu first opens.
			while(renderRunning){
				startTime=System.currentTimeMillis();
				repaint();
				serviceRepaints();
				while(System.currentTimeMillis()-startTime<100L){
					 Thread.yield();
				}
			}
		}
		// Reached by whichever thread leaves its loop; the MIDlet is destroyed only when running
		// has been cleared.
		if(!running) {
			SuperMIDlet.instance.destroyApp(true);
			SuperMIDlet.instance.notifyDestroyed();
		}
	}

	/**
	 * State 1 draws a blank screen for one frame; update then moves to loading.
	 */
	private void goToTitle(){
		setState(1,-1);
	}

	/**
	 * Loads every resource pack in a fixed order and raises loadProgress as it goes; any exception
	 * abandons the rest quietly, and update still moves on to the language menu afterwards.
	 */
	private void loadAssets(){
		Runtime runtime=Runtime.getRuntime();

		try{
			runtime.freeMemory();
			saveStore.initialize();
			loadProgress=2;
			// Entries of /pf3 are consumed in a fixed order: 12 object sets, 4 objectImages, 7
			// uiImages, then 2 banners. Element [1] of each entry is the payload.
			byte[][][] packedA=saveStore.loadPackedData("/pf3");
			objectSets=new byte[0xf][][];
			runtime.freeMemory();

			// Object set slots 10, 11 and 12 are not in this list and stay null.
			byte[] objectSetIds={0,1,2,3,4,5,6,7,8,9,13,14};
			int objectSetIndex=0;
			for(int idIndex=0;idIndex<objectSetIds.length;idIndex++){
				loadObjectSet(objectSetIds[idIndex],packedA[objectSetIndex++][1]);
			}

			// Only slots 0, 2, 6 and 14 get images. drawObjects draws type-1 objects from
			// objectImages[objectSet], so only those sets can hold type-1 objects.
			objectImages=new Image[0xf];
			runtime.freeMemory();

			objectImages[0]=Image.createImage(packedA[objectSetIndex][1],0,packedA[objectSetIndex++][1].length);
			loadProgress=4;
			objectImages[2]=Image.createImage(packedA[objectSetIndex][1],0,packedA[objectSetIndex++][1].length);
			loadProgress=6;
			objectImages[6]=Image.createImage(packedA[objectSetIndex][1],0,packedA[objectSetIndex++][1].length);
			loadProgress=8;
			objectImages[14]=Image.createImage(packedA[objectSetIndex][1],0,packedA[objectSetIndex++][1].length);
			loadProgress=10;
			uiImages=new Image[7];
			runtime.freeMemory();

			// uiImages and bannerImages take the next entries in sequence, so objectSetIndex must
			// keep counting from the object images.
			for(int i=0;i<uiImages.length;i++){
				uiImages[i]=Image.createImage(packedA[objectSetIndex][1],0,packedA[objectSetIndex++][1].length);
				loadProgress++;
			}

			bannerImages=new Image[2];
			runtime.freeMemory();
			for(int i=0;i<bannerImages.length;i++){
				bannerImages[i]=Image.createImage(packedA[objectSetIndex][1],0,packedA[objectSetIndex++][1].length);
				loadProgress++;
			}

			// /pf1 entries: [2] level objects, [0] physics, [1] the script; loadScripts fills
			// scriptCommands and scriptOpcodes from [1].
			byte[][][] packedB=saveStore.loadPackedData("/pf1");
			runtime.freeMemory();

			// The level objects are loaded before physics and scripts, matching the loadProgress
			// steps 24, 26 and 28.
			LevelManager.loadLevelObjects(packedB[2][1]);
			loadProgress=24;
			LevelManager.loadPhysics(packedB[0][1]);
			loadProgress=26;
			loadScripts(packedB[1][1]);
			loadProgress=28;
			runtime.freeMemory();

			// /pf0 holds one entry per musicData slot; the first header byte picks the player kind
			// (4, 5 or 9 create kinds 0, 1 or 3) and any other value creates no player.
			byte[][][] packedC=saveStore.loadPackedData("/pf0");

			for(int i=0;i<GameScreen.musicData.length;i++){
				GameScreen.musicData[i]=packedC[i][1];
				switch(packedC[i][0][0]){
				case 4:
					createPlayer(i,0);
					break;
				case 5:
					createPlayer(i,1);
					break;
				case 9:
					createPlayer(i,3);
					break;
				default:
					break;
				}
			}
			loadProgress=32;
			// The raw audio bytes are dropped once every player has been created.
			for(int i=0;i<GameScreen.musicData.length;i++){
				GameScreen.musicData[i]=null;
			}
			loadProgress=34;
			runtime.freeMemory();

			hero.loadImages();
			tileSheets=new Image[5];
			byte[][][] packedD=saveStore.loadPackedData("/pf4");
			runtime.freeMemory();

			for(int i=0;i<tileSheets.length;i++){
				tileSheets[i]=Image.createImage(packedD[i][1],0,packedD[i][1].length);
				loadProgress++;
			}
			runtime.freeMemory();


			// createChunks depends on width and height and allocates the chunk images last, after
			// the packs are loaded.
			createChunks();
			loadProgress=55;
			System.gc();
			// Counts the bar up from its current value to 100 in 5 ms steps, so the loading screen
			// always ends on a full bar.
			for(int currentLoad=loadProgress;currentLoad<=100;currentLoad++){
				loadProgress=(byte)currentLoad;
				try{
					Thread.sleep(5L);
				}catch(Exception ignoredA){}
			}
			try{
				Thread.sleep(100L);
			}catch(Exception ignoredB){}
		}catch(Exception ignoredC){}
	}

	/**
	 * Reads /map<id>.dat into the map statics; asking for the map already loaded returns at once,
	 * except map 4, which is always reread.
	 */
	private void loadMap(int mapId){
		try{
			if(loadedMapId==mapId&&loadedMapId!=4){
				return;
			}

			loadedMapId=mapId;
			// map<id>.dat layout: width, height, two tile-sheet ids (mapTileSheets, indexed by each
			// tile's high bit), then width*height tile bytes row by row.
			InputStream inputStream=this.getClass().getResourceAsStream(new StringBuffer().append("/map").append(mapId).append(".dat").toString());
			mapWidth=inputStream.read()&0xff;
			mapHeight=inputStream.read()&0xff;
			mapTileSheets=new byte[2];
			mapTileSheets[0]=(byte)inputStream.read();
			mapTileSheets[1]=(byte)inputStream.read();
			mapTiles=new byte[mapWidth*mapHeight];
			for(int 	x=0;x<mapTiles.length;x++){
				mapTiles[x]=(byte)inputStream.read();
			}

			// A count byte, then five bytes per object; the byte at position 2 keeps its x nibble
			// high and its y nibble low.
			mapObjects=new byte[inputStream.read()&0xff][5];
			for(int i=0;i<mapObjects.length;i++){
				for(int k=0;k<mapObjects[i].length;k++){
					if(k==2){
						int value=inputStream.read()&0xff;
						mapObjects[i][k]=(byte)((value&0xf0)+(value&0xf));
					}
					else{
						mapObjects[i][k]=(byte)inputStream.read();
					}
				}
			}
			inputStream.close();
		}catch(Exception ignored){}
	}

	/**
	 * Script format: a 16-bit little-endian command count, then for each command an opcode byte, a
	 * length byte and that many argument bytes. Example: 02 00 | 07 00 | 01 02 AA BB gives two
	 * commands, opcode 7 with no arguments and opcode 1 with AA BB.
	 */
	private static void loadScripts(byte[] data){
		int off=0;
		try{
			int count=data[off++]&0xff;
			count+=(data[off++]&0xff)<<8;

			scriptCommands=new byte[count][];
			scriptOpcodes=new byte[count];
			for(int j=0;j<scriptCommands.length;j++){
				scriptOpcodes[j]=data[off++];
				byte length=data[off++];
				scriptCommands[j]=new byte[length];
				for(int k=0;k<scriptCommands[j].length;k++){
					scriptCommands[j][k]=data[off++];
				}
			}
		}catch(Exception ignored){}
	}

	/**
	 * Format: a count byte, then four bytes per entry (crop x, crop y, width, height); a short
	 * array stops loading and logs the exception.
	 */
	private static void loadObjectSet(int setIndex,byte[] data){
		int offset=0;
		try{
			int count=data[offset++]&0xff;
			objectSets[setIndex]=new byte[count][4];

			for(int row=0;row<count;row++){
				for(int col=0;col<4;col++){
					objectSets[setIndex][row][col]=data[offset++];
				}
			}
		}catch(Exception exception){
			System.out.println(new StringBuffer().append("loadObjectSet(byte[]): ").append(exception).toString());
		}
	}

	/**
	 * One game tick. While transitionActive is set, only pause menu boxes animate and frameCounter
	 * does not advance.
	 */
	private void update(){
		// Counts consecutive frames with a key held; handleFreeLookKeys uses the count to speed up
		// scrolling.
		moveFrames=lastKeyMask==-1?0:moveFrames+1;
		if(!transitionActive){
			switch(gameState){
			case 1:
				enterLoading();
				break;
			case 2:
				// Loading runs to completion inside this one call, blocking the game thread; the
				// repaint thread keeps drawing the bar meanwhile.
				loadAssets();
				setState(9,-1);
				break;
			case 3:
				runScript();
				if(drawEnabled){
					updateCutscene();
				}
				break;
			case 4:
				int v=getPlayingIndex();
				// Restarts title track 1 when no track is current, its player is missing, or its
				// player is PREFETCHED.
				if(v!=1&&(v==-1||players[v]==null||players[v].getState()==Player.PREFETCHED)){
					playTrack(1,true);
				}
				// Sub-states 33, 34, 35, 37 and 38 are title menu boxes; all other title
				// sub-states pan the map and animate the hero.
				if(subState==0x21||subState==0x22||subState==0x23||subState==0x25||subState==0x26){
					updateMenuBox();
				}
				else{
					updateMap();
				}
				break;
			case 5:
				if(subState==0x13){
					updateMenuBox();
				}
				// Sub-state 13 (pickup box) pauses the script; the world itself keeps updating.
				if(subState!=0xd){
					runScript();
				}
				if(drawEnabled){
					updateGame();
				}
				// Counts frames while a waiting script command needs the player; mini-game results
				// show this count.
				if(timeTicking){
					elapsedTime++;
				}
				break;
			case 9:
			case 0xa:
				updateMenuBox();
				break;
			case 0xb:
				runScript();
				break;
			default:
				break;
			}
			frameCounter++;
			return;
		}
		switch(gameState){
		case 6:
			if(subState==0x2a||subState==0x2b||subState==0x2c||subState==0x2d){
				updateMenuBox();
			}
			break;
		default:
			break;
		}
	}

	private void enterLoading(){
		setState(2,-1);
	}


	/**
	 * Returns half the signed distance from wanted to found, capped at 32 pixels. Example: found
	 * 100, wanted 30 gives 70 >> 1 = 35, capped to 32; found 30, wanted 40 gives 10 >> 1 = 5,
	 * negated to -5. The camera thus eases in, covering half the gap each frame.
	 */
	private static int clampStep(int found,int wanted){
		int i=Math.abs(found-wanted);
		int temp=i>>1;
		int value=temp>32?32:temp;
		if(found-wanted<0){
			value=-value;
		}
		return value;
	}

	/**
	 * Places the camera so the target sits at (centerX, centerY), optionally clamps it to the map,
	 * then snaps it to the tile grid (37 becomes 32). It redraws only when redraw is set;
	 * otherwise the chunks must be refreshed by the caller.
	 */
	private void moveCamera(int targetX,int targetY,boolean redraw,boolean clampToMap){
		int mapPixelWidth=mapWidth*tileSize;
		int mapPixelHeight=mapHeight*tileSize;
		cameraX=targetX-centerX;
		cameraY=targetY-centerY;
		targetPixelX=targetX;
		targetPixelY=targetY;
		if(clampToMap){
			if(cameraX<0){
				cameraX=0;
			}
			if(cameraY<0){
				cameraY=0;
			}
			if(cameraX+width>mapPixelWidth){
				cameraX-=cameraX+width-mapPixelWidth;
			}
			if(cameraY+height>mapPixelHeight){
				cameraY-=cameraY+height-mapPixelHeight;
			}
		}
		cameraX=(cameraX>>tileShift)<<tileShift;
		cameraY=(cameraY>>tileShift)<<tileShift;
		LevelManager.cameraX=cameraX;
		LevelManager.cameraY=cameraY;
		if(redraw){
			refreshChunks();
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * Also marks the camera as moving, so a command waiting for the pan to end cannot finish
	 * before the next stepCamera reports the real state.
	 */
	private static void setTarget(int targetX,int targetY){
		targetPixelX=targetX;
		targetPixelY=targetY;
		reachedTarget=true;
	}

	/**
	 * Each call nudges the camera toward a point 8 to 16 pixels from the focus in a random
	 * direction that differs from the last one, then restores the real target. axisX allows
	 * directions 0 and 1 (left, right), axisY 2 and 3 (up, down).
	 */
	private void shakeCamera(boolean axisX,boolean axisY){
		if(shakeTimer>-1&&(axisX||axisY)){
			int minDir=0;
			int maxDir=3;
			if(!axisX){
				minDir=2;
			}
			if(!axisY){
				maxDir=1;
			}
			int savedX=targetPixelX;
			int savedY=targetPixelY;
			int baseX=focusX;
			int baseY=focusY;
			// With no explicit target, the shake centres on the player instead of the focus in
			// world 2 or while playerState is between 13 and 29.
			if(targetPixelX==-1&&targetPixelY==-1){
				if(LevelManager.currentWorld==2||LevelManager.playerState<0x1e&&LevelManager.playerState>0xc){
					baseX=LevelManager.playerX;
					baseY=LevelManager.playerY;
				}
			}

			while(shakeDir==lastShakeDir){
				shakeDir=Math.abs(random.nextInt()%(maxDir-minDir+1))+minDir;
			}
			lastShakeDir=shakeDir;
			// Math.abs of a remainder of 9 gives 0 to 8, so the shake distance is 8 to 16 pixels.
			int distance=Math.abs(random.nextInt()%9)+8;
			switch(shakeDir){
			case 0:
				setTarget(baseX-distance,baseY);
				break;
			case 1:
				setTarget(baseX+distance,baseY);
				break;
			case 2:
				setTarget(baseX,baseY-distance);
				break;
			case 3:
				setTarget(baseX,baseY+distance);
				break;
			default:
				break;
			}
			// The shake still moves the camera through stepCamera, so map limits and scrollSpeed
			// apply; its return value is not used.
			stepCamera();
			targetPixelX=savedX;
			targetPixelY=savedY;
			shakeTimer--;
		}
	}

	/**
	 * Moves the camera one eased step toward the target (explicit or the player), keeping it
	 * inside the map, and updates scrollX/scrollY by the opposite amount. Returns true when the
	 * camera differs from where the chunks were last drawn for.
	 */
	private boolean stepCamera(){
		int targetX=LevelManager.playerX;
		int targetY=LevelManager.playerY;
		if(targetPixelX!=-1&&targetPixelY!=-1){
			targetX=targetPixelX;
			targetY=targetPixelY;
		}
		// With no explicit target or lock, the player is kept a quarter width ahead of the facing
		// direction: with centerX 88 and facing 2, the focus is at x 132, otherwise 44. moveDir 0
		// moves the vertical focus to the bottom edge and 1 to the centre, both with the
		// horizontal focus centred.
		int bias=centerX;
		int bias2=centerY;
		if(followLocked||targetPixelX!=-1||targetPixelY!=-1){
			if(followLocked){
				bias2=height-30;
			}
		}
		else{
			bias=LevelManager.facing==2?centerX+(centerX>>1):centerX>>1;
			if(LevelManager.moveDir==0){
				bias2=height;
				bias=centerX;
			}
			else if(LevelManager.moveDir==1){
				bias2=centerY;
				bias=centerX;
			}
		}
		focusX=cameraX+bias;
		focusY=cameraY+bias2;
		int stepX=clampStep(targetX,focusX);
		int stepY=clampStep(targetY,focusY);
		// scrollSpeed further limits each axis step; -1 skips this.
		if(scrollSpeed!=-1){
			if(Math.abs(stepX)>scrollSpeed){
				stepX=stepX>0?scrollSpeed:-scrollSpeed;
			}
			if(Math.abs(stepY)>scrollSpeed){
				stepY=stepY>0?scrollSpeed:-scrollSpeed;
			}
		}
		// A left step that would pass x 0 moves only as far as the edge.
		if(stepX<0){
			int amount=-stepX;
			if(cameraX-amount>=0){
				cameraX-=amount;
				scrollX+=amount;
			}else{
				int residue=cameraX;
				cameraX-=residue;
				scrollX+=residue;
			}
		}
		else if(stepX>0){
			// Stops the view's right edge one pixel short of the map edge. Example: map 40 tiles
			// (640 px), 11 tiles on screen, cameraX 440, step 32: (472 >> 4) + 11 = 40 is not
			// below 40, so the step becomes 640 - (440 + 176) - 1 = 23.
			if((cameraX+stepX>>tileShift)+viewTilesX>=mapWidth){
				stepX=mapWidth*tileSize-(cameraX+viewTilesX*tileSize)-1;
			}
			cameraX+=stepX;
			scrollX-=stepX;
		}
		if(stepY<0){
			int amount=-stepY;
			if(cameraY-amount>=0){
				cameraY-=amount;
				scrollY+=amount;
			}else{
				int residue=cameraY;
				cameraY-=residue;
				scrollY+=residue;
			}
		}
		else if(stepY>0){
			if((cameraY+stepY>>tileShift)+viewTilesY>=mapHeight){
				stepY=mapHeight*tileSize-(cameraY+viewTilesY*tileSize)-1;
			}
			cameraY+=stepY;
			scrollY-=stepY;
		}
		LevelManager.cameraX=cameraX;
		LevelManager.cameraY=cameraY;
		// Compared with the position at the last chunk update, so a camera that moved and then
		// came back reports no movement.
		if(lastCameraX==cameraX&&lastCameraY==cameraY){
			return false;
		}
		return true;
	}

	/**
	 * Per-frame play logic. Play (12), free look (18) and ending (20) read the held key, update
	 * the hero and move or shake the camera, and patch chunks once the camera crosses a tile
	 * boundary; dialogs count down dialogTimer and sub-state 19 drives the retry menu.
	 */
	private void updateGame(){
		try{
			if(subState==0xc||subState==0x12||subState==0x14){
				if(subState==0xc){
					if(!cutsceneActive){
						if(!bonusMode){
							// Fed the held mask here as well as the fresh mask from handleKeys, so
							// a held direction keeps acting each frame.
							handleGameKeys(lastKeyMask);
						}
						else if(lastKeyMask==0x200){
							setState(6,0x28);
							clearPending();
						}
					}
				}
				else if(!cutsceneActive&&lastKeyMask!=-1&&subState!=0x14){
					handleFreeLookKeys(lastKeyMask);
				}

				boolean useAlt=subState==0x14;
				hero.update(cutsceneActive,cameraFollows,useAlt);
				if(shakeTimer>-1){
					shakeCamera(true,true);
				}else{
					reachedTarget=stepCamera();
				}
				// Chunks are patched only when the camera enters a different tile row or column;
				// moves within a tile only shift scrollX/scrollY.
				if(cameraX>>tileShift!=lastCameraX>>tileShift||cameraY>>tileShift!=lastCameraY>>tileShift){
					scrollMap();
				}
				lastCameraX=cameraX;
				lastCameraY=cameraY;
				return;
			}else if(subState==0xf||subState==0x11){
				dialogTimer--;
				return;
			}
			else if(subState!=0x13){
				return;
			}
			else{
				handleMenuBoxKeys(lastKeyMask);
				return;
			}

		}
		catch (Exception ignored){}
	}

	/**
	 * Runs the script command at scriptIndex. Commands that finish at once leave scriptWaiting
	 * false and the method recurses into the next one, so a run of instant commands completes in
	 * one frame; a waiting command is polled again next frame. Reading past the last command sends
	 * the game to the title state.
	 */
	private void runScript(){
		timeTicking=false;

		try{
			switch(scriptOpcodes[scriptIndex]){
			// Opcode 0: load a map by id, switch the hero to that world, and clear level state and
			// effects.
			case 0:
				loadMap(scriptCommands[scriptIndex][0]);
				hero.setWorld(scriptCommands[scriptIndex][0]);
				LevelManager.reset();
				LevelManager.clearEffects();
				break;
			case 1:
				// Two-byte arguments are little-endian: bytes 0x2C, 0x01 give 300. Opcode 1 places
				// the player at (x, y) and then sets the hero's state from bytes 4 and 5.
				LevelManager.setPosition((scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8),(scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8));
				hero.setState(scriptCommands[scriptIndex][4]&0xff,scriptCommands[scriptIndex][5]&0xff);
				break;
			// Opcode 2: jump the camera to a point, clamped to the map, without redrawing; a later
			// refresh (opcode 22) must rebuild the chunks.
			case 2:
				moveCamera((scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8),(scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8),false,true);
				break;
			// Opcode 3: pan to a target and wait until the camera stops, applying the opcode 27
			// speed schedule each frame.
			case 3:
				if(!scriptWaiting){
					setTarget((scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8),(scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8));
					scriptWaiting=true;
				}
				else{
					if(repeatScriptIndex>-1){
						advanceRepeat();
					}
					if(!reachedTarget){
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 4: open the letterbox by 4 px per frame up to 20 (4, 8, 12, 16, 20, then 24
			// clamped) and lock player input for the scene.
			case 4:
				if(!scriptWaiting){
					scriptWaiting=true;
					letterboxHeight=0;
					cutsceneActive=true;
					leaveFreeLook();
					clearPending();
				}
				else{
					letterboxHeight+=4;
					if(letterboxHeight>20){
						letterboxHeight=20;
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 5: close the letterbox from 10 by 4 per frame (6, 2, -2), then release the
			// scene and the scripted camera follow.
			case 5:
				if(!scriptWaiting){
					scriptWaiting=true;
					letterboxHeight=10;
				}
				else{
					letterboxHeight-=4;
					if(letterboxHeight<1){
						scriptWaiting=false;
						cutsceneActive=false;
						cameraFollows=false;
					}
				}
				break;
			// Opcode 6: show a text page and wait for exitPending, which page keys set when no
			// more text can scroll. Consecutive opcode 6 commands chain without returning to play
			// between pages.
			case 6:
				if(!scriptWaiting){
				   int textId=(scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8);
					pageIconIndex=scriptCommands[scriptIndex][2];
					if(pageIconIndex==-1){
						// A pageIconIndex of -1 means no icon and a full-width page. Otherwise
						// the page is 31 px narrower to fit the icon strip, which drawTextPage
						// crops at pageIconIndex * 31.
						saveStore.setPageLayout(textId,width-20-20,70,3);
						playTrack(6,false);
					}else{
						saveStore.setPageLayout(textId,width-20-31-20,70,3);
					}
					leaveFreeLook();
					setState(5,0xe);
					scriptWaiting=true;
					exitPending=false;
				}
				else{
					if(exitPending){
						scriptWaiting=false;
						if(scriptOpcodes[scriptIndex+1]!=6){
							setState(5,0xc);
						}
					}
				}
				break;
			// Opcode 7: remember this command so later captures (opcodes 20 and 30) can read texts
			// from it.
			case 7:
				stateStartIndex=scriptIndex;
				break;
			// Opcode 8: load a level and wait until none of its enemies is visible.
			case 8:
				if(!scriptWaiting){
					hero.loadLevel(scriptCommands[scriptIndex][0]);
					scriptWaiting=true;
				}
				else{
					timeTicking=true;
					if(!LevelManager.hasVisibleEnemies()){
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 9: load a list of levels in random order, one after another as each is
			// cleared. Each pass swaps element b with a different random element.
			case 9:
				if(!scriptWaiting){
					scriptWaiting=true;
					shuffleOrder=new int[scriptCommands[scriptIndex].length];
					for(int i=0;i<shuffleOrder.length;i++){
						shuffleOrder[i]=scriptCommands[scriptIndex][i]&0xff;
					}
					shuffleIndex=0;
					for(int i=0;i<shuffleOrder.length;i++){
						int a=Math.abs(random.nextInt())%shuffleOrder.length;
						int b=a;
						while(a==b){
							a=Math.abs(random.nextInt())%shuffleOrder.length;
						}
						int temp=shuffleOrder[b];
						shuffleOrder[b]=shuffleOrder[a];
						shuffleOrder[a]=temp;
					}
					hero.loadLevel(shuffleOrder[shuffleIndex++]);
				}
				else{
					if(shuffleIndex<shuffleOrder.length){
						timeTicking=true;
						if(!LevelManager.hasVisibleEnemies()){
							hero.loadLevel(shuffleOrder[shuffleIndex++]);
						}
					}
					else{
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 12: autosave outside level select and show the save bar for 15 frames. The
			// saved player state is 5 for states 4 and above outside the listed exceptions, and 1
			// otherwise.
			case 12:
				if(!inMiniGame){
					saveBarTimer=15;
					int savedPlayerState=LevelManager.playerState>=4&&LevelManager.playerState!=0x28&&LevelManager.playerState!=0x29&&LevelManager.playerState!=0x2a&&LevelManager.playerState!=0x2b&&LevelManager.playerState!=0x2d&&LevelManager.playerState!=0x2f?5:1;
					// Save layout: 0 audio, 1 language mode, 2-3 script index, 4-13 five slot
					// values, 14-17 player x and y, 18-19 totalMoved, 20 slotIndex, 21 player
					// state, 22 bonus unlocked, 23-44 zeros, 45 bonus pending; 46 bytes in all.
					byte[] saveData={GameScreen.isAudioEnabled()?(byte)1:0,BitmapFont.mode,
							(byte)(scriptIndex&0xff),(byte)(scriptIndex>>8),
							(byte)(slotValues[0]&0xff),(byte)(slotValues[0]>>8),
							(byte)(slotValues[1]&0xff),(byte)(slotValues[1]>>8),
							(byte)(slotValues[2]&0xff),(byte)(slotValues[2]>>8),
							(byte)(slotValues[3]&0xff),(byte)(slotValues[3]>>8),
							(byte)(slotValues[4]&0xff),(byte)(slotValues[4]>>8),
							(byte)(LevelManager.playerX&0xff),(byte)(LevelManager.playerX>>8),
							(byte)(LevelManager.playerY&0xff),(byte)(LevelManager.playerY>>8),
							(byte)(totalMoved&0xff),(byte)(totalMoved>>8),
							slotIndex,
							(byte)savedPlayerState,bonusUnlocked?(byte)1:0,
							0,0,0,0,0,0,0,0,0,0,0,
							0,0,0,0,0,0,0,0,0,0,0,
							bonusPending?(byte)1:0};
					// Only bytes 0 to 22 are flagged, so the stored best scores, the bytes 43 and
					// 44 markers and byte 45 keep their saved values.
					boolean[] flags=new boolean[46];
					for(int i=0;i<flags.length;i++){
						flags[i]=i<0x17;
					}
					BitmapFont.saveState(saveData,flags);
				}
				break;
			// Opcode 13: walk the player to a target and wait until it passes the target along the
			// chosen axis. The hero faces 3 or 2 by x; the direction switches to the y axis when
			// the vertical distance is larger.
			case 13:
				if(!scriptWaiting){
					cameraFollows=true;
					walkTargetX=(scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8);
					walkTargetY=(scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8);
					int dx=LevelManager.playerX-walkTargetX;
					int dy=LevelManager.playerY-walkTargetY;
					if(LevelManager.playerX<=walkTargetX){
						walkDirection=3;
						hero.setState(scriptCommands[scriptIndex][4]&0xff,3);
					}
					else{
						walkDirection=2;
						hero.setState(scriptCommands[scriptIndex][4]&0xff,2);
					}
					if(Math.abs(dx)<Math.abs(dy)){
						walkDirection=LevelManager.playerY<=walkTargetY?(byte)1:0;
					}
					scriptWaiting=true;
				}
				else{
					if(walkDirection==2){
						if(LevelManager.playerX<=walkTargetX){
							scriptWaiting=false;
						}
					}
					else if(walkDirection==3){
						if(LevelManager.playerX>=walkTargetX){
							scriptWaiting=false;
						}
					}
					else if(walkDirection==0){
						if(LevelManager.playerY<=walkTargetY){
							scriptWaiting=false;
						}
					}
					else if(walkDirection==1){

						if(LevelManager.playerY>=walkTargetY){
							scriptWaiting=false;
						}
					}
				}
				break;
			// Opcode 14: hand over to the title; this command stays waiting.
			case 14:
				if(!scriptWaiting){
					scriptWaiting=true;
					// Never clears scriptWaiting. The title menu takes over and later jumps past
					// this command (see findTitleMenuCommand).
					setState(4,0x1e);
				}
				break;
			// Opcode 17: wait for the player inside a rectangle (bounds inclusive). Mode 0 ends on
			// entry; mode 1 also needs key 16 pressed inside, which handleGameKeys turns into
			// triggerConfirmed. Leaving the area clears both flags.
			case 17:
				if(!scriptWaiting){
					inTrigger=false;
					triggerConfirmed=false;
					triggerBounds=new short[5];
					triggerBounds[0]=(short)((scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8));
					triggerBounds[1]=(short)((scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8));
					triggerBounds[2]=(short)((scriptCommands[scriptIndex][4]&0xff)+((scriptCommands[scriptIndex][5]&0xff)<<8));
					triggerBounds[3]=(short)((scriptCommands[scriptIndex][6]&0xff)+((scriptCommands[scriptIndex][7]&0xff)<<8));
					triggerBounds[4]=(short)(scriptCommands[scriptIndex][8]&0xff);
					scriptWaiting=true;
					break;
				}
				else{
					timeTicking=true;
					if(LevelManager.playerX<triggerBounds[0]||LevelManager.playerX>triggerBounds[2]||LevelManager.playerY<triggerBounds[1]||LevelManager.playerY>triggerBounds[3]){
						inTrigger=false;
						triggerConfirmed=false;
					}
					else{
						switch(triggerBounds[4]){
						case 0:
							scriptWaiting=false;
							break;
						case 1:
							inTrigger=true;
							if(triggerConfirmed){
								scriptWaiting=false;
							}
							break;
						default:
							break;
						}
					}
					break;
				}
			// Opcode 18: wait a given number of frames; byte values above 127 read as negative and
			// end after one frame.
			case 18:
				if(!scriptWaiting){
					clearPending();
					scriptWaiting=true;
					waitCounter=scriptCommands[scriptIndex][0];
				}
				else{
					timeTicking=true;
					waitCounter--;
					if(waitCounter<1){
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 19: snap the camera onto the player without redrawing.
			case 19:
				centerOnHero();
				break;
			// Opcode 20: score a capture. In the story it builds the slot and percent texts, moves
			// to the next slot with a fresh value and totalMoved, and opens dialog sub-state 15
			// with the camera offset from the player. In level select it jumps to the results
			// screen.
			case 20:
				if(!scriptWaiting){
					if(!inMiniGame){
						captureMode=true;
						clearPending();
						playTrack(2,false);
						try{
							leftLabelId=(scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8);
							rightLabelId=(scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8);
							headerTextId=(scriptCommands[stateStartIndex][0]&0xff)+((scriptCommands[stateStartIndex][1]&0xff)<<8);
							pageTextId=(scriptCommands[stateStartIndex][2]&0xff)+((scriptCommands[stateStartIndex][3]&0xff)<<8);
						}
						catch(Exception ignored){}
						statusTextA=buildStatusText(slotValues[slotIndex],3,false);
						statusTextB=buildStatusText(percentValue>100?100:percentValue,3,true);
						slotIndex++;
						if(slotIndex<slotValues.length){
							slotValues[slotIndex]=0;
						}
						totalMoved=0;
						// Offset that moves the player off the dialog area: with width 176,
						// offsetX is 88 - 23 = 65, shifted 16 left or right for player states 22
						// and 23; with height 208, offsetY is -(104 - 70) = -34.
						int offsetX=(width>>1)-15-8;
						if(LevelManager.playerState==0x16){
							offsetX-=16;
						}
						else if(LevelManager.playerState==0x17){
							offsetX+=16;
						}
						int offsetY=-((height>>1)-40-30);
						setState(5,15);
						setTarget(LevelManager.playerX+offsetX,LevelManager.playerY+offsetY);
						moveCamera(LevelManager.playerX+offsetX,LevelManager.playerY+offsetY,true,false);
						scriptWaiting=true;
						break;
					}
					scriptWaiting = true;
					playTrack(2,false);
					setState(4,0x24);
					break;
				}
		        // handleDialogKeys advances the script itself when captureMode is set. This branch
		        // only ends the wait once play (0xc) has resumed.
		        if(subState==0xc){
		            scriptWaiting=false;
		        }
		        setTarget(-1,-1);
				break;
			// Opcode 21 hides drawing so opcode 22 can rebuild the chunks unseen; 22 redraws on
			// its first frame and shows the result on its second.
			case 21:
				drawEnabled=false;
				break;
			case 22:
				if(!scriptWaiting){
					refreshChunks();
					scriptWaiting=true;
				}
				else{
					drawEnabled=true;
					scriptWaiting=false;
				}
				break;
			// Opcode 23: return the camera to following the player and wait until it stops moving.
			case 23:
				if(!scriptWaiting){
					setTarget(-1,-1);
					scriptWaiting=true;
				}
				else{
					if(repeatScriptIndex>-1){
						advanceRepeat();
					}
					if(!reachedTarget){
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 24: wait up to 80 frames for the player to enter one of the states in bytes 1
			// onward. A match gives 3 more frames and then moves on; a timeout jumps back by byte
			// 0. Example: at index 50 with byte 0 set to 3, the index becomes 47 and the increment
			// below resumes at 48.
			case 24:
				if(!scriptWaiting){
					scriptWaiting=true;
					waitCounter=-1;
					holdTimer=80;
					break;
				}
				timeTicking=true;
				holdTimer--;
				if(holdTimer<1){
					scriptIndex-=scriptCommands[scriptIndex][0];
					scriptWaiting=false;
				}
				if(waitCounter==-1){
					for(int j=1;j<scriptCommands[scriptIndex].length;j++){
						if(LevelManager.playerState==scriptCommands[scriptIndex][j]){
							waitCounter=3;
						}
					}
				}
				if(waitCounter>0){
					waitCounter--;
					break;
				}
				if(waitCounter==0){
					scriptWaiting=false;
				}
				break;
			// Opcode 25: shake the camera for the given number of frames and wait for it to end.
			case 25:
				if(!scriptWaiting){
					shakeTimer=scriptCommands[scriptIndex][0]&0xff;
					scriptWaiting=true;
				}
				else{
					if(shakeTimer<0){
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 26: show a banner image for the given frames, clearing the screen first;
			// drawIntro animates it.
			case 26:
				if(!scriptWaiting){
					bannerIndex=scriptCommands[scriptIndex][0]&0xff;
					bannerTimer=scriptCommands[scriptIndex][1]&0xff;
					clearScreenPending=true;
					scriptWaiting=true;
					break;
				}
				bannerTimer--;
				if(bannerTimer<0){
					scriptWaiting=false;
				}
				break;
			// Opcode 27 starts a camera speed schedule that advanceRepeat steps; opcode 28 drops
			// it and removes the speed limit.
			case 27:
				repeatScriptIndex=scriptIndex;
				repeatCount=0;
				repeatOffset=0;
				break;
			case 28:
				scrollSpeed=-1;
				repeatScriptIndex=-1;
				break;
			// Opcode 29: flash the screen for about twice the given count and, outside level
			// select, play track 10 during the flash unless in bonus mode. The flash also hides
			// particles afterwards; in level select the command is skipped.
			case 29:
				if(!scriptWaiting){
					if(!inMiniGame){
						leaveFreeLook();
						flashTicks=scriptCommands[scriptIndex][0]&0xff;
						scriptWaiting=true;
						break;
					}
					scriptWaiting = false;
				}
				else{
					// flash the screen every other frame
					if((frameCounter&1)==1){
						// worldHidden makes drawWorld fill the screen white. flashTicks drops only
						// on odd frames, so the flash lasts about twice its count.
						worldHidden=true;
						flashTicks--;
                        if(getPlayingIndex()!=10&&!bonusMode){
                            playTrack(10,false);
                        }
					}
					else{
						worldHidden=false;
					}
					if(flashTicks<1){
						scriptWaiting=false;
						worldHidden=false;
						particlesVisible=false;
					}
				}
				break;
			// Opcode 30: open a capture dialog (sub-state 17) with left and right labels. Every
			// command but the last takes its texts from its own bytes 4 to 7 and runs in capture
			// mode; the last one takes them from the opcode 7 command, plays track 3 and centres
			// the camera beside the player. In level select it goes to the results screen instead.
			case 30:
				if(!scriptWaiting){
					if(!inMiniGame){
						leftLabelId=(scriptCommands[scriptIndex][0]&0xff)+((scriptCommands[scriptIndex][1]&0xff)<<8);
						rightLabelId=(scriptCommands[scriptIndex][2]&0xff)+((scriptCommands[scriptIndex][3]&0xff)<<8);
						boolean others;
						if(scriptIndex!=scriptCommands.length-1){
							headerTextId=(scriptCommands[scriptIndex][4]&0xff)+((scriptCommands[scriptIndex][5]&0xff)<<8);
							pageTextId=(scriptCommands[scriptIndex][6]&0xff)+((scriptCommands[scriptIndex][7]&0xff)<<8);
							others=true;
						}else{
							cutsceneActive=false;
							playTrack(3,false);
							headerTextId=(scriptCommands[stateStartIndex][4]&0xff)+((scriptCommands[stateStartIndex][5]&0xff)<<8);
							pageTextId=(scriptCommands[stateStartIndex][6]&0xff)+((scriptCommands[stateStartIndex][7]&0xff)<<8);
							others=false;
						}
						captureMode=others;
						if(!captureMode){
							int offsetX=(width>>1)-15-8;
							if(LevelManager.playerState==0x16){
								offsetX-=16;
							}
							else if(LevelManager.playerState==0x17){
								offsetX+=16;
							}
							int offsetY=-((height>>1)-40-30);
							setTarget(LevelManager.playerX+offsetX,LevelManager.playerY+offsetY);
							moveCamera(LevelManager.playerX+offsetX,LevelManager.playerY+offsetY,true,false);
						}
						else{
							setTarget(-1,-1);
						}
						setState(5,0x11);
						scriptWaiting=true;
						break;
					}
					captureMode=false;
					scriptWaiting = true;
					playTrack(3,false);
					setState(4,0x24);
				}
				else{
					if(gameState!=4){
						setTarget(-1,-1);
					}
				}
				break;
			// Opcode 31: wait up to 80 frames for selectPending, which entering the pickup box
			// (sub-state 13) sets; a timeout jumps back as opcode 24 does.
			case 31:
				if(!scriptWaiting){
					selectPending=false;
					scriptWaiting=true;
					holdTimer=80;
				}
				else{
					holdTimer--;
					if(holdTimer<1){
						scriptIndex-=scriptCommands[scriptIndex][0];
						scriptWaiting=false;
					}
					timeTicking=true;
					if(selectPending){
						scriptWaiting=false;
					}
				}
				break;
			// Opcode 32: load a level with one highlighted item and wait until no enemy is
			// visible.
			case 32:
				if(!scriptWaiting){
					hero.loadLevel(scriptCommands[scriptIndex][0]);
					selectedItem=scriptCommands[scriptIndex][1];
					scriptWaiting=true;
					break;
				}
				timeTicking=true;
				if(!LevelManager.hasVisibleEnemies()){
					selectedItem=-1;
					scriptWaiting=false;
				}
				break;
			case 33:
				LevelManager.reset();
				scriptWaiting = false;
				break;
			// Opcode 35: unlock the bonus, saving only bytes 22 and 45 as 1, switch to the ending
			// (sub-state 20), then spawn bursts at animStep 4, 8 and 12.
			case 35:
				if(!scriptWaiting){
					bonusUnlocked=true;
					bonusPending=true;
					byte[] saveData=new byte[0x2e];
					boolean[] flags=new boolean[0x2e];
					for(int i11=0;i11<saveData.length;i11++){
						if(i11!=0x16&&i11!=0x2d){
							saveData[i11]=0;
							flags[i11]=false;
						}else{
							saveData[i11]=1;
							flags[i11]=true;
						}
					}
					BitmapFont.saveState(saveData,flags);
					animStep=0;
					bonusMode=true;
					setState(5,20);
					scriptWaiting=true;
					break;
				}
				animStep++;
				if(animStep%4==0&&animStep<13){
					int offsetX=hero.rng.nextInt()%(centerX>>1);
					hero.spawnBurst(cameraX+offsetX+centerX,cameraY+centerY,false);
				}
				break;
			// Opcode 36: set each slot back to half its maximum, the neutral value addScore
			// measures from.
			case 36:
				for(int i1=0;i1<slotValues.length;i1++){
					slotValues[i1]=slotMaxValues[i1]>>1;
				}
				break;
			default:
				break;
			}
		}catch(Exception ignored){}
		// The recursion below gives one nested call per instant command in a row.
		if(!scriptWaiting){
			scriptIndex++;
			paintPending=false;
			if(scriptIndex>scriptCommands.length){
				setState(4,-1);
				return;
			}
			runScript();
		}
	}

	/**
	 * Intro tick: camera, hero, and chunk patching on tile crossings, the same steps as play
	 * without key input.
	 */
	private void updateCutscene(){
		try{
			reachedTarget=stepCamera();
			hero.update(cutsceneActive,cameraFollows,false);
			if(cameraX>>tileShift!=lastCameraX>>tileShift||cameraY>>tileShift!=lastCameraY>>tileShift){
				scrollMap();
			}
			lastCameraX=cameraX;
			lastCameraY=cameraY;
		}catch(Exception ignored){}
	}

	private void updateMap(){
		reachedTarget=stepCamera();
		// Sub-state 39 (best scores) waits for the camera pan to end. Passing through state 5
		// makes gameState change, so the title's entry actions (map 6, pan and music) run again on
		// return to state 4.
		if(subState==0x27){
			if(!reachedTarget){
				setState(5,12);
				setState(4,0x1e);
			}
		}
		boolean useAlt=subState==0x24;
		hero.update(cutsceneActive,cameraFollows,useAlt);
		if(cameraX>>tileShift!=lastCameraX>>tileShift||cameraY>>tileShift!=lastCameraY>>tileShift){
			scrollMap();
		}
		lastCameraX=cameraX;
		lastCameraY=cameraY;
	}

	/**
	 * Routes the newly pressed mask (keyMask, -1 when empty) to the handler for the current state;
	 * a handler that returns true consumes it. Number entry, when enabled, gets the first look at
	 * every key.
	 */
	private void handleKeys(){
		boolean consumed=false;
		if(SuperMIDlet.jumpCheatEnabled){
			consumed=handleTextKeys(keyMask);
		}
		if(keyMask!=-1&&!consumed){
			switch(gameState){
			case 3:
				// Skipping the intro needs an existing save and one drawn intro frame; it jumps
				// the script to index 13 and opens the title.
				if((keyMask==0x100||keyMask==0x10||keyMask==0x200)&&saveExists&&introDone){
					scriptIndex=0xd;
					keyMask=-1;
					firstRun=false;
					setState(4,0x1e);
				}
				break;
			case 4:
				if(subState==0x1e){
					consumed=handleBannerKeys(keyMask);
				}
				else if(subState==0x1f||subState==0x20){
					consumed=handleInfoPageKeys(keyMask);
				}
				else if(subState==0x22||subState==0x21||subState==0x23||subState==0x26||subState==0x25){
					consumed=handleMenuBoxKeys(keyMask);
				}
				else if(subState==0x24||subState==0x27){
					consumed=handleResultKeys(keyMask);
				}
				break;
			case 5:
				// During a scripted scene only key 512 works, opening the pause menu; a text page
				// (sub-state 14) keeps its keys.
				if(cutsceneActive&&subState!=0xe){
					if(keyMask==0x200){
						setState(6,0x28);
						consumed=true;
					}
					break;
				}
				else if(cutsceneActive&&subState!=0xe){
					break;
				}
				if(subState==0xc){
					if(!bonusMode){
						consumed=handleGameKeys(keyMask);
					}
					else if(keyMask==0x200){
						setState(6,0x28);
						consumed=true;
					}
					break;
				}
				else if(subState==0xd){
					consumed=handlePickupKeys(keyMask);
					break;
				}
				else if(subState==0xe){
					consumed=handlePageKeys(keyMask);
					// Keys 16 and 64 on a text page scroll it one step, or mark it finished once
					// it cannot scroll further.
					if(!consumed&&(keyMask==0x10||keyMask==0x40)){
						if(!BitmapFont.canScrollDown){
							exitPending=true;
						}
						else{
							BitmapFont.scrollPage((byte)1);
						}
						clearPending();
					}
					break;
				}
				else if(subState==0x12){
					consumed=handleFreeLookKeys(keyMask);
					break;
				}
				else if(subState==0x14){
					consumed=handleEndingKeys(keyMask);
					break;
				}
				if((subState!=0xf&&subState!=0x11)||dialogTimer>=10){
					break;
				}
				consumed=handleDialogKeys(keyMask);
				break;
			case 6:
				if(subState==0x28){
					consumed=handleBannerKeys(keyMask);
					break;
				}
				else if(subState==0x29){
					consumed=handleInfoPageKeys(keyMask);
					break;
				}
				if(subState==0x2b||subState==0x2a||subState==0x2c||subState==0x2d){
					consumed=handleMenuBoxKeys(keyMask);
				}
				break;
			case 9:
			case 0xa:
				consumed=handleMenuBoxKeys(keyMask);
				break;
			default:
				break;
			}
		}
		if(consumed){
			keyMask=-1;
		}
	}

	/**
	 * Turns a key into a hero action based on the player's current state. A pending double tap
	 * takes precedence, then a lone first tap older than 350 ms, then the key itself; -1 (no key)
	 * applies action 0. Returns false only for keys it does not handle.
	 */
	private boolean handleGameKeys(int input){
		boolean status=true;
		// A double tap on keys 4, 8, 1 or 2 applies actions 20 to 23, key 2 excluded in world 4,
		// unless the player is in states 48 and 50 to 54; in state 48 a double tap on 16 applies
		// action 49 and resets the tap record.
		if(GameScreen.doubleTapped){
			if(input!=-1){
				if(LevelManager.playerState!=48&&LevelManager.playerState!=54&&(LevelManager.playerState<50||LevelManager.playerState>53)){
					if(GameScreen.secondTapKey==4){
						hero.applyAction(20);
					}
					else if(GameScreen.secondTapKey==8){
						hero.applyAction(21);
					}
					else if(GameScreen.secondTapKey==1){
						hero.applyAction(22);
					}
					else if(GameScreen.secondTapKey==2&&LevelManager.currentWorld!=4){
						hero.applyAction(23);
					}
				}
				else if(LevelManager.playerState==48&&GameScreen.secondTapKey==16){
					hero.applyAction(49);
					GameScreen.firstTapTime=-1L;
					GameScreen.secondTapTime=-1L;
					GameScreen.firstTapKey=-1;
					GameScreen.secondTapKey=-1;
				}
				GameScreen.doubleTapped=false;
			}
			else{
				GameScreen.doubleTapped=false;
			}
		}
		else if(GameScreen.firstTapKey!=-1&&GameScreen.currentTime-GameScreen.firstTapTime>350L){
			// A first tap on key 4 that saw no second tap within 350 ms becomes action 4, but only
			// in player states 1, 2 and 47.
			switch(GameScreen.firstTapKey){
			case 4:
				if(LevelManager.playerState==1||LevelManager.playerState==2||LevelManager.playerState==47){
					hero.applyAction(4);
				}
				break;
			default:
				break;
			}
			GameScreen.firstTapKey=-1;
		}
		else{
			switch(input){
			case -1:
				hero.applyAction(0);
				break;
			case 1:
				if(LevelManager.playerState==1||LevelManager.playerState==47||LevelManager.playerState==2||LevelManager.playerState==40||LevelManager.playerState==41){
					hero.applyAction(40);
				}
				else if(LevelManager.playerState==20||LevelManager.playerState==21){
					hero.applyAction(33);
				}
				else if(LevelManager.playerState==5||LevelManager.playerState==11||LevelManager.playerState==23||(LevelManager.playerState>=6&&LevelManager.playerState<=9)){
					hero.applyAction(8);
				}
				else if(LevelManager.playerState==48||LevelManager.playerState==54||(LevelManager.playerState>=50&&LevelManager.playerState<=53)){
					hero.applyAction(52);
				}
				else if(LevelManager.playerState==22&&GameScreen.doubleTapTime==-1L){
					hero.applyAction(8);
				}
				break;
			case 2:
				if(LevelManager.playerState==1||LevelManager.playerState==47||LevelManager.playerState==2||LevelManager.playerState==41||LevelManager.playerState==40){
					hero.applyAction(41);
				}
				else if(LevelManager.playerState==20||LevelManager.playerState==21){
					hero.applyAction(34);
				}
				else if(LevelManager.playerState==5||LevelManager.playerState==11||LevelManager.playerState==22||(LevelManager.playerState>=6&&LevelManager.playerState<=9)){
					hero.applyAction(9);
				}
				else if(LevelManager.playerState==48||LevelManager.playerState==54||(LevelManager.playerState>=50&&LevelManager.playerState<=53)){
					hero.applyAction(53);
				}
				else if(LevelManager.playerState==23&&GameScreen.doubleTapTime==-1L){
					hero.applyAction(9);
				}
				break;
			case 4:
				if(LevelManager.playerState==22||LevelManager.playerState==23){
					hero.applyAction(31);
				}
				else if(LevelManager.playerState==5||LevelManager.playerState==11||LevelManager.playerState==21||(LevelManager.playerState>=6&&LevelManager.playerState<=9)){
					hero.applyAction(6);
				}
				else if(LevelManager.playerState==48||LevelManager.playerState==54||(LevelManager.playerState>=50&&LevelManager.playerState<=53)){
					hero.applyAction(50);
				}
				else if(LevelManager.playerState==20&&GameScreen.doubleTapTime==-1L){
					hero.applyAction(6);
				}
				break;
			case 8:
				if(LevelManager.playerState==22||LevelManager.playerState==23){
					hero.applyAction(32);
				}
				else if(LevelManager.playerState==5||LevelManager.playerState==11||LevelManager.playerState==20||(LevelManager.playerState>=6&&LevelManager.playerState<=9)){
					hero.applyAction(7);
				}
				else if(LevelManager.playerState==48||LevelManager.playerState==54||(LevelManager.playerState>=50&&LevelManager.playerState<=53)){
					hero.applyAction(51);
				}
				else if(LevelManager.playerState==21&&GameScreen.doubleTapTime==-1L){
					hero.applyAction(7);
				}
				break;
			case 16:
				// While an opcode 17 area is waiting for confirmation and the player stands in it,
				// key 16 confirms instead of acting.
				if(scriptOpcodes[scriptIndex]==17&&inTrigger){
					triggerConfirmed=true;
					break;
				}
				if(LevelManager.playerState==5||LevelManager.playerState==11||(LevelManager.playerState>=6&&LevelManager.playerState<=9)){
					hero.applyAction(12);
				}
				else if(LevelManager.playerState==40||LevelManager.playerState==41||LevelManager.playerState==1||LevelManager.playerState==47||LevelManager.playerState==2||LevelManager.playerState==56){
					hero.applyAction(42);
				}
				else if(LevelManager.playerState==48||LevelManager.playerState==55){
					hero.applyAction(49);
				}
				break;
			// Key 32 depends on actionMode: 0 opens free look (sub-state 18) in the listed states,
			// 1 and 2 apply their own actions by state.
			case 32:
				if(actionMode==0){
					if(LevelManager.playerState==1||LevelManager.playerState==47||LevelManager.playerState==2||LevelManager.playerState==5||LevelManager.playerState==11){
						setState(5,18);
						clearPending();
					}
				}
				else if(actionMode==1){
					if(LevelManager.playerState==40||LevelManager.playerState==41||LevelManager.playerState==1||LevelManager.playerState==47||LevelManager.playerState==2){
						hero.applyAction(45);
					}
					if(LevelManager.playerState==5||LevelManager.playerState==11){
						hero.applyAction(46);
					}
				}
				else if(actionMode==2){
					if(LevelManager.playerState==40||LevelManager.playerState==41||LevelManager.playerState==1||LevelManager.playerState==47||LevelManager.playerState==2){
						hero.applyAction(43);
					}
					if(LevelManager.playerState==5||LevelManager.playerState==11||(LevelManager.playerState>=6&&LevelManager.playerState<=9)){
						hero.applyAction(44);
					}
				}
				break;
			case 64:
				// The pickup box opens only before script index 414 and not during a flash.
				if(scriptIndex<414&&!worldHidden){
					pickupIndex=-1;
					setState(5,13);
				}
				break;
			case 128:
				// Cycles actionMode 0, 1, 2, 0.
				actionMode=actionMode<2?++actionMode:(byte)0;
				clearPending();
				break;
			case 256:
				// Skips the script section from index 63 to 103, the range where drawWorld shows
				// the skip hint, by jumping to 104 and dropping any wait.
				if(scriptIndex<104&&scriptIndex>62){
					scriptIndex=104;
					cutsceneActive=false;
					scriptWaiting=false;
				}
				break;
			case 512:
				if(!worldHidden){
					setState(6,40);
				}
				break;
			default:
				status=false;
				break;
			}
		}
		return status;
	}

	/**
	 * Left and right cycle through the level's objects with their countdowns; 16 or 64 closes the
	 * box and returns the camera to the player.
	 */
	private boolean handlePickupKeys(int input){
		boolean status=true;
		switch(input){
		case 1:
			pickupIndex=LevelManager.selectNextObject(true);
			timeLeftSeconds=LevelManager.getCountdown(pickupIndex);
			break;
		case 2:
			pickupIndex=LevelManager.selectNextObject(false);
			timeLeftSeconds=LevelManager.getCountdown(pickupIndex);
			break;
		case 16:
		case 64:
			lastKeyMask=-1;
			setTarget(-1,-1);
			setState(5,12);
			break;
		default:
			status=false;
			break;
		}
		return status;
	}

	/**
	 * Any of keys 16, 256 or 512 leaves the ending, advances the script past the waiting command
	 * and restarts track 0.
	 */
	private boolean handleEndingKeys(int input){
		boolean status=true;
		switch(input){
		case 16:
		case 256:
		case 512:
			setState(5,12);
			scriptIndex++;
			scriptWaiting=false;
			playTrack(0,true);
			break;
		default:
			status=false;
			break;
		}
		return status;
	}

	/**
	 * Moves the free-look target from the current focus. The step grows with held frames: (24 +
	 * moveFrames) * 2 gives 48 px on the first frame and 64 from the 8th on.
	 */
	private boolean handleFreeLookKeys(int input){
		boolean status=true;
		int step=(24+moveFrames)<<1;
		if(step>64){
			step=64;
		}
		switch(input){
		case 1:
			setTarget(focusX-step,focusY);
			break;
		case 2:
			setTarget(focusX+step,focusY);
			break;
		case 4:
			setTarget(focusX,focusY-step);
			break;
		case 8:
			setTarget(focusX,focusY+step);
			break;
		case 32:
		case 128:
			clearPending();
			centerOnHero();
			setState(5,12);
			refreshChunks();
			// falls through: the key is not reported as consumed
		default:
			status=false;
			break;
		case 512:
			centerOnHero();
			refreshChunks();
			setState(6,40);
			break;
		}
		return status;
	}

	/**
	 * Leaves the results screen back to the title; going through state 5 makes gameState change so
	 * the title's entry actions run again.
	 */
	private boolean handleResultKeys(int input){
		boolean status=true;
		switch(input){
		case 16:
		case 256:
		case 512:
			setState(5,12);
			setState(4,30);
			break;
		default:
			status=false;
			break;
		}
		return status;
	}

	/**
	 * Acts only once the slide banner has finished (menuSlide 14, full height 36) and, on the
	 * title, once the map pan has stopped; otherwise pending keys are dropped. Keys 4 and 8 start
	 * a slide and 16 selects the item drawn in the middle, menuItems[2].
	 */
	private boolean handleBannerKeys(int input){
		if(menuSlide==14&&bannerHeight==36&&(!reachedTarget||gameState==6)){
			boolean status=true;
			switch(input){
			case 4:
				menuSlide=0;
				slideRight=true;
				break;
			case 8:
				menuSlide=0;
				slideRight=false;
				break;
			case 16:
				switch(menuItems[2]){
				// Code 7: with the short menu, which has no saved game, a new game starts at once
				// (sub-state 11); otherwise the confirm box asks first.
				case 7:
					clearPending();
					if(menuItems.length==mainMenuWithoutContinue.length){
						setState(5,11);
						break;
					}
					setState(4,34);
					break;
				case 8:
					setState(11,-1);
					break;
				case 9:
					saveStore.setPageLayout(0,width-(width>>2)-6,(height>>1)-20-3,3);
					if(gameState==4){
						setState(4,31);
						break;
					}
					setState(6,41);
					break;
				case 10:
					setState(4,32);
					break;
				case 11:
					quitRequested=true;
					if(gameState==4){
						setState(4,34);
						break;
					}
					setState(6,43);
					break;
				// Code 15 resumes play from the pause menu, restarting the interrupted track; map
				// 5 also gets its chunks rebuilt.
				case 15:
					transitionActive=false;
					if(GameScreen.resumeIndex!=-1){
						try{
							GameScreen.startTrack(GameScreen.resumeIndex);
						}catch(Exception ignored){}
					}
					setState(5,12);
					if(loadedMapId==5){
						refreshChunks();
					}
					break;
				case 21:
					if(gameState==4){
						setState(4,33);
						break;
					}
					setState(6,42);
					break;
				case 22:
					setState(6,43);
					break;
				case 26:
					setState(4,35);
					break;
				default:
					break;
				}
				clearPending();
				break;
			default:
				status=false;
				break;
			}
			return status;
		}
		// Keys arriving while the banner is animating are cleared rather than queued.
		clearPending();
		return false;
	}

	/**
	 * Key 1024 opens or closes number entry. Closing with digits typed jumps the script to that
	 * index, if it is below the command count, and resumes play. While open, digit keys append to
	 * textInput and every key counts as consumed.
	 */
	private boolean handleTextKeys(int input){
		boolean status=true;
		switch(input){
		case 1024:
			if(textInputMode){
				if(!"".equals(textInput)){
					try{
						int parsed=Integer.parseInt(textInput);
						if(parsed<scriptCommands.length){
							setState(5,12);
							scriptIndex=parsed;
							cutsceneActive=false;
							scrollSpeed=-1;
							selectedItem=-1;
							scriptWaiting=false;
						}
					}catch(Exception ignored){}
				}
				textInputMode=false;
				transitionActive=false;
				textInputImage=null;
				break;
			}
			if(input==1024){
				GameScreen.lastKeyCode=-1;
				textInput="";
				textInputMode=true;
				transitionActive=true;
			}
			break;
		default:
			status=false;
			break;
		}
		if(textInputMode&&!status){
			status=true;
			switch(GameScreen.lastKeyCode){
			case KEY_NUM0:
				textInput=new StringBuffer().append(textInput).append("0").toString();
				break;
			case KEY_NUM1:
				textInput=new StringBuffer().append(textInput).append("1").toString();
				break;
			case KEY_NUM2:
				textInput=new StringBuffer().append(textInput).append("2").toString();
				break;
			case KEY_NUM3:
				textInput=new StringBuffer().append(textInput).append("3").toString();
				break;
			case KEY_NUM4:
				textInput=new StringBuffer().append(textInput).append("4").toString();
				break;
			case KEY_NUM5:
				textInput=new StringBuffer().append(textInput).append("5").toString();
				break;
			case KEY_NUM6:
				textInput=new StringBuffer().append(textInput).append("6").toString();
				break;
			case KEY_NUM7:
				textInput=new StringBuffer().append(textInput).append("7").toString();
				break;
			case KEY_NUM8:
				textInput=new StringBuffer().append(textInput).append("8").toString();
				break;
			case KEY_NUM9:
				textInput=new StringBuffer().append(textInput).append("9").toString();
				break;
			default:
				status=false;
				break;
			}
			if(status){
				textInputImage=saveStore.mapCharacters(0,textInput.getBytes());
				GameScreen.lastKeyCode=-1;
			}
		}
		return status;
	}

	/**
	 * Handles vertical menus. Keys are ignored until the box has fully grown (menuAnimY ==
	 * menuHeight). Key 16 applies the choice and lets the box shrink, and updateMenuBox acts on
	 * menuCursor once menuAnimY drops below 0.
	 */
	private boolean handleMenuBoxKeys(int input){
		if(menuAnimY!=menuHeight){
			clearPending();
			return false;
		}
		boolean status=true;
		switch(input){
		case 4:
			// Wraps around: with three rows, up from row 0 goes to row 2 and down from row 2 to
			// row 0.
			menuCursor=menuCursor==0?(byte)(menuItemCodes.length-1):--menuCursor;
			break;
		case 8:
			menuCursor=menuCursor==menuItemCodes.length-1?(byte)0:++menuCursor;
			break;
		case 16:
			boolean bySubState=false;
			switch(gameState){
			case 9:
				applyMenuChoice();
				break;
			case 10:
				toggleSound();
				break;
			default:
				bySubState=true;
				break;
			}
			if(bySubState){
				switch(subState){
				case 37:
				case 44:
					toggleSound();
					break;
				case 38:
				case 45:
					applyMenuChoice();
					break;
				default:
					break;
				}
			}
			// locked levels keep the menu open
			if(subState==35&&menuCursor<=4&&storyProgress<=unlockThresholds[menuCursor]&&!bonusUnlocked){
				break;
			}
			menuAnimating=false;
			break;
		default:
			status=false;
			break;
		}
		clearPending();
		return status;
	}

	/**
	 * Scrolls the dialog page with 4 and 8. Closing it in capture mode moves the script past the
	 * waiting opcode 20 and returns to play through sub-state 16; otherwise it opens the retry
	 * menu (sub-state 19).
	 */
	private boolean handleDialogKeys(int input){
		boolean status=true;
		switch(input){
		case 4:
			BitmapFont.scrollPage((byte)0);
			break;
		case 8:
			BitmapFont.scrollPage((byte)1);
			break;
		case 16:
		case 64:
		case 512:
			lastKeyMask=-1;
			if(captureMode){
				scriptWaiting=false;
				scriptIndex++;
				setState(5,16);
				break;
			}
			setState(5,19);
			break;
		default:
			status=false;
			break;
		}
		return status;
	}

	/**
	 * Scroll-only keys for text pages; other keys are left to handleKeys.
	 */
	private boolean handlePageKeys(int input){
		boolean status=true;
		switch(input){
		case 4:
			BitmapFont.scrollPage((byte)0);
			break;
		case 8:
			BitmapFont.scrollPage((byte)1);
			break;
		default:
			status=false;
			break;
		}
		return status;
	}

	/**
	 * Pages through the help or about box between 0 and optionMax; 16 returns to the title banner
	 * or the pause banner.
	 */
	private boolean handleInfoPageKeys(int input){
		boolean status=true;
		switch(input){
		case 4:
			if(optionIndex!=0){
				optionIndex--;
			}
			break;
		case 8:
			if(optionIndex!=optionMax){
				optionIndex++;
			}
			break;
		case 16:
			if(gameState==4){
				setState(4,30);
			}
			else{
				setState(6,40);
			}
			clearPending();
			break;
		default:
			status=false;
			break;
		}
		return status;
	}

	/**
	 * Called when the canvas is shown again. Play turns into the pause menu unless a text page or
	 * dialog is open, the pause screen is marked for a world redraw, and the title restarts track
	 * 1 if audio is on.
	 */
	private void resumeState(){
		if(gameState==5){
			switch(subState){
			default:
				setState(6,0x28);
				break;
			case 0xe:
			case 0xf:
			case 0x11:
				break;
			}
			return;
		}
		if(gameState==6){
			switch(subState){
			case 0x28:
			case 0x29:
				redrawWorldOnce=true;
				break;
			default:
				break;
			}
			return;
		}
		if(gameState==4&&GameScreen.isAudioEnabled()){
			playTrack(1,true);
		}
	}

	public final void stop(){
		running=false;
	}

	/**
	 * Starts both threads on this canvas, the repaint thread first; nothing starts while hidden.
	 */
	public final void start(){
		if(!hidden){
			goToTitle();
			repaintThread=new Thread(this);
			repaintThread.start();
			gameThread=new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Sets the state pair and runs entry actions: those of the main state only when it changes,
	 * then those of the sub-state only when it changes and newSub is not -1. Passing through
	 * another main state is therefore the way to rerun a state's entry. Several entries call
	 * setState again, so one call can move through more than one state.
	 */
	public final void setState(int newMain,int newSub){
		boolean mainChanged=false;
		if(gameState!=newMain){
			gameState=(byte)newMain;
			mainChanged=true;
		}
		if(mainChanged){
			switch(gameState){
			case 2:
				loadProgress=0;
				break;
			case 3:
				renderRunning=false;
				drawEnabled=false;
				playTrack(0,false);
				break;
			// Title entry. The first time, if no save exists, it writes only byte 43 = 1; on later
			// entries it loads map 6 and starts a camera pan with music. It then reads audio,
			// bonus pending and story progress from the save and picks the menu with or without a
			// continue entry.
			case 4:{
				bonusMode=false;
				drawEnabled=false;
				inMiniGame=false;
				hudVisible=false;
				for(int i=0;i<speechBubbles.length;i++){
					speechBubbles[i]=null;
				}
				if(firstRun){
					if(!saveExists){
						byte[] saveData=new byte[46];
						boolean[] flags=new boolean[46];
						for(int i=0;i<46;i++){
							saveData[i]=0;
							flags[i]=false;
						}
						saveData[0x2b]=1;
						flags[0x2b]=true;
						BitmapFont.saveState(saveData,flags);
					}
					firstRun=false;
				}else{
					hero.setState(2,0);
					loadMap(6);
					LevelManager.reset();
					LevelManager.setPosition(0xb8,0xc1);
					moveCamera(0x84,0x1c6,false,true);
					setTarget(0x80,0x9a);
					scrollSpeed=32;
					refreshChunks();
					playTrack(1,true);
				}
				drawEnabled=true;
				byte[] savedData=BitmapFont.loadSavedState();
				setAudioEnabled(savedData[0]==1);
				bonusPending=savedData[45]==1;
				// The saved script index doubles as story progress. A level-select entry unlocks
				// once progress exceeds that level's unlockThresholds value.
				storyProgress=(savedData[2]&0xff)+((savedData[3]&0xff)<<8);
				if(storyProgress!=0&&!bonusPending){
					mainMenuItems=mainMenuWithContinue;
					break;
				}
				mainMenuItems=mainMenuWithoutContinue;
				break;
			}
			// Entering play frees the banner images, which only the intro uses.
			case 5:
				for(int i=0;i<bannerImages.length;i++){
					bannerImages[i]=null;
				}
				System.gc();
				if(!paused){
					stopMusic();
				}
				break;
			// Entering pause stops playback unless a hide has already done so, then freezes
			// updates through transitionActive.
			case 6:
				if(!hideHandled){
					stopPlayback(true);
				}
				transitionActive=true;
				break;
			case 8:
				stopMusic();
				running=false;
				renderRunning=false;
				break;
			// Language entry reads the save markers; a missing save counts as neither. On first
			// run it opens the language box and writes byte 44 = 1 so the box is not shown again;
			// otherwise it applies the saved mode and goes on to the sound menu.
			case 9:{
				byte[] data;
				if((data=BitmapFont.loadSavedState())!=null){
					saveExists=data[43]!=0;
					languageChosen=data[44]!=0;
				}else{
					saveExists=false;
					languageChosen=false;
				}
				if(!languageChosen){
					renderRunning=false;
					menuHeight=(saveStore.getLineHeight(0)+6)*(languageMenuCodes.length+1);
					menuItemCodes=languageMenuCodes;
					menuCursor=0;
					menuAnimY=1;
					menuAnimating=true;
					byte[] saveData=new byte[46];
					boolean[] flags=new boolean[46];
					for(int i=0;i<46;i++){
						saveData[i]=0;
						flags[i]=false;
					}
					saveData[0x2c]=1;
					flags[0x2c]=true;
					BitmapFont.saveState(saveData,flags);
					break;
				}
				BitmapFont.mode=data[1];
				saveStore.setMode(BitmapFont.mode);
				setState(10,-1);
				break;
			}
			case 10:
				menuHeight=(saveStore.getLineHeight(0)+6)*(soundMenuCodes.length+1);
				menuItemCodes=soundMenuCodes;
				menuCursor=0;
				menuAnimY=1;
				menuAnimating=true;
				break;
			// Restore from save: clears level state, then reads the script index, slots, player
			// position, totalMoved, slot index and player state from the layout opcode 12 writes,
			// and resumes play. bossPhase is on from script index 247 onward.
			case 11:{
				scrollSpeed=-1;
				repeatScriptIndex=-1;
				LevelManager.clearLocks();
				LevelManager.reset();
				LevelManager.clearEffects();
				byte[] savedData=BitmapFont.loadSavedState();
				scriptIndex=(savedData[2]&0xff)+((savedData[3]&0xff)<<8);
				LevelManager.bossPhase=scriptIndex>=0xf7;
				for(int i=0;i<slotValues.length;i++){
					slotValues[i]=(savedData[4+i*2]&0xff)+((savedData[5+i*2]&0xff)<<8);
					// restore the sign of the stored 16-bit value
					if(slotValues[i]>>15==1){
						// For 65526 (0xFFF6), the cast gives -10.
						slotValues[i]=(short)slotValues[i];
					}
				}
				LevelManager.playerX=(savedData[14]&0xff)+((savedData[15]&0xff)<<8);
				LevelManager.playerY=(savedData[16]&0xff)+((savedData[17]&0xff)<<8);
				totalMoved=(savedData[18]&0xff)+((savedData[19]&0xff)<<8);
				slotIndex=savedData[20];
				LevelManager.playerState=savedData[21];
				LevelManager.facing=3;
				scriptWaiting=false;
				setState(5,0xc);
				break;
			}
			default:
				break;
			}
		}
		boolean subChanged=false;
		if(subState!=newSub&&newSub!=-1){
			subState=(byte)newSub;
			subChanged=true;
		}
		if(subChanged){
			switch(subState){
			// New game: zeroes only save bytes 2, 3 and 45 (script index and bonus pending), moves
			// the script to just past the title command, and resets the slots to neutral with the
			// first slot at 0.
			case 11:{
				bonusPending=false;
				byte[] saveData=new byte[46];
				boolean[] flags=new boolean[46];
				for(int i=0;i<46;i++){
					if(i!=0x02&&i!=0x03&&i!=0x2d){
						saveData[i]=0;
						flags[i]=false;
					}else{
						saveData[i]=0;
						flags[i]=true;
					}
				}

				BitmapFont.saveState(saveData,flags);
				findTitleMenuCommand();
				scriptIndex++;
				scriptWaiting=false;
				drawEnabled=false;
				cutsceneActive=false;
				clearPending();
				for(int i=0;i<slotValues.length;i++){
					slotValues[i]=slotMaxValues[i]>>1;
				}
				slotIndex=0;
				totalMoved=0;
				slotValues[slotIndex]=0;
				LevelManager.reset();
				LevelManager.bossPhase=false;
				setState(5,0xc);
				return;
			}
			case 12:
				particlesVisible=true;
				hudVisible=true;
				return;
			case 13:
				pickupIndex=LevelManager.selectNextObject(false);
				timeLeftSeconds=LevelManager.getCountdown(pickupIndex);
				selectPending=true;
				return;
			case 14:
				hudVisible=false;
				return;
			// Dialog entry lays out the page text for the column right of the 65 px panel and
			// above the 40 px footer.
			case 15:
			case 17:
				clearPending();
				dialogTimer=10;
				hudVisible=false;
				saveStore.setPageLayout(pageTextId,width-10-65,height-40-4,1);
				break;
			case 16:
				setState(5,12);
				return;
			// Free-look entry sets the current focus as the camera target, so the view holds still
			// until a key moves it.
			case 18:
				targetPixelX=focusX;
				targetPixelY=focusY;
				borderInset=0;
				refreshChunks();
				return;
			case 19:
				menuHeight=(saveStore.getLineHeight(0)+6)*(retryMenuCodes.length+1);
				menuItemCodes=retryMenuCodes;
				menuCursor=0;
				menuAnimY=1;
				menuAnimating=true;
				return;
			case 20:
				saveBarTimer=0;
				loadMap(0);
				LevelManager.setPosition(900,900);
				hero.setState(2,0);
				moveCamera(0,0,false,true);
				setTarget(0,0);
				refreshChunks();
				return;
			// Title banner geometry: bannerY is (height / 4) * 2 and bannerLeft width / 6.
			// Example: width 176 gives bannerLeft 29 and bannerWidth 118.
			case 30:
				quitRequested=false;
				menuSlide=14;
				bannerY=(height>>2)*2;
				bannerLeft=width/6;
				bannerWidth=width-(bannerLeft<<1);
				menuItems=mainMenuItems;
				if(getPlayingIndex()!=1&&getPlayingIndex()!=0){
					playTrack(1,true);
					return;
				}
				break;
			case 31:
			case 41:
				optionMax=4;
				optionIndex=0;
				return;
			case 32:
				optionMax=7;
				optionIndex=0;
				return;
			case 33:
			case 42:
				menuHeight=(saveStore.getLineHeight(0)+6)*(settingsMenuCodes.length+1);
				menuItemCodes=settingsMenuCodes;
				menuCursor=0;
				menuAnimY=1;
				menuAnimating=true;
				return;
			// Confirm box rows are two line heights each, and the cursor starts on row 1.
			case 34:
			case 43:
				menuHeight=(saveStore.getLineHeight(0)<<1)*(confirmMenuCodes.length+1);
				menuItemCodes=confirmMenuCodes;
				menuCursor=1;
				menuAnimY=1;
				menuAnimating=true;
				return;
			// Level select: rows 0 to 4 show code 27 when locked or 28 + i when open, then the
			// best scores entry and back.
			case 35:
				loadStats();
				menuItemCodes=new byte[7];
				for(int i=0;i<5;i++){
					menuItemCodes[i]=(byte)(storyProgress<=unlockThresholds[i]&&!bonusUnlocked?27:28+i);
				}
				menuItemCodes[5]=41;
				menuItemCodes[6]=33;
				menuHeight=(saveStore.getLineHeight(0)+6)*(menuItemCodes.length+1);
				menuCursor=0;
				menuAnimY=1;
				menuAnimating=true;
				return;
			// Results entry: adds the par bonus in capture mode, saves a new best score, then pans
			// over map 0 with the player parked off to the side.
			case 36:
				try{
					if(elapsedTime<parTimes[currentLevel]&&captureMode){
						bonusScore=(parTimes[currentLevel]-elapsedTime)*100;
						score+=bonusScore;
					}
					if(score>bestScores[currentLevel]){
						bestScores[currentLevel]=score;
						saveStats();
					}
				}catch(Exception ignored){}
				loadMap(0);
				LevelManager.setPosition(900,900);
				hero.setState(2,0);
				moveCamera(0,0,false,true);
				setTarget(0,0);
				refreshChunks();
				return;
			case 37:
			case 44:
				menuHeight=(saveStore.getLineHeight(0)+6)*(soundMenuCodes.length+1);
				menuItemCodes=soundMenuCodes;
				menuCursor=GameScreen.isAudioEnabled()?(byte)0:(byte)1;
				menuAnimY=1;
				menuAnimating=true;
				return;
			case 38:
			case 45:
				menuHeight=(saveStore.getLineHeight(0)+6)*(languageMenuCodes.length+1);
				menuItemCodes=languageMenuCodes;
				menuCursor=BitmapFont.mode;
				menuAnimY=1;
				menuAnimating=true;
				return;
			// Best scores entry pans the camera across map 1 at 3 px per frame.
			case 39:
				loadStats();
				scrollSpeed=3;
				loadMap(1);
				LevelManager.setPosition(0,900);
				hero.setState(2,0);
				moveCamera(0,0,false,true);
				setTarget(1500,0);
				refreshChunks();
				return;
			// Pause banner is centred vertically: (height - bannerHeight) >> 1.
			case 40:
				quitRequested=false;
				menuSlide=14;
				bannerY=height-bannerHeight>>1;
				bannerLeft=width/6;
				bannerWidth=width-(bannerLeft<<1);
				menuItems=pauseMenuCodes;
				redrawWorldOnce=true;
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the box at its animated height, centred on screen. Text and rows appear only once the
	 * box is fully open; textId adds wrapped text above the rows and indents them by a quarter of
	 * the width.
	 */
	private void drawMenu(Graphics graphics,int menuWidth,boolean keepBackground,int textId){
		if(!keepBackground){
			graphics.setColor(0);
			graphics.fillRect(0,0,width,height);
		}else{
			resetClip(graphics);
		}
		if(menuAnimY>0){
			int menuX=(width-menuWidth)>>1;
			int menuY=(height-menuAnimY)>>1;
			graphics.setColor(7761746);
			graphics.fillRect(menuX,menuY,menuWidth,menuAnimY);
			graphics.setColor(13217619);
			graphics.drawRect(menuX,menuY,menuWidth,menuAnimY);
			if(menuAnimY==menuHeight){
				if(textId>-1){
					byte[][] wrappedText=saveStore.wrapText(3,textId,menuWidth);
					// More than one wrapped line redraws the box taller, one font 3 line height
					// per extra line.
					if(wrappedText.length>1){
						int extraHeight=menuAnimY+saveStore.getLineHeight(3)*(wrappedText.length-1);
						graphics.setColor(7761746);
						graphics.fillRect(menuX,menuY,menuWidth,extraHeight);
						graphics.setColor(13217619);
						graphics.drawRect(menuX,menuY,menuWidth,extraHeight);
					}
					for(int i2=0;i2<wrappedText.length;i2++){
						saveStore.drawText(graphics,3,0,wrappedText[i2],centerX,menuY+saveStore.getLineHeight(3),1);
						menuY+=saveStore.getLineHeight(3);
					}
					menuY+=5;
				}
				int itemIndent=textId>-1?menuWidth>>2:0;
				for(int i4=0;i4<menuItemCodes.length;i4++){
					saveStore.drawGlyphsInTable(graphics,0,menuItemCodes[i4],menuX+25+itemIndent,menuY+10+i4*(saveStore.getLineHeight(0)+6),0);
					if(i4==menuCursor){
						hero.paintAnimation(graphics,9,5,menuX+23+itemIndent,7+(menuY+i4*(saveStore.getLineHeight(0)+6)));
					}
				}
				saveStore.drawText(graphics,0,0,saveStore.mapCharacters(0,footerText.getBytes()),centerX,height-2-saveStore.getLineHeight(0),1);
			}
		}
		// After closing, each paint moves menuAnimY further below zero; updateMenuBox only tests
		// whether it is negative.
		if(menuAnimY<0){
			menuAnimY--;
		}
	}

	/**
	 * The red fill is 50 * loadProgress / 100 px wide: 55 percent gives 27 px.
	 */
	private static void drawLoadingBar(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(0,0,width,height);
		int barX=(width>>1)-25;
		int barY=(height>>1)-1;
		graphics.setColor(10031377);
		graphics.drawRect(barX,barY,50,2);
		graphics.setColor(16716049);
		graphics.drawRect(barX,barY,50*loadProgress/100,1);
	}

	private static void clearScreen(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(0,0,width,height);
	}

	/**
	 * Sizes the chunk grid to the screen plus one extra chunk per axis so a partial chunk at any
	 * scroll offset is covered. Example: width 176 gives 176 / 64 + 2 = 4 chunks per row; width
	 * 128 gives 2 + 2 - 1 = 3, since it divides evenly.
	 */
	private static void createChunks(){

		try{
			chunksPerRow=width/chunkPixels+2;
			if(width%chunkPixels==0){
				chunksPerRow--;
			}
			chunksPerColumn=height/chunkPixels+2;
			if(height%chunkPixels==0){
				chunksPerColumn--;
			}
			chunkCount=chunksPerRow*chunksPerColumn;
			chunkImages=new Image[chunkCount];
			chunkMap=new byte[chunkCount];
			chunkGraphics=new Graphics[chunkCount];
			for(int i=0;i<chunkCount;i++){
				// chunkMap starts as the identity, slot i showing image i.
				chunkMap[i]=(byte)i;
				chunkImages[i]=Image.createImage(chunkPixels,chunkPixels);
				chunkGraphics[i]=chunkImages[i].getGraphics();
				chunkGraphics[i].setColor(0);
				chunkGraphics[i].fillRect(0,0,chunkPixels,chunkPixels);
			}
		}catch(Exception ignored){}
	}

	/**
	 * Acts on the chosen row once the box has fully closed (menuAnimY below 0), then animates the
	 * box: open by 10 px per frame up to menuHeight, or close by 10 px per frame to -1 after
	 * menuAnimating is cleared. Example: height 57 opens 1, 11, 21, 31, 41, 51, then 61 clamped to
	 * 57.
	 */
	private void updateMenuBox(){
		if(menuAnimY<0){
			switch(gameState){
			case 4:
				if(subState==34){
					if(menuCursor==0){
						if(quitRequested){
							setState(8,-1);
							break;
						}
						setState(5,11);
						break;
					}
					setState(4,30);
					break;
				}
				if(subState==33){
					if(menuCursor==0){
						setState(4,38);
						break;
					}
					if(menuCursor==1){
						setState(4,37);
						break;
					}
					setState(4,30);
					break;
				}
				if(subState==37){
					if(GameScreen.isAudioEnabled()&&getPlayingIndex()!=1){
						playTrack(1,true);
					}
					setState(4,33);
					break;
				}
				if(subState==38){
					setState(4,33);
					break;
				}
				if(subState==35){
					if(menuCursor==6){
						setState(4,30);
						break;
					}
					if(menuCursor==5){
						setState(4,39);
						break;
					}
					if(storyProgress<=unlockThresholds[menuCursor]&&!bonusUnlocked){
						setState(4,30);
						break;
					}
					currentLevel=menuCursor;
					score=0;
					upCount=0;
					downCount=0;
					bonusScore=0;
					elapsedTime=0;
					captureMode=true;
					inMiniGame=true;
					cutsceneActive=false;
					LevelManager.bossPhase=false;
					scriptIndex=levelStartIndices[menuCursor];
					scriptWaiting=false;
					LevelManager.reset();
					LevelManager.clearEffects();
					scrollSpeed=-1;
					setState(5,12);
				}
				break;
			// In play the only menu box is the retry menu: row 0 reloads the save, other rows
			// return to the title.
			case 5:
				if(menuCursor==0){
					setState(11,-1);
					break;
				}
				setState(4,30);
				break;
			case 6:
				if(subState==43){
					if(menuCursor==0){
						if(quitRequested){
							setState(8,-1);
							break;
						}
						setState(4,30);
						cutsceneActive=false;
						transitionActive=false;
						break;
					}
					setState(6,40);
					break;
				}
				if(subState==42){
					if(menuCursor==0){
						setState(6,45);
						break;
					}
					if(menuCursor==1){
						setState(6,44);
						break;
					}
					setState(6,40);
					break;
				}
				if(subState!=45&&subState!=44){
					break;
				}
				setState(6,42);
				break;
			case 9:
				setState(10,-1);
				break;
			case 10:
				setState(3,-1);
				break;
			default:
				break;
			}
		}
		if(menuAnimY<menuHeight&&menuAnimating){
			menuAnimY+=10;
			if(menuAnimY<=menuHeight){
				return;
			}
			menuAnimY=menuHeight;
		}
		else{
			if(menuAnimY<=-1||menuAnimating){
				return;
			}
			menuAnimY-=10;
			if(menuAnimY>=0){
				return;
			}
			menuAnimY=-1;
		}
	}

	/**
	 * Keeps the chunk grid in step with the camera. When scrollX or scrollY leaves the range
	 * -chunkPixels to 0, chunkMap rotates one chunk so the image scrolled off one edge is reused
	 * at the other. It then redraws the tile columns and rows exposed since
	 * lastCameraX/lastCameraY, one per 16 px moved rounded up: a 20 px move redraws two.
	 */
	private void scrollMap(){
		// Camera moved left: each row's last image moves to the front to hold the newly exposed
		// left side.
		if(scrollX>0){
			scrollX-=chunkPixels;
			for(int i=0;i<chunksPerColumn;i++){
				byte byte1=chunkMap[(i+1)*chunksPerRow-1];
				for(int k=(i+1)*chunksPerRow-1;k>i*chunksPerRow;k--){
					chunkMap[k]=chunkMap[k-1];
				}
				chunkMap[i*chunksPerRow]=byte1;
			}
		}
		else if(scrollX<-chunkPixels){
			// Camera moved right past a whole chunk: each row's first image moves to the end.
			scrollX+=chunkPixels;
			for(int l=0;l<chunksPerColumn;l++){
				byte byte1=chunkMap[l*chunksPerRow];
				for(int j1=l*chunksPerRow;j1<(l+1)*chunksPerRow-1;j1++){
					chunkMap[j1]=chunkMap[j1+1];
				}
				chunkMap[(l+1)*chunksPerRow-1]=byte1;
			}
		}
		if(scrollY>0){
			scrollY-=chunkPixels;
			for(int i1=0;i1<chunksPerRow;i1++){
				byte byte2=chunkMap[(chunksPerColumn-1)*chunksPerRow+i1];
				for(int k1=(chunksPerColumn-1)*chunksPerRow+i1;k1>i1;k1-=chunksPerRow){
					chunkMap[k1]=chunkMap[k1-chunksPerRow];
				}
				chunkMap[i1]=byte2;
			}
		}
		else if(scrollY<-chunkPixels){
			scrollY+=chunkPixels;
			for(int j2=0;j2<chunksPerRow;j2++){
				byte byte2=chunkMap[j2];
				for(int l1=j2;l1<(chunksPerColumn-1)*chunksPerRow+j2;l1+=chunksPerRow){
					chunkMap[l1]=chunkMap[l1+chunksPerRow];
				}
				chunkMap[(chunksPerColumn-1)*chunksPerRow+j2]=byte2;
			}
		}
		// First visible tile column and row, counted in tiles from the top-left of the chunk grid.
		int firstCol=-scrollX>>tileShift;
		int firstRow=-scrollY>>tileShift;
		int lastCol=firstCol+viewTilesX;
		int lastRow=firstRow+viewTilesY;
		int tileX=cameraX>>tileShift;
		int tileY=cameraY>>tileShift;
		int movedX=0;
		int stepX=0;
		if(cameraX<lastCameraX){
			while(movedX<lastCameraX-cameraX){
				for(int row=firstRow;row<=lastRow;row++){
					// Moving left draws new columns from the left edge inward; the chunk slot and
					// the tile within it both come from the grid column.
					int chunk=(row>>chunkShift)*chunksPerRow+((firstCol+stepX)>>chunkShift);
					int tile=tileX+stepX+(tileY+row-firstRow)*mapWidth;
					if(tile<mapTiles.length){
						drawTile(chunkGraphics[chunkMap[chunk]],(firstCol+stepX)&(chunkTiles-1),row&(chunkTiles-1),mapTiles[tile]);
					}
				}
				movedX+=tileSize;
				stepX++;
			}
		}
		else if(cameraX>lastCameraX){
			// Moving right draws new columns from the right edge inward, taking map tiles
			// viewTilesX past the camera's tile.
			while(movedX<cameraX-lastCameraX){
				for(int row=firstRow;row<=lastRow;row++){
					int chunk=(row>>chunkShift)*chunksPerRow+((lastCol-stepX)>>chunkShift);
					int tile=tileX-stepX+viewTilesX+(tileY+row-firstRow)*mapWidth;
					if(tile<mapTiles.length){
						drawTile(chunkGraphics[chunkMap[chunk]],(lastCol-stepX)&(chunkTiles-1),row&(chunkTiles-1),mapTiles[tile]);
					}
				}
				movedX+=tileSize;
				stepX++;
			}
		}
		int movedY=0;
		int stepY=0;
		if(cameraY<lastCameraY){
			while(movedY<lastCameraY-cameraY){
				for(int col=firstCol;col<=lastCol;col++){
					int chunk=((firstRow+stepY)>>chunkShift)*chunksPerRow+(col>>chunkShift);
					int tile=tileX+col-firstCol+(tileY+stepY)*mapWidth;
					if(tile<mapTiles.length){
						drawTile(chunkGraphics[chunkMap[chunk]],col&(chunkTiles-1),(firstRow+stepY)&(chunkTiles-1),mapTiles[tile]);
					}
				}
				movedY+=tileSize;
				stepY++;
			}

		}else if(cameraY>lastCameraY){
			while(movedY<cameraY-lastCameraY){
				for(int col=firstCol;col<=lastCol;col++){
					int chunk=((lastRow-stepY)>>chunkShift)*chunksPerRow+(col>>chunkShift);
					int tile=tileX+col-firstCol+(tileY-stepY+viewTilesY)*mapWidth;
					if(tile<mapTiles.length){
						drawTile(chunkGraphics[chunkMap[chunk]],col&(chunkTiles-1),(lastRow-stepY)&(chunkTiles-1),mapTiles[tile]);
					}
				}
				movedY+=tileSize;
				stepY++;
			}
		}
	}

	/**
	 * Redraws every chunk from the map for the current camera, snapped to whole tiles, and resets
	 * the scroll offsets, so slot k in a row shows tiles from column cameraX / 16 + k * 4. Used
	 * after any camera jump, since scrollMap only handles small moves.
	 */
	private void refreshChunks(){
		try{
			LevelManager.clearPendingAction();
			cameraX=(cameraX>>tileShift)<<tileShift;
			cameraY=(cameraY>>tileShift)<<tileShift;
			lastCameraX=cameraX;
			lastCameraY=cameraY;
			scrollX=0;
			scrollY=0;
			int tilesX=cameraX>>tileShift;
			int tilesY=cameraY>>tileShift;
			for(int j=0;j<chunksPerColumn;j++){
				for(int k=0;k<chunksPerRow;k++){
					int i1=j*chunksPerRow+k;
					for(int j1=0;j1<chunkTiles;j1++){
						for(int k1=0;k1<chunkTiles;k1++){
							int l1;
							// Tiles past the end of the map are skipped, leaving that chunk's old
							// pixels in place.
							if((l1=tilesX+k*chunkTiles+j1+(tilesY+j*chunkTiles+k1)*mapWidth)<mapTiles.length){
								drawTile(chunkGraphics[chunkMap[i1]],j1,k1,mapTiles[l1]&0xff);
							}
						}
					}
				}
			}
			repaint();
			serviceRepaints();
		}
		catch (Exception ignored){}
	}

	/**
	 * Draws one map tile into a chunk at tile cell (x, y), using the chunk's clip to cut the tile
	 * out of the whole sheet.
	 */
	private void drawTile(Graphics g,int x,int y,int tile){
		try{
			// the high bit selects the tile sheet
			byte bank=mapTileSheets[(tile&0x80)>>7];
			int index=tile&0x7f;
			super.clipTo(g,x<<tileShift,y<<tileShift,tileSize,tileSize);
			// In world 5, outside free look, sheet 1 tiles 101 to 109 other than 105 and 107 are
			// drawn as tile 65.
			if(subState!=0x12&&LevelManager.currentWorld==5&&bank==1&&index>100&&index<110&&index!=105&&index!=107){
				index=65;
			}
			// Tile sheets are 11 tiles wide. Index 25 sits at column 3, row 2, so the sheet is
			// drawn shifted by (-48, -32) into the clipped cell.
			g.drawImage(tileSheets[bank],(x<<tileShift)-(index%11<<tileShift),(y<<tileShift)-(index/11<<tileShift),Graphics.TOP|Graphics.LEFT);
		}catch(Exception ignored){}
	}

	/**
	 * Draws slot k of the grid at its row and column times chunkPixels plus the scroll offset,
	 * using the image chunkMap assigns to it.
	 */
	private void drawChunks(Graphics g,int originX,int originY){
		g.setColor(0);
		resetClip(g);
		try{
			for(int k=0;k<chunkImages.length;k++){
				int b=chunkMap[k]&0xff;
				g.drawImage(chunkImages[b],originX+k%chunksPerRow*chunkPixels,originY+k/chunksPerRow*chunkPixels,Graphics.TOP|Graphics.LEFT);
			}
		}
		catch(Exception ignored){}
	}

	/**
	 * Number-entry box: nested frames and the typed digits centred.
	 */
	private void drawInfoBox(Graphics g){
		int centerX=width>>1;
		int centerY=height>>1;
		resetClip(g);
		g.setColor(4275760);
		g.fillRect(centerX-60,centerY-20,120,30);
		g.setColor(16643022);
		g.drawRect(centerX-59,centerY-19,117,27);
		g.setColor(12429914);
		g.fillRect(centerX-58,centerY-18,116,26);
		g.setColor(4275760);
		g.fillRect(centerX-57,centerY-17,115,25);
		g.setColor(8946021);
		g.fillRect(centerX-56,centerY-16,114,24);
		if(textInputImage!=null){
			saveStore.drawText(g,0,0,textInputImage,centerX,centerY-8,1);
		}
	}

	/**
	 * Pause overlays. The world is redrawn underneath only for the menu boxes or when
	 * redrawWorldOnce is set; otherwise the banner draws over what is already on screen.
	 */
	private void drawScene(Graphics graphics){
        if(redrawWorldOnce||subState==0x2b||subState==0x2a||subState==0x2d||subState==0x2c){
            drawWorld(graphics,false);
            redrawWorldOnce=false;
        }
		switch(subState){
		case 40:
			bannerHeight=bannerHeight<36?bannerHeight+4:36;
			menuSlide=menuSlide<14?menuSlide+3:14;
			drawSlideMenu(graphics);
			break;
		case 41:
			drawHelpPage(graphics,width-11,height-34);
			break;
		case 42:
			drawMenu(graphics,width-70,true,-1);
			break;
		case 43:
			if(quitRequested){
				drawMenu(graphics,width-4,true,0x8c);
			}else if(inMiniGame){
				drawMenu(graphics,width-4,true,0xb2);
			}else{
				drawMenu(graphics,width-4,true,0x8d);
			}
			break;
		case 44:
		case 45:
			drawMenu(graphics,(width>>1)+10,true,-1);
			break;
		default:
			break;
		}
	}

	/**
	 * Object bytes: 0–1 tile x and y; 2 pixel offsets (high nibble x, low nibble y); 3 type (high
	 * nibble) and object set (low nibble); 4 index within the set. Type 1 draws a cropped region
	 * of objectImages[set] from its top-left, and type 2 plays an animation centred on the point.
	 * Other types are skipped.
	 */
	private void drawObjects(Graphics graphics){
		try{
			if(mapObjects!=null){
				for(int i=0;i<mapObjects.length;i++){
					int xPos=(mapObjects[i][0]<<tileShift)+((mapObjects[i][2]&0xf0)>>4);
					int yPos=(mapObjects[i][1]<<tileShift)+(mapObjects[i][2]&0xf);
					int objectType=(mapObjects[i][3]&0xf0)>>4;
					int objectSet=mapObjects[i][3]&0xf;
					byte objectIndex=mapObjects[i][4];
					// Width and height come from the object set entry and are needed for both the
					// culling test and the crop.
					int imageWidth=objectSets[objectSet][objectIndex][2]&0xff;
					int imageHeight=objectSets[objectSet][objectIndex][3]&0xff;
					if(objectType==1){
						// Objects wholly outside the view are skipped.
						if(xPos+imageWidth<cameraX||xPos>cameraX+width||yPos+imageHeight<cameraY||yPos>cameraY+height){
							continue;
						}
						int screenX=xPos-cameraX;
						int screenY=yPos-cameraY;
						int cropX=objectSets[objectSet][objectIndex][0]&0xff;
						int cropY=objectSets[objectSet][objectIndex][1]&0xff;
						SuperMIDlet.controller.clipTo(graphics,screenX,screenY,imageWidth,imageHeight);
						graphics.drawImage(objectImages[objectSet],screenX-cropX,screenY-cropY,Graphics.TOP|Graphics.LEFT);
					}
					else if(objectType==2){
						int halfW=imageWidth>>1;
						int halfH=imageHeight>>1;
						if(xPos+halfW<cameraX||xPos-halfW>cameraX+width||yPos+halfH<cameraY||yPos-halfH>cameraY+height){
							continue;
						}
						int screenX=xPos-cameraX;
						int screenY=yPos-cameraY;
						hero.paintAnimation(graphics,objectSet,objectIndex,screenX,screenY);
					}
				}
			}
		}
		catch(Exception ignored){}
	}

	/**
	 * Layer order: chunks, map objects, hero layers, particles, bubbles, effects, status icon,
	 * sub-state overlays, enemies, then the letterbox or save bar. When transitionActive is set,
	 * uiImages[5] is tiled over everything.
	 */
	private void drawWorld(Graphics graphics,boolean showBubbles){
		try{
			if(subState!=0xb){
				if(!worldHidden){
					if(subState==0x13){
						drawMenu(graphics,(width>>1),false,-1);
						return;
					}
					drawChunks(graphics,scrollX,scrollY);
					drawObjects(graphics);
					hero.paintObjects(graphics);
					hero.paintBackground(graphics);
					if(particlesVisible){
						hero.paintParticles(graphics,false);
					}
					if(showBubbles){
						drawBubbles(graphics);
					}
					hero.paintEffects(graphics);
					// The status icon is hidden during pause and while the bonus is pending,
					// except in level select.
					if((!transitionActive&&!bonusPending)||inMiniGame){
						hero.paintStatusIcon(graphics);
					}
					if(subState==0xe){
						drawTextPage(graphics);
					}
					else if(subState==0xf){
						drawDialog(graphics,false);
					}
					else if(subState==0x11){
						drawDialog(graphics,true);
					}
					else if(subState==0x12){
						drawFreeLookFrame(graphics);
					}
					else if(subState==0x14){
						hero.paintParticles(graphics,true);
						drawEnding(graphics);
					}
					if(hudVisible){
						hero.paintEnemies(graphics);
					}
					if(subState==0xd){
						drawPickupBox(graphics);
					}
					// Shows the skip hint while the script is in the section key 256 can skip (63
					// to 103).
					if(scriptIndex<104&&scriptIndex>62){
						saveStore.drawGlyphsInTable(graphics,0,43,5,height-12,0);
					}
					boolean saveBarDrawn=false;
					if(cutsceneActive){
						resetClip(graphics);
						graphics.setColor(0);
						// Letterbox bars: the top bar is letterboxHeight tall, and the bottom bar
						// starts letterboxHeight above the edge and runs past it.
						graphics.fillRect(0,0,width,letterboxHeight);
						graphics.fillRect(0,height-letterboxHeight,width,letterboxHeight*3);
					}else{
						if(saveBarTimer>0){
							drawSaveBar(graphics);
							saveBarTimer--;
							saveBarDrawn=true;
						}
					}
					// The more indicator shows only in plain play, not over pages, dialogs, the
					// save bar, the ending or pause.
					if(subState!=0xe&&subState!=0x11&&subState!=0xf&&!transitionActive&&!saveBarDrawn&&subState!=0x14){
						drawMoreIndicator(graphics);
					}
				}
				else{
					resetClip(graphics);
					graphics.setColor(16777215);
					graphics.fillRect(0,0,width,height);
				}
			}
			if(transitionActive){
				resetClip(graphics);
				int imageWidth=uiImages[5].getWidth();
				int imageHeight=uiImages[5].getHeight();
				for(int y=0;y<height;y+=imageHeight){
					for(int x=0;x<width;x+=imageWidth){
						graphics.drawImage(uiImages[5],x,y,Graphics.TOP|Graphics.LEFT);
					}
				}
			}
		}catch(Exception ignored){}
	}

	private void drawIntro(Graphics graphics){
		resetClip(graphics);
		graphics.setColor(0);
		// Banner indices 0 and 1 use bannerImages; index 2 uses sprite image 14 for its size and
		// draws as animation 14.
		Image image=bannerIndex<2?bannerImages[bannerIndex]:LevelManager.spriteImages[14];
		int imageWidth=image.getWidth();
		int imageHeight=image.getHeight();
		int left=centerX-(imageWidth>>1);
		int top=centerY-(imageHeight>>1);
		int right=left+imageWidth;
		int bottom=top+imageHeight;
		if(clearScreenPending){
			graphics.fillRect(0,0,width,height);
			clearScreenPending=false;
		}
		// The last four frames close the banner with stripes spaced bannerTimer px apart. The
		// first frames after the start open it with stripes spaced by the frames elapsed, at
		// least 1 px.
		if(bannerTimer>0&&bannerTimer<5){
			drawStripes(graphics,left,top,right,bottom,0,0,0,0,bannerTimer,true);
			return;
		}
		// The opening phase lasts while the timer is within five of its start: with 30 frames,
		// timers 29 to 26 draw stripes spaced 1 to 4 px.
		if(bannerTimer>(scriptCommands[scriptIndex][1]&0xff)-5){
			if(bannerIndex!=2){
				graphics.drawImage(bannerImages[bannerIndex],centerX,centerY,Graphics.HCENTER|Graphics.VCENTER);
			}else{
				hero.paintAnimation(graphics,14,0,centerX,centerY);
			}
			drawStripes(graphics,left,top,right,bottom,0,0,0,0,Math.max(1,(scriptCommands[scriptIndex][1]&0xff)-bannerTimer),false);
			return;
		}
		// Frame 0 clears to black before the command ends.
		if(bannerTimer==0){
			graphics.fillRect(0,0,width,height);
			return;
		}
		if(bannerIndex!=2){
			graphics.drawImage(bannerImages[bannerIndex],centerX,centerY,Graphics.HCENTER|Graphics.VCENTER);
			return;
		}
		hero.paintAnimation(graphics,14,0,centerX,centerY);
	}

	/**
	 * Draws the free-look frame: the inset grows by 1 up to 15 with black margins outside it, a
	 * crosshair marks the centre, and the border colour steps by 4352, turning back below 26112
	 * and above 43520.
	 */
	private void drawFreeLookFrame(Graphics graphics){
		if(borderInset<15){
			borderInset++;
		}
		borderColor=borderBrightening?borderColor+4352:borderColor-4352;
		graphics.setColor(borderColor);
		resetClip(graphics);
		graphics.drawLine(centerX-3,centerY,centerX+3,centerY);
		graphics.drawLine(centerX,centerY-3,centerX,centerY+3);
		graphics.drawRect(5+borderInset,5+borderInset,width-(borderInset<<1)-10,height-(borderInset<<1)-10);
		graphics.setColor(0);
		graphics.fillRect(0,0,width,borderInset);
		graphics.fillRect(0,height-borderInset,width,borderInset);
		graphics.fillRect(0,0,borderInset,height);
		graphics.fillRect(width-borderInset,0,borderInset,height);
		if(borderColor<26112){
			borderBrightening=true;
		}
		else if(borderColor>43520){
			borderBrightening=false;
		}
	}

	/**
	 * Results screen for the level just played: best score, this score, counts of positive and
	 * negative changes, time and par bonus.
	 */
	private void drawResults(Graphics graphics){
		saveStore.drawGlyphsInTable(graphics,0,28+currentLevel,centerX,centerY-70,1);
		saveStore.drawGlyphsInTable(graphics,0,34,centerX,centerY-40,1);
		saveStore.drawText(graphics,0,0,saveStore.mapCharacters(0,String.valueOf(bestScores[currentLevel]).getBytes()),centerX,centerY-30,1);
		saveStore.drawGlyphsInTable(graphics,0,35,centerX,centerY-10,1);
		saveStore.drawText(graphics,0,0,saveStore.mapCharacters(0,String.valueOf(score).getBytes()),centerX,centerY,1);
		saveStore.drawGlyphsInTable(graphics,1,37,centerX+15,centerY+30,2);
		saveStore.drawGlyphsInTable(graphics,1,38,centerX+15,centerY+40,2);
		saveStore.drawGlyphsInTable(graphics,1,39,centerX+15,centerY+50,2);
		saveStore.drawGlyphsInTable(graphics,1,40,centerX+15,centerY+60,2);
		saveStore.drawText(graphics,1,0,saveStore.mapCharacters(1,String.valueOf(upCount).getBytes()),centerX+20,centerY+30,0);
		saveStore.drawText(graphics,1,0,saveStore.mapCharacters(1,String.valueOf(downCount).getBytes()),centerX+20,centerY+40,0);
		// elapsed time is counted in tenths of a second
		int minutes=elapsedTime/600;
		int seconds=(elapsedTime-minutes*600)/10;
		int tenths=elapsedTime%10;
		StringBuffer buffer=new StringBuffer();
		// A leading 0 is added only for minutes 1 to 9: 754 frames gives 1, 15 and 4, shown as
		// 01:15.4, and 75 frames shows as 0:07.5.
		if(minutes<10&&minutes!=0){
			buffer.append("0");
		}
		buffer.append(minutes);
		buffer.append(":");
		if(seconds<10){
			buffer.append("0");
		}
		buffer.append(seconds);
		buffer.append(".");
		buffer.append(tenths);
		saveStore.drawText(graphics,1,0,saveStore.mapCharacters(1,buffer.toString().getBytes()),centerX+20,centerY+50,0);
		saveStore.drawText(graphics,1,0,saveStore.mapCharacters(1,String.valueOf(bonusScore).getBytes()),centerX+20,centerY+60,0);
		saveStore.drawText(graphics,0,0,saveStore.mapCharacters(0,footerText.getBytes()),centerX,height-2-saveStore.getLineHeight(0),1);
	}

	/**
	 * Five level rows 30 px apart; locked levels show code 27 and "-" in place of the score.
	 */
	private void drawBestScores(Graphics graphics){
		resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0,0,width,20);
		graphics.fillRect(0,height-20,width,20);
		saveStore.drawGlyphsInTable(graphics,0,storyProgress<=unlockThresholds[0]&&!bonusUnlocked?27:28,centerX,centerY-70,1);
		saveStore.drawGlyphsInTable(graphics,0,storyProgress<=unlockThresholds[1]&&!bonusUnlocked?27:29,centerX,centerY-40,1);
		saveStore.drawGlyphsInTable(graphics,0,storyProgress<=unlockThresholds[2]&&!bonusUnlocked?27:30,centerX,centerY-10,1);
		saveStore.drawGlyphsInTable(graphics,0,storyProgress<=unlockThresholds[3]&&!bonusUnlocked?27:31,centerX,centerY+20,1);
		saveStore.drawGlyphsInTable(graphics,0,storyProgress<=unlockThresholds[4]&&!bonusUnlocked?27:32,centerX,centerY+50,1);
		for(int i=0;i<5;i++){
			String value=storyProgress<=unlockThresholds[i]&&!bonusUnlocked?"-":String.valueOf(bestScores[i]);
			saveStore.drawText(graphics,3,0,saveStore.mapCharacters(3,value.getBytes()),centerX,centerY-56+i*30,1);
		}
		saveStore.drawText(graphics,0,0,saveStore.mapCharacters(0,footerText.getBytes()),centerX,height-2-saveStore.getLineHeight(0),1);
	}

	/**
	 * Ending overlay with the final rating, capped at 100 before drawing.
	 */
	private void drawEnding(Graphics graphics){
		resetClip(graphics);
		graphics.setColor(0);
		graphics.fillRect(0,0,width,20);
		graphics.fillRect(0,height-20,width,20);
		saveStore.drawGlyphsInTable(graphics,0,42,centerX,centerY-25,1);
		saveStore.drawGlyphsInTable(graphics,1,42,centerX,centerY+6,1);
		saveStore.drawGlyphsInTable(graphics,1,43,centerX,centerY+18,1);
		saveStore.drawGlyphsInTable(graphics,1,44,centerX+33,centerY+35,2);
		if(percentValue>100){
			percentValue=100;
		}
		saveStore.drawText(graphics,1,0,saveStore.mapCharacters(1,new StringBuffer().append(percentValue).append("%").toString().getBytes()),centerX+38,centerY+35,0);
	}

	/**
	 * Capture dialog: top bar with the header image, wrapped header text, left and right labels,
	 * the page body right of a 65 px panel with scroll arrows, and a striped footer. noStatus
	 * hides the slot and percent texts.
	 */
	private void drawDialog(Graphics graphics,boolean noStatus){
		try{
			// The page is the one set up by sub-states 15 and 17.
			byte[][] lines=saveStore.wrapText(2,headerTextId,width-8);
			resetClip(graphics);
			// The header text starts below uiImages[4], which is drawn from y 20.
			int top=uiImages[4].getHeight()+16+4;
			int panelBottom=top+lines.length*saveStore.getLineHeight(2)+9;
			graphics.setColor(14143173);
			graphics.fillRect(0,0,width,panelBottom);
			graphics.setColor(14143173);
			graphics.fillRect(0,top,5,height-top);
			graphics.setColor(7824981);
			graphics.fillRect(0,16,width,3);
			graphics.drawLine(0,height-40-2,width,height-40-2);
			graphics.drawImage(uiImages[4],centerX,20,Graphics.TOP|Graphics.HCENTER);
			graphics.fillRect(0,top,width,2);
			saveStore.drawGlyphsInTable(graphics,1,leftLabelId,2,top-saveStore.getLineHeight(1)-2,0);
			saveStore.drawGlyphsInTable(graphics,1,rightLabelId,width-2,top-saveStore.getLineHeight(1)-2,2);
			top+=4;
			for(int i=0;i<lines.length;i++){
				saveStore.drawText(graphics,2,0,lines[i],centerX,top,1);
				top+=saveStore.getLineHeight(2);
			}
			graphics.setColor(14143173);
			graphics.fillRect(65,top+1,width-65,height-top);
			top+=2;
			// The page gets the height left between the header text and the 44 px footer.
			saveStore.setPageSize(height-40-4-top,1);
			saveStore.drawPage(graphics,68,top,1,0);
			if(BitmapFont.canScrollUp){
				graphics.setClip(width-8,top+3,7,4);
				graphics.drawImage(uiImages[1],width-8-26,top+3-5,Graphics.TOP|Graphics.LEFT);
			}
			if(BitmapFont.canScrollDown){
				int lineHeight=saveStore.getLineHeight(1);
				int lastLine=top+(BitmapFont.getItemsPerPage()-1)*lineHeight;
				graphics.setClip(width-8,lastLine+lineHeight,7,4);
				graphics.drawImage(uiImages[1],width-8-35,lastLine+lineHeight-5,Graphics.TOP|Graphics.LEFT);
			}
			resetClip(graphics);
			int footerTop=height-40-4;
			graphics.setColor(14143173);
			graphics.fillRect(0,footerTop,width,44);
			graphics.setColor(7824981);
			graphics.drawRect(5,panelBottom,60,footerTop-panelBottom);
			graphics.setColor(1052463);
			graphics.drawLine(0,15,width,15);
			graphics.setColor(934524);
			graphics.fillRect(0,0,width,15);
			graphics.setColor(1137297);
			int stripeA=centerX-20;
			int stripeB=(width>>3)*7;
			// Diagonal stripes: each of 13 rows shifts one pixel left.
			for(int i=0;i<13;i++){
				graphics.drawLine(stripeA-i,i,stripeA+60-i,i);
				graphics.drawLine(stripeB-i,i,width,i);
			}
			graphics.setColor(3047340);
			graphics.drawLine(0,13,width,13);
			int y=height-40+1;
			graphics.setColor(934524);
			graphics.fillRect(0,y,width,39);
			graphics.setColor(3047340);
			y++;
			graphics.drawLine(0,y,width,y);
			graphics.setColor(1137297);
			int stripeC=(width>>3)*5;
			int stripeD=(width>>3)*7;
			byte offset=0;
			for(int row=y+1;row<height;row++){
				graphics.drawLine(stripeC-offset,row,stripeC-offset+30,row);
				graphics.drawLine(stripeD-offset,row,stripeD-offset+15,row);
				offset++;
			}
			graphics.setColor(3047340);
			y+=12;
			graphics.drawLine(0,y,width,y);
			graphics.setColor(1052463);
			y++;
			graphics.fillRect(0,y,width,3);
			y+=3;
			graphics.setColor(934524);
			graphics.drawLine(0,y,width,y);
			y+=3;
			for(int x=-(width>>4);x<width;x+=(width>>3)){
				graphics.drawImage(uiImages[6],x,y,Graphics.TOP|Graphics.LEFT);
			}
			if(!noStatus){
				int labelWidthA=saveStore.drawGlyphsInTable(graphics,3,134,5,height-40+3,0);
				saveStore.drawText(graphics,3,0,statusTextA,5+labelWidthA+5,height-40+3,0);
				int labelWidthB=saveStore.drawGlyphsInTable(graphics,3,135,5,height-20+4,0);
				saveStore.drawText(graphics,3,0,statusTextB,5+labelWidthB+5,height-20+4,0);
			}
			saveStore.drawGlyphsInTable(graphics,3,136,width-5,height-20+4,2);
		}catch(Exception ignored){}
	}

	/**
	 * Each paint draws a bubble raised by its timer, then lowers the timer by 2; starting at 15 it
	 * is drawn 8 times (15, 13, ..., 1), shifting up 2 px each time, and then freed.
	 */
	private void drawBubbles(Graphics g){
		for(int i=0;i<speechBubbles.length;i++){
			if(speechBubbles[i]!=null){
				GameScreen.resetClip(g);
				saveStore.drawText(g,0,0,speechBubbles[i],bubbleX[i],bubbleY[i]+bubbleTimer[i],1);
				bubbleTimer[i]-=2;
				if(bubbleTimer[i]<1){
					speechBubbles[i]=null;
				}
			}
		}
	}

	/**
	 * Draws the slide banner: side arrows, chains that scroll with the slide, borders and items 12
	 * px apart. Item 2 falls at the banner's middle, which is why handleBannerKeys acts on
	 * menuItems[2].
	 */
	private void drawSlideMenu(Graphics g){
		if(gameState!=6){
			g.setClip(0,0,GameScreen.width,GameScreen.height);
			g.drawImage(uiImages[2],(GameScreen.centerX-(uiImages[2].getWidth()>>1)),10,Graphics.TOP|Graphics.LEFT);
		}
		g.setClip(0,bannerY,GameScreen.width,bannerHeight+10);
		g.setColor(6051392);
		g.fillRect(0,bannerY,GameScreen.width,bannerHeight+10);
		g.setColor(7761746);
		g.fillRect(bannerLeft,bannerY,bannerWidth,bannerHeight+10);
		g.setColor(3157281);
		g.drawRect(bannerLeft-19,bannerY,bannerWidth+37,bannerHeight+10);
		int arrowY=bannerY+(bannerHeight+12>>1);
		g.setClip(bannerLeft-18,arrowY-5,6,9);
		g.drawImage(uiImages[1],bannerLeft-18,arrowY,Graphics.VCENTER|Graphics.LEFT);
		g.setClip(GameScreen.width-bannerLeft+12,arrowY-5,6,9);
		g.drawImage(uiImages[1],GameScreen.width-bannerLeft+18,arrowY,Graphics.VCENTER|Graphics.RIGHT);
		// menuSlide grows 0, 3, 6, 9, 12, 14; at 12 the offset passes 11 and the items rotate, and
		// at 14 the offset drops to 0, so each slide rotates exactly once.
		int k=slideRight?menuSlide:-menuSlide;
		for(int i1=0;i1<11;i1++){
			g.setClip(bannerLeft-12,bannerY,12,bannerHeight+10);
			g.drawImage(uiImages[1],bannerLeft-18,bannerY+i1*7+k-14,Graphics.TOP|Graphics.LEFT);
			g.setClip(GameScreen.width-bannerLeft,bannerY,12,bannerHeight+10);
			g.drawImage(uiImages[1],GameScreen.width-bannerLeft+18,bannerY+i1*7+k-14,Graphics.TOP|Graphics.RIGHT);
		}

		for(int x=0;x<GameScreen.width;x+=32){
			g.setClip(x,bannerY,32,5);
			g.drawImage(uiImages[1],x-18,bannerY,Graphics.TOP|Graphics.LEFT);
			g.setClip(x,bannerY+6+bannerHeight,32,5);
			g.drawImage(uiImages[1],x-18,bannerY+6+bannerHeight,Graphics.TOP|Graphics.LEFT);
		}
		if(menuSlide>13){
			k=0;
		}
		for(int i2=0;i2<menuItems.length;i2++){
			saveStore.drawTextAt(g,0,menuItems[i2],GameScreen.centerX,bannerY-7+i2*12+k,1,0,bannerY+5,GameScreen.width,bannerY+6+bannerHeight);
		}
		if(Math.abs(k)>11){
			rotateMenuItems(slideRight);
		}
		saveStore.drawText(g,0,0,saveStore.mapCharacters(0,footerText.getBytes()),GameScreen.centerX,GameScreen.height-2-saveStore.getLineHeight(0),1);
	}

	/**
	 * Moves the camera so the player is centred, clamped to the map; callers must refresh the
	 * chunks.
	 */
	private void centerOnHero(){
		moveCameraToHero(LevelManager.playerX-centerX,LevelManager.playerY-centerY,true);
	}

	/**
	 * Sets the camera directly, drops any explicit target, snaps to whole tiles and zeroes the
	 * scroll offsets. The chunk images still show the old view until refreshChunks runs.
	 */
	private void moveCameraToHero(int newCameraX,int newCameraY,boolean clamp){
		cameraX=newCameraX;
		cameraY=newCameraY;
		AppController.setTarget(-1,-1);
		if(clamp){
			if(cameraX<0){
				cameraX=0;
			}
			if(cameraY<0){
				cameraY=0;
			}
			if(cameraX>mapWidth*tileSize-width){
				cameraX=mapWidth*tileSize-width;
			}
			if(cameraY>mapHeight*tileSize-height){
				cameraY=mapHeight*tileSize-height;
			}
		}
		cameraX=(cameraX>>tileShift)<<tileShift;
		cameraY=(cameraY>>tileShift)<<tileShift;
		lastCameraX=cameraX;
		lastCameraY=cameraY;
		AppController.scrollX=0;
		AppController.scrollY=0;
	}

	/**
	 * Drops both the pending and the held key, so a key used to change state cannot act again in
	 * the new one.
	 */
	public static void clearPending(){
		keyMask=-1;
		lastKeyMask=-1;
	}

	/**
	 * Uses the first free slot; when both slots are busy the bubble is dropped.
	 */
	public final void addBubble(String text,int x,int y){
		for(int i=0;i<speechBubbles.length;i++){
			if(speechBubbles[i]==null){
				bubbleTimer[i]=15;
				speechBubbles[i]=saveStore.mapCharacters(0,text.getBytes());
				bubbleX[i]=x;
				bubbleY[i]=y;
				return;
			}
		}
	}

	/**
	 * Builds glyph bytes for a slot value, prefixed with + when the current slot is positive, or
	 * for a percentage with a % sign.
	 */
	private byte[] buildStatusText(int currentValue,int fontId,boolean percent){
		String source=percent?new StringBuffer().append(currentValue).append("%").toString():new StringBuffer().append(slotValues[slotIndex]>0?"+":"").append(currentValue).toString();
		return saveStore.mapCharacters(fontId,source.getBytes());
	}

	/**
	 * Points scriptIndex at the first opcode 14 command; leaves it unchanged when there is none.
	 */
	private static void findTitleMenuCommand(){
		for(int i=0;i<scriptCommands.length;i++){
			if(scriptOpcodes[i]==14){
				scriptIndex=i;
				return;
			}
		}
	}

	/**
	 * Clears the type nibble of every object within range of a point on both axes, so drawObjects
	 * skips it until the map is reloaded.
	 */
	public static void resetObjects(int worldX,int worldY,int range){
		for(int i=0;i<mapObjects.length;i++){
			int xPos=(mapObjects[i][0]<<tileShift)+((mapObjects[i][2]&0xf0)>>4);
			int yPos=(mapObjects[i][1]<<tileShift)+(mapObjects[i][2]&0xf);
			if(Math.abs(xPos-worldX)<range&&Math.abs(yPos-worldY)<range){
				mapObjects[i][3]=(byte)(mapObjects[i][3]&0xf);
			}
		}
	}

	/**
	 * Speed schedule for opcode 27, whose arguments are (speed, count) pairs. Each call counts one
	 * frame. When a pair's count is reached, the next pair's speed takes over, and after the last
	 * pair the schedule clears and scrollSpeed is -1 (unlimited) again. A pair with count 0 stops
	 * advancing. While the schedule runs, the result is clamped to 1..32 on every call.
	 */
	private static void advanceRepeat(){
		int repeatLength=scriptCommands[repeatScriptIndex].length;
		if(repeatOffset+1<repeatLength&&(scriptCommands[repeatScriptIndex][repeatOffset+1]&0xff)>0){
			repeatCount++;
			scrollSpeed=scriptCommands[repeatScriptIndex][repeatOffset];
			if(repeatCount==(scriptCommands[repeatScriptIndex][repeatOffset+1]&0xff)){
				repeatCount=0;
				repeatOffset+=2;
				if(repeatOffset>=repeatLength){
					repeatOffset=0;
					scrollSpeed=-1;
					repeatScriptIndex=-1;
				}
				else{
					scrollSpeed=scriptCommands[repeatScriptIndex][repeatOffset];
				}
			}
		}
		if(scrollSpeed>32){
			scrollSpeed=32;
		}
		else if(scrollSpeed<1&&repeatScriptIndex>-1){
			scrollSpeed=1;
		}
	}

	/**
	 * Draws the opcode 6 text box 80 px tall with top and bottom borders. With an icon, it draws
	 * the icon strip in a 31 px cell at the left and shifts the text right by 31 px.
	 */
	private void drawTextPage(Graphics graphics){
		int boxWidth=width-20;
		int x1=(width-boxWidth)>>1;
		int y1=(height-80)>>1;
		int shift=pageIconIndex!=-1?31:0;
		graphics.setClip(x1,y1,boxWidth+1,85);
		graphics.setColor(7761746);
		graphics.fillRect(x1,y1,boxWidth,80);
		graphics.setColor(3157281);
		graphics.drawRect(x1,y1,boxWidth,0x55);
		// Draws boxWidth >> 5 full 32 px border pieces, then one more aligned to the right end to cover
		// the remainder.
		int i=boxWidth>>5;
		for(int i1=0;i1<i;i1++){
			graphics.setClip(x1+i1*32,y1,32,5);
			graphics.drawImage(uiImages[1],x1+i1*32-18,y1,Graphics.TOP|Graphics.LEFT);
			graphics.setClip(x1+i1*32,y1+80,32,5);
			graphics.drawImage(uiImages[1],x1+i1*32-18,y1+80,Graphics.TOP|Graphics.LEFT);
		}
		graphics.setClip(x1+boxWidth-32,y1,32,5);
		graphics.drawImage(uiImages[1],(x1+boxWidth-32)-18,y1,Graphics.TOP|Graphics.LEFT);
		graphics.setClip((x1+boxWidth)-32,y1+80,32,5);
		graphics.drawImage(uiImages[1],(x1+boxWidth-32)-18,y1+80,Graphics.TOP|Graphics.LEFT);
		if(pageIconIndex!=-1){
			graphics.setClip(x1+5,y1+10,31,uiImages[3].getHeight());
			graphics.drawImage(uiImages[3],(x1+5)-217,y1+10,Graphics.TOP|Graphics.LEFT);
			graphics.drawImage(uiImages[3],(x1+5)-pageIconIndex*31,y1+10,Graphics.TOP|Graphics.LEFT);
		}
		saveStore.drawPage(graphics,x1+shift+10,y1+10,3,0);
		if(BitmapFont.canScrollUp){
			graphics.setClip((x1+boxWidth)-8,y1+5,7,6);
			graphics.drawImage(uiImages[1],((x1+boxWidth)-8)-18,y1+4,Graphics.VCENTER|Graphics.LEFT);
		}
		if(BitmapFont.canScrollDown){
			graphics.setClip((x1+boxWidth)-8,(y1+80)-4,7,6);
			graphics.drawImage(uiImages[1],((x1+boxWidth)-8)-43,y1+80,Graphics.BOTTOM|Graphics.LEFT);
		}
	}

	/**
	 * Draws a small piece of uiImages[1] in the bottom-right corner.
	 */
	private static void drawMoreIndicator(Graphics graphics){
		graphics.setClip(width-8,height-4,8,4);
		graphics.drawImage(uiImages[1],width-50,height,Graphics.BOTTOM|Graphics.LEFT);
	}

	/**
	 * Pickup box: selected object's icon, label and countdown as m:ss. With no countdown and no
	 * icon, a fallback text is shown.
	 */
	private void drawPickupBox(Graphics graphics){
		int seconds=timeLeftSeconds%60;
		int minutes=(timeLeftSeconds-seconds)/60;
		int boxX=width>>1;
		int boxY=height>>2;
		GameScreen.resetClip(graphics);
		graphics.setColor(4275760);
		graphics.fillRect(boxX-60,boxY-20,120,30);
		graphics.setColor(16643022);
		graphics.drawRect(boxX-59,boxY-19,117,27);
		graphics.setColor(12429914);
		graphics.fillRect(boxX-58,boxY-18,116,26);
		graphics.setColor(4275760);
		graphics.fillRect(boxX-57,boxY-17,115,25);
		graphics.setColor(8946021);
		graphics.fillRect(boxX-56,boxY-16,114,24);
		graphics.setClip(boxX+59,boxY-9,6,9);
		graphics.drawImage(uiImages[1],boxX+60,boxY-5,Graphics.VCENTER|Graphics.LEFT);
		graphics.setClip(boxX-65,boxY-9,6,9);
		graphics.drawImage(uiImages[1],boxX-60,boxY-5,Graphics.VCENTER|Graphics.RIGHT);
		int iconIndex=-1;
		int labelId=-1;
		if(pickupIndex!=-1){
			iconIndex=mapIconIndex(LevelManager.objectData[LevelManager.currentLevel][pickupIndex][0]&0xff);
			labelId=LevelManager.objectData[LevelManager.currentLevel][pickupIndex][0]&0xff;

			if(labelId==0x17){
				labelId=7;
			}
		}
		if(iconIndex>-1){
			// Icons are 25x24 cells in rows of six: icon 8 is at (50, 24).
			int iconX=(iconIndex>5?iconIndex-6:iconIndex)*25;
			int iconY=iconIndex>5?24:0;
			clipTo(graphics,boxX-56,boxY-16,25,24);
			graphics.drawImage(uiImages[0],(boxX-56)-iconX,(boxY-16)-iconY,Graphics.TOP|Graphics.LEFT);
		}
		if(labelId>-1){
			saveStore.drawGlyphsInTable(graphics,3,labelId,boxX+54,boxY-14,2);
		}
		GameScreen.resetClip(graphics);
		if(timeLeftSeconds>0){
			String s=seconds<10?new StringBuffer().append(minutes).append(":0").append(seconds).toString():new StringBuffer().append(minutes).append(":").append(seconds).toString();
			byte[] text;
			if((text=s.getBytes())!=null){
				text=saveStore.mapCharacters(0,text);
				if(timeLeftSeconds!=-1){
					saveStore.drawText(graphics,0,0,text,boxX+54,boxY-5,2);
				}
			}
		}
		else if(iconIndex<0){
			saveStore.drawGlyphsInTable(graphics,0,0x2d,boxX,boxY-10,1);
		}
	}

	/**
	 * Intro drawing: the banner while one is active, white during a flash, otherwise the world
	 * with the player.
	 */
	private void drawCutscene(Graphics graphics){
		graphics.setColor(0);
		GameScreen.resetClip(graphics);
		try{
			if(bannerTimer>-1){
				drawIntro(graphics);
				return;
			}
			if(worldHidden){
				GameScreen.resetClip(graphics);
				graphics.setColor(16777215);
				graphics.fillRect(0,0,width,height);
				return;
			}
			drawChunks(graphics,scrollX,scrollY);
			drawObjects(graphics);
			hero.paintPlayer(graphics);
			hero.paintObjects(graphics);
			return;
		}
		catch(Exception ignored){}
	}

	/**
	 * Title screen: the map with the player, then the current menu or page only once the camera
	 * pan has stopped. Best scores are drawn during their pan.
	 */
	private void drawMapView(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(0,0,width,height);
		GameScreen.resetClip(graphics);
		try{
			drawChunks(graphics,scrollX,scrollY);
			drawObjects(graphics);
			hero.paintPlayer(graphics);
		}catch(Exception ignored){}

		if(!reachedTarget){
			switch(subState){
			case 30:
				bannerHeight=bannerHeight<36?bannerHeight+4:36;
				menuSlide=menuSlide<14?menuSlide+3:14;
				drawSlideMenu(graphics);
				break;
			case 31:
				drawHelpPage(graphics,width-11,height-34);
				break;
			case 32:
				drawAboutPage(graphics,width-15,height-34);
				break;
			case 33:
				drawMenu(graphics,width-70,true,-1);
				break;
			case 34:
				if(quitRequested){
					drawMenu(graphics,width-4,true,0x8c);
				}else{
					drawMenu(graphics,width-10,true,0x8f);
				}
				break;
			case 35:
				drawMenu(graphics,width-10,true,-1);
				break;
			case 36:
				hero.paintParticles(graphics,true);
				drawResults(graphics);
				break;
			case 37:
			case 38:
				drawMenu(graphics,(width>>1)+10,true,-1);
				break;
			default:
				break;
			}
		}
		if(subState==0x27){
			drawBestScores(graphics);
		}
	}

	/**
	 * Rotates the item list one place: true moves the last item to the front ([a, b, c] becomes
	 * [c, a, b]), false moves the first item to the end.
	 */
	private static void rotateMenuItems(boolean direction){
		byte[] tempItems=new byte[menuItems.length];
		if(direction){
			for(int i=0;i<menuItems.length-1;i++){
				tempItems[i+1]=menuItems[i];
			}
			tempItems[0]=menuItems[menuItems.length-1];
		}
		else{
			for(int i=0;i<menuItems.length-1;i++){
				tempItems[i]=menuItems[i+1];
			}
			tempItems[tempItems.length-1]=menuItems[0];
		}
		menuItems=tempItems;
	}

	/**
	 * Framed box centred on screen; the down arrow shows while later pages exist and the up arrow
	 * after the first page.
	 */
	private void drawBox(Graphics g,int boxWidth,int boxHeight){
		int x=(width-boxWidth)>>1;
		int y=(height-boxHeight)>>1;
		g.setClip(x-3,y-3,boxWidth+6,boxHeight+6);
		g.setColor(0);
		g.drawRect(x-2,y-2,boxWidth+4,boxHeight+4);
		g.setColor(6051392);
		g.fillRect(x-1,y-1,boxWidth+3,boxHeight+3);
		g.setColor(7761746);
		g.drawRect(x-1,y-1,boxWidth+2,boxHeight+2);
		if(optionIndex<optionMax){
			g.setClip(x+(boxWidth>>1)-4,y+boxHeight-4,7,5);
			g.drawImage(uiImages[1],x+(boxWidth>>1)+21,y+boxHeight,Graphics.BOTTOM|Graphics.RIGHT);
		}
		if(optionIndex!=0){
			g.setClip(x+(boxWidth>>1)-3,y+1,7,5);
			g.drawImage(uiImages[1],x+(boxWidth>>1)-21,y-4,Graphics.TOP|Graphics.LEFT);
		}
		saveStore.drawText(g,0,0,saveStore.mapCharacters(0,footerText.getBytes()),centerX,height-2-saveStore.getLineHeight(0),1);
	}

	private void drawAboutPage(Graphics g,int boxWidth,int boxHeight){
		drawBox(g,boxWidth,boxHeight);
		int y=0;
		switch(optionIndex){
		case 0:
			int y2=height-boxHeight-8;
			saveStore.drawGlyphsInTable(g,0,aboutPage1[0],centerX,y2,1);
			y2+=saveStore.getLineHeight(0)+2;
			for(int l=1;l<5;l++){
				if(l==2){
					saveStore.drawText(g,3,0,saveStore.mapCharacters(3,new StringBuffer().append("V").append(appVersion).toString().getBytes()),centerX,y2,1);
					y2+=saveStore.getLineHeight(3);
				}
				else{
					saveStore.drawGlyphsInTable(g,3,aboutPage1[l],centerX,y2,1);
				}
				y2+=saveStore.getLineHeight(3)+1;
			}
			y2+=8;
			saveStore.drawGlyphsInTable(g,0,aboutPage1[5],centerX,y2,1);
			y2+=saveStore.getLineHeight(0)+2;
			for(int l=6;l<aboutPage1.length;l++){
				if(l==7||l==9){
					y2+=8;
				}
				saveStore.drawGlyphsInTable(g,3,aboutPage1[l],centerX,y2,1);
				y2+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 1:
			y=height-boxHeight;
			saveStore.drawGlyphsInTable(g,0,aboutPage2[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+1;
			saveStore.drawGlyphsInTable(g,0,aboutPage2[1],centerX,y,1);
			y+=saveStore.getLineHeight(0)+16;
			for(int l1=2;l1<aboutPage2.length;l1++){
				saveStore.drawGlyphsInTable(g,3,aboutPage2[l1],centerX,y,1);
				y+=saveStore.getLineHeight(3)+3;
			}
			break;
		case 2:
			y=height-boxHeight;
			saveStore.drawGlyphsInTable(g,0,aboutPage3[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+35;
			for(int l2=1;l2<aboutPage3.length;l2++){
				saveStore.drawGlyphsInTable(g,3,aboutPage3[l2],centerX,y,1);
				y+=saveStore.getLineHeight(3)+3;
			}
			break;
		case 3:
			y=height-boxHeight;
			saveStore.drawGlyphsInTable(g,0,aboutPage4[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+5;
			for(int l3=1;l3<aboutPage4.length;l3++){
				if(l3%3==1){
					y+=15;
				}
				saveStore.drawGlyphsInTable(g,3,aboutPage4[l3],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 4:
			int y4=centerY-(boxHeight>>2);
			for(int l5=0;l5<aboutPage5.length;l5++){
				if(l5==2){
					y4+=40;
				}
				saveStore.drawGlyphsInTable(g,3,aboutPage5[l5],centerX,y4,1);
				y4+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 5:
			y=height-boxHeight+15;
			for(int l6=0;l6<aboutPage6.length;l6++){
				if(l6==2||l6==5){
					y+=25;
				}
				saveStore.drawGlyphsInTable(g,3,aboutPage6[l6],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 6:
			y=height-boxHeight+6;
			for(int l8=0;l8<aboutPage7.length;l8++){
				if(l8==2||l8==4){
					y+=15;
				}
				saveStore.drawGlyphsInTable(g,3,aboutPage7[l8],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 7:
			y=height-boxHeight;
			saveStore.drawGlyphsInTable(g,0,aboutPage8[0],centerX,y,1);
			int y3=centerY-saveStore.getLineHeight(3)-2;
			for(int l9=1;l9<aboutPage8.length;l9++){
				saveStore.drawGlyphsInTable(g,3,aboutPage8[l9],centerX,y3,1);
				y3+=saveStore.getLineHeight(3)+4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws help page optionIndex inside the box, starting at height - boxHeight with extra gaps
	 * before fixed lines.
	 */
	private void drawHelpPage(Graphics g,int boxWidth,int boxHeight){
		drawBox(g,boxWidth,boxHeight);
		int y=height-boxHeight;
		switch(optionIndex){
		case 0:
			saveStore.drawGlyphsInTable(g,0,helpPage1[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+6;
			for(int k=1;k<helpPage1.length;k++){
				if(k==6||k==8){
					y+=5;
				}
				saveStore.drawGlyphsInTable(g,3,helpPage1[k],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 1:
			saveStore.drawGlyphsInTable(g,0,helpPage2[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+20;
			for(int l=1;l<helpPage2.length;l++){
				if(l==4||l==7){
					y+=15;
				}
				saveStore.drawGlyphsInTable(g,3,helpPage2[l],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 2:
			saveStore.drawGlyphsInTable(g,0,helpPage3[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+25;
			for(int l1=1;l1<helpPage3.length;l1++){
				if(l1==2){
					y+=30;
				}
				saveStore.drawGlyphsInTable(g,3,helpPage3[l1],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 3:
			saveStore.drawGlyphsInTable(g,0,helpPage4[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+25;
			for(int l2=1;l2<helpPage4.length;l2++){
				if(l2==4){
					y+=25;
				}
				saveStore.drawGlyphsInTable(g,3,helpPage4[l2],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		case 4:
			saveStore.drawGlyphsInTable(g,0,helpPage5[0],centerX,y,1);
			y+=saveStore.getLineHeight(0)+25;
			for(int l3=1;l3<helpPage5.length;l3++){
				if(l3==3){
					y+=25;
				}
				saveStore.drawGlyphsInTable(g,3,helpPage5[l3],centerX,y,1);
				y+=saveStore.getLineHeight(3)+1;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Draws vertical lines from left to right every step px. visitedFlags is recreated whenever
	 * right changes, and marks lines by their distance from the right edge.
	 */
	private static void drawStripes(Graphics g,int left,int top,int right,int bottom,int red,int green,int blue,int stroke,int step,boolean mark){
		g.setColor(red,green,blue);
		g.setStrokeStyle(stroke);
		if(visitedFlags==null){
			visitedFlags=new boolean[1];
		}
		if(right!=visitedFlags.length){
			visitedFlags=null;
			visitedFlags=new boolean[right];
		}
		for(int x=left;x<right;x+=step){
			if(mark&&!visitedFlags[right-x]){
				g.drawLine(x,top,x,bottom);
				visitedFlags[right-x]=true;
			}
			else{
				g.drawLine(x,top,x,bottom);
			}
		}
	}

	/**
	 * Icon cell for an object type, shared by several types; -1 means the pickup box shows no
	 * icon.
	 */
	private static int mapIconIndex(int objectType){
		int icon=-1;
		switch(objectType){
		case 0:
		case 6:
			icon=3;
			break;
		case 1:
		case 10:
			icon=0;
			break;
		case 2:
			icon=4;
			break;
		case 3:
			icon=5;
			break;
		case 5:
		case 15:
		case 16:
			icon=9;
			break;
		case 7:
		case 23:
			icon=7;
			break;
		case 8:
		case 9:
			icon=8;
			break;
		case 11:
			icon=2;
			break;
		case 12:
		case 18:
			icon=10;
			break;
		case 13:
			icon=6;
			break;
		case 17:
			icon=1;
			break;
		case 22:
			icon=11;
			break;
		default:
			break;
		}
		return icon;
	}

	/**
	 * In level select it only tallies score. In the story it moves the current slot and recomputes
	 * the rating. Example after a new game (slot 0 at 0, the others at half their maximum):
	 * addScore(10) gives slot 0 = 10 and totalMoved 10, so 60 + (10 + 95) * 100 / 105 * 4 / 100 =
	 * 64; every other slot adds 0.
	 */
	public static void addScore(int amount){
		if(inMiniGame){
			score+=amount;
			upCount+=amount>0?1:0;
			downCount+=amount<0?1:0;
			return;
		}
		slotValues[slotIndex]+=amount;
		totalMoved+=Math.abs(amount);
		percentValue=baseValue+(slotIndex==2?6:0);
		for(int i=0;i<slotValues.length;i++){
			if(i==slotIndex){
				// The current slot scores against its maximum minus what has been moved; the
				// others score by their distance from half their maximum, divided by their weight.
				// Slot 2 adds 6 to the base.
				percentValue+=(slotValues[i]+(slotMaxValues[i]-totalMoved))*100/slotMaxValues[i]*slotWeights[i]/100;
			}
			else{
				percentValue+=(slotValues[i]-(slotMaxValues[i]>>1))*100/(slotMaxValues[i]>>1)/slotWeights[i];
			}
		}
		// A rating below 50 jumps the script to its fourth-to-last command and drops any wait.
		if(percentValue<50){
			scriptIndex=scriptCommands.length-4;
			scriptWaiting=false;
		}
	}

	/**
	 * Bar two font 3 lines tall across the bottom of the screen with the saving text.
	 */
	private void drawSaveBar(Graphics g){
		GameScreen.resetClip(g);
		int barHeight=saveStore.getLineHeight(3)<<1;
		g.setColor(7761746);
		g.fillRect(0,GameScreen.height-barHeight,GameScreen.width,barHeight);
		g.setColor(13217619);
		g.drawRect(0,GameScreen.height-barHeight,GameScreen.width-1,barHeight-1);
		saveStore.drawGlyphsInTable(g,3,4,GameScreen.centerX,GameScreen.height-barHeight+(barHeight>>2),1);
	}

	/**
	 * Leaves free look back to play, centring the camera on the player and redrawing the chunks.
	 */
	public final void leaveFreeLook(){
		if(gameState==5&&subState==0x12){
			setState(5,0xc);
			centerOnHero();
			refreshChunks();
		}
	}

	/**
	 * Sets the language from the cursor and saves only byte 1. From the settings submenus
	 * (sub-states 38 and 45), choosing the current language does nothing.
	 */
	private void applyMenuChoice(){
		if(subState==0x2d||subState==0x26){
			if(menuCursor==BitmapFont.mode){
				return;
			}
		}
		switch(menuCursor){
		case 0:
			saveStore.setMode((byte)0);
			break;
		case 1:
			saveStore.setMode((byte)1);
			break;
		case 2:
			saveStore.setMode((byte)2);
			break;
		case 3:
			saveStore.setMode((byte)3);
			break;
		case 4:
			saveStore.setMode((byte)4);
			break;
		default:
			break;
		}
		byte[] saveData=new byte[46];
		boolean[] flags=new boolean[46];
		for(int i=0;i<46;i++){
			if(i==1){
				saveData[i]=BitmapFont.mode;
				flags[i]=true;
			}else{
				saveData[i]=0;
				flags[i]=false;
			}
		}
		BitmapFont.saveState(saveData,flags);
	}

	/**
	 * Cursor 0 enables audio; any other row disables it and stops music. Only save byte 0 is
	 * written.
	 */
	private void toggleSound(){
		if(menuCursor==0){
			setAudioEnabled(true);
		}
		else{
			setAudioEnabled(false);
			stopMusic();
		}
		byte[] saveData=new byte[46];
		boolean[] flags=new boolean[46];
		for(int i=0;i<46;i++){
			if(i==0){
				saveData[i]=isAudioEnabled()?(byte)1:0;
				flags[i]=true;
			}else{
				saveData[i]=0;
				flags[i]=false;
			}
		}
		BitmapFont.saveState(saveData,flags);
	}

	/**
	 * Reads the bonus flag (byte 22) and five little-endian 32-bit best scores from bytes 23 to
	 * 42.
	 */
	private void loadStats(){
		byte[] savedData=BitmapFont.loadSavedState();
		bonusUnlocked=savedData[22]!=0;
		for(int i=0;i<bestScores.length;i++){
			bestScores[i]=(savedData[23+i*4]&0xff)+((savedData[24+i*4]&0xff)<<8)+((savedData[25+i*4]&0xff)<<16)+((savedData[26+i*4]&0xff)<<24);
		}
	}

	/**
	 * Writes only the best scores. Each block of four bytes is written in turn and the index
	 * rewinds once so the outer loop lands on the next block: 23-26, 27-30, 31-34, 35-38, 39-42.
	 */
	private void saveStats(){
		byte[] stateBuffer=new byte[46];
		boolean[] changed=new boolean[46];
		int index=0;
		for(int i=0;i<46;i++){
			if(i>22&&i<43){
				for(int j=0;j<4;j++){
					stateBuffer[i]=(byte)((bestScores[index]>>(j*8))&0xff);
					changed[i++]=true;
				}
				index++;
				i--;
			}
			else{
				stateBuffer[i]=0;
				changed[i]=false;
			}
		}
		BitmapFont.saveState(stateBuffer,changed);
	}
}
