/*
 * Shows a message form that adds one item command to the close action inherited from MessageForm.
 * The command passes the stored barcode to BarCodeDecoder.openPlatformLink. A zero return leaves
 * the form open. Any other return exits the application, and the inherited handler also runs only
 * when ScanCanvas.debug is set.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.Localizer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class DecodeMessageForm extends MessageForm {

    private final Command decodeCommand = new Command(Localizer.localize(strings[0]), Command.ITEM, 1);
    private final String barcode;

    /**
     * Static, so it is filled when the class initializes, before any instance field initializer
     * such as decodeCommand reads it.
     */
    private static String[] strings = { // 0
            xorToString(xorToChars("")),
            // 1
            xorToString(xorToChars("")), };

    public DecodeMessageForm(String barcode, Display display, Receiver listener, String payload) {
        // The localized string becomes MessageForm's close caption and so labels its back command.
        super(Localizer.localize(strings[1]), display, listener, payload);
        this.barcode = barcode;
        addCommand(decodeCommand);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == decodeCommand) {
            if (BarCodeDecoder.openPlatformLink(barcode, true) == 0) {
                return;
            }
            BarCodeDecoder.exitApp();
            if (!ScanCanvas.debug) {
                return;
            }

        }

        // Close and any other command go to MessageForm, which acts only on events from this form.
        super.commandAction(command, displayable);
    }

    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed here, by XORing its only character before
        // xorToString runs. Empty and longer inputs pass through unchanged.
        if (chars.length < 2 && chars.length != 0) {
            while (chars.length == 0) {
            }
            chars[0] ^= 'x';
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-character key.
    private static String xorToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            char c;
            switch (i % 5) {
                case 0:
                    c = ':';
                    break;
                case 1:
                    c = '}';
                    break;
                case 2:
                    c = '\037';
                    break;
                case 3:
                    c = 'i';
                    break;
                default:
                    c = 'x';
                    break;
            }
            array[i] = (char) (array[i] ^ c);
        }
        return new String(array).intern();
    }
}
