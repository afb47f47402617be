/*
 * Shows a form with one phone-number text field plus back and action commands, and hands the
 * entered text to BarCodeDecoder. The constructor stores the shared Alert and Display and sizes
 * the field from an application property. show() rebuilds the form from scratch and makes it
 * current, after the alert when one was given. commandAction() empties the form first, then sends
 * back to BarCodeDecoder.advanceState() and action to BarCodeDecoder.shareResult(). The form can
 * be shown again later because release() removes everything show() adds.
 */
package app.barcode.ui;

import app.barcode.BarCodeDecoder;
import app.barcode.Messages;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InputForm extends Form implements CommandListener, Panel
{
      /**
       * Command buttons
       */
      private final Command backCommand   = new Command( Messages.localize( labels[0]), Command.BACK, 1);
      private final Command actionCommand = new Command( Messages.localize( labels[2]), Command.ITEM, 1);

      private TextField input = null;
      private Alert alert = null;
      private Display display = null;


      /**
       * Each entry is built once at class loading by passing a literal through toXorChars and then
       * fromXorChars; code reads entries by index, so adding or reordering entries shifts every
       * caption, property key and message.
       */
      private static String[] labels =  {
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars("")),
              fromXorChars(toXorChars(""))
      };

      /////////////////////////////////////////////////////////////////////


      /**
       * Get form caption
       */
      public final String caption()
      {
        return labels[6];
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Create new input form
       */
      public InputForm( Alert a, Display d)
      {
        super( Messages.localize( labels[3]));
        this.alert = a;
        this.display = d;
        // The application property gives the field's maximum length; a missing or non-numeric
        // value makes Integer.valueOf throw NumberFormatException, so construction fails.
        int s = Integer.valueOf(BarCodeDecoder.readAppProperty(labels[1])).intValue();
        input = new TextField( "",
                               "",
                               s, TextField.PHONENUMBER);

        this.setCommandListener( this);
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Show input form
       */
      public boolean show()
      {
        // Clearing first keeps repeated show() calls from appending the prompt and field a second
        // time.
        release();

        try
        {
          this.addCommand( backCommand);
          this.addCommand( actionCommand);

          this.append( Messages.localize(labels[4]));
          this.append( input);

          // Focus is requested on the text field before the form is displayed.
          display.setCurrentItem( input);

          if (alert != null)
          {
            // The alert is shown first and this form appears once it is dismissed; in debug mode
            // the next call replaces the alert at once.
            display.setCurrent( alert, this);

            if (ScanCanvas.debug)
            {
              display.setCurrent( this);
            }
          }
          else
          {
            display.setCurrent( this);
          }

          return true;
        }
        catch (Throwable t)
        {
          // Any failure is logged with the labels[5] prefix and the half-built form is emptied, so
          // the caller gets false and a clean form.
          System.out.println( labels[5] + t);
          release();
          return false;
        }
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Release screen data
       */
      public void release()
      {
        this.removeCommand( backCommand);
        this.removeCommand( actionCommand);
        this.deleteAll();
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Handle commands
       */
      public void commandAction( Command c, Displayable d)
      {
        // Only events from this form are handled.
        if (d != this)
        {
          return;
        }

        // The form is emptied before dispatch, so both commands leave it blank; the TextField
        // object still keeps its text for the read below.
        release();

        if (c == backCommand)
        {
          BarCodeDecoder.advanceState();
          if (ScanCanvas.debug)
          {
            return;
          }
        }

        if (c == actionCommand)
        {
          // The text is read after release(); removing the field from the form does not clear its
          // contents.
          BarCodeDecoder.shareResult(input.getString());
        }
      }


      /////////////////////////////////////////////////////////////////////
      ///
      ///      Obfuscation tools:
      ///
      ///////////////////////////////////////////////////////////////////// 

      private static char[] toXorChars(String s) {
          // Returns the string's characters; only a one-character string is changed, with its
          // character XORed with 10, while empty and longer strings pass through as they are.
          char[] res = s.toCharArray();
          // single characters carry an extra mask
          if (res.length < 2 && res.length != 0) {
              res[0] ^= 10;
          }
          return res;
      }

      private static String fromXorChars(char[] arr) {
          // Each character is XORed in place with a key picked by position mod 5 (7, 50, 99, 97,
          // 10, then repeating), so index 6 gives 6 % 5 = 1 and key 50. A one-character string is
          // thus XORed with 10 and then 7, a net mask of 13. The result is interned.
          for (int i = 0; i < arr.length; i++) {
              int key;
              switch (i % 5) {
                  case 0:
                      key = 7;
                      break;
                  case 1:
                      key = 50;
                      break;
                  case 2:
                      key = 99;
                      break;
                  case 3:
                      key = 97;
                      break;
                  default:
                      key = 10;
                      break;
              }
              arr[i] ^= key;
          }
          return new String(arr).intern();
      }

}
