/*
 * Game canvas whose state for input and music is static and shared by every instance. Key events
 * are range-checked, remapped by mapKeyCode and turned by handleKeyPress into a bit mask in
 * keyAction, with double taps timed against currentTime. Music bytes sit in musicData, filled from
 * the packed "/pf0" resource by loadTracks. playTrack plays one slot through a player made by
 * GameScreen.openPlayer, and stopTrack closes that player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends BaseCanvas {

    /**
     * The music code currently playing.
     */
    public static byte currentTrack;
    public static byte fallbackTrack;
    public static byte defaultVolume;
    public static boolean audioEnabled;
    public static byte[][] musicData;
    public static Player currentPlayer;
    public static final String[] mimeTypes;
    public static VolumeControl volumeControl;
    /**
     * Bit mask of the last press: 1 left, 2 right, 4 up, 8 down, 16 fire, and 32, 64, 128, 256,
     * 512 or 1024 for other keys; -1 means none and 0 a press swallowed after a double tap.
     */
    public static int keyAction;
    /**
     * Raised while a mapped key is handled, so mapKeyCode passes codes through unchanged.
     */
    public static boolean handlingKey;
    /**
     * Holds the same mask as keyAction while the key is down; handleKeyRelease resets it to -1,
     * while keyAction keeps its last value.
     */
    public static int lastKeyAction;
    public static int lastKeyCode;
    /**
     * Millisecond clock read by the tap timing. This class only reads it, so it must be advanced
     * before presses are handled.
     */
    public static long currentTime;
    public static long lastTapTime;
    /**
     * -1 marks an empty slot; a tap fills firstTapTime first and secondTapTime next.
     */
    public static long firstTapTime;
    public static long secondTapTime;
    public static int firstTapKey;
    public static int secondTapKey;
    /**
     * Set when a double tap is detected; while it stays true, no further double tap is recorded.
     */
    public static boolean doubleTapped;
    /**
     * Time of the second tap of the last double tap. For 300 ms after it, repeats of that key
     * arrive as action 0.
     */
    public static long doubleTapTime;
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;

    /**
     * Loader for packed resource files.
     */
    public BitmapFont resources;

    static {
        GameCanvas.fallbackTrack = 0;
        GameCanvas.defaultVolume = 65;
        // -1 means no track is playing; playTrack sets it and stopTrack resets it.
        GameCanvas.currentTrack = -1;
        audioEnabled = false;
        // Twelve slots, all null until loadTracks fills a range; playTrack falls back to
        // loadTracks when its slot is empty.
        GameCanvas.musicData = new byte[12][];
        currentPlayer = null;
        mimeTypes = new String[] {"audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq"};
        volumeControl = null;
        GameCanvas.keyAction = -1;
        GameCanvas.lastKeyAction = -1;
        lastKeyCode = -1;
        currentTime = -1L;
        lastTapTime = -1L;
        firstTapTime = -1L;
        secondTapTime = -1L;
        firstTapKey = -1;
        secondTapKey = -1;
        GameCanvas.doubleTapped = false;
        GameCanvas.doubleTapTime = -1L;
    }

    /**
     * BaseCanvas's constructor has already switched to full screen. height comes from this class's
     * getHeight, so it is always 128 and centerY is 64.
     */
    public GameCanvas() {
        this.resources = null;
        width = getWidth();
        height = getHeight();
        centerX = GameCanvas.width >> 1;
        centerY = GameCanvas.height >> 1;
        this.resources = new BitmapFont();
    }

    /**
     * A code that matches neither switch leaves keyAction at its previous value, while KEY_NUM1,
     * KEY_NUM3 and KEY_NUM9 force -1 even when getGameAction maps them to a direction.
     */
    private void handleKeyPress(final int keyCode) {
        // The masks match GameScreen.keyPressed, and raw key codes take precedence.
        switch (getGameAction(keyCode)) {
            case UP: {
                GameCanvas.keyAction = 4;
                break;
            }
            case LEFT: {
                GameCanvas.keyAction = 1;
                break;
            }
            case RIGHT: {
                GameCanvas.keyAction = 2;
                break;
            }
            case DOWN: {
                GameCanvas.keyAction = 8;
                break;
            }
            case FIRE: {
                GameCanvas.keyAction = 16;
                break;
            }
        }
        switch (keyCode) {
            case KEY_NUM5: {
                GameCanvas.keyAction = 16;
                break;
            }
            case KEY_NUM2: {
                GameCanvas.keyAction = 4;
                break;
            }
            case KEY_NUM6: {
                GameCanvas.keyAction = 2;
                break;
            }
            case KEY_NUM8: {
                GameCanvas.keyAction = 8;
                break;
            }
            case KEY_NUM4: {
                GameCanvas.keyAction = 1;
                break;
            }
            case KEY_STAR: {
                GameCanvas.keyAction = 64;
                break;
            }
            case KEY_NUM7: {
                GameCanvas.keyAction = 32;
                break;
            }
            case KEY_POUND: {
                GameCanvas.keyAction = 1024;
                break;
            }
            case KEY_NUM0: {
                GameCanvas.keyAction = 128;
                break;
            }
            case -6: {
                GameCanvas.keyAction = 256;
                break;
            }
            case -7: {
                GameCanvas.keyAction = 512;
                break;
            }
            case KEY_NUM1:
            case KEY_NUM3:
            case KEY_NUM9: {
                GameCanvas.keyAction = -1;
                break;
            }
        }
        // The press is recorded before the double-tap checks, which may still set lastKeyAction to
        // 0.
        lastKeyAction = GameCanvas.keyAction;
        GameCanvas.lastKeyCode = keyCode;
        // A first tap older than 350 ms can no longer pair with this press, so both slots are
        // emptied and this press becomes a new first tap.
        if (GameCanvas.firstTapTime != -1L && GameCanvas.currentTime - GameCanvas.firstTapTime > 350L) {
            GameCanvas.firstTapTime = -1L;
            GameCanvas.secondTapTime = -1L;
        }
        // Example: a double tap of mask 4 ended at 1200. Another 4 at 1400 is within 300 ms and
        // becomes 0. A 4 at 1600 is past the window, so the slots are reset and that press counts
        // as a first tap.
        if (GameCanvas.doubleTapTime != -1L) {
            if (GameCanvas.currentTime - GameCanvas.doubleTapTime > 300L) {
                GameCanvas.doubleTapTime = -1L;
                GameCanvas.firstTapTime = -1L;
                GameCanvas.secondTapTime = -1L;
            } else if (GameCanvas.keyAction == secondTapKey) {
                GameCanvas.keyAction = 0;
                lastKeyAction = 0;
                return;
            }
        }
        // With a first tap pending, this press is the second tap; otherwise it starts a new pair.
        // A third press before a match overwrites the second slot.
        if (GameCanvas.firstTapTime != -1L) {
            GameCanvas.secondTapTime = GameCanvas.currentTime;
            secondTapKey = GameCanvas.keyAction;
        } else {
            GameCanvas.firstTapTime = GameCanvas.currentTime;
            firstTapKey = GameCanvas.keyAction;
        }
        // Example: mask 4 at 1000, then mask 4 at 1200. 1200 - 1000 = 200 < 350, so doubleTapped
        // turns true, doubleTapTime becomes 1200 and both slots are emptied.
        if (!GameCanvas.doubleTapped && GameCanvas.secondTapTime != -1L && GameCanvas.firstTapTime != -1L && secondTapKey == firstTapKey && GameCanvas.secondTapTime - GameCanvas.firstTapTime < 350L) {
            GameCanvas.doubleTapped = true;
            GameCanvas.doubleTapTime = GameCanvas.secondTapTime;
            GameCanvas.firstTapTime = -1L;
            GameCanvas.secondTapTime = -1L;
        }
    }

    /**
     * Only lastKeyAction is cleared; keyAction keeps the mask of the last press.
     */
    private void handleKeyRelease(final int keyCode) {
        lastKeyAction = -1;
    }

    public void paint(final Graphics graphics) {
    }

    /**
     * setClip replaces the current clip rather than intersecting with it.
     */
    public void setClipRect(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setClip(x, y, w, h);
    }

    /**
     * Restores the clip to the size stored by the last constructor, 128 pixels high.
     */
    public void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Plays musicData[track] as mimeTypes[typeIndex]. It loops forever when loopCount is
     * true and otherwise keeps the player's default loop count. Does nothing while audio is
     * disabled.
     */
    public void playTrack(final byte track, final byte typeIndex, final boolean loopCount) {
        // With audio disabled nothing happens, and the current player is not stopped either.
        if (GameCanvas.audioEnabled) {
            InputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(GameCanvas.musicData[track]);
            } catch (Exception ex) {
                // track data not loaded yet: tracks 1 to 4 are reloaded, with the range widened to
                // take in track when it lies outside
                this.loadTracks(Math.min(1, track), Math.max(4, track));
                // Example: track 7 loads slots 1 to 7, and track 0 loads slots 0 to 4. loadTracks
                // also closes the current player. If the slot is still empty, or track lies
                // outside 0 to 11, an exception leaves playTrack here.
                inputStream = new ByteArrayInputStream(GameCanvas.musicData[track]);
            }
            // The previous player is closed first, which removes its wrapper from GameScreen's
            // open players before the new one registers.
            if (GameCanvas.currentPlayer != null) {
                this.stopTrack();
            }
            try {
                // currentTrack is set before the player is built, so it names track even when a
                // later step throws and the exception is swallowed.
                GameCanvas.currentTrack = track;
                // The player comes back wrapped, so its prefetch below suspends any other open
                // player that holds the audio device.
                GameCanvas.currentPlayer = GameScreen.openPlayer(inputStream, mimeTypes[typeIndex]);
                GameCanvas.currentPlayer.realize();
                GameCanvas.currentPlayer.prefetch();
                // Otherwise the player keeps the MMAPI default loop count of 1, which plays the
                // track once.
                if (loopCount) {
                    GameCanvas.currentPlayer.setLoopCount(-1);
                }
                GameCanvas.currentPlayer.start();
                inputStream.close();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Closing goes through PlayerWrapper.close, which drops the wrapper from GameScreen's open
     * players. If close throws, currentPlayer and currentTrack keep their values.
     */
    public void stopTrack() {
        try {
            if (GameCanvas.currentPlayer != null) {
                GameCanvas.currentPlayer.close();
                GameCanvas.currentPlayer = null;
                GameCanvas.currentTrack = -1;
            }
        } catch (Exception ex) {
        }
    }

    public final int getCurrentTrack() {
        return GameCanvas.currentTrack;
    }

    public void setAudioEnabled(final boolean audioEnabled) {
        GameCanvas.audioEnabled = audioEnabled;
    }

    public boolean isAudioEnabled() {
        return GameCanvas.audioEnabled;
    }

    /**
     * Overrides BaseCanvas's heights with a fixed 128, which the constructor stores in height.
     */
    public int getHeight() {
        return 128;
    }

    /**
     * Every slot is cleared, then slots first to last inclusive take the second entry of each
     * packed record; the loop also stops after slot 11. Example: first 1 and last 4 fill slots 1
     * to 4 and leave the rest null. If last is below first, filling runs on to slot 11.
     */
    public void loadTracks(final int first, final int last) {
        for (int i = 0; i < GameCanvas.musicData.length; ++i) {
            GameCanvas.musicData[i] = null;
        }
        System.gc();
        byte[][][] packedData = this.resources.loadPackedData("/pf0");
        for (int i = first; i < GameCanvas.musicData.length && i != last + 1; ++i) {
            GameCanvas.musicData[i] = packedData[i][1];
        }
        // Any current player is closed and dropped, but currentTrack keeps its value.
        if (GameCanvas.currentPlayer != null) {
            GameCanvas.currentPlayer.close();
            GameCanvas.currentPlayer = null;
        }
        packedData = null;
        System.gc();
    }

    public void keyPressed(final int keyCode) {
        // Only codes from -22 to 57 are handled; any other code is dropped before mapping.
        if (keyCode >= 58 || keyCode <= -23) {
            return;
        }
        // The code is mapped before handlingKey is raised. While the flag is up, any nested
        // mapKeyCode call returns its input unchanged.
        final int mappedKeyCode = this.mapKeyCode(keyCode);
        GameCanvas.handlingKey = true;
        this.handleKeyPress(mappedKeyCode);
        GameCanvas.handlingKey = false;
    }

    public void keyReleased(final int keyCode) {
        // Same range as keyPressed; the release is mapped with handlingKey down.
        if (keyCode >= 58 || keyCode <= -23) {
            return;
        }
        this.handleKeyRelease(this.mapKeyCode(keyCode));
    }

    private void handleKeyRepeat(final int keyCode) {
    }

    /**
     * Repeats skip the range check of keyPressed, and handleKeyRepeat ignores them.
     */
    public void keyRepeated(final int keyCode) {
        final int mappedKeyCode = this.mapKeyCode(keyCode);
        GameCanvas.handlingKey = true;
        this.handleKeyRepeat(mappedKeyCode);
        GameCanvas.handlingKey = false;
    }

    /**
     * Maps device specific key codes to the soft key and navigation codes.
     */
    public int mapKeyCode(int keyCode) {
        if (GameCanvas.handlingKey) {
            return keyCode;
        }
        // The switch uses the absolute value, so a code and its negation map alike. Example: -21
        // becomes -6, which handleKeyPress turns into 256, and 5 becomes -4. Codes of 23 and up,
        // such as the digit keys 48 to 57, come back unchanged.
        switch (Math.abs(keyCode)) {
            case -20:
            case 20: {
                keyCode = -10;
                break;
            }
            case 1: {
                keyCode = -1;
                break;
            }
            case 2: {
                keyCode = -3;
                break;
            }
            case 5: {
                keyCode = -4;
                break;
            }
            case 6: {
                keyCode = -2;
                break;
            }
            case 21: {
                keyCode = -6;
                break;
            }
            case 22: {
                keyCode = -7;
                break;
            }
        }
        return keyCode;
    }
}
