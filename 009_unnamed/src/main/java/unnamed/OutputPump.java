/*
 * A thread that drains an OutputQueue into an output stream. It keeps running while the queue is
 * running and still names this thread as its pump, sleeps on the queue's wake lock while nothing
 * is queued, writes and flushes each buffer it takes, and signals the idle lock once the queue is
 * drained. A write failure marks the queue failed and is reported only while this pump is still
 * current. The stream is closed when the loop ends.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class OutputPump extends Thread
{
    private final OutputStream out;
    private Thread writer;
    private final OutputQueue queue;

    public OutputPump(OutputQueue queue, OutputStream out)
    {
        this.queue = queue;
        this.out = out;
    }

    public final void run()
    {
        // Records this thread so the queue can retire it by naming a different pump thread, which
        // every loop check compares against.
        writer = Thread.currentThread();
        pump:
        while (queue.pumpThread == writer && queue.isRunning())
        {
            synchronized (queue.wakeLock)
            {
                if (queue.isEmpty())
                {
                    // An interrupt is ignored; the conditions below are checked again before any
                    // work is done.
                    try { queue.wakeLock.wait(); } catch (InterruptedException ex) {}
                }
            }
            if (queue.pumpThread != writer || !queue.isRunning()) { continue; }
            if (queue.isEmpty()) { continue; }
            MessageWriter buffer;
            while ((buffer = queue.take(Integer.MAX_VALUE)) != null)
            {
                try
                {
                    out.write(buffer.getBytes(), buffer.getOffset(), buffer.getLength());
                    out.flush();
                }
                catch (IOException ex)
                {
                    if (queue.pumpThread == writer && queue.isRunning())
                    {
                        // After a failure the outer loop starts again, so remaining buffers are
                        // only taken if the queue is still running.
                        OutputQueue.markFailed(queue);
                        String reason = ex instanceof InterruptedIOException ? "INTERRUPTED" : "";
                        queue.reporter.report((short) 65, reason, ex);
                    }
                    continue pump;
                }
                catch (Throwable ignored)
                {
                    continue pump;
                }
            }
            // Wakes any thread waiting for the queue to finish draining.
            synchronized (queue.idleLock) { queue.idleLock.notifyAll(); }
        }
        try { out.close(); } catch (IOException ex) {}
    }
}
