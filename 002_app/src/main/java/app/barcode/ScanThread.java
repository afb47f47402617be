/*
 * Runs one ResultParser task on a separate thread by passing it to CommandRouter.dispatch. It logs
 * any throwable with a fixed prefix and does not rethrow it. Afterwards it clears the decoder's
 * busy flag whether or not dispatch succeeded. The task is fixed at construction, so each thread
 * runs exactly one task.
 */
package app.barcode;

import app.core.model.ResultParser;

/**
 * Worker thread — dispatches scan result tasks to CommandRouter.
 */
class ScanThread extends Thread {

    /**
     * Set once in the constructor and handed to dispatch unchanged, null included.
     */
    private final ResultParser task;

    /**
     * A single log prefix, decoded once when the class loads.
     */
    private static String strings = decodeString(decodeChars(""));

    ScanThread(ResultParser task) {
        this.task = task;
    }

    public synchronized void run() {
        try {
            CommandRouter.dispatch(this.task);
        } catch (Throwable e) {
            System.out.println(new StringBuffer()
                .append(strings).append(e).toString());
        }
        // Cleared even after a failed dispatch so the decoder can accept the next scan; skipped if
        // the singleton is gone.
        if (BarCodeDecoder.getInstance() != null) {
            BarCodeDecoder.setBusy(BarCodeDecoder.getInstance(), false);
        }
    }

    /**
     * Only a one-character string is XORed; others pass through.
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
        chars[0] = (char) (chars[0] ^ 119);
        return chars;
    }

    /**
     * Five-entry cycling XOR over every character, then interned.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        int i = 0;
        if (length != 0) do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 9;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
