/**
 * Callback that receives a single integer key code.
 */
public interface KeyHandler {
    
    public void handleKey(int keyCode);
    
}
