/*
 * Runs one stage of the game for each frame: the player's state machine, level objects that move
 * through timed states, a hazard level that rises from the bottom of the world, collisions against
 * rectangles set per world, short-lived effects and on-screen indicators. loadImages,
 * loadLevelObjects and loadPhysics fill the static tables; setWorld and then loadLevel must run
 * before update does anything useful. Each update saves the player's position, ticks the player
 * animation, advances objects, moves the player, gathers contacts, raises the hazard, scrolls,
 * runs attack checks and finally resolves collisions against the saved position. The paint methods
 * read the same static state, and several of them also advance animation counters as they draw, so
 * each paint call counts as one animation tick. Other classes reach this state through the static
 * fields directly.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state is held in static fields that other classes read and write directly. The instance
 * carries the random generator used for the particle layout, effect jitter and the type 7 shuffle
 * in loadLevel.
 */
public final class LevelManager {

    // draw layer of each object type; decides when the player sprite is painted between objects
    public static final byte[] drawLayers = new byte[] {
        6, 3, 0, 0, 0, 2, 0, 1,
        6, 2, 5, 3, 3, 0, 3, 2,
        3, 2, 0, 6, 0, 0, 0, 0
    };

    /**
     * Scale of the indicator fill; progress 0..256 is mapped to 0..indicatorScale.
     */
    private static final int indicatorScale = 100;
    /**
     * Multiplies the score change in setObjectState while AppController.bonusMode is set; for
     * example an award of +5 becomes +400.
     */
    private static final int bonusScoreFactor = 80;

    /**
     * Per sprite sheet, a list of 6-byte source rectangles that drawFrame reads as x low, x high,
     * y low, y high, width and height.
     */
    public static byte[][][] atlasRects = null;
    /**
     * Per sprite, sequence, frame and layer: 3 bytes (atlas index, x padding, y padding), or 4
     * bytes with a leading flip byte when bit 0x40 of the sequence's flags byte is set.
     */
    public static byte[][][][][] frameData = null;
    /**
     * Per sprite and sequence: [0] is the frame count and [1] is a flags byte whose low six bits
     * give the layer count, with bits 0x40 and 0x80 changing the frame layout.
     */
    public static byte[][][] animInfo = null;
    /**
     * Ticks each frame stays up, per sprite, sequence and frame; a frame advances once its tick
     * counter reaches this value.
     */
    public static byte[][][] frameDurations = null;
    /**
     * Sixteen slots indexed by sprite id. loadImages fills only the ids in its list, so the other
     * slots stay null.
     */
    public static Image[] spriteImages = null;
    /**
     * Three sheets: [0] holds the indicator cells, [1] the tile repeated below the rising level
     * and inside regions, and [2] the carry bar graphics.
     */
    public static Image[] hudImages = null;
    /**
     * Player animation cursor within animState. tickAnimation advances it, and mapAnimation resets
     * it when the sequence changes.
     */
    public static byte animFrame, animTick;
    /**
     * Frame cursors per sprite and sequence, used by paintAnimation. Every place that draws the
     * same sequence shares one cursor.
     */
    public static byte[][] animIndex = null;
    public static byte[][] animTimer = null;
    /**
     * Sequence of sprite 0 shown for the player; stays -1 until mapAnimation first runs.
     */
    public static int animState = -1;

    /**
     * World position of the bottom centre of the player's box: collision boxes extend upward from
     * playerY and sideways from playerX. -1 means not placed, and paintPlayer then draws nothing.
     */
    public static int playerX = -1, playerY = -1;
    /**
     * Position at the start of the current update. resolveCollisions sweeps from here to the new
     * position and restores it when a move is refused.
     */
    public static int lastPlayerX = -1, lastPlayerY = -1;
    /**
     * Current player state code. It drives motion and animation in updateMovement, the transitions
     * allowed in applyAction, the box size in resolveCollisions and the draw order in
     * isPlayerAbove.
     */
    public static int playerState = -1;
    /**
     * Held input: 31..34 keeps a sliding move accelerating, and 49 asks updateObjects for one
     * slowdown step on a held or ridden object; -1 when nothing is held.
     */
    public static int pendingAction = -1;
    /**
     * Values 2 and 3 go with leftward and rightward moves and pick the left or right animation.
     * moveDir also uses 0 for up, 1 for down and -1 for no movement.
     */
    public static int facing = 2, moveDir = 2;
    /**
     * Direction of a coasting move after input stops. updateMovement keeps moving by the shrinking
     * stepCounter and clears this once the counter reaches zero.
     */
    public static int queuedAction = -1;
    /**
     * Updates spent in playerState. applyAction resets it on each transition, and timed states
     * such as 1, 4, 10, 47 and 54 compare against it.
     */
    public static int stateTicks = 0;
    /**
     * Speed of stepped moves. It grows by one per update while a move is held, up to 15 (6 in the
     * danger zone), and decays otherwise.
     */
    public static int stepSpeed = 0;
    /**
     * Remaining coasting speed for queuedAction. It is loaded from stepSpeed when a move ends and
     * drops by one per update.
     */
    public static int stepCounter = 0;
    /**
     * Index of the object the player holds or is attached to, or -1.
     */
    public static int grabbedIndex = -1;
    /**
     * Type of the grabbed object; only 1, 5, 7 and 8 are assigned here. It decides the carry
     * height, the drop behaviour and which markers are drawn.
     */
    public static int grabType = -1;
    /**
     * Cleared on each new grab. It is set when a held object's speed reaches zero in state 48, and
     * set at once for a pounce grab.
     */
    public static boolean hitFlag = false;
    /**
     * True once the ride on a type 10 object has ended; checkInteractions clears it while a type
     * 10 is moving.
     */
    public static boolean rideOver = false;
    /**
     * Pixels above playerY at which the held object is drawn. State 10 lowers it each update for
     * types 1 and 8.
     */
    public static int grabOffset = 0;
    /**
     * Countdown before an idle action (0) is turned into a stopping state; -1 when not counting.
     */
    public static int delayCounter = -1;
    /**
     * True while the player's body is below the rising surface or inside a type 19 region. It caps
     * the held speed at 6 and shortens the dashes.
     */
    public static boolean dangerZone = false;
    /**
     * Three effect slots. effectIds holds the sprite (-1 for a free slot), effectKinds the
     * sequence, and the other arrays the position and the animation cursor.
     */
    public static int[] effectIds = new int[3];
    public static int[] effectKinds = new int[3];
    public static int[] effectX = new int[3];
    public static int[] effectY = new int[3];
    public static int[] effectFrame = new int[3];
    public static int[] effectTick = new int[3];

    /**
     * Top-left corner of the view in world pixels; every draw subtracts these values.
     */
    public static int cameraX = 0, cameraY = 0;
    /**
     * Updates since loadLevel. Object start, move and end timers are compared against it.
     */
    public static int frameCount = 0;
    public static int currentLevel = 0;
    public static int currentWorld = 0;
    /**
     * One header byte per level, read by loadLevelObjects.
     */
    public static byte[][] levelHeaders = null;
    /**
     * Per level and object, a 25-byte record: [0] type, [1..4] spawn x and y, [5..8] speeds and
     * [9..14] start, move and end timers (all big-endian 16-bit), [16..23] sprite and sequence
     * pairs used for the states, and [24] flag bits.
     */
    public static byte[][][] objectData = null;
    public static int viewWidth, viewHeight;
    public static int worldWidth, worldHeight;
    /**
     * Live state of each object, 12 ints: [0],[1] position, [2] progress value, [3] lifecycle
     * 0..5, [4],[5] speed (for type 19, the far corner), [6],[7] frame and tick, [8] frames left
     * or region surface offset, [9],[10] sprite and sequence, [11] a per-type marker or limit.
     */
    public static int[][] objectStates = null;
    /**
     * Seven flags per object, unpacked from record byte 24. For example, flag 0 makes the object
     * wait for its move timer, flag 5 makes it selectable, flag 6 draws it in state 1, and flags 3
     * and 4 keep the state 3 and 4 animations looping.
     */
    public static boolean[][] objectFlags = null;
    /**
     * Health per object, starting at 128. Attacks subtract from it, and a value below 1 ends the
     * object in updateObjects.
     */
    public static int[] objectHealth = null;
    /**
     * Updates left to show a health bar after a hit; paintHealthBar counts it down.
     */
    public static byte flashTimer = 0;
    /**
     * Cursor for selectNextObject; -1 when nothing is selected.
     */
    public static int selectedObject = -1;
    /**
     * Contact flags that checkInteractions clears and rebuilds each update. applyAction reads them
     * to decide what the action button does.
     */
    public static boolean stompTouched = false;
    public static boolean switchTouched = false;
    public static boolean spikeTouched = false;
    public static boolean pickupTouched = false;
    /**
     * Type 22 object in reach this update, or -1. pairActive stays set from triggerLink until the
     * linked region finishes, which blocks another trigger.
     */
    public static int pairIndex = -1;
    public static boolean pairActive = false;
    /**
     * Type 19 region the player is inside this update, or -1.
     */
    public static int regionIndex = -1;
    /**
     * Set while the player is in reach of a live type 13 object during this update.
     */
    public static boolean bossActive = false;
    /**
     * While set, update skips updateRise. It is set when a type 12 loads in world 2 or when the
     * ram pushes riseOffset below 80.
     */
    public static boolean bossPhase = false;
    /**
     * While set, the rising level climbs one pixel per step with no pause between bursts.
     */
    public static boolean ramming = false;
    public static boolean pounceTouched = false;
    /**
     * Horizontal speed of a type 8 object, stored while it is held and restored on release; 0
     * means nothing is stored.
     */
    public static int savedSpeed = 0;
    /**
     * Last region entered. It places the splash when the player leaves the danger zone, and is
     * then cleared.
     */
    public static int lastRegion = -1;
    /**
     * Set when the player boards a type 10 object, so the boarding test does not fire again every
     * update.
     */
    public static boolean boarded = false;
    /**
     * Last object found in reach during this update's scan, or -1; the action button acts on it.
     */
    public static int targetIndex = -1;
    /**
     * Per level and object, indices of related objects read in place of record byte 15. What each
     * entry means depends on the object type.
     */
    public static byte[][][] objectLinks = null;
    /**
     * One entry per object slot: the index of a solid rectangle that collision ignores, or -1.
     * Destroying some objects and finishing regions set entries.
     */
    public static int[] disabledBlocks = null;
    /**
     * Per world: [0] starting rise offset, [1] pixels added per rise step, [2] pixels risen per
     * burst before a pause, [3] pause length in updates.
     */
    public static short[][] stagePhysics = null;
    /**
     * Per world, rectangles x1, y1, x2, y2 whose top edge y1 the player can land on.
     */
    public static short[][][] platformRects = null;
    /**
     * Per world, blocking rectangles x1, y1, x2, y2 tested by findSolidRects.
     */
    public static short[][][] solidRects = null;
    /**
     * Height of the rising level above the world's bottom, updates left before the next burst, and
     * pixels left in the current burst.
     */
    public static int riseOffset = 0, riseTimer = 0, riseStep = 0;
    /**
     * Written by findSolidRects: the vertical shift that would clear the last rectangle whose top
     * or bottom edge the tested box straddles.
     */
    public static int slideOffset = 0;
    /**
     * Result of the beam search in findTargetScreenX: whether anything was hit, its screen x and
     * its object index.
     */
    public static boolean targetFound = false;
    public static int targetScreenX = -1;
    public static int targetObject = -1;
    /**
     * Last object hit by attackNearby, which paintEnemies uses to show its health bar.
     */
    public static int hitObject = -1;
    /**
     * Number of indicators drawn at each of the eight edge positions this frame, so arrows sharing
     * a corner spread apart.
     */
    public static byte[] cornerArrowCounts = null;
    /**
     * Eight particles, each holding x, y and a sequence number 3..5 of sprite 8.
     */
    public static int[][] particles = null;
    public Random rng = null;
    /**
     * Cleared by loadLevel when the level contains a type 3, 12 or 13 object. The world 2 surface
     * checks and drawing need it set.
     */
    public static boolean canMove = true;

    /**
     * Reads the screen size once, so GameScreen's size must be known before this object is built.
     */
    public LevelManager() {
        viewWidth = GameScreen.width;
        viewHeight = GameScreen.height;
        cornerArrowCounts = new byte[8];
        this.rng = new Random();
    }

    /**
     * Needs loadPhysics for this world and the map size in AppController. currentLevel is set to -1
     * until loadLevel runs.
     */
    public final void setWorld(int w) {
        // Needs stagePhysics for this world and a non-zero map size, because the modulo below
        // throws for a world width or height of zero.
        currentWorld = w;
        currentLevel = -1;
        // The hazard starts at the world's configured height with a full burst budget and a full
        // pause.
        riseOffset = stagePhysics[currentWorld][0];
        riseStep = stagePhysics[currentWorld][2];
        riseTimer = stagePhysics[currentWorld][3];
        worldWidth = AppController.mapWidth * AppController.tileSize;
        worldHeight = AppController.mapHeight * AppController.tileSize;
        canMove = true;
        // Math.abs of a remainder keeps each coordinate in 0..size-1, and the sequence is 3, 4 or
        // 5.
        particles = new int[8][3];
        for(int i = 0; i < 8; ++i) {
            particles[i][0] = Math.abs(this.rng.nextInt() % worldWidth);
            particles[i][1] = Math.abs(this.rng.nextInt() % worldHeight);
            particles[i][2] = Math.abs(this.rng.nextInt() % 3) + 3;
        }
        // Free all effect slots so effects from the previous world do not carry over.
        for(int i = 0; i < effectIds.length; ++i) {
            effectIds[i] = -1;
            effectKinds[i] = 0;
            effectFrame[i] = 0;
            effectTick[i] = 0;
            effectX[i] = 0;
            effectY[i] = 0;
        }
    }

    /**
     * Needs setWorld and loadLevelObjects first.
     */
    public final void loadLevel(int level) {
        // Per-level counters are reset before the bounds check, so a level of -1 or one past the
        // end leaves the earlier object arrays in place, and methods that check currentLevel skip
        // them.
        currentLevel = level;
        frameCount = 0;
        grabbedIndex = -1;
        pairActive = false;
        canMove = true;
        if (currentLevel == -1 || (currentLevel >= objectData.length)) return;
        // One disabled-rectangle slot per object, each set to -1 in the loop below.
        disabledBlocks = new int[objectData[currentLevel].length];
        objectStates = new int[objectData[level].length][12];
        for(int i = 0; i < objectStates.length; ++i) {
            disabledBlocks[i] = -1;
            int type = objectData[currentLevel][i][0] & 0xFF;
            // Types 13, 3 and 12 clear canMove; types 8 and 7 start their music tracks.
            if(type == 13 || type == 3 || type == 12) {
                canMove = false;
            } else if(type == 8) {
                SuperMIDlet.controller.playTrack(11, true);
            } else if(type == 7) {
                SuperMIDlet.controller.playTrack(7, true);
            }
            // Record speeds are big-endian 16-bit values, for example bytes 0 and 4 give 4.
            int speedX = ((objectData[currentLevel][i][5] & 0xFF) << 8) + (objectData[currentLevel][i][6] & 0xFF);
            int speedY = ((objectData[currentLevel][i][7] & 0xFF) << 8) + (objectData[currentLevel][i][8] & 0xFF);
            // values above 61439 are stored as negative 16-bit speeds
            if(speedX > 61439) speedX = -(speedX ^ 65535) - 1;
            // For example 65534 gives -(65534 ^ 65535) - 1 = -2, the same as subtracting 65536.
            // Values from 32768 to 61439 stay positive.
            if(speedY > 61439) speedY = -(speedY ^ 65535) - 1;
            // Position starts at the spawn point, speeds go to columns 4 and 5, and the sprite and
            // sequence come from record bytes 16 and 17.
            objectStates[i][0] = ((objectData[currentLevel][i][1] & 0xFF) << 8) + (objectData[currentLevel][i][2] & 0xFF);
            objectStates[i][1] = ((objectData[currentLevel][i][3] & 0xFF) << 8) + (objectData[currentLevel][i][4] & 0xFF);
            objectStates[i][2] = 0;
            objectStates[i][3] = 0;
            objectStates[i][4] = speedX;
            objectStates[i][5] = speedY;
            objectStates[i][6] = 0;
            objectStates[i][7] = 0;
            objectStates[i][8] = 0;
            objectStates[i][9] = objectData[currentLevel][i][16] & 0xFF;
            objectStates[i][10] = objectData[currentLevel][i][17] & 0xFF;
            objectStates[i][11] = 0;
            int index;
            switch(type) {
                case 7:
                    // Type 7 moves its type and sprite bytes to a random one of the first three
                    // objects, so the level needs at least three objects. This slot becomes a type
                    // 23 with zeroed sprite bytes, and the chosen object keeps its own position
                    // and speeds. A later slot that receives type 7 is visited again by this loop
                    // and may move once more.
                    if((index = Math.abs(this.rng.nextInt() % 3)) != i) {
                        objectData[currentLevel][index][0] = objectData[currentLevel][i][0];
                        objectData[currentLevel][i][0] = 23;
                        for(int j = 16; j < 24; ++j) {
                            objectData[currentLevel][index][j] = objectData[currentLevel][i][j];
                            objectData[currentLevel][i][j] = 0;
                        }
                        objectStates[index][9] = objectStates[i][9];
                        objectStates[index][10] = objectStates[i][10];
                        objectStates[i][9] = 0;
                        objectStates[i][10] = 0;
                    }
                    break;
                case 8:
                    // Clear any speed stored by an earlier hold.
                    savedSpeed = 0;
                    break;
                case 12:
                    // In world 2 a type 12 starts with bossPhase set, which stops the rising
                    // level.
                    if(currentWorld == 2) {
                        bossPhase = true;
                    }
                    break;
                case 13:
                    bossPhase = false;
                    ramming = false;
                    break;
                case 19:
                    // For type 19 the speed columns hold the far corner, so column 5 minus column
                    // 1 is the region's height; for example top 300 and bottom 420 give 120. In
                    // mode 0 (column 9) that height starts in column 8 and counts down; otherwise
                    // it becomes the limit in column 11 that column 8 grows to.
                    if (objectStates[i][9] == 0) objectStates[i][8] = objectStates[i][5] - objectStates[i][1];
                    else objectStates[i][11] = objectStates[i][5] - objectStates[i][1];
                    break;
                default:
                    break;
            }
        }
        // Bits 0..6 of record byte 24 become flags; for example 0x21 sets flags 0 and 5.
        objectFlags = new boolean[objectData[currentLevel].length][7];
        for(int i = 0; i < objectFlags.length; ++i)
            for(int j = 0; j < 7; ++j)
                objectFlags[i][j] = ((objectData[currentLevel][i][24] & (1 << j)) != 0);
        // Every object starts at 128 health.
        objectHealth = new int[objectData[currentLevel].length];
        for(int i = 0; i < objectHealth.length; ++i)
            objectHealth[i] = 128;
    }

