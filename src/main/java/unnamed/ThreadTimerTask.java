package unnamed;

import java.util.TimerTask;

/**
 * Timer task that runs a thread using "run()".
 */
public class ThreadTimerTask extends TimerTask {
    private Thread thread;

    public ThreadTimerTask(Thread thread) {
        this.thread = thread;
    }

    /**
     * "Run" the thread.
     */
    public void run() {
        // Runs the thread's body on the timer thread; no new thread starts.
        thread.run();
    }
}
