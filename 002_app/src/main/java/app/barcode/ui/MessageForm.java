/*
 * A form that shows text messages and hands back to the screen that was current when it was built.
 * showFor makes it visible and may schedule a one-shot TimeoutTask. dismiss cancels the timer,
 * restores the earlier screen and passes the stored payload to the Receiver. It is reached by the
 * close command, by the timer's onTick, or at the start of the next showFor. The hidden flag
 * limits the restore and the notification to once per shown message.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.Localizer;
import app.barcode.TimeoutTask;
import app.barcode.TimerCallback;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class MessageForm extends Form implements CommandListener, TimerCallback {

    private Receiver listener = null;
    private Display display = null;
    private Displayable previous = null;
    /**
     * Stays true until showFor succeeds. dismiss restores and notifies only while it is false, so
     * the constructor's setCurrent alone never reaches the listener.
     */
    private boolean hidden = true;
    private Timer timer = null;
    private TimeoutTask timerTask = null;
    private String payload = null;
    private Command closeCommand = null;
    private final Command scanCommand = new Command(Localizer.localize(strings[2]), Command.SCREEN, 2);
    private TextField input = null;

    private static String[] strings = { // 0
            xorToString(xorToChars("")),
            // 1
            xorToString(xorToChars("")),
            // 2
            xorToString(xorToChars("")),
            // 3
            xorToString(xorToChars("")), };

    public MessageForm(String closeCapt, Display display, Receiver listener, String payload) {
        super(Localizer.localize(strings[1]));
        this.display = display;
        this.listener = listener;
        this.payload = payload;
        closeCommand = new Command(closeCapt, Command.BACK, 1);
        addCommand(closeCommand);
        setCommandListener(this);
        // Captured before setCurrent(this), so it holds the screen shown before this form.
        previous = display.getCurrent();
        display.setCurrent(this);
    }

    public synchronized boolean showFor(String msg, int tmr) {
        // Ends any earlier message first: cancels its timer and, if it was still showing, restores
        // the earlier screen and notifies the listener.
        dismiss();
        try {
            display.setCurrent(this);
            // append adds an item without clearing older ones, so text from repeated showFor calls
            // builds up on the form.
            this.append(msg);
            // tmr is a delay in milliseconds for Timer.schedule; zero or less keeps the message
            // until it is closed. Example: 3000 makes onTick call dismiss about three seconds
            // later.
            if (tmr > 0) {
                timer = new Timer();
                timerTask = new TimeoutTask(timer, this);
                timer.schedule(timerTask, tmr);
            }
            // Set only after setup succeeds; on a Throwable the flag stays true and false is
            // returned.
            hidden = false;
            return true;
        }
        catch (Throwable error) {
            System.out.println(strings[0] + error);
        }
        return false;
    }

    public synchronized void dismiss() {
        try {
            if (timer != null) {
                // Dropping the timer means a later dismiss, including one from onTick itself, has
                // nothing left to cancel.
                timer.cancel();
                timer = null;
            }
            if (!hidden) {
                if (previous != null) {
                    display.setCurrent(previous);
                }
                hidden = true;
                if (listener != null) {
                    // The payload given at construction goes back to the listener each time a
                    // visible message is dismissed.
                    listener.receive(payload);
                }
            }
        }
        catch (Throwable error) {
            System.out.println(strings[3] + error);
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (disp != this) {
            return;
        }
        if (cmd == closeCommand) {
            dismiss();
            // With ScanCanvas.debug set, handling goes on into the scan-command check.
            if (!ScanCanvas.debug) {
                return;
            }
        }
        if (cmd == scanCommand && input != null) {
            // Runs only when an input field is present, and hands its current text to
            // BarCodeDecoder.reportError.
            BarCodeDecoder.reportError(input.getString());
        }
    }

    public void onTick(Timer tmr) {
        dismiss();
    }

    private static char[] xorToChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2 && chars.length != 0) {
            while (chars.length == 0) {
            }
            chars[0] ^= '{';
        }
        return chars;
    }

    // Decodes an obfuscated string constant with a five-character key.
    private static String xorToString(char[] array) {
        for (int i = 0; i < array.length; i++) {
            char c;
            switch (i % 5) {
                case 0:
                    c = ';';
                    break;
                case 1:
                    c = 'a';
                    break;
                case 2:
                    c = 'j';
                    break;
                case 3:
                    c = '\005';
                    break;
                default:
                    c = '{';
                    break;
            }
            array[i] = (char) (array[i] ^ c);
        }
        return new String(array).intern();
    }
}
