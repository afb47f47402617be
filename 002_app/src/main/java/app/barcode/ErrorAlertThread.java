/*
 * Tears down the decoder's resources, then shows an error alert on its own thread and switches the
 * decoder's mode. The alert body is the decoder's current status text, and the title comes from
 * Messages. All work goes through the BarCodeDecoder singleton. Any failure in that sequence is
 * logged and ends the application. The busy flag is cleared last, so new work is held off until
 * the alert is set up.
 */
package app.barcode;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Async error alert — releases resources, shows error dialog,
 * then switches mode.
 */
class ErrorAlertThread extends Thread {

    /**
     * Built once at class load by running each literal through decodeChars and then decodeString;
     * index 0 is the mode passed to switchMode, 1 the alert title key, 2 the log prefix.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public synchronized void run() {
        try {
            // Resources are freed before the alert is built, so the dialog does not compete with
            // the camera or player for memory.
            BarCodeDecoder.getInstance().releaseResources();
            BarCodeDecoder.setAlert(BarCodeDecoder.getInstance(), new Alert(
                Messages.getText(strings[1]),
                BarCodeDecoder.getStatus(BarCodeDecoder.getInstance()),
                null, AlertType.ERROR));
            // Alert timeouts are in milliseconds, so the dialog closes itself after three seconds.
            BarCodeDecoder.getAlert(BarCodeDecoder.getInstance()).setTimeout(3000);
            BarCodeDecoder.getInstance().switchMode(strings[0]);
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[2]).append(e).toString());
            BarCodeDecoder.getInstance();
            // Any throw above ends here, including a null singleton or a failed mode switch.
            BarCodeDecoder.exitApp();
        }
        // Runs after both the normal and the failure path, but only while a decoder instance still
        // exists.
        if (BarCodeDecoder.getInstance() != null) {
            BarCodeDecoder.setBusy(BarCodeDecoder.getInstance(), false);
        }
    }

    /**
     * Only a one-character input is changed, XORed with a fixed value; empty input and input of
     * two or more characters come back untouched.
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
        chars[0] = (char) (chars[0] ^ 50);
        return chars;
    }

    /**
     * XORs each character in place with a five-entry key chosen by index modulo 5, so index 7 uses
     * the third entry; the result is interned so equal table strings share one instance.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length != 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 14;
                    break;
                case 1:
                    key = 66;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
