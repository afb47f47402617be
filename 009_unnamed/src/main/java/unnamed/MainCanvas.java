package unnamed;

import com.moblica.client.ClientMain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the navigator's frame buffer, the top screen's soft keys as commands, and hands key,
 * pointer and command events to the client's main loop.
 */
public final class MainCanvas extends Canvas implements CommandListener
{
    private final ClientMain client;
    private Command[] softKeys = new Command[0];
    private static final int FRAME_MS = 30;
    private int[] shown;
    private long lastRefresh;
    private String[] labels = new String[0];

    public MainCanvas(ClientMain client)
    {
        this.client = client;
        setFullScreenMode(true);
        setCommandListener(this);
    }

    protected final void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        synchronized (this)
        {
            if (shown == null || shown.length < w * h)
            {
                g.setColor(0xffffff);
                g.fillRect(0, 0, w, h);
                return;
            }
            g.drawRGB(shown, 0, w, 0, 0, w, h, false);
        }
        Font font = Font.getDefaultFont();
        int bar = font.getHeight() + 2;
        g.setFont(font);
        for (int i = 0; i < 2 && i < labels.length; i++)
        {
            if (labels[i] == null) { continue; }
            int width = font.stringWidth(labels[i]) + 4;
            g.setColor(0x303030);
            g.fillRect(i == 0 ? 0 : w - width, h - bar, width, bar);
            g.setColor(0xffffff);
            g.drawString(labels[i], i == 0 ? 2 : w - 2, h - 1, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
        }
    }

    /**
     * Shows the frame buffer as it is now (a copy, so that drawing on does not tear it), at most
     * one frame every FRAME_MS, so that the steps of a transition can be seen.
     */
    public final void refresh()
    {
        long wait = lastRefresh + FRAME_MS - System.currentTimeMillis();
        if (wait > 0) { try { Thread.sleep(wait); } catch (InterruptedException ex) {} }
        lastRefresh = System.currentTimeMillis();
        int[] frame = client.getFrameBuffer();
        synchronized (this)
        {
            if (shown == null || shown.length != frame.length) { shown = new int[frame.length]; }
            System.arraycopy(frame, 0, shown, 0, frame.length);
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Soft key 0 goes left, soft key 1 right, both also drawn in the screen's bottom corners (the
     * canvas is full screen); 2 and 3 go to the menu. A key without a label is not shown.
     */
    public final void setSoftKeys(String[] labels, byte[] flags)
    {
        this.labels = labels;
        repaint();
        for (int i = 0; i < softKeys.length; i++) { if (softKeys[i] != null) { removeCommand(softKeys[i]); } }
        softKeys = new Command[labels.length];
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i] == null) { continue; }
            int type = (flags[i] & 1) != 0 ? Command.OK : i == 0 ? Command.SCREEN : Command.BACK;
            softKeys[i] = new Command(labels[i], type, i + 1);
            addCommand(softKeys[i]);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {
        for (int i = 0; i < softKeys.length; i++)
        {
            if (softKeys[i] == c) { client.post(new Job(c, Integer.toString(i))); }
        }
    }

    /** The device's soft keys send -6 (left) and -7 (right) to a full screen canvas. */
    protected final void keyPressed(int keyCode)
    {
        int soft = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
        if (soft >= 0 && soft < softKeys.length && softKeys[soft] != null)
        {
            commandAction(softKeys[soft], this);
            return;
        }
        int action;
        try { action = getGameAction(keyCode); }
        catch (IllegalArgumentException ex) { action = 0; }
        client.post(new Job(1, keyCode, action));
    }

    protected final void pointerPressed(int x, int y)
    {
        client.post(new Job(2, x, y));
    }

    protected final void pointerDragged(int x, int y)
    {
        client.post(new Job(3, x, y));
    }

    protected final void pointerReleased(int x, int y)
    {
        client.post(new Job(5, x, y));
    }
}
