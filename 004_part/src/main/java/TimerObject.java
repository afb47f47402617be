/*
 * Implements setTimeout, setInterval, clearTimeout and clearInterval for scripts. The object
 * receiving callNamed acts as a registry: each timer it creates is a separate TimerObject running
 * on its own thread, and all of them share the registry's timers vector. A timer thread waits for
 * its delay, calls the callback, queues a browser re-render and repeats for intervals. Cancelling
 * clears the flags and notifies the thread so it wakes early and removes itself.
 */
import java.util.Vector;

public final class TimerObject extends ScriptValue
implements Runnable {
    private BytecodeInterpreter runtime;
    private Vector timers;
    private Value callback;
    private int delay;
    private boolean repeating;
    private int id;
    private boolean cancelled;
    private boolean allCancelled;

    public TimerObject() {
        typeName = "object";
        stringValue = "object:timer";
    }

    public final Value callNamed(BytecodeInterpreter rt, String name, Value params)
    throws ValueException {
        ScriptValue args = (ScriptValue) ((ScriptValue) params).getProperty("arguments");
        Value result = ScriptValue.UNDEFINED;

        if ("setTimeout".equals(name) || "setInterval".equals(name)) {
            // After a cancel-all, new timers are refused and undefined is returned.
            if (allCancelled) return result;
            Value func = args.getElement(0);
            Value delayValue = args.getElement(1);
            int delay = delayValue.toInt();
            // A zero or negative delay schedules nothing and returns -1.
            if (delay <= 0) return new ScriptValue(-1L);
            
            TimerObject obj = new TimerObject();
            obj.runtime = rt;
            obj.callback = func;
            obj.delay = delay;
            obj.repeating = "setInterval".equals(name);
            // The counter is static, so ids are unique across all registries in the process.
            obj.id = nextId++;
            
            if (timers == null) timers = new Vector();
            // The new thread starts while the lock is held, so it can't remove itself before being
            // added.
            synchronized (timers) {
                timers.addElement(obj);
                obj.timers = timers;
                new Thread(obj).start();
            }
            result = new ScriptValue(obj.id);
        } else if ("clearTimeout".equals(name) || "clearInterval".equals(name)) {
            if (timers == null) return result;
            int id = args.getElement(0).toInt();
            
            cancelTimer(id);
        } else {
            throw new ValueException("Invalid method for timer: " + name);
        }

        return result;
    }
    
    /**
     * Starts at 0, so the first timer gets id 0.
     */
    private static int nextId;
    
    void cancelTimer(int id) {
        if (timers == null) return;

        synchronized (timers) {
            // A negative id cancels every timer and blocks new ones.
            if (id < 0) {
                allCancelled = true;
            }
            
            for (int i = timers.size()-1; i >= 0; i--) {
                TimerObject obj = (TimerObject) timers.elementAt(i);
                if (id < 0 || id == obj.id) {
                    // Mark for cancellation
                    obj.repeating = false;
                    obj.cancelled = true;
                    synchronized (obj) {
                        // Wake up the thread
                        obj.notify();
                    }
                    
                    if (id >= 0) {
                        timers.removeElementAt(i);
                        break;
                    }
                }
            }
            if (id < 0) {
                timers.removeAllElements();
                // The registry itself is dropped; callNamed's null check then makes clear calls do
                // nothing.
                timers = null;
            }
        }
    }

    public final void run() {
        try {
            do {
                synchronized (this) {
                    // Waits up to delay milliseconds; cancelTimer's notify ends the wait early.
                    try { this.wait(delay); } catch (Exception ex) {}
                }

                if (!cancelled) {
                    try {
                        runtime.callFunction(callback, null, ScriptValue.UNDEFINED);
                        // Each callback run queues a re-render so script changes to the page
                        // appear.
                        AppController.instance.queueCommand("browser:render");
                    } catch (ValueException vex) {
                        DebugLog.logException("Warning: Unhandled user script exception in timer: " + vex, vex);
                    } catch (RuntimeException rex) {
                        DebugLog.logException("Warning: Unhandled error in timer: " + rex, rex);
                    }
                }

            } while (!cancelled && repeating);
        } catch (Exception ex) {
        }
            
        // The thread removes itself under the shared lock when it ends.
        if (timers != null) {
            synchronized (timers) {
                timers.removeElement(this);
            }
            timers = null;
        }
    }
}
