/*
 * Shows a text on a form as an editable field and passes the edited text on to BarCodeDecoder. The
 * constructor keeps the shared Alert and Display and creates a field that takes any text up to
 * 9999 characters. showText() loads the text into the field, adds back and action commands and
 * makes the form current, after the alert if one is set. commandAction() empties the form, then
 * sends back to advanceState() and action to startPlayback() with the field's current text.
 * Between uses, release() leaves a single placeholder item on the form.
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

public class ResultForm extends Form implements CommandListener, Panel
{
      /**
       * Command buttons
       */
      private final Command backCommand   = new Command( Messages.localize( labels[4]), Command.BACK, 1);
      /**
       * labels is static and ready before these instance fields are built.
       */
      private final Command actionCommand = new Command( Messages.localize( labels[3]), Command.ITEM, 1);

      private TextField input = null;
      private Alert alert = null;
      private Display display = null;


      /**
       * Built at class loading through toXorChars then fromXorChars; code uses indexes, so entries
       * must keep their positions.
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
        return labels[1];
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Create new result form
       */
      public ResultForm( Alert a, Display d)
      {
        super( Messages.localize( labels[2]));
        this.alert = a;
        this.display = d;
        // Maximum length is 9999; MIDP rejects longer text with IllegalArgumentException.
        input = new TextField( "",
                               "",
                               9999,
                               TextField.ANY);

        this.setCommandListener( this);
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Show text input form
       */
      public boolean showText( String text)
      {
        // release() appends a placeholder item, so deleteAll() removes it again and the form holds
        // only the label and field added below.
        release();
        this.deleteAll();

        try
        {
          // Text longer than 9999 characters throws here and ends in the catch, which returns
          // false.
          input.setString( text);

          this.addCommand( backCommand);
          this.addCommand( actionCommand);

          this.append( labels[6]);
          this.append( input);

          if (alert != null)
          {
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
          // The failure is logged with the labels[5] prefix and the form is reset to its
          // placeholder state.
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
        // A single string item stays on the form after every release.
        this.append(labels[0]); // dummy item
      }


      /////////////////////////////////////////////////////////////////////


      /**
       * Handle commands
       */
      public void commandAction( Command c, Displayable d)
      {
        if (d != this)
        {
          return;
        }

        // The TextField object keeps its text after release(), so startPlayback still gets what
        // the user edited.
        release();

        if (c == backCommand)
        {
          // In debug mode handling stops here; otherwise the action check below runs and cannot
          // match back.
          BarCodeDecoder.advanceState();
          if (ScanCanvas.debug)
          {
            return;
          }
        }

        if (c == actionCommand)
        {
          BarCodeDecoder.startPlayback(input.getString());
        }
      }






    /////////////////////////////////////////////////////////////////////
    ///
    ///      Obfuscation tools:
    ///
    /////////////////////////////////////////////////////////////////////

    private static char[] toXorChars(String s) {
        // Only a one-character string is changed, with its character XORed with 23.
        char[] res = s.toCharArray();
        // single characters carry an extra mask
        if (res.length < 2 && res.length != 0) {
            res[0] ^= 23;
        }
        return res;
    }

    private static String fromXorChars(char[] arr) {
        // Keys cycle by index mod 5 through 50, 82, 49, 96, 23, so index 5 wraps to key 50. A
        // one-character string is XORed with 23 and then 50, a net 37. The result is interned.
        for (int i = 0; i < arr.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 82;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 23;
                    break;
            }
            arr[i] ^= key;
        }
        return new String(arr).intern();
    }

}
