/*
 * Polls the camera on its own thread, draws each snapshot on the scan canvas and tries to decode
 * it, ending at the first symbol, when the canvas stops, or on any error.
 */
package app.barcode.ui;

import app.barcode.VideoCapture;
import javax.microedition.lcdui.Image;

/** Continuous scan: decodes a snapshot every frame delay until one holds a symbol or the scan stops. */
class FrameLoader extends Thread {
    private final ScanCanvas canvas;

    FrameLoader(ScanCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        while (!ScanCanvas.isStopping(canvas)) {
            try {
                // At least 1 ms, so a zero or negative delay neither spins nor makes sleep throw.
                Thread.sleep(Math.max(ScanCanvas.getFrameDelay(canvas), 1));
                VideoCapture scanner = ScanCanvas.getScanner();
                byte[] snapshot = scanner == null ? null : scanner.getSnapshot(true);
                // Stopping is checked again because it may have changed while the snapshot was
                // taken.
                if (snapshot != null && !ScanCanvas.isStopping(canvas)) {
                    Image frame = Image.createImage(snapshot, 0, snapshot.length);
                    ScanCanvas.setFrame(canvas, frame);
                    if (ImageLoader.decode(canvas, frame)) {
                        return;
                    }
                }
            } catch (Throwable t) {
                System.out.println(t);
                return;
            }
        }
    }
}
