package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of story play and its script, in LevelManager and AppController: landings, walls,
 * ledges, bounds and refused dashes; the rising surface; object timers, frame durations and the end
 * of a level; the object types that carry, switch, swap, open locks and ride; and the jumps of the
 * script when the percent falls below half or a key object fails. The game is loaded, then hidden
 * so its loop stops, and the test drives the level one frame at a time on a world of its own.
 */
public class LevelRulesTest {

    private static LevelManager hero;

    @BeforeClass
    public static void load() throws Exception {
        Phone.start("game.jad", "memory", true);
        Phone.toTitle(false);
        AppController.hidden = true;
        Thread.sleep(300);
        hero = new LevelManager();
    }

    /**
     * World 0, 800 x 600: a floor (solid 0) at 568, a wall (solid 1) from 300 to 567 at x 600,
     * a block (solid 2) at 200..263 x 100..180, a platform from x 100 to 300 at 400, and the
     * given rising surface.
     */
    @Before
    public void world() {
        world(0, 0, 0, 0);
    }

    private static void world(int rise, int perStep, int amount, int pause) {
        LevelManager.stagePhysics = new short[][] {{(short) rise, (short) perStep, (short) amount, (short) pause}};
        LevelManager.platformRects = new short[][][] {{{100, 400, 300, 416}}};
        LevelManager.solidRects = new short[][][] {{{0, 568, 799, 599}, {600, 300, 615, 567}, {200, 100, 263, 180}}};
        AppController.mapWidth = 50;
        AppController.mapHeight = 38;
        hero.setWorld(0);
        LevelManager.reset();
        LevelManager.clearPendingAction();
        LevelManager.bossPhase = false;
        AppController.inMiniGame = true;
    }

