/**
 * Shows progress, installs bootstrap widgets when none exist, then picks the first screen and
 * starts polling.
 */
final class StartupTask implements Runnable {
    
    private final AppController owner;
    
    StartupTask(AppController owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.ready = false;
        owner.progressScreen.setTitle(Strings.getString("PROGRESS_INIT"));
        owner.progressScreen.setStatus(Strings.getString("PROGRESS_INIT_NAME"));
        owner.progressScreen.setProgressMax(0);
        owner.progressScreen.setProgressValue(0);
        // The progress maximum stays 0 until the number of widgets to install is known.
        owner.display.setCurrent(owner.progressScreen);

        WidgetManager wm = WidgetManager.getInstance();
        
        try {
            // Bootstrap runs only when no widget is installed.
            if (wm.count() == 0) {
                // Count the widgets preconfigured in the settings
                int n = 0;
                // Reads bootstrap.widget.0, .1, ... and stops at the first missing index, so a gap
                // ends the list.
                do {
                    String path = WidgetDatabase.getSetting("bootstrap.widget." + n, null);
                    if (path == null) break;
                    n++;
                } while (true);
                owner.progressScreen.setProgressMax(n);
                
                // Preinstalled widgets
                for (int i = 0; i < n; i++) {
                    String path = WidgetDatabase.getSetting("bootstrap.widget." + i, null);
                    owner.progressScreen.setProgressValue(i);
                    owner.progressScreen.setStatus(Strings.getString("PROGRESS_INSTALLWIDGET") + (i+1) + "/" + n + "...");
                    // A null result is not marked persistent.
                    WidgetInfo w = wm.installWidget(path, null, null);
                    // Mark preinstalled widgets as persistent
                    if (w != null) w.setSetting("widget.persistent", "true");
                }
                
                // Install bundled bootstrap widgets until one is missing
                int n2 = 0;
                WidgetInfo w;
                // Bundled bootstrap-0.wg upward are installed until one returns null. A
                // ValueException anywhere skips the remaining bootstrap steps, but startup
                // continues.
                do {
                    owner.progressScreen.setStatus(Strings.getString("PROGRESS_INIT_NAME"));
                    w = wm.installWidget("res:///res/bootstrap-" + n2 + ".wg", null, null);
                    // Mark preinstalled widgets as persistent
                    if (w != null) w.setSetting("widget.persistent", "true");
                    n2++;
                } while (w != null);
            }
        } catch (ValueException vex) {
            // do nothing
        }
        
        // Before "initted" is "true", the system is synced and polling starts with no delay.
        if (!"true".equals(WidgetDatabase.getSetting("initted", null))) {
            // Not initialised yet: connect to the network
            owner.progressScreen.setTitle(Strings.getString("PROGRESS_CONNECTING"));
            owner.progressScreen.setStatus(Strings.getString("PROGRESS_CONNECTINGTONETWORK"));
            owner.progressScreen.setProgressMax(100);
            owner.progressScreen.setProgressValue(30);
            
            BackgroundPoller.getInstance().syncSystem();
            // Start polling immediately
            BackgroundPoller.getInstance().startPolling(0);
        } else if (wm.count() != 0) {
            // Loads the installs began are stopped before the first page is asked for, not after.
            owner.browser.stopLoading();
            // Start the first widget flagged with autostart, or the home page
            boolean start = false;
            // Scans from the last widget down, so only the highest-indexed autostart widget is
            // started.
            for (int i = wm.count()-1; i >= 0; i--) {
                WidgetInfo w = (WidgetInfo) wm.getElement(i);
                if ("true".equals(w.getProperty("widget.info.autostart").toString())) {
                    owner.queueCommand("startwidget:" + w.getProperty("widget.info.id").toString());
                    start = true;
                    break;
                }
            }
            if (!start) owner.queueCommand("browser:home");
            Thread.yield();
        } else {
            // Go straight to gallery
            owner.browser.navigateTo(WidgetDatabase.getSetting("platform.gallery.url", "http://widgets.example/gallery/main"));
            
        }
        
        // Start polling a bit later
        BackgroundPoller.getInstance().startPolling(30 * 1000);
        
        Thread.yield();
        // The browser replaces the progress screen in every branch.
        owner.display.setCurrent(owner.browser);
    }
}
