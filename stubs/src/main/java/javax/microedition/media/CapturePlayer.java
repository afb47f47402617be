// Stand-in for a phone camera (JSR-135 capture://video player with VideoControl; JSR-234 focus and
// zoom controls that support nothing). A snapshot is the bytes of the image file named by the
// system property camera.snapshot; there is no live picture.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl, FocusControl, ZoomControl {
    private int state = UNREALIZED;
    private int width, height;
    private boolean visible;

    public Control getControl(String name) {
        if (name.endsWith("VideoControl") || name.endsWith("FocusControl") || name.endsWith("ZoomControl")) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    private static File snapshotFile() throws MediaException {
        String name = System.getProperty("camera.snapshot");
        if (name == null) {
            throw new MediaException("no camera image: set -Dcamera.snapshot=FILE");
        }
        return new File(name);
    }

    public void realize() throws MediaException {
        try {
            BufferedImage image = ImageIO.read(snapshotFile());
            width = image.getWidth();
            height = image.getHeight();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        state = REALIZED;
    }

    public void prefetch() throws MediaException {
        if (state < REALIZED) {
            realize();
        }
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    public void deallocate() {
    }

    public void close() {
        state = CLOSED;
    }

    public int getState() {
        return state;
    }

    public byte[] getSnapshot(String type) throws MediaException {
        try {
            return Files.readAllBytes(snapshotFile().toPath());
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    private int displayX;
    private int displayY;

    public int getSourceWidth() {
        return width;
    }

    public int getSourceHeight() {
        return height;
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public void setDisplaySize(int w, int h) {
    }

    public void setDisplayFullScreen(boolean full) {
    }

    public void setDisplayLocation(int x, int y) {
        displayX = x;
        displayY = y;
    }

    public int getDisplayX() {
        return displayX;
    }

    public int getDisplayY() {
        return displayY;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMacroSupported() {
        return false;
    }

    public void setMacro(boolean on) throws MediaException {
        throw new MediaException("no macro");
    }

    public boolean isAutoFocusSupported() {
        return false;
    }

    public int setFocus(int distance) throws MediaException {
        throw new MediaException("no focus");
    }

    public int getMaxDigitalZoom() {
        return 100;
    }

    public int setDigitalZoom(int level) {
        return 100;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "image/png";
    }

    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
