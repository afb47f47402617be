/*
 * Takes a single snapshot on its own thread, shows it scaled on the scan canvas and decodes it;
 * with no snapshot or no symbol the camera restarts. decode, shared with FrameLoader, turns the
 * frame grey, runs the recognizer and stops the scan animation. On success it closes the player
 * and passes the text with its grey image to BarCodeDecoder.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.VideoCapture;
import app.vision.OcrReader;
import javax.microedition.lcdui.Image;
import png.PngFilter;

/** Takes one snapshot, shows it with the scan animation, decodes it and hands the text on. */
class ImageLoader extends Thread {
    private final ScanCanvas canvas;
    private final ScanCanvas target;

    ImageLoader(ScanCanvas canvas, ScanCanvas target) {
        this.canvas = canvas;
        this.target = target;
    }

    public void run() {
        VideoCapture scanner = ScanCanvas.getScanner();
        byte[] snapshot = scanner == null ? null : scanner.getSnapshot(true);
        if (snapshot == null) {
            BarCodeDecoder.restartCamera();
            return;
        }
        Image image = Image.createImage(snapshot, 0, snapshot.length);
        ScanCanvas.setFrame(canvas, image);
        ScanCanvas.scalePreview(target, image);
        if (!decode(canvas, image)) {
            BarCodeDecoder.restartCamera();
        }
    }

    /** Decodes a frame; true when it held a symbol, whose text then goes to BarCodeDecoder. */
    static boolean decode(ScanCanvas canvas, Image image) {
        byte[][] luminance = new byte[1][];
        String text = read(image, luminance);
        // The animation and its timer stop whether or not a symbol was found.
        ScanCanvas.setAnimating(canvas, false);
        if (ScanCanvas.getAnimTimer(canvas) != null) {
            ScanCanvas.getAnimTimer(canvas).cancel();
            ScanCanvas.setAnimTimer(canvas, null);
            ScanCanvas.setAnimTask(canvas, null);
        }
        ScanCanvas.setMessage(canvas, null);
        if (text == null || text.length() == 0) {
            return false;
        }
        ScanCanvas.closePlayer(canvas);
        BarCodeDecoder.decoded(text, luminance[0]);
        return true;
    }

    /** The text of the symbol in an image (empty when none); its grey levels go to luminance[0]. */
    static String read(Image image, byte[][] luminance) {
        // Rows are padded to a multiple of 4 bytes: a width of 98 gives a stride of 100.
        int w = image.getWidth(), h = image.getHeight(), stride = (w + 3) / 4 * 4;
        int[] row = new int[w];
        byte[] grey = new byte[stride * h + 16];
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            // Rows are written bottom-up, so the image's first row becomes the buffer's last.
            int at = (h - 1 - y) * stride;
            for (int x = 0; x < w; x++) {
                int p = row[x];
                // The weights 77+151+28 sum to 256, so shifting by 9 halves the level: white gives
                // 255*256 >> 9 = 127.
                grey[at + x] = (byte) ((((p >> 16) & 0xFF) * 77 + ((p >> 8) & 0xFF) * 151 + (p & 0xFF) * 28) >> 9);
            }
        }
        luminance[0] = grey;
        PngFilter filter = new PngFilter();
        filter.width = w;
        filter.height = h;
        filter.buffer = grey;
        return new OcrReader().recognize(filter);
    }
}
