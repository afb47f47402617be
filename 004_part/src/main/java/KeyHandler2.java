/**
 * Told by a BrowserWindow when its page is laid out (loaded) and when its images are in (done).
 */
public
interface KeyHandler2 {
    void onPageLoaded(BrowserWindow window);
    void onPageDone(BrowserWindow window);
}
