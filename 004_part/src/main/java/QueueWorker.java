/**
 * Single consumer that runs queued commands in FIFO order until owner.stopped is set.
 */
public final class QueueWorker extends Thread {
    private final AppController owner;
    
    public QueueWorker(AppController owner) {
        this.owner = owner;
    }

    public final void run() {
        while (!owner.stopped) {
            // Any exception, from a command or an interrupted wait, is swallowed so the loop keeps
            // running.
            try {
                String next = null;
                // Take the next queued command, if any
                synchronized (owner.pendingCommands) {
                    if (owner.pendingCommands.size() > 0) {
                        next = (String) owner.pendingCommands.elementAt(0);
                        owner.pendingCommands.removeElementAt(0);
                    }
                }
                
                if (next != null) owner.handleCommand(next);
                    
                // No pending commands. Sleep until a new command is queued; the check is made
                // under the lock queueCommand notifies under, so no wake-up is lost.
                synchronized (owner.workerThread) {
                    if (owner.pendingCommands.size() <= 0) owner.workerThread.wait();
                }
            } catch (Exception ignore) {
                // do nothing
            }
        }
    }
}
