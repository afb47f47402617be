package unnamed;

/**
 * The main loop's work queue: Jobs posted from any thread, and timers that become due.
 */
public final class Scheduler
{
    private final ItemQueue jobs = new ItemQueue();
    private final ItemQueue timers = new ItemQueue();
    private int nextSlot = 0;

    /** Calls host.onTimerFired(slot) from the main loop after delayMs; returns the slot. */
    public final synchronized int schedule(ScreenHost host, long delayMs)
    {
        Job timer = new Job(0, host, delayMs, ++nextSlot);
        timers.add(timer);
        notifyAll();
        return timer.slot;
    }

    public final synchronized void post(Job job)
    {
        jobs.add(job);
        notifyAll();
    }

    /** The next job to run (a due timer first), or null after waiting up to maxWait ms. */
    public final synchronized Job next(long maxWait)
    {
        long now = System.currentTimeMillis();
        long waitMs = maxWait;
        for (int i = 0; i < timers.size(); i++)
        {
            Job timer = (Job) timers.get(i);
            if (timer.deadline <= now) { timers.removeAt(i); return timer; }
            waitMs = Math.min(waitMs, timer.deadline - now);
        }
        if (jobs.isEmpty() && waitMs > 0)
        {
            try { wait(waitMs); } catch (InterruptedException ex) {}
            now = System.currentTimeMillis();
            for (int i = 0; i < timers.size(); i++)
            {
                Job timer = (Job) timers.get(i);
                if (timer.deadline <= now) { timers.removeAt(i); return timer; }
            }
        }
        if (jobs.isEmpty()) { return null; }
        Job job = (Job) jobs.get(0);
        jobs.removeAt(0);
        return job;
    }
}