    /** A level object: type, position, speed, start/move/end timers, links and flag bits. */
    private static byte[] object(int type, int x, int y, int sx, int sy, int start, int move, int end, int flags) {
        int[] v = {type, x >> 8, x, y >> 8, y, sx >> 8, sx, sy >> 8, sy, start >> 8, start, move >> 8, move, end >> 8, end, 0,
            5, 2 * type, 7, type, 13, 2 * type, 13, 2 * type + 1, flags};
        byte[] b = new byte[25];
        for (int i = 0; i < 25; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    private static void level(byte[][] objects, byte[][] links) {
        LevelManager.objectData = new byte[][][] {objects};
        LevelManager.objectLinks = new byte[][][] {links};
        hero.loadLevel(0);
    }

    private static void place(int x, int y, int state) {
        LevelManager.setPosition(x, y);
        hero.setState(state, 3);
    }

    private static void frames(int n) {
        for (int i = 0; i < n; i++) {
            hero.update(false, false, false);
        }
    }

    @Test
    public void landingsWallsBoundsAndRefusedDashes() {
        // on a solid the feet end on its top, on a platform 1 px above it
        place(50, 400, 7);
        frames(30);
        assertEquals(1, LevelManager.playerState);
        assertEquals(568, LevelManager.playerY);

        place(200, 380, 7);
        frames(10);
        assertEquals(399, LevelManager.playerY);
        frames(40);
        assertEquals(2, LevelManager.playerState);
        assertEquals(399, LevelManager.playerY);

        place(560, 567, 1);
        hero.applyAction(41);
        frames(10);
        assertEquals(592, LevelManager.playerX);
        // a thin ledge at head height, its bottom above the feet, stops the walk as well
        LevelManager.solidRects[0][1] = new short[] {600, 520, 615, 530};
        place(560, 567, 1);
        hero.applyAction(41);
        frames(10);
        assertEquals(592, LevelManager.playerX);

        place(30, 567, 1);
        hero.applyAction(40);
        frames(5);
        assertEquals(15, LevelManager.playerX);

        place(230, 200, 5);
        hero.applyAction(20);
        assertEquals(5, LevelManager.playerState);
        place(400, 300, 5);
        hero.applyAction(20);
        assertEquals(20, LevelManager.playerState);
    }

    @Test
    public void surfaceRisesInStepsAndSlowsWhoIsBelowIt() {
        // after a pause of 30 frames the surface rises 2 px a frame until 10 px are spent
        world(100, 2, 10, 30);
        place(400, 567, 9);
        LevelManager.stepSpeed = 11;
        frames(1);
        assertTrue(LevelManager.dangerZone);
        assertEquals(3, LevelManager.stepSpeed);
        frames(29);
        assertEquals(100, LevelManager.riseOffset);
        frames(6);
        assertEquals(110, LevelManager.riseOffset);
        frames(29);
        assertEquals(110, LevelManager.riseOffset);
        frames(1);
        assertEquals(112, LevelManager.riseOffset);
    }

    @Test
    public void objectsStartMoveAndEndByTheirTimersAndTheLevelEndsWithoutTypes3And4() {
        AppController.score = 0;
        level(new byte[][] {object(18, 100, 300, 0, 0, 2, 0, 6, 64), object(16, 300, 300, 2, 0, 1, 3, 8, 65),
            object(11, 500, 300, 0, 0, 1, 2, 3, 69), object(4, 50, 300, 0, 0, 0, 0, 0, 64),
            object(3, 60, 300, 0, 0, 0, 0, 0, 0)}, new byte[5][0]);
        // a timer is passed on the frame after the one that reaches it
        frames(3);
        assertEquals(0, LevelManager.objectStates[0][3]);
        frames(1);
        assertEquals(1, LevelManager.objectStates[0][3]);
        assertEquals(1, LevelManager.objectStates[1][3]);
        frames(4);
        assertEquals(3, LevelManager.objectStates[0][3]);
        assertEquals(-5, AppController.score);
        assertEquals(2, LevelManager.objectStates[1][3]);
        assertEquals(306, LevelManager.objectStates[1][0]);
        frames(2);
        assertEquals(3, LevelManager.objectStates[1][3]);
        // a landing object (flag 2) does not end by its timer
        assertEquals(2, LevelManager.objectStates[2][3]);
        assertTrue(LevelManager.hasVisibleEnemies());
        LevelManager.objectHealth[2] = 0;
        frames(1);
        assertFalse(LevelManager.hasVisibleEnemies());
    }

    @Test
    public void objectFramesLastTheirDurations() {
        // a moving object plays its state's two frames
        level(new byte[][] {object(18, 100, 300, 0, 0, 0, 0, 900, 65)}, new byte[1][0]);
        frames(3);
        int[] state = LevelManager.objectStates[0];
        byte[] durations = LevelManager.frameDurations[state[9]][state[10]];
        byte[] saved = durations.clone();
        Arrays.fill(durations, (byte) 3);
        try {
            Graphics g = Image.createImage(176, 208).getGraphics();
            for (int paint = 1; paint <= 5; paint++) {
                hero.paintObjects(g);
                assertEquals(paint / 3, state[6]);
            }
        } finally {
            System.arraycopy(saved, 0, durations, 0, saved.length);
        }
    }

    @Test
    public void hiddenObjectTakesARandomSlotAmongTheFirstThreeAndLeavesDecoys() {
        boolean[] slots = new boolean[3];
        for (int run = 0; run < 30; run++) {
            level(new byte[][] {object(7, 100, 500, 0, 0, 1, 0, 50, 64), object(17, 200, 500, 0, 0, 1, 0, 50, 64),
                object(17, 300, 500, 0, 0, 1, 0, 50, 64)}, new byte[3][0]);
            int sevens = 0;
            for (int i = 0; i < 3; i++) {
                int type = LevelManager.objectData[0][i][0];
                sevens += type == 7 ? 1 : 0;
                slots[i] |= type == 7;
                assertTrue(type == 7 || type == 17 || type == 23);
            }
            assertEquals(1, sevens);
            // where it left slot 0, a decoy (type 23) stands
            assertTrue(LevelManager.objectData[0][0][0] == 7 || LevelManager.objectData[0][0][0] == 23);
        }
        assertTrue(slots[0] && slots[1] && slots[2]);
    }

    @Test
    public void movingType14WithoutAMovingType11LetsLaterObjectsAct() {
        level(new byte[][] {object(14, 400, 300, -2, 0, 0, 1, 900, 65), object(9, 300, 540, 0, 0, 0, 0, 900, 96)},
                new byte[2][0]);
        place(300, 567, 1);
        frames(4);
        assertEquals(2, LevelManager.objectStates[0][3]);
        assertEquals(1, LevelManager.targetIndex);
    }

    @Test
    public void switchEndsItselfAndItsLinks() {
        AppController.score = 0;
        level(new byte[][] {object(9, 300, 540, 0, 0, 0, 0, 100, 96), object(18, 500, 300, 0, 0, 0, 0, 100, 64),
            object(15, 700, 300, 0, 0, 0, 0, 100, 64)}, new byte[][] {{1, 2}, {}, {}});
        place(300, 567, 1);
        frames(2);
        hero.applyAction(42);
        for (int i = 0; i < 3; i++) {
            assertEquals(4, LevelManager.objectStates[i][3]);
        }
        assertEquals(15, AppController.score);
    }

    @Test
    public void leverDrainsTheRegionAndOpensTheGate() {
        level(new byte[][] {region(300, 500, 400, 540, 1), object(22, 100, 540, 0, 0, 0, 0, 900, 96),
            object(20, 500, 540, 0, 0, 0, 0, 900, 64).clone(), region(450, 540, 550, 560, 0),
            object(21, 700, 540, 0, 0, 0, 0, 900, 64)}, new byte[][] {{2}, {0, 3}, {4, 1}, {}, {}});
        place(100, 567, 1);
        frames(2);
        hero.applyAction(42);
        assertEquals(4, LevelManager.objectStates[1][3]);
        frames(25);
        assertEquals(4, LevelManager.objectStates[3][3]);
        assertEquals(1, LevelManager.objectStates[3][9]);
        assertEquals(-1, LevelManager.disabledBlocks[2]);
        frames(20);
        assertEquals(4, LevelManager.objectStates[0][3]);
        assertEquals(4, LevelManager.objectStates[2][3]);
        assertEquals(4, LevelManager.objectStates[4][3]);
        assertEquals(1, LevelManager.disabledBlocks[2]);
        assertFalse(LevelManager.hasVisibleEnemies());
    }

    /** A region (type 19) from (x1, y1) to (x2, y2), full (1) or empty (0). */
    private static byte[] region(int x1, int y1, int x2, int y2, int full) {
        byte[] b = object(19, x1, y1, x2, y2, 0, 0, 900, 0);
        b[16] = (byte) full;
        b[17] = 0;
        b[18] = (byte) full;
        b[19] = 0;
        b[20] = (byte) full;
        b[21] = 0;
        b[22] = 0;
        b[23] = 0;
        return b;
    }

    @Test
    public void pouncedObjectCountsOnlyPastTheRightEdge() {
        level(new byte[][] {object(8, 400, 540, -3, 0, 0, 0, 900, 97), object(16, 100, 300, 0, 0, 0, 0, 900, 64)},
                new byte[][] {{1}, {}});
        frames(2);
        place(LevelManager.objectStates[0][0], 567, 1);
        frames(1);
        hero.applyAction(42);
        assertEquals(48, LevelManager.playerState);
        frames(2);
        assertEquals(0, LevelManager.objectStates[0][4]);
        hero.applyAction(10);
        frames(5);
        assertEquals(2, LevelManager.objectStates[0][3]);
        assertEquals(-3, LevelManager.objectStates[0][4]);

        place(LevelManager.objectStates[0][0], 567, 1);
        frames(1);
        hero.applyAction(42);
        LevelManager.playerX = 750;
        hero.applyAction(10);
        frames(5);
        assertEquals(4, LevelManager.objectStates[0][3]);
        assertEquals(5, LevelManager.objectStates[1][3]);
    }

    @Test
    public void scriptJumpsWhenThePercentFallsBelowHalfOrAKeyObjectFails() {
        int count = AppController.scriptCommands.length;
        AppController.inMiniGame = false;
        AppController.slotIndex = 0;
        AppController.totalMoved = 0;
        AppController.slotValues = new int[] {0, 207, 118, 214, 95};
        AppController.addScore(-20);
        assertTrue(AppController.percentValue >= 50);
        assertEquals(-20, AppController.slotValues[0]);
        AppController.addScore(-180);
        assertTrue(AppController.percentValue < 50);
        assertEquals(count - 4, AppController.scriptIndex);

        AppController.slotValues = new int[] {0, 207, 118, 214, 95};
        AppController.totalMoved = 0;
        level(new byte[][] {object(13, 400, 300, 0, 0, 0, 0, 2, 98)}, new byte[1][0]);
        frames(4);
        assertEquals(3, LevelManager.objectStates[0][3]);
        assertEquals(count - 2, AppController.scriptIndex);
        assertFalse(AppController.scriptWaiting);
    }
}
