/*
 * Sets up the client in startApp. It builds the scheduler, error reporter, canvas, dispatcher,
 * output queue, connection, navigator and bundle store, and wires them together. It then starts a
 * loop thread and the transport. Jobs posted from any thread reach the loop, which sends key and
 * pointer input to the navigator, packets to the dispatcher, timers to their targets and kept
 * bundles to the connection, then updates and draws the screens. destroyApp clears the running
 * flag and stops the transport, after which the loop ends and stops streaming.
 */
package com.moblica.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Budget;
import unnamed.BundleStore;
import unnamed.Config;
import unnamed.Dispatcher;
import unnamed.ErrorReporter;
import unnamed.GameConnection;
import unnamed.IntList;
import unnamed.Job;
import unnamed.MainCanvas;
import unnamed.MessageWriter;
import unnamed.OutputQueue;
import unnamed.PacketHandler;
import unnamed.Scheduler;
import unnamed.ScreenNavigator;

/**
 * The client MIDlet: builds and joins the pieces, connects to the server of the app properties
 * Server-Host and Server-Port, and runs the main loop, which drains the Job queue (messages,
 * timers, input) and draws the screens.
 */
public class ClientMain extends MIDlet implements Runnable, PacketHandler
{
    /**
     * With no work queued, the loop waits 40 ms before each draw, which gives about 25 frames per
     * second.
     */
    private static final int FRAME_MS = 40;
    private Scheduler scheduler;
    private ErrorReporter reporter;
    private MainCanvas canvas;
    private Dispatcher dispatcher;
    private GameConnection connection;
    private ScreenNavigator navigator;
    private OutputQueue transport;
    private Thread loop;
    /**
     * Volatile because destroyApp writes it on the platform's thread while the loop thread reads
     * it.
     */
    private volatile boolean running;

    protected void startApp() throws MIDletStateChangeException
    {
        // startApp can run again after a pause; a loop that already exists means setup is done, so
        // no second set of objects is built.
        if (loop != null) { return; }
        scheduler = new Scheduler();
        reporter = new ErrorReporter(scheduler);
        canvas = new MainCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        Budget budget = new Budget(canvas.getWidth(), canvas.getHeight());
        dispatcher = new Dispatcher(scheduler, reporter);
        transport = new OutputQueue(reporter, budget, dispatcher, new Config(this), scheduler);
        // The budget has to exist before the output queue that takes it, so the queue is handed
        // back to it afterwards as the sink.
        budget.setSink(transport);
        connection = new GameConnection(reporter, budget, budget, this);
        navigator = new ScreenNavigator(reporter, connection, canvas, budget, scheduler);
        connection.loadBootResources();
        connection.setListener(navigator);
        connection.setCallback(navigator);
        BundleStore store = new BundleStore(this, connection);
        connection.setStreamer(store);
        navigator.setListener(store);
        dispatcher.register(connection);
        dispatcher.register(navigator);
        dispatcher.register(this);
        navigator.setActive(true);
        navigator.showHelpPrompt("Connecting", true);
        // Set before the thread starts, or run would see false and return at once.
        running = true;
        loop = new Thread(this);
        loop.start();
        transport.onStart();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        running = false;
        if (transport != null) { transport.onStop(); }
    }

    public final int[] getFrameBuffer()
    {
        // Null until startApp has built the navigator.
        return navigator == null ? null : navigator.getFrameBuffer();
    }

    /** Queues work for the main loop; safe from any thread. */
    public final void post(Job job)
    {
        scheduler.post(job);
    }

    public final void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }

    public final void openLink(String url, boolean exitAfter)
    {
        try { platformRequest(url); }
        catch (Exception ex) { reporter.report((short) 2, (short) 67, url); }
        if (exitAfter) { exit(); }
    }

    /** The hello answer (type 1): [u8 status: 0 ok, 1 a newer client at][string url]. */
    public void handlePacket(int type, MessageWriter message)
    {
        // Status 1 means a newer client exists, so the url that follows is read only in that case.
        if (message.readByte() == 1)
        {
            navigator.showUpgradeDialog(message.readString(), (short) 0, (short) 42);
        }
    }

    public void queueRequests(IntList types)
    {
        // Adds type 1, the hello answer, to the list of types this handler takes.
        types.add(1);
    }

    public void run()
    {
        while (running)
        {
            // Waits up to one frame for work, then runs all that is queued and draws.
            for (Job job = scheduler.next(FRAME_MS); job != null && running; job = scheduler.next(0)) { runJob(job); }
            navigator.updateScreens();
            navigator.renderFrame();
        }
        // Reached only after destroyApp has cleared running.
        connection.stopStreaming();
    }

    private void runJob(Job job)
    {
        try
        {
            switch (job.kind)
            {
                case 1:
                    if (navigator.getTopScreen() != null) { navigator.getTopScreen().keyPressed(job.arg1, job.arg2); }
                    break;
                case 2:
                    navigator.pointerPressed(job.arg1, job.arg2);
                    break;
                case 3:
                    navigator.pointerDragged(job.arg2);
                    break;
                case 4:
                    dispatcher.deliver(job.arg2, job.packet);
                    break;
                case 5:
                    navigator.pointerReleased(job.arg1, job.arg2);
                    break;
                case 20:
                    // 64: connecting or reading failed, 65: writing failed.
                    if (job.code == 64 || job.code == 65) { navigator.showNotice("No connection", null); }
                    break;
                case 30:
                    // job.text carries the soft key number; text that isn't a number throws
                    // NumberFormatException, which the catch below reports.
                    if (navigator.getTopScreen() != null) { navigator.getTopScreen().runSoftKey(Integer.parseInt(job.text)); }
                    break;
                case 31:
                    job.target.onTimerFired(job.slot);
                    break;
                case 40:
                    job.runnable.run();
                    break;
                case 51:
                    // A bundle the store kept.
                    connection.onBlock(job.timestamp, job.data, job.arg1, job.mode);
                    break;
                default:
            }
        }
        catch (RuntimeException ex)
        {
            // Reporting the exception with the job kind, instead of letting it escape, keeps the
            // loop thread alive for the jobs after it.
            reporter.report((short) 1, (short) job.kind, ex.toString());
        }
    }
}
