// Stand-in for a phone camera (JSR-135 capture://video player with VideoControl; JSR-234 focus and
// zoom controls that support nothing). A snapshot is the bytes of the image file named by the
// system property camera.snapshot; there is no live picture.
// The microphone (capture://audio, RecordControl): there is no sound input, so a recording is a WAV
// file (8 kHz, 8-bit mono) of silence as long as the recording ran.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.microedition.amms.control.camera.FocusControl;
import javax.microedition.amms.control.camera.ZoomControl;
import java.io.OutputStream;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

class CapturePlayer implements Player, VideoControl, FocusControl, ZoomControl, RecordControl {
    private final boolean audio;
    private OutputStream recordStream;
    private long recordStart, recorded;
    private int state = UNREALIZED;
    private int width, height;
    private boolean visible;

    CapturePlayer(boolean audio) {
        this.audio = audio;
    }

    public Control getControl(String name) {
        if (audio) {
            return name.endsWith("RecordControl") ? this : null;
        }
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
        if (audio) {
            state = REALIZED;
            return;
        }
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

    /**
     * A closed player is realized and started again here, whereas JSR-135's start throws
     * IllegalStateException on a closed player.
     */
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

    public void setRecordStream(OutputStream stream) {
        recordStream = stream;
        recorded = 0;
    }

    public void startRecord() {
        recordStart = System.currentTimeMillis();
    }

    public void stopRecord() {
        if (recordStart != 0) {
            recorded += System.currentTimeMillis() - recordStart;
            recordStart = 0;
        }
    }

    /** Writes the WAV file: RIFF header, then one byte of silence (128) per sample. */
    public void commit() throws IOException {
        stopRecord();
        int n = (int) (recorded * 8);
        byte[] wav = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        java.util.Arrays.fill(wav, 44, wav.length, (byte) 128);
        recordStream.write(wav);
        recordStream.flush();
    }

    public byte[] getSnapshot(String type) throws MediaException {
        try {
            return Files.readAllBytes(snapshotFile().toPath());
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /**
     * Gives null for every mode, where JSR-135 gives a GUI object for USE_GUI_PRIMITIVE, an Item
     * under MIDP.
     */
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

    /**
     * The level is ignored and 100 comes back, which is no zoom in JSR-234's units of hundredths.
     * The real control returns the level it set.
     */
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
        return audio ? "audio/x-wav" : "image/png";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so none hears the STARTED or STOPPED events a JSR-135 player sends.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }
}
