/*
 * Draws a thin vertical scrollbar on a J2ME canvas and turns pointer presses, drags and releases
 * into a clamped scroll position, which it reports through the listener. Position, thumb length
 * and maximum share one unit, and trackLength turns them into pixels. setMode, setMax and
 * setPosition all go through refresh: a persistent bar just asks the canvas to repaint, while a
 * floating bar starts a background thread that waits out one idle second and then steps fadeLevel
 * down so that paint draws a narrower thumb. The thread and refresh share the object lock, so a
 * refresh during a fade starts the cycle again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollBar implements Runnable
{
    /** Indicates that the scrollbar is anchored to the left. */
    public static final int SCROLL_LEFT      = 0;
    
    
    /** Indicates an "always visible" scrollbar. */
    public static final int MODE_PERSISTENT = 0;
    
    /** Indicates a scrollbar that is never drawn. */
    public static final int MODE_DISABLED    = 1;
    
    /** Indicates a web-like scrollbar that auto-collapses. */
    public static final int MODE_FLOAT       = 2;
    
    
    /**
     * Pixel height of the track; onPress, onDrag and paint divide by max to map scroll units onto
     * it.
     */
    public int trackLength;
    
    /**
     * Thumb length in the same units as position and max; it is also the page step for clicks on
     * the track.
     */
    public int thumbLength;
    
    
    /**
     * Scroll offset in units of max, kept between 0 and max - thumbLength by every setter and
     * input handler.
     */
    int position;
    
    /**
     * Receives every new position, whether it came from setPosition, a track click or a drag.
     */
    public KeyHandler listener;
    
    
    /**
     * Only SCROLL_LEFT exists, and onPress uses it to pick the 6-pixel-wide hit strip.
     */
    private int kind = SCROLL_LEFT;
    
    private int mode = MODE_PERSISTENT;
    
    /**
     * Must be non-zero before onPress, onDrag or the thumb paint run, because each of them divides
     * by it.
     */
    private int max = 100;
    
    /**
     * Top-left corner of the track, relative to the offset given to paint and in the same
     * coordinates as pointer events.
     */
    private int originX = 0;
    
    private int originY = 0;
    
    private int dragStart;
    
    /**
     * A value of -1 means no drag is in progress; onPress sets both to the press point when the
     * thumb is grabbed.
     */
    private int dragX = -1, dragY = -1;
    
    
    /**
     * Time of the last refresh; run restarts its idle wait or fade whenever this value changes.
     */
    private long startTime;
    
    private boolean animating;
    
    /**
     * Runs from 3 down to 0 during the fade; paint draws fewer thumb columns as it drops.
     */
    private int fadeLevel;
    
    /**
     * Non-null only while an animation thread is alive; refresh and the end of run change it only
     * under the object lock.
     */
    private Thread thread;
    
    
    public ScrollBar()
    {
        position    = 0;
        // With thumbLength equal to max the bar starts with nothing to scroll, and paint skips the
        // thumb.
        thumbLength = trackLength = 100;
        originX     = originY     = 0;
        dragX       = dragY       = -1;
    }
    
    
    /**
     * Sets the scrollbar's mode.
     */
    public final void setMode(int mode)
    {
        this.mode = mode;
        // Repaints or restarts the float animation so that the new mode shows at once.
        refresh();
    }
    
    public final void setOrigin(int ox, int oy)
    {
        originX = ox;
        originY = oy;
    }
    
    
    /**
     * Sets the maximum value of the scrollbar.
     */
    public final void setMax(int max)
    {
        this.max = max;
        refresh();
    }
    
    /**
     * Sets the position of the thumb along the scrollbar.
     */
    public final void setPosition(int position)
    {
        // Clamps into 0..max-thumbLength; for example, with max 100 and thumbLength 20, a request
        // of 90 becomes 80.
        if (position <= 0)
        {
            this.position = 0;
        }
        else if ((position + thumbLength) < max)
        {
            this.position = position;
        }
        else
        {
            this.position = (max - thumbLength);
        }
        
        refresh();
        // The listener gets the clamped value, not the requested one.
        if (this.listener != null)
        {
            this.listener.handleKey(this.position);
        }
    }
    
    
    /**
     * Called when the mouse is pressed.
     */
    public final boolean onPress(int cursorX, int cursorY)
    {
        switch (kind)
        {
        case ScrollBar.SCROLL_LEFT:
            // The bar only takes presses whose x lies from originX to originX + 5 inclusive; other
            // presses return false so the caller can handle them.
            if (cursorX < (originX) || cursorX > (originX + 5))
            {
                return false;
            }
            
            break;
        }
        // y must lie on the track, from originY to originY + trackLength inclusive.
        if (cursorY < (originY) || cursorY > (originY + trackLength))
        {
            return false;
        }
        else
        {
            // Calculate the thumb position and size of the scrollbar
            int thumbPos  = trackLength * position / max;
            // Example: trackLength 200, max 100, position 25 and thumbLength 20 give a thumb from
            // pixel 50 that is 40 pixels long, so presses above originY + 50 page up and presses
            // below originY + 90 page down.
            int thumbSize = trackLength * thumbLength / max;
            
            // If the point is above the thumb
            if (cursorY < (originY + thumbPos))
            {
                // Page up
                position -= thumbLength;
                // A page up that goes past the start stops at 0.
                if (position < 0)
                {
                    position = 0;
                }
            }
            else if (cursorY > (originY + thumbPos + thumbSize))
            {
                // Page down
                position += thumbLength;
                // A page down is clamped so that the thumb's end does not pass max.
                if ((position + thumbLength) > max)
                {
                    position = max - thumbLength;
                }
            }
            else
            {
                // Start drag
                dragStart = position;
                // Grabbing the thumb only records the start; onDrag moves it from these values.
                dragX = cursorX;
                dragY = cursorY;
            }
        }
        
        // Fires for every accepted press, including a drag start where the position has not
        // changed.
        if (this.listener != null)
        {
            this.listener.handleKey(position);
        }
        
        return true;
    }
    
    /**
     * Applies the final pointer point as a last drag step, then ends the drag; it returns false
     * when no drag was active.
     */
    public final boolean onRelease(int cursorX, int cursorY)
    {
        this.onDrag(cursorX, cursorY);
        
        if (dragX < 0 || dragY < 0)
        {
            return false;
        }
        
        // Resetting to -1 makes later onDrag calls ignored until the next press on the thumb.
        dragX = dragY = -1;
        return true;
    }
    
    /**
     * Moves the thumb by the pointer's vertical travel scaled from pixels to units: with
     * trackLength 200 and max 100, a 40-pixel drag adds 20 to dragStart, and the result is clamped
     * to 0..max-thumbLength; it returns false unless onPress started a drag.
     */
    public final boolean onDrag(int cursorX, int cursorY)
    {
        // Make sure the drag originated here
        if (dragX < 0 || dragY < 0)
        {
            return false;
        }
        
        // Move the thumb
        position = this.dragStart + (cursorY - dragY) * max / trackLength;
        
        // Clamp the position
        if (position < 0)
        {
            position = 0;
        }
        else if (position > (max - thumbLength))
        {
            position = max - thumbLength;
        }
        
        // Fire the position listener
        if (this.listener != null)
        {
            this.listener.handleKey(position);
        }
        
        return true;
    }
    
    
    private void refresh()
    {
        // A floating bar animates, a disabled bar does nothing, and every other mode repaints at
        // once.
        if (this.mode == MODE_FLOAT)
        {
            // The lock pairs with the final check in run: either the running thread sees the new
            // startTime and loops again, or the thread has already cleared itself and a new one is
            // started here.
            synchronized (this)
            {
                startTime = System.currentTimeMillis();
                fadeLevel = 3;
                // At most one animation thread runs at a time; later refreshes only move startTime
                // and reset fadeLevel.
                if (this.thread == null)
                {
                    this.thread = new Thread(this);
                    this.thread.start();
                }
            }
        }
        else if (this.mode != MODE_DISABLED)
        {
            ((Canvas)BrowserCanvas.getInstance()).repaint();
        }
    }
    
    /**
     * Implements the Runnable interface, and controls the animation of the
     * scrollbar.
     */
    public final void run()
    {
        // The loop body runs again only when a refresh arrives during the fade.
        boolean again;
        // Each pass shows the bar, waits until a full second has gone by since the last refresh,
        // then fades through four levels at about 50 ms each.
        do
        {
            animating = true;
            
            // Repaint at the start of the animation
            ((Canvas)BrowserCanvas.getInstance()).repaint();
            
            // Wait until the scrollbar has been idle for a second
            long idleStart;
            do
            {
                // The wait polls every 250 ms and reads startTime each time, so a refresh pushes
                // the one-second deadline forward.
                idleStart = startTime;
                // If the timeout has already elapsed, finish
                if ((idleStart + 1000L) <= System.currentTimeMillis())
                {
                    break;
                }
                
                try
                {
                    // Waiting on the thread object only acts as a timed sleep; a notify on the
                    // thread would cut it short.
                    synchronized (thread)
                    {
                        thread.wait(250L);
                    }
                }
                // Thread.wait() throws exceptions
                catch (Exception e)
                {
                }
            }
            while (true);
            
            // Trigger the fade effect
            for (int i = 3; i >= 0; i--)
            {
                synchronized (this)
                {
                    // A refresh during the fade stops it; refresh has already reset fadeLevel to
                    // 3.
                    if (startTime != idleStart)
                    {
                        break;
                    }
                    fadeLevel = i;
                }
                ((Canvas)BrowserCanvas.getInstance()).repaint();
                
                try
                {
                    synchronized (thread)
                    {
                        thread.wait(50L);
                    }
                }
                // Thread.wait() throws exceptions
                catch (Exception e)
                {
                }
            }
            
            // All done
            synchronized (this)
            {
                // The thread clears itself only if no refresh came after the fade began; otherwise
                // it runs the whole cycle again.
                again = (startTime != idleStart);
                if (!again)
                {
                    animating = false;
                    thread = null;
                }
            }
            ((Canvas)BrowserCanvas.getInstance()).repaint();
        }
        while (again);
    }
    
    
    /**
     * Draws the scrollbar to the display.
     */
    public final void paint(Graphics g, int xo, int yo)
    {
        // xo and yo shift the bar by the caller's drawing offset.
        int xOff = originX + xo;
        int yOff = originY + yo;
        
        switch (mode)
        {
        // The floating thumb is drawn only while the thread is animating and there is content to
        // scroll.
        case MODE_FLOAT:
            // Draw the scrollbar
            if (!animating || max <= 0 || max <= thumbLength)
            {
                break;
            }
            
            // Pre-calculate the size of the thumb element
            int thumbPos  = trackLength * position / max;
            int thumbSize = trackLength * thumbLength / max;
            
            // The cases fall through on purpose: level 3 draws columns 1 to 4, level 2 draws 2 to
            // 4, level 1 draws 3 to 4, and level 0 draws column 4 only, so the thumb grows thinner
            // as it fades.
            switch (fadeLevel)
            {
            // Draw the scrollbar with the required color
            case 3:
                // Each colour packs its red, green and blue bytes into the 0xRRGGBB int that
                // Graphics.setColor expects.
                g.setColor((124 & 0x000000FF) << 16 | (127 & 0x000000FF) << 8 | (128 & 0x000000FF));
                g.drawLine(xOff + 1, yOff + thumbPos, xOff + 1, yOff + thumbPos + thumbSize);
            case 2:
                g.setColor((99 & 0x000000FF) << 16 | (100 & 0x000000FF) << 8 | (98 & 0x000000FF));
                g.drawLine(xOff + 2, yOff + thumbPos, xOff + 2, yOff + thumbPos + thumbSize);
            case 1:
                g.setColor((74 & 0x000000FF) << 16 | (74 & 0x000000FF) << 8 | (74 & 0x000000FF));
                g.drawLine(xOff + 3, yOff + thumbPos, xOff + 3, yOff + thumbPos + thumbSize);
            case 0:
                g.setColor((74 & 0x000000FF) << 16 | (74 & 0x000000FF) << 8 | (74 & 0x000000FF));
                g.drawLine(xOff + 4, yOff + thumbPos, xOff + 4, yOff + thumbPos + thumbSize);
                break;
            }
            break;
        case MODE_DISABLED:
            break;
        
        // Draw persistent scrollbar
        default:
            // Draw the track
            g.setColor((146 & 0x000000FF) << 16 | (149 & 0x000000FF) << 8 | (148 & 0x000000FF));
            g.drawLine(xOff, yOff, xOff, yOff + trackLength);
            g.setColor((180 & 0x000000FF) << 16 | (178 & 0x000000FF) << 8 | (179 & 0x000000FF));
            g.drawLine(xOff + 1, yOff, xOff + 1, yOff + trackLength);
            g.setColor((205 & 0x000000FF) << 16 | (203 & 0x000000FF) << 8 | (204 & 0x000000FF));
            g.drawLine(xOff + 2, yOff, xOff + 2, yOff + trackLength);
            g.setColor((232 & 0x000000FF) << 16 | (231 & 0x000000FF) << 8 | (232 & 0x000000FF));
            g.drawLine(xOff + 3, yOff, xOff + 3, yOff + trackLength);
            g.setColor((205 & 0x000000FF) << 16 | (207 & 0x000000FF) << 8 | (204 & 0x000000FF));
            g.drawLine(xOff + 4, yOff, xOff + 4, yOff + trackLength);
            
            // Draw the thumb
            if (max > 0 && max > thumbLength)
            {
                // Pre-calculate the size of the thumb element
                thumbPos  = trackLength * position / max;
                // Reuses the locals declared under MODE_FLOAT, since all cases of a switch share
                // one scope.
                thumbSize = trackLength * thumbLength / max;
                
                g.setColor((124 & 0x000000FF) << 16 | (127 & 0x000000FF) << 8 | (128 & 0x000000FF));
                // The thumb covers the first four of the track's five columns.
                g.drawLine(xOff, yOff + thumbPos, xOff, yOff + thumbPos + thumbSize);
                g.setColor((99 & 0x000000FF) << 16 | (100 & 0x000000FF) << 8 | (98 & 0x000000FF));
                g.drawLine(xOff + 1, yOff + thumbPos, xOff + 1, yOff + thumbPos + thumbSize);
                g.setColor((74 & 0x000000FF) << 16 | (74 & 0x000000FF) << 8 | (74 & 0x000000FF));
                g.drawLine(xOff + 2, yOff + thumbPos, xOff + 2, yOff + thumbPos + thumbSize);
                g.drawLine(xOff + 3, yOff + thumbPos, xOff + 3, yOff + thumbPos + thumbSize);
            }
            break;
        }
    }
}
