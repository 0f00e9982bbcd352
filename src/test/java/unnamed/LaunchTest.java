package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Test;

/** The MIDlet starts, its canvas becomes current, the loading bar fills and every pack loads. */
public class LaunchTest {

    @Test
    public void startsAndLoadsEveryPack() throws Exception {
        Phone.start("game.jad", "memory", true);
        assertTrue(Phone.midlet instanceof SuperMIDlet);
        assertSame(SuperMIDlet.controller, Display.getDisplay(Phone.midlet).getCurrent());

        Phone.waitForState(9, -1, 20000);
        assertEquals(100, AppController.loadProgress);
        // /pf3: object sets, map-object images, interface images and banners
        for (int id : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 14}) {
            assertNotNull("object set " + id, AppController.objectSets[id]);
        }
        for (int id : new int[] {0, 2, 6, 14}) {
            assertNotNull(AppController.objectImages[id]);
        }
        for (int i = 0; i < 7; i++) {
            assertNotNull(AppController.uiImages[i]);
        }
        assertNotNull(AppController.bannerImages[1]);
        // /pf1: levels, physics of every world the script enters, and the whole script
        assertNotNull(LevelManager.objectData);
        assertEquals(7, LevelManager.stagePhysics.length);
        for (int i = 0; i < AppController.scriptCommands.length; i++) {
            assertNotNull("script command " + i, AppController.scriptCommands[i]);
            if (AppController.scriptOpcodes[i] == 0) {
                assertTrue(AppController.scriptCommands[i][0] < LevelManager.stagePhysics.length);
            }
        }
        // /pf0: a player for every track
        for (Player player : GameScreen.players) {
            assertNotNull(player);
        }
        // /pf5: sprites with their animations, HUD images; /pf4: tile sheets and the map chunks
        for (int id : new int[] {0, 1, 3, 4, 5, 7, 8, 9, 13, 14}) {
            assertNotNull(LevelManager.spriteImages[id]);
            assertNotNull(LevelManager.atlasRects[id]);
        }
        assertEquals(50, LevelManager.animInfo[0].length);
        assertNotNull(LevelManager.hudImages[2]);
        assertNotNull(AppController.tileSheets[4]);
        assertNotNull(AppController.chunkImages);
    }
}
