package app.barcode;

import java.util.Timer;
import java.util.TimerTask;

/** A timer task that reports its timer to a TimerCallback. */
public class TimeoutTask extends TimerTask {
    private final Timer timer;
    private final TimerCallback callback;

    public TimeoutTask(Timer timer, TimerCallback callback) {
        this.timer = timer;
        this.callback = callback;
    }

    public void run() {
        callback.onTick(timer);
    }
}