    /**
     * True when at least one object other than types 3 and 4 is still in lifecycle state 0, 1 or
     * 2, and false before any level has loaded. When objectStates is set, currentLevel must index
     * objectData.
     */
    public static boolean hasVisibleEnemies() {
        int count = 0;
        if (objectStates != null) {
            for(int i = 0; i < objectStates.length; ++i) {
                int type = objectData[currentLevel][i][0] & 0xFF;
                if (type != 4 && type != 3 && objectStates[i][3] < 3) {
                    count++;
                }
            }
            return (count > 0 && objectStates.length > 0);
        }
        return false;
    }

    /**
     * Reads the packed resource as a list of entries, each with its payload in [1]. For each
     * listed sheet id an image entry comes first and its animation entry second, followed by three
     * HUD images. Any exception stops loading at that point and is only printed, so later sheets
     * stay null.
     */
    public final void loadImages() {
        atlasRects = new byte[15][][];
        frameData = new byte[15][][][][];
        animInfo = new byte[15][][];
        frameDurations = new byte[15][][];
        animIndex = new byte[15][];
        animTimer = new byte[15][];
        spriteImages = new Image[16];
        int entry = 0;
        try {
            byte[][][] data = SuperMIDlet.controller.saveStore.loadPackedData("/pf5");
            // Ten sheet ids, so slots 2, 6, 10, 11, 12 and 15 of spriteImages stay unset.
            byte[] spriteIds = new byte[]{0,1,3,4,5,7,8,9,13,14};
            for(int i = 0; i < spriteIds.length; ++i) {
                // Arguments are evaluated left to right, so both reads use the same entry and
                // entry++ then moves past it to the animation entry.
                spriteImages[spriteIds[i]] = Image.createImage(data[entry][1], 0, data[entry++][1].length);
                loadAnimation(spriteIds[i], data[entry++][1]);
                AppController.loadProgress++;
            }
            hudImages = new Image[3];
            hudImages[0] = Image.createImage(data[entry][1], 0, data[entry++][1].length);
            AppController.loadProgress = 44;
            hudImages[1] = Image.createImage(data[entry][1], 0, data[entry++][1].length);
            AppController.loadProgress = 46;
            hudImages[2] = Image.createImage(data[entry][1], 0, data[entry][1].length);
            AppController.loadProgress = 48;
        } catch (Exception e) {
            System.out.println("Error in load() GameDynamics: " + e);
        }
    }

