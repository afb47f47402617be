/**
 * Hooks a handler onto a BrowserWindow and removes it again.
 */
public
interface KeyHandler2 {
    void attach(BrowserWindow window);
    void detach(BrowserWindow window);
}
