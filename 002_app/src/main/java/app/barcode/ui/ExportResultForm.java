/*
 * Reuses ResultForm3 to show results in grouped form and adds an export item command while they
 * are shown. ResultForm3 calls release() through dynamic dispatch, so every inherited clear also
 * drops the export command. That includes the clear at the start of showGroupedResults, and the
 * command is added again only after grouping returns. Choosing export clears the form and asks
 * BarCodeDecoder to refresh its results. The show and release methods share the object lock with
 * the inherited ones.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.Localizer;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class ExportResultForm extends ResultForm3 {

    private final Command exportCommand = new Command(Localizer.localize(strings[0]),
            Command.ITEM, 2);
    private final Display display;

    private static String[] strings = { // 0
            xorToString(xorToChars("")),
            // 1
            xorToString(xorToChars("")),
            // 2
            xorToString(xorToChars("")), };

    public ExportResultForm(String title, Alert alert, Display display) {
        super(title, alert, display);
        this.display = display;
    }

    /**
     * Takes a Vector of Vectors, as showGroupedResults expects, whichever mode the caller wanted.
     * If grouping throws, the Throwable is logged, the form is cleared again and false is
     * returned.
     */
    public synchronized boolean showResults(Vector results, int crtItemIndex) {
        release();
        try {
            super.showGroupedResults(results, crtItemIndex);
            addCommand(exportCommand);
            return true;
        }
        catch (Throwable error) {
            System.out.println(strings[2]
                    + error);
        }
        release();
        return false;
    }

    public synchronized void release() {
        super.release();
        // Runs after the inherited clear, so the export command is removed whether it came from
        // showResults or not.
        removeCommand(exportCommand);
    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == exportCommand) {
            release();
            BarCodeDecoder.refreshResults();
            if (!ScanCanvas.debug) {
                return;
            }
        }
        // Other commands, and export when ScanCanvas.debug is set, go to ResultForm3. It releases
        // again and handles back and the extra command.
        super.commandAction(cmd, d);
    }

    public String caption() {
        // Returned without localization, unlike the command labels.
        return strings[1];
    }

    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2 && chars.length != 0) {
            while (chars.length == 0) {
            }
            chars[0] ^= '*';
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-character key.
    private static String xorToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            char c;
            switch (i % 5) {
                case 0:
                    c = 'g';
                    break;
                case 1:
                    c = '\013';
                    break;
                case 2:
                    c = 'J';
                    break;
                case 3:
                    c = '\030';
                    break;
                default:
                    c = '*';
                    break;
            }
            array[i] = (char) (array[i] ^ c);
        }
        return new String(array).intern();
    }
}
