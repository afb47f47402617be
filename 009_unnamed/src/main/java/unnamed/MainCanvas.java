package unnamed;

import com.moblica.client.ClientMain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Shows the navigator's frame buffer, the top screen's soft keys as commands, and hands key,
 * pointer and command events to the client's main loop.
 */
public final class MainCanvas extends Canvas implements CommandListener
{
    private final ClientMain client;
    private Command[] softKeys = new Command[0];

    public MainCanvas(ClientMain client)
    {
        this.client = client;
        setCommandListener(this);
    }

    protected final void paint(Graphics g)
    {
        int[] frame = client.getFrameBuffer();
        int w = getWidth();
        int h = getHeight();
        if (frame == null || frame.length < w * h)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, w, h);
            return;
        }
        g.drawRGB(frame, 0, w, 0, 0, w, h, false);
    }

    /** Shows the frame buffer now. */
    public final void refresh()
    {
        repaint();
        serviceRepaints();
    }

    /** Soft key 0 goes left, soft key 1 right; a key without a label is not shown. */
    public final void setSoftKeys(String[] labels, byte[] flags)
    {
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

    protected final void keyPressed(int keyCode)
    {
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
