/*
 * Handles a fatal error on its own thread: it frees the decoder's resources, builds an error
 * alert, gives it a timeout and switches the decoder's mode. Both the alert's title and its body
 * are looked up through Messages from fixed table keys, not taken from the decoder status. A
 * failure anywhere in the sequence exits the application without logging. The decoder's busy flag
 * is cleared at the end.
 */
package app.barcode;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Async fatal alert — releases resources, shows fatal error dialog,
 * then switches mode.
 */
class FatalAlertThread extends Thread {

    /**
     * Index 0 is the title key, 2 the body key, 1 the mode passed to switchMode; the values are
     * produced at class load.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public synchronized void run() {
        try {
            // Must run before the alert is shown so the capture hardware is released first.
            BarCodeDecoder.getInstance().releaseResources();
            BarCodeDecoder.setAlert(BarCodeDecoder.getInstance(), new Alert(
                Messages.getText(strings[0]),
                Messages.getText(strings[2]),
                null, AlertType.ERROR));
            // The timeout is in milliseconds, so the alert is dismissed after three seconds.
            BarCodeDecoder.getAlert(BarCodeDecoder.getInstance()).setTimeout(3000);
            BarCodeDecoder.getInstance().switchMode(strings[1]);
        } catch (Throwable e) {
            BarCodeDecoder.getInstance();
            BarCodeDecoder.exitApp();
        }
        // Reached on success and after exitApp alike; the null check keeps a torn-down decoder
        // from throwing here.
        if (BarCodeDecoder.getInstance() != null) {
            BarCodeDecoder.setBusy(BarCodeDecoder.getInstance(), false);
        }
    }

    /**
     * Returns empty or multi-character input unchanged; only a single character is flipped with
     * the fixed XOR value.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) return chars;
        int length;
        do {
            length = chars.length;
            if (length >= 2) {
                return chars;
            }
        } while (length == 0);
        chars[0] = (char) (chars[0] ^ 42);
        return chars;
    }

    /**
     * Applies a key that cycles every five characters, for example index 5 reuses the index 0 key,
     * and interns the result.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length != 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 42;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
