/*
 * Background thread that feeds widget icons to the launcher overlay and triggers ad reloads. It
 * first preloads every icon from index 1 up, honouring a user request for an icon as soon as the
 * loop reaches it, then queues "app:startPoller". After that it sleeps until requestLoad,
 * requestRefresh or stopLoading sets shared state under the object's monitor and notifies it.
 * Icons are fetched outside the lock so callers are not blocked, while overlay updates happen
 * inside it, which clearImage also relies on.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

final class ImageLoader extends Thread {
    private final Launcher owner;
    private boolean running;
    private boolean preloading;
    /**
     * Holds a single request; a newer requestLoad overwrites an index not yet served, and -1 means
     * none.
     */
    private int pendingIndex;
    private boolean refreshRequested;
    
    ImageLoader(Launcher owner) {
        this.owner = owner;
        running = true;
        preloading = true;
        pendingIndex = -1;
    }
    
    public final void run() {
        // First, preload the widget icons
        int widgetN = Launcher.getLoadProgress(owner).length;
        // Fetching the icon here appears to be what loads it; the result is shown only if it was
        // requested.
        for (int i = 1; i < widgetN; i++) {
            Image img = Launcher.getWidgetIconAt(owner, i);
            synchronized (this) {
                // Did a user request come in the meanwhile?
                if (pendingIndex == i) {
                    // Show requested image and clear request
                    pendingIndex = -1;
                    Launcher.setOverlayImage(owner, img);
                }
            }
        }
        
        // All local images preloaded
        AppController.instance.queueCommand("app:startPoller");
        
        // Once this is false, requestLoad always defers to the worker loop instead of showing the
        // image itself.
        preloading = false;
        
        while (running) {
            int imgIndex;
            boolean advanceAd;
            
            synchronized (this) {
                // The loop guards against spurious wake-ups and waits for a request, a refresh or
                // stopLoading().
                while (running && (pendingIndex == -1 && !refreshRequested)) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignore) {
                        // do nothing
                    }
                }

                // Both requests are copied and cleared under the lock so ones arriving during the
                // fetch are kept for the next pass.
                imgIndex = pendingIndex;
                pendingIndex = -1;
                advanceAd = refreshRequested;
                refreshRequested = false;
            }
            
            if (running) {
                if (imgIndex != -1) {
                    Image img = Launcher.getWidgetIconAt(owner, imgIndex);
                    synchronized (this) {
                        if (img != null) Launcher.setOverlayImage(owner, img);
                    }
                }

                if (advanceAd) {
                    Launcher.reloadAdViews(owner);
                }
            }
             
            ((Canvas) BrowserCanvas.getInstance()).repaint();
        }
    }
    
    public synchronized final void requestLoad(int index) {
        // During preloading an icon whose progress is 100 is shown straight away on the caller's
        // thread.
        if (preloading && Launcher.getLoadProgress(owner)[index] == 100) {
            Launcher.setOverlayImage(owner, Launcher.getWidgetIconAt(owner, index));
            return;
        }
        
        pendingIndex = index;
        this.notify();
    }
    
    public synchronized final void requestRefresh() {
        refreshRequested = true;
        this.notify();
    }
    
    public synchronized final void clearImage() {
        Launcher.setOverlayImage(owner, null);
    }
    
    public synchronized final void stopLoading() {
        running = false;
        this.notify();
    }
}
