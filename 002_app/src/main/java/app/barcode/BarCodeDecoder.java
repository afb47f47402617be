/*
 * Runs a camera barcode reader and is the hub its screens call back into through static methods,
 * each going through the one instance set in the constructor. Start-up builds the display, device
 * config and saved scan settings once, then opens the scan canvas. A decoded text is parsed, its
 * results are listed in a ResultForm3 and kept in the history, and a picked result runs on a
 * ScanThread. An alert set by one step is held until the next screen is shown. Each screen built
 * here is registered so switchMode can find it by caption.
 */
package app.barcode;

import app.barcode.ui.ExportResultForm;
import app.barcode.ui.InputForm;
import app.barcode.ui.Panel;
import app.barcode.ui.Receiver;
import app.barcode.ui.ResourceViewForm;
import app.barcode.ui.ResultForm;
import app.barcode.ui.ResultForm3;
import app.barcode.ui.ScanCanvas;
import app.barcode.ui.SettingsForm;
import app.core.model.ResultParser;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The barcode reader MIDlet and the controller its screens call: it opens the scan screen, takes
 * the decoded text to the result parser and the result list, and runs the action picked there.
 */
public class BarCodeDecoder extends MIDlet implements Receiver {
    public static AppConfig config = new AppConfig();
    /** An opaque guard the screens test; it stays 0. */
    public static int loopGuard;
    /**
     * Set by the constructor; the static methods dereference it, so they throw
     * NullPointerException before the MIDlet exists.
     */
    private static BarCodeDecoder instance;
    /** False once the camera refused the configured snapshot encoding. */
    private static boolean encodingUsable = true;

    /**
     * The last decoded text, reused by the search, SMS, edit and pending-code paths.
     */
    public String textPayload;
    private Display display;
    /**
     * A pending alert: takeAlert hands it to the next screen shown and clears it, so it appears
     * once.
     */
    private Alert alert;
    /**
     * Set by setSelectedIndex and startRemoteMode; it is cleared through setBusy.
     */
    private boolean busy;
    private String status;
    /**
     * The grey image of the last decode, passed on again by startPlayback.
     */
    private byte[] luminance;
    private DeviceConfig device;
    private ScanSettings settings;
    private ScanCanvas scanCanvas;
    /**
     * The results of the last decode, indexed by setSelectedIndex; null after a text with no
     * match.
     */
    private ResultParser[] results;
    /**
     * One Vector of results per successful decode; refreshResults empties it.
     */
    private final Vector history = new Vector();
    /**
     * Grows with every screen made through added; nothing here removes entries.
     */
    private final Vector panels = new Vector();

