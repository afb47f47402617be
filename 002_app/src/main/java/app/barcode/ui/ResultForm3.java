/*
 * Lists decoded barcode results as StringItems on a form, one per result, and lets the user pick
 * one. showResults shows a flat list of each result's raw text. showGroupedResults takes a Vector
 * of Vectors, shows short labelled texts and puts a delimiter between groups. Both build their
 * items with appendItem, which also records each text item in the static items Vector. A later
 * detail command on an item is mapped back to its position there and passed to
 * BarCodeDecoder.setSelectedIndex. release clears the form, its commands and items, and runs at
 * the start of each show call and each screen command.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.CommandRouter;
import app.barcode.Localizer;
import app.core.model.AddressResult;
import app.core.model.AlternateResult;
import app.core.model.CheckRecord;
import app.core.model.CodeResult;
import app.core.model.ContactResult;
import app.core.model.MessageEvent;
import app.core.model.ProductResult;
import app.core.model.ResultParser;
import app.core.model.SimpleResult;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public class ResultForm3 extends Form implements CommandListener, ItemCommandListener, Panel {
    /**
     * Part of Panel; returns the constant without localization.
     */
    public String caption() {
        return strings[31];
    }

    protected final Command detailCommand = new Command(Localizer.localize(strings[28]),
            Command.ITEM, 1);
    protected final Command backCommand = new Command(Localizer.localize(strings[30]),
            Command.BACK, 2);
    /**
     * Its label is not localized. The command is added and removed only while BarCodeDecoder
     * reports a pending code.
     */
    private final Command extraCommand = new Command(strings[29],
            Command.ITEM, 5);
    /**
     * Static, so one Vector is shared by every instance, subclasses included. It holds only text
     * items, never group delimiters, and stays null until the first show call.
     */
    private static Vector items = null;

    private static String[] strings = { // 0
            xorToString(xorToChars("")),
            // 1
            xorToString(xorToChars("")),
            // 2
            xorToString(xorToChars("")),
            // 3
            xorToString(xorToChars("")),
            // 4
            xorToString(xorToChars("")),
            // 5
            xorToString(xorToChars("")),
            // 6
            xorToString(xorToChars("")),
            // 7
            xorToString(xorToChars("")),
            // 8
            xorToString(xorToChars("")),
            // 9
            xorToString(xorToChars("")),
            // 10
            xorToString(xorToChars("")),
            // 11
            xorToString(xorToChars("")),
            // 12
            xorToString(xorToChars("")),
            // 13
            xorToString(xorToChars("")),
            // 14
            xorToString(xorToChars("")),
            // 15
            xorToString(xorToChars("")),
            // 16
            xorToString(xorToChars("")),
            // 17
            xorToString(xorToChars("")),
            // 18
            xorToString(xorToChars("")),
            // 19
            xorToString(xorToChars("")),
            // 20
            xorToString(xorToChars("")),
            // 21
            xorToString(xorToChars("")),
            // 22
            xorToString(xorToChars("")),
            // 23
            xorToString(xorToChars("")),
            // 24
            xorToString(xorToChars("")),
            // 25
            xorToString(xorToChars("")),
            // 26
            xorToString(xorToChars("")),
            // 27
            xorToString(xorToChars("")),
            // 28
            xorToString(xorToChars("")),
            // 29
            xorToString(xorToChars("")),
            // 30
            xorToString(xorToChars("")),
            // 31
            xorToString(xorToChars("")),
            // 32
            xorToString(xorToChars("")), };

    public ResultForm3(String title, Alert alert, Display display) {
        super(title);
        setCommandListener(this);
        if (alert != null) {
            // The alert shows first and this form follows once it is dismissed. With
            // ScanCanvas.debug set, execution goes on and the form is made current at once,
            // replacing the alert.
            display.setCurrent(alert, this);
            if (!ScanCanvas.debug) {
                return;
            }
        }
        display.setCurrent(this);
    }

    /**
     * Builds one StringItem for a result and appends it to both the form and items. The type is
     * chosen by comparing item.toString() with the type constants. With showFull the raw text is
     * shown with no label; otherwise a short text is built and the localized group header becomes
     * the label. If anything throws, such as a ClassCastException when a type name and class
     * disagree, the error is logged and false returned.
     */
    protected boolean appendItem(ResultParser item, boolean showFull) {
        try {
            String grpHdr = null;
            String text = null;
            int appearanceMode = Item.PLAIN;

            // When no constant matches, text and grpHdr stay null and appearanceMode stays PLAIN.
            String resultType = item.toString();
            if (resultType.equals(strings[2])) {
                grpHdr = Localizer.localize(strings[7]);
                text = Localizer.localize(strings[0]);
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[1])) {
                grpHdr = Localizer.localize(strings[8]);
                text = ((MessageEvent) item).text;
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[18])) {
                grpHdr = Localizer.localize(strings[13]);
                if (showFull) {
                    text = ((ProductResult) item).rawText;
                }
                else {
                    text = ((ProductResult) item).displayText;
                }
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[5])) {
                grpHdr = Localizer.localize(strings[25]);
                if (showFull) {
                    text = ((ContactResult) item).rawText;
                }
                else {
                    // Each line is a localized caption, the separator constant, the value and a
                    // newline; only name and phone appear in the short form.
                    text = Localizer.localize(strings[14])
                            + strings[9] + ((ContactResult) item).name
                            + "\n" + Localizer.localize(strings[12])
                            + strings[9]
                            + ((ContactResult) item).phone
                            + "\n";
                }
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[17])) {
                grpHdr = Localizer.localize(strings[21]);
                if (showFull) {

                    text = ((AddressResult) item).rawText;
                }
                else {

                    text = Localizer.localize(strings[3])
                            + strings[9] + ((AddressResult) item).part1
                            + "\n" + Localizer.localize(strings[20])
                            + strings[9]
                            + ((AddressResult) item).part2
                            + "\n" + Localizer.localize(strings[11])
                            + strings[9]
                            + ((AddressResult) item).part3
                            + "\n" + Localizer.localize(strings[15])
                            + strings[9]
                            + ((AddressResult) item).part4;

                }
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[4])) {
                grpHdr = Localizer.localize(strings[11]);
                if (showFull) {

                    text = ((CheckRecord) item).rawText;
                }
                else {
                    text = ((CheckRecord) item).displayText;

                }
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[10])) {
                grpHdr = Localizer.localize(strings[16]);
                if (showFull) {
                    text = ((AlternateResult) item).rawText;
                }
                else {
                    // An empty title is left out, so the body does not start after a bare newline.
                    if (((AlternateResult) item).title.length() > 0) {
                        text = ((AlternateResult) item).title + "\n"
                                + ((AlternateResult) item).body;
                    }
                    else {
                        text = ((AlternateResult) item).body;
                    }

                }
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[23])) {
                grpHdr = Localizer.localize(strings[22]);
                if (showFull) {

                    text = ((SimpleResult) item).rawText;
                }
                else {
                    text = ((SimpleResult) item).displayText;

                }
                appearanceMode = Item.HYPERLINK;
            }

            else if (resultType.equals(strings[6])) {
                grpHdr = Localizer.localize(strings[24]);
                if (showFull) {
                    text = ((CodeResult) item).rawText;
                }
                else {
                    // The short form is whatever CommandRouter.checkAndSend returns for the code
                    // and its type.
                    text = CommandRouter.checkAndSend(((CodeResult) item).code,
                            ((CodeResult) item).codeType);
                }
                appearanceMode = Item.HYPERLINK;
            }

            StringItem textItem;
            if (showFull) {
                // Full mode has no label; the added newline separates consecutive items.
                textItem = new StringItem(null, text + "\n", appearanceMode);
            }
            else {
                textItem = new StringItem(grpHdr + " ", text + "\n", appearanceMode);
            }

            // Only items whose type matched get the detail command and this form as listener, so
            // an unmatched item cannot be selected.
            if (appearanceMode != Item.PLAIN) {
                textItem.setDefaultCommand(detailCommand);
                textItem.setItemCommandListener(this);
            }

            if (BarCodeDecoder.config.fitItems) {
                // Widens the item to the form's width and keeps its own preferred height. On a
                // 240-pixel-wide form, an item 120 wide and 40 high becomes 240 by 40.
                textItem.setPreferredSize(getWidth(), textItem.getPreferredHeight());
            }

            items.addElement(textItem);
            append(textItem);
            return true;
        }
        catch (Throwable error) {
            System.out.println(strings[19]
                    + error);
        }
        return false;
    }

    public synchronized boolean showResults(Vector result, int crtItemIndex) {
        // With ScanCanvas.debug set, only the first result is appended.
        boolean firstStop = ScanCanvas.debug;
        release();
        try {
            // A new Vector replaces the shared one, which release has just emptied.
            items = new Vector();
            for (int i = 0; i < result.size(); i++) {
                // One failing item aborts the whole list: the form is cleared and false returned.
                if (appendItem((ResultParser) result.elementAt(i), true) == false) {
                    release();
                    return false;
                }
                if (firstStop) {
                    break;
                }
            }
            // crtItemIndex is checked against the form's item count. Here each result adds exactly
            // one form item to an emptied form, so that count equals the size of items. A value of
            // -1 selects nothing.
            if ((crtItemIndex > -1)
                    && (crtItemIndex < this.size())) {
                ((StringItem) items.elementAt(crtItemIndex)).notifyStateChanged();
            }

            addCommand(backCommand);
            // release checks the same condition before removing the extra command, so it is
            // removed only if it could have been added.
            if (BarCodeDecoder.hasPendingCode() == true) {
                addCommand(extraCommand);
            }

            return true;
        }
        catch (Throwable error) {
            System.out.println(strings[32]
                    + error);
        }
        release();
        return false;
    }

    public synchronized boolean showGroupedResults(Vector results,
            int crtItemIndex) {
        // With ScanCanvas.debug set, only the first result of the first group is shown, followed
        // by a delimiter if more groups exist.
        boolean firstStop = ScanCanvas.debug;
        release();
        try {
            items = new Vector();
            for (int i = 0; i < results.size(); i++) {
                Vector result = (Vector) results.elementAt(i);
                for (int j = 0; j < result.size(); j++) {
                    if (appendItem((ResultParser) result.elementAt(j),
                            false) == false) {
                        release();
                        return false;
                    }
                    if (firstStop) {
                        break;
                    }
                }
                // Delimiters go only between groups, so three groups give two. They are appended
                // to the form but not to items, so indices in items count results only.
                if (i < (results.size() - 1)) {
                    StringItem delim = new StringItem(null, strings[26]);
                    delim.setLayout(Item.LAYOUT_CENTER);
                    append(delim);

                }
                if (firstStop) {
                    break;
                }
            }

            addCommand(backCommand);
            if (BarCodeDecoder.hasPendingCode() == true) {
                addCommand(extraCommand);
            }
            return true;
        }
        catch (Throwable error) {
            System.out.println(strings[27]
                    + error);
        }
        release();
        return false;
    }

    public synchronized void release() {
        // Removes every item, delimiters included, before the commands and the items Vector are
        // cleared.
        deleteAll();
        removeCommand(backCommand);
        if (BarCodeDecoder.hasPendingCode() == true) {
            removeCommand(extraCommand);
        }

        if (items != null) {
            items.removeAllElements();
        }
    }

    public void paint(Graphics g) {
        // Fills the form's full width and height with white.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void commandAction(Command cmd, Displayable d) {
        // Each screen command first clears the form, so back and the extra command both leave it
        // empty.
        release();
        if (cmd == backCommand) {
            BarCodeDecoder.retryOrExit();
            // With ScanCanvas.debug set, back falls through to the extra-command check, which it
            // does not match.
            if (!ScanCanvas.debug) {
                return;
            }
        }
        if (cmd == extraCommand) {
            BarCodeDecoder.startSearchPage();
        }
    }

    /**
     * Maps a detail command on a list item to its index in items and reports it. The index counts
     * text items only. With groups of two results and one result, the third text item gives index
     * 2, though a delimiter sits before it on the form.
     */
    public void commandAction(Command cmd, Item item) {
        boolean firstStop = ScanCanvas.debug;
        if (cmd != detailCommand) {
            return;
        }
        // Holds the same lock as release and the show methods, so items cannot be rebuilt while it
        // is searched.
        synchronized (this) {
            for (int i = 0; i < items.size(); i++) {

                if (item == ((StringItem) items.elementAt(i))) {
                    // release empties items, so the search must end here. The index passed on is
                    // the loop counter, which is already known.
                    release();
                    BarCodeDecoder.setSelectedIndex(i);
                    if (!firstStop) {
                        return;
                    }
                }
                // With ScanCanvas.debug set, only the first item is compared.
                if (firstStop) {
                    break;
                }

            }
        }
    }

    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        // Only a one-character input is changed here; empty and longer inputs go straight to
        // xorToString.
        if (chars.length < 2 && chars.length != 0) {
            while (chars.length == 0) {
            }
            chars[0] ^= '\023';
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-character key.
    private static String xorToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            char c;
            switch (i % 5) {
                case 0:
                    c = '3';
                    break;
                case 1:
                    c = ';';
                    break;
                case 2:
                    c = '\026';
                    break;
                case 3:
                    c = '\001';
                    break;
                default:
                    c = '\023';
                    break;
            }
            array[i] = (char) (array[i] ^ c);
        }
        // Interning makes equal strings share one instance, though appendItem compares type names
        // with equals.
        return new String(array).intern();
    }
}
