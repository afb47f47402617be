import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the widget platform. The first start builds the AppController (progress screen,
 * settings, bundles, browser canvas), starts its poll loop and command worker and queues
 * "app:start"; a resume after pauseApp starts fresh threads and shows the screen saved by suspend.
 */
public final class MainApp extends MIDlet {
    /** Resources and bundles are loaded through this instance's class. */
    public static MainApp instance;

    private AppController controller;

    public MainApp() {
        instance = this;
    }

    protected final void startApp() {
        boolean resume = (controller != null);
        if (!resume) controller = new AppController(this);
        AppController c = controller;
        c.stopped = false;
        // queueCommand notifies the worker, so it must exist before the first command.
        c.workerThread = new QueueWorker(c);
        c.pollThread = new Thread(c);
        c.workerThread.start();
        c.pollThread.start();
        if (resume) {
            if (c.savedScreen != null) c.display.setCurrent(c.savedScreen);
            c.queueCommand("app:startPoller");
        } else {
            c.queueCommand("app:start");
        }
    }

    protected final void pauseApp() {
        if (controller != null) controller.suspend();
    }

    protected final void destroyApp(boolean unconditional) {
        // "app:exit" has already destroyed the controller (and let go of the browser).
        if (controller != null && controller.browser != null) controller.destroy();
    }
}
