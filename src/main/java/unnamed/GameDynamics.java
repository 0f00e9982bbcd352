/*
 * Runs the player and the level's objects for one screen: it parses packed sprite, animation,
 * object and collision data, steps the player's state machine and the object lifecycles once per
 * frame, resolves collisions, and draws everything. All state is held in static fields, so every
 * method reads and writes the same player position, object tables and flags. The data loaders must
 * run first: loadCollisions and loadLevelObjects before initLevel and loadLevel, and loadImages
 * before loadNeededImages or any drawing. After that, each frame calls update and then the draw
 * methods. Exceptions in most steps are caught and ignored, so a failing step leaves the state
 * partly updated and does not stop the frame.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameDynamics {
    /**
     * Indexed by object type 0..23 and read only by drawsPlayerAfter, which compares each entry
     * against the player's state to decide which object the player is drawn after. Because of the
     * fall-through there, only whether an entry is below 6 changes the result.
     */
    public static final byte[] drawLayers = { 6, 3, 0, 0, 0, 2, 0, 1, 6, 2, 5, 3, 3, 0, 3, 2, 3, 2, 0, 6, 0, 0, 0, 0 };
    /**
     * Per sheet, a table of 6-byte source rectangles: x low, x high, y low, y high, width, height.
     * drawFrame clips to one of these to show one piece of a sheet image.
     */
    public static byte[][][] frameSlots = null;
    /**
     * Indexed [sheet][animation][frame][part]. Each part is 3 bytes (slot index, signed x offset,
     * signed y offset), or 4 bytes with a leading flip byte when the animation's flag bit 64 is
     * set.
     */
    public static byte[][][][][] frameData = null;
    /**
     * Per sheet and animation, two bytes: frame count, then flags. The low 6 bits are the part
     * count, bit 64 marks per-part flip bytes, and bit 128 means the stream has no duration bytes.
     */
    public static byte[][][] animInfo = null;
    /**
     * Ticks each frame stays on screen, indexed [sheet][animation][frame]; every frame is 1 when
     * the animation's flag bit 128 is set.
     */
    public static byte[][][] frameDurations = null;
    /**
     * Sheet images by index. Only slots 0 and 9 survive loadNeededImages, which frees and reloads
     * all the others.
     */
    public static Image[] sprites = null;
    public static Image[] hudImages = null;
    /**
     * Current frame and tick of the player's animation on sheet 0 at lastState, advanced by
     * advanceAnim.
     */
    public static byte animFrame;
    public static byte animTimer;
    /**
     * Frame and tick counters shared by every drawSprite call for a given sheet and animation, so
     * all on-screen copies of a sprite animate in step.
     */
    public static byte[][] objFrame = null;
    public static byte[][] objTimer = null;
    /**
     * Animation index on sheet 0 last chosen by setAnimState, which is what drawPlayerAt actually
     * draws. Starts at -1, which advanceAnim treats as nothing to advance.
     */
    public static int lastState = -1;
    /**
     * lastX and lastY hold the position from the start of the current update. resolveCollisions
     * sweeps from them to the new position, and several checks restore the player to them to undo
     * a move.
     */
    public static int playerX = -1, playerY = -1, lastX = -1, lastY = -1;
    /**
     * pendingState holds a held steer (31..34) during a dash, or a 49 request that updateObjects
     * consumes. facing is 2 or 3; state 8 moves left and sets 2, state 9 moves right and sets 3.
     * facingDir is 0 up, 1 down, 2 left, 3 right, or -1 for none.
     */
    public static byte state = -1, pendingState = -1, facing = 2, facingDir = 2, queuedState = -1;
    /**
     * stateTimer counts updatePlayerState calls since the last transition. moveSpeed ramps up
     * while moving and down otherwise. queuedTimer is the speed of the glide that continues after
     * a move ends.
     */
    public static int stateTimer = 0, moveSpeed = 0, queuedTimer = 0;
    /**
     * Index of the object the player holds or hangs from, -1 for none; selectedType is that
     * object's type, set when it is taken.
     */
    public static int selectedObj = -1;
    public static byte selectedType = -1;
    public static boolean grabbed = false, rescued = false;
    /**
     * carryOffset is how far above the player a carried object is drawn. idleCounter debounces
     * empty input in changeState: -1 means no empty input is pending.
     */
    public static byte carryOffset = 0, idleCounter = -1;
    /**
     * True while the player's box centre is below the ground line or riding a type-19 object. It
     * lowers dash speed to 7 and top move speed to 3.
     */
    public static boolean inFill = false;
    /**
     * Three effect slots shared by spawnEffect and drawActiveEffects. A slot whose effectSheet is
     * -1 is free; otherwise it holds the sheet index.
     */
    public static int[] effectSheet = new int[3];
    public static int[] effectAnim = new int[3];
    public static int[] effectX = new int[3];
    public static int[] effectY = new int[3];
    public static int[] effectStep = new int[3];
    public static int[] effectTick = new int[3];
    public static int camX = 0, camY = 0;
    /**
     * World coordinates of the view's top-left corner. Every draw subtracts these to get screen
     * coordinates.
     */
    public static int camOriginX = 0, camOriginY = 0;
    /**
     * Counts updateObjects calls since loadLevel. Object start, zone-end and end times in the level
     * data are compared with it.
     */
    public static int frameCount = 0;
    public static int currentLevel = 0;
    /**
     * Index into levelPhysics, platforms and colliders; set by initLevel.
     */
    public static byte mode = 0;
    public static byte[][] levelIds = null;
    /**
     * Per level, one 25-byte record per object: type, 16-bit big-endian x, y, dx and dy, start
     * frame, zone end and end frame. Byte 15 is unused, because its links are stored in
     * chainLinks. Bytes 16..23 are four sheet/animation pairs, and byte 24 holds flag bits.
     */
    public static byte[][][] levelObjects = null;
    public static int viewWidth, viewHeight, worldWidth, worldHeight;
    /**
     * Per object, 12 ints: 0 x, 1 y, 2 progress 0..256, 3 lifecycle state 0..5, 4 and 5 per-tick
     * velocity, 6 frame, 7 tick, 8 countdown or extent, 9 sheet, 10 animation, 11 a per-type
     * marker.
     */
    public static int[][] objState = null;
    /**
     * Seven booleans per object, taken from the bits of record byte 24.
     */
    public static boolean[][] objFlags = null;
    /**
     * Health per object. Every object starts at 128, and damage subtracts from it.
     */
    public static short[] objHealth = null;
    /**
     * Remaining draw calls for which drawEffects shows a health bar; set to 20 by hits and counted
     * down in drawHealthBar.
     */
    public static byte hitFlash = 0;
    /**
     * Cursor for findNearestObj; each call moves it to the next eligible object.
     */
    public static int nearestObj = -1;
    /**
     * Proximity flags rebuilt from scratch by every checkTriggers call. changeState and
     * drawEffects read them to choose actions and prompts.
     */
    public static boolean touchingEnemy = false, nearPickup = false, nearTurret = false, nearSwitch = false;
    public static int nearTrap = -1;
    public static boolean doorOpen = false;
    /**
     * Type-19 object the player is inside this frame, -1 for none; pendingRide keeps the last one
     * so the exit splash can be placed at its surface.
     */
    public static int ridingObj = -1;
    public static boolean nearLift = false;
    public static boolean finished = false, stopped = false;
    public static boolean nearPortal = false;
    /**
     * savedVelX stores a carried type-8 object's x velocity while the player hangs from it;
     * releaseSelected puts it back.
     */
    public static int savedVelX = 0, pendingRide = -1;
    public static boolean paused = false;
    public static int nearObj = -1;
    /**
     * Per level and object, a variable-length list of other object indices, read as its own
     * length-prefixed list from the data stream.
     */
    public static byte[][][] chainLinks = null;
    /**
     * Per object slot, a collider index that collision checks must ignore, or -1. Both the
     * object's index and a chain-link value are used as the slot.
     */
    public static int[] blockedBy = null;
    /**
     * Per mode: initial altitude, rise step per tick, rise period, and pause length between rises.
     */
    public static short[][] levelPhysics = null;
    /**
     * Rectangles as {left, top, right, bottom} shorts. Platforms are surfaces that can be landed
     * on near their top; colliders are solid boxes.
     */
    public static short[][][] platforms = null;
    public static short[][][] colliders = null;
    /**
     * altitude is how far the ground line sits above the bottom of the world; the line is at
     * worldHeight - altitude. pushBack is a vertical correction left by the last box query in
     * findColliders.
     */
    public static int altitude = 0, risePause = 0, riseLeft = 0, collideCount = 0, pushBack = 0;
    public static boolean targetNear = false;
    /**
     * targetPos is a screen x returned by findTargetX. targetObj is the object the beam locked
     * onto; hitObj is the object last hit by fireShot.
     */
    public static int targetPos = -1, targetObj = -1, hitObj = -1;
    /**
     * Per indicator zone, how many indicators have already been drawn this frame;
     * drawThreatIndicator uses it to fan them out 4 px apart.
     */
    public static byte[] zoneCounts = null;
    /**
     * Eight drifting particles as {x, y, frame}, where frame is an animation on sheet 8 in the
     * range 3..5.
     */
    public static int[][] particles = null;
    public Random random = null;
    /**
     * Stays true unless loadLevel finds an object of type 13, 3 or 12. The mode-2 barrier at x 673
     * and its marker apply only while it is true.
     */
    public static boolean barrierActive = true;

    /**
     * Needs GameCanvas.width and height already set, since the view size is copied once here and
     * never refreshed.
     */
    public GameDynamics() {
        viewWidth = GameCanvas.width;
        viewHeight = GameCanvas.height;
        zoneCounts = new byte[8];
        random = new Random();
    }

    /**
     * Needs loadCollisions to have filled levelPhysics for this mode, and the AppController map
     * size to be set. currentLevel -1 keeps all object logic idle until loadLevel is called.
     */
    public void initLevel(byte m) {
        mode = m;
        currentLevel = -1;
        altitude = levelPhysics[mode][0];
        riseLeft = levelPhysics[mode][2];
        risePause = levelPhysics[mode][3];
        worldWidth = AppController.mapWidth * AppController.tileSize;
        worldHeight = AppController.mapHeight * AppController.tileSize;
        barrierActive = true;
        particles = new int[8][3];
        for (int i = 0; i < 8; i++) {
            // Math.abs of the remainder keeps positions in 0..worldWidth-1. A zero world size
            // would make this a division by zero.
            particles[i][0] = Math.abs(random.nextInt() % worldWidth);
            particles[i][1] = Math.abs(random.nextInt() % worldHeight);
            particles[i][2] = Math.abs(random.nextInt() % 3) + 3;
        }
        for (int i = 0; i < effectSheet.length; i++) {
            effectSheet[i] = -1;
            effectAnim[i] = 0;
            effectStep[i] = 0;
            effectTick[i] = 0;
            effectX[i] = 0;
            effectY[i] = 0;
        }
    }

    /**
     * Builds objState, objFlags, objHealth and blockedBy from the chosen level's records. It
     * resets the frame counter and selection first, so objects restart their schedules from frame
     * 0.
     */
    public void loadLevel(int levelIndex) {
        currentLevel = levelIndex;
        frameCount = 0;
        selectedObj = -1;
        doorOpen = false;
        barrierActive = true;
        // An index of -1 or past the end resets the counters but leaves the previous level's
        // tables in place.
        if (currentLevel == -1 || currentLevel >= levelObjects.length)
            return;
        blockedBy = new int[levelObjects[currentLevel].length];
        objState = new int[levelObjects[levelIndex].length][12];
        for (int i = 0; i < objState.length; i++) {
            blockedBy[i] = -1;
            int type = levelObjects[currentLevel][i][0] & 255;
            if (type == 13 || type == 3 || type == 12) {
                barrierActive = false;
            }
            // Worked example: bytes 0xFF,0xFE give 65534, and -(65534 ^ 65535) - 1 = -2. Values up
            // to 61439 stay positive.
            int destX = ((levelObjects[currentLevel][i][5] & 255) << 8) + (levelObjects[currentLevel][i][6] & 255);
            int destY = ((levelObjects[currentLevel][i][7] & 255) << 8) + (levelObjects[currentLevel][i][8] & 255);
            // values above 0xEFFF encode negative offsets
            if (destX > 61439)
                destX = -(destX ^ 65535) - 1;
            if (destY > 61439)
                destY = -(destY ^ 65535) - 1;
            objState[i][0] = ((levelObjects[currentLevel][i][1] & 255) << 8) + (levelObjects[currentLevel][i][2] & 255);
            objState[i][1] = ((levelObjects[currentLevel][i][3] & 255) << 8) + (levelObjects[currentLevel][i][4] & 255);
            objState[i][2] = 0;
            objState[i][3] = 0;
            objState[i][4] = destX;
            objState[i][5] = destY;
            objState[i][6] = 0;
            objState[i][7] = 0;
            objState[i][8] = 0;
            // The object starts on its default animation from record bytes 16 and 17. setObjAnim
            // later switches to the pair for each new lifecycle state.
            objState[i][9] = levelObjects[currentLevel][i][16] & 255;
            objState[i][10] = levelObjects[currentLevel][i][17] & 255;
            objState[i][11] = 0;
            switch (type) {
                case 7:
                    // Picks one of the first three objects, so the level needs at least three. The
                    // picked slot takes this object's type and animation bytes, and this slot
                    // becomes type 23. The change is written into levelObjects itself, so
                    // reloading the level sees the swapped data. If the picked slot comes later in
                    // the loop, its row is rebuilt from the swapped bytes when reached and draws
                    // again.
                    int targetIdx = Math.abs(random.nextInt() % 3);
                    if (targetIdx != i) {
                        levelObjects[currentLevel][targetIdx][0] = levelObjects[currentLevel][i][0];
                        levelObjects[currentLevel][i][0] = 23;
                        for (int b = 16; b < 24; b++) {
                            levelObjects[currentLevel][targetIdx][b] = levelObjects[currentLevel][i][b];
                            levelObjects[currentLevel][i][b] = 0;
                        }
                        objState[targetIdx][9] = objState[i][9];
                        objState[targetIdx][10] = objState[i][10];
                        objState[i][9] = 0;
                        objState[i][10] = 0;
                    }
                    break;
                case 12:
                    // In mode 2 a type-12 object marks the level finished, which stops
                    // raiseAltitude from moving the ground line.
                    if (mode == 2)
                        finished = true;
                    break;
                case 8:
                    savedVelX = 0;
                    break;
                case 13:
                    finished = false;
                    stopped = false;
                    break;
                // Stores the height between the object's y and its dy as the fill extent. With
                // sheet 0 the extent starts full in column 8 and updateObjects shrinks it.
                // Otherwise it is the limit in column 11 that column 8 grows toward.
                case 19:
                    if (objState[i][9] == 0) {
                        objState[i][8] = objState[i][5] - objState[i][1];
                    } else {
                        objState[i][11] = objState[i][5] - objState[i][1];
                    }
                    break;
            }
        }
        objFlags = new boolean[levelObjects[currentLevel].length][7];
        for (int i = 0; i < objFlags.length; i++) {
            for (int b = 0; b < 7; b++) {
                // Bit b of record byte 24 becomes flag b; for example 0x21 sets flags 0 and 5.
                objFlags[i][b] = (levelObjects[currentLevel][i][24] & 1 << b) != 0;
            }
        }
        objHealth = new short[levelObjects[currentLevel].length];
        for (int i = 0; i < objHealth.length; i++) {
            objHealth[i] = 128;
        }
    }

    public boolean hasActiveObjects() {
        // True when at least one object other than types 3 and 4 has lifecycle state below 3. A
        // null objState counts as none.
        int count = 0;
        if (objState == null)
            return false;
        for (int i = 0; i < objState.length; i++) {
            int type = levelObjects[currentLevel][i][0] & 255;
            if (type != 4 && type != 3 && objState[i][3] < 3) {
                count++;
            }
        }
        if (count > 0 && objState.length > 0)
            return true;
        return false;
    }

    public void loadImages() {
        // Room for 16 sheets. The tables allocated here are the
        // ones loadFrames writes into, so this must run before loadNeededImages.
        int sheetCount = 16;
        frameSlots = new byte[sheetCount][][];
        frameData = new byte[sheetCount][][][][];
        animInfo = new byte[sheetCount][][];
        frameDurations = new byte[sheetCount][][];
        objFrame = new byte[sheetCount][];
        objTimer = new byte[sheetCount][];
        sprites = new Image[16];
        byte[][][] spriteData = null;
        try {
            // Each entry of the packed file holds its bytes at index 1. Entries 14 and 15 give
            // sheet 9's image and frames, and entries 0 and 1 give sheet 0's.
            spriteData = SuperMIDlet.controller.saveStore.loadPackedData("/pf5");
            sprites[9] = Image.createImage(spriteData[14][1],
                    0, spriteData[14][1].length);
            loadFrames(9, spriteData[15][1]);
            sprites[0] = Image.createImage(spriteData[0][1], 0, spriteData[0][1].length);
            loadFrames(0, spriteData[1][1]);
            hudImages = new Image[3];
            hudImages[0] = Image.createImage(spriteData[16][1], 0, spriteData[16][1].length);
            AppController.loadProgress = 44;
            spriteData = null;
        } catch (Exception err) {
            System.out.println("Error in load() GameDynamics: " + err);
        }
    }

    public void loadNeededImages(boolean[] needed) {
        // Frees every sheet except 0 and 9, then loads only the sheets flagged in needed; sheets 4
        // and 8 may be forced on by the AppController checks. needed must have at most 10 entries,
        // the size of the index tables below.
        byte[][][] packData = SuperMIDlet.controller.saveStore.loadPackedData("/pf5");
        if (AppController.loadedMapId != 2) {
            if (AppController.scriptIndex < AppController.unlockThresholds[3] && AppController.scriptIndex > AppController.levelStartIndices[3])
                needed[4] = true;
            else if (AppController.subState == 20)
                needed[4] = true;
        }
        if (AppController.loadedMapId != 0 && AppController.loadedMapId != 5)
            needed[8] = true;
        for (int i = 0; i < sprites.length; i++) {
            if (i != 0 && i != 9) {
                sprites[i] = null;
                frameData[i] = null;
            }
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Exception err) {
        }
        // For sheet i, imageEntry and frameEntry give its image and frame entries; for example
        // sheet 3 uses entries 4 and 5. Sheets 2 and 7 are never loaded.
        byte[] frameEntry = new byte[] { 1, 3, -1, 5, 7, 9, 11, -1, 13, 15 };
        byte[] imageEntry = new byte[] { 0, 2, -1, 4, 6, 8, 10, -1, 12, 14 };
        for (int i = 0; i < needed.length; i++) {
            // The null test stops a sheet from being parsed twice. It works because the freeing
            // loop above nulled every slot except 0 and 9.
            if (needed[i] && frameEntry[i] != -1 && imageEntry[i] != -1 && sprites[i] == null) {
                System.out.println("Loading: " + i);
                sprites[i] = Image.createImage(packData[imageEntry[i]][1],
                        0, packData[imageEntry[i]][1].length);
                loadFrames(i, packData[frameEntry[i]][1]);
            }
        }
        // In slots 0 and 4 the tile image is not loaded here, so hudImages[1] keeps whatever it
        // held; if null, drawBackground and drawClipped draw nothing.
        if (AppController.loadedMapId != 0 && AppController.loadedMapId != 4) {
            hudImages[1] = Image.createImage(packData[17][1], 0,
                    packData[17][1].length);
        }
    }

    public void loadLevelObjects(byte[] data) {
        // Stream layout: a signed level count, then per level an id byte, an unsigned object
        // count, and 25 fields per object. Field 15 is replaced by a signed link count followed by
        // that many link bytes. A short stream throws, which is caught and printed, leaving the
        // tables partly filled.
        int dataPos = 0;
        try {
            byte levelCount = data[dataPos++];
            levelIds = new byte[levelCount][1];
            levelObjects = new byte[levelCount][][];
            chainLinks = new byte[levelCount][][];
            for (int i = 0; i < levelIds.length; i++) {
                levelIds[i][0] = data[dataPos++];
                int count = data[dataPos++] & 255;
                levelObjects[i] = new byte[count][25];
                chainLinks[i] = new byte[count][];
                for (int m = 0; m < levelObjects[i].length; m++) {
                    for (int b = 0; b < 25; b++) {
                        if (b != 15) {
                            levelObjects[i][m][b] = data[dataPos++];
                        } else {
                            byte linkCount = data[dataPos++];
                            chainLinks[i][m] = new byte[linkCount];
                            for (int n = 0; n < linkCount; n++) {
                                chainLinks[i][m][n] = data[dataPos++];
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            System.out.println("loadThreats(byte[]): " + err);
        }
    }

    public void loadCollisions(byte[] data) {
        // Only the mode equal to AppController.loadedMapId gets real values. Every other mode gets
        // correctly sized arrays of zeros while its bytes are skipped, so initLevel must be called
        // with that mode.
        int dataPos = 0;
        try {
            byte modeCount = data[dataPos++];
            levelPhysics = new short[modeCount][4];
            platforms = new short[modeCount][][];
            colliders = new short[modeCount][][];

            for (int m = 0; m < modeCount; m++) {
                boolean skipMode = false;
                if (AppController.loadedMapId == m) {
                    skipMode = false;
                } else {
                    skipMode = true;
                }
                if (skipMode == false) {
                    // Little-endian 16-bit value; for example bytes 0x2C,0x01 give 44 + 256 = 300.
                    levelPhysics[m][0] = (short) ((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
                    levelPhysics[m][1] = (short) (data[dataPos++] & 255);
                    levelPhysics[m][2] = (short) (data[dataPos++] & 255);
                    levelPhysics[m][3] = (short) (data[dataPos++] & 255);
                } else {
                    // Skips the five physics bytes so the count bytes that follow are still read
                    // from the right offset.
                    dataPos += 5;
                }
                byte platformCount = data[dataPos++];
                platforms[m] = new short[platformCount][4];
                if (skipMode == false) {
                    for (int p = 0; p < platformCount; p++) {
                        for (int v = 0; v < 4; v++) {
                            platforms[m][p][v] = (short) ((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
                        }
                    }
                } else {
                    // Each platform is four 2-byte values, so 8 bytes are skipped per entry.
                    dataPos += 8 * platformCount;
                }
                byte colliderCount = data[dataPos++];
                colliders[m] = new short[colliderCount][4];
                if (skipMode == false) {
                    for (int c = 0; c < colliderCount; c++) {
                        for (int n = 0; n < 4; n++) {
                            colliders[m][c][n] = (short) ((data[dataPos++] & 255) + ((data[dataPos++] & 255) << 8));
                        }
                    }
                } else {
                    dataPos += 8 * colliderCount;
                }
            }
        } catch (Exception err) {
            System.out.print("Load Collision (byte[]): " + err);
        }
    }

    /**
     * Parses one sheet's animation block into frameData, animInfo, frameDurations and the shared
     * counters, then reads its slot rectangles. Parse errors are swallowed, which can leave later
     * sheets' tables null.
     */
    private void loadFrames(int index, byte[] data) {
        int offset = 0;
        try {
            int frameGroupCount = data[offset++] & 255;
            frameData[index] = new byte[frameGroupCount][][][];
            animInfo[index] = new byte[frameGroupCount][2];
            frameDurations[index] = new byte[frameGroupCount][];
            objFrame[index] = new byte[frameGroupCount];
            objTimer[index] = new byte[frameGroupCount];

            for (int f = 0; f < frameGroupCount; f++) {
                animInfo[index][f][0] = data[offset++];
                animInfo[index][f][1] = data[offset++];
                // The low 6 bits give the part count, so an animation has at most 63 parts per
                // frame.
                int partCount = animInfo[index][f][1] & 63;
                frameDurations[index][f] = new byte[animInfo[index][f][0]];
                frameData[index][f] = new byte[animInfo[index][f][0]][partCount][];
                for (int x = 0; x < animInfo[index][f][0]; x++) {
                    if ((animInfo[index][f][1] & 128) == 0) {
                        frameDurations[index][f][x] = data[offset++];
                    } else {
                        frameDurations[index][f][x] = 1;
                    }
                    for (int p = 0; p < partCount; p++) {
                        // Bit 64 means each part has a leading flip byte: bit 0 mirrors in x and
                        // bit 1 in y, as drawFrame reads it.
                        if ((animInfo[index][f][1] & 64) == 64) {
                            frameData[index][f][x][p] = new byte[4];
                            for (int i = 0; i < 4; i++) {
                                frameData[index][f][x][p][i] = data[offset++];
                            }
                        } else {
                            frameData[index][f][x][p] = new byte[3];
                            for (int i = 0; i < 3; i++) {
                                frameData[index][f][x][p][i] = data[offset++];
                            }
                        }
                    }
                }
            }

            // The slot rectangles follow all animations. Frame parts refer to them by index, and
            // drawFrame skips any index beyond this count.
            int slotCount = data[offset++] & 255;
            frameSlots[index] = new byte[slotCount][6];
            for (int s = 0; s < slotCount; s++) {
                for (int i = 0; i < 6; i++) {
                    frameSlots[index][s][i] = data[offset++];
                }
            }
        } catch (Exception err) {
        }
    }

    public void setState(byte st, byte ft) {
        // Sets both facings together so the direction drawn and the direction reported agree. The
        // updatePlayerState call then runs one full step at once: it moves the player and counts
        // stateTimer.
        state = st;
        facing = ft;
        facingDir = ft;
        updatePlayerState();
    }

    // ==================== Animation ====================
    public void setAnimState(int s) {
        // Codes 100..119 name a pose and resolve to a pair on sheet 0: the even index when facing
        // is 2, the odd one otherwise. Any other value is used as the animation index directly.
        switch (s) {
            case 104:
                s = facing == 2 ? 0 : 1;
                break;
            case 100:
                s = facing == 2 ? 26 : 27;
                break;
            case 102:
                s = facing == 2 ? 2 : 3;
                break;
            case 103:
                s = facing == 2 ? 36 : 37;
                break;
            case 101:
                s = facing == 2 ? 30 : 31;
                break;
            case 105:
                s = facing == 2 ? 16 : 17;
                break;
            case 108:
                s = facing == 2 ? 22 : 23;
                break;
            case 106:
                s = facing == 2 ? 18 : 19;
                break;
            case 109:
                s = facing == 2 ? 24 : 25;
                break;
            case 107:
                s = facing == 2 ? 20 : 21;
                break;
            case 114:
                s = facing == 2 ? 8 : 9;
                break;
            case 115:
                s = facing == 2 ? 6 : 7;
                break;
            case 110:
                s = facing == 2 ? 14 : 15;
                break;
            case 111:
                s = facing == 2 ? 40 : 41;
                break;
            case 113:
                s = facing == 2 ? 44 : 45;
                break;
            case 112:
                s = facing == 2 ? 38 : 39;
                break;
            case 116:
                s = facing == 2 ? 32 : 33;
                break;
            case 117:
                s = facing == 2 ? 34 : 35;
                break;
            case 118:
                s = facing == 2 ? 42 : 43;
                break;
            case 119:
                s = facing == 2 ? 4 : 5;
                break;
        }
        // Restarting only on a change lets this be called every frame without freezing the
        // animation on frame 0.
        if (s != lastState) {
            animFrame = 0;
            animTimer = 0;
        }
        lastState = s;
    }

    public void setPlayerPos(int x, int y) {
        playerX = x;
        playerY = y;
    }

    // ==================== Player State Machine ====================
    public void changeState(byte st) {
        boolean allowed = true;
        // Empty input (0) must come twice in a row to count. From -1 the counter becomes 1 and
        // then 0 on the first call, which returns. On the second call a moving state maps to its
        // resting state; for example state 8 becomes 11. Any non-zero input clears the counter.
        if (st == 0) {
            if (idleCounter == -1)
                idleCounter = 1;
            if (idleCounter == 0) {
                switch (state) {
                    case 1:
                    case 40:
                    case 41:
                        st = 1;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        st = 5;
                        break;
                    case 8:
                    case 9:
                        st = 11;
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        st = 30;
                        break;
                    case 50:
                    case 51:
                        st = 48;
                        break;
                    case 52:
                    case 53:
                        st = 54;
                        break;
                    default:
                        break;
                }
                idleCounter = -1;
            } else {
                idleCounter--;
            }
        } else {
            idleCounter = -1;
        }
        if (st == 0)
            return;

        // Gates the request by the current state. allowed=false drops the request, though some
        // branches still record it in pendingState or switch state directly.
        switch (state) {
            case 4:
                if (st == 20)
                    allowed = true;
                else
                    allowed = false;
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 11:
                // While carrying, the launch and dash requests are refused from these states, so a
                // held object cannot start a dash.
                if (selectedObj != -1 && (st == 61 || st == 57 || st == 58 || st == 20
                        || st == 12 || st == 44 || st == 46
                        || (st >= 20 && st <= 23))) {
                    allowed = false;
                } else {
                    allowed = true;
                }
                break;
            case 10:
                allowed = false;
                break;
            case 20:
            case 21:
                // During a vertical dash only 6, 7, 10 and 5 end it. A 33 or 34 steer is kept in
                // pendingState and applied each tick in updatePlayerState; a new direction
                // restarts the ramp at speed 1. A 30 turns the held steer into a glide at the
                // current speed.
                if ((state == 20 && st == 7)
                        || (state == 20 && st == 6)
                        || (state == 21 && st == 6)
                        || (state == 21 && st == 7)
                        || st == 10
                        || st == 5) {
                    facingDir = facing;
                    allowed = true;
                    pendingState = -1;
                } else {
                    allowed = false;
                    if (st == 33 || st == 34) {
                        if (pendingState != st) {
                            moveSpeed = 1;
                            queuedState = -1;
                            queuedTimer = 0;
                        }
                        pendingState = st;
                    } else if (pendingState != -1 && st == 30) {
                        queuedState = pendingState;
                        pendingState = -1;
                        queuedTimer = moveSpeed;
                    }
                }
                break;
            case 22:
            case 23:
                // The horizontal dash works the same way, with 31 and 32 as vertical steers. A
                // request for 8 or 9 becomes 5 instead of a walk.
                if ((state == 22 && st == 9) || (state == 22 && st == 8)
                        || (state == 23 && st == 8) || (state == 23 && st == 9)
                        || st == 10
                        || st == 5) {
                    if (st == 8 || st == 9)
                        st = 5;
                    allowed = true;
                    pendingState = -1;
                } else {
                    allowed = false;
                    if (st == 31 || st == 32) {
                        if (pendingState != st) {
                            moveSpeed = 1;
                            queuedState = -1;
                            queuedTimer = 0;
                        }
                        pendingState = st;
                    } else if (pendingState != -1 && st == 30) {
                        queuedState = pendingState;
                        pendingState = -1;
                        queuedTimer = moveSpeed;
                    }
                }
                break;
            case 40:
                // A request arriving while facing 3 in state 40 turns to face 2, drops to state 1
                // and is discarded.
                if (facing == 3) {
                    facing = 2;
                    state = 1;
                    allowed = false;
                }
                break;
            case 41:
                if (facing == 2) {
                    facing = 3;
                    state = 1;
                    allowed = false;
                }
                break;
            case 48:
                // 49 is not a transition: it is left in pendingState, and updateObjects uses it to
                // slow the held object or lower the lift. Climbing (50..53) is allowed only once
                // updateObjects has set grabbed.
                if (st == 49) {
                    allowed = false;
                    pendingState = 49;
                } else if (st >= 50 && st <= 53) {
                    if (selectedObj != -1 && grabbed)
                        allowed = true;
                    else
                        allowed = false;
                }
                break;
            case 55:
                if (st == 49) {
                    allowed = false;
                    pendingState = 49;
                }
                break;
            default:
                break;
        }
        // In mode 4, past x 770 every non-empty request is replaced with a left dash, even when
        // the gate above refused it.
        if (mode == 4 && playerX > 770)
            st = 22;

        if (allowed) {
            switch (st) {
                case 12:
                case 42:
                    // With no enemy, turret or portal in reach, the action key tries the nearby
                    // targets in a fixed order: pickup, trap, lift (state 12 only), then switch.
                    // If none is present, it falls through to a plain 12 or 42 transition.
                    if (!touchingEnemy && !nearTurret && !nearPortal) {
                        if (nearPickup) {
                            AppController.clearPending();
                            state = 1;
                            // Completing the pickup also completes every object linked to it in
                            // chainLinks.
                            setObjState(nearObj, (byte) 4);
                            for (int j = 0; j < chainLinks[currentLevel][nearObj].length; j++) {
                                setObjState(chainLinks[currentLevel][nearObj][j], (byte) 4);
                            }
                            return;
                        }
                        if (nearTrap != -1 && !doorOpen) {
                            state = state == 42 ? (byte) 1 : (byte) 5;
                            openDoor();
                            return;
                        }
                        if (nearLift && st == 12) {
                            state = 48;
                            stopped = true;
                            risePause = 0;
                            return;
                        }
                        if (nearSwitch) {
                            setObjState(nearObj, (byte) 3);
                            return;
                        }
                        break;
                    }
                    // nearObj is the index checkTriggers recorded this frame. State 4 is set
                    // directly, so stateTimer is not reset here.
                    grabObject(nearObj);
                    if (touchingEnemy) {
                        carryOffset = 14;
                        selectedType = 5;
                        state = 4;
                        objState[selectedObj][5] = 0;
                    } else if (nearTurret) {
                        carryOffset = 14;
                        selectedType = 7;
                        state = 4;
                    }
                    return;
                case 20:
                    // A dash never starts directly: 20 from a standing state becomes the wind-up
                    // 59, and onAnimationEnd requests 20 when the wind-up finishes. 21, 22 and 23
                    // use 61, 57 and 58 in the same way.
                    if (state == 1 || state == 2 || state == 47) {
                        st = 59;
                    }
                    break;
                case 21:
                    if (state == 5 || state == 8 || state == 9 || state == 11
                            || state == 6 || state == 7 || state == 1) {
                        st = 61;
                    }
                    break;
                case 22:
                    if (state == 5 || state == 8 || state == 11) {
                        st = 57;
                    }
                    break;
                case 23:
                    if (state == 5 || state == 9 || state == 11) {
                        st = 58;
                    }
                    break;
                default:
                    break;
            }
            if (st != state) {
                // Leaving a movement state keeps its momentum as a glide. For example, leaving
                // state 8 at speed 6 gives queuedState 8 and queuedTimer 6, which
                // updatePlayerState decays by 2 per tick.
                if ((state >= 6 && state <= 9) || (state >= 50 && state <= 53)) {
                    queuedState = state;
                    queuedTimer = moveSpeed;
                    moveSpeed = 1;
                }
                stateTimer = 0;
                state = st;
                animTimer = 0;
                animFrame = 0;
            }
        }
    }

    private void grabObject(int i) {
        // Switches the object to its state-2 animation pair from bytes 18 and 19 without changing
        // its lifecycle state, and restarts that animation.
        AppController.clearPending();
        selectedObj = i;
        grabbed = false;
        objState[selectedObj][9] = levelObjects[currentLevel][selectedObj][18] & 255;
        objState[selectedObj][10] = levelObjects[currentLevel][selectedObj][19] & 255;
        objState[selectedObj][6] = 0;
        objState[selectedObj][7] = 0;
    }

    private void updatePlayerState() {
        // Speed rises by 1 per tick up to 8 (3 when inFill) while moving or steering, and falls
        // back to 1 otherwise. Entering the fill zone at speed 8 clamps it to 3 at once
        // through the else branch.
        if ((state >= 6 && state <= 9) || (state >= 50 && state <= 53) || (pendingState >= 31 && pendingState <= 34)) {
            int topSpeed = inFill ? 3 : 8;
            if (moveSpeed < topSpeed) {
                moveSpeed++;
            } else {
                moveSpeed = topSpeed;
            }
        } else if (moveSpeed > 1) {
            moveSpeed--;
        }
        switch (state) {
            case 1:
                setAnimState(102);
                if (stateTimer > 30)
                    state = 2;
                break;
            case 2:
                setAnimState(114);
                break;
            case 4:
                facingDir = -1;
                setAnimState(100);
                // Lifts the player 3 px on each of the first two ticks and 1 px on the next two (8
                // px total), then settles into state 5.
                if (stateTimer < 2)
                    playerY -= 3;
                else if (stateTimer < 4)
                    playerY--;
                else if (stateTimer >= 4)
                    state = 5;
                break;
            case 5:
                setAnimState(100);
                break;
            case 6:
                setAnimState(117);
                facingDir = 0;
                playerY -= moveSpeed;
                break;
            case 7:
                setAnimState(116);
                facingDir = 1;
                playerY += moveSpeed;
                break;
            case 8:
                facing = 2;
                facingDir = 2;
                setAnimState(28);
                playerX -= moveSpeed;
                break;
            case 9:
                facing = 3;
                facingDir = 3;
                setAnimState(29);
                playerX += moveSpeed;
                break;
            case 10:
                facingDir = -1;
                setAnimState(100);
                // Landing drops 3, 3, then 1 px before standing. Any carried object is placed at
                // the player's x, with a y offset chosen by its type, and then released.
                if (stateTimer < 2)
                    playerY += 3;
                else if (stateTimer < 3)
                    playerY++;
                else if (stateTimer >= 3) {
                    state = 1;
                    if (selectedObj != -1) {
                        objState[selectedObj][0] = playerX;
                        if (selectedType == 1)
                            objState[selectedObj][1] = playerY - 4;
                        else if (selectedType == 5)
                            objState[selectedObj][1] = playerY - 1;
                        else
                            objState[selectedObj][1] = playerY + 4;
                        releaseSelected();
                    }
                }
                // While a type-1 object is carried, its draw offset falls 8 px per tick during the
                // landing.
                if (selectedObj != -1 && selectedType == 1)
                    carryOffset -= 8;
                break;
            case 11:
                setAnimState(101);
                break;
            case 12:
                setAnimState(103);
                break;
            case 20:
                facingDir = 0;
                setAnimState(12);
                // Dashes move a fixed 12 px per tick, or 7 px when inFill, whatever moveSpeed
                // is.
                playerY -= inFill ? 7 : 12;
                break;
            case 21:
                facingDir = 1;
                setAnimState(13);
                playerY += inFill ? 7 : 12;
                break;
            case 22:
                facing = 2;
                facingDir = 2;
                setAnimState(10);
                playerX -= inFill ? 7 : 12;
                break;
            case 23:
                facing = 3;
                facingDir = 3;
                setAnimState(11);
                playerX += inFill ? 7 : 12;
                break;
            case 40:
                facing = 2;
                facingDir = 2;
                setAnimState(104);
                playerX -= 5;
                break;
            case 41:
                facing = 3;
                facingDir = 3;
                setAnimState(104);
                playerX += 5;
                break;
            case 42:
                setAnimState(105);
                break;
            case 43:
                setAnimState(106);
                break;
            case 44:
                setAnimState(107);
                break;
            case 45:
                setAnimState(108);
                break;
            case 46:
                setAnimState(109);
                break;
            case 47:
                setAnimState(110);
                if (stateTimer > 10)
                    state = 1;
                break;
            case 48:
                // While the held object is moving and not yet grabbed, the player is pinned 5 px
                // beside it and 60 px below its y. At a lift, the animation is held on its
                // second-to-last frame and the player rides 22 px under the lift.
                if (selectedObj != -1) {
                    if (objState[selectedObj][3] == 2 && !grabbed) {
                        if (facing == 2)
                            playerX = objState[selectedObj][0] + 5;
                        else
                            playerX = objState[selectedObj][0] - 5;
                        playerY = objState[selectedObj][1] + 60;
                    }
                } else if (nearLift) {
                    if (animFrame == 0 || animFrame == animInfo[0][lastState][0]) {
                        animFrame = (byte) (animInfo[0][lastState][0] - 2);
                    }
                    playerY = objState[nearObj][1] + 22;
                }
                setAnimState(111);
                break;
            case 50:
                setAnimState(111);
                playerY -= moveSpeed;
                break;
            case 51:
                setAnimState(118);
                playerY += moveSpeed;
                break;
            case 52:
                facing = 2;
                facingDir = 2;
                setAnimState(112);
                playerX -= moveSpeed;
                break;
            case 53:
                facing = 3;
                facingDir = 3;
                setAnimState(112);
                playerX += moveSpeed;
                break;
            case 54:
                setAnimState(113);
                if (stateTimer > 5)
                    state = 48;
                break;
            case 55:
                // While the rescue target is moving, the player is kept 65 px to its side,
                // opposite the facing.
                if ((nearObj != -1) && (objState[nearObj][3] == 2) && !rescued) {
                    if (facing == 2)
                        playerX = objState[nearObj][0] + 57 + 8;
                    else
                        playerX = objState[nearObj][0] - 57 - 8;
                }
                setAnimState(115);
                break;
            case 56:
                setAnimState(119);
                break;
            case 57:
                setAnimState(46);
                break;
            case 58:
                setAnimState(47);
                break;
            case 59:
                setAnimState(48);
                break;
            case 61:
                setAnimState(49);
                break;
        }
        // Dash steers use the ramped moveSpeed, so a held steer accelerates as a walk does.
        switch (pendingState) {
            case 31:
                playerY -= moveSpeed;
                break;
            case 32:
                playerY += moveSpeed;
                break;
            case 33:
                playerX -= moveSpeed;
                break;
            case 34:
                playerX += moveSpeed;
                break;
        }
        if (queuedState != -1) {
            // The glide loses 2 per tick and stops once below 1. Example: 8 moves the player 6, 4,
            // then 2 px, then ends, 12 px in total.
            if (queuedTimer > 0)
                queuedTimer -= 2;
            if (queuedTimer < 1)
                queuedState = -1;
            switch (queuedState) {
                case 6:
                case 50:
                    playerY -= queuedTimer;
                    break;
                case 7:
                case 51:
                    playerY += queuedTimer;
                    break;
                case 8:
                case 52:
                    playerX -= queuedTimer;
                    break;
                case 9:
                case 53:
                    playerX += queuedTimer;
                    break;
                case 31:
                    playerY -= queuedTimer;
                    break;
                case 32:
                    playerY += queuedTimer;
                    break;
                case 33:
                    playerX -= queuedTimer;
                    break;
                case 34:
                    playerX += queuedTimer;
                    break;
            }
        }
        stateTimer++;
    }

    // ==================== Collisions ====================
    public void resolveCollisions() {
        // Checks the player's box against the ground line, platforms and colliders, then clamps to
        // the world. The box is half-width halfW, height boxH and raised by offsetY. It is 4 by 30
        // by default, wider during dashes and lifted while hanging.
        int x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        int offsetX = 0;
        boolean inFillNow = false;
        int halfW = 4, boxH = 30, offsetY = 0;
        switch (state) {
            case 20:
            case 21:
                halfW = 7;
                boxH = 35;
                break;
            case 22:
            case 23:
                halfW = 17;
                boxH = 12;
                offsetY = 10;
                break;
            case 48:
                offsetY = -5;
                break;
        }
        // The box centre is below the ground line only when altitude is positive. Riding a type-19
        // object also counts, so its fill behaves like the ground below the line.
        if ((playerY - (boxH >> 1) > worldHeight - altitude && altitude > 0) || ridingObj != -1)
            inFillNow = true;

        if (inFillNow) {
            if (!inFill) {
                // The splash goes on the surface being crossed: the ridden object's fill top, or
                // the ground line.
                if (ridingObj != -1)
                    spawnEffect(8, 0, playerX, objState[ridingObj][1] + objState[ridingObj][8] + 2);
                else
                    spawnEffect(8, 0, playerX, worldHeight - altitude + 2);
                // Entering the zone keeps a quarter of the momentum; for example 8 becomes 2.
                moveSpeed >>= 2;
                queuedTimer >>= 2;
            }
            inFill = true;
        } else if (inFill) {
            if (pendingRide != -1) {
                spawnEffect(8, 0, playerX, objState[pendingRide][1] + objState[pendingRide][8] + 2);
                pendingRide = -1;
            } else {
                spawnEffect(8, 0, playerX, worldHeight - altitude + 2);
            }
            inFill = false;
        } else {
            inFill = false;
        }

        if (selectedObj != -1) {
            if (mode == 2) {
                // In mode 2 a carried object is delivered past x 688 within 15 px of the ground
                // line. The player is pushed back to the previous position, so the drop costs no
                // movement.
                if (playerX > 688 && Math.abs(playerY - (worldHeight - altitude)) < 15) {
                    objState[selectedObj][0] = playerX;
                    objState[selectedObj][1] = worldHeight - altitude;
                    setObjState(selectedObj, (byte) 4);
                    selectedObj = -1;
                    playerX = lastX;
                    playerY = lastY;
                }
                int trapIdx = findTrap(playerX, playerY);
                // Column 11 marks the penalty as applied, so each carried object is charged once.
                // setObjState then scores a type-5 delivery at 8 instead of 16.
                if (trapIdx != -1 && selectedObj != -1 && objState[selectedObj][11] == 0) {
                    objState[selectedObj][11] = 1;
                    int penalty = -7;
                    AppController.slotValues[AppController.slotIndex] += penalty;
                    SuperMIDlet.controller.addBubble("" + penalty, playerX - camOriginX, playerY - camOriginY);
                }
            } else if (selectedType == 7 && playerY < 300) {
                shake(playerX, playerY - carryOffset, true);
                setObjState(selectedObj, (byte) 4);
            }
        }

        // While locked, mode 2 keeps the player from descending onto the ground line past x 673 by
        // undoing the move and dropping to state 5. This is skipped while a dialog is open.
        if (mode == 2 && !AppController.cutsceneActive && playerY > lastY && barrierActive && playerX > 673
                && Math.abs(playerY - (worldHeight - altitude)) < 15) {
            playerX = lastX;
            playerY = lastY;
            changeState((byte) 5);
        }

        // Surface sticking
        if (((state >= 6 && state <= 9) || state == 5) && selectedObj == -1 || state == 22 && mode == 4) {
            int dropDist = 0;
            if (state == 22)
                dropDist = -5;
            // In mode 4 the search tolerates 11 px and trims 80 px off each platform's right end;
            // the 5 px lift during a left dash checks slightly higher.
            int platFound = findPlatform(playerX, playerY + dropDist, mode == 4);
            if (platFound != -1) {
                // The player stands 8 px above the platform top with all momentum cleared before
                // the landing state starts.
                playerY = platforms[mode][platFound][1];
                playerY -= 8;
                moveSpeed = 0;
                queuedTimer = 0;
                if (selectedObj != -1 && selectedType == 1 && !grabbed) {
                    setObjState(selectedObj, (byte) 3);
                    objState[selectedObj][1] = platforms[mode][platFound][1] - 1;
                    selectedObj = -1;
                    AppController.shakeTimer = 5;
                }
                changeState((byte) 10);
            }
        }

        if (state == 1 || state == 40 || state == 41) {
            // The probe is shifted 8 px toward the walking direction. Colliders listed in
            // blockedBy are ignored, and the player falls when neither a collider nor a platform
            // within 8 px supports the box.
            if (state == 40) offsetX = -8;
            if (state == 41) offsetX = 8;
            int[] hitColliders = findColliders(playerX - halfW + offsetX, playerY - boxH,
                    playerX + halfW + offsetX, playerY + 5);
            if (blockedBy != null) {
                for (int b = 0; b < 2; b++) {
                    for (int c = 0; c < blockedBy.length; c++) {
                        if (blockedBy[c] == hitColliders[b] && blockedBy[c] != -1)
                            hitColliders[b] = -1;
                    }
                }
            }
            int snapPlatform;
            if (hitColliders[0] == -1 && hitColliders[1] == -1)
                snapPlatform = findPlatform(playerX, playerY, false);
            else
                snapPlatform = 0;
            if (snapPlatform == -1)
                changeState((byte) 5);
        }

        // Swept bounding box between the previous and current position
        if (playerX <= lastX) {
            x1 = playerX - halfW;
            x2 = lastX + halfW;
        } else if (playerX > lastX) {
            x1 = lastX - halfW;
            x2 = playerX + halfW;
        }
        if (playerY <= lastY) {
            y1 = playerY - offsetY - boxH;
            y2 = lastY - offsetY;
        } else if (playerY > lastY) {
            y1 = lastY - offsetY - boxH;
            y2 = playerY - offsetY;
        }

        // Sweeps one box over the whole move from lastX/lastY, so a fast dash cannot pass through
        // a thin collider. Hitting any collider listed in blockedBy returns at once and also skips
        // the world clamps below.
        int[] collIndices = findColliders(x1, y1 - 1, x2, y2 - 1);
        for (int c = 0; c < 2; c++) {
            if (collIndices[c] != -1) {
                if (blockedBy != null) {
                    for (int b = 0; b < blockedBy.length; b++) {
                        if (blockedBy[b] == collIndices[c])
                            return;
                    }
                }
                // Moving down onto a collider whose top is at or below the previous y counts as
                // landing. If either edge is within 15 px, the player is nudged sideways off it.
                // For example, x1 95 against a right edge of 100 moves the player 6 px right.
                // Otherwise momentum stops and the landing state starts.
                if (playerY > lastY && colliders[mode][collIndices[c]][1] >= lastY
                        && state != 22 && state != 23) {
                    playerY = colliders[mode][collIndices[c]][1] - 1;
                    if (Math.abs(x1 - colliders[mode][collIndices[c]][2]) < 15) {
                        playerX += Math.abs(x1 - colliders[mode][collIndices[c]][2]) + 1;
                    } else if (Math.abs(x2 - colliders[mode][collIndices[c]][0]) < 15) {
                        playerX -= Math.abs(x2 - colliders[mode][collIndices[c]][0]) + 1;
                    } else {
                        moveSpeed = 0;
                        queuedTimer = 0;
                        if (selectedObj != -1 && selectedType == 1 && !grabbed) {
                            setObjState(selectedObj, (byte) 3);
                            objState[selectedObj][1] = colliders[mode][collIndices[c]][1] - 1;
                            selectedObj = -1;
                            AppController.shakeTimer = 5;
                        }
                        changeState((byte) 10);
                    }
                } else if (playerX < lastX && colliders[mode][collIndices[c]][2] < lastX) {
                    // The player is placed 1 px clear of the right face. Within 15 px of a top or
                    // bottom corner the player slides vertically past it; otherwise a left dash
                    // ends.
                    playerX = colliders[mode][collIndices[c]][2] + halfW + 1;
                    if (state != 40) {
                        if (Math.abs(y1 - colliders[mode][collIndices[c]][3]) < 15)
                            playerY += Math.abs(y1 - colliders[mode][collIndices[c]][3]) + 1;
                        else if (Math.abs(y2 - colliders[mode][collIndices[c]][1]) < 15)
                            playerY -= Math.abs(y2 - colliders[mode][collIndices[c]][1]) + 1;
                        else if (state == 22)
                            changeState((byte) 5);
                    }
                } else if (playerX > lastX && colliders[mode][collIndices[c]][0] > lastX) {
                    playerX = colliders[mode][collIndices[c]][0] - halfW - 1;
                    if (state != 41) {
                        if (Math.abs(y1 - colliders[mode][collIndices[c]][3]) < 15)
                            playerY += Math.abs(y1 - colliders[mode][collIndices[c]][3]) + 1;
                        else if (Math.abs(y2 - colliders[mode][collIndices[c]][1]) < 15)
                            playerY -= Math.abs(y2 - colliders[mode][collIndices[c]][1]) + 1;
                        else if (state == 23)
                            changeState((byte) 5);
                    }
                } else if (playerY < lastY && colliders[mode][collIndices[c]][3] < lastY) {
                    // Moving up into a collider places the box 1 px below its bottom. An upward
                    // dash that hits the middle rather than a corner ends.
                    playerY = colliders[mode][collIndices[c]][3] + offsetY + boxH + 1;
                    if (Math.abs(x1 - colliders[mode][collIndices[c]][2]) < 15)
                        playerX += Math.abs(x1 - colliders[mode][collIndices[c]][2]) + 1;
                    else if (Math.abs(x2 - colliders[mode][collIndices[c]][0]) < 15)
                        playerX -= Math.abs(x2 - colliders[mode][collIndices[c]][0]) + 1;
                    else if (state == 20)
                        changeState((byte) 5);
                } else if (playerY > lastY && colliders[mode][collIndices[c]][1] > lastY - offsetY) {
                    playerY = colliders[mode][collIndices[c]][1] + offsetY - 1;
                    if (Math.abs(x1 - colliders[mode][collIndices[c]][2]) < 15)
                        playerX += Math.abs(x1 - colliders[mode][collIndices[c]][2]) + 1;
                    else if (Math.abs(x2 - colliders[mode][collIndices[c]][0]) < 15)
                        playerX -= Math.abs(x2 - colliders[mode][collIndices[c]][0]) + 1;
                    else if (state == 21)
                        changeState((byte) 5);
                } else {
                    // This is reached when no directional case applied. pushBack from
                    // findColliders moves the player clear of the collider's top or bottom.
                    playerY += pushBack;
                    if (state == 21)
                        changeState((byte) 10);
                }
            }
        }

        // World boundary clamps
        if (playerY < 30) {
            // Only one of the four clamps runs per frame because of the else-if chain. A corner
            // overshoot is corrected on the next frame.
            moveSpeed = 0;
            queuedTimer = 0;
            playerY = 30;
            if (state == 20) changeState((byte) 5);
        } else if (playerX < 8) {
            moveSpeed = 0;
            queuedTimer = 0;
            playerX = 8;
            if (state == 22) changeState((byte) 5);
        } else if (playerX > worldWidth - 8) {
            moveSpeed = 0;
            queuedTimer = 0;
            playerX = worldWidth - 8;
            if (state == 23) changeState((byte) 5);
        } else if (playerY > worldHeight) {
            moveSpeed = 0;
            queuedTimer = 0;
            playerY = worldHeight;
            if (state == 21) changeState((byte) 5);
        }
    }

    // ==================== Main Update ====================
    public void update(boolean cutsceneActive, boolean scrolling, boolean animatingFloor) {
        // The snapshot must come first so that collisions sweep exactly this frame's movement.
        lastX = playerX;
        lastY = playerY;
        // While cutsceneActive is set and scrolling is not, animation, object lifecycles and player
        // movement pause. Triggers, the rising ground, particles, attacks and collisions still
        // run.
        if (!cutsceneActive || scrolling) {
            try {
                advanceAnim();
            } catch (Exception err) {
            }
            try {
                updateObjects();
            } catch (Exception err) {
            }
            try {
                updatePlayerState();
            } catch (Exception err) {
            }
        }
        try {
            checkTriggers();
        } catch (Exception err) {
        }
        if (!finished)
            raiseAltitude();
        driftParticles(cutsceneActive, animatingFloor);
        moveParticles();
        // The attack hooks run after movement and before collisions, each tied to a specific
        // player state.
        if (state == 46 || state == 45)
            computeTarget();
        else if (state == 44 || state == 43)
            meleeAttack();
        else if (state == 12 || state == 42)
            fireShot();
        try {
            resolveCollisions();
        } catch (Exception err) {
        }
    }

    // ==================== Drawing ====================
    public void drawBackground(Graphics g) {
        // Tiles the ground fill from the ground line down to the bottom of the view. The x offset
        // shifts by -1 on alternate pairs of frames.
        if (altitude <= 0 || hudImages[1] == null)
            return;
        try {
            int shiftX = 0;
            int tileWidth = hudImages[1].getWidth();
            int tileHeight = hudImages[1].getHeight();
            int groundY = (worldHeight - altitude) - camOriginY;

            if ((AppController.frameCounter & 2) == 2)
                shiftX = -1;
            if (altitude > 0 && groundY < viewHeight) {
                int startY = groundY < 0 ? 0 : groundY;
                GameScreen.resetClip(g);
                for (int x = 0; x < viewWidth; x += tileWidth) {
                    for (int y = startY; y < viewHeight; y += tileHeight) {
                        g.drawImage(hudImages[1], x + shiftX, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (mode == 2 && barrierActive && (camOriginX + viewWidth) > 673 && !finished)
                drawSprite(g, 1, 3, (673 - camOriginX), (groundY + ((frameCount % 8) >> 2)));

            int pipeSize = 39;
            if (groundY > 0 && groundY < viewHeight) {
                // A row of sheet-8 animation 6 runs along the ground line every 39 px, with its
                // frame cycling 0..2 via frameCount.
                for (int x = 0; x < viewWidth; x += pipeSize)
                    drawFrame(g, 8, 6, x, (groundY - 2), frameCount % 3);
            }

            if (mode == 2 && (nearLift && !finished && state == 48)) {
                drawGauge(g, 5, (viewHeight >> 1));
            }
        } catch (Exception err) {
        }
    }

    public void drawClipped(Graphics g, int x1, int y1, int x2, int y2) {
        try {
            if (hudImages[1] == null)
                return;
            // Fills a world-space rectangle with the ground tile: the rectangle is clamped to the
            // view and converted to screen space, and drawing is clipped to it. drawObjects uses
            // it to draw a type-19 object's fill.
            int tileW = hudImages[1].getWidth();
            int tileH = hudImages[1].getHeight();
            int xOff = 0;
            if (x2 < camOriginX || y2 < camOriginY
                    || x1 > camOriginX + viewWidth || y1 > camOriginY + viewHeight)
                return;
            if (x1 < camOriginX)
                x1 = camOriginX;
            if (y1 < camOriginY)
                y1 = camOriginY;
            if (x2 > camOriginX + viewWidth)
                x2 = camOriginX + viewWidth;
            if (y2 > camOriginY + viewHeight)
                y2 = camOriginY + viewHeight;

            if ((AppController.frameCounter & 2) == 2)
                xOff = -1;
            GameScreen.resetClip(g);
            SuperMIDlet.controller.clipTo(g, x1 - camOriginX, y1 - camOriginY, x2 - x1, y2 - y1);
            for (int px = x1; px < x2; px += tileW) {
                for (int py = y1; py < y2; py += tileH) {
                    g.drawImage(hudImages[1], px + xOff - camOriginX, py - camOriginY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } catch (Exception err) {
        }
    }

    public void drawParticles(Graphics g, boolean force) {
        // Particles are drawn only in mode 4 unless force is set. Each is culled against the view
        // using half the sprite size from objectSets.
        if (mode != 4 && !force)
            return;
        try {
            for (int i = 0; i < 8; i++) {
                int px = particles[i][0];
                int py = particles[i][1];
                int sw = AppController.objectSets[8][particles[i][2]][2] & 255;
                int sh = AppController.objectSets[8][particles[i][2]][3] & 255;
                sw = sw >> 1;
                sh = sh >> 1;
                if (px + sw < camOriginX || px - sw > camOriginX + viewWidth
                        || py + sh < camOriginY || py - sh > camOriginY + viewHeight)
                    continue;
                int drawX = px - camOriginX;
                int drawY = py - camOriginY;
                drawFrame(g, 8, particles[i][2], drawX, drawY, 0);
            }
        } catch (Exception err) {
        }
    }

    public void drawObjects(Graphics g) {
        // First finds the last object whose type layer lets the player be drawn after it, which
        // gives a simple depth order. With no such object, the player is drawn before every
        // object.
        int playerAfter = -1;
        if (currentLevel >= levelObjects.length || currentLevel == -1 || objState == null) {
            drawPlayer(g);
            return;
        }
        for (int m = 0; m < levelObjects[currentLevel].length; m++) {
            if (drawsPlayerAfter(levelObjects[currentLevel][m][0], state, objState[m][3]))
                playerAfter = m;
        }
        try {
            if (playerAfter == -1)
                drawPlayer(g);

            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                int type = levelObjects[currentLevel][i][0] & 255;
                // Waiting (0) and removed (5) objects are skipped, except type 19, whose fill must
                // still be drawn.
                if (objState[i][3] != 5 && objState[i][3] != 0 || (levelObjects[currentLevel][i][0] & 255) == 19) {
                    int sheetIdx = objState[i][9];
                    int anim = objState[i][10];
                    int frame = objState[i][6];
                    int spriteX = 0, spriteY = 0;
                    if (sheetIdx != 0) {
                        spriteX = AppController.objectSets[sheetIdx][anim][2] & 255;
                        spriteY = AppController.objectSets[sheetIdx][anim][3] & 255;
                    }
                    if (type == 19) {
                        spriteX = objState[i][4] - objState[i][0];
                        spriteY = objState[i][5] - objState[i][1];
                    } else if (type == 12) {
                        advanceFrame(i);
                    } else if (type == 11 && objState[i][3] > 1) {
                        if (objState[i][11] == 1)
                            advanceFrame(i);
                    } else {
                        objState[i][7]++;
                        if (objState[i][7] >= frameDurations[objState[i][9]][objState[i][10]][objState[i][6]]) {
                            objState[i][6]++;
                            objState[i][7] = 0;
                        }
                        // When a looping animation wraps, an object in state 4 or 3 is removed
                        // unless flag 4 or flag 3 respectively asks it to stay.
                        if (objState[i][6] >= animInfo[objState[i][9]][objState[i][10]][0]) {
                            if ((objState[i][3] == 4 && !objFlags[i][4]) || (objState[i][3] == 3 && !objFlags[i][3])) {
                                setObjState(i, (byte) 5);
                            }
                            objState[i][6] = 0;
                        }
                    }
                    // Objects are culled using their objectSets size, and the carried object is
                    // skipped because drawPlayerAt draws it over the player.
                    if (objState[i][0] + spriteX >= camOriginX && objState[i][0] - spriteX <= camOriginX + viewWidth
                            && objState[i][1] + spriteY >= camOriginY && objState[i][1] - spriteY <= camOriginY + viewHeight
                            && i != selectedObj) {
                        boolean skipDraw = false;
                        if (type == 3 || type == 6 || type == 23 || type == 19)
                            skipDraw = true;
                        else if (type == 7 && AppController.subState != 18)
                            skipDraw = true;
                        int yShake = 0;
                        // In mode 2, a completed type-5 object bobs 0 or 1 px every four frames.
                        if (type == 5 && objState[i][3] == 4 && mode == 2)
                            yShake = (frameCount % 8) >> 2;
                        // Objects in state 1 stay hidden unless flag 6 makes them visible.
                        if (!skipDraw && (objState[i][3] != 1 || objFlags[i][6]))
                            drawFrame(g, sheetIdx, anim,
                                    objState[i][0] - camOriginX, objState[i][1] - camOriginY + yShake, frame);
                    }
                    if (type == 10 && !rescued && state == 55) {
                        drawSprite(g, 1, 19, objState[i][0] - 44 - camOriginX, objState[i][1] + 27 - camOriginY);
                        drawSprite(g, 1, 22, objState[i][0] - 26 - camOriginX, objState[i][1] + 27 - camOriginY);
                        drawSprite(g, 4, 10, playerX - 7 - camOriginX, playerY - camOriginY);
                    }
                }
                if (i == playerAfter)
                    drawPlayer(g);
                if ((levelObjects[currentLevel][i][0] & 255) == 19)
                    drawClipped(g, objState[i][0], objState[i][1] + objState[i][8], objState[i][4], objState[i][5]);
            }
        } catch (Exception err) {
        }
    }

    public void drawEffects(Graphics g) {
        // Draws edge indicators, prompt dots and carry markers. The zoneCounts reset must come
        // before any indicator, since each indicator adds to its zone count.
        if (currentLevel >= levelObjects.length || currentLevel == -1)
            return;
        for (int i = 0; i < 8; i++) {
            zoneCounts[i] = 0;
        }
        int targetType;
        try {
            if (objState == null)
                return;
            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                targetType = levelObjects[currentLevel][i][0] & 255;
                if (objState[i][3] == 5 || objState[i][3] == 0)
                    continue;

                // Indicators show objects with flag 5 in state 1 or 2 that are not carried. In
                // state 1, objects with flag 0 are excluded unless type 5 in modes 3 and 0, or
                // type 8.
                if (objFlags[i][5]
                        && i != selectedObj
                        && (objState[i][3] == 1 || objState[i][3] == 2)
                        && (!objFlags[i][0] || objState[i][3] != 1
                                || (targetType == 5 && (mode == 3 || mode == 0))
                                || targetType == 8)
                        && targetType != 4) {
                    // An indicator being drawn for AppController.selectedItem clears that selection
                    // and switches to state 5, sub-state 13.
                    if (AppController.selectedItem == i) {
                        AppController.selectedItem = -1;
                        SuperMIDlet.controller.setState(5, 13);
                    }
                    if (targetType == 10) {
                        drawThreatIndicator(g, objState[i][0] - 57, objState[i][1], objState[i][2], i);
                    } else if (targetType == 13) {
                        if (state != 48) {
                            int ex = objState[i][0] - camOriginX;
                            int ey = objState[i][1] - camOriginY;
                            // Type 13 gets arrows 30 px either side of it while on screen,
                            // flickering 1 px up and down. The edge indicator is used only when
                            // neither arrow fits.
                            int ei = ((AppController.frameCounter & 1) == 1) ? 1 : -1;
                            if (!drawOffscreenArrows(g, ex, ey + ei))
                                drawThreatIndicator(g, objState[i][0], objState[i][1], objState[i][2], i);
                        }
                    } else {
                        drawThreatIndicator(g, objState[i][0], objState[i][1], objState[i][2], i);
                    }
                } else if (targetType == 1 && !grabbed && objState[i][3] < 3) {
                    drawAimDot(g, objState[i][0] - camOriginX + (facing == 3 ? 8 : -8),
                            objState[i][1] - camOriginY + 25, true);
                }

                if (targetType == 10 && !rescued && state == 55) {
                    drawAimDot(g, playerX - camOriginX, playerY - 30 - camOriginY, true);
                } else if (targetType == 13 && nearLift && !finished && state == 48) {
                    drawAimDot(g, playerX - camOriginX + (facing == 3 ? 10 : -10),
                            playerY - 30 - camOriginY, true);
                } else if ((nearPickup || ((touchingEnemy || nearPortal) && selectedObj == -1) ||
                        (nearLift && state < 40)) && nearObj == i && objState[i][3] < 3) {
                    drawAimDot(g, playerX - camOriginX + 5, playerY - 30 - camOriginY, false);
                } else if ((nearSwitch || nearTurret) && nearObj == i && objState[i][3] < 3 && selectedObj == -1) {
                    drawAimDot(g, objState[i][0] - camOriginX, objState[i][1] - camOriginY - 10, false);
                } else if (nearTrap != -1 && !doorOpen && i == nearTrap && selectedObj == -1
                        && objState[chainLinks[currentLevel][i][0]][9] == 1) {
                    drawAimDot(g, objState[i][0] - camOriginX, objState[i][1] - camOriginY, false);
                }

                if ((targetType == 1 && grabbed) ||
                        (selectedType == 5 && ((mode != 2 && mode != 5) || (mode == 2 && playerX > 673))) ||
                        (selectedType == 8 && playerX > worldWidth - 50)) {
                    if (selectedObj == i) {
                        int dx = facing == 2 ? -16 : 16;
                        drawSprite(g, 9, 6, playerX + dx - camOriginX, playerY - 30 - camOriginY);
                    }
                }

                if (targetType == 7 && objState[i][3] < 3 && selectedObj == i) {
                    int dx = facing == 2 ? -16 : 16;
                    drawSprite(g, 9, 7, playerX + dx - camOriginX, playerY - 30 - camOriginY);
                }

                // The health bar goes over the object hit by fireShot or the one locked by the
                // beam, for types 6 and 12 only.
                if (hitFlash > 0 && (targetType == 6 || targetType == 12) && (hitObj != -1 || targetObj != -1)) {
                    if (i == hitObj)
                        drawHealthBar(g, 24, i);
                    else if (i == targetObj)
                        drawHealthBar(g, 24, i);
                }
            }
        } catch (Exception err) {
        }
    }

    private void advanceFrame(int frame) {
        // Plays once and holds: the frame index is clamped to the last frame instead of wrapping.
        objState[frame][7]++;
        if (objState[frame][7] >= frameDurations[objState[frame][9]][objState[frame][10]][objState[frame][6]]) {
            objState[frame][6]++;
            objState[frame][7] = 0;
        }
        if (objState[frame][6] >= animInfo[objState[frame][9]][objState[frame][10]][0]) {
            objState[frame][6] = animInfo[objState[frame][9]][objState[frame][10]][0] - 1;
        }
    }

    public void drawThreatIndicator(Graphics g, int x1, int y1, int progress, int index) {
        // Draws a 10 px cell from hudImages[0] at the screen edge in the direction of an
        // off-screen object, or 30 px left of it when on screen. Part of the cell is overdrawn to
        // show progress.
        int threatZone = 0;
        if (progress == 0 && mode == 2 && (levelObjects[currentLevel][index][0] & 255) == 5)
            return;

        // Progress 0..256 becomes a percent, and each half of the range uses its own pair of image
        // rows. Example: 192 gives 75%, rows 0 and 1, and a fill of 50%. 64 gives 25%, rows 1 and
        // 2, and a fill of 50%.
        int percent = (progress * 100) >> 8;
        if (percent > 100)
            percent = 100;

        int fillRow, backRow;
        if (percent < 50) {
            fillRow = 1;
            backRow = 2;
            percent <<= 1;
        } else {
            percent = (percent - 50) << 1;
            fillRow = 0;
            backRow = 1;
        }

        // Zones run clockwise from the top-left corner: 0 top-left, 1 top, 2 top-right, 3 right, 4
        // bottom-right, 5 bottom, 6 bottom-left, 7 left.
        if (x1 < camOriginX && y1 < camOriginY)
            threatZone = 0;
        else if (x1 > camOriginX + viewWidth && y1 < camOriginY)
            threatZone = 2;
        else if (x1 > camOriginX + viewWidth && y1 > camOriginY + viewHeight)
            threatZone = 4;
        else if (x1 < camOriginX && y1 > camOriginY + viewHeight)
            threatZone = 6;
        else if (x1 < camOriginX)
            threatZone = 7;
        else if (x1 > camOriginX + viewWidth)
            threatZone = 3;
        else if (y1 > camOriginY + viewHeight)
            threatZone = 5;
        else if (y1 < camOriginY)
            threatZone = 1;

        int winX = 0, winY = 0;
        if (threatZone == 0) {
            winX = 5;
            winY = 5;
        } else if (threatZone == 1) {
            winX = x1 - camOriginX;
            winY = 5;
            // An indicator too close to a corner along the top or right edge moves into the
            // top-right corner zone.
            if (winX > viewWidth - 30) {
                winX = viewWidth - 30;
                threatZone = 2;
            }
        } else if (threatZone == 2) {
            winX = viewWidth - 30;
            winY = 5;
        } else if (threatZone == 3) {
            winX = viewWidth - 15;
            winY = y1 - camOriginY - 10;
            if (winY < 20) {
                winX = viewWidth - 30;
                winY = 5;
                threatZone = 2;
            }
        } else if (threatZone == 4) {
            winX = viewWidth - 15;
            winY = viewHeight - 15;
        } else if (threatZone == 5) {
            winX = x1 - camOriginX - 10;
            winY = viewHeight - 15;
        } else if (threatZone == 6) {
            winX = 5;
            winY = viewHeight - 15;
        } else if (threatZone == 7) {
            winX = 5;
            winY = y1 - camOriginY - 10;
        }

        // Only corner zones are counted, so several corner indicators fan out 4 px apart, inward
        // from each corner. Edge zones are never counted, so their offset stays 0.
        if (threatZone % 2 == 0)
            zoneCounts[threatZone]++;

        if (threatZone >= 2 && threatZone <= 4)
            winX -= zoneCounts[threatZone] << 2;
        else
            winX += zoneCounts[threatZone] << 2;
        // In screen mode 13 the indicator for the player's own index blinks by skipping even
        // ticks.
        if (AppController.subState == 13 && ((AppController.frameCounter % 2) == 0) && index == AppController.pickupIndex)
            return;

        int winSizeX = 10, winSizeY = 10, flipAdjustX = 0, flipAdjustY = 0;
        // The fill grows along x for side and corner zones and along y for top and bottom.
        // Right-side and bottom zones are anchored at the far end of the cell, so the fill grows
        // toward the edge.
        if (threatZone == 7 || threatZone == 3 || threatZone == 0 ||
                threatZone == 2 || threatZone == 4 || threatZone == 6)
            winSizeX = percent * 10 / 100;
        if (threatZone == 1 || threatZone == 5)
            winSizeY = percent * 10 / 100;
        if (threatZone == 5)
            flipAdjustY = 10 - winSizeY;
        if (threatZone == 3 || threatZone == 2 || threatZone == 4)
            flipAdjustX = 10 - winSizeX;

        ImageDrawer rh = RendererFactory.createRenderer(g);
        int txOp = 0;
        // Zones reuse three image columns plus flips. Bit 8192 mirrors horizontally and 16384
        // vertically, as drawFrame uses them; 24576 sets both.
        if (threatZone == 2) {
            threatZone = 0;
            txOp = 8192;
        } else if (threatZone == 3) {
            threatZone = 2;
        } else if (threatZone == 4) {
            threatZone = 0;
            txOp = 24576;
        } else if (threatZone == 5) {
            threatZone = 1;
            txOp = 16384;
        } else if (threatZone == 6) {
            threatZone = 0;
            txOp = 16384;
        } else if (threatZone == 7) {
            threatZone = 2;
            txOp = 8192;
        }

        if (x1 >= camOriginX && y1 >= camOriginY && x1 <= camOriginX + GameCanvas.width && y1 <= camOriginY + GameCanvas.height) {
            threatZone = 2;
            txOp = 0;
            winX = x1 - 30 - camOriginX;
            winY = y1 - camOriginY;
        }

        int srcX, fillSrcY, backSrcY;
        // Under a flip the column and row positions are mirrored within the 30 px strip, so the
        // same cell is selected after the transform.
        if ((txOp & 8192) == 8192)
            srcX = 30 - threatZone * 10 - 10;
        else
            srcX = threatZone * 10;
        if ((txOp & 16384) == 16384) {
            fillSrcY = 30 - fillRow * 10 - 10;
            backSrcY = 30 - backRow * 10 - 10;
        } else {
            fillSrcY = fillRow * 10;
            backSrcY = backRow * 10;
        }

        SuperMIDlet.controller.clipTo(g, winX, winY, 10, 10);
        // Draws the background row backRow across the full cell, then overlays row fillRow clipped
        // to the fill size.
        rh.drawTransformed(hudImages[0], winX - srcX, winY - backSrcY, Graphics.TOP | Graphics.LEFT, txOp);
        SuperMIDlet.controller.clipTo(g, winX + flipAdjustX, winY + flipAdjustY, winSizeX, winSizeY);
        rh.drawTransformed(hudImages[0], winX - srcX, winY - fillSrcY, Graphics.TOP | Graphics.LEFT, txOp);
    }

    public boolean drawOffscreenArrows(Graphics g, int sx, int sy) {
        // Draws arrow cells 30 px either side of a screen point. The one at sx+30 uses the cell at
        // (0,20) of hudImages[0] and the one at sx-30 the cell at (20,20). Returns true if at
        // least one fit on screen.
        boolean drew = false;
        int leftX = sx + 30;
        int rightX = sx - 30;
        if (sy > 0 && sy < viewHeight) {
            if (leftX > 0 && leftX < viewWidth) {
                SuperMIDlet.controller.clipTo(g, leftX, sy, 10, 10);
                g.drawImage(hudImages[0], leftX, sy - 20, Graphics.TOP | Graphics.LEFT);
                drew = true;
            }
            if (rightX > 0 && rightX < viewWidth) {
                SuperMIDlet.controller.clipTo(g, rightX, sy, 10, 10);
                g.drawImage(hudImages[0], rightX - 20, sy - 20, Graphics.TOP | Graphics.LEFT);
                drew = true;
            }
        }
        return drew;
    }

    public void drawPlayer(Graphics g) {
        // -1 in either coordinate means the player has not been placed yet.
        if (playerX == -1 || playerY == -1)
            return;
        drawPlayerAt(g, playerX - camOriginX, playerY - camOriginY);
    }

    public void drawPlayerAt(Graphics g, int drawX, int drawY) {
        try {
            drawFrame(g, 0, lastState, drawX, drawY, animFrame);
            if (AppController.gameState != 4)
                drawAimLine(g);
            // The carried object is drawn over the player at the player's x, raised by
            // carryOffset, and uses its own animation column 6 as the frame.
            if (selectedObj != -1 && objState != null) {
                drawFrame(g, objState[selectedObj][9], objState[selectedObj][10],
                        playerX - camOriginX, (playerY - carryOffset) - camOriginY, objState[selectedObj][6]);
            }
        } catch (Exception err) {
        }
    }

    public void drawAimLine(Graphics g) {
        // At script opcode 17, while the marker is active and flag 4 is set, a prompt dot is drawn
        // at the centre of AppController.triggerBounds.
        if (AppController.scriptOpcodes[AppController.scriptIndex] == 17 && AppController.inTrigger && AppController.triggerBounds[4] == 1) {
            int cx = AppController.triggerBounds[0] + ((AppController.triggerBounds[2] - AppController.triggerBounds[0]) >> 1) - camOriginX;
            int cy = AppController.triggerBounds[1] + ((AppController.triggerBounds[3] - AppController.triggerBounds[1]) >> 1) - camOriginY;
            drawAimDot(g, cx, cy, false);
        }
        // The beam is drawn only after the fourth frame of the firing animation, from 7 px ahead
        // of the player to the locked target or the screen edge.
        if ((state == 45 || state == 46) && animFrame > 3) {
            int lx = playerX - camOriginX + (facing == 3 ? 7 : -7);
            int ly = (playerY - camOriginY) - (state == 46 ? 25 : 24);
            // The inner line starts 3 px or 1 px further along depending on bit 0 of
            // AppController.moveFrames, so the two dotted colours alternate.
            int offset = 3 - ((AppController.moveFrames & 1) << 1);
            int endX = targetNear ? targetPos : (facing == 3 ? GameCanvas.width : 0);

            g.setStrokeStyle(Graphics.DOTTED);
            GameScreen.resetClip(g);
            g.setColor(16751001);
            g.drawLine(lx, ly, endX, ly);
            g.setColor(16515330);
            g.drawLine(lx + (facing == 3 ? offset : -offset), ly, endX, ly);
            g.setStrokeStyle(Graphics.SOLID);
            if (targetNear) {
                byte targetType = levelObjects[currentLevel][targetObj][0];
                if (targetType == 6 || targetType == 12)
                    drawSprite(g, 0, 51, targetPos, ly);
                // Damage is applied from this draw call, so beam damage counts draw calls rather
                // than updates.
                applyBeamDamage();
            }
        }
    }

    public void drawActiveEffects(Graphics g) {
        // Each effect plays its animation once at a fixed world point and frees its slot after the
        // last frame.
        for (int i = 0; i < effectSheet.length; i++) {
            if (effectSheet[i] != -1) {
                drawFrame(g, effectSheet[i], effectAnim[i], effectX[i] - camOriginX, effectY[i] - camOriginY, effectStep[i]);
                effectTick[i]++;
                if (effectTick[i] >= frameDurations[effectSheet[i]][effectAnim[i]][effectStep[i]]) {
                    effectStep[i]++;
                    effectTick[i] = 0;
                    if (effectStep[i] >= animInfo[effectSheet[i]][effectAnim[i]][0]) {
                        effectSheet[i] = -1;
                    }
                }
            }
        }
    }

    public void drawSprite(Graphics g, int img, int spr, int drawX, int drawY) {
        // Frame counters are shared per sheet and animation. Drawing the same sprite twice in a
        // frame advances it twice, and the animation loops.
        try {
            drawFrame(g, img, spr, drawX, drawY, objFrame[img][spr]);
            objTimer[img][spr]++;
            if (objTimer[img][spr] >= frameDurations[img][spr][objFrame[img][spr]]) {
                objFrame[img][spr]++;
                objTimer[img][spr] = 0;
                if (objFrame[img][spr] >= animInfo[img][spr][0])
                    objFrame[img][spr] = 0;
            }
        } catch (Exception err) {
            System.out.println("GD.drawObject() Error: " + err);
        }
    }

    public void drawFrame(Graphics g, int imgIdx, int sprIdx, int drawX, int drawY, int frame) {
        // Composites one animation frame from its parts. Each part clips to its slot's width and
        // height at the draw point minus the part offset, and draws the sheet shifted so that slot
        // lands in the clip. Errors are swallowed, so a missing sheet draws nothing.
        try {
            int partCount = animInfo[imgIdx][sprIdx][1] & 63;
            boolean flip = (animInfo[imgIdx][sprIdx][1] & 64) == 64;
            for (int i = 0; i < partCount; i++) {
                boolean flipX = false, flipY = false;
                int pos = 0;
                if (flip) {
                    // The flip byte is read twice at index 0 before pos moves on, so both flags
                    // come from one byte.
                    if ((frameData[imgIdx][sprIdx][frame][i][pos] & 1) == 1)
                        flipX = true;
                    if ((frameData[imgIdx][sprIdx][frame][i][pos++] & 2) == 2)
                        flipY = true;
                }
                int slot = frameData[imgIdx][sprIdx][frame][i][pos++] & 255;
                if (slot <= frameSlots[imgIdx].length - 1) {
                    byte offX = frameData[imgIdx][sprIdx][frame][i][pos++];
                    byte offY = frameData[imgIdx][sprIdx][frame][i][pos++];
                    int sx = (frameSlots[imgIdx][slot][0] & 255) + ((frameSlots[imgIdx][slot][1] & 255) << 8);
                    int sy = (frameSlots[imgIdx][slot][2] & 255) + ((frameSlots[imgIdx][slot][3] & 255) << 8);
                    int sw = frameSlots[imgIdx][slot][4] & 255;
                    int sh = frameSlots[imgIdx][slot][5] & 255;

                    if (!flipX && !flipY) {
                        SuperMIDlet.controller.clipTo(g, drawX - offX, drawY - offY, sw, sh);
                        g.drawImage(sprites[imgIdx], drawX - offX - sx, drawY - offY - sy, Graphics.TOP | Graphics.LEFT);
                    } else {
                        SuperMIDlet.controller.clipTo(g, drawX - offX, drawY - offY, sw, sh);
                        ImageDrawer rh = RendererFactory.createRenderer(g);
                        int txOp = 0;
                        if (flipX) {
                            // Under a flip the source rectangle is mirrored. Example: a sheet 128
                            // px wide with a slot at x 10, width 20, is read from x 98.
                            sx = sprites[imgIdx].getWidth() - (sx + sw);
                            txOp |= 8192;
                        }
                        if (flipY) {
                            sy = sprites[imgIdx].getHeight() - (sy + sh);
                            txOp |= 16384;
                        }
                        rh.drawTransformed(sprites[imgIdx], drawX - offX - sx, drawY - offY - sy, Graphics.TOP | Graphics.LEFT, txOp);
                    }
                }
            }
        } catch (Exception err) {
        }
    }

    private void onAnimationEnd() {
        // Called by advanceAnim when the player's animation wraps. One-shot states return to rest,
        // and the wind-ups 57, 58, 59 and 61 start their dashes.
        switch (state) {
            case 11:
            case 12:
            case 44:
                changeState((byte) 5);
                break;
            case 42:
                changeState((byte) 47);
                break;
            case 43:
                changeState((byte) 1);
                break;
            case 45:
                // While any key is held the beam pose replays from its second-to-last frame, so
                // the beam stays up.
                if (GameCanvas.lastKeyAction != -1) {
                    animFrame = (byte) (animInfo[0][lastState][0] - 2);
                    break;
                }
                changeState((byte) 1);
                break;
            case 46:
                if (GameCanvas.lastKeyAction != -1) {
                    animFrame = (byte) (animInfo[0][lastState][0] - 2);
                    break;
                }
                changeState((byte) 5);
                break;
            case 55:
                if (rescued) {
                    changeState((byte) 1);
                    break;
                }
                // The rescue pose repeats until rescued is set; state 56 holds its last frames
                // indefinitely.
                changeState((byte) 55);
                break;
            case 56:
                animFrame = (byte) (animInfo[0][lastState][0] - 2);
                break;
            case 57:
                changeState((byte) 22);
                break;
            case 58:
                changeState((byte) 23);
                break;
            case 59:
                changeState((byte) 20);
                break;
            case 61:
                changeState((byte) 21);
                break;
            default:
                break;
        }
    }

    public void clearMomentum() {
        // Stops all carried momentum: ramp speed, glide and both held steers.
        moveSpeed = 0;
        queuedTimer = 0;
        pendingState = -1;
        queuedState = -1;
    }

    public void updateObjects() {
        // Steps every live object's lifecycle once, then the held-object and rescue mechanics, and
        // finally counts the frame. Every schedule time in the level data is measured in calls to
        // this method.
        int spanX = 0, ticksLeftX = 0, spanY = 0, ticksLeftY = 0;
        int innerProgress = 0;
        if (currentLevel < levelObjects.length && currentLevel != -1 && objState != null) {
            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                if (objState[i][3] == 5)
                    continue;
                int type = levelObjects[currentLevel][i][0] & 255;
                // Record bytes give the start position and three times: start, zone end and end.
                // An end of 0 means no end, and is replaced by a very large value.
                int startX = ((levelObjects[currentLevel][i][1] & 255) << 8) + (levelObjects[currentLevel][i][2] & 255);
                int startY = ((levelObjects[currentLevel][i][3] & 255) << 8) + (levelObjects[currentLevel][i][4] & 255);
                int startFrame = ((levelObjects[currentLevel][i][9] & 255) << 8) + (levelObjects[currentLevel][i][10] & 255);
                int zoneEnd = ((levelObjects[currentLevel][i][11] & 255) << 8) + (levelObjects[currentLevel][i][12] & 255);
                int endFrame = ((levelObjects[currentLevel][i][13] & 255) << 8) + (levelObjects[currentLevel][i][14] & 255);
                if (endFrame == 0)
                    endFrame = 9999999;

                // 0 waits until its start frame. In state 1, an object with flag 0 waits for the
                // zone end and then starts moving; other objects report time progress from start
                // to end. Example: start 100, end 300, frame 200 gives (100 << 8) / 200 = 128.
                if (objState[i][3] == 0 && frameCount > startFrame) {
                    setObjState(i, (byte) 1);
                } else if (objState[i][3] == 1) {
                    if (objFlags[i][0]) {
                        innerProgress = 0;
                        if (frameCount > zoneEnd) {
                            setObjState(i, (byte) 2);
                            if ((mode == 3 || mode == 0) && type == 5 && objState[i][5] > 0)
                                AppController.shakeTimer = 5;
                        }
                    } else {
                        if (type != 4)
                            innerProgress = ((frameCount - startFrame) << 8) / (endFrame - startFrame);
                        else
                            innerProgress = 0;
                    }
                } else if (objState[i][3] == 2) {
                    int distX = Math.abs(objState[i][0] - startX);
                    int distY = Math.abs(objState[i][1] - startY);

                    // Moving objects report progress toward the world edge they are heading for.
                    // Example: start x 100, world 800, velocity 4, now at x 300 gives progress
                    // (200 << 8) / 700 = 73 and column 8 = 500 / 4 = 125 ticks left.
                    if (objState[i][4] > 0) {
                        spanX = Math.abs(AppController.mapWidth * AppController.tileSize - startX);
                        ticksLeftX = spanX - distX;
                    } else if (objState[i][4] < 0) {
                        spanX = startX;
                        ticksLeftX = spanX - distX;
                    }
                    if (objState[i][5] > 0) {
                        spanY = Math.abs(AppController.mapHeight * AppController.tileSize - startY);
                        ticksLeftY = spanY - distY;
                    } else if (objState[i][5] < 0) {
                        spanY = startY;
                        ticksLeftY = spanY - distY;
                    }

                    if (objState[i][4] != 0) {
                        ticksLeftX = ticksLeftX / Math.abs(objState[i][4]);
                    }
                    if (objState[i][5] != 0) {
                        ticksLeftY = ticksLeftY / Math.abs(objState[i][5]);
                    }

                    if (objState[i][4] != 0) {
                        innerProgress = (distX << 8) / spanX;
                        objState[i][8] = ticksLeftX;
                    } else if (objState[i][5] != 0) {
                        innerProgress = (distY << 8) / spanY;
                        objState[i][8] = ticksLeftY;
                    } else if (endFrame != 0) {
                        innerProgress = ((frameCount - zoneEnd) << 8) / (endFrame - zoneEnd);
                        objState[i][8] = endFrame - frameCount;
                    }
                    // Velocity is added after progress is computed, so the progress shown is from
                    // before this tick's move.
                    objState[i][0] += objState[i][4];
                    objState[i][1] += objState[i][5];
                }

                if (type == 2 && objState[i][1] > worldHeight - altitude)
                    setObjState(i, (byte) 5);
                if (type == 5 && (objState[i][1] - 30) > worldHeight - altitude)
                    setObjState(i, (byte) 3);

                // Outside mode 3, type 5 progress rises as it nears the ground line. It is 0
                // beyond 400 px. At a gap of 300 it is 32, at 100 it is 160, and at 1 px it is
                // 191. At or below the line it is 256.
                if (type == 5 && mode != 3) {
                    int gap = (worldHeight - altitude) - objState[i][1];
                    if (gap < 1)
                        innerProgress = 256;
                    else if (gap < 200)
                        innerProgress = (((200 - gap) << 8) / 400 + 256) >> 1;
                    else if (gap < 400)
                        innerProgress = ((400 - gap) << 8) / 800;
                    else
                        innerProgress = 0;
                    if ((objState[i][1] - 30) > (worldHeight - altitude))
                        setObjState(i, (byte) 3);
                    if (mode == 5 && isBlockedAbove(i))
                        setObjState(i, (byte) 3);
                }

                // Type 19 with column 10 set animates its fill. With column 9 at 0 the fill top
                // descends to 0 and then the object completes. Otherwise it grows back to the
                // column-11 limit, which closes the door and completes the object and its chained
                // objects.
                if (type == 19 && objState[i][10] == 1) {
                    if (objState[i][9] == 0) {
                        objState[i][8]--;
                        if (objState[i][8] < 0) {
                            objState[i][8] = 0;
                            objState[i][10] = 0;
                            setObjState(i, (byte) 4);
                            objState[i][9] = 1;
                        }
                    } else {
                        objState[i][8]++;
                        if (objState[i][8] > objState[i][11]) {
                            doorOpen = false;
                            objState[i][8] = objState[i][11];
                            objState[i][9] = 0;
                            objState[i][10] = 0;
                            setObjState(i, (byte) 4);
                            setObjState(chainLinks[currentLevel][i][0], (byte) 4);
                            // The link's own second link is stored as the collider to ignore for
                            // that slot.
                            blockedBy[chainLinks[currentLevel][i][0]] = chainLinks[currentLevel][chainLinks[currentLevel][i][0]][1];
                            setObjState(chainLinks[currentLevel][chainLinks[currentLevel][i][0]][0], (byte) 4);
                        }
                    }
                }

                if (objState[i][3] != 4 && objState[i][3] != 3) {
                    // Running out of health, or outliving the end frame without flag 2, fails the
                    // object (state 3). A failing type 7 also spawns effects and plays the damage
                    // sound.
                    if (objHealth[i] < 1 || (frameCount > endFrame && !objFlags[i][2])) {
                        setObjState(i, (byte) 3);
                        if (type == 7) {
                            shake(objState[i][0], objState[i][1], true);
                            SuperMIDlet.controller.leaveFreeLook();
                        }
                    }
                }

                if (type == 5 && objState[i][0] > 673 && mode == 2)
                    objState[i][1] = worldHeight - altitude - 8;

                objState[i][2] = innerProgress;
            }
        }

        // A carried type-5 object follows the player exactly while walking, falling or landing.
        if (state >= 5 && state <= 11 && objState != null && selectedObj != -1 && selectedType == 5) {
            objState[selectedObj][0] = playerX;
            objState[selectedObj][1] = playerY;
        }

        if (objState != null) {
            if (state == 48) {
                if (selectedObj != -1) {
                    // Hanging from a type-8 object parks its x velocity in savedVelX and stops
                    // it. releaseSelected restores it.
                    if (selectedType == 8 && savedVelX == 0) {
                        savedVelX = objState[selectedObj][4];
                        objState[selectedObj][4] = 0;
                    } else if (selectedType != 5) {
                        // The object counts as grabbed once it has stopped; changeState allows
                        // climbing only after that. If the object fails, the player lets go and
                        // falls.
                        if (objState[selectedObj][5] == 0 && objState[selectedObj][4] == 0)
                            grabbed = true;
                        else {
                            if (objState[selectedObj][3] == 3) {
                                changeState((byte) 5);
                                pendingState = -1;
                                selectedObj = -1;
                            }
                            // Each 49 request slows the object's vertical speed by 1 toward zero.
                            // Otherwise the speed grows by 1 on even ticks up to the limit in
                            // record bytes 7 and 8.
                            if (pendingState == 49) {
                                pendingState = -1;
                                AppController.clearPending();
                                if (objState[selectedObj][5] > 0)
                                    objState[selectedObj][5]--;
                                else if (objState[selectedObj][5] < 0)
                                    objState[selectedObj][5]++;
                            } else if (selectedObj != -1 && AppController.frameCounter % 2 == 0) {
                                int maxDrop = ((levelObjects[currentLevel][selectedObj][7] & 255) << 8)
                                        + (levelObjects[currentLevel][selectedObj][8] & 255);
                                if (objState[selectedObj][5] < maxDrop)
                                    objState[selectedObj][5]++;
                            }
                        }
                    }
                } else if (nearLift && !finished) {
                    // At a lift each 49 request lowers the ground line by 8 px. Below 40 the level
                    // is finished, the player falls and the lift completes.
                    if (pendingState == 49) {
                        pendingState = -1;
                        AppController.clearPending();
                        altitude -= 8;
                    }
                    if (altitude < 40) {
                        finished = true;
                        stopped = false;
                        changeState((byte) 5);
                        setObjState(nearObj, (byte) 4);
                    }
                }
            }

            if (state == 55) {
                // The rescue target's x velocity is stepped toward 0 by each 49 request; at 0 the
                // rescue completes. Linked objects copy its velocity and lifecycle state every
                // tick.
                if (objState[nearObj][4] == 0) {
                    rescued = true;
                    paused = false;
                    setObjState(nearObj, (byte) 4);
                } else if (pendingState == 49) {
                    pendingState = -1;
                    AppController.clearPending();
                    if (objState[nearObj][4] > 0)
                        objState[nearObj][4]--;
                    else if (objState[nearObj][4] < 0)
                        objState[nearObj][4]++;
                }
                for (int i = 0; i < chainLinks[currentLevel][nearObj].length; i++) {
                    objState[chainLinks[currentLevel][nearObj][i]][4] = objState[nearObj][4];
                    objState[chainLinks[currentLevel][nearObj][i]][3] = objState[nearObj][3];
                }
            }
        }
        frameCount++;
    }

    // ==================== Object Helpers ====================
    public int getObjCountdown(int i) {
        // Returns remaining time in units of 10 frames; for example end 500 at frame 430
        // gives 7. It uses the end frame if set, else the zone end, and after the zone end the
        // countdown in column 8. An index or level of -1 returns -1, and type 10 returns 0.
        if (i == -1 || currentLevel == -1)
            return -1;
        int duration = 0;
        int type = levelObjects[currentLevel][i][0] & 255;
        int zoneEnd = ((levelObjects[currentLevel][i][11] & 255) << 8) + (levelObjects[currentLevel][i][12] & 255);
        int endFrame = ((levelObjects[currentLevel][i][13] & 255) << 8) + (levelObjects[currentLevel][i][14] & 255);

        if (type == 10)
            return 0;
        if (endFrame > 0) {
            duration = (endFrame - frameCount) / 10;
        } else if (type != 4) {
            if (frameCount <= zoneEnd)
                duration = (zoneEnd - frameCount) / 10;
            else if (frameCount > zoneEnd)
                duration = objState[i][8] / 10;
        }
        return duration;
    }

    public int findNearestObj(boolean reverse) {
        // Moves the selection cursor to the next eligible object after nearestObj in the chosen
        // direction. If none follows, it wraps to the first eligible index seen in the scan, or
        // -1. Example: eligible 2, 5 and 7 with cursor 5 moving forward gives 7; the next call
        // wraps to 2.
        int count = 0, selfIdx = 0;
        int id = -1;
        if (currentLevel >= levelObjects.length || currentLevel == -1 || objState == null)
            return nearestObj;
        if (!reverse)
            selfIdx = 0;
        else
            selfIdx = levelObjects[currentLevel].length - 1;
        for (int i = 0; i < levelObjects[currentLevel].length; i++) {
            int type = levelObjects[currentLevel][selfIdx][0] & 255;
            // Eligibility matches the indicator rule in drawEffects. In mode 2, a type-5 object
            // must also have non-zero progress.
            if (objState[selfIdx][3] > 0 && objState[selfIdx][3] < 3 && type != 4
                    && objFlags[selfIdx][5] && selfIdx != selectedObj
                    && (!objFlags[selfIdx][0] || objState[selfIdx][3] != 1
                            || (type == 5 && (mode == 3 || mode == 0)) || type == 8)
                    && (objState[selfIdx][2] != 0 || mode != 2 || type != 5)) {
                if (id == -1)
                    id = selfIdx;
                count++;
                if ((!reverse && selfIdx > nearestObj) || (reverse && selfIdx < nearestObj)) {
                    nearestObj = selfIdx;
                    return nearestObj;
                }
            }
            if (!reverse)
                selfIdx++;
            else
                selfIdx--;
        }
        // wrapped past the end: restart from the first candidate
        if (selfIdx == -1 || selfIdx == levelObjects[currentLevel].length) {
            if (count > 0)
                nearestObj = id;
            else
                nearestObj = -1;
        }
        return nearestObj;
    }

    public void checkTriggers() {
        // All proximity flags are cleared first, so they describe only this frame.
        nearPickup = false;
        touchingEnemy = false;
        nearTurret = false;
        nearSwitch = false;
        nearTrap = -1;
        ridingObj = -1;
        nearLift = false;
        nearPortal = false;
        nearObj = -1;
        if (currentLevel >= levelObjects.length || currentLevel == -1 || objState == null)
            return;
        for (int i = 0; i < levelObjects[currentLevel].length; i++) {
            byte type = levelObjects[currentLevel][i][0];
            // Moving objects with flag 2 test the point they will reach next tick, and a hit snaps
            // them 1 px above the collider's top. A type-11 object bounces up 16 px once and marks
            // column 11. Type 5 fails only while still moving vertically; any other type fails on
            // its first contact.
            if (objFlags[i][2] && objState[i][3] == 2) {
                int[] collWith = findColliders(objState[i][0] + objState[i][4],
                        objState[i][1] + objState[i][5], -1, -1);
                if (collWith[0] != -1 || collWith[1] != -1) {
                    for (int c = 0; c < 2; c++) {
                        if (collWith[c] != -1)
                            objState[i][1] = colliders[mode][collWith[c]][1] - 1;
                    }
                    if (type == 11 && (objState[i][11] & 1) == 0) {
                        objState[i][11] = 1;
                        objState[i][5] = 0;
                        objState[i][1] -= 16;
                    } else if (type != 5)
                        setObjState(i, (byte) 3);
                    else if (objState[i][5] != 0)
                        setObjState(i, (byte) 3);
                    if (type == 1) {
                        int screenX = objState[i][0] - camOriginX;
                        int screenY = objState[i][1] - camOriginY;
                        if (screenX > 0 && screenX < viewWidth && screenY > 0 && screenY < viewHeight)
                            AppController.shakeTimer = 5;
                    }
                }
            }

            // A moving type-1 object within 20 px across and 30 px of the player's chest is caught
            // when the player holds nothing. This puts the player into the hanging state 48 with a
            // 30 px carry offset and clears all momentum.
            if (objState[i][3] == 2 && type == 1 && state != 48 && selectedObj == -1) {
                if (Math.abs(playerX - objState[i][0]) < 20 && Math.abs(playerY - 30 - objState[i][1]) < 30) {
                    state = 48;
                    selectedObj = i;
                    grabbed = false;
                    selectedType = type;
                    if (selectedType != 5)
                        carryOffset = 30;
                    queuedTimer = 0;
                    pendingState = -1;
                    queuedState = -1;
                }
            } else if (type == 0 && state >= 20 && state <= 23 && objState[i][3] == 2) {
                int x1 = 0, y1 = 0;
                int w = 0, h = 0;
                // During a dash a moving type-0 object inside a box stretched in the dash
                // direction is completed. For example, state 22 covers x from playerX-17, 35 px
                // wide, and y from playerY-22, 12 px tall.
                switch (state) {
                    case 20:
                        x1 = -7;
                        w = 11;
                        y1 = -35;
                        h = 35;
                        break;
                    case 21:
                        x1 = -5;
                        w = 11;
                        y1 = -35;
                        h = 35;
                        break;
                    case 22:
                        x1 = -17;
                        y1 = -22;
                        w = 35;
                        h = 12;
                        break;
                    case 23:
                        x1 = -3;
                        y1 = -22;
                        w = 35;
                        h = 12;
                        break;
                }
                if (objState[i][0] >= playerX + x1 && objState[i][0] <= playerX + x1 + w && objState[i][1] >= playerY + y1 && objState[i][1] <= playerY + y1 + h) {
                    setObjState(i, (byte) 4);
                }
            } else if (type == 5 || type == 9 || type == 7 || type == 23 || type == 22 || type == 19 || type == 13 || type == 8) {
                // Interactive objects are ignored during a dash, except types 19 and 5.
                if (state < 20 || state > 23 || type == 19 || type == 5) {
                    if (type == 8 && objState[i][0] < -10) {
                        setObjState(i, (byte) 3);
                        SuperMIDlet.controller.stopMusic();
                    }
                    int dx = Math.abs(playerX - objState[i][0]);
                    // Reach is measured from a point 15 px above the player's y: under 28 px
                    // across and 30 px vertically.
                    int dy = Math.abs(playerY - 15 - objState[i][1]);
                    if (dx < 28 && dy < 30) {
                        nearObj = i;
                        if (objState[i][3] < 3) {
                            switch (type) {
                                case 5:
                                    // A type-5 object in reach is handled only when its y is below
                                    // that point (greater than playerY-15). If it is moving and
                                    // nothing is held, the player takes it into the lift state 4.
                                    // Otherwise its animation index is raised by one to highlight
                                    // it (not in mode 5).
                                    if (playerY - 15 < objState[i][1] && i != selectedObj) {
                                        if (objState[i][3] == 2 && selectedObj == -1) {
                                            grabObject(i);
                                            carryOffset = 14;
                                            selectedType = 5;
                                            state = 4;
                                            pendingState = -1;
                                            objState[selectedObj][5] = 0;
                                            break;
                                        }
                                        if (selectedObj == -1 && mode != 5)
                                            objState[i][10] = (levelObjects[currentLevel][i][17] & 255) + 1;
                                        if (state >= 20 && state <= 23)
                                            break;
                                        touchingEnemy = true;
                                    }
                                    break;
                                case 7:
                                    nearTurret = true;
                                    break;
                                case 8:
                                    nearPortal = true;
                                    break;
                                case 9:
                                    nearPickup = true;
                                    break;
                                case 13:
                                    nearLift = true;
                                    break;
                                case 22:
                                    nearTrap = i;
                                    break;
                                case 23:
                                    nearSwitch = true;
                                    break;
                            }
                        }
                    } else if (type == 5 && objState[i][3] != 2 && i != selectedObj) {
                        objState[i][10] = levelObjects[currentLevel][i][17] & 255;
                    } else if (type == 19) {
                        int boxH = 30, offsetY = 0;
                        switch (state) {
                            case 20:
                            case 21:
                                boxH = 35;
                                break;
                            case 22:
                            case 23:
                                boxH = 12;
                                offsetY = 10;
                                break;
                        }
                        // The player rides a type-19 object while inside its x span, with the box
                        // centre between the fill's top (y plus column 8) and its bottom.
                        if (playerX > objState[i][0] && playerX < objState[i][4]
                                && playerY - offsetY - (boxH >> 1) > objState[i][1] + objState[i][8]
                                && playerY - offsetY - (boxH >> 1) < objState[i][5]) {
                            ridingObj = i;
                            nearObj = i;
                            pendingRide = i;
                        }
                    }
                }
            }
            // When the ground line rises past the top of the world, a live type-13 object fails
            // and the player falls.
            if (type == 13 && objState[i][3] < 3 && altitude > worldHeight) {
                setObjState(i, (byte) 3);
                stopped = false;
                state = 5;
            }
        }
    }

    private void applyBeamDamage() {
        // Called from drawAimLine on every draw while the beam is locked on a target. Type 0 dies
        // on the first call; type 6 needs 43 calls from full health (128 / 3) and type 12 needs 19
        // (128 / 7).
        if (targetNear) {
            boolean destroyed = false;
            byte type = levelObjects[currentLevel][targetObj][0];
            if (type == 0) {
                objHealth[targetObj] -= 128;
                if (objHealth[targetObj] < 1) {
                    spawnEffect(4, 9, objState[targetObj][0] + random.nextInt() % 5, objState[targetObj][1] + random.nextInt() % 5);
                    setObjState(targetObj, (byte) 4);
                    destroyed = true;
                }
            } else if (type == 6) {
                objHealth[targetObj] -= 3;
                hitFlash = 20;
                if (objHealth[targetObj] < 1) {
                    shake(objState[targetObj][0], objState[targetObj][1], true);
                    AppController.resetObjects(objState[targetObj][0], objState[targetObj][1], 35);
                    // The destroyed object's first link value is written into blockedBy at that
                    // same index, so the collider with that index is ignored.
                    blockedBy[chainLinks[currentLevel][targetObj][0]] = chainLinks[currentLevel][targetObj][0];
                    setObjState(targetObj, (byte) 4);
                    destroyed = true;
                }
            } else if (type == 12) {
                hitFlash = 20;
                objHealth[targetObj] -= 7;
                if (objHealth[targetObj] < 1) {
                    setObjState(targetObj, (byte) 4);
                    destroyed = true;
                }
            }
            // Destroying the target ends the beam, returning to standing (1) or falling (5)
            // depending on which beam pose was used.
            if (destroyed) {
                AppController.clearPending();
                if (state == 45) {
                    state = 1;
                } else if (state == 46) {
                    state = 5;
                }
            }
        }
    }

    private void openDoor() {
        AppController.clearPending();
        // Works only when the trap's first linked object has column 9 set to 1. Then the trap
        // completes, the second link's chain is failed and unblocked, and links 3 and 4 complete.
        // Both linked objects get column 10 set, which starts their fill animation in
        // updateObjects.
        if (objState[chainLinks[currentLevel][nearTrap][0]][9] == 1) {
            doorOpen = true;
            setObjState(nearTrap, (byte) 4);
            if (chainLinks[currentLevel][chainLinks[currentLevel][nearTrap][1]].length != 0) {
                setObjState(chainLinks[currentLevel][chainLinks[currentLevel][nearTrap][1]][0], (byte) 3);
                blockedBy[chainLinks[currentLevel][chainLinks[currentLevel][nearTrap][1]][0]] = -1;
                setObjState(chainLinks[currentLevel][chainLinks[currentLevel][nearTrap][1]][1], (byte) 3);
            }
            if (chainLinks[currentLevel][nearTrap].length > 2) {
                setObjState(chainLinks[currentLevel][nearTrap][2], (byte) 4);
                setObjState(chainLinks[currentLevel][nearTrap][3], (byte) 4);
            }
            objState[chainLinks[currentLevel][nearTrap][0]][10] = 1;
            objState[chainLinks[currentLevel][nearTrap][1]][10] = 1;
        }
    }

    private void raiseAltitude() {
        // Alternates pauses and rises: risePause ticks of pause, then altitude rises by the step
        // each tick until riseLeft is spent. Example: step 2, period 10, pause 30 gives 30 idle
        // ticks, then 5 ticks raising 10 px. While stopped the rise is 1 px and there is no pause.
        if (altitude > 0) {
            if (risePause > 0) {
                risePause--;
            } else if (risePause < 1) {
                if (AppController.shakeTimer == -1) {
                    AppController.shakeTimer = 8;
                }
                if (!stopped) {
                    altitude += levelPhysics[mode][1];
                } else {
                    altitude++;
                }
                riseLeft -= levelPhysics[mode][1];
                // The player rises with the ground except in standing and firing states, where the
                // landing and collision checks keep them in place.
                if (state != 1 && state != 2 && state != 40 && state != 41 && state != 47 && state != 42 && state != 43 && state != 45) {
                    playerY -= levelPhysics[mode][1];
                }
                if (riseLeft < 1) {
                    riseLeft = levelPhysics[mode][2];
                    if (!stopped) {
                        risePause = levelPhysics[mode][3];
                    } else {
                        risePause = 0;
                    }
                }
            }
        }
    }

    private void driftParticles(boolean frozen, boolean forced) {
        // In mode 4, or when forced, the player is pushed right each frame: 12 px in most states,
        // 9 during a left dash, none while frozen or resting. Particles drift by the same amount
        // to suggest the scrolling.
        if (mode == 4 || forced) {
            int shift = 0;
            int drift;
            if (frozen) {
                drift = 18;
            } else if (state != 1 && state != 2 && state != 40 && state != 41 && state != 4 && state != 42 && state != 55 && state != 47
                    && state != 45 && state != 43) {
                if (state == 22) {
                    drift = 18;
                    shift = 9;
                } else {
                    drift = 12;
                    shift = 12;
                }
            } else {
                drift = 18;
            }
            playerX += shift;
            // At the right margin the player is clamped, and particles drift -18 during a right
            // dash and 1 otherwise.
            if (playerX > worldWidth - GameCanvas.centerX) {
                playerX = worldWidth - GameCanvas.centerX;
                if (state == 23) {
                    drift = -18;
                } else {
                    drift = 1;
                }
            }
            for (int i = 0; i < 8; i++) {
                particles[i][0] += drift;
            }
        }
    }

    private void computeTarget() {
        // Clears the lock, then scans along a line at chest height in screen space: 24 px above
        // the feet for pose 45, 25 for pose 46.
        targetNear = false;
        targetObj = -1;
        if (state == 45)
            targetPos = findTargetX((playerY - camOriginY) - 24, playerX - camOriginX);
        else
            targetPos = findTargetX((playerY - camOriginY) - 25, playerX - camOriginX);
    }

    private void moveParticles() {
        for (int i = 0; i < 8; i++) {
            particles[i][0]++;
            // A particle leaving 100 px past the right edge re-enters 100 px before the left edge
            // at a new random height.
            if (particles[i][0] > worldWidth + 100) {
                particles[i][0] = -100;
                particles[i][1] = Math.abs(random.nextInt() % worldHeight);
            }
        }
    }

    private void advanceAnim() {
        int sheet = 0;
        animTimer++;
        try {
            // The bounds checks leave the animation paused, rather than throwing, when lastState
            // or animFrame lies outside the loaded tables.
            if (lastState > -1 && lastState < frameDurations[sheet].length && animFrame > -1
                    && animFrame < frameDurations[sheet][lastState].length
                    && animTimer >= frameDurations[sheet][lastState][animFrame]) {
                animFrame++;
                animTimer = 0;
                if (animFrame >= animInfo[sheet][lastState][0]) {
                    animFrame = 0;
                    onAnimationEnd();
                }
            }
        } catch (Exception err) {
        }
    }

    // ==================== Release / Attack ====================
    private void releaseSelected() {
        // Ends carrying according to the held object's type, then clears the selection. A turret
        // fails with effects. A type-8 object past the right 50 px is delivered, which removes its
        // link; otherwise it resumes moving. Other types complete only if stopped, and type 5
        // depends on the mode.
        if (selectedObj == -1)
            return;
        if (selectedType == 7) {
            setObjState(selectedObj, (byte) 3);
            shake(objState[selectedObj][0], objState[selectedObj][1], true);
        } else if (selectedType == 8) {
            if (objState[selectedObj][0] > worldWidth - 50) {
                setObjState(selectedObj, (byte) 4);
                setObjState(chainLinks[currentLevel][selectedObj][0], (byte) 5);
                SuperMIDlet.controller.stopMusic();
            } else {
                objState[selectedObj][4] = savedVelX;
                savedVelX = 0;
                setObjState(selectedObj, (byte) 2);
            }
        } else if (selectedType != 5) {
            if (objState[selectedObj][4] == 0 && objState[selectedObj][5] == 0)
                setObjState(selectedObj, (byte) 4);
        } else {
            if (mode == 5)
                setObjAnim(selectedObj, objState[selectedObj][3]);
            else if (mode == 2 && playerX > 673)
                setObjState(selectedObj, (byte) 4);
            else if (mode == 0 || mode == 3)
                setObjState(selectedObj, (byte) 4);
        }
        pendingState = -1;
        selectedObj = -1;
    }

    private void meleeAttack() {
        // Hits only on the frame five before the animation's end. The strike point is 45 px ahead
        // of the player. A type-2 object inside its active window counts when within 40 px of that
        // point and 1..24 px above the feet; the one nearest the player's x dies.
        if (animFrame == (byte) (animInfo[0][lastState][0] - 5)) {
            int[] targets = new int[levelObjects[currentLevel].length];
            if (objState != null) {
                for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                    int type = levelObjects[currentLevel][i][0] & 255;
                    int start = ((levelObjects[currentLevel][i][9] & 255) << 8) + (levelObjects[currentLevel][i][10] & 255);
                    int end = ((levelObjects[currentLevel][i][13] & 255) << 8) + (levelObjects[currentLevel][i][14] & 255);
                    targets[i] = -1;
                    if (frameCount >= start && frameCount < end && type == 2 && objHealth[i] > 0) {
                        int hx;
                        if (facing == 2)
                            hx = playerX - 5 - 40;
                        else
                            hx = playerX + 5 + 40;
                        int dy = playerY - objState[i][1];
                        if (Math.abs(hx - objState[i][0]) < 40 && dy > 0 && dy < 25)
                            targets[i] = objState[i][0];
                    }
                }
            }

            int dist = 999, target = -1;
            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                if (targets[i] != -1 && dist > Math.abs(targets[i] - playerX)) {
                    dist = Math.abs(targets[i] - playerX);
                    target = i;
                }
            }
            if (target != -1) {
                objHealth[target] -= 128;
                if (facing == 2)
                    spawnEffect(3, 3, objState[target][0], objState[target][1]);
                else
                    spawnEffect(3, 1, objState[target][0], objState[target][1]);
                setObjState(target, (byte) 4);
            }
        }
    }

    private void fireShot() {
        // Fires on the frame three before the animation's end, at a point 12 px ahead and 20 px
        // up, against objects within 15 px. Types 0 and 11 take 128 damage. Type 6 takes 14, so 10
        // hits kill it from full health.
        if (animFrame != (byte) (animInfo[0][lastState][0] - 3))
            return;
        int dw = 0, dh = 0, damage = 0;
        hitObj = -1;
        if (currentLevel > -1 && objState != null) {
            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                int type = levelObjects[currentLevel][i][0] & 255;
                if ((objState[i][3] != 1 && objState[i][3] != 2)
                        || (type != 0 && type != 6 && type != 11)
                        || objHealth[i] <= 0)
                    continue;
                switch (type) {
                    case 0:
                    case 11:
                        damage = 128;
                        dw = 15;
                        dh = 15;
                        break;
                    case 6:
                        damage = 14;
                        dw = 15;
                        dh = 15;
                        break;
                }
                int px;
                if (facing == 2)
                    px = playerX - 12;
                else
                    px = playerX + 12;
                int py = playerY - 20;
                if (Math.abs(px - objState[i][0]) >= dw || Math.abs(py - objState[i][1]) >= dh)
                    continue;
                objHealth[i] -= damage;
                if (type == 0 || type == 6) {
                    hitObj = i;
                    hitFlash = 20;
                    spawnEffectDust(objState[i][0], objState[i][1]);
                    if (objHealth[i] < 1) {
                        if (type == 6) {
                            shake(objState[i][0], objState[i][1], true);
                            AppController.resetObjects(objState[i][0], objState[i][1], 35);
                            blockedBy[chainLinks[currentLevel][i][0]] = chainLinks[currentLevel][i][0];
                        }
                        setObjState(i, (byte) 4);
                    }
                } else if (type == 11) {
                    // Type 11 breaks only when, relative to the player, its x lies in the
                    // direction the player faces, within a 4 px allowance. It then marks its first
                    // link as a collider to ignore.
                    if (facing == 2 && objState[i][0] - 4 < playerX) {
                        spawnEffect(1, 14, objState[i][0], objState[i][1]);
                        if (chainLinks[currentLevel][i].length != 0)
                            blockedBy[i] = chainLinks[currentLevel][i][0];
                        setObjState(i, (byte) 4);
                    } else if (facing == 3 && objState[i][0] + 4 > playerX) {
                        spawnEffect(1, 13, objState[i][0], objState[i][1]);
                        if (chainLinks[currentLevel][i].length != 0)
                            blockedBy[i] = chainLinks[currentLevel][i][0];
                        setObjState(i, (byte) 4);
                    }
                }
            }
        }
    }

    // ==================== Effects ====================
    private void spawnEffect(int spr, int sprIdx, int x1, int y1) {
        // Uses the first free slot; with all three busy the effect is dropped silently.
        for (int i = 0; i < effectSheet.length; i++) {
            if (effectSheet[i] != -1)
                continue;
            effectSheet[i] = spr;
            effectAnim[i] = sprIdx;
            effectStep[i] = 0;
            effectTick[i] = 0;
            effectX[i] = x1;
            effectY[i] = y1;
            return;
        }
    }

    public void clearEffects() {
        for (int i = 0; i < effectSheet.length; i++)
            effectSheet[i] = -1;
    }

    private int[] findColliders(int x1, int y1, int x2, int y2) {
        // Returns the first two colliders that overlap the box, inclusive of edges, or -1 in each
        // unused slot. It also recomputes pushBack from the last overlapping collider whose top or
        // bottom edge the box straddles. Example: box y 90..110 against a top at 100 gives 100 -
        // 110 - 2 = -12.
        int[] found = new int[2];
        found[0] = -1;
        found[1] = -1;
        collideCount = 0;
        pushBack = 0;
        try {
            // x2 == -1 && y2 == -1 means a point test instead of a box test
            if (x2 == -1 && y2 == -1) {
                // A box whose x2 and y2 are both -1 cannot be queried, because those values select
                // the point test.
                for (int i = 0; i < colliders[mode].length; i++) {
                    if (x1 >= colliders[mode][i][0] && x1 <= colliders[mode][i][2]
                            && y1 >= colliders[mode][i][1] && y1 <= colliders[mode][i][3]) {
                        if (found[0] == -1)
                            found[0] = i;
                        else if (found[1] == -1)
                            found[1] = i;
                    }
                }
            } else {
                for (int i = 0; i < colliders[mode].length; i++) {
                    if (x2 >= colliders[mode][i][0] && colliders[mode][i][2] >= x1
                            && y2 >= colliders[mode][i][1] && colliders[mode][i][3] >= y1) {
                        if (found[0] == -1) {
                            found[0] = i;
                        } else if (found[1] == -1)
                            found[1] = i;
                        if (y2 > colliders[mode][i][1] && y1 < colliders[mode][i][1])
                            pushBack = colliders[mode][i][1] - y2 - 2;
                        else if (y1 < colliders[mode][i][3] && y2 > colliders[mode][i][3])
                            pushBack = colliders[mode][i][3] - y1 + 2;
                    }
                }
            }
        } catch (Exception err) {
        }
        return found;
    }

    private int findPlatform(int x, int y, boolean checkSpecial) {
        // Returns the last platform matching, or -1. Matching requires x at least 8 px inside both
        // ends and y within range of the top. Example: platform 100..300 at y 200 accepts x
        // 108..292 and y 193..207.
        int idx = -1;
        int heightRange = checkSpecial ? 11 : 8;
        int specialOffset = checkSpecial ? 80 : 0;
        for (int i = 0; i < platforms[mode].length; i++) {
            if (x >= platforms[mode][i][0] + 8 && x <= platforms[mode][i][2] - 8 - specialOffset
                    && Math.abs(platforms[mode][i][1] - y) < heightRange)
                idx = i;
        }
        return idx;
    }

    private void setObjState(int i, byte st) {
        // State 5 is final, and setting the current state again does nothing. A new state other
        // than 5 gets its animation pair; removing the carried object clears the selection.
        int score = 0;
        int type = levelObjects[currentLevel][i][0] & 255;
        if (objState != null && objState[i][3] != st && objState[i][3] != 5) {
            objState[i][3] = st;
            if (st != 5) {
                setObjAnim(i, st);
            } else if (i == selectedObj) {
                selectedObj = -1;
            }
            // Failing an object with flag 1 ends play: AppController.scriptIndex jumps to the
            // second-to-last level entry.
            if (st == 3 && objFlags[i][1]) {
                AppController.scriptIndex = AppController.scriptCommands.length - 2;
                AppController.scriptWaiting = false;
            }
            // Completion (4) scores positive and failure (3) scores negative per type, and bonus
            // mode multiplies by 80. The floating text is clamped 12 px inside the view; type 10's
            // text is shifted 57 px left.
            if (st == 4 || st == 3) {
                int sx = objState[i][0] - camOriginX;
                int sy = objState[i][1] - camOriginY;
                switch (type) {
                    case 0:
                        score = st == 4 ? 5 : -5;
                        break;
                    case 1:
                        score = st == 4 ? 25 : -25;
                        break;
                    case 2:
                        score = st == 4 ? 15 : 0;
                        break;
                    case 5:
                        if (selectedObj != -1 && objState[selectedObj][11] == 1 && st == 4) {
                            score = 8;
                            break;
                        }
                        score = st == 4 ? 16 : -16;
                        break;
                    case 6:
                        score = st == 4 ? 25 : -25;
                        break;
                    case 7:
                        score = st == 4 ? 20 : -20;
                        // Completing or failing a type-7 object removes every type-23 object
                        // directly, without scoring them.
                        for (int j = 0; j < objState.length; j++) {
                            if ((levelObjects[currentLevel][j][0] & 255) == 23) {
                                objState[j][3] = 5;
                            }
                        }
                        break;
                    case 8:
                        score = st == 4 ? 15 : -15;
                        break;
                    case 9:
                        score = st == 4 ? 10 : -10;
                        break;
                    case 10:
                        score = st == 4 ? 50 : -50;
                        sx -= 57;
                        break;
                    case 11:
                        score = st == 4 ? 10 : -10;
                        break;
                    case 12:
                        score = st == 4 ? 10 : -10;
                        break;
                    case 13:
                        score = st == 4 ? 25 : -25;
                        break;
                    case 18:
                        score = st == 4 ? 5 : -5;
                        break;
                    case 22:
                        score = st == 4 ? 5 : -5;
                        break;
                    case 23:
                        score = -5;
                        break;
                    default:
                        break;
                }
                if (AppController.bonusMode)
                    score *= 80;
                if (score != 0)
                    AppController.addScore(score);
                if (sx < 0)
                    sx = 12;
                else if (sx > viewWidth)
                    sx = viewWidth - 12;
                if (sy < 0)
                    sy = 12;
                else if (sy > viewHeight)
                    sy = viewHeight - 12;
                String text;
                if (score > 0)
                    text = "+" + score;
                else
                    text = "" + score;
                if (score != 0)
                    SuperMIDlet.controller.addBubble(text, sx, sy);
            }
        }
    }

    private int findTrap(int x, int y) {
        // Position comes from playerX and playerY rather than the arguments. Returns the last
        // active type-2 object within 8 px across and 30 px vertically, or -1.
        int found = -1;
        if (currentLevel < levelObjects.length && currentLevel != -1 && objState != null) {
            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                if ((levelObjects[currentLevel][i][0] & 255) == 2 && objState[i][3] < 3 && objState[i][3] > 0
                        && Math.abs(playerX - objState[i][0]) < 8 && Math.abs(playerY - objState[i][1]) < 30) {
                    found = i;
                }
            }
        }
        return found;
    }

    private void drawAimDot(Graphics g, int x, int y, boolean filled) {
        // Filled dots sit 18 px left or 8 px right depending on facing; hollow dots sit 18 px
        // right. Both use animations on sheet 9.
        if (filled) {
            drawSprite(g, 9, 1, x + (facing == 2 ? -18 : 8), y);
        } else {
            x += 18;
            drawSprite(g, 9, 0, x, y);
        }
    }

    public void drawHudIcon(Graphics g) {
        // Draws one of three sheet-9 icons at the right edge, chosen by AppController.actionMode;
        // other values draw nothing.
        switch (AppController.actionMode) {
            case 0:
                drawSprite(g, 9, 2, viewWidth, 0);
                break;
            case 1:
                drawSprite(g, 9, 3, viewWidth, 0);
                break;
            case 2:
                drawSprite(g, 9, 4, viewWidth, 0);
                break;
            default:
                break;
        }
    }

    private int findTargetX(int lineY, int originX) {
        // Returns the screen x of the target nearest originX, or 16777215 when nothing is found.
        // An on-screen type 6 locks regardless of the line and replaces the current best. Type 0
        // must lie within 6 px below the line and type 12 within 8 px of it. Both must be fully on
        // screen and on the side the player faces.
        int best = 16777215;
        int halfW = -1;
        int range = -1;
        if (currentLevel > -1 && objState != null) {
            for (int i = 0; i < levelObjects[currentLevel].length; i++) {
                if ((objState[i][3] == 1 || objState[i][3] == 2) && objHealth[i] > 0) {
                    byte type = levelObjects[currentLevel][i][0];
                    if (type != 0 && type != 12) {
                        if (type == 6 && objState[i][0] - camOriginX > 0 && objState[i][0] - camOriginX < GameCanvas.width) {
                            targetNear = true;
                            best = objState[i][0] - camOriginX;
                            targetObj = i;
                        }
                    } else {
                        switch (type) {
                            case 0:
                                halfW = 4;
                                range = 6;
                                break;
                            case 12:
                                halfW = 3;
                                range = 8;
                                break;
                            default:
                                break;
                        }
                        if ((type == 0 && objState[i][1] - camOriginY > lineY && objState[i][1] - camOriginY - range < lineY
                                || type == 12 && Math.abs(objState[i][1] - camOriginY - lineY) < range)
                                && objState[i][0] - camOriginX - halfW > 0
                                && objState[i][0] - camOriginX + halfW < GameCanvas.width
                                && (objState[i][0] < playerX && facing == 2 || objState[i][0] > playerX && facing == 3)) {
                            targetNear = true;
                            int sx = objState[i][0] - camOriginX;
                            if (Math.abs(originX - sx) < Math.abs(originX - best)) {
                                best = sx;
                                targetObj = i;
                            }
                        }
                    }
                }
            }
        }
        return best;
    }

    private void setObjAnim(int i, int st) {
        // Record columns 16, 18, 20 and 22 hold the sheet/animation pairs for states 0-1, 2, 3 and
        // 4; the animation restarts at frame 0.
        int column = 16;
        if (st == 2) {
            column = 18;
        } else if (st == 3) {
            column = 20;
        } else if (st == 4) {
            column = 22;
        }
        objState[i][9] = levelObjects[currentLevel][i][column] & 255;
        objState[i][10] = levelObjects[currentLevel][i][column + 1] & 255;
        objState[i][6] = 0;
        objState[i][7] = 0;
    }

    private boolean drawsPlayerAfter(byte type, int st, int objSt) {
        // Because every case falls through into the last group, any listed player state returns
        // true exactly when the type's layer is below 6, and any other state returns false. Types
        // whose entry is 6 (0, 8 and 19) never place the player after them.
        byte layer = drawLayers[type];
        // cases fall through so later groups also test the looser limits
        switch (st) {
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

    public void shake(int x, int y, boolean strong) {
        // Tries to spawn one dust effect per slot, scattered up to 19 px in each direction; busy
        // slots drop them. A strong shake also starts a 6-tick camera shake.
        for (int i = 0; i < effectSheet.length; i++) {
            spawnEffect(4, 9, x + random.nextInt() % 20, y + random.nextInt() % 20);
        }
        if (strong) {
            AppController.shakeTimer = 6;
        }
    }

    private void spawnEffectDust(int x, int y) {
        // A single dust effect scattered up to 4 px.
        spawnEffect(4, 9, x + random.nextInt() % 5, y + random.nextInt() % 5);
    }

    private boolean isBlockedAbove(int obj) {
        // The carried object is pulled to the player. Above y 84 it completes. It counts as
        // blocked when inside an active type-19 object's x span, between its y and 30 px past its
        // bottom.
        boolean blocked = false;
        for (int i = 0; i < levelObjects[currentLevel].length; i++) {
            int type = levelObjects[currentLevel][i][0] & 255;
            if (selectedObj == obj) {
                objState[obj][0] = playerX;
                objState[obj][1] = playerY;
            }
            if (objState[obj][1] < 84)
                setObjState(obj, (byte) 4);
            if (type == 19 && (objState[i][10] == 1 || objState[i][9] == 1)
                    && objState[obj][0] > objState[i][0] && objState[obj][0] < objState[i][4]
                    && objState[obj][1] < objState[i][5] + 30 && objState[obj][1] > objState[i][1])
                blocked = true;
        }
        return blocked;
    }

    public void drawGauge(Graphics g, int width, int height) {
        // The filled part is the ground's share of the world height, and the light tick marks 40,
        // where the lift finishes. Example: height 100, world 800, altitude 400 gives 50 px filled
        // and the tick 5 px from the bottom.
        int barX = viewWidth - width - 5;
        int barY = (viewHeight - height) >> 1;
        int filled = height * altitude / worldHeight;
        int windowH = height * 40 / worldHeight;

        GameScreen.resetClip(g);
        g.setColor(12772850);
        g.fillRect(barX, barY, width, height);
        g.setColor(78714);
        g.fillRect(barX, barY + height - filled, width, filled);
        g.setColor(0);
        g.drawRect(barX, barY, width, height);
        g.setColor(16448250);
        g.fillRect(barX - 2, barY + height - windowH, width + 4, 2);
        g.setColor(0);
        g.drawRect(barX - 2, barY + height - windowH, width + 4, 2);
    }

    private void drawHealthBar(Graphics g, int barW, int idx) {
        // Bar width is health / 128 of barW; 64 health on a 24 px bar fills 12. Type 12 shows
        // damage taken instead. Each call counts hitFlash down, and negative health clears it.
        int startX = objState[idx][0] - (barW >> 1) - camOriginX;
        int startY = objState[idx][1] - camOriginY - 15;
        int barWidth;
        if ((levelObjects[currentLevel][idx][0] & 255) == 12) {
            barWidth = Math.abs(objHealth[idx] - 128) * barW >> 7;
        } else {
            barWidth = objHealth[idx] * barW >> 7;
        }
        GameScreen.resetClip(g);
        g.setColor(10031377);
        g.fillRect(startX, startY, barW, 4);
        g.setColor(16716049);
        g.fillRect(startX, startY, barWidth, 4);
        g.setColor(0);
        g.drawRect(startX, startY, barW, 4);
        if (objHealth[idx] < 0)
            hitFlash = 0;
        else
            hitFlash--;
    }

    public void clearLocks() {
        // Re-enables every collider ignored through blockedBy.
        if (blockedBy != null) {
            for (int i = 0; i < blockedBy.length; i++)
                blockedBy[i] = -1;
        }
    }

    public void resetLevel() {
        // Drops the per-level tables; with objState null, the update and draw methods skip all
        // object work until loadLevel runs again.
        blockedBy = null;
        objState = null;
        selectedObj = -1;
        nearObj = -1;
    }
}
