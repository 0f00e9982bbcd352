/*
 * Player decorator that lets GameScreen share the audio device among several players. prefetch
 * first asks GameScreen.preparePlayer to suspend every other open player. suspend deallocates this
 * player but remembers its state, which getState keeps reporting until the next prefetch. start
 * prefetches a suspended or unprefetched player and marks itself GameScreen's started player, and
 * close unregisters it once the inner player is really closed.
 */
package unnamed;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public class PlayerWrapper implements Player {
    public Player player;
    public boolean isSuspended;
    /**
     * State that getState reports while suspended; suspend and stop set it.
     */
    public int previousState;

    public PlayerWrapper(final Player player) {
        this.isSuspended = false;
        this.player = player;
    }

    public void addPlayerListener(final PlayerListener playerListener) {
        this.player.addPlayerListener(playerListener);
    }

    /**
     * Example: a STARTED player suspended by another player's prefetch still reports STARTED,
     * which is why preparePlayer also checks isSuspended.
     */
    public void suspend() {
        this.previousState = this.player.getState();
        this.deallocate();
        this.isSuspended = true;
    }

    public void close() {
        this.player.close();
        // The player is released only if close actually closed it.
        if (this.player.getState() == Player.CLOSED) {
            GameScreen.releasePlayer(this);
        }
    }

    public void deallocate() {
        this.player.deallocate();
    }

    public String getContentType() {
        return this.player.getContentType();
    }

    public long getDuration() {
        return this.player.getDuration();
    }

    public long getMediaTime() {
        return this.player.getMediaTime();
    }

    public int getState() {
        if (this.isSuspended) {
            return this.previousState;
        }
        return this.player.getState();
    }

    public TimeBase getTimeBase() {
        return this.player.getTimeBase();
    }

    /**
     * Other players are suspended before this one takes the device. isSuspended is cleared only if
     * the inner prefetch succeeds.
     */
    public void prefetch() throws MediaException {
        GameScreen.preparePlayer(this);
        this.player.prefetch();
        this.isSuspended = false;
    }

    public void realize() throws MediaException {
        this.player.realize();
    }

    public void removePlayerListener(final PlayerListener playerListener) {
        this.player.removePlayerListener(playerListener);
    }

    public void setLoopCount(final int loopCount) {
        this.player.setLoopCount(loopCount);
    }

    public long setMediaTime(final long mediaTime) throws MediaException {
        return this.player.setMediaTime(mediaTime);
    }

    public void setTimeBase(final TimeBase timeBase) throws MediaException {
        this.player.setTimeBase(timeBase);
    }

    public void start() throws MediaException {
        if (this.isSuspended) {
            this.prefetch();
        }
        // Makes sure the inner player is PREFETCHED before start; after a suspend, the first
        // prefetch already does this.
        if (this.player.getState() != Player.PREFETCHED) {
            this.prefetch();
        }
        // Set before the inner start, so startedPlayer names this wrapper even if starting then
        // throws.
        GameScreen.startPlayer(this);
        this.player.start();
    }

    public void stop() throws MediaException {
        this.player.stop();
        // If the wrapper is suspended when stopped, getState reports PREFETCHED from then on.
        this.previousState = Player.PREFETCHED;
    }

    public Control getControl(final String s) {
        return this.player.getControl(s);
    }

    public Control[] getControls() {
        return this.player.getControls();
    }
}