    /**
     * Parses every level: a count byte, then for each level a header byte, an unsigned object
     * count, and 25 fields per object, where field 15 is replaced by a length-prefixed list of
     * link bytes. The level count and link counts are signed bytes, so they must stay below 128.
     * On a short buffer the exception is printed and the arrays stay partly filled.
     */
    public static void loadLevelObjects(byte[] data) {
        int offset = 1;
        try {
            byte count = data[0];
            levelHeaders = new byte[count][1];
            objectData = new byte[count][][];
            objectLinks = new byte[count][][];
            for(int i = 0; i < levelHeaders.length; ++i) {
                levelHeaders[i][0] = data[offset++];
                int objects = data[offset++] & 0xFF;
                objectData[i] = new byte[objects][25];
                objectLinks[i] = new byte[objects][];
                for(int j = 0; j < objectData[i].length; ++j) {
                    for(int k = 0; k < 25; ++k) {
                        // objectData keeps byte 15 as zero; its bytes go into objectLinks instead.
                        if(k != 15) {
                            objectData[i][j][k] = data[offset++];
                        } else {
                            byte links = data[offset++];
                            objectLinks[i][j] = new byte[links];
                            for(int index = 0; index < links; ++index)
                                objectLinks[i][j][index] = data[offset++];
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("loadThreats(byte[]): " + e);
        }
    }

    /**
     * Parses the physics for each world: a 16-bit little-endian start offset, three single bytes,
     * then counted lists of platform and solid rectangles whose coordinates are little-endian
     * 16-bit values. Exceptions are swallowed, leaving later worlds unset.
     */
    public static void loadPhysics(byte[] data) {
        int offset = 1;
        try {
            byte count = data[0];
            stagePhysics = new short[count][4];
            platformRects = new short[count][][];
            solidRects = new short[count][][];
            for(int i = 0; i < count; ++i) {
                // The low byte is read first; for example bytes 44 then 1 give 44 + 256 = 300.
                stagePhysics[i][0] = (short)((data[offset++]&0xFF) + ((data[offset++]&0xFF) << 8));
                stagePhysics[i][1] = (short)(data[offset++]&0xFF);
                stagePhysics[i][2] = (short)(data[offset++]&0xFF);
                stagePhysics[i][3] = (short)(data[offset++]&0xFF);
                // Rectangle counts are signed bytes, so each list must stay below 128 entries.
                byte platforms = data[offset++];
                platformRects[i] = new short[platforms][4];
                for(int j = 0; j < platforms; ++j)
                    for(int k = 0; k < 4; ++k)
                        platformRects[i][j][k] = (short)((data[offset++]&0xFF) + ((data[offset++]&0xFF) << 8));
                byte solids = data[offset++];
                solidRects[i] = new short[solids][4];
                for(int j = 0; j < solids; ++j)
                    for(int k = 0; k < 4; ++k)
                        solidRects[i][j][k] = (short)((data[offset++]&0xFF) + ((data[offset++]&0xFF) << 8));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parses one sheet's animation table: per sequence a frame count and a flags byte, then per
     * frame an optional duration byte and 3 or 4 bytes per layer, and finally the atlas of 6-byte
     * source rectangles. Failures are swallowed, so a short buffer leaves later sequences or the
     * atlas null.
     */
    private static void loadAnimation(int spriteId, byte[] data) {
        int pos = 1;
        try {
            int sequences = data[0]&0xFF;
            frameData[spriteId] = new byte[sequences][][][];
            animInfo[spriteId] = new byte[sequences][2];
            frameDurations[spriteId] = new byte[sequences][];
            animIndex[spriteId] = new byte[sequences];
            animTimer[spriteId] = new byte[sequences];
            for(int seq = 0; seq < sequences; ++seq) {
                animInfo[spriteId][seq][0] = data[pos++];
                animInfo[spriteId][seq][1] = data[pos++];
                // For example flags 0xC2 give two layers, a duration of one tick per frame and a
                // flip byte on each layer.
                int layers = animInfo[spriteId][seq][1] & 0x3F;
                frameDurations[spriteId][seq] = new byte[animInfo[spriteId][seq][0]];
                frameData[spriteId][seq] = new byte[animInfo[spriteId][seq][0]][layers][];
                for(int frame = 0; frame < animInfo[spriteId][seq][0]; ++frame) {
                    // bit 0x80: every frame lasts one tick
                    if((animInfo[spriteId][seq][1] & 0x80) == 0) {
                        frameDurations[spriteId][seq][frame] = data[pos++];
                    } else {
                        frameDurations[spriteId][seq][frame] = 1;
                    }
                    for(int layer = 0; layer < layers; ++layer) {
                        // bit 0x40: layers carry an extra flip byte
                        if((animInfo[spriteId][seq][1] & 0x40) == 64) {
                            frameData[spriteId][seq][frame][layer] = new byte[4];
                            for(int i = 0; i < 4; ++i)
                                frameData[spriteId][seq][frame][layer][i] = data[pos++];
                        } else {
                            frameData[spriteId][seq][frame][layer] = new byte[3];
                            for(int i = 0; i < 3; ++i)
                                frameData[spriteId][seq][frame][layer][i] = data[pos++];
                        }
                    }
                }
            }
            int atlasLength = data[pos++]&0xFF;
            atlasRects[spriteId] = new byte[atlasLength][6];
            for(int frame = 0; frame < atlasLength; ++frame)
                for(int tile = 0; tile < 6; ++tile)
                    atlasRects[spriteId][frame][tile] = data[pos++];
        } catch (Exception e) {
        }
    }

    /**
     * Sets the state and both direction fields, then runs one movement step at once. The position
     * and animation therefore match the new state before the next update, and stateTicks and
     * stepSpeed also change.
     */
    public final void setState(int state, int facing) {
        playerState = state;
        LevelManager.facing = facing;
        moveDir = facing;
        updateMovement();
    }

    // ids from 100 are direction dependent and resolve to a left/right pair
    private static void mapAnimation(int animId) {
        // Ids below 100 pass through unchanged; the ids listed here pick the even sequence when
        // facing is 2 and the odd one otherwise.
        switch(animId) {
            case 100:
                animId = facing == 2 ? 26 : 27;
                break;
            case 101:
                animId = facing == 2 ? 30 : 31;
                break;
            case 102:
                animId = facing == 2 ? 2 : 3;
                break;
            case 103:
                animId = facing == 2 ? 36 : 37;
                break;
            case 104:
                animId = facing == 2 ? 0 : 1;
                break;
            case 105:
                animId = facing == 2 ? 16 : 17;
                break;
            case 106:
                animId = facing == 2 ? 18 : 19;
                break;
            case 107:
                animId = facing == 2 ? 20 : 21;
                break;
            case 108:
                animId = facing == 2 ? 22 : 23;
                break;
            case 109:
                animId = facing == 2 ? 24 : 25;
                break;
            case 110:
                animId = facing == 2 ? 14 : 15;
                break;
            case 111:
                animId = facing == 2 ? 40 : 41;
                break;
            case 112:
                animId = facing == 2 ? 38: 39;
                break;
            case 113:
                animId = facing == 2 ? 44 : 45;
                break;
            case 114:
                animId = facing == 2 ? 8 : 9;
                break;
            case 115:
                animId = facing == 2 ? 6 : 7;
                break;
            case 116:
                animId = facing == 2 ? 32 : 33;
                break;
            case 117:
                animId = facing == 2 ? 34 : 35;
                break;
            case 118:
                animId = facing == 2 ? 42 : 43;
                break;
            case 119:
                animId = facing == 2 ? 4 : 5;
                break;
            default:
                break;
        }
        // The cursor restarts only when the sequence changes, so calling this every update with
        // the same id keeps the animation running.
        if (animId != animState) {
            animFrame = 0;
            animTick = 0;
        }
        animState = animId;
    }

    /**
     * The next update copies this position into lastPlayerX and lastPlayerY before moving, so a
     * jump placed here is not swept as motion.
     */
    public static void setPosition (int playerX, int playerY) {
        LevelManager.playerX = playerX;
        LevelManager.playerY = playerY;
    }

    /**
     * Turns an input or internal action code into a player state. Action 0 waits through
     * delayCounter and then maps moving states to their resting ones; the current state may refuse
     * or rewrite the action; solid rectangles can refuse dashes 20..23; the action button resolves
     * this update's contacts; and any other different action becomes the new state with its
     * animation restarted.
     */
    public final void applyAction(int action) {
        int nextDelayCounter = -1;
        boolean canTransition = true;
        int newAction;
        // Starting from -1, the first idle call sets delayCounter to 1, stores 0 and returns. The
        // second sees 0, maps the state (for example 6 to 5) and resets the counter to -1. Any
        // non-idle action also resets it, so only two idle calls in a row stop a move.
        if (action == 0) {
            if (delayCounter == -1) delayCounter = 1;
            if (delayCounter == 0) {
                newAction = action;
                // States not listed keep action 0, and the method returns after resetting the
                // counter.
                switch(playerState) {
                    case 1:
                    case 40:
                    case 41:
                        newAction = 1;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        newAction = 5;
                        break;
                    case 8:
                    case 9:
                        newAction = 11;
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        newAction = 30;
                        break;
                    case 50:
                    case 51:
                        newAction = 48;
                        break;
                    case 52:
                    case 53:
                        newAction = 54;
                        break;
                    default:
                        break;
                }
                action = newAction;
            } else {
                nextDelayCounter = delayCounter-1;
            }
        }
        delayCounter = nextDelayCounter;
        if (action == 0) return;
        // The current state can refuse the action by clearing canTransition, or turn it into a
        // held direction.
        switch (playerState) {
            case 4:
                // While the player rises in state 4, only action 20 is accepted.
                canTransition = action == 20;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                // While something is held in these states, dashes and actions 12, 44, 46, 57, 58
                // and 61 are refused.
                canTransition = grabbedIndex == -1 || !(action == 61 || action == 57 || action == 58 || action == 20 || action == 12 || action == 44 || action == 46 || (action >= 20 && action <= 23));
                break;
            case 10:
                // State 10 accepts nothing until it settles into state 1.
                canTransition = false;
                break;
            case 20:
            case 21:
                // During a vertical dash, actions 5, 6, 7 and 10 end it. 33 and 34 hold a sideways
                // slide, restarting its speed at 1 when the direction changes, and 30 releases a
                // held slide into a coast at the current speed.
                if ((playerState == 20 && action == 7) || (playerState == 20 && action == 6) || (playerState == 21 && action == 6) || (playerState == 21 && action == 7) || action == 10 || action == 5) {
                    moveDir = facing;
                    canTransition = true;
                    pendingAction = -1;
                } else {
                    canTransition = false;
                    if((action == 33) || (action == 34)) {
                        if (pendingAction != action) {
                            stepSpeed = 1;
                            queuedAction = -1;
                            stepCounter = 0;
                        }
                        pendingAction = action;
                    } else if(pendingAction != -1 && action == 30) {
                        queuedAction = pendingAction;
                        pendingAction = -1;
                        stepCounter = stepSpeed;
                    }
                }
                break;
            case 22:
            case 23:
                // This mirrors the vertical dash for horizontal dashes: 8 and 9 become 5, and 31
                // or 32 hold a vertical slide.
                if ((playerState == 22 && action == 9) || (playerState == 22 && action == 8) || (playerState == 23 && action == 8) || (playerState == 23 && action == 9) || action == 10 || action == 5) {
                    if (action == 8 || action == 9) {
                        action = 5;
                    }
                    canTransition = true;
                    pendingAction = -1;
                } else {
                    canTransition = false;
                    if((action == 31) || (action == 32)) {
                        if(pendingAction != action) {
                            stepSpeed = 1;
                            queuedAction = -1;
                            stepCounter = 0;
                        }
                        pendingAction = action;
                    } else if(pendingAction != -1 && action == 30) {
                        queuedAction = pendingAction;
                        pendingAction = -1;
                        stepCounter = stepSpeed;
                    }
                }
                break;
            case 40:
                // If the turn is opposite to the current facing, the player faces left and returns
                // to state 1, and the action is dropped.
                if(facing == 3) {
                    facing = 2;
                    canTransition = false;
                    playerState = 1;
                }
                break;
            case 41:
                if(facing == 2) {
                    facing = 3;
                    canTransition = false;
                    playerState = 1;
                }
                break;
            case 48:
                // In state 48, action 49 is held for updateObjects to slow the held object. Moves
                // 50..53 need a held object with hitFlag set.
                if(action == 49) {
                    canTransition = false;
                    pendingAction = 49;
                } else if((action >= 50) && (action <= 53)) {
                    if(grabbedIndex == -1 || !hitFlag) {
                        canTransition = false;
                    }
                }
                break;
            case 55:
                if(action == 49) {
                    canTransition = false;
                    pendingAction = 49;
                }
                break;
            default:
                break;
        }
        if(action == 20 || action == 21) {
            // A dash first tests the box it would enter: 60 px up or down for 20 and 21, 15 px
            // sideways for 22 and 23. For example, dashing up from y 500 tests y 380..440, and any
            // solid rectangle there cancels the dash.
            int adjustment = action == 20 ? -60 : 60;
            int[] blockingRects = findSolidRects(playerX-7, playerY-60+adjustment, playerX+7, playerY+adjustment);
            if(blockingRects[0] != -1 || blockingRects[1] != -1) {
                canTransition = false;
            }
        } else if(action == 22 || action == 23) {
            int adjustment = action == 22 ? -15 : 15;
            int[] blockingRects = findSolidRects(playerX-7+adjustment, playerY-60+2, playerX+7+adjustment, playerY-2);
            if(blockingRects[0] != -1 || blockingRects[1] != -1) {
                canTransition = false;
            }
        }
        // In world 4, past x 1540, the action becomes 22 after the vetoes above but before the
        // canTransition test.
        if (currentWorld == 4 && playerX > 1540) action = 22;
        if (!canTransition) return;
        // Dashes from rest or moving states become the wind-up states 59, 61, 57 and 58;
        // updateAttack turns these back into dashes when their animation ends.
        switch(action) {
            case 20:
               if (playerState == 1 || playerState == 2 || playerState == 47) action = 59;
               break;
            case 21:
                if (playerState == 5 || playerState == 8 || playerState == 9 || playerState == 11 || playerState == 6 || playerState == 7 || playerState == 1) action = 61;
                break;
            case 22:
                if (playerState == 5 || playerState == 8 || playerState == 11) action = 57;
                break;
            case 23:
                if (playerState == 5 || playerState == 9 || playerState == 11) action = 58;
                break;
            case 12:
            case 42:
                // The action button uses this update's contacts in order: a stomp, spike or pounce
                // grab, then a switch, a pair not yet active, a boss ram (action 12 only), and a
                // pickup. Each handled case returns without the generic state change.
                if(stompTouched || spikeTouched || pounceTouched) {
                    selectTarget(targetIndex);
                    if(stompTouched) {
                        grabOffset = 28;
                        grabType = 5;
                        playerState = 4;
                        objectStates[grabbedIndex][5] = 0;
                    } else if(spikeTouched) {
                        grabOffset = 35;
                        grabType = 7;
                        playerState = 4;
                    } else if(pounceTouched && playerX > 5) {
                        grabOffset = 96;
                        grabType = 8;
                        playerState = 48;
                        hitFlag = true;
                    }
                    return;
                } else if(switchTouched) {
                    AppController.clearPending();
                    playerState = 1;
                    setObjectState(targetIndex, (byte)4);
                    // A switch also ends every object it links to.
                    for(int i = 0; i < objectLinks[currentLevel][targetIndex].length; ++i)
                        setObjectState(objectLinks[currentLevel][targetIndex][i], (byte)4);
                    return;
                } else if(pairIndex != -1 && !pairActive) {
                    // From state 42 the player returns to state 1, and from any other state to
                    // state 5.
                    playerState = playerState == 42 ? 1 : 5;
                    triggerLink();
                    return;
                } else if(bossActive && action == 12) {
                    playerState = 48;
                    ramming = true;
                    riseTimer = 0;
                    return;
                } else if(pickupTouched) {
                    setObjectState(targetIndex, (byte)3);
                    return;
                }
                break;
            default:
                break;
        }
        // Leaving a moving state (6..9 or 50..53) turns it into a coast: queuedAction keeps the
        // direction and stepCounter the speed, while stepSpeed restarts at 1.
        if(action != playerState) {
            if(((playerState >= 6) && (playerState <= 9)) || ((playerState >= 50) && (playerState <= 53))) {
                queuedAction = playerState;
                stepCounter = stepSpeed;
                stepSpeed = 1;
            }
            stateTicks = 0;
            playerState = action;
            animTick = 0;
            animFrame = 0;
        }
   }

    /**
     * Marks the object as held and switches it to its state 2 sprite pair from record bytes 18 and
     * 19, with its animation restarted. Callers set grabType and grabOffset afterwards.
     */
    private static void selectTarget(int index) {
        AppController.clearPending();
        grabbedIndex = index;
        hitFlag = false;
        objectStates[grabbedIndex][9] = objectData[currentLevel][grabbedIndex][18] & 0xFF;
        objectStates[grabbedIndex][10] = objectData[currentLevel][grabbedIndex][19] & 0xFF;
        objectStates[grabbedIndex][6] = 0;
        objectStates[grabbedIndex][7] = 0;
    }

    /**
     * One player step: it adjusts stepSpeed, applies the state's motion and animation, then the
     * held slide and the coast, and counts stateTicks.
     */
    private void updateMovement() {
        // Held moves speed up by one per update, so five held updates take the speed from 1 to 6.
        // Otherwise the speed decays by one down to 1. Entering the danger zone at speed 12 clamps
        // it to 6 at once.
        if(((playerState >= 6) && (playerState <= 9)) || ((playerState >= 50) && (playerState <= 53)) || (pendingAction >= 31 && pendingAction <= 34)) {
            int maxSpeed = dangerZone ? 6 : 15;
            stepSpeed = stepSpeed < maxSpeed ? stepSpeed + 1 : maxSpeed;
        } else if(stepSpeed > 1) {
            stepSpeed--;
        }
        switch (playerState) {
            case 1:
                mapAnimation(102);
                // Idle state 1 becomes state 2 once more than 30 updates have passed.
                if(stateTicks > 30) playerState = 2;
                break;
            case 2:
                mapAnimation(114);
                break;
            case 4:
                moveDir = -1;
                mapAnimation(100);
                // The player rises 3 px on ticks 0 and 1 and 1 px on ticks 2 and 3, 8 px in all,
                // then switches to state 5.
                if(stateTicks < 2) {
                    playerY -= 3;
                } else if(stateTicks < 4) {
                    playerY--;
                } else if(stateTicks >= 4) {
                    playerState = 5;
                }
                break;
            case 5:
                mapAnimation(100);
                break;
            case 6:
                mapAnimation(117);
                moveDir = 0;
                playerY -= stepSpeed;
                break;
            case 7:
                mapAnimation(116);
                moveDir = 1;
                playerY += stepSpeed;
                break;
            case 8:
                facing = moveDir = 2;
                mapAnimation(28);
                playerX -= stepSpeed;
                break;
            case 9:
                facing = moveDir = 3;
                mapAnimation(29);
                playerX += stepSpeed;
                break;
            case 10:
                moveDir = -1;
                mapAnimation(100);
                // The player sinks 3 + 3 + 1 = 7 px over ticks 0..2, then settles in state 1 and
                // drops any held object at its position, at a height set by its type.
                if(stateTicks < 2) {
                    playerY += 3;
                } else if(stateTicks < 3) {
                    playerY++;
                } else if(stateTicks >= 3) {
                    playerState = 1;
                    if (grabbedIndex != -1) {
                        objectStates[grabbedIndex][0] = playerX;
                        if (grabType == 8) objectStates[grabbedIndex][1] = playerY-35;
                        else if (grabType == 1) objectStates[grabbedIndex][1] = playerY-12;
                        else if (grabType == 5) objectStates[grabbedIndex][1] = playerY-5;
                        else objectStates[grabbedIndex][1] = playerY+4;
                        releaseGrab();
                    }
                }
                // grabOffset shrinks each update of state 10 for types 1 and 8, lowering the drawn
                // object.
                if (grabbedIndex != -1) {
                    if (grabType == 1) grabOffset -= 16;
                    else if (grabType == 8) grabOffset -= 6;
                }
                break;
            case 11:
                mapAnimation(101);
                break;
            case 12:
                mapAnimation(103);
                break;
            case 20:
                moveDir = 0;
                mapAnimation(12);
                playerY -= dangerZone ? 15 : 24;
                break;
            case 21:
                moveDir = 1;
                mapAnimation(13);
                playerY += dangerZone ? 15 : 24;
                break;
            case 22:
                facing = moveDir = 2;
                mapAnimation(10);
                playerX -= dangerZone ? 15 : 24;
                break;
            case 23:
                facing = moveDir = 3;
                mapAnimation(11);
                playerX += dangerZone ? 15 : 24;
                break;
            case 40:
                facing = moveDir = 2;
                mapAnimation(104);
                playerX -= 9;
                break;
            case 41:
                facing = moveDir = 3;
                mapAnimation(104);
                playerX += 9;
                break;
            case 42:
                mapAnimation(105);
                break;
            case 43:
                mapAnimation(106);
                break;
            case 44:
                mapAnimation(107);
                break;
            case 45:
                mapAnimation(108);
                break;
            case 46:
                mapAnimation(109);
                break;
            case 47:
                mapAnimation(110);
                if(stateTicks > 10) playerState = 1;
                break;
            case 48:
                if (grabbedIndex != -1) {
                    if (objectStates[grabbedIndex][3] == 2 && !hitFlag) {
                        playerX = (facing == 2 ? objectStates[grabbedIndex][0]+5 : objectStates[grabbedIndex][0]-5);
                        playerY = objectStates[grabbedIndex][1]+60;
                    }
                } else if(bossActive) {
                    // During the boss ram the animation is held two frames before its end, and the
                    // player is pinned 55 px below the target.
                    if (animFrame == 0 || animFrame == animInfo[0][animState][0]) animFrame = (byte)(animInfo[0][animState][0]-2);
                    playerY = objectStates[targetIndex][1]+55;
                }
                mapAnimation(111);
                break;
            case 50:
                mapAnimation(111);
                playerY -= stepSpeed;
                break;
            case 51:
                mapAnimation(118);
                playerY += stepSpeed;
                break;
            case 52:
                facing = moveDir = 2;
                mapAnimation(112);
                playerX -= stepSpeed;
                break;
            case 53:
                facing = moveDir = 3;
                mapAnimation(112);
                playerX += stepSpeed;
                break;
            case 54:
                mapAnimation(113);
                if(stateTicks > 5) playerState = 48;
                break;
            case 55:
                if(targetIndex != -1 && objectStates[targetIndex][3] == 2 && !rideOver) {
                    // The rider is kept 130 px (114 + 16) from the type 10 object: on its right
                    // when facing 2 and on its left when facing 3.
                    playerX = (facing == 2 ? objectStates[targetIndex][0]+114+16 : objectStates[targetIndex][0]-114-16);
                }
                mapAnimation(115);
                break;
            case 56:
                mapAnimation(119);
                break;
            case 57:
                mapAnimation(46);
                break;
            case 58:
                mapAnimation(47);
                break;
            case 59:
                mapAnimation(48);
                break;
            case 61:
                mapAnimation(49);
                break;
            default:
                break;
        }
        // A held slide moves at twice stepSpeed.
        switch(pendingAction) {
            case 31:
                playerY -= stepSpeed << 1;
                break;
            case 32:
                playerY += stepSpeed << 1;
                break;
            case 33:
                playerX -= stepSpeed << 1;
                break;
            case 34:
                playerX += stepSpeed << 1;
                break;
            default:
                break;
        }
        // The counter is lowered before the move, so a coast from 5 moves 4, 3, 2 and 1 px. When
        // it reaches 0, queuedAction is cleared and that update does not move.
        if(queuedAction != -1) {
            if (stepCounter > 0) stepCounter--;
            if (stepCounter < 1) queuedAction = -1;
            switch(queuedAction) {
                case 31:
                    playerY -= stepCounter;
                    break;
                case 32:
                    playerY += stepCounter;
                    break;
                case 33:
                    playerX -= stepCounter;
                    break;
                case 34:
                    playerX += stepCounter;
                    break;
                case 6:
                case 50:
                    playerY -= stepCounter;
                    break;
                case 7:
                case 51:
                    playerY += stepCounter;
                    break;
                case 8:
                case 52:
                    playerX -= stepCounter;
                    break;
                case 9:
                case 53:
                    playerX += stepCounter;
                    break;
                default:
                    break;
            }
        }
        stateTicks++;
    }

    /**
     * Runs after all movement in update. It sets the danger zone, handles the world 2 and spike
     * grab cases, lands on platforms, checks the ground under a standing player, sweeps the box
     * from the old position to the new one against solid rectangles, and clamps to the world.
     * Several outcomes go through applyAction(5), or applyAction(10), which settles into state 1.
     */
    private void resolveCollisions() {
        int left = 0, right = 0, top = 0, bottom = 0;
        int xShift = 0;
        int halfWidth = 7;
        int bodyHeight = 60;
        int yOffset = 0;
        // Box size per state: the default is 14 x 60, vertical dashes 30 x 70, horizontal dashes
        // 70 x 24 raised by 20, and state 48 lowered by 5.
        switch (playerState) {
            case 20:
            case 21:
                halfWidth = 15;
                bodyHeight = 70;
                break;
            case 22:
            case 23:
                halfWidth = 35;
                bodyHeight = 24;
                yOffset = 20;
                break;
            case 48:
                yOffset = -5;
                break;
            default:
                break;
        }
        // The test uses mid-height: with worldHeight 1000 and riseOffset 200 the surface is at
        // 800, so playerY 840 with a 60 px body gives 810, which is in danger.
        boolean inDanger = ((playerY - (bodyHeight>>1) > worldHeight-riseOffset) && riseOffset > 0) || regionIndex != -1;
        if (inDanger) {
            // Entering spawns a splash at the surface and quarters both speeds; leaving spawns one
            // at the last region's surface or at the rising level.
            if (!dangerZone) {
                if (regionIndex != -1) spawnEffect(8, 0, playerX, objectStates[regionIndex][1]+objectStates[regionIndex][8]+2);
                else spawnEffect(8, 0, playerX, worldHeight-riseOffset+2);
                stepSpeed >>= 2;
                stepCounter >>= 2;
            }
            dangerZone = true;
        } else if (dangerZone) {
            if (lastRegion != -1) {
                spawnEffect(8, 0, playerX, objectStates[lastRegion][1]+objectStates[lastRegion][8]+2);
                lastRegion = -1;
            } else spawnEffect(8, 0, playerX, worldHeight-riseOffset+2);
            dangerZone = false;
        } else {
            dangerZone = false;
        }
        if(grabbedIndex != -1) {
            if(currentWorld == 2) {
                // In world 2, past x 1360 and within 15 px of the surface, the held object is
                // dropped there and ended, and the player goes back to the position at the start
                // of the update.
                if(playerX > 1360 && Math.abs(playerY - (worldHeight - riseOffset)) < 15) {
                    objectStates[grabbedIndex][0] = playerX;
                    objectStates[grabbedIndex][1] = worldHeight-riseOffset;
                    setObjectState(grabbedIndex, (byte)4);
                    grabbedIndex = -1;
                    playerX = lastPlayerX;
                    playerY = lastPlayerY;
                }
                // In world 2, a held object costs 7 from the current slot value on its first
                // contact with a type 2 object; column 11 marks it as already charged.
                if(findNearbyEnemy() != -1 && grabbedIndex != -1 && objectStates[grabbedIndex][11] == 0) {
                    objectStates[grabbedIndex][11] = 1;
                    AppController.slotValues[AppController.slotIndex] -= 7;
                    SuperMIDlet.controller.addBubble("-7", playerX - cameraX, playerY - cameraY);
                }
            } else if(grabType == 7 && playerY < 600) {
                // A held type 7 bursts and ends once the player is above y 600.
                spawnBurst(playerX, playerY - grabOffset, true);
                setObjectState(grabbedIndex, (byte)4);
            }
        }
        // In world 2, outside cutscenes, a move down onto the rising surface past x 1345 is
        // refused and the player restarts in state 5.
        if(currentWorld == 2 && !AppController.cutsceneActive && playerY > lastPlayerY && canMove && playerX > 1345
                && Math.abs(playerY - (worldHeight - riseOffset)) < 15) {
            playerX = lastPlayerX;
            playerY = lastPlayerY;
            applyAction(5);
        }
        // Falling or moving with empty hands, or dashing left in world 4, lands on a platform
        // within reach: the feet snap 8 px above its top, speeds reset, and a held type 1 still
        // falling ends there with a shake.
        if(((playerState >= 6 && playerState <= 9) || playerState == 5) && grabbedIndex == -1
                || (playerState == 22 && currentWorld == 4)) {
            int platformOffset = 0;
            if(playerState == 22) platformOffset = -10;
            int platformIndex;
            if((platformIndex = findPlatform(playerX, playerY + platformOffset, currentWorld == 4)) != -1) {
                playerY = platformRects[currentWorld][platformIndex][1];
                playerY -= 8;
                stepSpeed = 0;
                stepCounter = 0;
                if((grabbedIndex != -1) && (grabType == 1) && !hitFlag) {
                    setObjectState(grabbedIndex, (byte)3);
                    objectStates[grabbedIndex][1] = platformRects[currentWorld][platformIndex][1]-1;
                    grabbedIndex = -1;
                    AppController.shakeTimer = 5;
                    SuperMIDlet.controller.playTrack(9, false);
                }
                applyAction(10);
            }
        }
        // ground check while standing or turning
        if(playerState == 1 || playerState == 40 || playerState == 41) {
            if (playerState == 40) xShift = -15;
            if (playerState == 41) xShift = 15;
            // Tests the box under the player, or 15 px ahead while turning, and ignores rectangles
            // listed in disabledBlocks. With nothing solid there and no platform within 8 px of
            // the feet, the player starts state 5.
            int[] blockingRects = findSolidRects(playerX-7+xShift, playerY-60, playerX+7+xShift, playerY+5);
            if (disabledBlocks != null) {
                for(int i = 0; i < 2; ++i) {
                    for(int j = 0; j < disabledBlocks.length; ++j) {
                        if(disabledBlocks[j] == blockingRects[i] && disabledBlocks[j] != -1) blockingRects[i] = -1;
                    }
                }
            }
            int groundY;
            if(blockingRects[0] == -1 && blockingRects[1] == -1) {
                groundY = findPlatform(playerX, playerY, false);
            } else {
                groundY = 0;
            }
            if(groundY == -1) applyAction(5);
        }
        // The sweep box is the union of the old and new boxes, so a fast move cannot skip a thin
        // rectangle; for example x 100 to 130 with halfWidth 7 covers 93..137.
        if(playerX <= lastPlayerX) {
            left = playerX-halfWidth;
            right = lastPlayerX+halfWidth;
        } else if(playerX > lastPlayerX) {
            left = lastPlayerX-halfWidth;
            right = playerX+halfWidth;
        }
        if(playerY <= lastPlayerY) {
            top = playerY-yOffset-bodyHeight;
            bottom = lastPlayerY-yOffset;
        } else if(playerY > lastPlayerY) {
            top = lastPlayerY-yOffset-bodyHeight;
            bottom = playerY-yOffset;
        }
        // Only the first two rectangles found are handled, and top - 1 and bottom - 1 shift the
        // box up one pixel.
        int[] collisionRects = findSolidRects(left, top-1, right, bottom-1);
        for(int i = 0; i < 2; ++i) {
            if(collisionRects[i] != -1) {
                if(disabledBlocks != null) {
                    for(int j = 0; j < disabledBlocks.length; ++j) {
                        // Touching a disabled rectangle ends collision handling for this update,
                        // including the bounds clamp below.
                        if(disabledBlocks[j] == collisionRects[i]) return;
                    }
                }
                // Landing: moving down onto a top edge at or below the old feet, outside
                // horizontal dashes, puts the feet one pixel above it. When a side of the box lies
                // within 15 px of the rectangle's edge, the player is pushed off that corner and
                // keeps moving instead of stopping.
                if(playerY > lastPlayerY && (solidRects[currentWorld][collisionRects[i]][1] >= lastPlayerY && playerState != 22) && playerState != 23) {
                    playerY = solidRects[currentWorld][collisionRects[i]][1]-1;
                    if(Math.abs(left - solidRects[currentWorld][collisionRects[i]][2]) < 15) {
                        playerX += Math.abs(left - solidRects[currentWorld][collisionRects[i]][2]) + 1;
                        continue;
                    } else if(Math.abs(right - solidRects[currentWorld][collisionRects[i]][0]) < 15) {
                        playerX -= Math.abs(right - solidRects[currentWorld][collisionRects[i]][0]) + 1;
                        continue;
                    }
                    stepSpeed = 0;
                    stepCounter = 0;
                    if((grabbedIndex != -1) && (grabType == 1) && !hitFlag) {
                        setObjectState(grabbedIndex, (byte)3);
                        objectStates[grabbedIndex][1] = solidRects[currentWorld][collisionRects[i]][1]-1;
                        grabbedIndex = -1;
                        AppController.shakeTimer = 5;
                        SuperMIDlet.controller.playTrack(9, false);
                    }
                    applyAction(10);
                } else if(playerX < lastPlayerX && (solidRects[currentWorld][collisionRects[i]][2] < lastPlayerX)) {
                    playerX = solidRects[currentWorld][collisionRects[i]][2]+halfWidth+1;
                    if(playerState == 40) continue;
                    if(Math.abs(top - solidRects[currentWorld][collisionRects[i]][3]) < 15) {
                        playerY += Math.abs(top - solidRects[currentWorld][collisionRects[i]][3]) + 1;
                        continue;
                    } else if(Math.abs(bottom - solidRects[currentWorld][collisionRects[i]][1]) < 15) {
                        playerY -= Math.abs(bottom - solidRects[currentWorld][collisionRects[i]][1]) + 1;
                        continue;
                    }
                    if(playerState != 22) continue;
                    applyAction(5);
                } else if(playerX > lastPlayerX && (solidRects[currentWorld][collisionRects[i]][0] > lastPlayerX)) {
                    playerX = solidRects[currentWorld][collisionRects[i]][0]-halfWidth-1;
                    if(playerState == 41) continue;
                    if(Math.abs(top - solidRects[currentWorld][collisionRects[i]][3]) < 15) {
                        playerY += Math.abs(top - solidRects[currentWorld][collisionRects[i]][3]) + 1;
                        continue;
                    } else if(Math.abs(bottom - solidRects[currentWorld][collisionRects[i]][1]) < 15) {
                        playerY -= Math.abs(bottom - solidRects[currentWorld][collisionRects[i]][1]) + 1;
                        continue;
                    }
                    if(playerState != 23) continue;
                    applyAction(5);
                } else if(playerY < lastPlayerY && (solidRects[currentWorld][collisionRects[i]][3] < lastPlayerY)) {
                    playerY = solidRects[currentWorld][collisionRects[i]][3]+yOffset+bodyHeight+1;
                    if(Math.abs(left - solidRects[currentWorld][collisionRects[i]][2]) < 15) {
                        playerX += Math.abs(left - solidRects[currentWorld][collisionRects[i]][2]) + 1;
                        continue;
                    } else if(Math.abs(right - solidRects[currentWorld][collisionRects[i]][0]) < 15) {
                        playerX -= Math.abs(right - solidRects[currentWorld][collisionRects[i]][0]) + 1;
                        continue;
                    }
                    if(playerState != 20) continue;
                    applyAction(5);
                } else if(playerY > lastPlayerY && solidRects[currentWorld][collisionRects[i]][1] > lastPlayerY-yOffset) {
                    playerY = solidRects[currentWorld][collisionRects[i]][1]+yOffset-1;
                    if(Math.abs(left - solidRects[currentWorld][collisionRects[i]][2]) < 15) {
                        playerX += Math.abs(left - solidRects[currentWorld][collisionRects[i]][2]) + 1;
                        continue;
                    } else if(Math.abs(right - solidRects[currentWorld][collisionRects[i]][0]) < 15) {
                        playerX -= Math.abs(right - solidRects[currentWorld][collisionRects[i]][0]) + 1;
                        continue;
                    }
                    if(playerState != 21) continue;
                    applyAction(5);
                } else {
                    // No edge was crossed, so the player shifts by slideOffset from the sweep call
                    // to leave the overlap; a down dash then settles through state 10.
                    playerY += slideOffset;
                    if(playerState != 21) continue;
                    applyAction(10);
                }
            }
        }
        // World bounds: y at least 60, x at least 15 from each side, y at most worldHeight. Only
        // one bound is handled per update, in this order, and only a dash toward that bound ends.
        if(playerY < 60) {
            stepSpeed = 0;
            stepCounter = 0;
            playerY = 60;
            if(playerState != 20) return;
        } else if(playerX < 15) {
            stepSpeed = 0;
            stepCounter = 0;
            playerX = 15;
            if(playerState != 22) return;
        } else if(playerX > worldWidth-15) {
            stepSpeed = 0;
            stepCounter = 0;
            playerX = worldWidth-15;
            if(playerState != 23) return;
        } else {
            if(playerY <= worldHeight) return;
            stepSpeed = 0;
            stepCounter = 0;
            playerY = worldHeight;
            if(playerState != 21) return;
        }
        applyAction(5);
    }

    public final void update(boolean inCutscene, boolean cameraFollows, boolean autoScroll) {
        // Saved before any step moves the player, so resolveCollisions can sweep from here and
        // restore it.
        lastPlayerX = playerX;
        lastPlayerY = playerY;
        // In a cutscene, animation, objects and movement need cameraFollows. Each step has its
        // own try, so one failing does not skip the rest.
        if(!inCutscene || cameraFollows) {
            try {
                tickAnimation();
            } catch (Exception ex) {
            }
            try {
                updateObjects();
            } catch (Exception ex) {
            }
            try {
                updateMovement();
            } catch (Exception ex) {
            }
        }
        try {
            checkInteractions();
        } catch (Exception ex) {
        }
        // The rising level stops during bossPhase.
        if (!bossPhase) updateRise();
        advanceCamera(inCutscene, autoScroll);
        updateParticles();
        // Attack checks run after movement: states 45 and 46 aim the beam, 43 and 44 run the
        // ranged hit, and 12 and 42 the close hit.
        if(playerState == 46 || playerState == 45) {
            updateTargeting();
        } else if (playerState == 44 || playerState == 43) {
            tryAttack();
        } else if (playerState == 12 || playerState == 42) {
            attackNearby();
        }
        try {
            resolveCollisions();
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the rising level: it tiles hudImages[1] from the surface down to the bottom of the
     * screen, shifting one pixel left on alternate pairs of frames, then draws a row of surface
     * frames. In world 2 it also draws a bobbing sequence at x 1345 and, during the ram, the power
     * bar.
     */
    public final void paintBackground(Graphics g) {
        if (riseOffset > 0) {
            try {
                int offset = 0;
                int stepX = hudImages[1].getWidth();
                int stepY = hudImages[1].getHeight();
                // Screen y of the surface; for example worldHeight 1000, riseOffset 200 and
                // cameraY 700 give 100.
                int clipY = worldHeight-riseOffset-cameraY;
                if ((AppController.frameCounter & 2) == 2) offset = -1;
                if (riseOffset > 0 && clipY < viewHeight) {
                    int minY = clipY < 0 ? 0 : clipY;
                    GameScreen.resetClip(g);
                    for(int mX = 0; mX < viewWidth; mX+=stepX) {
                        for(int mY = minY; mY < viewHeight; mY+=stepY) {
                            g.drawImage(hudImages[1], mX+offset, mY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if (currentWorld == 2 && canMove && cameraX+viewWidth > 1345 && !bossPhase) {
                    // (frameCount % 8) >> 2 moves it by one pixel every four frames.
                    paintAnimation(g, 1, 3, 1345-cameraX, clipY+((frameCount % 8) >> 2));
                }
                // Surface frames are 39 px apart and drawn only while the surface is on screen.
                if (clipY > 0 && clipY < viewHeight) {
                    for(int mX = 0; mX < viewWidth; mX+=39) {
                        drawFrame(g, 8, 6, mX, clipY-2, frameCount % 3);
                    }
                }
                if (currentWorld == 2 && bossActive && !bossPhase && playerState == 48) {
                    paintPowerBar(g, 5, viewHeight>>1);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Draws a type 19 region like the rising level, but clipped to its visible part in world
     * coordinates. The surface frames along its top are skipped when it is under 5 px tall or its
     * top is above the view. The last frame is placed flush with its right edge.
     */
    private void paintRegion(Graphics g, int rX1, int rY1, int rX2, int rY2) {
        try {
            int offset = 0;
            int stepX = hudImages[1].getWidth();
            int stepY = hudImages[1].getHeight();
            boolean paintArrows = true;
            if (rY2-rY1 < 5 || rY1-cameraY < 0) paintArrows = false;
            // Regions wholly outside the view are skipped; the rest are clipped to the view.
            if (rX2 < cameraX || rY2 < cameraY || rX1 > cameraX+viewWidth || rY1 > cameraY+viewHeight) return;
            int minX = rX1; int minY = rY1;
            int maxX = rX2; int maxY = rY2;
            if (minX < cameraX) minX = cameraX;
            if (minY < cameraY) minY = cameraY;
            if (maxX > cameraX+viewWidth) maxX = cameraX+viewWidth;
            if (maxY > cameraY+viewHeight) maxY = cameraY+viewHeight;
            if ((AppController.frameCounter & 2) == 2) offset = -1;
            GameScreen.resetClip(g);
            SuperMIDlet.controller.clipTo(g, minX-cameraX, minY-cameraY, maxX-minX, maxY-minY);
            for(int mX = minX; mX < maxX; mX+=stepX) {
                for(int mY = minY; mY < maxY; mY+=stepY) {
                    g.drawImage(hudImages[1], mX+offset-cameraX, mY-cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (paintArrows) {
                for(int mX = rX1; mX < rX2-39; mX+=39) {
                    drawFrame(g, 8, 6, mX-cameraX, rY1-cameraY-2, frameCount % 3);
                }
                drawFrame(g, 8, 6, rX2-39-cameraX, rY1-cameraY-2, frameCount % 3);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the eight particles in world 4 or when opt is set, skipping any whose frame box from
     * objectSets lies outside the view.
     */
    public final void paintParticles(Graphics g, boolean opt) {
        if(currentWorld == 4 || opt) {
            try {
                for(int i = 0; i < 8; ++i) {
                    int particleX = particles[i][0];
                    int particleY = particles[i][1];
                    int frameWidth = AppController.objectSets[8][particles[i][2]][2]&0xFF, frameHeight = AppController.objectSets[8][particles[i][2]][3]&0xFF;
                    int rectLeft = particleX-(frameWidth>>1), rectRight = particleX+(frameWidth>>1);
                    int rectTop = particleY-(frameHeight>>1), rectBottom = particleY+(frameHeight>>1);
                    if(rectRight < cameraX || rectLeft > cameraX+viewWidth || rectBottom < cameraY || rectTop > cameraY+viewHeight) {
                        continue;
                    }
                    int screenX = particleX-cameraX, screenY = particleY-cameraY;
                    drawFrame(g, 8, particles[i][2], screenX, screenY, 0);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * playerAfter ends as the last object whose layer lets the player pass in front in the current
     * state. The player is painted right after that object: above it and all earlier ones, below
     * later ones. With no such object the player is painted first, under everything.
     */
    public final void paintObjects(Graphics g) {
        int playerAfter = -1;
        if (currentLevel < objectData.length && currentLevel != -1 && objectStates != null) {
            for(int i = 0; i < objectData[currentLevel].length; ++i) {
                if (!isPlayerAbove(objectData[currentLevel][i][0], playerState)) continue;
                playerAfter = i;
            }
            try {
                if (playerAfter == -1) paintPlayer(g);
                for(int i = 0; i < objectData[currentLevel].length; ++i) {
                    int type = objectData[currentLevel][i][0]&0xFF;
                    // Objects in lifecycle 1..4 are handled, and type 19 in any lifecycle.
                    // Handling also advances their animation, so each paint call is one animation
                    // tick.
                    if ((objectStates[i][3] != 5 && objectStates[i][3] != 0) || type == 19) {
                        int layer = objectStates[i][9];
                        int seq = objectStates[i][10];
                        int frame = objectStates[i][6];
                        int width = AppController.objectSets[layer][seq][2]&0xFF;
                        int height = AppController.objectSets[layer][seq][3]&0xFF;
                        if (type == 19) {
                            // Width and height serve as half-extents for the visibility test; for
                            // type 19 they are the distances to the far corner.
                            width = objectStates[i][4]-objectStates[i][0];
                            height = objectStates[i][5]-objectStates[i][1];
                        } else if (type == 12) {
                            // Type 12, and type 11 past state 1 once column 11 is set, stop on
                            // their last frame. Others loop, and a state 3 or 4 animation whose
                            // keep flag is clear removes the object (state 5) when it finishes.
                            animateObject(i);
                        } else if (type == 11 && objectStates[i][3] > 1) {
                            if (objectStates[i][11] == 1)
                                animateObject(i);
                        } else {
                            objectStates[i][7]++;
                            if (objectStates[i][7] >= frameDurations[objectStates[i][9]][objectStates[i][10]][objectStates[i][6]]) {
                                objectStates[i][6]++;
                                objectStates[i][7] = 0;
                            }
                            if (objectStates[i][6] >= animInfo[objectStates[i][9]][objectStates[i][10]][0]) {
                                if (objectStates[i][3] == 4 && !objectFlags[i][4] || objectStates[i][3] == 3 && !objectFlags[i][3])
                                    setObjectState(i, (byte)5);
                                objectStates[i][6] = 0;
                            }
                        }
                        int left = objectStates[i][0]-width, right = objectStates[i][0]+width;
                        int top = objectStates[i][1]-height, bottom = objectStates[i][1]+height;
                        // Visible objects are drawn, except the held one, which paintPlayerSprite
                        // draws. Types 3, 6, 23 and 19, and type 7 outside subState 18, are not
                        // drawn here, and state 1 needs flag 6.
                        if (right >= cameraX && left <= cameraX+viewWidth && bottom >= cameraY && top <= cameraY+viewHeight && i != grabbedIndex) {
                            boolean hidden = false;
                            int offY = 0;
                            if (type == 3 || type == 6 || type == 23 || type == 19 || (type == 7 && AppController.subState != 18)) hidden = true;
                            // A type 5 in state 4 in world 2 bobs by one pixel.
                            if (type == 5 && objectStates[i][3] == 4 && currentWorld == 2) {
                                offY = (frameCount % 8) >> 2;
                            }
                            if (!hidden && (objectStates[i][3] != 1 || objectFlags[i][6])) {
                                drawFrame(g, layer, seq, objectStates[i][0]-cameraX, objectStates[i][1]-cameraY+offY, frame);
                            }
                        }
                        // While the player rides a type 10, two extra sequences are drawn under it
                        // and one over the player.
                        if(type == 10 && !rideOver && playerState == 55) {
                            paintAnimation(g, 1, 19, objectStates[i][0]-87-cameraX, objectStates[i][1]+54-cameraY);
                            paintAnimation(g, 1, 22, objectStates[i][0]-52-cameraX, objectStates[i][1]+54-cameraY);
                            paintAnimation(g, 4, 10, playerX-13-cameraX, playerY-cameraY);
                        }
                    }
                    // The player is drawn right after object playerAfter, whether or not that
                    // object itself was drawn.
                    if(i == playerAfter) paintPlayer(g);
                }
                // Regions are painted in a second pass, so they cover every object and the player.
                for(int i = 0; i < objectData[currentLevel].length; ++i) {
                    int type = objectData[currentLevel][i][0]&0xFF;
                    if (type == 19) {
                        paintRegion(g, objectStates[i][0], objectStates[i][1]+objectStates[i][8], objectStates[i][4], objectStates[i][5]);
                    }
                }
            } catch (Exception ex) {
            }
        } else paintPlayer(g);
    }

    /**
     * Draws the HUD over objects: progress indicators for selectable objects, prompts for the
     * current contact, carry markers for held objects, health bars after hits and the progress bar
     * for types 10 and 14.
     */
    public final void paintEnemies(Graphics g) {
        if (currentLevel >= objectData.length || currentLevel == -1) return;
        // The per-position arrow counts restart each frame.
        for(int i = 0; i < 8; ++i) cornerArrowCounts[i] = 0;
        try {
            if (objectStates != null) {
                for(int i = 0; i < objectData[currentLevel].length; ++i) {
                    int type = objectData[currentLevel][i][0]&0xFF;
                    if (objectStates[i][3] == 5 || objectStates[i][3] == 0) continue;
                    // Same selection as selectNextObject: selectable objects in state 1 or 2 get
                    // an indicator.
                    if (objectFlags[i][5] && i != grabbedIndex && (objectStates[i][3] == 1 || objectStates[i][3] == 2)
                            && (!objectFlags[i][0] || objectStates[i][3] != 1
                            || ((type == 5) && (currentWorld == 3 || currentWorld == 0))
                            || type == 8) && (type != 4)) {
                        // When the controller's selected item gets an indicator here, the
                        // selection is cleared and the controller is set to state 5, 13.
                        if(AppController.selectedItem == i) {
                            AppController.selectedItem = -1;
                            SuperMIDlet.controller.setState(5, 13);
                        }
                        // A type 10's indicator sits 114 px left of its position, the same offset
                        // used for boarding it.
                        if (type == 10) {
                            paintIndicator(g, objectStates[i][0]-114, objectStates[i][1], objectStates[i][2], i);
                        } else if (type == 13) {
                            // A type 13 shows side cells when on screen and falls back to the edge
                            // indicator otherwise; during the ram (state 48) neither is drawn.
                            if (playerState != 48 && !drawHorizontalMarker(g, objectStates[i][0]-cameraX, objectStates[i][1]-cameraY+((AppController.frameCounter & 1) == 1 ? 1 : -1))) {
                                paintIndicator(g, objectStates[i][0], objectStates[i][1], objectStates[i][2], i);
                            }
                        } else {
                            paintIndicator(g, objectStates[i][0], objectStates[i][1], objectStates[i][2], i);
                        }
                    } else if (type == 1 && !hitFlag && objectStates[i][3] < 3) {
                        // A type 1 that is not selectable gets a marker until a grab has landed.
                        paintHitMarker(g, objectStates[i][0]-cameraX, objectStates[i][1]-cameraY, true);
                    }
                    if(type == 10 && !rideOver && playerState == 55) {
                        paintHitMarker(g, playerX-cameraX, playerY-60-cameraY, true);
                    } else if (type == 13 && bossActive && !bossPhase && playerState == 48) {
                        paintHitMarker(g, playerX-cameraX+(facing == 3 ? 15 : -15), playerY-60-cameraY, true);
                    } else {
                        // Prompts over the player or the target show what the action button will
                        // do for the contact found this update.
                        if((switchTouched || ((stompTouched || pounceTouched) && grabbedIndex == -1) || bossActive && playerState < 40) && targetIndex == i
                        && objectStates[i][3] < 3) {
                            paintHitMarker(g, playerX-cameraX+5, playerY-60-cameraY, false);
                        } else if((pickupTouched || spikeTouched) && targetIndex == i && objectStates[i][3] < 3 && grabbedIndex == -1) {
                            paintHitMarker(g, objectStates[i][0]-cameraX, objectStates[i][1]-cameraY-10, false);
                        } else if(pairIndex != -1 && !pairActive && i == pairIndex && grabbedIndex == -1 && objectStates[objectLinks[currentLevel][i][0]][9] == 1) {
                            paintHitMarker(g, objectStates[i][0]-cameraX, objectStates[i][1]-cameraY, false);
                        }
                    }
                    // Markers beside the player for a held object under the listed type and world
                    // conditions.
                    if(((type == 1 && hitFlag) || (grabType == 5 && (currentWorld != 2 && currentWorld != 5 || (currentWorld == 2 && playerX > 1345)))
                    || (grabType == 8 && playerX > worldWidth-100)) && grabbedIndex == i) {
                        int offset = facing == 2 ? -30 : 30;
                        paintAnimation(g, 9, 6, playerX+offset-cameraX, playerY-60-cameraY);
                    }
                    if(type == 7 && objectStates[i][3] < 3 && grabbedIndex == i) {
                        int offset = facing == 2 ? -30 : 30;
                        paintAnimation(g, 9, 7, playerX+offset-cameraX, playerY-60-cameraY);
                    }
                    // The health bar shows for the object last hit or targeted while flashTimer
                    // runs.
                    if(flashTimer > 0 && (type == 6 || type == 12)
                    && (hitObject != -1 || targetObject != -1) && (i == hitObject || i == targetObject)) {
                        paintHealthBar(g, 24, i);
                    }
                    // The progress bar is drawn 10 px from the top and three quarters of the view
                    // wide; for type 14 it also marks type 11 objects.
                    if(type == 10 && objectStates[i][3] < 3) paintCarryBar(g, 10, viewWidth-(viewWidth>>2), i, false);
                    else if(type == 14 && objectStates[i][3] < 3) paintCarryBar(g, 10, viewWidth-(viewWidth>>2), i, true);
                }
            }
        } catch (Exception ex) {
        }
    }

    // like the generic animation step, but stops on the last frame
    private static void animateObject(int index) {
        // Uses the same cursor columns as the loop in paintObjects, but clamps to the last frame
        // instead of wrapping.
        objectStates[index][7]++;
        if (objectStates[index][7] >= frameDurations[objectStates[index][9]][objectStates[index][10]][objectStates[index][6]]) {
            objectStates[index][6]++;
            objectStates[index][7] = 0;
        }
        if (objectStates[index][6] >= animInfo[objectStates[index][9]][objectStates[index][10]][0])
            objectStates[index][6] = animInfo[objectStates[index][9]][objectStates[index][10]][0]-1;
    }

    /**
     * Draws a fill gauge for an object: on screen as a 10 x 10 cell 30 px left of it, off screen
     * as an arrow cell at the matching screen edge.
     */
    private static void paintIndicator(Graphics g, int cX, int cY, int percentage, int index) {
        // In world 2, a type 5 with zero progress shows no indicator.
        if (percentage == 0 && (currentWorld == 2)) {
            if ((objectData[currentLevel][index][0]&0xFF) == 5) return;
        }
        // Progress 0..256 maps to 0..100; for example 192 gives 75.
        percentage = (percentage*indicatorScale)>>8;
        if (percentage > indicatorScale) percentage = indicatorScale;
        int fill;
        int fillRow, backRow;
        // The gauge fills twice: below 50 row 1 grows over row 2, from 50 row 0 grows over row 1.
        // For example 75 gives fill (75 - 50) * 2 = 50, a 5 px wide cell.
        if (percentage < (indicatorScale>>1)) {
            fillRow = 1;
            backRow = 2;
            fill = percentage << 1;
        } else {
            fill = (percentage - (indicatorScale>>1)) << 1;
            fillRow = 0;
            backRow = 1;
        }
        // arrow position around the screen edge:
        // 0 1 2
        // 7   3
        // 6 5 4
        int xLeft = 0, yTop = 0;
        int m = 0;

        // The edge position follows where the object lies relative to the view, with the corners
        // tested first.
        if (cX < cameraX && cY < cameraY) m = 0;
        else if (cX > cameraX+viewWidth && cY < cameraY) m = 2;
        else if (cX > cameraX+viewWidth && cY > cameraY+viewHeight) m = 4;
        else if (cX < cameraX && cY > cameraY+viewHeight) m = 6;
        else if (cX < cameraX) m = 7;
        else if (cX > cameraX+viewWidth) m = 3;
        else if (cY > cameraY+viewHeight) m = 5;
        else if (cY < cameraY) m = 1;

        if (m == 0) {
            xLeft = 5;
            yTop = 5;
        } else if (m == 1) {
            xLeft = cX-cameraX;
            yTop = 5;
            // A top arrow past the right margin becomes the corner 2 cell.
            if (xLeft > viewWidth-30) {
                xLeft = viewWidth-30;
                m = 2;
            }
        } else if (m == 2) {
            xLeft = viewWidth-30;
            yTop = 5;
        } else if (m == 3) {
            xLeft = viewWidth-15;
            yTop = cY-cameraY-10;
            // A right-side arrow too near the top also becomes the corner 2 cell.
            if (yTop < 20) {
                xLeft = viewWidth-30;
                yTop = 5;
                m = 2;
            }
        } else if (m == 4) {
            xLeft = viewWidth-15;
            yTop = viewHeight-15;
        } else if (m == 5) {
            xLeft = cX-cameraX-10;
            yTop = viewHeight-15;
        } else if (m == 6) {
            xLeft = 5;
            yTop = viewHeight-15;
        } else if (m == 7) {
            xLeft = 5;
            yTop = cY-cameraY-10;
        }

        // corner arrows are stacked side by side
        if (m % 2 == 0) cornerArrowCounts[m]++;
        // Only corners keep counts, so edge arrows keep 0 and do not move. Each earlier arrow at
        // the same corner moves this one 4 px, rightward on the left side and leftward on the
        // right.
        if (m < 2 || m > 4) xLeft = xLeft+(cornerArrowCounts[m]<<2);
        else xLeft = xLeft-(cornerArrowCounts[m]<<2);

        // While subState is 13, the pickup object's indicator is skipped on even frames, which
        // makes it blink.
        if (AppController.subState == 13) {
            if (AppController.frameCounter%2 == 0) {
                if (index == AppController.pickupIndex) return;
            }
        }

        int clipWidth = 10, clipHeight = 10;
        int offX = 0, offY = 0;

        // Side and corner cells fill by width and top and bottom cells by height; the bottom and
        // right-side cells fill from the far side.
        if(m == 7 || m == 3 || m == 0 || m == 2 || m == 4 || m == 6) {
            clipWidth = (fill*10)/indicatorScale;
        }
        if (m == 1 || m == 5) {
            clipHeight = (fill*10)/indicatorScale;
        }

        if (m == 5) offY = 10-clipHeight;
        if (m == 3 || m == 2 || m == 4) offX = 10-clipWidth;

        // On screen, the sheet is placed 30 px left of the clip, so the cell comes from the fourth
        // column. Off screen, column m holds the arrow for position m. Rows 0..2 hold the fill
        // shades.
        if(cX >= cameraX && cY >= cameraY && cX <= cameraX+GameScreen.width && cY <= cameraY+GameScreen.height) {
            SuperMIDlet.controller.clipTo(g, cX-30-cameraX, cY-cameraY, 10, 10);
            g.drawImage(hudImages[0], cX-30-30-cameraX, cY-cameraY-(backRow*10), Graphics.TOP | Graphics.LEFT);
            SuperMIDlet.controller.clipTo(g, cX-30-cameraX+offX, cY-cameraY+offY, clipWidth, clipHeight);
            g.drawImage(hudImages[0], cX-30-30-cameraX, cY-cameraY-(fillRow*10), Graphics.TOP | Graphics.LEFT);
        } else {
            SuperMIDlet.controller.clipTo(g, xLeft, yTop, 10, 10);
            g.drawImage(hudImages[0], xLeft-(m*10), yTop-(backRow*10), Graphics.TOP | Graphics.LEFT);
            SuperMIDlet.controller.clipTo(g, xLeft+offX, yTop+offY, clipWidth, clipHeight);
            g.drawImage(hudImages[0], xLeft-(m*10), yTop-(fillRow*10), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws row 2 cells at x + 30 and x - 30 when y and that x are inside the view, and returns
     * whether either was drawn.
     */
    private static boolean drawHorizontalMarker(Graphics graphics, int x, int y) {
        int west = x+30, east = x-30;
        boolean found = false;
        if (y > 0 && y < viewHeight) {
            if (west > 0 && west < viewWidth) {
                SuperMIDlet.controller.clipTo(graphics, west, y, 10, 10);
                graphics.drawImage(hudImages[0], west, y-(10*2), Graphics.TOP | Graphics.LEFT);
                found = true;
            }
            if (east > 0 && east < viewWidth) {
                SuperMIDlet.controller.clipTo(graphics, east, y, 10, 10);
                graphics.drawImage(hudImages[0], east-(10*2), y-(10*2), Graphics.TOP | Graphics.LEFT);
                found = true;
            }
        }
        return found;
    }

    /**
     * Skips drawing while either coordinate is -1.
     */
    public final void paintPlayer(Graphics g) {
        if (playerX != -1 && playerY != -1) {
            paintPlayerSprite(g, playerX-cameraX, playerY-cameraY);
        }
    }

    /**
     * Draws the player frame and the overlays, then the held object grabOffset above the feet
     * using its own animation cursor.
     */
    private void paintPlayerSprite(Graphics g, int screenX, int screenY) {
        try {
            drawFrame(g, 0, animState, screenX, screenY, animFrame);
            paintOverlay(g);
            if(grabbedIndex != -1 && objectStates != null) {
                drawFrame(g, objectStates[grabbedIndex][9], objectStates[grabbedIndex][10], playerX-cameraX, playerY-grabOffset-cameraY, objectStates[grabbedIndex][6]);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the trigger marker while script opcode 17 is active. For states 45 and 46 after frame
     * 3, draws the beam as a dotted line from the player to the target or the screen edge. Beam
     * damage is applied from here, once per paint while the beam is shown and a target was found.
     */
    private void paintOverlay(Graphics g) {
        if(AppController.scriptOpcodes[AppController.scriptIndex] == 17 && AppController.inTrigger && AppController.triggerBounds[4] == 1) {
            paintHitMarker(g, AppController.triggerBounds[0]+((AppController.triggerBounds[2]-AppController.triggerBounds[0])>>1)-cameraX, AppController.triggerBounds[1]+((AppController.triggerBounds[3]-AppController.triggerBounds[1])>>1)-cameraY, false);
        }
        if(((playerState == 45) || (playerState == 46)) && (animFrame > 3)) {
            int startX = playerX-cameraX+(facing == 3 ? 10 : -10);
            int lineY = playerY-cameraY-(playerState == 46 ? 51 : 48);
            // inset alternates between 4 and 2 px with moveFrames, offsetting the second line.
            int inset = 4 - ((AppController.moveFrames&1)<<1);
            int endX = targetFound ? targetScreenX : facing == 3 ? GameScreen.width : 0;
            g.setStrokeStyle(Graphics.DOTTED);
            g.setClip(0, 0, GameScreen.width, GameScreen.height);
            g.setColor(16751001);
            g.drawLine(startX, lineY, endX, lineY);
            g.setColor(16515330);
            g.drawLine(startX+(facing == 3 ? inset : -inset), lineY, endX, lineY);
            g.setStrokeStyle(Graphics.SOLID);
            if(targetFound) {
                byte type = objectData[currentLevel][targetObject][0];
                if(type == 6 || type == 12){
                    paintAnimation(g, 3, 6, targetScreenX, lineY);
                }
                damageTarget();
            }
        }
    }

    /**
     * Draws each live effect slot and advances it; a slot frees itself (-1) after its last frame.
     */
    public final void paintEffects(Graphics g) {
        for(int i = 0; i < effectIds.length; ++i) {
            if (effectIds[i] != -1) {
                drawFrame(g, effectIds[i], effectKinds[i], effectX[i]-cameraX, effectY[i]-cameraY, effectFrame[i]);
                effectTick[i]++;
                if(effectTick[i] >= frameDurations[effectIds[i]][effectKinds[i]][effectFrame[i]]) {
                    effectFrame[i]++;
                    effectTick[i] = 0;
                    if(effectFrame[i] >= animInfo[effectIds[i]][effectKinds[i]][0]) {
                        effectIds[i] = -1;
                    }
                }
            }
        }
    }

    /**
     * Draws the sequence at its shared cursor and advances it, wrapping to frame 0, so drawing the
     * same sequence twice in one frame advances it twice.
     */
    public final void paintAnimation(Graphics g, int sprite, int seq, int screenX, int screenY) {
        try {
            drawFrame(g, sprite, seq, screenX, screenY, animIndex[sprite][seq]);
            animTimer[sprite][seq]++;
            if(animTimer[sprite][seq] >= frameDurations[sprite][seq][animIndex[sprite][seq]]) {
                animIndex[sprite][seq]++;
                animTimer[sprite][seq] = 0;
                if(animIndex[sprite][seq] >= animInfo[sprite][seq][0]) {
                    animIndex[sprite][seq] = 0;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws one frame layer by layer, each as a clipped window onto the sheet. For example anchor
     * (100, 200), padding (8, 30) and an atlas rectangle at (64, 0) of 16 x 32 give the clip (92,
     * 170, 16, 32) with the sheet drawn at (28, 170). Layers whose atlas index is out of range are
     * skipped.
     */
    private static void drawFrame(Graphics g, int sprite, int seq, int screenX, int screenY, int frame) {
        try {
            int layers = animInfo[sprite][seq][1] & 0x3F;
            boolean hasFlags = ((animInfo[sprite][seq][1] & 64) == 64);
            for(int i = 0; i < layers; ++i) {
                int pos = 0;
                boolean h = false, v = false;
                if(hasFlags) {
                    // Bit 1 flips the layer horizontally and bit 2 vertically; the flag byte is
                    // skipped whichever bits are set.
                    if((frameData[sprite][seq][frame][i][0]&1) == 1) h = true;
                    pos++;
                    if((frameData[sprite][seq][frame][i][0]&2) == 2) v = true;
                }
                int atlasIndex = (frameData[sprite][seq][frame][i][pos++]&0xFF);
                if(atlasIndex > atlasRects[sprite].length-1) continue;
                byte padL = frameData[sprite][seq][frame][i][pos++];
                byte padU = frameData[sprite][seq][frame][i][pos];
                int tLocX = (atlasRects[sprite][atlasIndex][0]&0xFF) + ((atlasRects[sprite][atlasIndex][1]&0xFF) << 8);
                int tLocY = (atlasRects[sprite][atlasIndex][2]&0xFF) + ((atlasRects[sprite][atlasIndex][3]&0xFF) << 8);
                int tWidth = (atlasRects[sprite][atlasIndex][4]&0xFF);
                int tHeight = (atlasRects[sprite][atlasIndex][5]&0xFF);
                if(!h && !v) {
                    SuperMIDlet.controller.clipTo(g, screenX-padL, screenY-padU, tWidth, tHeight);
                    g.drawImage(spriteImages[sprite], screenX-padL-tLocX, screenY-padU-tLocY, Graphics.TOP | Graphics.LEFT);
                } else {
                    SuperMIDlet.controller.clipTo(g, screenX-padL, screenY-padU, tWidth, tHeight);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    int attribute = 0;
                    if(h) {
                        // A flip mirrors the whole sheet, so the rectangle is measured from the
                        // other side; for example on a 128 px sheet a 16 px rectangle at 64 moves
                        // to 48.
                        tLocX = spriteImages[sprite].getWidth()-(tLocX+tWidth);
                        attribute = DirectGraphics.FLIP_HORIZONTAL;
                    }
                    if(v) {
                        tLocY = spriteImages[sprite].getHeight()-(tLocY+tHeight);
                        attribute |= DirectGraphics.FLIP_VERTICAL;
                    }
                    dg.drawImage(spriteImages[sprite], screenX-padL-tLocX, screenY-padU-tLocY, (Graphics.LEFT | Graphics.TOP), attribute);
                }
            }
        } catch (Exception ex) {
        }
    }

    // called when the player's animation has played through
    private void updateAttack() {
        // Any state not listed keeps looping its animation.
        switch(playerState) {
            case 11:
            case 12:
            case 44:
                applyAction(5);
                break;
            case 42:
                applyAction(47);
                break;
            case 43:
                applyAction(1);
                break;
            case 45:
                // While GameScreen.lastKeyMask is not -1, the beam states replay their last two
                // frames instead of ending.
                if(GameScreen.lastKeyMask != -1) {
                    animFrame = (byte)(animInfo[0][animState][0]-2);
                    return;
                }
                applyAction(1);
                break;
            case 46:
                if(GameScreen.lastKeyMask != -1) {
                    animFrame = (byte)(animInfo[0][animState][0]-2);
                    return;
                }
                applyAction(5);
                break;
            case 55:
                if(rideOver) applyAction(1);
                else applyAction(55);
                break;
            case 56:
                // State 56 loops its last two frames until checkInteractions moves the player on.
                animFrame = (byte)(animInfo[0][animState][0]-2);
                return;
            // Wind-ups 57, 58, 59 and 61 release into dashes 22, 23, 20 and 21.
            case 57:
                applyAction(22);
                break;
            case 58:
                applyAction(23);
                break;
            case 59:
                applyAction(20);
                break;
            case 61:
                applyAction(21);
                break;
            default:
                return;
        }
    }

    /**
     * Stops any held slide or coast at once.
     */
    public static void clearPendingAction() {
        stepSpeed = 0;
        stepCounter = 0;
        pendingAction = -1;
        queuedAction = -1;
    }

    /**
     * Advances each object's lifecycle and motion for one update and stores a progress value in
     * column 2. It then applies the player's effect on a held or ridden object, and counts
     * frameCount last.
     */
    private void updateObjects() {
        int state = 0;
        int edgeDistX = 0, edgeDistY = 0; int framesLeftX = 0, framesLeftY = 0;
        if (currentLevel < objectData.length && currentLevel != -1 && objectStates != null) {
            for(int i = 0; i < objectData[currentLevel].length; ++i) {
                if (objectStates[i][3] == 5) continue;
                int type = objectData[currentLevel][i][0]&0xFF;
                // The spawn point and three big-endian timers are compared against frameCount.
                int x = ((objectData[currentLevel][i][1]&0xFF) << 8) + (objectData[currentLevel][i][2]&0xFF);
                int y = ((objectData[currentLevel][i][3]&0xFF) << 8) + (objectData[currentLevel][i][4]&0xFF);
                int startTimer = ((objectData[currentLevel][i][9]&0xFF) << 8) + (objectData[currentLevel][i][10]&0xFF);
                int moveTimer = ((objectData[currentLevel][i][11]&0xFF) << 8) + (objectData[currentLevel][i][12]&0xFF);
                int endTimer = ((objectData[currentLevel][i][13]&0xFF) << 8) + (objectData[currentLevel][i][14]&0xFF);
                // An end timer of 0 means the object has no end time.
                if(endTimer == 0) endTimer = 9999999;
                // State 0 waits for the start timer. State 1 then waits for the move timer when
                // flag 0 is set, and otherwise shows the countdown to the end timer.
                if(objectStates[i][3] == 0 && frameCount > startTimer) {
                    setObjectState(i, (byte)1);
                } else if(objectStates[i][3] == 1) {
                    if(objectFlags[i][0]) {
                        state = 0;
                        if(frameCount > moveTimer) {
                            setObjectState(i, (byte)2);
                            // In worlds 0 and 3, a type 5 that starts moving downward shakes the
                            // screen.
                            if((currentWorld == 3 || currentWorld == 0) && (type == 5) && objectStates[i][5] > 0) {
                                AppController.shakeTimer = 5;
                            }
                        }
                    } else if(type != 4) {
                        // Progress while waiting to move is scaled to 0..256 over
                        // startTimer..endTimer. For example, with start 100, end 600 and
                        // frame 350: (250<<8)/500 = 128.
                        state = ((frameCount - startTimer)<<8)/(endTimer-startTimer);
                    } else {
                        state = 0;
                    }
                } else if(objectStates[i][3] == 2) {
                    // For a moving object, edgeDistX or edgeDistY is the distance from spawn to
                    // the world edge in the direction of travel. Progress is the share already
                    // covered, and column 8 is the frames left. For example, with spawn x 200,
                    // world width 1000, speed 4 and 100 px travelled: progress is 32 and 175
                    // frames are left.
                    int absDistX = Math.abs(objectStates[i][0]-x);
                    int absDistY = Math.abs(objectStates[i][1]-y);
                    if(objectStates[i][4] > 0) {
                        edgeDistX = Math.abs((AppController.mapWidth*AppController.tileSize)-x);
                        framesLeftX = edgeDistX-absDistX;
                    } else if(objectStates[i][4] < 0) {
                        edgeDistX = x;
                        framesLeftX = edgeDistX-absDistX;
                    }
                    if(objectStates[i][5] > 0) {
                        edgeDistY = Math.abs((AppController.mapHeight*AppController.tileSize)-y);
                        framesLeftY = edgeDistY-absDistY;
                    } else if(objectStates[i][5] < 0) {
                        edgeDistY = y;
                        framesLeftY = edgeDistY-absDistY;
                    }
                    if(objectStates[i][4] != 0) framesLeftX /= Math.abs(objectStates[i][4]);
                    if(objectStates[i][5] != 0) framesLeftY /= Math.abs(objectStates[i][5]);
                    if(objectStates[i][4] != 0) {
                        state = (absDistX<<8)/edgeDistX;
                        objectStates[i][8] = framesLeftX;
                    } else if(objectStates[i][5] != 0) {
                        state = (absDistY<<8)/edgeDistY;
                        objectStates[i][8] = framesLeftY;
                    } else if(endTimer != 0) {
                        state = ((frameCount - moveTimer)<<8)/(endTimer - moveTimer);
                        objectStates[i][8] = endTimer - frameCount;
                    }
                    // Motion is applied after progress is computed, so the stored value lags one
                    // step.
                    objectStates[i][0] += objectStates[i][4];
                    objectStates[i][1] += objectStates[i][5];
                }
                // A type 2 disappears (state 5) below the rising surface; a type 5 ends in state 3
                // once 60 px under it.
                if (type == 2 && objectStates[i][1] > worldHeight-riseOffset) {
                    setObjectState(i, (byte)5);
                }
                if ((type == 5) && objectStates[i][1]-60 > worldHeight-riseOffset) {
                    setObjectState(i, (byte)3);
                }
                if (type == 5 && currentWorld != 3) {
                    // state grows as the rising level gets closer
                    int depth = worldHeight-riseOffset-objectStates[i][1];
                    // For example depth 100 gives ((100 << 8) / 400 + 256) >> 1 = 160, and depth
                    // 300 gives (100 << 8) / 800 = 32. The value jumps from 64 to 128 as depth
                    // drops below 200.
                    if (depth < 1) state = 256;
                    else if (depth < 200) state = ((((200-depth)<<8)/400)+256)>>1;
                    else if (depth < 400) state = ((400-depth)<<8)/800;
                    else state = 0;
                    if(objectStates[i][1]-60 > worldHeight-riseOffset) setObjectState(i, (byte)3);
                    // In world 5, a type 5 inside an active region ends.
                    if(currentWorld == 5 && checkRide(i)) {
                        setObjectState(i, (byte)3);
                    }
                }
                // In mode 0 (column 9) the surface moves up one pixel per update until column 8
                // reaches 0; the region then ends and switches to mode 1. Mode 1 moves it down
                // until column 8 reaches column 11, then frees the pair, ends the region, its
                // first link and that link's first link, and stores the link's second entry as its
                // disabled rectangle.
                if(type == 19 && objectStates[i][10] == 1) {
                    if (objectStates[i][9] == 0) {
                        objectStates[i][8]--;
                        if (objectStates[i][8] < 0) {
                            objectStates[i][8] = 0;
                            objectStates[i][10] = 0;
                            setObjectState(i, (byte)4);
                            objectStates[i][9] = 1;
                        }
                    } else {
                        objectStates[i][8]++;
                        if (objectStates[i][8] > objectStates[i][11]) {
                            pairActive = false;
                            objectStates[i][8] = objectStates[i][11];
                            objectStates[i][9] = 0;
                            objectStates[i][10] = 0;
                            setObjectState(i, (byte)4);
                            setObjectState(objectLinks[currentLevel][i][0], (byte)4);
                            disabledBlocks[objectLinks[currentLevel][i][0]] = objectLinks[currentLevel][objectLinks[currentLevel][i][0]][1];
                            setObjectState(objectLinks[currentLevel][objectLinks[currentLevel][i][0]][0], (byte)4);
                        }
                    }
                }
                // Objects not yet ending end in state 3 when their health is gone or, without flag
                // 2, once the end timer has passed. A type 7 also bursts and leaves free look.
                if (objectStates[i][3] != 4 && objectStates[i][3] != 3) {
                    if(objectHealth[i] < 1 || (frameCount > endTimer && !objectFlags[i][2])) {
                        setObjectState(i, (byte)3);
                        if (type == 7) {
                            spawnBurst(objectStates[i][0], objectStates[i][1], true);
                            SuperMIDlet.controller.leaveFreeLook();
                        }
                    }
                }
                // In world 2, a type 5 past x 1345 sits 8 px above the rising surface.
                if (type == 5 && (objectStates[i][0] > 1345) && currentWorld == 2) {
                    objectStates[i][1] = worldHeight-riseOffset-8;
                }
                objectStates[i][2] = state;
            }
        }
        // A held type 5 follows the player in states 5..11.
        if (((playerState >= 5) && (playerState <= 11)) && objectStates != null && grabbedIndex != -1 && grabType == 5) {
            objectStates[grabbedIndex][0] = playerX;
            objectStates[grabbedIndex][1] = playerY;
        }
        if(objectStates != null) {
            // In state 48 with something held: a type 8 has its horizontal speed stored and zeroed
            // once. Other types except 5 count as landed when both speeds are zero. Otherwise a 49
            // press slows their vertical speed by one, and every other frame it grows back toward
            // a limit.
            if(playerState == 48) {
                if(grabbedIndex != -1) {
                    if (grabType == 8 && savedSpeed == 0) {
                        savedSpeed = objectStates[grabbedIndex][4];
                        objectStates[grabbedIndex][4] = 0;
                    } else if(grabType != 5) {
                        if(objectStates[grabbedIndex][5] == 0 && objectStates[grabbedIndex][4] == 0) {
                            hitFlag = true;
                        } else {
                            if(objectStates[grabbedIndex][3] == 3) {
                                applyAction(5);
                                pendingAction = -1;
                                grabbedIndex = -1;
                            }
                            if (pendingAction == 49) {
                                pendingAction = -1;
                                AppController.clearPending();
                                if(objectStates[grabbedIndex][5] > 0) objectStates[grabbedIndex][5]--;
                                else if(objectStates[grabbedIndex][5] < 0) objectStates[grabbedIndex][5]++;
                            } else if(grabbedIndex != -1 && AppController.frameCounter%2 == 0) {
                                // The limit is record bytes 7 and 8, the starting vertical speed
                                // read as an unsigned 16-bit value.
                                int limit = ((objectData[currentLevel][grabbedIndex][7]&0xFF) << 8) + (objectData[currentLevel][grabbedIndex][8]&0xFF);
                                if(objectStates[grabbedIndex][5] < limit)
                                    objectStates[grabbedIndex][5]++;
                            }
                        }
                    }
                } else if(bossActive && !bossPhase) {
                    // During the ram, each 49 press lowers the rising level by 8 px. Below 80 the
                    // fight ends: bossPhase is set, the player drops to state 5 and the target
                    // ends.
                    if(pendingAction == 49) {
                        pendingAction = -1;
                        AppController.clearPending();
                        riseOffset -= 8;
                    }
                    if (riseOffset < 80) {
                        bossPhase = true;
                        ramming = false;
                        applyAction(5);
                        setObjectState(targetIndex, (byte)4);
                    }
                }
            }
            // Riding a type 10: when its speed reaches zero the ride ends, each 49 press slows it
            // by one, and linked objects copy its speed and state every update.
            if(playerState == 55) {
                if (objectStates[targetIndex][4] == 0) {
                    rideOver = true;
                    boarded = false;
                    setObjectState(targetIndex, (byte)4);
                } else if (pendingAction == 49) {
                    pendingAction = -1;
                    AppController.clearPending();
                    if(objectStates[targetIndex][4] > 0) objectStates[targetIndex][4]--;
                    else if(objectStates[targetIndex][4] < 0) objectStates[targetIndex][4]++;
                }
                for(int i = 0; i < objectLinks[currentLevel][targetIndex].length; ++i) {
                    objectStates[objectLinks[currentLevel][targetIndex][i]][4] = objectStates[targetIndex][4];
                    objectStates[objectLinks[currentLevel][targetIndex][i]][3] = objectStates[targetIndex][3];
                }
            }
        }
        frameCount++;
    }

    /**
     * Returns the time left divided by 10: to the end timer when one is set, otherwise to the move
     * timer and after that the frames left in column 8. For example endTimer 600 at frameCount 350
     * returns 25. Type 10 gives 0, and an index of -1 or no level gives -1.
     */
    public static int getCountdown(int index) {
        if (index == -1 || currentLevel == -1) return -1;
        int state = 0;
        int type = objectData[currentLevel][index][0]&0xFF;
        int moveTimer = ((objectData[currentLevel][index][11]&0xFF) << 8) + (objectData[currentLevel][index][12]&0xFF);
        int endTimer = ((objectData[currentLevel][index][13]&0xFF) << 8) + (objectData[currentLevel][index][14]&0xFF);
        if(type == 10) state = 0;
        else {
            if(endTimer > 0) state = endTimer-frameCount;
            else if(type != 4) {
                if(frameCount <= moveTimer) {
                    state = (moveTimer-frameCount);
                } else {
                    if(frameCount > moveTimer) {
                        state = objectStates[index][8];
                    }
                }
            }
        }
        state = state/10;
        return state;
    }

    /**
     * Cycles to the next selectable object after (or before, when backward) selectedObject. It
     * returns -1 when none qualify.
     */
    public static int selectNextObject(boolean backward) {
        // Scans from one end toward the other, in the chosen direction.
        int count = 0;
        int first = -1;
        if (currentLevel < objectData.length && currentLevel != -1 && objectStates != null) {
            int index = !backward ? 0 : objectData[currentLevel].length-1;
            for(int i = 0; i < objectData[currentLevel].length; ++i) {
                int type = objectData[currentLevel][index][0]&0xFF;
                // The same test paintEnemies uses to draw indicators, plus in world 2 a type 5
                // needs non-zero progress.
                if(objectStates[index][3] > 0 && objectStates[index][3] < 3 && type != 4
                && objectFlags[index][5] && index != grabbedIndex && (!objectFlags[index][0]
                || objectStates[index][3] != 1 || ((type == 5) && (currentWorld == 3 || currentWorld == 0))
                || type == 8) && ((objectStates[index][2] != 0) || currentWorld != 2 || type != 5)) {
                    if(first == -1) first = index;
                    count++;
                    // The first qualifying index past the current selection in the scan direction
                    // wins.
                    if ((!backward && index > selectedObject)
                    || (backward && index < selectedObject)) {
                        selectedObject = index;
                        break;
                    }
                }
                if(!backward) index++;
                else index--;
            }
            // no further object in this direction: wrap around to the first one found
            if(index == -1 || index == objectData[currentLevel].length) selectedObject = count > 0 ? first : -1;
        }
        return selectedObject;
    }

    /**
     * Clears every contact flag and rebuilds them from a scan of the objects. Moving objects with
     * flag 2 stop on solid ground, a moving type 1 near the player attaches to it, type 0 breaks
     * on contact with a dash, and types 10 and 14 run their ride and chase logic. Other objects in
     * reach set the contacts applyAction reads.
     */
    private void checkInteractions() {
        switchTouched = false;
        stompTouched = false;
        spikeTouched = false;
        pickupTouched = false;
        pairIndex = -1;
        regionIndex = -1;
        bossActive = false;
        pounceTouched = false;
        targetIndex = -1;
        if (currentLevel >= objectData.length || currentLevel == -1 || objectStates == null) return;
        for(int i = 0; i < objectData[currentLevel].length; ++i) {
            int type = objectData[currentLevel][i][0]&0xFF;
            int[] blockingRects;
            // A moving object with flag 2 is tested at its next position. On a hit it snaps one
            // pixel above the rectangle and ends, except that a type 11 the first time stops and
            // lifts 32 px, and a type 5 with zero vertical speed stays.
            if(objectFlags[i][2] && objectStates[i][3] == 2
                    && ((blockingRects = findSolidRects(objectStates[i][0]+objectStates[i][4], objectStates[i][1]+objectStates[i][5], -1, -1))[0] != -1 || blockingRects[1] != -1)) {
                for(int j = 0; j < 2; ++j) {
                    if(blockingRects[j] != -1) {
                        objectStates[i][1] = solidRects[currentWorld][blockingRects[j]][1]-1;
                    }
                }
                if(type == 11 && (objectStates[i][11] & 1) == 0) {
                    objectStates[i][11] = 1;
                    objectStates[i][5] = 0;
                    objectStates[i][1] -= 32;
                } else if(type != 5 || objectStates[i][5] != 0) setObjectState(i, (byte)3);
                if(type == 0) SuperMIDlet.controller.playTrack(9, false);
                if(type == 1) {
                    int screenX = objectStates[i][0]-cameraX, screenY = objectStates[i][1]-cameraY;
                    if(screenX > 0 && screenX < viewWidth
                    && screenY > 0 && screenY < viewHeight) {
                        AppController.shakeTimer = 5;
                    }
                    SuperMIDlet.controller.playTrack(9, false);
                }
            }
            if(objectStates[i][3] == 2 && type == 1 && playerState != 48 && grabbedIndex == -1) {
                // The window is 20 px sideways and 30 px around the player's mid-height.
                if(Math.abs(playerX-objectStates[i][0]) < 20
                && Math.abs(playerY-30-objectStates[i][1]) < 30) {
                    playerState = 48;
                    grabbedIndex = i;
                    hitFlag = false;
                    grabType = type;
                    if (grabType != 5) grabOffset = 60;
                    stepCounter = 0;
                    pendingAction = -1;
                    queuedAction = -1;
                }
            } else if(type == 0 && playerState >= 20 && playerState <= 23 && objectStates[i][3] == 2) {
                int left = 0, top = 0, right = 0, bottom = 0;
                // Hit window per dash as a left offset and width, top offset and height; for
                // example a right dash (23) covers x from playerX + 15 to playerX + 85 and y from
                // playerY - 44 to playerY - 20.
                switch(playerState) {
                    case 20:
                        left = -15;
                        right = 26;
                        top = -70;
                        bottom = 70;
                        break;
                    case 21:
                        left = -13;
                        right = 26;
                        top = -70;
                        bottom = 70;
                        break;
                    case 22:
                        left = -35;
                        top = -44;
                        right = 70;
                        bottom = 24;
                        break;
                    case 23:
                        left = 15;
                        top = -44;
                        right = 70;
                        bottom = 24;
                        break;
                    default:
                        break;
                }
                if ((objectStates[i][0] >= playerX+left && objectStates[i][0] <= playerX+left+right)
                && (objectStates[i][1] >= playerY+top && objectStates[i][1] <= playerY+top+bottom)) {
                    setObjectState(i, (byte)4);
                    SuperMIDlet.controller.playTrack(9, false);
                }
            } else if(type != 5 && type != 9 && type != 7 && type != 23 && type != 22 && type != 19 && type != 13 && type != 8
                    || playerState >= 20 && playerState <= 23 && type != 19 && type != 5) {
                // Other types, and any type but 5 and 19 during a dash, only get the type 10 and
                // type 14 handling here.
                if(type == 10 && objectStates[i][3] == 2) {
                    rideOver = false;
                    targetIndex = i;
                    // Within 456 px to the left of a moving type 10 and at rest, the player turns
                    // right and waits in state 56. Once the player's front passes 114 px behind
                    // the object, the player boards in state 55 at a fixed spot.
                    if(playerX < objectStates[i][0] && playerX > objectStates[i][0]-456
                            && (playerState == 1 || playerState == 0 || playerState == 47 || playerState == 2 || playerState == 40 || playerState == 41)) {
                        facing = 3;
                        playerState = 56;
                    }
                    if(!boarded && facing == 3 && playerX+24 > objectStates[i][0]-114 && playerY > objectStates[i][1]-28) {
                        boarded = true;
                        facing = 3;
                        playerState = 55;
                        pendingAction = -1;
                        playerX = objectStates[i][0]-114;
                        playerY = objectStates[i][1]+56;
                    }
                    // The ride ends when the type 10 passes left of x 228: the player drops to
                    // state 5 and the links copy its state.
                    if(objectStates[i][0] < 228) {
                        setObjectState(i, (byte)3);
                        rideOver = true;
                        boarded = false;
                        if(playerState == 55 || playerState == 56) {
                            playerState = 5;
                        }
                        for(int j = 0; j < objectLinks[currentLevel][i].length; ++j) {
                            objectStates[objectLinks[currentLevel][i][j]][3] = objectStates[i][3];
                        }
                    }
                } else if(type == 14 && objectStates[i][3] == 2) {
                    // A type 14 more than 912 px off the left edge ends along with its links.
                    if(objectStates[i][0]+912 < 0) {
                        setObjectState(i, (byte)4);
                        for(int j = 0; j < objectLinks[currentLevel][i].length; ++j) {
                            setObjectState(objectLinks[currentLevel][i][j], (byte)4);
                        }
                    } else if(objectStates[i][4] != 0 && objectStates[i][0]-114 > 0) {
                        int front = -1;
                        int frontX = -1;
                        for(int j = 0; j < objectData[currentLevel].length; ++j) {
                            if((objectData[currentLevel][j][0]&0xFF) == 11 && objectStates[j][3] == 2 && objectStates[j][0] > frontX) {
                                frontX = objectStates[j][0];
                                front = j;
                            }
                        }
                        // Hitting the frontmost moving type 11, if any, stops and ends it together
                        // with its links.
                        if(front != -1 && objectStates[front][0] > objectStates[i][0]-114) {
                            spawnBurst(objectStates[front][0], objectStates[front][1], true);
                            objectStates[i][4] = 0;
                            setObjectState(i, (byte)3);
                            for(int j = 0; j < objectLinks[currentLevel][i].length; ++j) {
                                objectStates[objectLinks[currentLevel][i][j]][4] = objectStates[i][4];
                                setObjectState(objectLinks[currentLevel][i][j], (byte)3);
                            }
                        }
                    }
                }
            } else {
                // A type 8 that passes x -20 ends and stops the music.
                if(type == 8 && objectStates[i][0] < -20) {
                    setObjectState(i, (byte)3);
                    SuperMIDlet.controller.stopMusic();
                }
                // Reach is 35 px sideways and 60 px around the player's mid-height; the last
                // object in reach becomes targetIndex.
                if (Math.abs(playerX-objectStates[i][0]) < 35 && Math.abs(playerY-30-objectStates[i][1]) < 60) {
                    targetIndex = i;
                    if(objectStates[i][3] < 3) {
                        switch(type) {
                            case 5:
                                // A type 5 below the player's middle is grabbed at once when it is
                                // moving and nothing is held. Otherwise it shows the sequence
                                // after its start one (outside world 5), and outside dashes it
                                // sets the stomp contact.
                                if (playerY-30 < objectStates[i][1] && i != grabbedIndex) {
                                    if (objectStates[i][3] == 2 && grabbedIndex == -1) {
                                        selectTarget(i);
                                        grabOffset = 28;
                                        grabType = 5;
                                        playerState = 4;
                                        pendingAction = -1;
                                        objectStates[grabbedIndex][5] = 0;
                                        break;
                                    }
                                    if (grabbedIndex == -1 && currentWorld != 5) objectStates[i][10] = (objectData[currentLevel][i][17]&0xFF)+1;
                                    if(playerState >= 20 && playerState <= 23) break;
                                    stompTouched = true;
                                }
                                break;
                            case 7:
                                spikeTouched = true;
                                break;
                            case 8:
                                pounceTouched = true;
                                break;
                            case 9:
                                switchTouched = true;
                                break;
                            case 13:
                                bossActive = true;
                                break;
                            case 22:
                                pairIndex = i;
                                break;
                            case 23:
                                pickupTouched = true;
                                break;
                            default:
                                break;
                        }
                    }
                } else if(type == 5 && objectStates[i][3] != 2 && i != grabbedIndex) {
                    // Out of reach, a type 5 that is not moving returns to its start sequence.
                    objectStates[i][10] = objectData[currentLevel][i][17]&0xFF;
                } else if(type == 19) {
                    // The player is inside when between the region's sides and the body's
                    // mid-height lies between its current surface and its bottom.
                    int yOffset = 60;
                    int adjustment = 0;
                    switch(playerState) {
                        case 20:
                        case 21:
                            yOffset = 70;
                            break;
                        case 22:
                        case 23:
                            yOffset = 24;
                            adjustment = 20;
                            break;
                        default:
                            break;
                    }
                    if(playerX > objectStates[i][0] && playerX < objectStates[i][4]
                            && playerY-adjustment-(yOffset>>1) > objectStates[i][1]+objectStates[i][8]
                            && playerY-adjustment-(yOffset>>1) < objectStates[i][5]) {
                        regionIndex = i;
                        targetIndex = i;
                        lastRegion = i;
                    }
                }
            }
            // A type 13 ends once the rising level passes the world height, and the player drops
            // to state 5.
            if(type == 13 && objectStates[i][3] < 3 && (riseOffset > worldHeight)) {
                setObjectState(i, (byte)3);
                ramming = false;
                playerState = 5;
            }
        }
    }

    /**
     * Applies one beam hit per call to targetObject. Type 0 dies at once (128 damage); type 6
     * loses 3 and type 12 loses 7, so a type 6 at full health needs 43 hits. A kill clears pending
     * input and drops the player out of the beam state.
     */
    private void damageTarget() {
        if (targetFound) {
            boolean destroyed = false;
            byte type = objectData[currentLevel][targetObject][0];
            if (type == 0) {
                objectHealth[targetObject] -= 128;
                if (objectHealth[targetObject] < 1) {
                    spawnEffect(4, 9, objectStates[targetObject][0]+this.rng.nextInt()%5, objectStates[targetObject][1]+this.rng.nextInt()%5);
                    SuperMIDlet.controller.playTrack(9, false);
                    setObjectState(targetObject, (byte)4);
                    destroyed = true;
                }
            } else if (type == 6) {
                objectHealth[targetObject] -= 3;
                flashTimer = 20;
                if (objectHealth[targetObject] < 1) {
                    spawnBurst(objectStates[targetObject][0], objectStates[targetObject][1], true);
                    AppController.resetObjects(objectStates[targetObject][0], objectStates[targetObject][1], 35);
                    // A destroyed type 6 disables the solid rectangle whose index equals its first
                    // link.
                    disabledBlocks[objectLinks[currentLevel][targetObject][0]] = objectLinks[currentLevel][targetObject][0];
                    setObjectState(targetObject, (byte)4);
                    destroyed = true;
                }
            } else if (type == 12) {
                flashTimer = 20;
                objectHealth[targetObject] -= 7;
                if (objectHealth[targetObject] < 1) {
                    setObjectState(targetObject, (byte)4);
                    destroyed = true;
                }
            }
            if (destroyed) {
                AppController.clearPending();
                if (playerState == 45) {
                    playerState = 1;
                } else if (playerState == 46) {
                    playerState = 5;
                }
            }
        }
    }

    /**
     * Works only when the first link's column 9 is 1. It starts both linked regions by setting
     * column 10, ends the pair object, ends the second region's own links and re-enables the
     * rectangle of its first one, and ends the optional third and fourth links.
     */
    private void triggerLink() {
        AppController.clearPending();
        if (objectStates[objectLinks[currentLevel][pairIndex][0]][9] == 1) {
            pairActive = true;
            setObjectState(pairIndex, (byte)4);
            if (objectLinks[currentLevel][objectLinks[currentLevel][pairIndex][1]].length != 0) {
                setObjectState(objectLinks[currentLevel][objectLinks[currentLevel][pairIndex][1]][0], (byte)3);
                disabledBlocks[objectLinks[currentLevel][objectLinks[currentLevel][pairIndex][1]][0]] = -1;
                setObjectState(objectLinks[currentLevel][objectLinks[currentLevel][pairIndex][1]][1], (byte)3);
            }
            if (objectLinks[currentLevel][pairIndex].length > 2) {
                setObjectState(objectLinks[currentLevel][pairIndex][2], (byte)4);
                setObjectState(objectLinks[currentLevel][pairIndex][3], (byte)4);
            }
            objectStates[objectLinks[currentLevel][pairIndex][0]][10] = 1;
            objectStates[objectLinks[currentLevel][pairIndex][1]][10] = 1;
        }
    }

    /**
     * Fires when the animation reaches five frames before its end, on every update spent on that
     * frame. Among type 2 objects inside their timers, within 80 px of a point 90 px ahead and
     * between 0 and 50 px above the feet, the one nearest the player in x takes 128 damage and
     * ends.
     */
    private void tryAttack() {
        if (animFrame == (byte)(animInfo[0][animState][0]-5)) {
            SuperMIDlet.controller.playTrack(8, false);
            int[] candidates = new int[objectData[currentLevel].length];
            if (objectStates != null) {
                for (int i = 0; i < objectData[currentLevel].length; ++i) {
                    int type = objectData[currentLevel][i][0]&0xFF;
                    int startTimer = ((objectData[currentLevel][i][9]&0xFF) << 8) + (objectData[currentLevel][i][10]&0xFF);
                    int endTimer = ((objectData[currentLevel][i][13]&0xFF) << 8) + (objectData[currentLevel][i][14]&0xFF);
                    candidates[i] = -1;
                    if (frameCount >= startTimer && frameCount < endTimer && type == 2 && objectHealth[i] > 0) {
                        int aimX = facing == 2 ? playerX-10-80 : playerX+10+80;
                        int distY = playerY-objectStates[i][1];
                        if (Math.abs(aimX-objectStates[i][0]) < 80 && distY > 0 && distY < 50) {
                            candidates[i] = objectStates[i][0];
                        }
                    }
                }
            }
            // 999 acts as the starting distance, so a candidate 999 px or more away is not picked.
            int bestDistance = 999;
            int best = -1;
            for (int i = 0; i < objectData[currentLevel].length; ++i) {
                if (candidates[i] != -1 && bestDistance > Math.abs(candidates[i]-playerX)) {
                    bestDistance = Math.abs(candidates[i]-playerX);
                    best = i;
                }
            }
            if (best != -1) {
                objectHealth[best] -= 128;
                if (facing == 2) {
                    spawnEffect(3, 3, objectStates[best][0], objectStates[best][1]);
                } else {
                    spawnEffect(3, 1, objectStates[best][0], objectStates[best][1]);
                }
                setObjectState(best, (byte)4);
            }
        }
    }

    /**
     * Fires when the animation reaches three frames before its end, on every update spent on that
     * frame. It hits every live type 0, 6 or 11 within 30 px of a point 24 px ahead and 40 px
     * above the feet: types 0 and 11 take 128 and type 6 takes 14, so a type 6 at full health
     * falls on the tenth hit.
     */
    private void attackNearby() {
        if (animFrame == (byte)(animInfo[0][animState][0]-3)) {
            int rangeX = 0;
            int rangeY = 0;
            int damage = 0;
            hitObject = -1;
            if (currentLevel > -1 && objectStates != null) {
                for (int i = 0; i < objectData[currentLevel].length; ++i) {
                    int type = objectData[currentLevel][i][0]&0xFF;
                    if ((objectStates[i][3] == 1 || objectStates[i][3] == 2) && (type == 0 || type == 6 || type == 11) && objectHealth[i] > 0) {
                        switch (type) {
                            case 0:
                            case 11:
                                damage = 128;
                                rangeX = 30;
                                rangeY = 30;
                                break;
                            case 6:
                                damage = 14;
                                rangeX = 30;
                                rangeY = 30;
                                break;
                            default:
                                break;
                        }
                        int hitX = facing == 2 ? playerX-24 : playerX+24;
                        int hitY = playerY-40;
                        if (Math.abs(hitX-objectStates[i][0]) < rangeX && Math.abs(hitY-objectStates[i][1]) < rangeY) {
                            objectHealth[i] -= damage;
                            SuperMIDlet.controller.playTrack(5, false);
                            if (type == 0 || type == 6) {
                                hitObject = i;
                                flashTimer = 20;
                                spawnHitEffect(objectStates[i][0], objectStates[i][1]);
                                if (objectHealth[i] >= 1) continue;
                                if (type == 6) {
                                    spawnBurst(objectStates[i][0], objectStates[i][1], true);
                                    AppController.resetObjects(objectStates[i][0], objectStates[i][1], 35);
                                    disabledBlocks[objectLinks[currentLevel][i][0]] = objectLinks[currentLevel][i][0];
                                }
                                setObjectState(i, (byte)4);
                            } else if (type == 11) {
                                // only hits from the side the player faces
                                if (facing == 2 && objectStates[i][0]-4 < playerX) {
                                    spawnHitEffect(objectStates[i][0], objectStates[i][1]);
                                    spawnEffect(1, 14, objectStates[i][0], objectStates[i][1]);
                                    if (objectLinks[currentLevel][i].length != 0) {
                                        // A struck type 11 stores its first link as the rectangle
                                        // disabled under its own slot.
                                        disabledBlocks[i] = objectLinks[currentLevel][i][0];
                                    }
                                    setObjectState(i, (byte)4);
                                } else if (facing == 3 && objectStates[i][0]+4 > playerX) {
                                    spawnHitEffect(objectStates[i][0], objectStates[i][1]);
                                    spawnEffect(1, 13, objectStates[i][0], objectStates[i][1]);
                                    if (objectLinks[currentLevel][i].length != 0) {
                                        disabledBlocks[i] = objectLinks[currentLevel][i][0];
                                    }
                                    setObjectState(i, (byte)4);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the first free slot; when all three are busy the effect is dropped.
     */
    private static void spawnEffect(int id, int kind, int x, int y) {
        for (int i = 0; i < effectIds.length; ++i) {
            if (effectIds[i] == -1) {
                effectIds[i] = id;
                effectKinds[i] = kind;
                effectFrame[i] = 0;
                effectTick[i] = 0;
                effectX[i] = x;
                effectY[i] = y;
                return;
            }
        }
    }

    public static void clearEffects() {
        for (int i = 0; i < effectIds.length; ++i) {
            effectIds[i] = -1;
        }
    }

    // returns up to two overlapping solid rectangles; with x2 == y2 == -1 it tests a single point
    private static int[] findSolidRects(int x1, int y1, int x2, int y2) {
        int[] hits = {-1, -1};
        // Reset on each call. It ends with the value for the last rectangle whose top edge
        // (negative shift) or bottom edge (positive shift) lies inside the box; for example box y
        // 100..160 over a top at 150 gives 150 - 160 - 2 = -12.
        slideOffset = 0;
        try {
            if (x2 == -1 && y2 == -1) {
                for (int i = 0; i < solidRects[currentWorld].length; ++i) {
                    if (x1 >= solidRects[currentWorld][i][0] && x1 <= solidRects[currentWorld][i][2] && y1 >= solidRects[currentWorld][i][1] && y1 <= solidRects[currentWorld][i][3]) {
                        if (hits[0] == -1) {
                            hits[0] = i;
                        } else if (hits[1] == -1) {
                            hits[1] = i;
                        }
                    }
                }
            } else {
                for (int i = 0; i < solidRects[currentWorld].length; ++i) {
                    // Inclusive overlap of the two boxes. Only the first two matches are returned,
                    // but later matches still update slideOffset.
                    if (x2 >= solidRects[currentWorld][i][0] && solidRects[currentWorld][i][2] >= x1 && y2 >= solidRects[currentWorld][i][1] && solidRects[currentWorld][i][3] >= y1) {
                        if (hits[0] == -1) {
                            hits[0] = i;
                        } else if (hits[1] == -1) {
                            hits[1] = i;
                        }
                        if (y2 > solidRects[currentWorld][i][1] && y1 < solidRects[currentWorld][i][1]) {
                            slideOffset = solidRects[currentWorld][i][1]-y2-2;
                        } else if (y1 < solidRects[currentWorld][i][3] && y2 > solidRects[currentWorld][i][3]) {
                            slideOffset = solidRects[currentWorld][i][3]-y1+2;
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        return hits;
    }

    /**
     * Returns the last platform whose top is within 8 px (11 when wide) of y, with x at least 15
     * px inside its ends; wide also trims 80 px from its right end. Returns -1 when none matches.
     */
    private static int findPlatform(int x, int y, boolean wide) {
        int index = -1;
        int tolerance = wide ? 11 : 8;
        int margin = wide ? 80 : 0;
        for (int i = 0; i < platformRects[currentWorld].length; ++i) {
            if (x >= platformRects[currentWorld][i][0]+15 && x <= platformRects[currentWorld][i][2]-15-margin && Math.abs(platformRects[currentWorld][i][1]-y) < tolerance) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Counts down the pause. Once it ends, the level rises by stagePhysics[1] (1 while ramming)
     * each update until the burst budget is used up, then the pause restarts (no pause while
     * ramming). For example a step of 2 and a budget of 10 give five rising updates. Players in
     * moving states rise with it.
     */
    private static void updateRise() {
        if (riseOffset > 0) {
            if (riseTimer > 0) {
                riseTimer = riseTimer-1;
            } else {
                if (AppController.shakeTimer == -1) {
                    AppController.shakeTimer = 8;
                }
                riseOffset += !ramming ? stagePhysics[currentWorld][1] : 1;
                riseStep -= stagePhysics[currentWorld][1];
                if (playerState != 1 && playerState != 2 && playerState != 40 && playerState != 41 && playerState != 47 && playerState != 42 && playerState != 43 && playerState != 45) {
                    playerY -= stagePhysics[currentWorld][1];
                }
                if (riseStep >= 1) return;
                riseStep = stagePhysics[currentWorld][2];
                riseTimer = !ramming ? stagePhysics[currentWorld][3] : 0;
            }
        }
    }

    private static void advanceCamera(boolean inCutscene, boolean autoScroll) {
        // Auto-scroll in world 4 or if autoScroll. The player is pushed right each moving frame and
        // clamped at worldWidth - scrollMargin, and the particles drift with it.
        if (currentWorld == 4 || autoScroll) {
            int shift = 0;
            int drift;
            // Particles drift 36 px per update in a cutscene or at rest. In moving states the
            // player is pushed 24 px and the particles drift 24, or 18 px and 36 during a left
            // dash.
            if (inCutscene) {
                drift = 36;
            } else if (playerState != 1 && playerState != 2 && playerState != 40 && playerState != 41 && playerState != 4 && playerState != 42 && playerState != 55 && playerState != 47 && playerState != 45
                    && playerState != 43) {
                if (playerState == 22) {
                    drift = 36;
                    shift = 18;
                } else {
                    drift = 24;
                    shift = 24;
                }
            } else {
                drift = 36;
            }
            playerX += shift;
            // At the right limit the player stops, and the particles drift 2 px, or 36 px back
            // during a right dash.
            if (playerX > worldWidth-GameScreen.centerX) {
                playerX = worldWidth-GameScreen.centerX;
                drift = playerState == 23 ? -36 : 2;
            }
            for (int i = 0; i < 8; ++i) {
                particles[i][0] += drift;
            }
        }
    }

    /**
     * Aims at the row 48 px (state 45) or 51 px (state 46) above the feet, the same rows
     * paintOverlay draws the beam on.
     */
    private void updateTargeting() {
        targetFound = false;
        targetObject = -1;
        int offset = playerState == 45 ? 48 : 51;
        targetScreenX = findTargetScreenX(playerY-cameraY-offset, playerX-cameraX);
    }

    /**
     * Particles move 2 px right each update and wrap to x -100 at a new random height once they
     * are more than 100 px past the world.
     */
    private void updateParticles() {
        for(int i = 0; i < 8; ++i) {
            particles[i][0] += 2;
            if(particles[i][0] > worldWidth+100) {
                particles[i][0] = -100;
                particles[i][1] = Math.abs(this.rng.nextInt() % worldHeight);
            }
        }
    }

    /**
     * Advances the player animation by one tick, and when the sequence wraps lets updateAttack
     * choose the next state. The bounds checks skip the tick while animState or animFrame is out
     * of range.
     */
    private void tickAnimation() {
        animTick++;
        try {
            if(animState > -1 && animState < frameDurations[0].length && animFrame > -1 && animFrame < frameDurations[0][animState].length
                    && animTick >= frameDurations[0][animState][animFrame]) {
                animFrame++;
                animTick = 0;
                if(animFrame >= animInfo[0][animState][0]) {
                    animFrame = 0;
                    updateAttack();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the held object by type. Type 7 ends with a burst. Type 8 ends within 100 px of the
     * right edge and removes its link, and otherwise resumes its stored speed. Type 5 resets its
     * sprite and ends in world 2 past x 1345 or in worlds 0 and 3. Other types end only when
     * stationary.
     */
    private void releaseGrab() {
        if(grabbedIndex != -1) {
            if(grabType == 7) {
                setObjectState(grabbedIndex, (byte)3);
                spawnBurst(objectStates[grabbedIndex][0], objectStates[grabbedIndex][1], true);
            } else if(grabType == 8) {
                if (objectStates[grabbedIndex][0] > worldWidth-100) {
                    setObjectState(grabbedIndex, (byte)4);
                    setObjectState(objectLinks[currentLevel][grabbedIndex][0], (byte)5);
                    SuperMIDlet.controller.stopMusic();
                } else {
                    objectStates[grabbedIndex][4] = savedSpeed;
                    savedSpeed = 0;
                    setObjectState(grabbedIndex, (byte)2);
                }
            } else if(grabType == 5) {
                setObjectFrame(grabbedIndex, objectStates[grabbedIndex][3]);
                if ((currentWorld == 2 && playerX > 1345) || currentWorld == 0 || currentWorld == 3) {
                    setObjectState(grabbedIndex, (byte)4);
                }
            } else if(objectStates[grabbedIndex][4] == 0 && objectStates[grabbedIndex][5] == 0) {
                setObjectState(grabbedIndex, (byte)4);
            }
            pendingAction = -1;
            grabbedIndex = -1;
        }
    }

    /**
     * Every lifecycle change goes through here. Repeats and changes out of state 5 are ignored;
     * the sprite pair for the new state is loaded, or a removed held object is let go. State 3
     * with flag 1 moves the script two commands before its end. States 3 and 4 award a score per
     * type, shown as a bubble kept inside the view; for example +10 in bonus mode shows +800.
     */
    private void setObjectState(int index, byte state) {
        int adjustment = 0;
        int type = objectData[currentLevel][index][0]&0xFF;
        if(objectStates == null) return;
        if(objectStates[index][3] != state) {
            if(objectStates[index][3] == 5) return;
            objectStates[index][3] = state;
            if(state != 5) setObjectFrame(index, state);
            else if(index == grabbedIndex) grabbedIndex = -1;
            if(state == 3) {
                if(objectFlags[index][1]) {
                    AppController.scriptIndex = AppController.scriptCommands.length-2;
                    AppController.scriptWaiting = false;
                }
            }
            if(state == 4 || state == 3) {
                int popupX = objectStates[index][0]-cameraX, popupY = objectStates[index][1]-cameraY;
                switch(type) {
                    case 0:
                        adjustment = state == 4 ? 5 : -5;
                        break;
                    case 1:
                        adjustment = state == 4 ? 25 : -25;
                        break;
                    case 2:
                        adjustment = state == 4 ? 15 : 0;
                        break;
                    case 5:
                        if (grabbedIndex != -1 && objectStates[grabbedIndex][11] == 1 && state == 4) {
                            adjustment = 8;
                            break;
                        }
                        adjustment = state == 4 ? 16 : -16;
                        break;
                    case 6:
                        adjustment = state == 4 ? 25 : -25;
                        break;
                    case 7:
                        adjustment = state == 4 ? 20 : -20;
                        // Ending a type 7 removes every type 23 object directly, without scoring.
                        for(int i = 0; i < objectStates.length; ++i) {
                            if ((objectData[currentLevel][i][0]&0xFF) == 23) {
                                objectStates[i][3] = 5;
                            }
                        }
                        break;
                    case 8:
                        adjustment = state == 4 ? 15 : -15;
                        break;
                    case 9:
                        adjustment = state == 4 ? 10 : -10;
                        break;
                    case 10:
                        adjustment = state == 4 ? 50 : -50;
                        popupX -= 114;
                        break;
                    case 11:
                        adjustment = state == 4 ? 10 : -10;
                        break;
                    case 12:
                        adjustment = state == 4 ? 10 : -10;
                        break;
                    case 13:
                        adjustment = state == 4 ? 25 : -25;
                        break;
                    case 18:
                        adjustment = state == 4 ? 5 : -5;
                        break;
                    case 22:
                        adjustment = state == 4 ? 5 : -5;
                        break;
                    case 23:
                        adjustment = -5;
                        break;
                    default:
                        break;
                }
                if (AppController.bonusMode) {
                    adjustment *= bonusScoreFactor;
                }
                if (adjustment != 0) AppController.addScore(adjustment);
                // Bubbles off screen are pulled 25 px inside the nearest edge.
                if (popupX < 0) popupX = 25;
                else if (popupX > viewWidth) popupX = viewWidth-25;
                if (popupY < 0) popupY = 25;
                else if (popupY > viewHeight) popupY = viewHeight-25;

                String text;
                if (adjustment > 0) text = "+"+adjustment;
                else text = ""+adjustment;
                if (adjustment != 0) SuperMIDlet.controller.addBubble(text, popupX, popupY);
            }
        }
    }

    /**
     * Returns the last type 2 object in state 1 or 2 within 15 px sideways and 60 px vertically of
     * the feet, or -1.
     */
    private static int findNearbyEnemy() {
        int index = -1;
        if (currentLevel < objectData.length && currentLevel != -1 && objectStates != null) {
            for(int i = 0; i < objectData[currentLevel].length; ++i) {
                int type = objectData[currentLevel][i][0]&0xFF;
                if(type == 2 && objectStates[i][3] < 3
                && objectStates[i][3] > 0 && Math.abs(playerX-objectStates[i][0]) < 15
                && Math.abs(playerY-objectStates[i][1]) < 60) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * opt picks sequence 1 of sprite 9, offset by facing (25 px left or 15 px right); otherwise
     * sequence 0 is drawn 25 px to the right.
     */
    private void paintHitMarker(Graphics g, int screenX, int screenY, boolean opt) {
        if (opt) {
            screenX += facing == 2 ? -25 : 15;
            paintAnimation(g, 9, 1, screenX, screenY);
        } else {
            screenX += 25;
            paintAnimation(g, 9, 0, screenX, screenY);
        }
    }

    /**
     * Action modes 0..2 draw sequences 2..4 of sprite 9 at the top-right corner; other modes draw
     * nothing.
     */
    public final void paintStatusIcon(Graphics g) {
        switch(AppController.actionMode) {
            case 0:
                paintAnimation(g, 9, 2, viewWidth, 0);
                break;
            case 1:
                paintAnimation(g, 9, 3, viewWidth, 0);
                break;
            case 2:
                paintAnimation(g, 9, 4, viewWidth, 0);
                break;
            default:
                return;
        }
    }

    // finds the object hit by the horizontal beam at screen row y
    private static int findTargetScreenX(int y, int playerScreenX) {
        // Type 6 objects on screen are taken as they are met, whatever their row or side, and
        // overwrite best. Types 0 and 12 must lie in the row, fully on screen and on the facing
        // side, and the one nearest the player wins. Returns 16777215 when nothing is hit.
        int best = 16777215;
        int halfWidth = -1;
        int halfHeight = -1;
        if (currentLevel > -1 && objectStates != null) {
            for (int i = 0; i < objectData[currentLevel].length; ++i) {
                if ((objectStates[i][3] == 1 || objectStates[i][3] == 2) && objectHealth[i] > 0) {
                    byte type = objectData[currentLevel][i][0];
                    if (type != 0 && type != 12) {
                        if (type != 6 || objectStates[i][0]-cameraX <= 0 || objectStates[i][0]-cameraX >= GameScreen.width) continue;
                        targetFound = true;
                        best = objectStates[i][0]-cameraX;
                        targetObject = i;
                    } else {
                        switch (type) {
                            case 0:
                                halfWidth = 8;
                                halfHeight = 12;
                                break;
                            case 12:
                                halfWidth = 5;
                                halfHeight = 8;
                                break;
                            default:
                                break;
                        }
                        // A type 0 must straddle the row within 12 px above its y; a type 12 must
                        // lie within 8 px of it either way.
                        boolean inRow = (type == 0 && objectStates[i][1]-cameraY > y && objectStates[i][1]-cameraY-halfHeight < y)
                                || (type == 12 && Math.abs(objectStates[i][1]-cameraY-y) < halfHeight);
                        if (!inRow || objectStates[i][0]-cameraX-halfWidth <= 0 || objectStates[i][0]-cameraX+halfWidth >= GameScreen.width
                                || (objectStates[i][0] >= playerX || facing != 2) && (objectStates[i][0] <= playerX || facing != 3)) continue;
                        targetFound = true;
                        int screenX = objectStates[i][0]-cameraX;
                        if (Math.abs(playerScreenX-screenX) >= Math.abs(playerScreenX-best)) continue;
                        best = screenX;
                        targetObject = i;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Each state reads its sprite and sequence from a pair of record bytes: 18/19 for state 2,
     * 20/21 for state 3, 22/23 for state 4, and 16/17 otherwise. The animation restarts from frame
     * 0.
     */
    private static void setObjectFrame(int index, int state) {
        int column = 16;
        if (state == 2) {
            column = 18;
        } else if (state == 3) {
            column = 20;
        } else if (state == 4) {
            column = 22;
        }
        objectStates[index][9] = objectData[currentLevel][index][column]&0xFF;
        objectStates[index][10] = objectData[currentLevel][index][column+1]&0xFF;
        objectStates[index][6] = 0;
        objectStates[index][7] = 0;
    }

    // cases fall through, so every listed state returns layer < 6; other states return false
    private static boolean isPlayerAbove(byte type, int state) {
        // For example type 0 (layer 6) gives false, while type 1 (layer 3) gives true in every
        // listed state.
        byte layer = drawLayers[type];
        switch (state) {
            case 1:
            case 2:
            case 4:
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
            case 47:
            case 59:
                if (layer < 2) {
                    return true;
                }
            case 48:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
                if (layer < 4) {
                    return true;
                }
            case 55:
            case 56:
                if (layer < 5) {
                    return true;
                }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 44:
            case 46:
            case 49:
            case 57:
            case 58:
            case 61:
                if (layer < 6) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Tries each of the three effect slots once with the same burst at random offsets within 19
     * px, optionally shakes the screen, and plays the sound.
     */
    public final void spawnBurst(int x, int y, boolean shake) {
        for (int i = 0; i < effectIds.length; ++i) {
            spawnEffect(4, 9, x+this.rng.nextInt()%20, y+this.rng.nextInt()%20);
        }
        if (shake) {
            AppController.shakeTimer = 6;
        }
        SuperMIDlet.controller.playTrack(9, false);
    }

    /**
     * Jitters the effect by up to 4 px each way.
     */
    private void spawnHitEffect(int x, int y) {
        spawnEffect(4, 9, x+this.rng.nextInt()%5, y+this.rng.nextInt()%5);
    }

    /**
     * While something is held, moves the object to the player, and ends it above y 167. Reports
     * whether it lies in an active region (column 10 or 9 set): between the region's sides, below
     * its top and less than 60 px past its bottom.
     */
    private boolean checkRide(int index) {
        boolean riding = false;
        for (int i = 0; i < objectData[currentLevel].length; ++i) {
            int type = objectData[currentLevel][i][0]&0xFF;
            if (grabbedIndex != -1) {
                objectStates[index][0] = playerX;
                objectStates[index][1] = playerY;
            }
            if (objectStates[index][1] < 167) {
                setObjectState(index, (byte)4);
            }
            if (type == 19 && (objectStates[i][10] == 1 || objectStates[i][9] == 1) && objectStates[index][0] > objectStates[i][0] && objectStates[index][0] < objectStates[i][4]
                    && objectStates[index][1] < objectStates[i][5]+60 && objectStates[index][1] > objectStates[i][1]) {
                riding = true;
            }
        }
        return riding;
    }

    /**
     * Draws a bar of height h at the right edge, filled in proportion to riseOffset over
     * worldHeight, with a tick at the 80 px level that ends the ram. For example h 160 and
     * riseOffset 500 of 1000 give a fill of 80 and a tick 12 px up.
     */
    private static void paintPowerBar(Graphics g, int w, int h) {
        int x = viewWidth-w-5;
        int y = (viewHeight-h)>>1;
        int fillHeight = (h*riseOffset)/worldHeight;
        int baseline = (h*80)/worldHeight;
        GameScreen.resetClip(g);
        g.setColor(12772850);
        g.fillRect(x, y, w, h);
        g.setColor(78714);
        g.fillRect(x, y+h-fillHeight, w, fillHeight);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.setColor(16448250);
        g.fillRect(x-2, y+h-baseline, w+4, 2);
        g.setColor(0);
        g.drawRect(x-2, y+h-baseline, w+4, 2);
    }

    /**
     * Draws a w-wide bar 30 px above the object, filled health * w / 128; type 12 shows the damage
     * taken, |health - 128|. For example health 64 with w 24 fills 12. It also counts flashTimer
     * down, or zeroes it once health is negative.
     */
    private static void paintHealthBar(Graphics g, int w, int index) {
        int x = objectStates[index][0]-(w>>1)-cameraX;
        int y = objectStates[index][1]-cameraY-30;
        int hp = (objectData[currentLevel][index][0]&0xFF) == 12 ? Math.abs(objectHealth[index]-128) : objectHealth[index];
        int fillWidth = (hp*w)>>7;
        GameScreen.resetClip(g);
        g.setColor(10031377);
        g.fillRect(x, y, w, 4);
        g.setColor(16716049);
        g.fillRect(x, y, fillWidth, 4);
        g.setColor(0);
        g.drawRect(x, y, w, 4);
        flashTimer = objectHealth[index] < 0 ? 0 : (byte)(flashTimer-1);
    }

    /**
     * Draws a track across the top whose width stands for the world width. The player icon sits at
     * playerX scaled into it; for example w 180, world 3600 and playerX 1800 put it at 84 px,
     * shifted 3 px by facing. While the object moves, 37 px segments start at its x minus 114 and
     * stop at the bar's end.
     */
    private static void paintCarryBar(Graphics g, int top, int w, int index, boolean opt) {
        int h = hudImages[2].getHeight();
        int barX = (viewWidth-w)>>1;
        GameScreen.resetClip(g);
        g.setColor(4998721);
        g.fillRect(barX, top, w, h);
        int startX = playerX*(w-11)/worldWidth+barX+(facing == 3 ? -3 : 3);
        int borderX = (objectStates[index][0]-114)*w/worldWidth+barX;
        for (int xs = barX; xs < barX+w; xs += 5) {
            g.setClip(xs, top+(h>>1), xs+5 < barX+w ? 5 : barX+w-xs, 4);
            g.drawImage(hudImages[2], xs, top+(h>>1)-14, Graphics.TOP | Graphics.LEFT);
        }
        if (objectStates[index][3] == 2) {
            int xB = borderX;
            for(int i = 0; xB < barX+w && i != objectLinks[currentLevel][index].length+1; i += 2, xB += 37) {
                g.setClip(xB > barX ? xB : barX, top+(h>>2)-2, xB+37 < barX+w ? 37 : barX+w-xB, 15);
                g.drawImage(hudImages[2], xB-11, top+(h>>2)-2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if(opt) {
            for(int i = 0; i < objectData[currentLevel].length; ++i) {
                if ((objectData[currentLevel][i][0]&0xFF) == 11 && objectStates[i][3] < 3 && objectStates[i][11] == 1) {
                    int measureX = objectStates[i][0]*w/worldWidth+barX-3;
                    g.setClip(measureX, top+h-9, 6, 4);
                    g.drawImage(hudImages[2], measureX-6, top+h-5, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
        g.setClip(startX, top+(h>>2), 11, 14);
        if (facing == 3) g.drawImage(hudImages[2], startX, top+(h>>2), Graphics.TOP | Graphics.LEFT);
        else {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.drawImage(hudImages[2], startX-hudImages[2].getWidth()+11, top+(h>>2), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
        GameScreen.resetClip(g);
        g.setColor(10671004);
        g.drawRect(barX, top, w, h);
    }

    /**
     * Re-enables every solid rectangle by setting all entries to -1.
     */
    public static void clearLocks() {
        if (disabledBlocks != null) {
            for(int i = 0; i < disabledBlocks.length; ++i) disabledBlocks[i] = -1;
        }
    }

    /**
     * Drops per-level state, so the update and paint methods that check objectStates skip object
     * work until loadLevel runs again.
     */
    public static void reset() {
        disabledBlocks = null;
        objectStates = null;
        grabbedIndex = -1;
        targetIndex = -1;
    }
}
