import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen progress display shown while starting, installing and checking: a title, a
 * status line and a bar of value out of max. With max 0 the bar is indeterminate and a block runs
 * along it, one step per repaint. As a LoadListener it follows a download's byte count.
 */
public final class ProgressScreen extends Canvas implements LoadListener {
    private String title = "";
    private String status = "";
    private int max;
    private int value;
    private int frame;

    public ProgressScreen() {
        setFullScreenMode(true);
    }

    public final void setTitle(String title) {
        this.title = (title == null) ? "" : title;
        repaint();
    }

    public final void setStatus(String status) {
        this.status = (status == null) ? "" : status;
        repaint();
    }

    public final void setProgressMax(int max) {
        this.max = max;
        repaint();
    }

    public final void setProgressValue(int value) {
        this.value = value;
        repaint();
    }

    public final int getProgressMax() {
        return max;
    }

    public final void onProgress(int received, int expectedSize) {
        if (expectedSize > 0) {
            max = expectedSize;
            value = received;
        }
        repaint();
    }

    public final void onLoaded(ResourceFetcher fetcher, ByteDataInput data) {
        value = max;
        repaint();
    }

    public final void onFailed(ResourceFetcher fetcher, Exception e) {
        repaint();
    }

    protected final void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int y = h / 2 - 2 * font.getHeight();
        g.setColor(0xffffff);
        g.drawString(title, w / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += font.getHeight() + 4;
        int barX = w / 8, barW = w - 2 * barX, barH = 8;
        g.drawRect(barX, y, barW, barH);
        if (max > 0) {
            int done = (int) ((long) barW * Math.min(Math.max(value, 0), max) / max);
            g.fillRect(barX, y, done, barH);
        } else {
            // Indeterminate: a block a fifth of the bar wide runs along it and starts over.
            int block = barW / 5;
            frame = (frame + 1) % 20;
            g.fillRect(barX + (barW - block) * frame / 19, y, block, barH);
        }
        y += barH + 4;
        g.setColor(0xaaaaaa);
        g.drawString(status, w / 2, y, Graphics.TOP | Graphics.HCENTER);
    }
}
