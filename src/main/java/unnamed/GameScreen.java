/*
 * Nokia full-screen canvas with static state for key masks, tap timing and a table of twelve music
 * players. keyPressed turns codes into the same bit masks as GameCanvas and detects double taps
 * timed against currentTime. Music runs two ways: slots in players[], built by createPlayer from
 * musicData and driven by playTrack, startTrack and stopPlayback, and PlayerWrappers from
 * openPlayer, kept in openPlayers so preparePlayer can suspend the others. playingIndex and
 * resumeIndex tie the slot calls together.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameScreen extends FullCanvas {

    /**
     * Index of the track to resume after a pause, or -1
     */
    public static int resumeIndex = -1;
    /**
     * Index of the music playing (players[])
     */
    public static int playingIndex = -1;
    /**
     * Gates playTrack and startTrack; stopping still works while it is false.
     */
    public static boolean audioEnabled = false;
    /**
     * Slots 0 to 11, but playTrack and startTrack accept only indexes below 11.
     */
    public static Player[] players = new Player[12];
    /**
     * Source bytes for createPlayer; a slot must be filled before its player is created.
     */
    public static byte[][] musicData = new byte[12][];
    public static String[] mimeTypes = {"audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq"};
    /**
     * Mask of the last press: 1 left, 2 right, 4 up, 8 down, 16 fire, and 32 to 1024 for other
     * keys; -1 means none and 0 a press swallowed after a double tap.
     */
    public static int keyMask = -1;
    /**
     * Follows keyMask on each press; keyReleased resets it to -1.
     */
    public static int lastKeyMask = -1;
    public static int lastKeyCode = -1;
    /**
     * Millisecond clock read by keyPressed. This class only reads it, so it must be advanced
     * before presses arrive.
     */
    public static long currentTime = -1L;
    public static long firstTapTime = -1L;
    public static long secondTapTime = -1L;
    public static int firstTapKey = -1;
    public static int secondTapKey = -1;
    public static boolean doubleTapped = false;
    /**
     * Time of the second tap of the last double tap, which opens a 300 ms window; -1 when no
     * window is open.
     */
    public static long doubleTapTime = -1L;
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;
    public static boolean paused = false;
    /**
     * PlayerWrappers made by openPlayer and not yet closed, and the one that started last.
     */
    public static Vector openPlayers = new Vector();
    public static PlayerWrapper startedPlayer = null;

    /**
     * The dimensions are read once, so resetClip keeps using the size at construction.
     */
    public GameScreen() {
        width = getWidth();
        height = getHeight();
        centerX = GameScreen.width >> 1;
        centerY = GameScreen.height >> 1;
    }

    /**
     * Game actions are checked first and raw codes second. KEY_NUM1, 3 and 9 force -1, and a code
     * matching neither switch keeps the previous mask.
     */
    public void keyPressed(final int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP: {
                GameScreen.keyMask = 4;
                break;
            }
            case LEFT: {
                GameScreen.keyMask = 1;
                break;
            }
            case RIGHT: {
                GameScreen.keyMask = 2;
                break;
            }
            case DOWN: {
                GameScreen.keyMask = 8;
                break;
            }
            case FIRE: {
                GameScreen.keyMask = 16;
                break;
            }
        }
        switch (keyCode) {
            case KEY_NUM5: {
                GameScreen.keyMask = 16;
                break;
            }
            case KEY_NUM2: {
                GameScreen.keyMask = 4;
                break;
            }
            case KEY_NUM6: {
                GameScreen.keyMask = 2;
                break;
            }
            case KEY_NUM8: {
                GameScreen.keyMask = 8;
                break;
            }
            case KEY_NUM4: {
                GameScreen.keyMask = 1;
                break;
            }
            case KEY_STAR: {
                GameScreen.keyMask = 64;
                break;
            }
            case KEY_NUM7: {
                GameScreen.keyMask = 32;
                break;
            }
            case KEY_POUND: {
                GameScreen.keyMask = 1024;
                break;
            }
            case KEY_NUM0: {
                GameScreen.keyMask = 128;
                break;
            }
            case -6: {
                GameScreen.keyMask = 256;
                break;
            }
            case -7: {
                GameScreen.keyMask = 512;
                break;
            }
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM9: {
                GameScreen.keyMask = -1;
                break;
            }
        }
        lastKeyMask = GameScreen.keyMask;
        GameScreen.lastKeyCode = keyCode;
        // A first tap older than 350 ms is discarded, so this press starts a new pair.
        if (GameScreen.firstTapTime != -1L && GameScreen.currentTime - GameScreen.firstTapTime > 350L) {
            GameScreen.firstTapTime = -1L;
            GameScreen.secondTapTime = -1L;
        }
        // Example: a double tap of mask 2 ended at 5000. Another 2 at 5200 becomes 0. At 5400 the
        // window is over, the slots are cleared and the press counts as a first tap.
        if (GameScreen.doubleTapTime != -1L) {
            if (GameScreen.currentTime - GameScreen.doubleTapTime > 300L) {
                GameScreen.doubleTapTime = -1L;
                GameScreen.firstTapTime = -1L;
                GameScreen.secondTapTime = -1L;
            } else if (GameScreen.keyMask == secondTapKey) {
                GameScreen.keyMask = 0;
                lastKeyMask = 0;
                return;
            }
        }
        // A pending first tap makes this press the second; a later press before a match replaces
        // the second.
        if (GameScreen.firstTapTime != -1L) {
            GameScreen.secondTapTime = GameScreen.currentTime;
            secondTapKey = GameScreen.keyMask;
        } else {
            GameScreen.firstTapTime = GameScreen.currentTime;
            firstTapKey = GameScreen.keyMask;
        }
        // doubleTapped is set here and cleared by AppController once it has acted on it; while it
        // is true this method registers no further double tap. Both taps must carry the same mask
        // and be less than 350 ms apart.
        if (!GameScreen.doubleTapped && GameScreen.secondTapTime != -1L && GameScreen.firstTapTime != -1L && secondTapKey == firstTapKey && GameScreen.secondTapTime - GameScreen.firstTapTime < 350L) {
            GameScreen.doubleTapped = true;
            GameScreen.doubleTapTime = GameScreen.secondTapTime;
            GameScreen.firstTapTime = -1L;
            GameScreen.secondTapTime = -1L;
        }
    }

    /**
     * Only lastKeyMask is cleared; keyMask keeps the last press.
     */
    public void keyReleased(final int keyCode) {
        lastKeyMask = -1;
    }

    public void paint(final Graphics graphics) {
    }

    /**
     * setClip replaces the clip, and clipRect then intersects it with the canvas bounds. Example:
     * (-10, 0, 50, 20) becomes (0, 0, 40, 20).
     */
    public final void clipTo(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
        graphics.clipRect(0, 0, getWidth(), getHeight());
    }

    public static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        graphics.clipRect(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * Any failure, such as an empty musicData slot or a bad index, is swallowed and leaves
     * players[index] as it was. The player comes straight from Manager without a wrapper, so it
     * never joins openPlayers.
     */
    public static void createPlayer(final int index, final int typeIndex) {
        try {
            players[index] = Manager.createPlayer(new ByteArrayInputStream(musicData[index]), mimeTypes[typeIndex]);
        } catch (Exception ex) {
        }
    }

    /**
     * Creates a player for the stream that can be suspended, and keeps it among the open players.
     */
    public static Player openPlayer(final InputStream stream, final String type) throws IOException, MediaException {
        // Unlike createPlayer, the player comes back wrapped, so prefetching, suspending and
        // closing go through the open-player bookkeeping.
        PlayerWrapper wrapper = new PlayerWrapper(Manager.createPlayer(stream, type));
        openPlayers.addElement(wrapper);
        return wrapper;
    }

    /**
     * Called before wrapper prefetches: every other open player that holds the audio device
     * (prefetched or started, not suspended) is suspended to free it.
     */
    public static void preparePlayer(final PlayerWrapper wrapper) {
        // Each wrapper's reported state is used, so a suspended wrapper is skipped even though it
        // may still report STARTED.
        for (int i = 0; i < openPlayers.size(); i++) {
            PlayerWrapper other = (PlayerWrapper) openPlayers.elementAt(i);
            if (other != wrapper && !other.isSuspended && other.getState() >= Player.PREFETCHED) {
                other.suspend();
            }
        }
    }

    /**
     * Called right before wrapper starts; it becomes the started player.
     */
    public static void startPlayer(final PlayerWrapper wrapper) {
        startedPlayer = wrapper;
    }

    /**
     * Called once wrapper is closed; it is no longer open or started.
     */
    public static void releasePlayer(final PlayerWrapper wrapper) {
        // removeElement drops the first equal entry; startedPlayer is cleared only when it is this
        // wrapper.
        openPlayers.removeElement(wrapper);
        if (startedPlayer == wrapper) {
            startedPlayer = null;
        }
    }

    /**
     * Any slot still playing is stopped first, which also sets resumeIndex to -1. The requested
     * slot is then rewound and started, looping forever or playing once.
     */
    public final void playTrack(final int index, final boolean loopCount) {
        paused = false;
        if (GameScreen.playingIndex != -1) {
            System.out.println(new StringBuffer().append("m_playing").append(GameScreen.playingIndex).append(" ").append(players[GameScreen.playingIndex]).toString());
            if (players[GameScreen.playingIndex] != null) {
                this.stopMusic();
            }
        }
        // Index 11, the last slot, is never played here. A negative index or an empty slot throws
        // inside the try, and the exception is printed.
        if (GameScreen.audioEnabled && index < players.length - 1) {
            try {
                // Set before the player is prepared, so it names index even if a later step
                // throws.
                GameScreen.playingIndex = index;
                // These calls bring the player to PREFETCHED from any earlier state. A null slot
                // throws and is caught below.
                if (players[index].getState() <= Player.REALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() <= Player.PREFETCHED) {
                    players[index].prefetch();
                }
                players[index].setLoopCount(loopCount ? -1 : 1);
                // Rewinding makes a player left stopped start from the beginning instead of where
                // it stopped.
                players[index].setMediaTime(0L);
                players[index].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Like playTrack, but static, and it does not stop the current slot, set a loop count or
     * rewind. So a slot stopped by stopPlayback goes on from where it stopped. Example: after
     * stopPlayback(true) leaves resumeIndex 3, startTrack(3) continues slot 3.
     */
    public static void startTrack(final int index) {
        if (GameScreen.audioEnabled && index < players.length - 1) {
            try {
                GameScreen.playingIndex = index;
                System.out.println(new StringBuffer().append("++++").append(GameScreen.playingIndex).toString());
                if (players[index].getState() <= Player.REALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() <= Player.PREFETCHED) {
                    players[index].prefetch();
                }
                players[index].start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * With pause true, the playing index is kept in resumeIndex, but only when that player is
     * STARTED; otherwise resumeIndex becomes -1.
     */
    public final void stopPlayback(final boolean pause) {
        // Example: slot 3 is STARTED, so stopPlayback(true) gives resumeIndex 3. Had slot 3 been
        // only PREFETCHED, resumeIndex would be -1.
        if (pause) {
            paused = true;
            resumeIndex = getPlayingIndex();
            // only a started player can be resumed; a slot without a player cannot
            if (resumeIndex != -1 && (players[resumeIndex] == null || players[resumeIndex].getState() != Player.STARTED)) {
                resumeIndex = -1;
            }
        } else {
            resumeIndex = -1;
        }
        System.out.println(playingIndex);
        try {
            // stop leaves the player prefetched and resets playingIndex. If stop throws,
            // playingIndex keeps the slot.
            if (GameScreen.playingIndex != -1 && players[GameScreen.playingIndex] != null) {
                System.out.println(new StringBuffer().append("Stopping ").append(GameScreen.playingIndex).toString());
                players[GameScreen.playingIndex].stop();
                GameScreen.playingIndex = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops without keeping a track to resume.
     */
    public final void stopMusic() {
        this.stopPlayback(false);
    }

    public static int getPlayingIndex() {
        return GameScreen.playingIndex;
    }

    public static void setAudioEnabled(final boolean audioEnabled) {
        GameScreen.audioEnabled = audioEnabled;
    }

    public static boolean isAudioEnabled() {
        return GameScreen.audioEnabled;
    }
}
