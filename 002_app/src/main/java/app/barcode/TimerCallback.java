package app.barcode;

import java.util.Timer;

/**
 * Callback that is handed a {@link Timer}.
 */
public interface TimerCallback {

    /**
     * @param timer the timer passed to the callback
     */
    void onTick(Timer timer);
}
