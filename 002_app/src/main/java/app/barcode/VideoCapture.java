/*
 * Wraps a player's video control to set up the on-screen viewfinder and take still snapshots. The
 * constructor picks full-screen, scaled or fit-to-area sizing from the configuration and centers
 * the result. If setup fails, the control is left null, and the other methods then do nothing or
 * return null. A failed snapshot can turn off the decoder's encoding flag, so later snapshots use
 * the platform's default encoding instead.
 */
package app.barcode;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Encapsulates JSR-135 VideoControl operations for snapshot capture
 * and viewfinder display configuration.
 */
public class VideoCapture {

    /**
     * Null when the constructor failed; getSnapshot and showPreview both check it before use.
     */
    private VideoControl videoControl;

    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
    };

    /**
     * initDisplayMode mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing straight onto
     * displayTarget; a null control from getControl throws there and lands in the outer catch.
     */
    public VideoCapture(Player mediaPlayer, int availWidth, int availHeight,
                        boolean useNativeCapture, Object displayTarget) {
        // Read once so every branch below sees the same value.
        int guard = BarCodeDecoder.loopGuard;
        this.videoControl = null;
        try {
            this.videoControl = (VideoControl) mediaPlayer.getControl(strings[2]);
            this.videoControl.initDisplayMode(1, displayTarget);
            try {
                int nativeW = this.videoControl.getSourceWidth();
                int nativeH = this.videoControl.getSourceHeight();
                if (useNativeCapture && BarCodeDecoder.config.fullScreenPreview) {
                    try {
                        this.videoControl.setDisplayFullScreen(true);
                        // A successful full-screen switch returns before centering, since the
                        // display already fills the screen.
                        return;
                    } catch (Throwable t) {
                        this.videoControl.setDisplaySize(availWidth, availHeight);
                        if (guard == 0) return;
                    }
                }
                // a scaled preview skips the fit-to-screen sizing below
                boolean scaled = false;
                if (useNativeCapture && BarCodeDecoder.config.scaledPreview && BarCodeDecoder.getFlag()) {
                    this.videoControl.setDisplaySize((int) (nativeW * BarCodeDecoder.config.previewScaleX),
                                                     (int) (nativeH * BarCodeDecoder.config.previewScaleY));
                    // Scaled sizing skips the fit step only when guard is 0; otherwise the fit
                    // code below resizes again.
                    scaled = guard == 0;
                }
                if (!scaled) {
                    if (nativeW > availWidth || nativeH > availHeight) {
                        // Uses the smaller ratio to keep the aspect: 640x480 into 240x320 gives
                        // ratios 0.375 and 0.667, so the size becomes 240x180.
                        double scale = Math.min((double) availWidth / nativeW,
                                                (double) availHeight / nativeH);
                        nativeW = (int) (nativeW * scale);
                        nativeH = (int) (nativeH * scale);
                    }
                    this.videoControl.setDisplaySize(nativeW, nativeH);
                }
                // Centers using the size the control reports; continuing the example, offsets are
                // (240-240)/2 = 0 and (320-180)/2 = 70.
                int xOff = (availWidth - this.videoControl.getDisplayWidth()) / 2;
                int yOff = (availHeight - this.videoControl.getDisplayHeight()) / 2;
                this.videoControl.setDisplayLocation(xOff, yOff);
            } catch (Throwable e) {
                System.out.println(new StringBuffer()
                    .append(strings[1]).append(e).toString());
                // After a sizing failure the preview is still centered at whatever size the
                // control has.
                int xOff = (availWidth - this.videoControl.getDisplayWidth()) / 2;
                int yOff = (availHeight - this.videoControl.getDisplayHeight()) / 2;
                this.videoControl.setDisplayLocation(xOff, yOff);
            }
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[0]).append(e).toString());
            this.videoControl = null;
        }
    }

    /**
     * Returns null on any failure; the configured encoding is used only when usePngSpec and the
     * decoder flag are both set, otherwise null requests the default format.
     */
    public byte[] getSnapshot(boolean usePngSpec) {
        byte[] snapshotBytes = null;
        try {
            // Collects garbage first so the large snapshot buffer is more likely to fit in memory.
            Runtime.getRuntime().gc();
            System.gc();
            if (this.videoControl != null) {
                snapshotBytes = this.videoControl.getSnapshot(usePngSpec &&
                    BarCodeDecoder.getFlag() ? BarCodeDecoder.config.snapshotEncoding : null);
            }
            if (snapshotBytes == null) {
                System.out.println(strings[7]);
                // Unless the encoding is locked, a null result clears the flag so later calls fall
                // back to the default encoding.
                if (!BarCodeDecoder.config.encodingLocked) {
                    BarCodeDecoder.setFlag(false);
                }
            }
        } catch (SecurityException se) {
            System.out.println(new StringBuffer()
                .append(strings[6]).append(se).toString());
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[4]).append(e).toString());
            System.out.println(strings[5]);
            if (!BarCodeDecoder.config.encodingLocked) {
                BarCodeDecoder.setFlag(false);
            }
        }
        return snapshotBytes;
    }

    /**
     * Does nothing when setup failed; errors from the control are logged and swallowed.
     */
    public void showPreview(boolean visible) {
        try {
            if (this.videoControl != null) {
                this.videoControl.setVisible(visible);
            }
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[3]).append(e).toString());
        }
    }

    /**
     * Internal string decoder.
     */
    private static char[] decodeChars(String s) {
        // Only a single-character input is altered by the fixed XOR.
        char[] chars = s.toCharArray();
        if (chars.length == 0) return chars;
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 0x20);
        return chars;
    }

    /**
     * Cycles through five XOR keys by index and interns the decoded string.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length != 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 32;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