    public BarCodeDecoder() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the set-up happens only on the first call.
        if (display == null) {
            display = Display.getDisplay(this);
            try {
                device = new DeviceConfig();
            } catch (Throwable t) {
                // A failed DeviceConfig leaves device null, which makes isPreviewReady false.
                System.out.println(t);
            }
            settings = new ScanSettings();
            settings.loadSettings();
        }
        startScanMode();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Only the camera is released here; settings are saved by exitApp.
        releaseResources();
    }

    public static BarCodeDecoder getInstance() {
        return instance;
    }

    public static String readAppProperty(String key) {
        return instance.getAppProperty(key);
    }

    /** An on/off app property: on when it reads true. */
    public static boolean isTrue(String key) {
        // equalsIgnoreCase(null) is false, so a missing property reads as off.
        return "true".equalsIgnoreCase(readAppProperty(key));
    }

    public void releaseResources() {
        if (scanCanvas != null) {
            scanCanvas.release();
        }
    }

    /** Shows the screen with this caption, after the pending alert. */
    public void switchMode(String caption) {
        // Searching from the end lets the most recently added panel with that caption win.
        for (int i = panels.size() - 1; i >= 0; i--) {
            Panel panel = (Panel) panels.elementAt(i);
            if (panel.caption().equals(caption)) {
                show((Displayable) panel);
                return;
            }
        }
        // No match re-shows the current screen, so a pending alert still appears.
        show(display.getCurrent());
    }

    private void show(Displayable next) {
        Alert pending = takeAlert();
        if (pending != null && next != null) {
            display.setCurrent(pending, next);
        } else if (next != null) {
            display.setCurrent(next);
        } else if (pending != null) {
            display.setCurrent(pending);
        }
    }

    private Alert takeAlert() {
        Alert pending = alert;
        alert = null;
        return pending;
    }

    private Object added(Object panel) {
        panels.addElement(panel);
        return panel;
    }

    public static void exitApp() {
        instance.releaseResources();
        if (instance.settings != null) {
            instance.settings.saveSettings();
        }
        instance.notifyDestroyed();
    }

    /** The scan screen, on the camera. */
    public static void startScanMode() {
        try {
            if (instance.scanCanvas == null) {
                // The first call builds the canvas and hands it the pending alert; later calls
                // re-show it through show, which takes the alert.
                instance.scanCanvas = (ScanCanvas) instance.added(new ScanCanvas(instance.takeAlert(), instance.display));
            } else {
                instance.show(instance.scanCanvas);
            }
            instance.scanCanvas.loadResource(null);
        } catch (Throwable t) {
            // Any failure, including a missing camera, ends in the fatal alert with this text.
            instance.status = t.toString();
            new FatalAlertThread().start();
        }
    }

    public static void restartCamera() {
        startScanMode();
    }

    public static void advanceState() {
        startScanMode();
    }

    public void receive(String payload) {
        advanceState();
    }

    public static void retryOrExit() {
        if (instance.settings.retryCount > 0) {
            startScanMode();
        } else {
            exitApp();
        }
    }

    /** Takes a decoded text (and the grey image it came from) to the result list. */
    public static void decoded(String text, byte[] luminance) {
        instance.textPayload = text;
        instance.luminance = luminance;
        // Null means no parser matched; the alert is shown over the scan screen instead.
        instance.results = ResultParser.parse(text);
        if (instance.results == null) {
            showNoMatchAlert();
            return;
        }
        Vector list = new Vector();
        for (int i = 0; i < instance.results.length; i++) {
            list.addElement(instance.results[i]);
        }
        // The array is copied into a Vector for the history and the result list, which opens at
        // index 0.
        instance.history.addElement(list);
        new ResultForm3(null, instance.takeAlert(), instance.display).showResults(list, 0);
    }

    public static void showNoMatchAlert() {
        instance.alert = new Alert(null, "No matching result was found.", null, AlertType.INFO);
        startScanMode();
    }

    /** The action of the result picked in the list. */
    public static void setSelectedIndex(int index) {
        instance.busy = true;
        new ScanThread(instance.results[index]).start();
    }

    public static boolean hasPendingCode() {
        return instance.textPayload != null;
    }

    /** Opens a link on the device; 1 when the MIDlet must exit first, 0 when not, -1 when refused. */
    public static int openPlatformLink(String url, boolean exitIfNeeded) {
        try {
            // This reads (platformRequest && exitIfNeeded) ? 1 : 0: a request needing exit with
            // exitIfNeeded false still gives 0.
            return instance.platformRequest(url) && exitIfNeeded ? 1 : 0;
        } catch (Throwable t) {
            System.out.println(t);
            return -1;
        }
    }

    public static void startSearchPage() {
        // The decoded text itself is opened as the link; the outcome is ignored.
        openPlatformLink(instance.textPayload, false);
    }

    /** Uploads the last scan for verification. */
    public static void startRemoteMode() {
        instance.busy = true;
        new VerifyThread().start();
    }

    public static void startFileMode() {
        ((SettingsForm) instance.added(new SettingsForm(instance.takeAlert(), instance.display))).showSettings();
    }

    public static void startBrowse() {
        ((ResourceViewForm) instance.added(new ResourceViewForm(instance.takeAlert(), instance.display)))
                .loadResource(config.selection);
    }

    /** Sends the last result to a number the user types. */
    public static void shareStatus() {
        ((InputForm) instance.added(new InputForm(instance.takeAlert(), instance.display))).show();
    }

    public static void shareResult(String number) {
        SmsSender.sendSms(number, instance.textPayload);
        advanceState();
    }

    /** The last text, to edit and read again. */
    public static void scanForProduct() {
        ((ResultForm) instance.added(new ResultForm(instance.takeAlert(), instance.display))).showText(instance.textPayload);
    }

    public static void startPlayback(String text) {
        // Re-parses an edited text, keeping the grey image of the earlier scan.
        decoded(text, instance.luminance);
    }

    /** All results of this run, grouped by scan. */
    public static void prepareResults() {
        new ExportResultForm(null, instance.takeAlert(), instance.display).showResults(instance.history, 0);
    }

    public static void refreshResults() {
        instance.history.removeAllElements();
        advanceState();
    }

    public static void reportError(String text) {
        instance.status = text;
        new ErrorAlertThread().start();
    }

    public static boolean isPreviewReady() {
        // Null device, from a failed DeviceConfig, counts as no preview.
        return instance.device != null && instance.device.preview;
    }

    public static boolean canDecodeLocally() {
        return instance.settings.scanMode != 0;
    }

    public static boolean getFlag() {
        return encodingUsable;
    }

    public static void setFlag(boolean usable) {
        encodingUsable = usable;
    }

    /**
     * These accessors let the alert threads and screens reach the instance's private state.
     */
    public static void setAlert(BarCodeDecoder decoder, Alert alert) {
        decoder.alert = alert;
    }

    public static Alert getAlert(BarCodeDecoder decoder) {
        return decoder.alert;
    }

    public static void setBusy(BarCodeDecoder decoder, boolean busy) {
        decoder.busy = busy;
    }

    public static String getStatus(BarCodeDecoder decoder) {
        return decoder.status;
    }

    public static byte[] getLuminance(BarCodeDecoder decoder) {
        return decoder.luminance;
    }
}
