/*
 * Stand-in for JSR-135's Player: MicroEmulator's Player members, plus getTimeBase and setTimeBase,
 * which its media subset lacks. Built into a jar of its own that goes ahead of microemu-midp, so
 * MicroEmulator's players take the two methods from here; never part of the MIDlet.
 */
package javax.microedition.media;

public interface Player extends Controllable {
    int UNREALIZED = 100;
    int REALIZED = 200;
    int PREFETCHED = 300;
    int STARTED = 400;
    int CLOSED = 0;
    long TIME_UNKNOWN = -1L;

    void realize() throws MediaException;

    void prefetch() throws MediaException;

    void start() throws MediaException;

    void stop() throws MediaException;

    void deallocate();

    void close();

    long setMediaTime(long now) throws MediaException;

    long getMediaTime();

    int getState();

    long getDuration();

    String getContentType();

    void setLoopCount(int count);

    void addPlayerListener(PlayerListener playerListener);

    void removePlayerListener(PlayerListener playerListener);

    /**
     * MicroEmulator's players run on the system clock only, so only null (the default) is taken.
     */
    default void setTimeBase(TimeBase master) throws MediaException {
        if (master != null) {
            throw new MediaException("only the system time base is supported");
        }
    }

    /**
     * The players keep no time base of their own: null stands for the system clock.
     */
    default TimeBase getTimeBase() {
        return null;
    }
}
