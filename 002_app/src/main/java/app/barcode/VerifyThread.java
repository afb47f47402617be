/*
 * Runs on its own thread to send the last captured luminance bytes and text payload through
 * HttpPoster to the configured address. Afterwards it frees the decoder's resources and shows a
 * three-second alert whose body reports success or failure. It then clears the busy flag and
 * advances the decoder's state. A failed or skipped post does not stop the remaining steps; it
 * only changes which message is shown.
 */
package app.barcode;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Background thread that hands the captured data to HttpPoster
 * and then shows the outcome in an alert.
 */
class VerifyThread extends Thread {

    /**
     * Index 0 is the log prefix, 2 the title key for Messages, and 1 and 3 the success and failure
     * bodies, which are shown as they are, without Messages.
     */
    private static String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    public synchronized void run() {
        // Stays false when there is no luminance data or when the post throws, which selects the
        // failure message.
        boolean postSuccess = false;

        try {
            // With no captured luminance nothing is sent, yet the alert still appears with the
            // failure text.
            if (BarCodeDecoder.getLuminance(BarCodeDecoder.getInstance()) != null) {
                byte[] luminance = BarCodeDecoder.getLuminance(BarCodeDecoder.getInstance());
                String result = BarCodeDecoder.getInstance().textPayload;
                BarCodeDecoder.getInstance();
                postSuccess = HttpPoster.postData(luminance, result,
                    BarCodeDecoder.config.postAddress);
            }
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings[0]).append(e).toString());
        }

        BarCodeDecoder.getInstance().releaseResources();

        // Both outcomes use AlertType.ERROR; only the body text differs.
        String statusMsg = postSuccess ? strings[1] : strings[3];
        BarCodeDecoder.setAlert(BarCodeDecoder.getInstance(), new Alert(
            Messages.getText(strings[2]), statusMsg, null, AlertType.ERROR));
        BarCodeDecoder.getAlert(BarCodeDecoder.getInstance()).setTimeout(3000);

        // Busy is cleared before advanceState, so the next state starts with the decoder idle.
        BarCodeDecoder.setBusy(BarCodeDecoder.getInstance(), false);
        BarCodeDecoder.advanceState();
    }

    /**
     * Empty and multi-character input are returned unchanged; a lone character gets a fixed XOR.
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
        chars[0] = (char) (chars[0] ^ 93);
        return chars;
    }

    /**
     * Each character is XORed with key[i % 5] from a five-value cycle, and the result is interned.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length != 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 93;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
