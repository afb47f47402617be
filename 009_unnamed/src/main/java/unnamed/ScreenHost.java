package unnamed;

/**
 * Called when a timer set with Scheduler.schedule runs out.
 */
public interface ScreenHost
{
    void onTimerFired(int slot);
}
